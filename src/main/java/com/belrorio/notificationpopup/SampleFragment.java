/*
 * Shows one stored notification as a popup page, builds a text summary of it, and offers open,
 * share, copy, speak, theme and delete actions. onCreate loads preferences and creates the DAO,
 * the handler and the speech engine. onViewCreated binds the views, and onActivityCreated then
 * fills them from the notification that setItem must have supplied beforehand. While filling,
 * loadViews builds two summaries: notificationSummary for share and copy, which also holds the
 * package name, and notificationSummaryTTS for speech. The isTTSRunning flag and the speech button
 * icon are shared by the click handler, the utterance listener and the stop and release methods.
 */
package com.belrorio.notificationpopup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrorio.notificationpopup.dao.NotificationDAO;
import com.belrorio.notificationpopup.model.Notification;
import com.belrorio.notificationpopup.util.DateHelper;
import com.belrorio.notificationpopup.util.Globals;
import com.belrorio.notificationpopup.util.PopupHelper;
import com.belrorio.notificationpopup.util.SystemNotification;
import com.belrorio.notificationpopup.util.ThemeHelper;

import java.text.DateFormat;
import java.util.Locale;

/**
 * One popup page: a stored notification with its open, share, copy, speak and delete actions.
 */
public class SampleFragment extends Fragment implements View.OnClickListener, TextToSpeech.OnInitListener{

    /**
     * The Log TAG
     */
    private static String TAG = "SampleFragment";

    /**
     * The fragment context
     */
    private Context mContext;

    /**
     * The main scroll
     */
    private ScrollView sMain;

    /**
     * The preview bar
     */
    private View lBar;

    /**
     * The preview
     */
    private View lPreview;

    /**
     * Close button
     */
    private ImageButton bClose;

    /**
     * Open app button
     */
    private ImageButton bOpenApp;

    /**
     * Minimize button
     */
    private ImageButton bMinimize;

    /**
     * Change theme button
     */
    private ImageButton bChangeTheme;

    /**
     * App icon layout
     */
    private View lAppIcon;

    /**
     * App icon
     */
    private ImageView iAppIcon;

    /**
     * App name
     */
    private TextView tAppName;

    /**
     * Notification large icon
     */
    private ImageView iNotificationLargeIcon;

    /**
     * Notification picture
     */
    private ImageView iNotificationPicture;

    /**
     * Notification title
     */
    private TextView tNotificationTitle;

    /**
     * Notification text
     */
    private TextView tNotificationText;

    /**
     * Notification text lines
     */
    private TextView tNotificationTextLines;

    /**
     * Notification sub text
     */
    private TextView tNotificationSubText;

    /**
     * Notification ticker text
     */
    private TextView tNotificationTickerText;

    /**
     * Share notification summary text
     */
    private ImageButton lShareNotificationSummaryText;

    /**
     * Copy notification summary text
     */
    private ImageButton lCopyNotificationSummaryText;

    /**
     * Notification date
     */
    private TextView tNotificationDate;

    /**
     * Notification time ago
     */
    private TextView tNotificationTimeAgo;

    /**
     * Speech notification summary text
     */
    private ImageButton lSpeechNotificationSummaryText;


    /**
     * The notification instance
     */
    private Notification notification;

    /**
     * The notification icon default resource id
     */
    private int notificationIconDefault;

    /**
     * The activity resources
     */
    private Resources res;

    /**
     * The package manager
     */
    private PackageManager pm;

    /**
     * The notification summary
     */
    private String notificationSummary = "";

    /**
     * The notification summary TTS
     */
    private String notificationSummaryTTS = "";

    /**
     * To show share view
     */
    private boolean shareVisible = true;

    /**
     * To show copy view
     */
    private boolean copyVisible = true;

    /**
     * To show speak view
     */
    private boolean speakVisible = true;

    /**
     * The font size to use
     */
    private int fontSize = 2;

    /**
     * The header color to use
     */
    private String barColor = "blue";

    /**
     * To use night mode
     */
    private boolean nightMode = false;

    /**
     * To show icon
     */
    private boolean iconVisible = true;

    /**
     * To show large icon
     */
    private boolean largeIconVisible = true;

    /**
     * To show picture
     */
    private boolean pictureVisible = true;

    // TTS variables
    /**
     * Notification Text to Speech
     */
    private TextToSpeech tts;

    /**
     * To check is TTS is playing
     */
    private boolean isTTSRunning = false;

    /**
     * To keep TTS handler
     */
    private Handler mHandler = null;

    ///////////////////////////////////////////
    /// TTS handle
    ///////////////////////////////////////////

    public boolean isTTSRunning() {
        return isTTSRunning;
    }

    /**
     * Records the speech state and swaps the speech button icon between a stop icon and a voice
     * icon, using the white variant in night mode. The null check skips the icon when the button
     * has not been bound yet.
     */
    public void setTTSRunning(boolean isTTSRunning) {
        this.isTTSRunning = isTTSRunning;

        String nightSuffix = nightMode ? "white" : "black";
        // Example: with nightMode true and speech running, the name is "ic_stop_white_24dp"; with
        // both false it is "ic_record_voice_over_black_24dp".
        String uriId = isTTSRunning ? ("ic_stop_"+nightSuffix+"_24dp") : ("ic_record_voice_over_"+nightSuffix+"_24dp");

        if (lSpeechNotificationSummaryText != null) lSpeechNotificationSummaryText.setImageResource(res.getIdentifier(uriId, "mipmap", mContext.getPackageName()));
    }


    ///////////////////////////////////////////
    /// Main handle
    ///////////////////////////////////////////

    /**
     * Get a new instance
     * @return
     */
    public static SampleFragment getInstance() {

        // The returned fragment has no notification; setItem must be called before the activity is
        // created, or loadViews closes the activity.
        return new SampleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Context, resources and package manager are cached here because loadViews, setTheme and
        // the click actions all read them later.
        mContext = this.getActivity();
        res = mContext.getResources();
        pm = mContext.getPackageManager();

        // Load preferences
        loadPreferences();

        // Default icon
        String defaultIconId = "com.belrorio.notificationpopup:mipmap/ic_info_black_48dp";
        // The resource is looked up by its fully qualified name, so the type and package arguments
        // are null.
        notificationIconDefault = res.getIdentifier(defaultIconId, null, null);

        mNotificationDao = new NotificationDAO(mContext);

        // A Handler built without a Looper uses the current thread's looper, which is the main
        // thread in onCreate, so the delayed speak in speakOut runs there.
        mHandler = new Handler();

        // Speech
        tts = new TextToSpeech(mContext, this);
        // The engine reports completion through this listener. It only resets the state when an
        // utterance finishes or fails, because speakOut already sets the running state before
        // speaking.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            // The engine calls back on its own threads, so the flag and button are reset on the
            // main thread.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            final Runnable speechEnded = new Runnable() {
                @Override
                public void run() {
                    setTTSRunning(false);
                }
            };

            @Override
            public void onStart(String s) {}

            @Override
            public void onDone(String s) {

                mainHandler.post(speechEnded);
            }

            @Override
            public void onError(String s) {

                mainHandler.post(speechEnded);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated without attaching it, because the fragment manager adds it to the
        // container itself.
        return inflater.inflate(R.layout.popup_theme_standard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are bound here so that they exist by the time onActivityCreated calls loadViews.
        this.initViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Filling the views needs both the bound views from onViewCreated and the notification
        // from setItem.
        this.loadViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release resources
        this.releaseResources();
    }

    // Getter and setter

    public Notification getItem() {
        return notification;
    }

    /**
     * Must run before onActivityCreated, because loadViews reads this value once and finishes the
     * activity if it is null.
     */
    public void setItem(Notification notification) {
        this.notification = notification;
    }

    /**
     * Load preferences
     */
    private void loadPreferences(){

        // Each setting is read from the "preferences" store, with defaults equal to the field
        // initializers, so a missing key leaves the behaviour unchanged.
        shareVisible = Globals.loadBooleanPreferences("share_visible", "preferences", mContext, true);
        copyVisible = Globals.loadBooleanPreferences("copy_visible", "preferences", mContext, true);
        speakVisible = Globals.loadBooleanPreferences("speak_visible", "preferences", mContext, true);
        fontSize = Globals.loadIntPreferences("font_size", "preferences", mContext, 2);
        barColor = Globals.loadStringPreferences("bar_color", "preferences", mContext, "blue");
        nightMode = Globals.loadBooleanPreferences("night_mode", "preferences", mContext, false);
        iconVisible = Globals.loadBooleanPreferences("icon_visible", "preferences", mContext,  true);
        largeIconVisible = Globals.loadBooleanPreferences("large_icon_visible", "preferences", mContext,  true);
        pictureVisible = Globals.loadBooleanPreferences("picture_visible", "preferences", mContext, true);
    }


    /**
     * Init views
     * @param view
     */
    private void initViews(View view){

        sMain = view.findViewById(R.id.sMain);
        lBar = view.findViewById(R.id.lBar);
        this.lPreview = view.findViewById(R.id.lPreview);

        bClose = view.findViewById(R.id.bClose);
        bClose.setOnClickListener(this);

        bOpenApp = view.findViewById(R.id.bOpenApp);
        bOpenApp.setOnClickListener(this);

        bMinimize = view.findViewById(R.id.bMinimize);
        bMinimize.setOnClickListener(this);

        bChangeTheme = view.findViewById(R.id.bChangeTheme);
        bChangeTheme.setOnClickListener(this);

        lAppIcon = view.findViewById(R.id.lAppIcon);
        iAppIcon = view.findViewById(R.id.iAppIcon);
        tAppName = view.findViewById(R.id.tAppName);

        iNotificationLargeIcon = view.findViewById(R.id.iNotificationLargeIcon);
        iNotificationPicture = view.findViewById(R.id.iNotificationPicture);

        tNotificationTitle = view.findViewById(R.id.tNotificationTitle);
        tNotificationText = view.findViewById(R.id.tNotificationText);
        tNotificationTextLines = view.findViewById(R.id.tNotificationTextLines);
        tNotificationSubText = view.findViewById(R.id.tNotificationSubText);
        tNotificationTickerText = view.findViewById(R.id.tNotificationTickerText);

        lShareNotificationSummaryText = view.findViewById(R.id.lShareNotificationSummaryText);
        lShareNotificationSummaryText.setOnClickListener(this);
        lCopyNotificationSummaryText = view.findViewById(R.id.lCopyNotificationSummaryText);
        lCopyNotificationSummaryText.setOnClickListener(this);
        tNotificationDate = view.findViewById(R.id.tNotificationDate);
        tNotificationTimeAgo = view.findViewById(R.id.tNotificationTimeAgo);
        lSpeechNotificationSummaryText = view.findViewById(R.id.lSpeechNotificationSummaryText);
        lSpeechNotificationSummaryText.setOnClickListener(this);
    }

    /**
     * Load views
     */
    private void loadViews(){
        // With no notification there is nothing to show, so the host activity is closed before any
        // view is touched.
        if(notification == null){

            // Finish
            this.getActivity().finish();
            return;
        }


        // App name
        try{
            // This throws if the package is no longer installed. The exception is swallowed, so
            // the app name keeps its layout default and stays out of both summaries.
            ApplicationInfo ai = pm.getApplicationInfo(notification.getPackageName(), 0);
            String appName = pm.getApplicationLabel(ai).toString();
            tAppName.setText(appName);

            if(Globals.isValidValue(appName)){
                // Each part is appended after the current text plus a separator, with no leading
                // separator. Example: "" plus "Mail" gives "Mail"; adding the package "com.x" then
                // gives "Mail\ncom.x".
                notificationSummary = getPreviousText(notificationSummary, "\n") + appName;
                notificationSummaryTTS = getPreviousText(notificationSummaryTTS, "\n") + appName;

                tAppName.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){}

        // The package name goes only into the share and copy summary, not into the spoken text.
        if(Globals.isValidValue(notification.getPackageName())){
            notificationSummary = getPreviousText(notificationSummary, "\n") + notification.getPackageName();
        }


        // Date
        String date = DateHelper.getDateTime(notification.getPostTime(), DateFormat.MEDIUM, DateFormat.SHORT);
        // The date is always set, but it becomes visible and joins both summaries only when it is
        // a valid value.
        tNotificationDate.setText(date);

        if(Globals.isValidValue(date)){
            notificationSummary = getPreviousText(notificationSummary, "\n") + date;
            notificationSummaryTTS = getPreviousText(notificationSummaryTTS, "\n") + date;
            tNotificationDate.setVisibility(View.VISIBLE);
        }

        // TimeAgo
        tNotificationTimeAgo.setText(DateHelper.getTimeAgo(notification.getPostTime(), mContext));
        // A post time of zero or less hides the relative time.
        tNotificationTimeAgo.setVisibility(notification.getPostTime() > 0 ? View.VISIBLE: View.GONE);

        // App icon
        try{
            // A missing package leaves the layout's default icon in place.
            iAppIcon.setImageDrawable(pm.getApplicationIcon(notification.getPackageName()));
        }catch(Exception e){}

        // Notification title
        tNotificationTitle.setText(notification.getTitle());

        if(Globals.isValidValue(notification.getTitle())){
            // The title and the body texts are joined with a blank line, which sets them apart
            // from the header lines joined with a single newline.
            notificationSummary = getPreviousText(notificationSummary, "\n\n") + notification.getTitle();
            notificationSummaryTTS = getPreviousText(notificationSummaryTTS, "\n\n") + notification.getTitle();
            tNotificationTitle.setVisibility(View.VISIBLE);
        }

        // Notification text
        String textTmp = notification.getText() == null ? "" : notification.getText();
        String textLinesTmp = notification.getTextLines() == null ? "" : notification.getTextLines();

        tNotificationText.setText(notification.getText());

        // The text is skipped when the text lines contain it but are not identical to it, so it is
        // not repeated. Example: text "Hi" and lines "Hi\nBye" show only the lines. Text "Hi" and
        // lines "Hi" show only the text, because the check on the next block then skips the lines.
        if((Globals.isValidValue(notification.getText()) && !(textLinesTmp.contains(textTmp) && !textLinesTmp.equals(textTmp)))){
            notificationSummary = getPreviousText(notificationSummary, "\n\n") + notification.getText();
            notificationSummaryTTS = getPreviousText(notificationSummaryTTS, "\n\n") + notification.getText();
            tNotificationText.setVisibility(View.VISIBLE);
        }

        // Notification text lines
        tNotificationTextLines.setText(notification.getTextLines());

        // The lines are skipped only when they equal the text, which has already been shown in
        // that case.
        if((Globals.isValidValue(notification.getTextLines()) && !(textLinesTmp.equals(textTmp)))){
            notificationSummary = getPreviousText(notificationSummary, "\n\n") + notification.getTextLines();
            notificationSummaryTTS = getPreviousText(notificationSummaryTTS, "\n\n") + notification.getTextLines();
            tNotificationTextLines.setVisibility(View.VISIBLE);
        }

        // Notification large icon
        try{
            byte[] largeIconBytes = notification.getLargeIcon();

            // The image is shown only when the preference allows it and bytes are stored. Decode
            // failures are caught and swallowed, leaving the view in its layout state.
            if(largeIconVisible && largeIconBytes != null){
                Bitmap largeIcon = BitmapFactory.decodeByteArray(largeIconBytes, 0, largeIconBytes.length);
                iNotificationLargeIcon.setImageBitmap(largeIcon);
                iNotificationLargeIcon.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){}

        // Notification picture
        try{
            byte[] pictureBytes = notification.getPicture();

            if(pictureVisible && pictureBytes != null){
                Bitmap picture = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
                iNotificationPicture.setImageBitmap(picture);
                iNotificationPicture.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){}

        // Theme
        this.setTheme();

        // Scroll to top
        sMain.fullScroll(ScrollView.FOCUS_UP);
    }


    /**
     *  Set the theme (font size, colors, etc.)
     */
    private void setTheme(){

        // Header color
        lBar.setBackgroundColor(ThemeHelper.getBackgroundColor(barColor, mContext));

        // Font size
        ThemeHelper.setFontSize(ThemeHelper.getFontSize(fontSize), tNotificationTitle, tNotificationText, tNotificationTextLines, tNotificationTickerText);
        // The share, copy and speak buttons follow the user's preferences, and GONE also removes
        // their space.
        lShareNotificationSummaryText.setVisibility(shareVisible ? View.VISIBLE : View.GONE);
        lCopyNotificationSummaryText.setVisibility(copyVisible ? View.VISIBLE : View.GONE);
        lSpeechNotificationSummaryText.setVisibility(speakVisible ? View.VISIBLE: View.GONE);

        // Night mode
        ThemeHelper.setNightMode(nightMode, mContext, lPreview, tNotificationTitle, tNotificationText, tNotificationTextLines
                , tNotificationTickerText, lShareNotificationSummaryText, lCopyNotificationSummaryText, lSpeechNotificationSummaryText, null, null);

        // Icon
        lAppIcon.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Get the previous text followed by the separator, or an empty string if there is no previous text
     * @param previousText
     * @param separator
     * @return
     */
    public String getPreviousText(String previousText, String separator){
        // Example: ("Mail", "\n") gives "Mail\n"; a previous text that Globals.isValidValue
        // rejects gives "", so the first part never starts with a separator.
        return Globals.isValidValue(previousText) ? previousText + separator : "";
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.bClose: // Delete and close notification
                // Closing deletes the stored notification rather than just hiding it.
                deleteMessageAndRestart();
                break;

            case R.id.bOpenApp:

                Globals.openApp(getActivity(), notification.getPackageName());
                break;

            case R.id.bMinimize:

                getActivity().finish();
                break;

            case R.id.bChangeTheme:
                // The theme screen starts in a new task because it is launched from the fragment's
                // context, and then the popup is closed.
                Globals.startGenericActivity(mContext, null, Intent.FLAG_ACTIVITY_NEW_TASK, ThemeActivity.class);
                getActivity().finish();
                break;

            case R.id.lShareNotificationSummaryText:
                // Share and copy use the summary that includes the package name.
                Globals.startExternalActivity(notificationSummary, getActivity());
                break;

            case R.id.lCopyNotificationSummaryText:
                Globals.copyToClipboard(notificationSummary, getActivity());
                break;

            case R.id.lSpeechNotificationSummaryText:
                // The flag set by speakOut and cleared by the listener or stopTTS decides whether
                // a tap starts or stops speech.
                if(isTTSRunning){
                    stopTTS();
                }else{
                    speakOut();
                }
                break;
        }
    }


    /**
     * Created in onCreate; the delete path uses it to remove the notification and to count those
     * left.
     */
    private NotificationDAO mNotificationDao;

    /**
     * Delete message and close if is needed
     */
    public void deleteMessageAndRestart(){

        // The REFRESH broadcast runs right after the delete so that other screens can reload the
        // stored list.
        mNotificationDao.deleteNotification(notification);
        Globals.sendGenericBroadcast(mContext, "com.belrorio.notificationpopup.REFRESH", null);

        // listSize counts the pages before the delete. Example: with 3, two remain, so the popup
        // is relaunched and the status notification is updated with the DAO count. With 1, none
        // remain, so the status notification is cancelled.
        if(FragmentStatePagerAdapterFragment.listSize - 1 > 0){ // Restart process

            // Close this
            this.getActivity().finish();

            // Re init PopupActivity
            Globals.startGenericActivity(mContext, null, Intent.FLAG_ACTIVITY_NEW_TASK, PopupActivity.class);

            // Update notification
            String notificationText = PopupHelper.getNotificationText(mContext, mNotificationDao.getNotificationsCount());
            // The text shows the count that is left after the delete.
            PopupHelper.showNotification(mContext, notificationText);
        }else{

            // Close current notification
            SystemNotification.cancelNotification(mContext, SystemNotification.NOTIFICATION_ID);

            // Close this
            this.getActivity().finish();
        }
    }

    ///////////////////////////////////////////
    /// Notification Text to Speech
    ///////////////////////////////////////////

    @Override
    public void onInit(int status) {

        // Set-up problems are only logged. speakOut still calls speak later, and any failure then
        // reaches the utterance listener's onError.
        if (status == TextToSpeech.SUCCESS) {

            int result = tts.setLanguage(Locale.getDefault());

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                Log.e(TAG, "This Language is not supported");
            }
        } else {

            Log.e(TAG, "Initialization Failed!");
        }
    }


    /**
     * Speak out values
     */
    private void speakOut(){

        // With no spoken text, a toast is shown and the speech state is left unchanged.
        if(!Globals.isValidValue(notificationSummaryTTS)){

            Globals.showToastMessage(res.getString(R.string.no_data), mContext);
            return;
        }

        try{
            // The running state is set before the delayed speak, so a second tap within the 250 ms
            // goes to stopTTS, which removes the pending Runnable. QUEUE_FLUSH replaces any queued
            // speech, and the utterance id lets the listener callbacks fire.
            setTTSRunning(true);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tts.speak(notificationSummaryTTS, TextToSpeech.QUEUE_FLUSH, null, "stringId");
                }
            }, 250);
        }catch (Exception e){
            // Only errors raised while posting are caught here; the speak itself runs later,
            // outside this try block.
            e.printStackTrace();

            // Set tts
            setTTSRunning(false);

            Globals.showToastMessage(res.getString(R.string.error), mContext);
        }
    }

    /**
     * Stop TTS on exit
     */
    public void releaseTTS(){
        // The handler is cleared and set to null. A later speakOut would then fail on the null
        // handler and end in the catch branch, which shows the error toast.
        try{
            if(mHandler != null){
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        }catch (Exception e){}

        try{
            // After shutdown the engine cannot be used again, so this belongs only on the destroy
            // path.
            if(tts != null){
                tts.stop();
                tts.shutdown();
            }
        }catch (Exception e){}

        // Resets the icon too, since the button may still be bound during onDestroy.
        setTTSRunning(false);
    }

    /**
     * Stop speakOut process
     */
    public void stopTTS(){
        // Unlike releaseTTS, this keeps the handler and the engine so speech can be started again.
        try{
            if(mHandler != null) mHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){}

        try{
            if(tts != null) tts.stop();
        }catch (Exception e){}

        setTTSRunning(false);
    }

    /**
     * Release resources
     */
    public void releaseResources(){

        // Release TTS
        this.releaseTTS();
    }
}
