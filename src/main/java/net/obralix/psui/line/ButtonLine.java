/*
 * Row of up to three buttons, kept as three parallel lists indexed by slot: titles, actions and
 * enabled flags. fillView walks all three slots, showing each added button and hiding the rest.
 * setEnabled and setBackround change a bound view at once as well as the stored state.
 */
package net.obralix.psui.line;

import android.view.View;
import android.widget.Button;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import java.util.ArrayList;

import net.obralix.psui.R;

//
// Button row with up to 3 buttons
//
public class ButtonLine extends PSLine {
    static final int a_button_res[] = {
            R.id.button_1,
            R.id.button_2,
            R.id.button_3,
    };

    @StringRes ArrayList<Integer> titles = new ArrayList<>(3);
    ArrayList<Runnable> actions = new ArrayList<>(3);
    ArrayList<Boolean> enabled = new ArrayList<>(3);
    private int backround;

    public ButtonLine() {
    }

    public ButtonLine(@StringRes int title, Runnable action, boolean enabled) {
        this.add(title, action, enabled);
    }

    public ButtonLine add(@StringRes int title, Runnable action, boolean enabled) {
        // A fourth add throws, because the layout has only three button ids.
        if (titles.size() == 3)
            throw new IllegalArgumentException("Too many buttons: already have " + titles);
        titles.add(title);
        actions.add(action);
        this.enabled.add(enabled);
        return this;
    }

    public ButtonLine setEnabled(int pos, boolean enable) {
        if (getView() != null) {
            Button b = getButton(pos);
            if (b != null) {
                b.setEnabled(enable);
            }
        }
        // A pos with no added button throws here, after any live button has already changed.
        enabled.set(pos, enable);
        return this;
    }

    @Override
    protected void fillView() {
        fillButton(0);
        fillButton(1);
        fillButton(2);
    }

    private void fillButton(int pos) {
        Button b = getButton(pos);
        if (b != null) {
            // The background is applied before the visibility check, so hidden slots get it too. A
            // value of 0 leaves the layout's own background.
            if (backround != 0) {
                b.setBackgroundResource(backround);
            }
            if (titles.size() <= pos) {
                b.setVisibility(View.GONE);
                return;
            }
            b.setVisibility(View.VISIBLE);
            b.setText(getView().getContext().getString(titles.get(pos)));
            b.setEnabled(enabled.get(pos));
            final Runnable action = actions.get(pos);
            // A null action means no click handler is installed here.
            if (action != null) {
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.run();
                    }
                });
            }
        }
    }

    /**
     * pos must be 0 to 2, and a view must be attached.
     */
    private Button getButton(int pos) {
        int res = a_button_res[pos];
        return getView().findViewById(res);
    }

    @Override
    protected int getLayout() {
        return R.layout.line_buttons_layout;
    }

    public void setBackround(@DrawableRes int res) {
        backround = res;
        fillViewIfNeed();
    }
}
