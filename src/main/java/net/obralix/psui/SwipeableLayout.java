/*
 * RelativeLayout that, once made draggable, turns horizontal scrolls into a leftward slide of its
 * card_visible_part child. The slide reveals, to the right of that child, an extra layout inflated
 * from the id given to setExtraLayout. The offset is clamped to just under half the width. On
 * finger-up, settle snaps fully open when the offset passed a quarter of the width; otherwise it
 * slides back and removes the extra view. swipeDirection carries the open state between gestures,
 * and corner views use extended drawables while the extra view exists.
 */
package net.obralix.psui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * This is a Relative layout that implements horizontal swipe detection.
 * - When the user swipes the visible part to the left, a preset layout is revealed beside it.
 * - When the swipe is released past the threshold, the revealed layout stays open;
 *   otherwise it is removed again.
 *
 * Card configures it through setDraggable and setExtraLayout.
 */
public class SwipeableLayout extends RelativeLayout {

  /**
   * Until setDraggable(true), all touch handling falls through to RelativeLayout.
   */
  private boolean draggable = false;
  private LayoutInflater inflater;

  private View visiblePart;
  private ViewGroup.LayoutParams visibleParams;

  /**
   * height, fullWidth and halfWidth are taken from the visible part on the first moveTo and reused
   * afterwards.
   */
  private int height;

  private int fullWidth;
  private int halfWidth;
  /**
   * Set by every moveTo; settle reads it to choose between opening and closing.
   */
  private boolean pastThreshold = false;

  private View extraView;
  private int layoutId;
  private OnClickListener clickListener;
  private int swipeDirection = 0;
  private GestureDetector gestureDetector;

  public SwipeableLayout(Context context) {
    super(context);
    initGestures();
  }

  public SwipeableLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initGestures();
  }

  public SwipeableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initGestures();
  }

  public SwipeableLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initGestures();
  }

  private void requestNoIntercept() {
    ViewParent parent = getParent();
    // Keeps parents such as a scrolling list from taking over the gesture once a horizontal swipe
    // is under way.
    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
  }

  private void settle() {
    // Nothing was revealed, so there is nothing to settle.
    if (extraView == null) {
      return;
    }

    if (!pastThreshold) {
      // The direction is reset before moveTo(0). Otherwise moveTo would add back the half-width
      // open offset and the card would stay open.
      swipeDirection = 0;
      moveTo(0);
      super.removeView(extraView);
      extraView = null;
      final View noTitleCorners = super.findViewById(R.id.card_notitle_corners);
      final View noFooterCorners = super.findViewById(R.id.card_nofooter_corners);
      if (noTitleCorners != null) {
        noTitleCorners.setBackground(getResources().getDrawable(R.drawable.card_noheader_background));
      }
      if (noFooterCorners != null) {
        noFooterCorners.setBackground(getResources().getDrawable(R.drawable.card_nofooter_background));
      }
      invalidate();
    } else {
      // moveTo clamps Float.MAX_VALUE to the fully open offset. Direction 1 then makes the next
      // drag start from the open position.
      moveTo(Float.MAX_VALUE);
      swipeDirection = 1;
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Intercepts only when the detector handles the event, which means a horizontal scroll. onDown
    // returns false, so taps still reach child buttons.
    return draggable && gestureDetector.onTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!draggable) {
      return super.onTouchEvent(event);
    }

    // Lifting the finger decides the final open or closed state.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      settle();
      return true;
    }
    if (gestureDetector.onTouchEvent(event)) {
      requestNoIntercept();
    }
    // Claims every other event so the rest of the gesture keeps arriving here.
    return true;
  }

  public void setDraggable(boolean draggable) {
    this.draggable = draggable;
  }

  public void initGestures() {
    // Lets this ViewGroup draw itself, which ViewGroups skip by default.
    setWillNotDraw(false);
    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.OnGestureListener() {
      @Override
      public boolean onDown(MotionEvent motionEvent) {
        return false;
      }

      @Override
      public void onShowPress(MotionEvent motionEvent) {
      }

      @Override
      public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
      }

      @Override
      public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        // Mostly vertical scrolls are ignored so the surrounding list can still scroll.
        if (Math.abs(v1) > Math.abs(v)) {
          return false;
        }

        // motionEvent is the down event, so pos is the total leftward travel since touch-down;
        // moving right gives a negative value.
        float pos = (motionEvent.getRawX() - motionEvent1.getRawX());
        moveTo(pos);
        return true;
      }

      @Override
      public void onLongPress(MotionEvent motionEvent) {
      }

      @Override
      public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
      }
    });
  }


  public void setExtraLayout(int layoutId, OnClickListener clickListener) {
    // Only stored here. They are used the next time the extra view is inflated, not on one already
    // shown.
    this.layoutId = layoutId;
    this.clickListener = clickListener;
  }

  /**
   * Makes the card view move horizontally move (x) pixels.
   */
  private void moveTo(float x) {
    // Needs a laid-out child with id card_visible_part; its size is captured once, here.
    if (visiblePart == null) {
      visiblePart = findViewById(R.id.card_visible_part);
      halfWidth = visiblePart.getWidth() / 2;
      visibleParams = visiblePart.getLayoutParams();
      height = visiblePart.getHeight();
      fullWidth = visiblePart.getWidth();
    }

    float newVal = x + (swipeDirection * (fullWidth / 2.0F));
    // For a width of 400: halfWidth is 200, newVal is clamped to 0..199, and the threshold is 100
    // (halfWidth / 2 uses integer division). A 120-pixel drag from closed gives newVal 120, past
    // the threshold. From open, a 150-pixel drag right gives -150 + 200 = 50, so the card closes.
    newVal = Math.max(Math.min(newVal, fullWidth / 2.0F - 1.0F), 0);
    pastThreshold = newVal > halfWidth / 2;

    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(halfWidth, height);
    // The extra view sits just after the shifted visible part: at newVal 199 its left margin is
    // 201, so it fills the right half.
    lp.leftMargin = fullWidth - (int) newVal; // anchor full width.
    lp.topMargin = 0;
    lp.bottomMargin = 0;
    lp.rightMargin = lp.leftMargin + halfWidth;

    if (extraView == null) {
      // Inflated on the first move and kept until settle closes it; its buttons are wired once,
      // here.
      extraView = inflater.inflate(layoutId, null, false);
      wireButtons(extraView);
      final View noTitleCorners = super.findViewById(R.id.card_notitle_corners);
      final View noFooterCorners = super.findViewById(R.id.card_nofooter_corners);

      if (noTitleCorners != null) {
        noTitleCorners.setBackground(getResources().getDrawable(R.drawable.card_noheader_background_extended));
      }
      if (noFooterCorners != null) {
        noFooterCorners.setBackground(getResources().getDrawable(R.drawable.card_nofooter_background_extended));
      }
      super.addView(extraView, lp);
    } else {
      extraView.setLayoutParams(lp);
    }

    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(visibleParams);
    // The negative left margin shifts the visible part left by newVal, and the fixed width keeps
    // it from shrinking while it moves.
    rl.setMargins((int) -newVal, 0, Integer.MIN_VALUE, 0);
    rl.width = fullWidth;
    visiblePart.setLayoutParams(rl);
  }

  /**
   * Bind the buttons and/or clickable views inside the swipeable layout.
   */
  private void wireButtons(View bottomDialogView) {
    // Every Button found gets the same click listener and mixed-case text; other leaf views are
    // left alone.
    if (bottomDialogView instanceof Button) {
      Button bt = (Button) bottomDialogView;
      bt.setOnClickListener(clickListener);
      bt.setAllCaps(false);
    } else if (bottomDialogView instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) bottomDialogView;
      for (int i = 0; i < vg.getChildCount(); i++) {
        wireButtons(vg.getChildAt(i));
      }
    }
  }

}
