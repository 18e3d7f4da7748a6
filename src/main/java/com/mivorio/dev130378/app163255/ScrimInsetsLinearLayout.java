/*
 * Draws a scrim drawable over the window-inset areas of a LinearLayout, after its children. The
 * drawable is read from index 0 of the ScrimInsetsFrameLayout styleable. fitSystemWindows keeps a
 * copy of the insets and enables drawing, and draw then paints four edge strips. The drawable's
 * callback is attached to this view only while it is in a window.
 */
package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Simple linear layout that provides a scrim drawable which is then
 * drawn on the window insets (i.e. the space occupied by status bar
 * and navigation bar)
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

  /**
   * Scrim from the layout attributes; null keeps drawing disabled.
   */
  private Drawable insetsDrawable;

  /**
   * Last insets copied in fitSystemWindows; while null, draw adds nothing.
   */
  private Rect insets;

  private InsetsCallback insetsCallback;

  /**
   * One Rect shared by all four strips to avoid allocating per frame.
   */
  private Rect tempBounds = new Rect();

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(
    Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    loadAttributes(context, attrs, defStyleAttr);
  }

  private void loadAttributes(
    Context context, AttributeSet attrs, int defStyleAttr) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.ScrimInsetsFrameLayout, defStyleAttr, 0);
    if (typedArray == null) {
      return;
    }
    insetsDrawable = typedArray.getDrawable(0);
    typedArray.recycle();
    // Stays off until insets arrive in fitSystemWindows.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && insetsDrawable != null) {
      int sc = canvas.save();
      // Shifting by the scroll offset pins the strips to the visible edges.
      canvas.translate(getScrollX(), getScrollY());
      // Top
      tempBounds.set(0, 0, width, insets.top);
      insetsDrawable.setBounds(tempBounds);
      insetsDrawable.draw(canvas);
      // Bottom
      tempBounds.set(0, height - insets.bottom, width, height);
      insetsDrawable.setBounds(tempBounds);
      insetsDrawable.draw(canvas);
      // Left
      tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
      insetsDrawable.setBounds(tempBounds);
      insetsDrawable.draw(canvas);
      // Right
      tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      insetsDrawable.setBounds(tempBounds);
      insetsDrawable.draw(canvas);
      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    this.insets = new Rect(insets);
    // Drawing is enabled only when a scrim exists; super is skipped, so no padding is applied, and
    // true marks the insets consumed.
    setWillNotDraw(insetsDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (insetsDrawable != null) {
      // Routes the drawable's invalidation requests to this view while attached; detaching clears
      // it.
      insetsDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (insetsDrawable != null) {
      insetsDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public static interface InsetsCallback {

  }
}
