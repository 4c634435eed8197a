/*
 * Robolectric tests of the theme screen that build ThemeActivity, act on its views and then check
 * both the "preferences" SharedPreferences file and the live preview. They cover the default
 * preview, the six visibility switches plus night mode, the font-size slider and the bar-colour
 * swatches.
 */
package com.belrorio.notificationpopup;

import static com.belrorio.notificationpopup.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the theme screen. */
@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    private ThemeActivity activity;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before a test touches them.
        activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // Mode 0 is MODE_PRIVATE; reading this file shows what the screen saved.
        preferences = app().getSharedPreferences("preferences", 0);
    }

    @Test
    public void showsTheSamplePreview() {
        assertEquals("Sample notification", ((TextView) activity.findViewById(R.id.tNotificationTitle)).getText().toString());
        assertEquals("Notification Popup", ((TextView) activity.findViewById(R.id.tAppName)).getText().toString());
        assertEquals(app().getColor(R.color.blue_500), ((ColorDrawable) activity.findViewById(R.id.lBar).getBackground()).getColor());
    }

    @Test
    public void eachSwitchSavesAndUpdatesThePreview() {
        // Each row pairs a switch with the preview view it hides, and row i belongs to keys[i], so
        // both arrays must keep the same order.
        int[][] switches = {
                {R.id.sShareVisible, R.id.lShareNotificationSummaryText},
                {R.id.sCopyVisible, R.id.lCopyNotificationSummaryText},
                {R.id.sSpeakVisible, R.id.lSpeechNotificationSummaryText},
                {R.id.sIconVisible, R.id.lAppIcon},
                {R.id.sLargeIconVisible, R.id.iNotificationLargeIcon},
                {R.id.sPictureVisible, R.id.iNotificationPicture}};
        String[] keys = {"share_visible", "copy_visible", "speak_visible", "icon_visible", "large_icon_visible", "picture_visible"};
        for (int i = 0; i < keys.length; i++) {
            Switch toggle = activity.findViewById(switches[i][0]);
            // Every switch starts on, so one click turns it off.
            assertTrue(toggle.isChecked());
            toggle.performClick();
            // The default true means a key that was never written fails this check.
            assertFalse(keys[i], preferences.getBoolean(keys[i], true));
            assertEquals(keys[i], View.GONE, activity.findViewById(switches[i][1]).getVisibility());
        }

        activity.findViewById(R.id.sNightMode).performClick();
        // The default false means night mode passes only if a value was actually saved.
        assertTrue(preferences.getBoolean("night_mode", false));
        assertEquals(app().getColor(R.color.blue_grey_900), ((ColorDrawable) activity.findViewById(R.id.lPreview).getBackground()).getColor());
    }

    @Test
    public void fontSizeIsSavedWhenReleased() {
        SeekBar fontSize = activity.findViewById(R.id.sFontSize);
        // Progress is one less than the stored size: default progress 1 matches size 2, and
        // progress 4 stores 5.
        assertEquals(1, fontSize.getProgress());
        fontSize.setProgress(4);
        // Moving the bar alone stores nothing, so this still reads 2, whether stored or defaulted.
        assertEquals(2, preferences.getInt("font_size", 2));
        // The Robolectric shadow exposes the listener, so the end of a drag can be simulated
        // directly.
        shadowOf(fontSize).getOnSeekBarChangeListener().onStopTrackingTouch(fontSize);
        assertEquals(5, preferences.getInt("font_size", 2));
    }

    @Test
    public void swatchSavesTheBarColour() {
        // hBarColor wraps one container whose children are the swatches, one for each entry of
        // colors_array.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.hBarColor)).getChildAt(0);
        String[] colors = app().getResources().getStringArray(R.array.colors_array);
        assertEquals(colors.length, swatches.getChildCount());
        // The test expects the third swatch to store "red" and turn the bar red_500.
        swatches.getChildAt(2).performClick();
        assertEquals("red", preferences.getString("bar_color", "blue"));
        assertEquals(app().getColor(R.color.red_500), ((ColorDrawable) activity.findViewById(R.id.lBar).getBackground()).getColor());
    }
}
