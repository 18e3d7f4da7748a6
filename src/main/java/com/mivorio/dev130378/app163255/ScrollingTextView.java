/*
 * Keeps a TextView's marquee running by always reporting focus and ignoring focus loss.
 */
package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView{

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * TextView runs its marquee only while focused or selected, so claiming focus keeps it
	 * scrolling whichever view really holds focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
	
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            // Only focus gains are passed on, so losing focus does not stop the marquee.
            if(focused)
            	super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
            // Window focus loss is likewise not forwarded.
            if(focused)
                    super.onWindowFocusChanged(focused);
    }

}
