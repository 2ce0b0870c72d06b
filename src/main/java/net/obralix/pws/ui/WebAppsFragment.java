package net.obralix.pws.ui;

/**
 * Page 1006, opened from the connection status once the zero-trust gateway access is enabled:
 * the gateways the SDP connection can reach, as SDPAvailableGateWayFragment shows them.
 */
public class WebAppsFragment extends SDPAvailableGateWayFragment {
}
