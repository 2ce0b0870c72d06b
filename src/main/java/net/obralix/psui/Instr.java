/*
 * Static helper that hands a view to a card through card.setView.
 */
package net.obralix.psui;

import android.view.View;

public class Instr {
    public static void setView(PSCard card, View view) {
        card.setView(view);
    }
}
