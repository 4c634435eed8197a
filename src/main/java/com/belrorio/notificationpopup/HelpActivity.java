/*
 * Shows a help screen whose title, detail text and optional link come in as intent extras, plus a
 * support entry that opens an email composer. Each text is set and then hidden when
 * Globals.isValidValue rejects it, so a caller can pass only the parts it needs. Tapping the link
 * row opens the passed link with a view intent.
 */
package com.belrorio.notificationpopup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belrorio.notificationpopup.util.Globals;

public class HelpActivity extends Activity implements View.OnClickListener, ActivityDynamics {
    public static final String TAG = "HelpActivity";
    String helpTitle, helpDetail, helpLink, helpLinkTitle, helpLinkDetail;
    TextView tHelpTitle, tHelpDetail, tHelpLinkTitle, tHelpLinkDetail;
    View vHelp, vSupport;
    private Activity activity;
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        this.activity = this;
        res = getResources();

        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Missing keys fall back to defaults: the app name for the title and empty strings
                // for the rest, which then hide their views.
                helpTitle = extras.getString("HELP_TITLE", res.getString(R.string.app_name));
                helpDetail = extras.getString("HELP_DETAIL", "");
                helpLink = extras.getString("HELP_LINK", "");
                helpLinkTitle = extras.getString("HELP_LINK_TITLE", "");
                helpLinkDetail = extras.getString("HELP_LINK_DETAIL", "");

                // Without any extras none of this runs and every view keeps its layout state.
                tHelpDetail.setText(helpDetail);
                tHelpDetail.setVisibility(Globals.isValidValue(helpDetail) ? View.VISIBLE : View.GONE);

                tHelpTitle.setText(helpTitle);
                tHelpTitle.setVisibility(Globals.isValidValue(helpTitle) ? View.VISIBLE : View.GONE);

                // The link row is shown only when a link was given, whatever its title and detail
                // texts are.
                vHelp.setVisibility(Globals.isValidValue(helpLink) ? View.VISIBLE : View.GONE);

                tHelpLinkDetail.setText(helpLinkDetail);
                tHelpLinkDetail.setVisibility(Globals.isValidValue(helpLinkDetail) ? View.VISIBLE : View.GONE);

                tHelpLinkTitle.setText(helpLinkTitle);
                tHelpLinkTitle.setVisibility(Globals.isValidValue(helpLinkTitle) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    private void initViews() {
        vHelp = findViewById(R.id.vHelp);
        vHelp.setOnClickListener(this);
        tHelpTitle = findViewById(R.id.tHelpTitle);
        tHelpDetail = findViewById(R.id.tHelpDetail);
        tHelpLinkTitle = findViewById(R.id.tHelpLinkTitle);
        tHelpLinkDetail = findViewById(R.id.tHelpLinkDetail);
        vSupport = findViewById(R.id.vSupport);
        vSupport.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vHelp:
                // helpLink is passed as received; the row is hidden when the link fails the
                // validity check.
                Globals.startExternalActivity(helpLink, Intent.ACTION_VIEW, activity);
                break;

            case R.id.vSupport:
                // The subject line comes from Globals and the body is left empty.
                Globals.startEmailActivity(activity, new String[]{"support@mail.example"}, Globals.getSupportEmailSubject(activity), "");
                break;
        }
    }

    @Override
    public void releaseResources() {

    }
}
