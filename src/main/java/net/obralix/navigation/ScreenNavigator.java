package net.obralix.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Screen changes by message id (LaunchActivity); the routes are PageRouter's. "Go to VPN home
 * screen" opens the home page (the VPN connections) in PSActivity.
 */
public abstract class ScreenNavigator extends PageRouter {

    private static int pageFor(Context context, int msgId) {
        // Only GoToVpnHomeScreenMsg is mapped to menu_home. Every other message id is passed on
        // unchanged as the page id.
        return msgId == net.obralix.pws.R.id.GoToVpnHomeScreenMsg ? net.obralix.pws.R.id.menu_home : msgId;
    }

    public static Intent createIntent(Context context, int msgId) {
        return PageRouter.createIntent(context, pageFor(context, msgId));
    }

    public static void navigateTo(Context context, int msgId) {
        switchTo(context, pageFor(context, msgId));
    }
}
