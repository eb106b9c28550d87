package com.raltanor.fancyhome;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run the framework's own code under Robolectric (set in robolectric.properties):
 * the default shadow keeps tabs in a list of its own, so getCurrentTabView(), which
 * FragmentTabActivity animates, would find no tab view.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
