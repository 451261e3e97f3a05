package com.garmetro.minangfranfauzan;

/**
 * The declare-styleable arrays of res/values/attrs.xml, under the names the views read them by.
 */
final class AttrResources {

    static final class Styleable {
        // Index 0 is the fade duration
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
