/*
 * Picks the connection-status image: the limited burst drawable when the application's connection
 * status manager reports limited connectivity, and the normal active burst drawable otherwise.
 */
package net.jalnero.junos.pulse.android.ui;

import android.widget.ImageView;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.obralix.obralix.R;

public class ConnectionStatusImageView {

        public static void displayConnectionStatus(IJunosApplication context, ImageView connectionStatusImgView) {
            if (context.getConnectionStatusManager().isLimitedConnectivity()) {
                connectionStatusImgView.setImageResource(R.drawable.limited_active_burst);
            }
            else {
                connectionStatusImgView.setImageResource(R.drawable.active_burst);
            }
        }
}
