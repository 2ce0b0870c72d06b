/*
 * Base for cards and lines. A subclass names its layout in getLayoutResource and fills the view in
 * bindViews, after the code that inflates the layout has handed the view over through setView. The
 * text helpers take a direct value or a resource id and render the result as HTML into a TextView
 * found in that view.
 */
package net.obralix.psui;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * @hide
 * This is the entity that provides an item of text or
 * a view to the list.
 */
public abstract class ListItem implements ItemMarker {

  private static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("card");
  /**
   * -1 means unset for both fields; setText3 applies them only when they are set.
   */
  protected int topPadding = -1;
  protected int textColor = -1;

  private int position;
  private View view;

  protected abstract int getLayoutResource();

  protected abstract void bindViews();

  protected void setView(View view) {
    this.view = view;
  }

  protected void refreshIfAttached() {
    // view is not attached yet.
    if (getView() == null) return;
    // No-op until setView has supplied a view.
    bindViews();
  }

  public int getPosition() {
    return position;
  }

  protected View getView() {
    return this.view;
  }

  public void onBind(ConnectionEvent e) {
    // noop
  }

  @Override
  public String toString() {
    // Short tag for logs: an identity hash of 123456 gives 12345 % 100, so "Card@45". Different
    // items can share a tag.
    return getClass().getSimpleName() + "@" +
        System.identityHashCode(this)/10 % 100;
  }

  protected CharSequence resolveText(CharSequence text, int textResource) {
    CharSequence t;

    // Direct text takes precedence over the resource; with neither, the result is "".
    if (text != null) {
      t = text;
    } else if (textResource != 0) {
      try {
        // The lookup needs the view's context. Any failure is logged and replaced by the exception
        // message in red HTML.
        t = getView().getContext().getString(textResource);
      } catch(Throwable e) {
        logger.error("Invalid string resource: {}", textResource, e);
        t = Html.fromHtml("<font color='red'>" + e.getMessage() + "</font>");
      }
    } else {
      t = "";
    }
    return t;
  }


  // Sets the resolved HTML text on the target view.
  protected void setText3(int targetView, CharSequence value, int resId) {
    TextView valueTextView = getView() == null ? null : (TextView) getView().findViewById(targetView);
    if (valueTextView != null) {
      CharSequence t = resolveText(value, resId);
      // The text is converted with toString and parsed as HTML, so span styling on the input is
      // dropped and markup such as "&amp;" is decoded.
      valueTextView.setText(Html.fromHtml(t.toString()));
      if (topPadding != -1) {
        // Only the top padding changes; the other sides keep their current values.
        valueTextView.setPadding(valueTextView.getPaddingLeft(), topPadding, valueTextView.getPaddingRight(), valueTextView.getPaddingBottom());
      }

      // The custom color applies only to the card's right footer view.
      if (textColor!= -1 && targetView == R.id.card_footer_right) {
        valueTextView.setTextColor(textColor);
      }

    } else {
      logger.error("Unable to find id {} in view {}", targetView, getView());
    }
  }

  /**
   * Works like setText3 without the padding and color handling, and also sets an accessibility
   * content description.
   */
  protected void setTextWithDescription(int targetView, CharSequence value, int resId, CharSequence contentDescription) {
    TextView valueTextView = getView() == null ? null : (TextView) getView().findViewById(targetView);
    if (valueTextView != null) {
      CharSequence t = resolveText(value, resId);
      valueTextView.setText(Html.fromHtml(t.toString()));
      valueTextView.setContentDescription(contentDescription);
    } else {
      logger.error("Unable to find id {} in view {}", targetView, getView());
    }
  }

  public void setPosition(int position) {
    this.position = position;
  }
}
