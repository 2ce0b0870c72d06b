/*
 * Builds a row of ImageView tabs inside a parent ViewGroup, one per registered id, in registration
 * order. Each tab starts with its unselected image and all tabs share one click listener.
 * Selecting a tab returns the previous one to its unselected image and gives the new one its
 * selected image. Tabs must be added and drawn before any selection, because selection looks views
 * up by id in the parent.
 */
package net.obralix.pws.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.obralix.infra.PSUtils;
import net.obralix.pws.R;
import net.obralix.ui.PSPage;

import org.slf4j.Logger;

public class BottomBar {
    Logger logger = PSUtils.getClassLogger();
    /**
     * Each key is also the view id of its tab. Adding the same id again replaces the images but
     * keeps the tab's original position.
     */
    private LinkedHashMap<Integer, Item> mItems;
    private ViewGroup mParent = null;
    private View.OnClickListener mListener;
    /**
     * Zero means no tab is selected; unSetActiveTab checks for it.
     */
    private int mSelectedItemId;

    private class Item {
        public int mResId;
        public int mSelectedImage;
        public int mUnSelectedImage;

        public Item(int resId, int selectedImage, int unSelectedImage) {
            mResId = resId;
            mSelectedImage = selectedImage;
            mUnSelectedImage = unSelectedImage;
        }
    }

    public BottomBar(ViewGroup parent, View.OnClickListener listener) {
        mParent = parent;
        mItems = new LinkedHashMap<>();
        mListener = listener;
    }

    /**
     * Only records the tab; no view exists until draw runs.
     */
    public void addTab(Integer id, Integer selected, Integer unselected) {
        logger.debug("addTab id={} images={} / {}", getResName(id), getResName(selected), getResName(unselected));
        mItems.put(id, new Item(id, selected, unselected));
    }

    public int getSelectedItemId()
    {
        return mSelectedItemId;
    }

    /**
     * The current tab is reset even when the id is unknown. In that case mSelectedItemId keeps the
     * old id, so that tab shows its unselected image while getSelectedItemId still returns it.
     */
    public synchronized void setSelectedItemById(int id) {
        unSetActiveTab();
        if (mItems.containsKey(id)) {
            setActiveTab(id);
            logger.warn( "setSelectedItemById id={}", getResName(id));
        } else {
            logger.warn("setSelectedItemById: unknown id={}", getResName(id));
        }
    }

    /**
     * Used only to make log output readable.
     */
    protected String getResName(int id) {
        return PSPage.getResName(mParent.getContext(), id);
    }

    /**
     * Looks the view up by id in the parent, so draw must already have created it.
     */
    private void unSetActiveTab() {
        if (mSelectedItemId == 0) {
            return ;
        }

        ImageView activeView = mParent.findViewById(mSelectedItemId);
        activeView.setImageResource(mItems.get(mSelectedItemId).mUnSelectedImage);
    }

    private void setActiveTab(int id) {
        mSelectedItemId = id;
        ImageView activeView = mParent.findViewById(mSelectedItemId);
        activeView.setImageResource(mItems.get(mSelectedItemId).mSelectedImage);
    }

    /**
     * An empty map leaves the existing children untouched. Otherwise every child is removed and
     * rebuilt showing its unselected image, while mSelectedItemId keeps its value.
     */
    public void draw() {
        if (mItems.isEmpty()) {
            return;
        }

        mParent.removeAllViews();

        for (Map.Entry<Integer, Item> item: mItems.entrySet()) {
            ImageView v = new ImageView(mParent.getContext());
            v.setId(item.getValue().mResId);
            v.setImageResource(item.getValue().mUnSelectedImage);
            v.setOnClickListener(mListener);
            // Every tab gets the same weight of 0.6, so in a LinearLayout parent any extra space
            // is shared evenly.
            v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f));
            v.setBackgroundColor(ResourcesCompat.getColor(mParent.getContext().getResources(), R.color.psactivity_background, null));
            mParent.addView(v);
        }
    }

    public void setVisibility(final int visibility) {
        logger.debug("setVisibility {}", visibility);
        mParent.setVisibility(visibility);
    }
}
