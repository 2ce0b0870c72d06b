/*
 * Builds the Extensions XML fragment carrying a device's binding ID and class ID, read once from a
 * TokenContext at construction; toString returns it. A null context yields an empty string, and an
 * inaccessible binding ID is sent as an empty DeviceBindingId element.
 */
package com.rsa.ctkip.client;

import com.rsa.securidlib.TokenContext;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

class DeviceExtensions{
    private TokenContext deviceInfo;
    final TokenImporter owner;
    private String extensionsXml;

    public DeviceExtensions(TokenImporter importer, TokenContext info){
        owner = importer;
        String deviceBindingID = "";
        extensionsXml = "";
        deviceInfo = info;

        if (deviceInfo != null){
            try{
                deviceBindingID = deviceInfo.getDeviceBindingId();
            } catch (DeviceIDInaccessibleException ex){
            }

            String deviceClassID = deviceInfo.getDeviceClassId();

            extensionsXml =
                "<Extensions><Extension>" +
                "<DeviceBindingId>" + deviceBindingID + "</DeviceBindingId></Extension>" + "<Extension>" +
                "<DeviceClassId>" + deviceClassID + "</DeviceClassId></Extension></Extensions>";
        }
    }

    @Override
    public String toString(){
        return extensionsXml;
    }
}
