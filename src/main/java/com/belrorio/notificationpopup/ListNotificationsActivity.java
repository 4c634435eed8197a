/*
 * Shows stored notifications in a searchable list, loading them off the UI thread through a
 * NotificationDAO and drawing them with ListNotificationsAdapter. onCreate registers a broadcast
 * receiver for refresh and new-notification actions, builds the views, starts a full load and sets
 * up ads, and releaseResources, run from onDestroy, undoes the receiver, the banner and the DAO.
 * The field mListNotifications is shared by the loader, the receiver and the delete handlers, and
 * fullList records whether the shown rows are the whole table or the result of a keyword search. A
 * tap opens a preview and may show an interstitial, while a long tap or the menu deletes after a
 * confirmation dialog.
 */
package com.belrorio.notificationpopup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationpopup.adapter.ListNotificationsAdapter;
import com.belrorio.notificationpopup.dao.NotificationDAO;
import com.belrorio.notificationpopup.model.Notification;
import com.belrorio.notificationpopup.util.AdsHelper;
import com.belrorio.notificationpopup.util.Globals;
import com.belrorio.notificationpopup.util.PopupHelper;
import com.belrorio.notificationpopup.util.SystemNotification;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

public class ListNotificationsActivity extends AppCompatActivity implements ActivityDynamics , ListDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener{

	public static final String EXTRA_NOTIFICATION = "notification";
	public static final String EXTRA_NOTIFICATION_ID = "id";
	public static final String TAG = "MainActivity";

	private Activity activity;
	private List<Notification> mListNotifications = new ArrayList<>();
	private ListNotificationsAdapter mAdapter;
	private TextView tEmptyListNotifications;
	private View lEmptyListNotifications;
	private ListView lNotifications;
	private ProgressDialog pDialog;
	private NotificationDAO mNotificationDao;
	private Toolbar tTopBar;
	private ImageButton bSearchNotification, bCancelText;
	private EditText eSetText;
	/**
	 * True while every stored row is shown, false after a keyword search ran; the back key uses it
	 * to choose between clearing the search and finishing, and the receiver uses it to decide
	 * whether a new row is appended.
	 */
	private boolean fullList = true;
	private AdView mAdView;
	private InterstitialAd mInterstitialAd;
	/**
	 * Visit count read from preferences plus one; below 3 it is saved back and no interstitial is
	 * created.
	 */
	private int interstitialAccesses = 0;
	private BroadcastReceiver notificationReceiver;
	Resources res;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_notifications);
		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		notificationReceiver = new Receiver();
		IntentFilter intentFilter = new IntentFilter(ListNotificationsActivity.Receiver.ACTION_NEW_NOTIFICATION);
		intentFilter.addAction(ListNotificationsActivity.Receiver.REFRESH);
		// The receiver stays registered until releaseResources in onDestroy, so broadcasts that
		// arrive while the activity is paused still update the list.
		registerReceiver(notificationReceiver, intentFilter);

		activity = this;
		res = getResources();

		mNotificationDao = new NotificationDAO(this);
		initViews();

		// The adapter starts on the empty list; when LoadList finishes it binds a new adapter to
		// the loaded rows.
		mAdapter = new ListNotificationsAdapter(activity, mListNotifications);
		lNotifications.setAdapter(mAdapter);
		createList(null);

		initAds(AdsHelper.isPersonalizedAds(activity));

	}

	public void initAds(boolean personalizedAds){

		boolean isPremiumUser = Globals.isPremiumUser(activity);

		// Premium users get the banner hidden; mAdView and mInterstitialAd then stay null, and the
		// null checks in onPause, onResume and releaseResources skip them.
		if(isPremiumUser)
		{
			AdView adView = findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
		else
		{
			try{


				MobileAds.initialize(this, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) { }
				});

				mAdView = findViewById(R.id.adView);
				mAdView.setVisibility(View.VISIBLE);

				mAdView.loadAd(AdsHelper.getAdRequest(personalizedAds));

				// Example: a stored 1 becomes 2, which is saved before returning; a stored 2
				// becomes 3, which is not saved, so the stored value stays at 2 and every later
				// visit loads an interstitial until showInterstitialAd shows one and resets the
				// counter to 0.
				interstitialAccesses = Globals.loadIntPreferences("notifications_activity_accesses", "preferences", activity, 0) + 1;

				//Shows an interstitial ad after 3 accesses to notifications
				if(interstitialAccesses < 3)
				{
					Globals.savePreferences("notifications_activity_accesses", interstitialAccesses, "preferences", activity);
					return; //Doesn't load the interstitial yet
				}


				// Create the InterstitialAd and set the adUnitId.
				mInterstitialAd = new InterstitialAd(this);

				// Defines the interstitial ad's unit id
				mInterstitialAd.setAdUnitId(res.getString(R.string.ads_notifications_interstitial_id));
				mInterstitialAd.loadAd(AdsHelper.getAdRequest(personalizedAds));


			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing useful before the third visit, because mInterstitialAd is still null then and
	 * the else branch only logs.
	 */
	public void showInterstitialAd()
	{
		if(Globals.isPremiumUser(activity))
			return;

		try {

			if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
				Globals.savePreferences("notifications_activity_accesses", 0, "preferences", activity); //Reset the counter
			} else {
				Log.d(ListNotificationsActivity.TAG, "The interstitial wasn't loaded yet.");
			}


		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Example: with 101 items the first one is removed and the new one appended, so the size
	 * settles at 101. The first entry is treated as the oldest.
	 */
	@Override
	public void onAddItem(Notification notification) 
	{
		//Limit list size
		if(mListNotifications.size() > 100)
			mListNotifications.remove(mListNotifications.get(0));

        mListNotifications.add(notification);
        refreshList();
        mAdapter.setItems(mListNotifications);
        mAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void onUpdateItem(Notification notification) {
		
	}

	/**
	 * Deletes from the database and the shown list, then refreshes the system notification from
	 * the count of rows still stored, or cancels it when none remain.
	 */
	@Override
	public void onDeleteItem(final Notification clickedNotification) 
	{
		mNotificationDao.deleteNotification(clickedNotification);
		mListNotifications.remove(clickedNotification);

		// The count comes from the database, not from the shown list, so during a search it still
		// reports every stored row.
		int storedCount = mNotificationDao.getNotificationsCount();

		//Show the notification if there's any user notification
		if(storedCount > 0)
		{
			String notificationText = PopupHelper.getNotificationText(activity, storedCount);
			PopupHelper.showNotification(activity, notificationText);
		}
		else //If the table is empty we need to cancel the previous notification since there's no more user notifications
			SystemNotification.cancelNotification(activity, SystemNotification.NOTIFICATION_ID);

		refreshList();
		restoreFullListContext();

		mAdapter.setItems(mListNotifications);
		mAdapter.notifyDataSetChanged();
		
		Toast.makeText(this, R.string.notification_deleted_successfully, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onDeleteAllItems() 
	{
		// When a search matched nothing the shown list is empty and this returns, so no stored row
		// is deleted even if the table has some; the DAO call below takes no keyword.
		if(mListNotifications == null || mListNotifications.isEmpty())
			return;
			
		mNotificationDao.deleteAllNotifications();

		mListNotifications.clear();
		SystemNotification.cancelNotification(activity, SystemNotification.NOTIFICATION_ID);

		refreshList();
		restoreFullListContext();		

		mAdapter.notifyDataSetChanged();
		Toast.makeText(this, R.string.notifications_deleted_successfully, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Loads rows in doInBackground and rebinds the list in onPostExecute; a valid keyword runs a
	 * search, while null or an invalid keyword loads every row. The progress dialog is shown
	 * before the load and dismissed after it.
	 */
	class LoadList extends AsyncTask<Long, String, String> 
	{
		String keyword;

		public LoadList()
		{
		}
		
		public LoadList(String keyword) 
		{
			this.keyword = keyword;
		}

		@Override
	    protected void onPreExecute() 
		{
	        super.onPreExecute();
	        // Reset first; doInBackground sets it to false only when a keyword search actually
	        // runs.
	        fullList = true;
	        setProgressDialog(true);
	    }
		
	    @Override
	    protected String doInBackground(Long... args)
	    {
	    	try 
	    	{
	    		// Replaced before loading, so an early return or an exception leaves an empty list
	    		// instead of stale rows, while the shown adapter keeps its own list until
	    		// onPostExecute.
	    		mListNotifications = new ArrayList<>();
	    		
				if(Globals.isValidValue(keyword))
				{
					// With an empty table a search returns here, leaving an empty list and
					// fullList true, so a later back press finishes the activity instead of
					// clearing the search.
					if(mNotificationDao.getNotificationsCount() <= 0)
		    			return null;
		    		
					mListNotifications = mNotificationDao.getAllNotifications(keyword);
					fullList = false;
				}
				else
				{
					mListNotifications = mNotificationDao.getAllNotifications();
					fullList = true;
				}
			}
	    	catch (Exception e) 
	    	{
				e.printStackTrace();
			}
			
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String result) 
	    {
	    	// A new adapter is built because doInBackground put a new list object in the field.
	    	mAdapter = new ListNotificationsAdapter(activity, mListNotifications);
	    	lNotifications.setAdapter(mAdapter);
	    	
	    	refreshList();

			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();

			// Moves the selection to the last row of the loaded list.
			if(mAdapter != null)
				lNotifications.setSelection(mAdapter.getCount() - 1);
	    	
	        setProgressDialog(false);
	    }

	}

	/**
	 * Each call starts a new AsyncTask; pass null for the full list.
	 */
	public void createList(String keyword)
    {
		new LoadList(keyword).execute();
    }

	/**
	 * The search button runs a search only for valid text, or else focuses the field and opens the
	 * keyboard. The cancel button first clears typed text; a second press, with the field empty,
	 * reloads the full list and hides the keyboard.
	 */
	@Override
	public void onClick(View v) 
	{

		String text = eSetText.getText().toString();
		
		switch(v.getId())
		{
			case R.id.bSearchNotification:
				if(Globals.isValidValue(text))
					createList(text);
				else
				{
					eSetText.requestFocus();
					Globals.showKeyboard(activity, eSetText);
				} 
			break;

			case R.id.bCancelText:
				if(Globals.isValidValue(text))
				{
					eSetText.setText("");
				}
				else
				{
					createList(null);
					Globals.hideKeyboard(activity, eSetText);
				}

				break;

			default:
			break;
		}
		
	}

	/**
	 * The same ProgressDialog is reused across loads; any exception while showing it is caught and
	 * printed.
	 */
	public void setProgressDialog(boolean enable)
	{
		try
		{
			if(enable)
			{
				if(pDialog == null)
					pDialog = new ProgressDialog(activity);

				pDialog.setMessage(res.getString(R.string.loading));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}
			else
				dismissProgressDialog();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	public void dismissProgressDialog()
	{
		try
		{
			if(pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
		releaseResources();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, and onKeyDownAction decides what it does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * After a search, back reloads the full list and clears the field; on the full list it
	 * finishes the activity.
	 */
	public void onKeyDownAction()
	{
		if(!fullList)
		{
			createList(null);
			eSetText.setText("");
		}
		else
			finish();
	}

	private void initViews() 
	{
		lNotifications = findViewById(R.id.lNotifications);
		tEmptyListNotifications = findViewById(R.id.tEmptyListNotifications);
		lEmptyListNotifications = findViewById(R.id.lEmptyListNotifications);
		lNotifications.setOnItemClickListener(this);
		lNotifications.setOnItemLongClickListener(this);
		bCancelText = findViewById(R.id.bCancelText);
		bCancelText.setOnClickListener(this);
		bSearchNotification = findViewById(R.id.bSearchNotification);
		bSearchNotification.setOnClickListener(this);
		eSetText = findViewById(R.id.eSetText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_list_notifications, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			// The toolbar's up button finishes at once, even while a search is shown.
			case android.R.id.home:
				finish();
			break;

			case R.id.deleteAllNotifications:
				showDialogConfirmation(new Runnable() {
					@Override
					public void run() {
						onDeleteAllItems();
					}
				}, res.getString(R.string.delete_all), res.getString(R.string.delete_all_notifications_confirmation));
			break;
			
			case R.id.refreshNotifications:
				eSetText.setText("");
				Globals.hideKeyboard(activity, eSetText);
				createList(null);
				break;

		}
		return false;
	}

	/**
	 * Switches between the empty-state layout and the list, based on the current contents of
	 * mListNotifications.
	 */
	public void refreshList()
	{
		boolean emptyList = mListNotifications == null || mListNotifications.isEmpty();
        lEmptyListNotifications.setVisibility((emptyList) ? View.VISIBLE : View.GONE);
        lNotifications.setVisibility((emptyList) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Only ever sets fullList to true, and only once the table is empty; a non-empty table keeps
	 * the current search state.
	 */
	public void restoreFullListContext()
	{
		if(mNotificationDao.getNotificationsCount() <= 0)
			fullList = true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		//Opens a screen that shows the notification full screen
		Notification clickedNotification = mAdapter.getItem(position);

		Bundle bundle = new Bundle();
		bundle.putSerializable(ListNotificationsActivity.EXTRA_NOTIFICATION, clickedNotification);
		// The tapped Notification travels as a Serializable extra under EXTRA_NOTIFICATION.
		Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, NotificationPreviewActivity.class);

		// The interstitial comes after the preview has been launched.
		showInterstitialAd();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{

		// Final so the Runnable can capture it; the delete runs only if the user confirms.
		final Notification clickedNotification = mAdapter.getItem(position);

		showDialogConfirmation(new Runnable() {
			@Override
			public void run() {
				onDeleteItem(clickedNotification);
			}
		}, res.getString(R.string.delete), res.getString(R.string.delete_notification_confirmation));

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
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

	/**
	 * The receiver is unregistered before the DAO is closed, so no later broadcast reaches
	 * getNotificationById on a closed DAO; the try catches the IllegalArgumentException that
	 * unregisterReceiver throws for a receiver that is not registered.
	 */
	@Override
	public void releaseResources() {

		dismissProgressDialog();

		try
		{
			unregisterReceiver(notificationReceiver);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (mAdView != null) {
			mAdView.destroy();
		}

		mNotificationDao.close();
	}

	/**
	 * The callback runs only from the positive button; the neutral button just dismisses.
	 */
	private void showDialogConfirmation(final Runnable callback, String title, String message) {

		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(title);
		dlg.setMessage(message);
		dlg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if (callback != null)
					callback.run();

				dialog.dismiss();

			}
		});
		dlg.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		dlg.create().show();

	}

	/**
	 * Runs on the main thread and works on the activity's fields. REFRESH clears the search and
	 * reloads everything, while a new-notification broadcast fetches the row by its id extra.
	 */
	private class Receiver extends BroadcastReceiver {

		public final static String REFRESH = "com.belrorio.notificationpopup.REFRESH";
		public final static String ACTION_NEW_NOTIFICATION = "com.belrorio.notificationpopup.NEW_NOTIFICATION";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String action = intent.getAction();

				switch (action)
				{

					case ListNotificationsActivity.Receiver.REFRESH:

						eSetText.setText("");
						Globals.hideKeyboard(activity, eSetText);
						createList(null);

					break;

					case ListNotificationsActivity.Receiver.ACTION_NEW_NOTIFICATION:
						// Falls back to -1 when the id extra is absent.
						long notificationId = intent.getExtras().getLong(ListNotificationsActivity.EXTRA_NOTIFICATION_ID, -1);

						//By id, get the NEW Notification from database that will be added to the list
						Notification newNotification = mNotificationDao.getNotificationById(notificationId);
						// A search result only shows the rows that matched it.
						if(fullList)
							onAddItem(newNotification);
					break;

				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}




	
}
