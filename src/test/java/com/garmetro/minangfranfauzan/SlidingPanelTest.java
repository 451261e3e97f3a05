/*
 * Tests SlidingPanel as inflated from the board layout: panel() builds a fresh activity, inflates
 * R.layout.board and returns its loading_panel. fadeOut leaves the panel visible while a 500 ms
 * animation runs and hides it once the clock passes the end. A GONE visibility written with
 * saveHierarchyState comes back on a second panel inflated from the same layout.
 */
package com.garmetro.minangfranfauzan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    private SlidingPanel panel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.board);
        return (SlidingPanel) activity.findViewById(R.id.loading_panel);
    }

    @Test
    public void fadesOutThenIsGone() {
        SlidingPanel panel = panel();
        panel.fadeOut();
        // The layout's duration, and not the animation's own 300 ms
        assertEquals(500, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // One second is past the 500 ms animation, so by then the panel has gone to GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void keepsVisibilityAcrossSaveAndRestore() {
        SlidingPanel panel = panel();
        panel.setVisibility(View.GONE);
        SparseArray<Parcelable> state = new SparseArray<>();
        // The saved state is keyed by view id; the restored panel comes from the same layout, so
        // the ids match.
        panel.saveHierarchyState(state);

        SlidingPanel restored = panel();
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }
}
