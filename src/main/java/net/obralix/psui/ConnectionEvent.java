/*
 * Pairs an int type with a text, both set only by the constructor; ItemAdapter hands these to view
 * holders.
 */
package net.obralix.psui;

public class ConnectionEvent {


    private int type;

    private String text;

    public ConnectionEvent(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}
