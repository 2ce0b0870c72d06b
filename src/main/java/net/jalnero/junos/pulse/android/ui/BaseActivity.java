package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.OrientationHelper;

/**
 * Base class that provides basic functionalities such as restricting orientation, finding views and handling click.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Strips the package, e.g. "android.widget.TextView" becomes "TextView".
     */
    private static String clsName(Class<?> clazz) {
        return clazz.getName().replaceAll(".*\\.", "");
    }

    /**
     * Drops the "package:" prefix so messages read like "id/ok".
     */
    private String resName(int id) {
        return getResources()
                .getResourceName(id)
                .replaceAll("^" + getPackageName() + ":", "");
    }

    /**
     * Find and return a view which has given id, throw an exception if view not exists
     *
     * @param id view resource id
     * @param <T> inflated view
     * @return view
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        final View view = findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException(resName(id) + ": not found in view");
        }
        return (T) view;
    }

    /**
     * Find a view with given id and type then return it, throw an exception if view not exists or if view is not assignable to given class
     *
     * @param id view resource id
     * @param clazz view class type
     * @param <T> view class type
     * @return view
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id, Class<T> clazz) {
        final View view = findView(id);
        if (!clazz.isAssignableFrom(view.getClass())) {
            throw new IllegalArgumentException(
                    resName(id) + ": expected " + clsName(clazz) + " but its " + clsName(view.getClass()));
        }
        return (T) view;
    }

    /**
     * Return string of text view with respect to given id
     */
    String getTextViewText(int id) {
        return findView(id, TextView.class).getText().toString();
    }

    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation restriction is applied after the platform onCreate, for every subclass.
        super.onCreate(savedInstanceState);
        OrientationHelper.applyRestriction(this);
    }

    /**
     * Set click listener on view with given id
     *
     * @param id view's id
     * @param listener click listener
     */
    void setButtonOnClick(int id, final Runnable listener) {
        findView(id, Button.class).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.run();
            }
        });
    }

    /**
     * Set text view text with given charSequence
     *
     * @param id view's id
     * @param charSequence text with respect to view
     */
    void setTextViewText(int id, CharSequence charSequence) {
        // The view is looked up on the calling thread; only setText is posted to the UI thread.
        final TextView textView = findView(id, TextView.class);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(charSequence);
            }
        });
    }
}
