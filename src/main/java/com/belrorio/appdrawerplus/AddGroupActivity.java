/*
 * Lets the user name, describe and colour a group, then either inserts it or updates the one
 * passed in. onCreate fills the colour spinner from the group_colors array and, when a group
 * arrives in the intent, loads its values into the form. The save button runs saveGroup, which
 * checks the name, writes through GroupDAO and reopens ListGroupsActivity with the group's id
 * before finishing. The DAO opened in onCreate is closed from onDestroy through releaseResources.
 */
package com.belrorio.appdrawerplus;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.util.Globals;

import java.util.Arrays;

/**
 * Adds a group, or edits the one handed in as ListGroupsActivity.EXTRA_GROUP, then hands its id
 * back to ListGroupsActivity as EXTRA_NEW_GROUP.
 */
public class AddGroupActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

    public static final String TAG = "AddGroupActivity";

    private Toolbar tTopBar;
    private EditText eName;
    private EditText eDescription;
    private Spinner sColor;
    private Button bSave;

    private GroupDAO mGroupDao;
    private Group mGroup;
    /**
     * Index a new group is created with; it is 0 when the caller passes none, and an edited group
     * keeps its own index instead.
     */
    private long mListIndex;
    /**
     * Colour names in spinner order, so a spinner position indexes straight into this array when
     * saving.
     */
    private String[] mColors;
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.group);

        res = getResources();
        mGroupDao = new GroupDAO(this);

        eName = findViewById(R.id.eName);
        eDescription = findViewById(R.id.eDescription);
        sColor = findViewById(R.id.sColor);
        bSave = findViewById(R.id.bSave);
        bSave.setOnClickListener(this);

        mColors = res.getStringArray(R.array.group_colors);
        sColor.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, mColors));

        Intent intent = getIntent();
        mListIndex = intent.getLongExtra(ListGroupsActivity.EXTRA_LIST_INDEX, 0L);
        mGroup = (Group) intent.getSerializableExtra(ListGroupsActivity.EXTRA_GROUP);

        if (mGroup != null) {
            eName.setText(mGroup.getName());
            eDescription.setText(mGroup.getDescription());
            // A stored colour that is not in group_colors gives indexOf -1, which max turns into
            // 0, so the first colour is selected.
            sColor.setSelection(Math.max(0, Arrays.asList(mColors).indexOf(mGroup.getColor())));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bSave) {
            saveGroup();
        }
    }

    private void saveGroup() {
        String name = eName.getText().toString();

        // An empty name saves nothing, as in the main screen's new-group dialog.
        if (!Globals.isValidValue(name)) {
            return;
        }

        // The edited group may keep its own name; any other group's name is refused.
        long existingGroup = mGroupDao.groupExists(name);
        // groupExists gives -1 when no group has the name; editing group 5 named "Work" finds id 5
        // and passes, while a new group or group 7 named "Work" is refused.
        if (existingGroup != -1 && (mGroup == null || existingGroup != mGroup.getId())) {
            Toast.makeText(this, res.getString(R.string.group_already_exists), Toast.LENGTH_LONG).show();
            return;
        }

        String description = eDescription.getText().toString();
        String color = mColors[sColor.getSelectedItemPosition()];
        long groupId;

        if (mGroup == null) {
            // A new group starts with an empty icon and takes the id the DAO returns for the
            // inserted row.
            groupId = mGroupDao.createGroup(name, description, color, mListIndex, "").getId();
        } else {
            groupId = mGroup.getId();
            // Index and icon are carried over unchanged; only name, description and colour come
            // from the form.
            mGroupDao.updateGroup(name, description, color, mGroup.getIndex(), groupId, mGroup.getIcon());
        }

        Globals.hideKeyboard(this, eName);

        Bundle bundle = new Bundle();
        bundle.putLong(ListGroupsActivity.EXTRA_NEW_GROUP, groupId);
        // CLEAR_TOP with SINGLE_TOP returns to a ListGroupsActivity already in the task, which
        // then receives the id through onNewIntent instead of being stacked again.
        Globals.startGenericActivity(this, bundle,
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, ListGroupsActivity.class);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void releaseResources() {
        mGroupDao.close();
    }
}
