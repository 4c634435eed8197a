/*
 * Shows whether this app has notification listener access and offers the next step. Each onResume
 * recomputes that state through Globals.isNLServiceRunning, so the page updates after a trip to
 * system settings. While access is missing, the action button opens the notification listener
 * settings. Once access is present, the button starts ListPackagesActivity and closes this screen.
 * An intent extra picks which title appears while access is missing.
 */
package com.belrorio.notificationpopup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.notificationpopup.util.Globals;

public class WelcomeActivity extends Activity implements View.OnClickListener, ActivityDynamics{

    public static final String TAG = "WelcomeActivity";

    /**
     * Only WELCOME_CONTEXT selects the enable-permission title; any other value, including the
     * default MAIN_CONTEXT, shows the problem-detected title.
     */
    public final static String WELCOME_CONTEXT = "WELCOME";
    public final static String MAIN_CONTEXT = "MAIN";

    private Activity activity;
    Resources res;

    View vWelcome;
    ImageView iWelcomeIndicator;
    TextView tWelcomeTitle;
    TextView tWelcomeMessage;
    TextView tWelcomeSuggestion;
    View vWelcomeAction;
    ImageView iWelcomeActionIndicator;
    TextView tWelcomeAction;

    /**
     * Set by refreshViews and read by onClick; true means the action button leads to system
     * settings rather than the package list.
     */
    private boolean actionNotificationListenerSettings = false;

    String welcomeContext = MAIN_CONTEXT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        activity = this;
        res = getResources();

        // Views are bound before the extra is read, and the extra is still read before onResume,
        // the first place welcomeContext is used.
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The extra's key is the literal string "WELCOME_CONTEXT", while the value later
                // compared is "WELCOME". A missing extra keeps MAIN_CONTEXT.
                welcomeContext = extras.getString("WELCOME_CONTEXT", MAIN_CONTEXT);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing here rather than only in onCreate picks up access granted or revoked while
        // the user was in another screen.
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    private void initViews() {
        vWelcome = findViewById(R.id.vWelcome);

        iWelcomeIndicator = findViewById(R.id.iWelcomeIndicator);

        tWelcomeTitle = findViewById(R.id.tWelcomeTitle);

        tWelcomeMessage = findViewById(R.id.tWelcomeMessage);

        tWelcomeSuggestion = findViewById(R.id.tWelcomeSuggestion);

        vWelcomeAction = findViewById(R.id.vWelcomeAction);
        vWelcomeAction.setOnClickListener(this);

        iWelcomeActionIndicator = findViewById(R.id.iWelcomeActionIndicator);

        tWelcomeAction = findViewById(R.id.tWelcomeAction);
    }

    /**
     * Both branches set every widget, so nothing from an earlier pass survives when access changes
     * between resumes.
     */
    private void refreshViews() {
        boolean nlServiceRunning =  Globals.isNLServiceRunning(activity);

        actionNotificationListenerSettings = !nlServiceRunning;

        if (nlServiceRunning) {
            vWelcome.setBackgroundColor(res.getColor(R.color.green_500));

            iWelcomeIndicator.setImageResource(res.getIdentifier("ic_check_circle_white_48dp", "mipmap", getPackageName()));

            tWelcomeTitle.setText(res.getString(R.string.notification_access_permission_enabled_title));

            // The #APP_NAME# placeholder in these strings is replaced at runtime with the app_name
            // resource.
            tWelcomeMessage.setText(res.getString(R.string.notification_access_permission_enabled_message).replace("#APP_NAME#", res.getString(R.string.app_name)));

            tWelcomeSuggestion.setText(res.getString(R.string.notification_access_permission_enabled_action).replace("#APP_NAME#", res.getString(R.string.app_name)));

            tWelcomeAction.setText(res.getString(R.string.start_action));

            iWelcomeActionIndicator.setImageResource(res.getIdentifier("ic_arrow_forward_black_36dp", "mipmap", getPackageName()));
        } else {
            actionNotificationListenerSettings = true;

            vWelcome.setBackgroundColor(res.getColor(R.color.blue_500));

            iWelcomeIndicator.setImageResource(res.getIdentifier("ic_notifications_white_48dp", "mipmap", getPackageName()));

            if (welcomeContext.equals(WELCOME_CONTEXT)) {
                tWelcomeTitle.setText(res.getString(R.string.enable_permission));
            } else {
                tWelcomeTitle.setText(res.getString(R.string.problem_detected));
            }

            tWelcomeMessage.setText(res.getString(R.string.enable_notification_access_permission_message).replace("#APP_NAME#", res.getString(R.string.app_name)));

            tWelcomeSuggestion.setText(res.getString(R.string.enable_notification_access_permission_action).replace("#APP_NAME#", res.getString(R.string.app_name)));

            tWelcomeAction.setText(res.getString(R.string.enable_permission_action));

            iWelcomeActionIndicator.setImageResource(res.getIdentifier("ic_touch_app_black_36dp", "mipmap", getPackageName()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vWelcomeAction:
                if (actionNotificationListenerSettings) {
                    // Opens the system screen; any change made there is shown when onResume calls
                    // refreshViews on return.
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                } else {
                    Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, ListPackagesActivity.class);

                    // Finishing after the launch removes this screen from the back stack once
                    // access is granted.
                    finish();
                }
                break;
        }
    }

    @Override
    public void releaseResources() {
    }

}
