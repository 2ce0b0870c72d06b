/*
 * Shows one image taken from a drawable resource, or from the image field when that is set, since
 * the field is checked first.
 */
package net.obralix.psui.lines;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import net.obralix.psui.R;

public class ImageLine extends BaseLine {
    private int imageRes;
    private Drawable image;

    public ImageLine(int imageRes) {
        this.imageRes = imageRes;
    }

    @Override
    protected void bindViews() {
        View container = getView();
        ImageView iv = (ImageView) container.findViewById(R.id.line_item_image);
        if (image != null) {
            iv.setImageDrawable(image);
        } else {
            // The drawable is loaded through the view's context on every bind.
            iv.setImageDrawable(container.getContext().getResources().getDrawable(imageRes));
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_image_layout;
    }
}
