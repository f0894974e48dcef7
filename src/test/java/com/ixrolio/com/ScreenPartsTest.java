/*
 * Robolectric tests for two screen pieces: a column grid layout manager whose span count is read
 * after a real layout pass under fixed screen qualifiers, and a checkbox preference whose binding
 * should lift the title's single-line limit. Both grid tests share one helper and differ only in
 * orientation.
 */
package com.ixrolio.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    /** A 320 px wide screen, a grid of two columns of 160 px, and a list three times as wide. */
    private int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // With the list three screens wide, a 320 px screen gives 960 px, and 960 over 160 px
        // columns is 6, which is distinct from the starting 2.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(3 * ScreenUtils.getScreenWidth(activity), 100));
        // Idling the main looper runs the pending layout pass, so the span count is read only
        // after layout.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-port-mdpi")
    public void inPortraitTheColumnsFollowTheWidth() {
        assertEquals(6, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land-mdpi")
    public void inLandscapeTheSpanCountStays() {
        // In landscape the test expects the constructor's 2 to remain, even though the list is
        // just as wide.
        assertEquals(2, spanCountAfterLayout());
    }

    @Test
    public void checkboxTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line");
        View item = LayoutInflater.from(activity).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = item.findViewById(android.R.id.title);
        // The stock layout starts single-line, so the later check shows the change comes from
        // binding.
        assertTrue(title.isSingleLine());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertFalse(title.isSingleLine());
    }
}
