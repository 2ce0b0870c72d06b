/*
 * Holds an id, an ipUrl and an interface name, all mutable, printed together by toString.
 */
package net.obralix.modules.sdp

data class RoutesMappingTraffic(var id: String, var ipUrl : String , var interfaceName : String){
    override fun toString(): String {
        return "RoutesMappingTraffic(id=$id, ipUrl=$ipUrl, interfaceName=$interfaceName)"
    }
}
