/*
 * Holds a route id and an application name, printed together by toString.
 */
package net.obralix.modules.sdp

data class FqdnMappingRoutes(var id: String, var applicationName : String){
    override fun toString(): String {
        return "FQDNMappingRoutes(id=$id, applicationName=$applicationName)"
    }
}
