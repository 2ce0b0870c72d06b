/*
 * Message holding a list of certificate items, each with a type, certificate text and format; the
 * list starts empty.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;
import com.dorbeno.api.Msg;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class CaCertResponseMsg extends Msg
{
    public List<CertItems> items = new ArrayList<CertItems>();

    public static class CertItems extends Msg {
        public String type;
        public String certificate;
        public String format;

        public CertItems() { }

        /**
         * Jackson builds items through this constructor from the certificate and format
         * properties, and fills type through its public field.
         */
        @JsonCreator
        public CertItems(@JsonProperty("certificate") String cert,
                @JsonProperty("format") String fmt) {
            this.certificate = cert;
            this.format = fmt;
        }

    }

}
