package net.obralix.psui;

/**
 * A partial update of a PSItem row (PSRecyclerAdapter.notifyItemPartiallyChanged): the key says
 * what changed, the data is the new text. The PSItem twin of ConnectionEvent.
 */
public class PartiallyChangedViewData extends ConnectionEvent {

    public PartiallyChangedViewData(int key, String data) {
        super(key, data);
    }

    /**
     * Key and data are the ConnectionEvent's type and text, exposed under row-update names.
     */
    public int getKey() {
        return getType();
    }

    public String getData() {
        return getText();
    }
}
