/*
 * Checks the span count ColumnGridLayoutManager settles on. attach writes the adaptive-columns
 * preference, places a RecyclerView in a fresh activity, optionally measures and lays it out at
 * the given width, and only then creates and sets the manager. With the preference on, a view
 * twice the window width turns 3 columns into 6. With it off, or with a view that was never
 * measured, the given count is kept.
 */
package com.garmetro.minangfranfauzan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    // Lays out a RecyclerView of the given width in an activity, then attaches the manager
    private ColumnGridLayoutManager attach(boolean adaptive, int width, int spanCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes synchronously, so the preference is in place before the manager is built.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(DisplayUtils.PREF_ADAPTIVE_COLUMNS, adaptive).commit();
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(new FrameLayout(activity));
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(recyclerView);
        // A width of 0 skips measure and layout, leaving the view unmeasured for the fallback
        // case.
        if (width > 0) {
            recyclerView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            recyclerView.layout(0, 0, width, 100);
        }
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(manager);
        return manager;
    }

    @Test
    public void adaptiveColumnsFollowTheWindowWidth() {
        int window = DisplayUtils.getWindowWidth(org.robolectric.RuntimeEnvironment.getApplication());
        // A view twice the window's width gets twice the columns
        assertEquals(6, attach(true, window * 2, 3).getSpanCount());
    }

    @Test
    public void keepsTheGivenCountWhenOffOrNotMeasured() {
        int window = DisplayUtils.getWindowWidth(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(3, attach(false, window * 2, 3).getSpanCount());
        // Width 0 means the view was never laid out, so even with the preference on the count
        // stays 3.
        assertEquals(3, attach(true, 0, 3).getSpanCount());
    }
}
