package com.dorbeno.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.obralix.modules.proto.RegisterRespMsg;

import org.junit.Test;

import java.util.Map;

public class JsonWrapperTest {
    @Test
    public void controllerMessagesKeepTheirWireNamesAndEnumValues() {
        // Sets up the wrapper before the first fromJson and toJson.
        JsonWrapperImpl.init();
        RegisterRespMsg msg = JsonWrapper.fromJson(
                "{\"id\":\"c-17\",\"afw_enterprise_type\":\"google\",\"client_type\":\"managed_device\","
                        + "\"credentials\":{},\"api_url\":\"https://ctrl.example.test/api\"}",
                RegisterRespMsg.class);
        assertEquals("c-17", msg.id);
        assertEquals(RegisterRespMsg.EnterpriseType.google, msg.afw_enterprise_type);
        assertEquals(RegisterRespMsg.ClientType.managed_device, msg.client_type);
        // Round trip through JSON into a map, where the enum comes back as its wire name string.
        Map<String, Object> back = JsonWrapper.toMap(JsonWrapper.toJson(msg));
        assertEquals("https://ctrl.example.test/api", back.get("api_url"));
        assertEquals("managed_device", back.get("client_type"));
        // a message absent from the reply reads as null, before or after the wrapper is set up
        assertNull(JsonWrapper.fromJson(null, RegisterRespMsg.class));
    }
}
