/*
 * A compound LinearLayout that inflates the token_card layout into itself and shows a title label
 * above an editable text field, filling both from XML attributes when it is built. Callers store
 * an opaque token id on the card, which the view never displays. They read and write the title and
 * text, show an error on the field, and attach their own handlers to its save and delete buttons.
 */
package net.obralix.pws.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import net.obralix.pws.R;
import net.obralix.navigation.TextBinder;

public class TokenCard extends LinearLayout {
    private String mTokenId;
    private View mView;
    private TextView mTitle;
    private EditText mText;

    public TokenCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With a non-null root, inflate attaches the layout's children to this card and returns
        // the root, so mView is this card itself.
        mView = LayoutInflater.from(context).inflate(R.layout.token_card, this);
        mTitle = (TextView) mView.findViewById(R.id.title);
        mText = (EditText) mView.findViewById(R.id.text);

        Resources.Theme theme = context.getTheme();
        // The TypedArray is read for the title, hint and text attributes through
        // TextBinder.setText2.
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.cv_attr, 0, 0);
        // Indices into the cv_attr styleable: title, text hint, text
        TextBinder.setText2(mTitle, a, 5);
        TextBinder.setText2(mText, a, 4);
        TextBinder.setText2(mText, a, 3);
    }

    public void setTokenId(String tokenId) {
        // Only stored here for callers to read back; nothing in the view uses it.
        mTokenId = tokenId;
    }

    public String getTokenId() {
        return mTokenId;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public String getText() {
        // Returns the field's current contents, including the user's edits, as a plain String.
        return mText.getText().toString();
    }

    public String getTitle() {
        return mTitle.getText().toString();
    }

    public void setError(String error, @DrawableRes Drawable err_icon) {
        // With a null icon the single-argument setError is used, which shows the field's default
        // error icon; a null error message clears the error.
        if (err_icon != null) {
            mText.setError(error, err_icon);
        } else {
            mText.setError(error);
        }
    }

    public void setHint(@StringRes int hint_id) {
        mText.setHint(hint_id);
    }

    public void setActionSave(OnClickListener saveListener) {
        View v = mView.findViewById(R.id.save);
        // Each call replaces any listener set earlier on the save button.
        v.setOnClickListener(saveListener);
    }

    public void setActionDelete(OnClickListener deleteListener) {
        View v = mView.findViewById(R.id.delete);
        // Each call replaces any listener set earlier on the delete button.
        v.setOnClickListener(deleteListener);
    }
}
