/*
 * Shows one image, given either as a drawable resource id or as a ready Drawable object.
 */
package net.obralix.psui.line;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import net.obralix.psui.R;

public class ImageLine extends PSLine {
    public ImageLine(@DrawableRes int src) {
        mSrcId = src;
    }

    public ImageLine(Drawable src) {
        mSrc = src;
    }

    private int mSrcId;
    private Drawable mSrc;


    @Override
    protected int getLayout() {
        return R.layout.line_image_layout;
    }

    @Override
    protected void fillView()
    {
        View layout = getView();
        ImageView imageView = (ImageView) layout.findViewById(R.id.line_item_image);

        // A Drawable passed to the constructor wins. Otherwise the resource id is loaded through
        // the view's context resources each time the view is filled.
        if (mSrc != null) {
            imageView.setImageDrawable(mSrc);
        } else {
           imageView.setImageDrawable(layout.getContext().getResources().getDrawable(mSrcId));
        }
    }
}
