/*
 * Card is a list item that renders a title, a vertical list of lines and a two-sided footer with
 * an optional icon into R.layout.card_layout. Setters store state and, when the card already has a
 * view, either rebind it on the main thread through the owning adapter or update the footer
 * directly. setHalo, setCompact and setDragHandler take effect only on the next bindViews.
 * CardManager.addCard calls attach, which links the card to the manager's adapter; until then,
 * change notifications are dropped.
 */
package net.obralix.psui;

import android.view.View;
import android.widget.ImageView;

import net.obralix.psui.lines.BaseLine;
import net.obralix.psui.lines.EditLine;

public class Card extends ListItem {

  /**
   * Adapter of the CardManager this card was attached to; null until attach runs.
   */
  private ItemAdapter<Card> owner;

  String title;
  String footerLeft;
  String footerRight;

  // Lines shown inside the card
  final ItemAdapter<BaseLine> linesAdapter = new ItemAdapter<>();
  /**
   * Last PSLinesView the lines adapter was set on, so rebinding into the same view does not set
   * the adapter again.
   */
  private PSLinesView linesView;

  private int titleRes;
  private int footerLeftRes;
  private int footerRightRes;
  private int iconRes;
  private String cardId;
  private boolean halo;
  private boolean compact;
  private ImageView footerIcon = null;
  private View.OnClickListener dragListener;
  /**
   * -1 leaves swiping off. Any other value turns swiping on in bindViews and is handed to
   * SwipeableLayout.setExtraLayout, which inflates it as the layout id of the revealed part.
   */
  private int dragThreshold  = -1;

  /**
   * No-op while the card is unattached.
   */
  private void notifyChanged(int position, ItemAdapter.ChangeType change) {
    if (owner != null) {
      owner.notifyChange(position, change);
    }
  }

  public Card setTitleResource(int titleRes) {
    this.titleRes = titleRes;
    // A rebind only happens once a view exists, and it is posted through the owning adapter's
    // main-thread runner.
    if (getView() != null) {
      owner.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          bindViews();
        }
      });
    }
    return this;
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.card_layout;
  }

  public void clearLines() {
    linesAdapter.clear();
  }

  /**
   * Returns the first EditLine, in line order, whose getError() is non-null, or null when no line
   * qualifies.
   */
  public EditLine findLinkLine() {
    for (int i = 0; i < linesAdapter.getItemCount(); i++) {
      ListItem li = linesAdapter.getItem(i);
      if (li instanceof EditLine) {
        EditLine el = (EditLine) li;
        if (el.getError() != null) {
          return el;
        }
      }
    }
    return null;
  }

  public String getCardId() {
    return cardId;
  }

  public void setFooterLeft(String footerLeft) {
    this.footerLeft = footerLeft;
    if (getView() != null) {
      // A null left side is shown as "" while the right side has text, so the shared footer frame
      // stays visible. With both sides null and no resource, the frame is hidden and the no-footer
      // corners are shown.
      toggleFooter(getView(), R.id.card_footer_frame, R.id.card_nofooter_corners, R.id.card_footer_left, this.footerLeft == null && footerRight != null ? "" : this.footerLeft, footerLeftRes);
    }
  }

  public Card setTitle(String title) {
    this.title = title;
    // Passes -1 as the position together with ChangeType.all; nothing happens if the card is not
    // attached yet.
    notifyChanged(-1, ItemAdapter.ChangeType.all);
    return this;
  }

  public void setFooterRight(String footerRight) {
    this.footerRight = footerRight;
    if (getView() != null) {
      toggleFooter(getView(), R.id.card_footer_frame, R.id.card_nofooter_corners, R.id.card_footer_right, this.footerRight == null && footerLeft != null ? "" : this.footerRight, footerRightRes);
    }
  }

  public Card setFooter(String left, String right, int icon) {
    // Both null hides the footer. Otherwise a missing side becomes "": setFooter("Footer", null,
    // 0) gives footerRight "" and keeps the footer frame visible.
    if (left == null && right == null) {
      footerRight = null;
      footerLeft = null;
    } else {
      footerLeft = left == null ? "" : left;
      footerRight = right == null ? "" : right;
    }
    this.iconRes = icon;
    if (getView() != null) {
      owner.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          bindViews();
        }
      });
    }
    return this;
  }

  public void setHalo(boolean isHalo) {
    this.halo = isHalo;
  }

  public Card addLine(String id, BaseLine l) {
    linesAdapter.putItem(id, l);
    return this;
  }

  /**
   * Adds unique line.
   */
  public Card addLine(BaseLine l) {
    // The generated id comes from the counter shared with cards, e.g. "line3" when two ids were
    // issued before.
    addLine(CardManager.nextId("line"), l);
    return this;
  }

  /**
   * @hide
   */
  public void attach(CardManager isin, String cardId) {
    // The owner is the manager's ItemAdapter, used for change notifications and main-thread
    // rebinds.
    this.owner = isin.cards;
    this.cardId= cardId;
  }


  @Override
  public void bindViews() {
    final View view = getView();

    // Only a SwipeableLayout root can be swiped, and only after setDragHandler stored a value
    // other than -1.
    if (view instanceof SwipeableLayout && dragThreshold != -1) {
      SwipeableLayout sl = (SwipeableLayout) view;

      sl.setDraggable(true);
      sl.setExtraLayout(dragThreshold, dragListener);
    }

    final PSLinesView lv = view.findViewById(R.id.card_list_lines);
    final SwipeableLayout ll = view.findViewById(R.id.card);

    final View noFooterCorners = view.findViewById(R.id.card_nofooter_corners);
    final View noTitleCorners = view.findViewById(R.id.card_notitle_corners);

    // A new PSLinesView, such as one from a fresh inflation, gets the lines adapter; the same view
    // keeps the one it has.
    if (linesView != lv) {
      linesView = lv;
      linesView.setAdapter(linesAdapter);
      view.findViewById(R.id.card_footer_frame);
    }

    // toggleFooter also serves the title: the title view shows when title text or titleRes is set,
    // otherwise the no-title corners show.
    toggleFooter(view, R.id.card_title, R.id.card_notitle_corners, R.id.card_title, title, titleRes);
    // Both calls toggle the same footer frame, and setFooterLeft runs last, so the frame's
    // visibility ends as setFooterLeft decides.
    setFooterRight(footerRight);
    setFooterLeft(footerLeft);
    footerIcon = view.findViewById(R.id.footer_icon);
    // Only positive resource ids show the icon; 0 hides it.
    if (iconRes > 0) {
      footerIcon.setVisibility(View.VISIBLE);
      footerIcon.setImageResource(iconRes);
    } else {
      footerIcon.setVisibility(View.GONE);
    }
    final View halo = view.findViewById(R.id.card);
    if (this.halo) {
      halo.setBackgroundResource(R.drawable.card_halo);
    } else {
      // Resource 0 removes any earlier halo background.
      halo.setBackgroundResource(0);
    }

    // This runs after toggleFooter, so in compact mode both corner views end hidden whatever the
    // title and footer state. Padding values are in pixels.
    if (compact) {
      lv.setBackgroundColor(getView().getResources().getColor(R.color.line_link_text1_color));
      ll.setBackgroundColor(getView().getResources().getColor(R.color.line_link_text1_color));
      noFooterCorners.setVisibility(View.GONE);
      noTitleCorners.setVisibility(View.GONE);
      lv.setPadding(0,0,0,0);
      ll.setPadding(0,0,0,0);
    } else {
      lv.setBackgroundColor(getView().getResources().getColor(android.R.color.white));
      lv.setPadding(10, 10, 10, 10);
      ll.setPadding(4,4,4,4);
    }
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public void setDragHandler(int dragThreshold, View.OnClickListener listener) {
    this.dragThreshold = dragThreshold;
    this.dragListener = listener;
  }

  /**
   * Shows labelViewId and hides the corner view layoutViewId when value is non-null or res is
   * non-zero, writing the text into id; otherwise it reverses the two. An empty string still
   * counts as present.
   */
  private void toggleFooter(View view, int labelViewId, int layoutViewId, int id, String value, int res) {
    View footerFrame = view.findViewById(labelViewId);
    View noFooterCorners = view.findViewById(layoutViewId);
    if (value != null || res != 0) {
      setText3(id, value, res);
      footerFrame.setVisibility(View.VISIBLE);
      noFooterCorners.setVisibility(View.GONE);
    } else {
      footerFrame.setVisibility(View.GONE);
      noFooterCorners.setVisibility(View.VISIBLE);
    }
  }
}
