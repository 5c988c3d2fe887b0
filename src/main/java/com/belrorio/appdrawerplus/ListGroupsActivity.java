/*
 * Lists the stored groups, opens a group's favorites or app list on tap, and offers deletion on
 * long press, plus sort, add and delete-all actions from the menu. Groups are read through
 * GroupDAO into mListGroups, which backs a ListGroupsAdapter, and refreshList swaps between the
 * list and an empty-state text. Sorting is a mode held in the static sortingContext flag. The
 * inner Receiver reacts to two broadcasts: one redraws the list and asks for a target, and the
 * other runs sortItems on the static groupToMove and groupToReorder and then reloads the list.
 * Static dataChanged flags here and on ListFavoritesActivity and ListAppsActivity tell screens to
 * reload when they resume. Users who are not premium see an adaptive banner ad below the list.
 */
package com.belrorio.appdrawerplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerplus.adapter.ListGroupsAdapter;
import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.dao.TemplateDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.model.Template;
import com.belrorio.appdrawerplus.util.AdsHelper;
import com.belrorio.appdrawerplus.util.Globals;
import com.belrorio.appdrawerplus.util.SortingHelper;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.List;

/**
 * Its releaseResources override does the teardown for onDestroy: the receiver, both DAOs, the
 * banner and the static handle.
 */
public class ListGroupsActivity extends AppCompatActivity implements ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private Toolbar tTopBar;
    private ListView lGroups;
    private TextView tEmptyListGroups;
    private AdView mAdView;
    private FrameLayout adContainerView;

    private GroupDAO mGroupDao;
    private TemplateDAO mTemplateDao;
    private List<Group> mListGroups;
    private List<Template> mListTemplates;
    private ListGroupsAdapter mAdapter;
    private BroadcastReceiver notificationReceiver;
    Resources res;
    /**
     * These statics are shared by all instances and read by other classes, so they outlive a
     * single activity; this class only ever sets groupToMove and groupToReorder back to null.
     */
    public static Group groupToMove;
    public static Group groupToReorder;
    public static boolean sortingContext;
    public static boolean dataChanged;

    public static final String EXTRA_NEW_GROUP = "extra_key_new_group";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";
    public static final String EXTRA_GROUP = "group";
    /**
     * Holds -1 until onNewIntent receives a group id in EXTRA_NEW_GROUP.
     */
    private long updatedGroup = -1;

    public static Activity activity;

    public static final String TAG = "ListGroupsActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered for the whole life of the activity, and releaseResources
        // unregisters it from onDestroy.
        notificationReceiver = new Receiver();

        IntentFilter intentFilter = new IntentFilter("com.belrorio.appdrawerplus.GROUPS_SORTING_CHANGED");
        intentFilter.addAction("com.belrorio.appdrawerplus.GROUP_TO_MOVE_SELECTED");
        registerReceiver(notificationReceiver, intentFilter);

        setContentView(R.layout.activity_list_groups);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        // Not null here, because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        res = getResources();

        // Static handle used by helpers and the receiver. It points at the last created instance
        // until that instance is destroyed.
        activity = this;
        mGroupDao = new GroupDAO(this);
        mTemplateDao = new TemplateDAO(this);

        // Must run before createList, which sets the adapter on lGroups and reads the empty-state
        // view.
        initViews();

        createList();

        // Relies on activity having been set to this a few lines above.
        initAds(AdsHelper.isPersonalizedAds(activity));

        //Reset flags
        ListFavoritesActivity.dataChanged = false;
        ListAppsActivity.dataChanged = false;
    }

    public void initAds(boolean personalizedAds) {
        // Premium users get no SDK setup and no banner, and the container's visibility is left
        // untouched.
        if(Globals.isPremiumUser(activity))return;

        try {
            // Initialize the Mobile Ads SDK.

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(View.VISIBLE);

            // Load the banner once the container has been laid out.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner(personalizedAds);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadBanner(boolean personalizedAds) {
        // Create the banner view.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_groups_banner_id));
        // Clearing the container first keeps a second load from stacking two banners.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        AdSize adSize = getAdSize();

        // Set the adaptive ad size to the ad view.
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.
        mAdView.loadAd(AdsHelper.getAdRequest(personalizedAds));
    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to density-independent width; for example, 1080 px at density 2.625
        // gives 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Runs from onResume. If the user has become premium since the banner loaded, the banner is
     * destroyed and its container hidden; otherwise the banner paused in onPause is resumed.
     * Nothing happens when no banner was ever created.
     */
    public void refreshAd() {
        try {
            if (mAdView != null) {
                if (Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                } else {
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so in sorting mode it leaves the mode instead of closing
        // the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction(){
        // Leaving sorting mode clears the selected groups as well as the flag, then redraws the
        // rows.
        if (sortingContext){
            releaseSortingContext();
            refreshList();
            if (mAdapter!=null)mAdapter.notifyDataSetChanged();
        }else{
            this.finish();
        }
    }

    private void initViews() {
        lGroups = findViewById(R.id.lGroups);
        tEmptyListGroups = findViewById(R.id.tEmptyListGroups);

        lGroups.setOnItemClickListener(this);
        lGroups.setOnItemLongClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // A missing key yields the -1 default, and then nothing is reloaded.
            updatedGroup = extras.getLong(EXTRA_NEW_GROUP, -1L);

            if (updatedGroup != -1L){
                createList();
                dataChanged = true;
            }
        }
    }

    /**
     * Each call reads every group from the database again and installs a new adapter over that
     * list, so any earlier in-memory changes are replaced.
     */
    public void createList() {
        mListGroups = mGroupDao.getAllGroups();

        mAdapter = new ListGroupsAdapter(this, mListGroups, mGroupDao);
        lGroups.setAdapter(mAdapter);
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null)mAdView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Another screen signalled a change, so the list is reloaded here and this screen's own
        // flag is raised in turn.
        if (ListFavoritesActivity.dataChanged || ListAppsActivity.dataChanged) {
            createList();
            ListFavoritesActivity.dataChanged = false;
            ListAppsActivity.dataChanged = false;
            dataChanged = true;
        }

        // Always redraws the rows, even without a reload, so the adapter can reflect the current
        // static sorting state.
        if (mAdapter!=null)mAdapter.notifyDataSetChanged();

        refreshAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_groups, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle = new Bundle();
        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                break;

            case R.id.sortGroups:
                // Sorting needs at least two groups; with zero or one, only a toast is shown.
                if (mListGroups!=null && mListGroups.size()>1){

                    // The same menu item toggles the mode: the first press turns sorting on and
                    // prompts for a group, and the second press turns it off.
                    sortingContext = !sortingContext;

                    if (sortingContext){
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move,activity),activity);
                    } else {
                        // Turning the mode off also drops any half-made selection.
                        releaseSortingContextResources();
                    }

                    refreshList();
                    if (mAdapter!=null)mAdapter.notifyDataSetChanged();

                }else{
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting,activity),activity);
                }

                break;

            case R.id.deleteAllGroups:
                showDialogConfirmation(new Runnable() { @Override public void run() { deleteAllGroups(); } },
                        res.getString(R.string.delete_all),
                        res.getString(R.string.delete_all_groups_confirmation)
                );
                break;

            case R.id.addGroup:

                // Without premium, the sixth group is the last one allowed: with 6 or more groups,
                // the premium screen opens instead of the add screen.
                if (!Globals.isPremiumUser(activity) && (mListGroups != null && mListGroups.size() >= 6)) {//Free version limit
                    startPremiumActivity(res.getString(R.string.unlimited_services),res.getString(R.string.unlimited_groups_detail));
                }else{
                    bundle.putInt(EXTRA_LIST_SIZE, mListGroups!=null?mListGroups.size():0);
                    // The add screen receives the current count and the next index, so a new group
                    // can be placed after the last one.
                    bundle.putLong(EXTRA_LIST_INDEX, getNextListIndex(mListGroups));
                    Globals.startGenericActivity(activity,bundle,Intent.FLAG_ACTIVITY_CLEAR_TOP, AddGroupActivity.class);
                }

                break;
        }
        return false;
    }

    public void startPremiumActivity(String title, String msg){
        Bundle args = new Bundle();
        args.putString("PREMIUM_TITLE",title);
        args.putString("PREMIUM_MESSAGE",msg);
        Globals.startGenericActivity(activity,args,Intent.FLAG_ACTIVITY_NEW_TASK,PremiumActivity.class);
    }

    /**
     * Only toggles visibility; callers still call notifyDataSetChanged themselves to redraw rows.
     */
    public void refreshList() {

        boolean emptyList = false;

        if (mListGroups == null || mListGroups.isEmpty()) {
            emptyList = true;
        }

        tEmptyListGroups.setVisibility(emptyList?View.VISIBLE:View.GONE);
        lGroups.setVisibility(emptyList?View.GONE:View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Group selectedGroup = mAdapter.getItem(position);

        Bundle args = new Bundle();
        // The group is passed both as a serialized object and as separate id, name and color
        // extras.
        args.putSerializable("extra_key_selected_group", selectedGroup);
        args.putLong("extra_key_selected_group_id", selectedGroup.getId());
        args.putString("extra_key_selected_group_name", selectedGroup.getName());
        args.putString("extra_key_selected_group_color", selectedGroup.getColor());

        Intent intent = null;

        // Groups with templates open their favorites, empty groups open the app list
        if (selectedGroup.getNoTemplates() > 0){
            intent = new Intent(this, ListFavoritesActivity.class);
        }else{
            intent = new Intent(this, ListAppsActivity.class);
        }
        intent.putExtras(args);
        this.startActivity(intent);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        //Prepare new runnable with current group
        final Group clickedGroup = mAdapter.getItem(position);

        // The group is captured when the dialog opens, and deletion runs only if the user
        // confirms.
        showDialogConfirmation(new Runnable() { @Override public void run() { deleteGroup(clickedGroup); } },
                res.getString(R.string.delete),
                clickedGroup.getName()
        );

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    private void deleteGroup(Group group) {
        if (mGroupDao != null) {
            // The row is removed from the database first and then from the in-memory list, so the
            // adapter reflects it without a reload.
            mGroupDao.deleteGroup(group);
            mListGroups.remove(group);
            refreshList();
            mAdapter.setItems(mListGroups);

            // With two or more groups left, sorting mode stays on and only the selections are
            // cleared; with fewer, the mode ends because sorting needs two groups.
            if (mListGroups!=null && mListGroups.size()>1) releaseSortingContextResources(); else releaseSortingContext();

            mAdapter.notifyDataSetChanged();
            Toast.makeText(this, R.string.group_deleted_successfully, Toast.LENGTH_SHORT).show();
            dataChanged = true;
        }
    }

    private void deleteAllGroups() {
        // Does nothing on an empty list, so no toast appears and the flag is not set.
        if (mListGroups != null && !mListGroups.isEmpty()) {
            mGroupDao.deleteAllGroups();
            mListGroups.clear();
            refreshList();
            mAdapter.setItems(mListGroups);
            releaseSortingContext();
            mAdapter.notifyDataSetChanged();
            Toast.makeText(this, R.string.groups_deleted_successfully, Toast.LENGTH_SHORT).show();
            dataChanged = true;
        }
    }

    @Override
    public void releaseResources() {

        // Resets the static sorting state, which is shared with any other instance.
        releaseSortingContext();

        try {
            // Wrapped because unregistering a receiver that is not registered throws an
            // IllegalArgumentException.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mGroupDao.close();
        mTemplateDao.close();
        if (mAdView != null)mAdView.destroy();
        // Clears the handle only if it still points here, so destroying an older instance does not
        // wipe a newer one's handle.
        if (activity == this)activity = null;
    }

    /**
     * Drops the selected groups but leaves sortingContext as it is, so the user can keep sorting.
     */
    public void releaseSortingContextResources(){
        groupToMove = null;
        groupToReorder = null;
    }

    public void releaseSortingContext(){
        releaseSortingContextResources();
        sortingContext = false;
    }

    /**
     * Moves movedGroup to targetGroup's stored position and shifts targetGroup one step towards
     * movedGroup's side, then renumbers every other group. Returns false on null input, on fewer
     * than two groups, when both share a position, or if any update throws. Positions 1 (moved)
     * and 4 (target) give the moved group 4 and the target 3; 5 and 2 give it 2 and the target 3.
     */
    public boolean sortItems(Group movedGroup,Group targetGroup){

        boolean result = false;

        try{

            long newPosition, startPosition, endPosition;

            // With a null or single-item list, or a null group, result stays false.
            if (mListGroups!=null && mListGroups.size()>1){
                if (movedGroup!=null && targetGroup!=null){
                    // Running position for the groups that are neither movedGroup nor targetGroup;
                    // it advances only for them.
                    newPosition = 0;
                    // Both positions are read from the passed objects, not from the database.
                    startPosition = targetGroup.getPosition();

                    //movedGroup takes the position of targetGroup, targetGroup shifts one step
                    //towards movedGroup
                    if (movedGroup.getPosition() < targetGroup.getPosition()){
                        endPosition = startPosition - 1;
                    } else if (movedGroup.getPosition() > targetGroup.getPosition()) {
                        endPosition = startPosition + 1;
                    }else{
                        return false;
                    }

                    // Every group in the list gets a position write, including groups whose
                    // position does not change, in the current list order.
                    for (int i = 0; i < mListGroups.size(); i++){
                        Group group = mListGroups.get(i);
                        // Groups are matched by id, so the passed objects need not be the same
                        // instances as the list entries.
                        if (group.getId() == movedGroup.getId()){
                            mGroupDao.updateGroup(startPosition, group.getId(), "position");
                        }else if (group.getId() == targetGroup.getId()){
                            mGroupDao.updateGroup(endPosition, group.getId(), "position");
                        }else{
                            // SortingHelper turns the running counter into the position to store,
                            // given the start and end positions; the counter then advances by one
                            // for the next bystander.
                            newPosition = SortingHelper.getNewPosition(newPosition,startPosition,endPosition);
                            mGroupDao.updateGroup(newPosition, group.getId(), "position");

                            newPosition = newPosition + 1;//Increase position
                        }
                    }

                    // Set only after the whole loop finishes, so an exception during any update
                    // leaves it false.
                    result = true;
                }
            }
        } catch (Exception e) {
            // Updates written before the exception are not undone here.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Takes the last element's index plus one; for example, a last index of 7 gives 8. A null or
     * empty list, or an exception, gives 0.
     */
    public static long getNextListIndex(List<Group> list) {
        long nextIndex = 0L;
        try{
            if (list != null) {
                if (list.size() > 0) {
                    Group last = list.get(list.size() - 1);
                    nextIndex = last.getIndex()+1;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return nextIndex;
    }

    /**
     * The action runs only on Yes. No is placed on the neutral button and just closes the dialog.
     */
    private void showDialogConfirmation(final Runnable action, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ListGroupsActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) action.run();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Handles both steps of a sort: after a group is picked it prompts for a new position, and
     * after a target is chosen it applies the move.
     */
    private class Receiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                switch (intent.getAction()){

                    case "com.belrorio.appdrawerplus.GROUP_TO_MOVE_SELECTED":
                        // Redraws the rows so the adapter can show the picked group before the
                        // user chooses a target.
                        refreshList();
                        if (mAdapter!=null)mAdapter.notifyDataSetChanged();
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position,activity),activity);
                        break;

                    case "com.belrorio.appdrawerplus.GROUPS_SORTING_CHANGED":

                        // sortItems writes positions only to the database, so the list is reloaded
                        // from there on success. Sorting mode stays on after the selections are
                        // cleared. On failure, the selections are kept and an error toast is
                        // shown.
                        if (sortItems(groupToMove, groupToReorder)){
                            releaseSortingContextResources();
                            createList();//Recreate list
                            dataChanged = true;
                        }else{
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error,activity),activity);
                        }

                        break;
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
