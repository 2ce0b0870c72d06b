/*
 * Shows a title and a subtitle, each from text or a resource, with an optional image, an optional
 * menu button and an optional click handler on the first line. The fluent setters store the
 * actions and the image id, and bindViews applies them all in one pass. The image and menu views
 * are shown or hidden explicitly on every bind, while the first-line listener is attached only
 * when an action is set.
 */
package net.obralix.psui.lines;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.obralix.psui.R;

public class TitleLine extends BaseLine {
    int titleRes;
    CharSequence title;
    int subtitleRes;
    CharSequence subtitle;

    int imageRes;
    Runnable menuAction;
    Runnable firstLineAction;



    public TitleLine(String title, CharSequence subtitle, int image) {
        this.title = title;
        this.subtitle = subtitle;
        imageRes = image;
    }

    public TitleLine(int titleRes, CharSequence subtitle, int image) {
        this.titleRes = titleRes;
        this.subtitle = subtitle;
        imageRes = image;
    }
    public TitleLine setFirstLineAction(Runnable action){
        this.firstLineAction = action;
        return this;
    }
    public TitleLine setMenuAction(Runnable action) {
        this.menuAction = action;
        return this;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_title_layout;
    }


    /**
     * Only stores the text; since no refresh call is made, the subtitle view changes at the next
     * bindViews.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public TitleLine setImageRes(int res) {
        this.imageRes = res;
        refreshIfAttached();
        return this;
    }

    @Override
    protected void bindViews() {
        View title = getView();

        // setText3 gets the text resolved from the field and resource id, along with the id
        // itself.
        setText3(R.id.line_item_title, resolveText(this.title, titleRes), titleRes);

        setText3(R.id.line_item_subtitle, resolveText(this.subtitle, subtitleRes), subtitleRes);

        // An imageRes of 0 hides the image; any other value is loaded with setImageResource.
        if (imageRes != 0) {
            ((ImageView) title.findViewById(R.id.line_item_image)).setImageResource(imageRes);
            title.findViewById(R.id.line_item_image).setVisibility(View.VISIBLE);
        } else {
            title.findViewById(R.id.line_item_image).setVisibility(View.GONE);
        }

        RelativeLayout rl = (RelativeLayout) title.findViewById(R.id.line_item_menu);

        if (menuAction != null) {
            rl.setVisibility(View.VISIBLE);
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuAction.run();
                }
            });
        } else {
            rl.setVisibility(View.GONE);
        }

        // Without an action, the first line's existing listener is left untouched.
        if(firstLineAction!=null){
            View firstLine = title.findViewById(R.id.firstLine);
            firstLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstLineAction.run();
                }
            });

        }

    }
}
