/*
 * Overlays a scrim drawable on the window-inset areas of a RelativeLayout, above its children. The
 * drawable comes from index 0 of the ScrimInsetsFrameLayout styleable. Insets stored by
 * fitSystemWindows switch drawing on, and draw then fills the top, bottom, left and right strips.
 * The drawable's callback is set to this view only between attach and detach.
 */
package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Simple relative layout that provides a scrim drawable which is then
 * drawn on the window insets (i.e. the space occupied by status bar
 * and navigation bar)
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

  /**
   * Scrim taken from the layout attributes; null leaves drawing off.
   */
  private Drawable insetsDrawable;

  /**
   * Copy of the latest insets; null before the first fitSystemWindows, so nothing extra is drawn.
   */
  private Rect insets;

  private InsetsCallback insetsCallback;

  /**
   * Shared by the four strips so no Rect is allocated per frame.
   */
  private Rect tempBounds = new Rect();

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(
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
    // Turned on later by fitSystemWindows when insets and a scrim both exist.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && insetsDrawable != null) {
      int sc = canvas.save();
      // Adds the scroll offset so the strips stay on the visible edges as content scrolls.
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
    // Skipping super means the insets are not turned into padding, and returning true marks them
    // consumed.
    setWillNotDraw(insetsDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (insetsDrawable != null) {
      // While attached, the drawable's invalidateSelf redraws this view; the reference is dropped
      // on detach.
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
    InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public static interface InsetsCallback {

  }
}
