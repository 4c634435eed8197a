/*
 * Tests the popup that pages through stored notifications. setUp stores three notifications from
 * the app's own package at times 1000, 2000 and 3000 and posts the status notification for a count
 * of 3 through PopupHelper. Each test then opens the activity and finds pages by notification
 * title among the child fragments of the fPager host. The cases cover the navigation buttons,
 * closing one page, deleting all after confirmation, the per-page actions, minimizing, and a theme
 * saved in the "preferences" SharedPreferences.
 */
package com.belrorio.notificationpopup;

import static com.belrorio.notificationpopup.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belrorio.notificationpopup.util.PopupHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 9: the popup and its pages. */
@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    /**
     * Using the app's own package means the summary starts with its real label, "Notification
     * Popup", without installing another app.
     */
    private static final String OWN = "com.belrorio.notificationpopup";

    private PopupActivity popup;

    @Before
    public void setUp() {
        AppTestSupport.reset();
        AppTestSupport.store(AppTestSupport.notification(OWN, "First", "one", 1000));
        AppTestSupport.store(AppTestSupport.notification(OWN, "Second", "two", 2000));
        AppTestSupport.store(AppTestSupport.notification(OWN, "Third", "three", 3000));
        // Starting with a status text for 3 lets the close test see it drop to 2 and the
        // delete-all test see it removed.
        PopupHelper.showNotification(app(), PopupHelper.getNotificationText(app(), 3));
    }

    private void open() {
        popup = Robolectric.buildActivity(PopupActivity.class).setup().get();
    }

    private View page(String title) {
        return fragment(title).getView();
    }

    private Fragment fragment(String title) {
        // Pages are child fragments of the fragment in fPager, not of the activity's own manager,
        // so the lookup goes through getChildFragmentManager.
        Fragment host = popup.getSupportFragmentManager().findFragmentById(R.id.fPager);
        for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
            // Every page is expected to be a SampleFragment; only fragments the pager has already
            // created are searched, and a title with no live page ends in an AssertionError naming
            // it.
            if (((SampleFragment) fragment).getItem().getTitle().equals(title)) {
                return fragment;
            }
        }
        throw new AssertionError(title);
    }

    private String text(int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void opensOnTheNewestAndNavigates() {
        open();
        // The activity stores itself in the static field PopupActivity.activity once it is
        // created.
        assertEquals(popup, PopupActivity.activity);
        // The counter is 1-based and opens on the newest: "3" of "/3", with the last-page button
        // disabled; after bFirst the pager index is 0 but shows "1".
        assertEquals("3", text(R.id.tCurrentItem));
        assertEquals("/3", text(R.id.tTotalItems));
        assertFalse(popup.findViewById(R.id.bLast).isEnabled());
        assertEquals("Third", ((TextView) page("Third").findViewById(R.id.tNotificationTitle)).getText().toString());

        popup.findViewById(R.id.bFirst).performClick();
        AppTestSupport.idle();
        assertEquals(0, ((ViewPager) popup.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("1", text(R.id.tCurrentItem));
        assertFalse(popup.findViewById(R.id.bFirst).isEnabled());

        popup.findViewById(R.id.bLast).performClick();
        AppTestSupport.idle();
        assertEquals("3", text(R.id.tCurrentItem));

        popup.findViewById(R.id.bSettings).performClick();
        assertEquals(ListPackagesActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // An adapter built without a list has no pages.
        assertEquals(0, new MyFragmentStatePagerAdapter(popup.getSupportFragmentManager()).getCount());
    }

    @Test
    public void closeDeletesThePageAndRestarts() {
        open();
        // Closing a page deletes that notification, finishes this popup, starts a new
        // PopupActivity and lowers the status count to 2.
        page("Third").findViewById(R.id.bClose).performClick();

        assertEquals(2, AppTestSupport.storedCount());
        assertTrue(popup.isFinishing());
        assertEquals(PopupActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        assertEquals("2 notifications stored", shadowOf(manager).getNotification(0).extras
                .getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void deleteAllAfterConfirmation() {
        open();
        // The click only asks for confirmation; nothing is deleted until AppTestSupport.confirm(),
        // so all 3 rows are still there.
        popup.findViewById(R.id.bDeleteAll).performClick();
        assertEquals(3, AppTestSupport.storedCount());
        AppTestSupport.confirm();

        assertEquals(0, AppTestSupport.storedCount());
        // After confirming, every row is gone, a REFRESH broadcast goes out, status notification 0
        // is removed and the popup finishes.
        assertEquals("com.belrorio.notificationpopup.REFRESH", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(0));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void pageActions() {
        open();
        View page = page("Third");
        page.findViewById(R.id.lCopyNotificationSummaryText).performClick();
        String summary = app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // Only the head and tail are checked: label and package come first, and the summary ends
        // with an empty line, the title, another empty line and the text.
        assertTrue(summary, summary.startsWith("Notification Popup\n" + OWN + "\n"));
        assertTrue(summary, summary.endsWith("\n\nThird\n\nthree"));

        page.findViewById(R.id.lShareNotificationSummaryText).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(popup).getNextStartedActivity().getAction());

        page.findViewById(R.id.bOpenApp).performClick();
        // The open-app button for this app's own package leads to ListPackagesActivity.
        assertEquals(ListPackagesActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());

        page.findViewById(R.id.lSpeechNotificationSummaryText).performClick();
        // Advances the main looper clock 300 ms so delayed work has run, then reads the page
        // fragment's private "tts" field by reflection to see what was spoken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextToSpeech tts = ReflectionHelpers.getField(fragment("Third"), "tts");
        assertTrue(shadowOf(tts).getLastSpokenText().contains("Third"));

        page.findViewById(R.id.bChangeTheme).performClick();
        // Changing the theme opens ThemeActivity and also finishes the popup.
        assertEquals(ThemeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void minimizeCloses() {
        open();
        // Minimizing finishes the popup without deleting anything: 3 rows remain.
        page("Third").findViewById(R.id.bMinimize).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(3, AppTestSupport.storedCount());
    }

    @Test
    public void savedThemeIsApplied() {
        // Night mode should give the preview a blue_grey_900 background and a white title;
        // share_visible false hides the share link; "red" maps to red_500 for the bar; and
        // font_size 5 yields a 20sp title.
        app().getSharedPreferences("preferences", 0).edit().putBoolean("night_mode", true).putBoolean("share_visible", false)
                .putString("bar_color", "red").putInt("font_size", 5).commit();
        open();
        View page = page("Third");

        assertEquals(app().getColor(R.color.blue_grey_900), ((ColorDrawable) page.findViewById(R.id.lPreview).getBackground()).getColor());
        assertEquals(app().getColor(R.color.red_500), ((ColorDrawable) page.findViewById(R.id.lBar).getBackground()).getColor());
        assertEquals(View.GONE, page.findViewById(R.id.lShareNotificationSummaryText).getVisibility());
        TextView title = page.findViewById(R.id.tNotificationTitle);
        assertEquals(app().getColor(R.color.white), title.getCurrentTextColor());
        // The expected size is 20sp converted with the display metrics, compared with a tolerance
        // of 0.01 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, app().getResources().getDisplayMetrics()),
                title.getTextSize(), 0.01);
    }
}
