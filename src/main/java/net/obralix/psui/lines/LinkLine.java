/*
 * Shows a title with an optional subtitle, an arrow shown only when an action exists, and a
 * divider that setDividerVisible can hide. bindViews sets every visibility explicitly in both
 * branches, so rebinding the same view after a change leaves no visibility from the previous
 * state.
 */
package net.obralix.psui.lines;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.obralix.psui.R;

public class LinkLine extends BaseLine {
    private CharSequence title,subtitle;
    private Runnable action;
    private boolean dividerVisible = true;

    public LinkLine(CharSequence title, CharSequence subtitle, Runnable action) {
        this.title = title;
        this.subtitle = subtitle;
        this.action = action;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_link_layout;
    }

    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
        refreshIfAttached();
    }

    @Override
    protected void bindViews() {
        TextView nameText = (TextView) getView().findViewById(R.id.link_name);
        TextView subtitleText = (TextView) getView().findViewById(R.id.link_subtitle);
        View goView = getView().findViewById(R.id.link_go);
        View divider = getView().findViewById(R.id.divider);
        nameText.setText(title);
        // TextUtils.isEmpty treats null and zero-length text alike, so either one hides the
        // subtitle.
        if (TextUtils.isEmpty(subtitle)) {
            subtitleText.setVisibility(View.GONE);
        } else {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(subtitle);
        }

        View lineLinkArrow = getView().findViewById(R.id.line_link_arrow);

        if(action!=null) {
            lineLinkArrow.setVisibility(View.VISIBLE);
            // The click target is the go view, not the whole row; when the action is null, any
            // listener already on it is left as it is.
            goView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.run();
                }
            });

        } else {
            lineLinkArrow.setVisibility(View.GONE);
        }

        divider.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);
    }
}
