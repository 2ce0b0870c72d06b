/*
 * Shows a title, a subtitle and an icon, plus an optional menu button and an optional tap action
 * on the first row. The constructor chooses whether the title and subtitle come from strings or
 * from string resource ids. fillView resolves both and toggles the icon and menu views from the
 * current fields. setIcon refreshes the view itself; setMenu, setLink, setStringTitle and
 * setSubTitle take effect on the next fill.
 */
package net.obralix.psui.line;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import net.obralix.psui.R;

import org.slf4j.Logger;

public class TitleLine extends PSLine {

    int icon;
    @StringRes
    int subtitle_id;
    @StringRes
    int title;
    CharSequence subtitle;
    CharSequence title_string;
    Runnable menuaction;
    Runnable linkaction;
    private Logger logger;

    public TitleLine(@StringRes int title, CharSequence subtitle, @DrawableRes int icon_id) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon_id;
    }

    public TitleLine(String title, CharSequence subtitle, @DrawableRes int icon_id) {
        this.title_string = title;
        this.subtitle = subtitle;
        this.icon = icon_id;
    }
    /**
     * Here the subtitle text stays null, which leaves subtitle_id as its source.
     */
    public TitleLine(@StringRes int title, @StringRes int subtitle, @DrawableRes int icon_id) {
        this.title = title;
        this.subtitle_id = subtitle;
        this.icon = icon_id;
    }

    /**
     * Chainable. The action is only stored, and the next fillView shows it.
     */
    public TitleLine setMenu(Runnable action) {
        menuaction = action;
        return this;
    }

    public TitleLine setLink(Runnable action) {
        linkaction = action;
        return this;
    }

    public TitleLine setIcon(@DrawableRes int icon) {
        this.icon = icon;
        fillViewIfNeed();
        return this;
    }
    public TitleLine setStringTitle(String title) {
        this.title_string = title;
        return this;
    }
    public void setSubTitle(String subtitle) {
        this.subtitle = subtitle;

    }

    @Override
    protected void fillView() {
        View layout = getView();
        setTextView(R.id.line_item_title, getStringOrResource(title_string, title ), title);
        setTextView(R.id.line_item_subtitle,  getStringOrResource(subtitle, subtitle_id), subtitle_id);

        // An icon of 0 hides the image view; a non-zero icon shows it again.
        if (icon != 0) {
            ImageView imageView = (ImageView) layout.findViewById(R.id.line_item_image);
            imageView.setImageResource(icon);
            imageView.setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.line_item_image).setVisibility(View.GONE);
        }

        RelativeLayout menuView = (RelativeLayout) layout.findViewById(R.id.line_item_menu);
        // The menu view is hidden when no action is set. Its listener is reset on every fill, so a
        // changed action needs a refill to reach the view.
        if (menuaction != null) {
            menuView.setVisibility(View.VISIBLE);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuaction.run();
                }
            });
        } else {
            menuView.setVisibility(View.GONE);
        }
        // The first row gets a click listener only when a link action is set.
        if (linkaction != null) {
            layout.findViewById(R.id.firstLine).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linkaction.run();
                }
            });
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.line_title_layout;
    }
}
