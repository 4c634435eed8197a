package com.belrorio.notificationpopup;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The popup shown over other apps. Its layout holds FragmentStatePagerAdapterFragment, which pages
 * through the stored notifications.
 */
public class PopupActivity extends AppCompatActivity implements ActivityDynamics {

    public static final String TAG = "PopupActivity";

    /**
     * The running popup, so others can finish it; null when none is open.
     */
    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        activity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    @Override
    public void releaseResources() {
        // A popup started after this one may already have replaced it.
        if (activity == this) {
            activity = null;
        }
    }
}
