package net.obralix.pws.ui;

/**
 * The VPN home page (page 1000, opened from a connected connection card): the status of the
 * active connection, as ConnectionStatusFragment shows it.
 */
public class VpnHomeFragment extends ConnectionStatusFragment {
}
