/*
 * Holds a gateway name and an integer status, printed together by toString.
 */
package net.obralix.modules.sdp

data class GatewayListData(var gatewayName : String, var gatewayStatus : Int){
    override fun toString(): String {
        return "GatewayListsData(gatewayName=$gatewayName, gatewayStatus=$gatewayStatus)"
    }
}
