/*
 * Lets the user tune how notification popups look, and previews each change live on a sample
 * notification built from string resources. onCreate reads every setting from the "preferences"
 * store into fields. initViews then applies those fields to the preview and seeds the controls
 * from them. A switch click goes through onClick, which updates its field, writes it back under
 * the key loadPreferences reads and updates the preview at once. The font slider and a row of
 * color circles built at runtime follow the same read, preview and save path through their own
 * listeners.
 */
package com.belrorio.notificationpopup;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationpopup.util.DateHelper;
import com.belrorio.notificationpopup.util.Globals;
import com.belrorio.notificationpopup.util.ThemeHelper;

import java.text.DateFormat;

/**
 * Registers itself as the click listener of all seven switches, so onClick tells them apart by
 * view id.
 */
public class ThemeActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener{

    public static final String TAG = "ThemeActivity";

    private Activity activity;
    private Resources res;
    private Toolbar tTopBar;

    private View lBar;
    private View lPreview;
    private View lAppIcon;
    private TextView tAppName;
    private TextView tNotificationDate;
    private TextView tNotificationTimeAgo;
    private ImageView iNotificationLargeIcon;
    private ImageView iNotificationPicture;
    private TextView tNotificationTitle;
    private TextView tNotificationText;
    private TextView tNotificationTextLines;
    private TextView tNotificationTickerText;
    private ImageButton lShareNotificationSummaryText;
    private ImageButton lCopyNotificationSummaryText;
    private ImageButton lSpeechNotificationSummaryText;

    private Switch sShareVisible;
    private Switch sCopyVisible;
    private Switch sSpeakVisible;
    private SeekBar sFontSize;
    private HorizontalScrollView hBarColor;
    private Switch sNightMode;
    private Switch sIconVisible;
    private Switch sLargeIconVisible;
    private Switch sPictureVisible;

    /**
     * These initial values equal the fallbacks given in loadPreferences, so the fields hold the
     * same values whether or not a setting was ever saved.
     */
    private boolean shareVisible = true;
    private boolean copyVisible = true;
    private boolean speakVisible = true;
    /**
     * Font level on a 1-based scale; the slider shows it as level minus one, so the default 2 puts
     * the thumb at position 1.
     */
    private int fontSize = 2;
    private String barColor = "blue";
    private boolean nightMode = false;
    private boolean iconVisible = true;
    private boolean largeIconVisible =  true;
    private boolean pictureVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        // getSupportActionBar is non-null here only because the toolbar was installed as the
        // action bar just above; the up arrow it enables arrives as android.R.id.home in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // activity must be assigned before loadPreferences and initViews, which pass it to
        // Globals, DateHelper and ThemeHelper; calling them earlier would hand those helpers null.
        activity = this;
        res = getResources();

        // Preferences load before the views are built because initViews reads these fields to
        // style the preview and set the initial switch and slider states.
        loadPreferences();
        initViews();
    }

    /**
     * Each case copies the switch's new checked state into its field, persists it under the key
     * loadPreferences reads, and updates the preview to match. Ids without a case do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.sShareVisible:
                shareVisible = sShareVisible.isChecked();

                Globals.savePreferences("share_visible", shareVisible, "preferences", activity);

                lShareNotificationSummaryText.setVisibility(shareVisible ? View.VISIBLE : View.GONE);
                break;

            case R.id.sCopyVisible:
                copyVisible = sCopyVisible.isChecked();

                Globals.savePreferences("copy_visible", copyVisible, "preferences", activity);

                lCopyNotificationSummaryText.setVisibility(copyVisible ? View.VISIBLE : View.GONE);
                break;

            case R.id.sSpeakVisible:
                speakVisible = sSpeakVisible.isChecked();

                Globals.savePreferences("speak_visible", speakVisible, "preferences", activity);

                lSpeechNotificationSummaryText.setVisibility(speakVisible ? View.VISIBLE : View.GONE);
                break;

            case R.id.sNightMode:
                nightMode = sNightMode.isChecked();

                Globals.savePreferences("night_mode", nightMode, "preferences", activity);

                // Night mode restyles the whole preview through ThemeHelper rather than one view,
                // and passes the same views that initViews passes, so startup and toggling style
                // the preview alike.
                ThemeHelper.setNightMode(nightMode, activity,
                        lPreview,
                        tNotificationTitle,
                        tNotificationText,
                        tNotificationTextLines,
                        tNotificationTickerText,
                        lShareNotificationSummaryText,
                        lCopyNotificationSummaryText,
                        lSpeechNotificationSummaryText,
                        iNotificationLargeIcon,
                        iNotificationPicture
                );
                break;

            case R.id.sIconVisible:
                iconVisible = sIconVisible.isChecked();

                Globals.savePreferences("icon_visible", iconVisible, "preferences", activity);

                lAppIcon.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
                break;

            case R.id.sLargeIconVisible:
                largeIconVisible = sLargeIconVisible.isChecked();

                Globals.savePreferences("large_icon_visible", largeIconVisible, "preferences", activity);

                iNotificationLargeIcon.setVisibility(largeIconVisible ? View.VISIBLE : View.GONE);
                break;

            case R.id.sPictureVisible:
                pictureVisible = sPictureVisible.isChecked();

                Globals.savePreferences("picture_visible", pictureVisible, "preferences", activity);

                iNotificationPicture.setVisibility(pictureVisible ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    /**
     * Each key has a fallback for when nothing is stored yet. Keys must match the ones written by
     * onClick, the slider listener and the color circles, or saved choices would not be read back.
     */
    private void loadPreferences() {
        shareVisible = Globals.loadBooleanPreferences("share_visible", "preferences", activity, true);
        copyVisible = Globals.loadBooleanPreferences("copy_visible", "preferences", activity, true);
        speakVisible = Globals.loadBooleanPreferences("speak_visible", "preferences", activity, true);
        fontSize = Globals.loadIntPreferences("font_size", "preferences", activity, 2);
        barColor = Globals.loadStringPreferences("bar_color", "preferences", activity, "blue");
        nightMode = Globals.loadBooleanPreferences("night_mode", "preferences", activity, false);
        iconVisible = Globals.loadBooleanPreferences("icon_visible", "preferences", activity, true);
        largeIconVisible = Globals.loadBooleanPreferences("large_icon_visible", "preferences", activity, true);
        pictureVisible = Globals.loadBooleanPreferences("picture_visible", "preferences", activity, true);
    }

    /**
     * Binds the preview views and applies the loaded settings to them, then binds each control,
     * sets its state from the same fields and attaches its listener.
     */
    private void initViews() {
        lBar = findViewById(R.id.lBar);

        lPreview = findViewById(R.id.lPreview);

        lAppIcon = findViewById(R.id.lAppIcon);

        tAppName = findViewById(R.id.tAppName);
        tAppName.setText(res.getString(R.string.app_name));
        tAppName.setVisibility(View.VISIBLE);

        tNotificationDate = findViewById(R.id.tNotificationDate);
        // A single timestamp feeds both the absolute date and the relative label, so the two
        // describe the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        String dateTimeString = DateHelper.getDateTime(currentTimeMillis, DateFormat.MEDIUM, DateFormat.SHORT);
        tNotificationDate.setText(dateTimeString);
        tNotificationDate.setVisibility(View.VISIBLE);

        tNotificationTimeAgo = findViewById(R.id.tNotificationTimeAgo);
        tNotificationTimeAgo.setText(DateHelper.getTimeAgo(currentTimeMillis, activity));
        tNotificationTimeAgo.setVisibility(View.VISIBLE);

        iNotificationLargeIcon = findViewById(R.id.iNotificationLargeIcon);

        iNotificationPicture = findViewById(R.id.iNotificationPicture);

        tNotificationTitle = findViewById(R.id.tNotificationTitle);
        tNotificationTitle.setText(res.getString(R.string.notification_info_title));
        tNotificationTitle.setVisibility(View.VISIBLE);

        tNotificationText = findViewById(R.id.tNotificationText);
        tNotificationText.setText(res.getString(R.string.notification_info_text));
        tNotificationText.setVisibility(View.VISIBLE);

        tNotificationTextLines = findViewById(R.id.tNotificationTextLines);
        tNotificationTextLines.setText(res.getString(R.string.notification_info_text_lines));
        tNotificationTextLines.setVisibility(View.VISIBLE);

        tNotificationTickerText = findViewById(R.id.tNotificationTickerText);
        tNotificationTickerText.setText(res.getString(R.string.notification_info_ticker_text));

        lShareNotificationSummaryText = findViewById(R.id.lShareNotificationSummaryText);
        lCopyNotificationSummaryText = findViewById(R.id.lCopyNotificationSummaryText);
        lSpeechNotificationSummaryText = findViewById(R.id.lSpeechNotificationSummaryText);

        // ThemeHelper turns the stored color name, "blue" by default, into the bar color; a tap on
        // a color circle makes the same call.
        lBar.setBackgroundColor(ThemeHelper.getBackgroundColor(barColor, activity));

        // getFontSize maps the 1-based level to the size that setFontSize applies to the four
        // preview text views; the slider listener repeats this on every move.
        ThemeHelper.setFontSize(
                ThemeHelper.getFontSize(fontSize),
                tNotificationTitle,
                tNotificationText,
                tNotificationTextLines,
                tNotificationTickerText
        );

        lShareNotificationSummaryText.setVisibility(shareVisible ? View.VISIBLE : View.GONE);
        lCopyNotificationSummaryText.setVisibility(copyVisible ? View.VISIBLE : View.GONE);
        lSpeechNotificationSummaryText.setVisibility(speakVisible ? View.VISIBLE : View.GONE);

        ThemeHelper.setNightMode(
                nightMode,
                activity,
                lPreview,
                tNotificationTitle,
                tNotificationText,
                tNotificationTextLines,
                tNotificationTickerText,
                lShareNotificationSummaryText,
                lCopyNotificationSummaryText,
                lSpeechNotificationSummaryText,
                iNotificationLargeIcon,
                iNotificationPicture
        );

        // Visibility is applied after setNightMode, so the stored flags decide whether the icon,
        // large icon and picture show.
        lAppIcon.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
        iNotificationLargeIcon.setVisibility(largeIconVisible ? View.VISIBLE : View.GONE);
        iNotificationPicture.setVisibility(pictureVisible ? View.VISIBLE : View.GONE);

        sShareVisible = findViewById(R.id.sShareVisible);
        sShareVisible.setChecked(shareVisible);
        sShareVisible.setOnClickListener(this);

        sCopyVisible = findViewById(R.id.sCopyVisible);
        sCopyVisible.setChecked(copyVisible);
        sCopyVisible.setOnClickListener(this);

        sSpeakVisible = findViewById(R.id.sSpeakVisible);
        sSpeakVisible.setChecked(speakVisible);
        sSpeakVisible.setOnClickListener(this);

        // Positions 0..4 with the 1-based level give sizes 1..5; a stored 2 becomes progress 1.
        sFontSize = findViewById(R.id.sFontSize);
        sFontSize.setMax(4);
        sFontSize.setProgress(fontSize - 1);
        sFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the preview changes; position 3 becomes level 4 through
                // getProgress. Nothing is saved until the thumb is released.
                ThemeHelper.setFontSize(
                        ThemeHelper.getFontSize(getProgress(progress)),
                        tNotificationTitle,
                        tNotificationText,
                        tNotificationTextLines,
                        tNotificationTickerText
                );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the level, not the raw position: releasing at position 0 stores 1, which
                // becomes progress 0 again on the next launch.
                Globals.savePreferences("font_size", getProgress(seekBar.getProgress()), "preferences", activity);
            }
        });

        // hBarColor must be bound before initColorsView, which adds the generated row of circles
        // into it.
        hBarColor = findViewById(R.id.hBarColor);
        initColorsView();

        sNightMode = findViewById(R.id.sNightMode);
        sNightMode.setChecked(nightMode);
        sNightMode.setOnClickListener(this);

        sIconVisible = findViewById(R.id.sIconVisible);
        sIconVisible.setChecked(iconVisible);
        sIconVisible.setOnClickListener(this);

        sLargeIconVisible = findViewById(R.id.sLargeIconVisible);
        sLargeIconVisible.setChecked(largeIconVisible);
        sLargeIconVisible.setOnClickListener(this);

        sPictureVisible = findViewById(R.id.sPictureVisible);
        sPictureVisible.setChecked(pictureVisible);
        sPictureVisible.setOnClickListener(this);
    }

    /**
     * Builds one tappable circle per entry in colors_array inside a horizontal LinearLayout, then
     * adds that row to the scroll view.
     */
    private void initColorsView() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        int smallCircleRadius = res.getDimensionPixelSize(R.dimen.header_circle_radius);
        int padding = res.getDimensionPixelSize(R.dimen.notification_module_padding_small);

        final String colorsArray[] = res.getStringArray(R.array.colors_array);

        for (int colorIterator = 0; colorIterator < colorsArray.length; colorIterator++) {
            ImageView imageView = new ImageView(this);

            // The tag holds the array index, so the click listener can find the tapped color; it
            // is read back with an int cast.
            imageView.setTag(colorIterator);

            // The drawable is looked up by name, so an entry named blue would resolve to
            // blue_500_circle_drawable. Each color name needs a matching drawable, because
            // getIdentifier returns 0 when no resource has that name.
            imageView.setImageResource(res.getIdentifier(colorsArray[colorIterator] + "_500_circle_drawable", "drawable", getPackageName()));
            // Width and height both come from header_circle_radius, and the padding below shrinks
            // the drawn circle inside that square.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(smallCircleRadius, smallCircleRadius));
            imageView.setPadding(padding, padding, padding, padding);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedIndex = (int) v.getTag();

                    // A tap stores the chosen name in the field, persists it under bar_color and
                    // recolors the preview bar; this setting has no separate save step.
                    barColor = colorsArray[selectedIndex];

                    Globals.savePreferences("bar_color", barColor, "preferences", activity, "blue");

                    lBar.setBackgroundColor(ThemeHelper.getBackgroundColor(barColor, activity));
                }
            });

            linearLayout.addView(imageView);
        }

        hBarColor.addView(linearLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The up arrow enabled in onCreate closes this screen; the method returns false for every
     * item, home included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
        }

        return false;
    }

    /**
     * Required by ActivityDynamics and called from onDestroy; nothing is released here.
     */
    @Override
    public void releaseResources() {
    }

    /**
     * Converts a slider position in 0..4 to the 1-based font level: 0 gives 1 and 4 gives 5.
     */
    private int getProgress(int progress) {
        return (progress + 1);
    }
}
