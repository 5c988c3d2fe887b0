/*
 * Opens the system document picker for a backup or a restore and hands the picked URI to
 * BackupHelper. A backup asks to create a document named Constants.BACKUP_DATABASE_NAME, and a
 * restore asks to open an existing one. The request code sent with startActivityForResult tells
 * onActivityResult whether to run exportDb or importDb.
 */
package com.belrorio.appdrawerplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerplus.util.BackupHelper;
import com.belrorio.appdrawerplus.util.Constants;

/**
 * Backs the database up to a file the user picks, and restores it from one.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "SettingsActivity";

    /**
     * Request codes that tell the two picker results apart in onActivityResult.
     */
    private static final int REQUEST_BACKUP = 1;
    private static final int REQUEST_RESTORE = 2;

    private Toolbar tTopBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings);

        findViewById(R.id.bBackup).setOnClickListener(this);
        findViewById(R.id.bRestore).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view.getId() == R.id.bBackup) {
            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.putExtra(Intent.EXTRA_TITLE, Constants.BACKUP_DATABASE_NAME);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted, so a backup file can be picked whatever type the provider
        // reports for it.
        intent.setType("*/*");
        // The request code is chosen from the clicked view with the same test as the branch above,
        // so each picker's result matches its action.
        startActivityForResult(intent, view.getId() == R.id.bBackup ? REQUEST_BACKUP : REQUEST_RESTORE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker does nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        if (requestCode == REQUEST_BACKUP) {
            BackupHelper.exportDb(data.getData(), this);
        } else if (requestCode == REQUEST_RESTORE) {
            // Any other request code falls through and does nothing.
            BackupHelper.importDb(data.getData(), this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }
}
