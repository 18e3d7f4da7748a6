/*
 * Paints a scrim drawable over the window-inset areas of a FrameLayout, on top of its children.
 * The drawable comes from index 0 of the ScrimInsetsFrameLayout styleable. fitSystemWindows stores
 * the insets and turns drawing on, then draw fills the top, bottom, left and right strips. The
 * drawable's callback points at this view only while it is attached to a window.
 */
package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Simple frame layout that provides a scrim drawable which is then
 * drawn on the window insets (i.e. the space occupied by status bar
 * and navigation bar)
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

  /**
   * Scrim read from the layout attributes; when null, drawing stays off.
   */
  private Drawable insetsDrawable;

  /**
   * Copy of the last insets from fitSystemWindows; null until then, so draw paints nothing before
   * the first insets arrive.
   */
  private Rect insets;

  private ScrimInsetsFrameLayout.InsetsCallback insetsCallback;

  /**
   * Reused for every strip so draw allocates nothing per frame.
   */
  private Rect tempBounds = new Rect();

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(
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
    // Drawing stays off until fitSystemWindows supplies insets.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && insetsDrawable != null) {
      int sc = canvas.save();
      // Offsetting by the scroll position keeps the strips on the visible edges while the content
      // scrolls.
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
    // super is not called, so the insets are not applied as padding, and returning true marks them
    // consumed.
    this.insets = new Rect(insets);
    setWillNotDraw(insetsDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (insetsDrawable != null) {
      // Lets the drawable's invalidateSelf redraw this view; cleared on detach so the drawable
      // holds no reference to it.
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

  public void setOnInsetsCallback(
    ScrimInsetsFrameLayout.InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public static interface InsetsCallback {

  }
}
