/*
 * Callback that receives a PartiallyChangedViewData when a view changes in part.
 */
package net.obralix.psui;

public interface IPartialViewChangeListener {
    void onViewChangedPartially(PartiallyChangedViewData pd);
}
