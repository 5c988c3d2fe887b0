/*
 * Shows a help page built from intent extras: the title and detail strings go into two text views,
 * and two buttons open the troubleshooting and tutorials links in an external viewer. The
 * tutorials button is hidden when no usable tutorials link was passed. Either link opens only
 * while a network is connected; otherwise a not-online toast is shown.
 */
package com.belrorio.appdrawerplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerplus.util.Globals;

/**
 * Shows the help title and text it is handed, with links to troubleshooting and, when one is
 * given, to the tutorials.
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "HelpActivity";

    private Toolbar tTopBar;
    private String mTroubleshootingLink;
    private String mTutorialsLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.help);

        Intent intent = getIntent();
        // Extras are read by literal keys; a key the caller leaves out gives null.
        mTroubleshootingLink = intent.getStringExtra("HELP_TROUBLESHOOTING_LINK");
        mTutorialsLink = intent.getStringExtra("HELP_TUTORIALS_PLAYLIST_LINK");

        ((TextView) findViewById(R.id.tHelpTitle)).setText(intent.getStringExtra("HELP_TITLE"));
        ((TextView) findViewById(R.id.tHelpDetail)).setText(intent.getStringExtra("HELP_DETAIL"));

        findViewById(R.id.bTroubleshooting).setOnClickListener(this);

        // The tutorials action is offered only when there is a link to open.
        View bTutorials = findViewById(R.id.bTutorials);
        bTutorials.setOnClickListener(this);
        bTutorials.setVisibility(Globals.isValidValue(mTutorialsLink) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Only the two link buttons use this listener, so any click other than troubleshooting
        // opens the tutorials link.
        String link = view.getId() == R.id.bTroubleshooting ? mTroubleshootingLink : mTutorialsLink;

        if (Globals.isConnected(this))
            Globals.startExternalActivity(link, Intent.ACTION_VIEW, this);
        else
            Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, this), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }
}
