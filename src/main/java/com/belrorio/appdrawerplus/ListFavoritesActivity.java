/*
 * Shows the enabled templates of one group as a list, where a tap enables or disables an entry, a
 * long press opens its app, and a sort mode reorders entries in the database. The group id, name
 * and color come from the launching intent, and the list loads through the LoadList task, which
 * swaps in a new adapter and then updates the visible empty or list state. State is shared through
 * static fields: the list itself, the sorting flag, the two templates picked for a move, and the
 * dataChanged flags of this class and ListAppsActivity. Broadcasts received while the activity
 * lives drive the move steps, and every database change ends in a fresh load. Unless the user is
 * premium, an adaptive banner is loaded once the ad container has been laid out.
 */
package com.belrorio.appdrawerplus;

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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.belrorio.appdrawerplus.adapter.ListTemplatesAdapter;
import com.belrorio.appdrawerplus.dao.TemplateDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.model.Template;
import com.belrorio.appdrawerplus.util.AdsHelper;
import com.belrorio.appdrawerplus.util.Globals;
import com.belrorio.appdrawerplus.util.SortingHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own item click and long-click listener for the list view, and implements
 * ActivityDynamics, whose releaseResources is called from onDestroy.
 */
public class ListFavoritesActivity extends AppCompatActivity implements ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
{
    public static final String TAG = "ListFavoritesActivity";
    public static final String EXTRA_NEW_TEMPLATE = "extra_key_new_template";
    public static final String EXTRA_SELECTED_GROUP = "extra_key_selected_group";
    public static final String EXTRA_SELECTED_GROUP_ID = "extra_key_selected_group_id";
    public static final String EXTRA_SELECTED_GROUP_NAME = "extra_key_selected_group_name";
    public static final String EXTRA_SELECTED_GROUP_COLOR = "extra_key_selected_group_color";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    /**
     * Static and shared with other classes; it is replaced by new lists rather than cleared, so an
     * adapter built earlier keeps showing the old list until a load finishes and a new adapter is
     * set.
     */
    public static List<Template> mListTemplates = new ArrayList<>();
    /**
     * Set to true after any change this screen writes or after a reload triggered by
     * ListAppsActivity; this class never resets it.
     */
    public static boolean dataChanged = false;
    /**
     * True while sort mode is on; it stays set across instances because it is static, so exit
     * paths and loads of fewer than two entries turn it off.
     */
    public static boolean sortingContext = false;
    /**
     * The two templates used by a move. This class only reads and clears them, and it clears both
     * together.
     */
    public static Template templateToMove = null;
    public static Template templateToReorder = null;
    private Activity activity;
    private ListTemplatesAdapter mAdapter;
    private ProgressDialog pDialog;
    private TemplateDAO mTemplateDao;
    private BroadcastReceiver notificationReceiver;
    Resources res;
    private Group mGroup = null;
    /**
     * -1 stays when the launching intent carries no group id, and that value then goes to every
     * DAO call.
     */
    private long mGroupId = -1;
    private String mGroupName = "";
    private String mGroupColor = "blue";
    //Layouts
    private Toolbar tTopBar;
    private ListView lTemplates;
    private View lEmptyListTemplates;
    //Texts
    private TextView tEmptyListTemplates;
    //Ads
    private FrameLayout adContainerView;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The receiver is registered before any view exists, so a broadcast arriving during setup
        // would run handlers that touch views; releaseResources unregisters it.
        super.onCreate(savedInstanceState);

        //Set notification receiver and intent filters
        notificationReceiver = new Receiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.belrorio.appdrawerplus.TEMPLATES_SORTING_CHANGED");
        mFilter.addAction("com.belrorio.appdrawerplus.TEMPLATE_TO_MOVE_SELECTED");
        registerReceiver(notificationReceiver, mFilter);

        setContentView(R.layout.activity_list_favorites);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();
        initViews();
        mAdapter = new ListTemplatesAdapter(activity, mListTemplates);
        lTemplates.setAdapter(mAdapter);
        mTemplateDao = new TemplateDAO(this);

        Intent intent = getIntent();
        Bundle mBundle = intent.getExtras();
        if ( mBundle != null )
        {
            // The group object is read through the intent, while the scalar fields come from the
            // bundle with defaults, so a missing key leaves -1, an empty name or blue.
            mGroup = (Group) intent.getSerializableExtra(EXTRA_SELECTED_GROUP);
            mGroupId = mBundle.getLong(EXTRA_SELECTED_GROUP_ID, -1);
            mGroupName = mBundle.getString(EXTRA_SELECTED_GROUP_NAME, "");
            mGroupColor = mBundle.getString(EXTRA_SELECTED_GROUP_COLOR, "blue");
        }

        activity.setTitle(mGroupName);
        // A null keyword loads every enabled template of the group.
        createList(null);
        //Initialize Ads with informed access type (personalized or not)
        initAds(AdsHelper.isPersonalizedAds(activity));
        // Clears the flag so onResume reloads only for changes made after this screen was opened.
        ListAppsActivity.dataChanged = false;
    }

    public void initAds(final boolean personalizedAds)
    {
        // Premium users get no ad view at all, which leaves mAdView null, so refreshAd and onPause
        // do nothing for them.
        if ( Globals.isPremiumUser(activity) )
            return;

        try {
            // Initialize the Google Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });

            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(View.VISIBLE);

            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner(personalizedAds);
                }
            });
        } catch (Exception e) { e.printStackTrace();}
    }

    /**
     * Replaces any previous banner in the container, sizes it with getAdSize and starts the
     * request with the personalization choice passed in.
     */
    private void loadBanner(boolean personalizedAds)
    {
        // Create a new ad view.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_favorites_banner_id));
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        // Determine the screen width (less decorations) to use for the ad width.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size to the ad view.
        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.
        AdRequest adRequest = AdsHelper.getAdRequest(personalizedAds);
        mAdView.loadAd(adRequest);
    }

    /**
     * Turns the display width from pixels into density-independent units by dividing by density,
     * truncating the result; for example 1080 px at density 2.75 gives 392. The anchored adaptive
     * size is then chosen for that width in the current orientation.
     */
    private AdSize getAdSize()
    {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Runs on every resume. If the user has become premium since the banner loaded, the banner is
     * destroyed and its container hidden; otherwise it resumes after the pause in onPause.
     */
    public void refreshAd()
    {
        try
        {
            if ( mAdView != null )
            {
                if ( Globals.isPremiumUser(activity) )
                {
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                }
                else
                {
                    mAdView.resume();
                }
            }
        } catch (Exception e) {e.printStackTrace();}
    }


    public void createList(String keyword)
    {
        new LoadList(keyword).execute();
    }

    //Class to background loading data
    class LoadList extends AsyncTask<Long, String, String>
    {
        String keyword;

        public LoadList(String keyword)
        {
            this.keyword = keyword;
        }

        public LoadList()
        {
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            setProgressDialog(true);
        }

        @Override
        protected String doInBackground(Long...args)
        {
            try
            {
                // A new empty list; the shown one is left to the main thread.
                mListTemplates = new ArrayList<>();
                // After this, mListTemplates refers to whatever list the DAO returns. If the call
                // throws, it stays that empty list.
                mListTemplates = mTemplateDao.getAllEnabledTemplates(activity, mGroupId);

            }catch (Exception e) {e.printStackTrace();}

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A new adapter is built because doInBackground replaced the list object that the
            // previous adapter held.
            mAdapter = new ListTemplatesAdapter(activity, mListTemplates);
            lTemplates.setAdapter(mAdapter);
            refreshList();

            // With two or more entries only the picked templates are cleared, so sort mode stays
            // on after a move; with zero or one entry, or a null result, sort mode is turned off
            // too, since there is nothing to reorder.
            if ( mListTemplates != null && mListTemplates.size() > 1 )
                releaseSortingContextResources();
            else
                releaseSortingContext();

            setProgressDialog(false);
        }
    }

    /**
     * A single dialog instance is created on first use and reused, and it cannot be cancelled by
     * the user, so only setProgressDialog(false) or dismissProgressDialog closes it.
     */
    public void setProgressDialog(boolean show)
    {
        try
        {
            if ( show )
            {
                if ( pDialog == null )
                    pDialog = new ProgressDialog(activity);

                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }
            else
            {
                dismissProgressDialog();
            }
        }catch (Exception e){e.printStackTrace();}
    }

    public void dismissProgressDialog()
    {
        try
        {
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The dialog is closed when the screen stops, so a load that finishes later finds it
        // already closed.
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that, in sort mode, it only leaves sort mode instead of closing
        // the screen.
        if (keyCode== KeyEvent.KEYCODE_BACK)
        {
            onKeyDownAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction()
    {
        if ( sortingContext )
        {
            releaseSortingContext();
            refreshList();
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
        else
        {
            finish();
        }
    }

    private void initViews()
    {
        lTemplates = findViewById(R.id.lTemplates);
        tEmptyListTemplates = findViewById(R.id.tEmptyListTemplates);
        lEmptyListTemplates = findViewById(R.id.lEmptyListTemplates);

        lTemplates.setOnItemClickListener(this);
        lTemplates.setOnItemLongClickListener(this);
    }


    /**
     * Reloads when ListAppsActivity reports a change, for example after adding an entry, then
     * moves the signal on to this class's own flag. Adapter refresh and ad resume happen on every
     * resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if ( ListAppsActivity.dataChanged )
        {
            reloadList();
            ListAppsActivity.dataChanged = false;
            dataChanged = true;
        }
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();

        refreshAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_list_favorites, menu);
        return true;
    }

    /**
     * Every branch falls through to return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle mBundle = new Bundle();
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {// for manually adding home button function
            finish();
        }
        else if (itemId == R.id.add)
        {
            //Add new favorite
            mBundle.putSerializable(EXTRA_SELECTED_GROUP, mGroup);
            mBundle.putLong(EXTRA_SELECTED_GROUP_ID, mGroupId);
            mBundle.putString(EXTRA_SELECTED_GROUP_NAME, mGroupName);
            mBundle.putString(EXTRA_SELECTED_GROUP_COLOR, mGroupColor);
            // The add screen gets the current entry count (0 when the list is null) and the index
            // of the last entry, which getLastListIndex gives as 0 for an empty list.
            mBundle.putInt(EXTRA_LIST_SIZE, mListTemplates != null ?mListTemplates.size() : 0);
            mBundle.putLong(EXTRA_LIST_INDEX, getLastListIndex(mListTemplates));
            Globals.startGenericActivity(activity, mBundle, Intent.FLAG_ACTIVITY_NEW_TASK, ListAppsActivity.class);
        }
        else if (itemId == R.id.sort)
        {
            //Sort favorites
            if (mListTemplates != null && mListTemplates.size() > 1)
            {
                sortingContext = !sortingContext;

                if ( !sortingContext )
                    releaseSortingContextResources(); //Release selected templates when disabling sorting context
                else
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move, activity), activity);

                refreshList();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
            else
            {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, activity), activity);
            }

        }
        else if (itemId == R.id.refresh)
        {
            //Refresh Templates list
            reloadList();
        }
        else if (itemId == R.id.deleteAll)
        {
            //Disable all services in current group
            showDialogConfirmation(
                    new Runnable() {
                        @Override
                        public void run() {
                            disableAllServices();
                        }
                    },
                    res.getString(R.string.delete_all),
                    res.getString(R.string.delete_all_favorites_confirmation));
        }

        return false;
    }

    private void reloadList()
    {
        // The shared list is replaced by an empty one at once; the shown rows and the visible
        // empty or list state update only when the load finishes.
        mListTemplates = new ArrayList<>();
        createList(null);
    }

    /**
     * The count check stops a write when no entry in the group is enabled. Otherwise value 0 is
     * written to the status field of the group's templates, and the list is reloaded.
     */
    private void disableAllServices()
    {
        //Mark all services as disabled in database
        if (mTemplateDao.getEnabledTemplatesCount(mGroupId) == 0)
        {
            Toast.makeText(activity, res.getString(R.string.no_data), Toast.LENGTH_LONG).show();
            return;
        }

        mTemplateDao.updateAllTemplates(0, "status", mGroupId);

        Toast.makeText(activity, res.getString(R.string.favorites_deleted), Toast.LENGTH_LONG).show();

        reloadList();
        dataChanged = true;
    }

    public void startPremiumActivity(String pTitle, String pMessage)
    {
        //Start Premium Activity
        Bundle mBundle = new Bundle();
        mBundle.putString("PREMIUM_TITLE", pTitle);
        mBundle.putString("PREMIUM_MESSAGE", pMessage);
        Globals.startGenericActivity(activity,mBundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    /**
     * Only switches between the empty placeholder and the list view; callers that need changed
     * rows redrawn also call notifyDataSetChanged.
     */
    public void refreshList()
    {
        boolean emptyList = mListTemplates == null || mListTemplates.isEmpty();

        lEmptyListTemplates.setVisibility(emptyList ? View.VISIBLE : View.GONE);
        lTemplates.setVisibility(emptyList ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        //Change status for clicked Template
        Template clickedTemplate = mAdapter.getItem(position);
        // Toggles between the two status values: 1 becomes 0, and any other value becomes 1.
        int newStatus = (clickedTemplate.getStatus() == 1 ? 0 : 1);

        int enabledTemplatesCount = mTemplateDao.getEnabledTemplatesCount(mGroupId);
        // Non-premium users may have at most six enabled entries per group: with 6 already
        // enabled, enabling a seventh opens the premium screen, while with 5 it goes through.
        // Disabling always asks for confirmation first.
        if ( newStatus == 1 && !Globals.isPremiumUser(activity) && enabledTemplatesCount >= 6 )
        {
            startPremiumActivity(res.getString(R.string.unlimited_services), res.getString(R.string.unlimited_services_detail));
        }
        else if ( newStatus == 1 )
        {
            setPackageStatus(clickedTemplate, newStatus, res.getString(R.string.favorite_added_successfully));
        }
        else
        {
            showDialogConfirmation(
                    new Runnable() {
                        @Override
                        public void run() {
                            setPackageStatus(clickedTemplate, 0, res.getString(R.string.favorite_deleted_successfully));
                        }
                    },
                    res.getString(R.string.delete),
                    res.getString(R.string.delete_favorite_confirmation));
        }
    }

    private void setPackageStatus(Template pTemplate, int newStatus, String message)
    {
        // Writes the new status for this template in the current group, then reloads so the list
        // reflects the database.
        mTemplateDao.updateTemplate(newStatus, pTemplate.get_id(), "status", mGroupId);

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

        reloadList();
        dataChanged = true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        Template targetTemplate = mAdapter.getItem(position);
        Globals.openApp(activity, targetTemplate.getPackage_name());
        // Returning true consumes the long press, so the click handler does not also run.
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mAdView != null)
        {
            mAdView.pause();
        }
    }

    @Override
    public void releaseResources()
    {
        releaseSortingContext();

        try
        {
            // Wrapped because unregistering a receiver that is not registered throws, and the DAO
            // and ad still have to be released afterwards.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {e.printStackTrace();}

        mTemplateDao.close();

        if (mAdView != null)
        {
            mAdView.destroy();
        }
    }

    public void releaseSortingContextResources()
    {
        templateToMove = null;
        templateToReorder = null;
    }

    public void releaseSortingContext()
    {
        releaseSortingContextResources();
        sortingContext = false;
    }

    /**
     * The moved template takes the target's position, and the target takes the slot next to it
     * toward where the moved one came from. For example, moving position 2 onto position 5 gives
     * start 5 and end 4, and moving 5 onto 2 gives start 2 and end 3. Each other entry, in list
     * order, gets the value SortingHelper.getNewPosition returns for a running counter and the two
     * positions, and the counter then continues one past that value. Equal positions, a null
     * template or fewer than two entries return false without writing anything.
     */
    public boolean sortItems(Template movedTemplate, Template targetTemplate)
    {
        try
        {
            if (mListTemplates == null || mListTemplates.size() <= 1 || movedTemplate == null || targetTemplate == null )
                return false;

            long startPosition = targetTemplate.getPosition(); //Start with the index of the target app
            long endPosition = 0;
            if (movedTemplate.getPosition() < targetTemplate.getPosition()) //Moved item is higher in list, move down items between
                endPosition = targetTemplate.getPosition() - 1; //Move all items between moved and target position
            else if (movedTemplate.getPosition() > targetTemplate.getPosition()) //Moved item is lower in list, move up items between
                endPosition = targetTemplate.getPosition() + 1; //Move all items between moved and target position
            else //No place to move if moved item already is in this position
                return false;

            //Update positions of all the other items, skipping the moved and target slots
            long newPosition = 0;

            for (int i = 0; i < mListTemplates.size(); i++)
            {
                Template template = mListTemplates.get(i);

                if (template.get_id() == movedTemplate.get_id())
                    mTemplateDao.updateTemplate(startPosition, template.get_id(), "position", mGroupId);
                else if (template.get_id() == targetTemplate.get_id())
                    mTemplateDao.updateTemplate(endPosition, template.get_id(), "position", mGroupId);
                else
                {
                    newPosition = SortingHelper.getNewPosition(newPosition, startPosition, endPosition);
                    mTemplateDao.updateTemplate(newPosition, template.get_id(), "position", mGroupId);
                    newPosition++;
                }
            }

            return true;

        }catch (Exception e){e.printStackTrace();}
        return false;
    }

    /**
     * Both helpers read getIndex of the last element: with a last index of 7 this one returns 8
     * and getLastListIndex returns 7, and a null or empty list gives 0 from both.
     */
    public static long getNextListIndex(List<Template> items)
    {
        long index = 0;
        try
        {
            if ( items != null && items.size() > 0 )
                index = items.get(items.size() - 1).getIndex() + 1;
        }
        catch (Exception e){e.printStackTrace();}

        return index;
    }

    public static long getLastListIndex(List<Template> items)
    {
        long index = 0;
        try
        {
            if (items != null && items.size() > 0)
                index = items.get(items.size() - 1).getIndex();
        }
        catch (Exception e){e.printStackTrace();}

        return index;
    }

    //Class to Receive Intent for broadcast calls from another Activities
    private class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // A broadcast without an action makes the switch throw, and the catch below
                // absorbs it.
                switch (intent.getAction())
                {
                    case "com.belrorio.appdrawerplus.TEMPLATE_TO_MOVE_SELECTED":

                        // Only redraws the rows so the picked entry shows, then asks the user for
                        // the target.
                        refreshList();
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();

                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);
                        break;

                    case "com.belrorio.appdrawerplus.TEMPLATES_SORTING_CHANGED": //Set new order to apps

                        // Applies the move using the static templates. After a success the picks
                        // are cleared and the list reloaded, and sort mode stays on; after a
                        // failure both picks are kept.
                        if (sortItems(templateToMove, templateToReorder))
                        {
                            releaseSortingContextResources();
                            reloadList();
                            dataChanged = true;
                        }
                        else
                        {
                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                        }
                        break;
                }

            } catch (Exception e) {e.printStackTrace();}
        }
    }

    /**
     * The runnable runs only on the positive button and may be null; the neutral button just
     * closes the dialog.
     */
    private void showDialogConfirmation(Runnable runnable, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( runnable != null )
                            runnable.run();

                        dialog.dismiss();
                    }
                });

        builder.setNeutralButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}
