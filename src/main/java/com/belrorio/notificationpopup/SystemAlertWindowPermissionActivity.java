/*
 * Shows whether the app may draw over other apps and turns the single action button into either a
 * link to the system overlay settings or a way on to ListPackagesActivity. onCreate binds the
 * views and reads which context opened the screen. onResume checks the permission again each time,
 * so the screen updates on return from settings. refreshViews stores which action applies in a
 * flag, and onClick reads that flag.
 */
package com.belrorio.notificationpopup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.notificationpopup.util.Globals;

/**
 * Activity to handle the SystemAlert (draw over other apps) runtime permission
 */
public class SystemAlertWindowPermissionActivity extends Activity implements View.OnClickListener, ActivityDynamics {

	public static final String TAG = "SystemAlertWindowPermissionActivity";
	/**
	 * The two context values choose the title shown while the permission is missing: WELCOME asks
	 * the user to enable it, and MAIN reports a problem.
	 */
	public static final String MAIN_CONTEXT = "MAIN";
	public static final String WELCOME_CONTEXT = "WELCOME";

	private Activity activity;

	// Resources
	Resources res;

	// Global View's
	View vWelcome;
	ImageView iWelcomeIndicator;
	TextView tWelcomeTitle;
	TextView tWelcomeMessage;
	TextView tWelcomeSuggestion;

	View vWelcomeAction;
	ImageView iWelcomeActionIndicator;
	TextView tWelcomeAction;

	/**
	 * MAIN is used when the starting intent carries no WELCOME_CONTEXT extra.
	 */
	String welcomeContext = MAIN_CONTEXT;
	/**
	 * Written by refreshViews and read by onClick; true means the button opens the overlay
	 * settings.
	 */
	private boolean actionSystemAlertWindowSettings = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_system_alert_window);

		this.activity = this;
		this.res = this.getResources();

		// Views
		initViews();

		// Get bundle
		Intent startIntent = this.getIntent();
		if(startIntent != null){
			Bundle extras = startIntent.getExtras();

			if(extras != null){
				// The extra's key is the literal text "WELCOME_CONTEXT", and its value is compared
				// with the WELCOME_CONTEXT constant in refreshViews.
				welcomeContext = extras.getString("WELCOME_CONTEXT", MAIN_CONTEXT);
			}
		}
	}


	@Override
	protected void onResume(){
		super.onResume();

		// Checking in onResume rather than onCreate picks up a permission granted in the settings
		// screen once the user comes back.
		refreshViews();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		//Release resources
		this.releaseResources();
	}


	/**
	 * Init views
	 */
	private void initViews(){

		vWelcome = findViewById(R.id.vWelcome);
		iWelcomeIndicator = findViewById(R.id.iWelcomeIndicator);
		tWelcomeTitle = findViewById(R.id.tWelcomeTitle);
		tWelcomeMessage = findViewById(R.id.tWelcomeMessage);
		tWelcomeSuggestion = findViewById(R.id.tWelcomeSuggestion);

		// Only the action container gets a click listener; its child icon and label are kept so
		// their content can change.
		findViewById(R.id.vWelcomeAction).setOnClickListener(this);
		iWelcomeActionIndicator = findViewById(R.id.iWelcomeActionIndicator);
		tWelcomeAction = findViewById(R.id.tWelcomeAction);
	}

	/**
	 * Refresh the views status depends if the overlay permission is granted
	 */
	@SuppressWarnings("deprecation")
	private void refreshViews(){

		// Permission granted
 		if(Globals.canDrawOverlays(activity)){
			vWelcome.setBackgroundColor(res.getColor(R.color.green_500));
			iWelcomeIndicator.setImageResource(res.getIdentifier("ic_check_circle_white_48dp", "mipmap", this.getPackageName()));
			tWelcomeTitle.setText(res.getString(R.string.overlay_permission_enabled_title));
			// The #APP_NAME# placeholder in each message is replaced with the app's name string.
			tWelcomeMessage.setText(res.getString(R.string.overlay_permission_enabled_message).replace("#APP_NAME#", res.getString(R.string.app_name)));
			tWelcomeSuggestion.setText(res.getString(R.string.overlay_permission_enabled_action).replace("#APP_NAME#", res.getString(R.string.app_name)));

			tWelcomeAction.setText(res.getString(R.string.start_action));
			iWelcomeActionIndicator.setImageResource(res.getIdentifier("ic_arrow_forward_black_36dp", "mipmap", this.getPackageName()));

			actionSystemAlertWindowSettings = false;
		}else{ // Permission missing
			vWelcome.setBackgroundColor(res.getColor(R.color.blue_500));
			iWelcomeIndicator.setImageResource(res.getIdentifier("ic_launch_white_48dp", "mipmap", this.getPackageName()));

			// Only the title depends on the context; the message, the suggestion and the action
			// are the same in both cases.
			if(welcomeContext.equals(WELCOME_CONTEXT)){
				tWelcomeTitle.setText(res.getString(R.string.enable_permission));
			}else{
				tWelcomeTitle.setText(res.getString(R.string.problem_detected));
			}

			tWelcomeMessage.setText(res.getString(R.string.enable_overlay_permission_message).replace("#APP_NAME#", res.getString(R.string.app_name)));
			tWelcomeSuggestion.setText(res.getString(R.string.enable_overlay_permission_action).replace("#APP_NAME#", res.getString(R.string.app_name)));

			tWelcomeAction.setText(res.getString(R.string.enable_permission_action));
			iWelcomeActionIndicator.setImageResource(res.getIdentifier("ic_touch_app_black_36dp", "mipmap", this.getPackageName()));

			actionSystemAlertWindowSettings = true;
		}
	}


	@Override
	public void onClick(View v){
		switch(v.getId()){

			case R.id.vWelcomeAction:

				// Show settings or list activity (depends if the overlay permission is granted or not)
				if(actionSystemAlertWindowSettings){
					// The activity stays open, so onResume runs refreshViews again when the user
					// returns.
					startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
				}else{
					// Once the permission is granted, the list screen starts in a new task and
					// this screen closes.
					Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, ListPackagesActivity.class);
					this.finish();
				}
			break;
		}
	}

	/**
	 * Release the resources used in this Activity
	 */
	@Override
	public void releaseResources(){
	}
}
