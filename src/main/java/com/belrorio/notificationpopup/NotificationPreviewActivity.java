/*
 * Shows the details of one stored notification passed in the launching intent under the
 * "notification" extra: the posting app's label, package and icon, the notification's texts, large
 * icon, post date and time-ago. onCreate sets up the toolbar, resources and package manager, binds
 * views in initViews, then fills them in loadViews, which also builds notificationSummary by
 * appending each shown value. The click handler uses that summary for share and copy, and uses the
 * package name to open the app or its store page. Ads load unless the user is premium, and the ad
 * view follows the activity's pause, resume and destroy.
 */
package com.belrorio.notificationpopup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationpopup.model.Notification;
import com.belrorio.notificationpopup.util.AdsHelper;
import com.belrorio.notificationpopup.util.DateHelper;
import com.belrorio.notificationpopup.util.Globals;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class NotificationPreviewActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

    public static final String TAG = "NotificationPreviewActivity";

    Resources res;
    private Activity activity;
    private PackageManager pm;

    private AdView mAdView;

    private Toolbar tTopBar;

    private ImageView iAppIcon;
    private TextView tAppName, tAppPackageName;
    private ImageButton lOpenApp, lOpenAppLink;

    private Notification notification;
    /**
     * Resource id of the fallback large icon, looked up by name in onCreate and used when the
     * notification carries no large icon bytes.
     */
    private int notificationIconDefault;

    private ImageView iNotificationLargeIcon;
    private TextView tNotificationTitle, tNotificationText, tNotificationTextLines, tNotificationSubText, tNotificationTckerText;
    private ImageButton lShareNotificationSummaryText, lCopyNotificationSummaryText;
    private TextView tNotificationDate, tNotificationTimeAgo;

    /**
     * Text shared or copied by the summary buttons; loadViews appends each valid value with a
     * leading newline, so a non-empty summary starts with "\n", e.g. app label "Mail", package
     * com.example.mail and title "Hi" give "\nMail\ncom.example.mail\nHi".
     */
    private String notificationSummary = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_preview);

        //Top Bar
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        // The up arrow shown here is handled in onOptionsItemSelected as android.R.id.home, which
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();
        pm = getPackageManager();
        notificationIconDefault = res.getIdentifier("com.belrorio.notificationpopup:mipmap/ic_info_black_48dp", null, null);

        // initViews must run before loadViews, which writes into the bound views; res and pm are
        // set first because loadViews and getTimeAgoTextColor use them.
        initViews();

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            notification = (Notification) intent.getSerializableExtra("notification");
        }

        loadViews();

        //ADS
        boolean personalizedAds = AdsHelper.isPersonalizedAds(activity);
        // Runs last, after the content is filled; the personalization choice comes from AdsHelper.
        initAds(personalizedAds);
    }

    /**
     * Premium users get the ad view hidden and the method returns before mAdView is assigned.
     * Otherwise the Mobile Ads SDK is initialized with an empty completion listener, the view is
     * made visible, and a request built from personalizedAds is loaded; any exception is only
     * printed.
     */
    public void initAds(boolean personalizedAds) {
        if (Globals.isPremiumUser(activity)) {
            AdView adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
            return;
        }

        try {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            mAdView = findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = AdsHelper.getAdRequest(personalizedAds);
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mAdView is non-null only when initAds reached the ad-loading path, so for premium users
        // these lifecycle calls are skipped.
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Binds every view once and registers this activity as the click listener for the four
     * buttons; onClick tells them apart by view id.
     */
    private void initViews() {

        iAppIcon = findViewById(R.id.iAppIcon);
        tAppName = findViewById(R.id.tAppName);
        tAppPackageName = findViewById(R.id.tAppPackageName);
        lOpenApp = findViewById(R.id.lOpenApp);
        lOpenApp.setOnClickListener(this);
        lOpenAppLink = findViewById(R.id.lOpenAppLink);
        lOpenAppLink.setOnClickListener(this);

        iNotificationLargeIcon = findViewById(R.id.iNotificationLargeIcon);
        tNotificationTitle = findViewById(R.id.tNotificationTitle);
        tNotificationText = findViewById(R.id.tNotificationText);
        tNotificationTextLines = findViewById(R.id.tNotificationTextLines);
        tNotificationSubText = findViewById(R.id.tNotificationSubText);
        tNotificationTckerText = findViewById(R.id.tNotificationTckerText);
        lShareNotificationSummaryText = findViewById(R.id.lShareNotificationSummaryText);
        lShareNotificationSummaryText.setOnClickListener(this);
        lCopyNotificationSummaryText = findViewById(R.id.lCopyNotificationSummaryText);
        lCopyNotificationSummaryText.setOnClickListener(this);

        tNotificationDate = findViewById(R.id.tNotificationDate);
        tNotificationTimeAgo = findViewById(R.id.tNotificationTimeAgo);
    }

    /**
     * Fills the views from notification and builds notificationSummary in display order: app
     * label, package, title, text, text lines, sub text, ticker text, then formatted date. Each
     * text view gets its text set, but is made visible only when the value passes
     * Globals.isValidValue; otherwise it keeps the visibility the layout gives it.
     */
    private void loadViews() {

        // The label lookup throws when the package is not installed; its own catch keeps that from
        // skipping the package name, icon and notification fields below.
        try {
            ApplicationInfo ai = pm.getApplicationInfo(notification.getPackageName(), 0);
            String appName = pm.getApplicationLabel(ai).toString();
            tAppName.setText(appName);
            if (Globals.isValidValue(appName)) {
                notificationSummary += "\n" + appName;
                tAppName.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

        try {
            String appPackageName = notification.getPackageName();
            tAppPackageName.setText(appPackageName);
            if (Globals.isValidValue(appPackageName)) {
                notificationSummary += "\n" + appPackageName;
                tAppPackageName.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

        try {
            iAppIcon.setImageDrawable(pm.getApplicationIcon(notification.getPackageName()));
        } catch (Exception e) {
        }

        // One try covers all notification texts, the large icon, date and time-ago, so an
        // exception here skips whatever remains in this block.
        try {
            tNotificationTitle.setText(notification.getTitle());
            if (Globals.isValidValue(notification.getTitle())) {
                notificationSummary += "\n" + notification.getTitle();
                tNotificationTitle.setVisibility(View.VISIBLE);
            }

            tNotificationText.setText(notification.getText());
            if (Globals.isValidValue(notification.getText())) {
                notificationSummary += "\n" + notification.getText();
                tNotificationText.setVisibility(View.VISIBLE);
            }

            tNotificationTextLines.setText(notification.getTextLines());
            if (Globals.isValidValue(notification.getTextLines())) {
                notificationSummary += "\n" + notification.getTextLines();
                tNotificationTextLines.setVisibility(View.VISIBLE);
            }

            tNotificationSubText.setText(notification.getSubText());
            if (Globals.isValidValue(notification.getSubText())) {
                notificationSummary += "\n" + notification.getSubText();
                tNotificationSubText.setVisibility(View.VISIBLE);
            }

            tNotificationTckerText.setText(notification.getTickerText());
            if (Globals.isValidValue(notification.getTickerText())) {
                notificationSummary += "\n" + notification.getTickerText();
                tNotificationTckerText.setVisibility(View.VISIBLE);
            }

            try {
                // Stored bytes are decoded into a bitmap; with no bytes the default icon found in
                // onCreate is shown instead.
                byte[] largeIconByteArray = notification.getLargeIcon();
                if (largeIconByteArray != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(largeIconByteArray, 0, largeIconByteArray.length);
                    iNotificationLargeIcon.setImageBitmap(bitmap);
                } else {
                    iNotificationLargeIcon.setImageResource(notificationIconDefault);
                }
            } catch (Exception e) {
            }

            // The formatted date is added to the summary; the time-ago text is not.
            String notificationDate = DateHelper.getDateTime(notification.getPostTime());
            tNotificationDate.setText(notificationDate);
            if (Globals.isValidValue(notificationDate)) {
                notificationSummary += "\n" + notificationDate;
                tNotificationDate.setVisibility(View.VISIBLE);
            }

            tNotificationTimeAgo.setText(DateHelper.getTimeAgo(notification.getPostTime(), activity));
            tNotificationTimeAgo.setTextColor(getTimeAgoTextColor(notification.getPostTime()));
            // A post time of 0 hides the time-ago line; the service stores 0 when the system gave
            // no positive post time.
            tNotificationTimeAgo.setVisibility(notification.getPostTime() > 0 ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns false even after handling home; the activity still finishes.
        return false;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.lOpenApp:
                Globals.openApp(activity, notification.getPackageName());
                break;
            case R.id.lOpenAppLink:
                Globals.startExternalActivity("market://details?id=" + notification.getPackageName(), Intent.ACTION_VIEW, activity);
                break;

            case R.id.lShareNotificationSummaryText:
                // Share and copy both use the summary built in loadViews; it stays empty when no
                // value was valid.
                Globals.startExternalActivity(notificationSummary, activity);
                break;
            case R.id.lCopyNotificationSummaryText:
                Globals.copyToClipboard(notificationSummary, activity);
                break;
        }
    }

    /**
     * Returns colorPrimary when DateHelper.isToday says the post time is today, blue_grey_300
     * otherwise, and 0 if resolving the color throws; loadViews applies the result as the time-ago
     * text color.
     */
    public int getTimeAgoTextColor(long dateInMillis) {
        int colorTextTimeAgo = 0;

        try {
            if (DateHelper.isToday(dateInMillis)) {
                colorTextTimeAgo = res.getColor(R.color.colorPrimary);
            } else {
                colorTextTimeAgo = res.getColor(R.color.blue_grey_300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return colorTextTimeAgo;
    }

    /**
     * Required by ActivityDynamics; the ad view is released in onDestroy instead.
     */
    @Override
    public void releaseResources() {
    }

}
