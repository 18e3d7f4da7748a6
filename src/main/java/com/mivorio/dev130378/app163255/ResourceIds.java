package com.mivorio.dev130378.app163255;

/**
 * Resource ids that the views read by holder name.
 */
final class ResourceIds {

    static final class Styleables {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
