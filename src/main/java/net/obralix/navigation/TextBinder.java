/*
 * Sets a view's text from a TypedArray entry; setTextOrHint instead puts index 3 into an
 * EditText's hint.
 */
package net.obralix.navigation;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class  TextBinder
{
    public static void setText2(View view, TypedArray ta, int index)
    {
        ((TextView)view).setText(ta.getString(index));
    }

    public static void setTextOrHint(View view, TypedArray ta, int index)
    {
        // Only an EditText at index 3 gets a hint; any other view must be a TextView or the cast
        // fails.
        if (view instanceof EditText && index == 3)
            ((EditText) view).setHint(ta.getString(index));
        else
            ((TextView) view).setText(ta.getString(index));
    }
}
