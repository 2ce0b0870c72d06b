/*
 * Shows a name, an optional subtitle, an optional tap action and a divider. fillView reads all
 * four from fields. Only the divider flag has a setter, and that setter asks for a refill; the
 * name, subtitle and action are fixed at construction.
 */
package net.obralix.psui.line;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.obralix.psui.R;

public class LinkLine extends PSLine {
    public LinkLine(CharSequence name, CharSequence subtitle, Runnable link) {
        mName = name;
        mSubtitle = subtitle;
        mLink = link;
    }

    private CharSequence mName;
    private CharSequence mSubtitle;
    private Runnable mLink;
    private boolean mShowDivider = true;

    /**
     * Stores the flag that fillView reads, then calls fillViewIfNeed.
     */
    public void setShowDivider(boolean showDivider) {
        mShowDivider = showDivider;
        fillViewIfNeed();
    }

    @Override
    protected int getLayout() {
        return R.layout.line_link_layout;
    }

    @Override
    protected void fillView() {
        TextView name = (TextView) getView().findViewById(R.id.link_name);
        TextView subtitle = (TextView) getView().findViewById(R.id.link_subtitle);
        View link = getView().findViewById(R.id.link_go);
        View divider = getView().findViewById(R.id.divider);
        name.setText(mName);
        // A null or empty subtitle hides the subtitle view instead of leaving a blank row.
        if (TextUtils.isEmpty(mSubtitle)) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(mSubtitle);
        }

        View link_arrow = getView().findViewById(R.id.line_link_arrow);

        // With no action the arrow is hidden. With an action the arrow shows, and a tap on link_go
        // runs it.
        if(mLink != null) {
            link_arrow.setVisibility(View.VISIBLE);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLink.run();
                }
            });
        } else {
            link_arrow.setVisibility(View.GONE);
        }

        divider.setVisibility(mShowDivider? View.VISIBLE : View.GONE);
    }
}
