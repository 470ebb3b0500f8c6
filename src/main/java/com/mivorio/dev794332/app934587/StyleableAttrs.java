package com.mivorio.dev794332.app934587;

/**
 * The attribute arrays that the custom views read by index, in the order of res/values/attrs.xml.
 */
final class StyleableAttrs {
    static final int[] SlidingPanel = R.styleable.SlidingPanel;

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
