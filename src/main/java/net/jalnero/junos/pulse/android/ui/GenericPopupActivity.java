/*
 * Shows a popup whose title, optional message and left icon come from the TITLE, MESSAGE and ICON
 * intent extras, and closes it when OK is pressed. The layout and default icon are supplied to
 * PopupBaseActivity through getContentView and getIcon.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.obralix.obralix.R;

public class GenericPopupActivity extends PopupBaseActivity {

    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String ICON = "icon";

    /**
     * Stored as the OK button's tag; the shared listener finishes only for views tagged with this
     * value and ignores all others.
     */
    private static final int OK_BUTTON = 1;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();
            if( tag == OK_BUTTON ) {
                finish();
            }
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.generic_popup;
    }

    @Override
    protected int getIcon() {
        return R.drawable.alert_icon_popup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ICON extra overrides the left icon; without it the same alert icon that getIcon
        // returns is used.
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                getIntent().getIntExtra(ICON, R.drawable.alert_icon_popup));

        initializeUiComponents();
    }

    private void initializeUiComponents(){
        Button okButton = (Button)findViewById(R.id.ok);
        okButton.setTag(OK_BUTTON);
        okButton.setOnClickListener(clickListener);

        setTitle(getIntent().getStringExtra(TITLE));

        String message = getIntent().getStringExtra(MESSAGE);
        // Without a MESSAGE extra the message view keeps the text from the layout.
        if( message != null ){
            TextView messageView = (TextView)findViewById(R.id.message);
            messageView.setText(message);
        }
    }
}
