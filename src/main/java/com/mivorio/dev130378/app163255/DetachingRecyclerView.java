/*
 * A RecyclerView that lets go of its adapter when it leaves the window; the three constructors
 * pass straight to the superclass so it can be built in code or inflated from XML.
 */
package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Passing true removes and recycles the views currently attached, so none built by the old
        // adapter remain.
        super.onDetachedFromWindow();
        // Detach the adapter when the view leaves the window.
        swapAdapter(null, true);
    }

}
