/*
 * Shows installed apps as Template records for one group and lets the user switch each one's
 * stored status for that group, with text search, autocomplete suggestions and, for non-premium
 * users, an adaptive banner ad. Every list load goes through the LoadList task: it either filters
 * the cached mFullList or reads from TemplateDAO, then builds a new ListAppsAdapter on the main
 * thread and updates the empty-state views. mFullList, mListTemplates and dataChanged are static,
 * so they outlive this activity instance. A status change writes to the DAO first, then updates
 * the in-memory Template and refreshes the adapter.
 */
package com.belrorio.appdrawerplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.appdrawerplus.adapter.ListAppsAdapter;
import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.dao.TemplateDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.model.Template;
import com.belrorio.appdrawerplus.util.AdsHelper;
import com.belrorio.appdrawerplus.util.Globals;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ListAppsActivity extends AppCompatActivity implements ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener
{
    public static final String TAG = "ListAppsActivity";
    private Activity activity;
    private ListAppsAdapter mAdapter;
    /**
     * Cache of every template from the last DAO load, shared by all instances. Search filtering
     * and suggestions read only from it, and an empty cache makes the next LoadList read from the
     * DAO.
     */
    public static List<Template> mFullList = new ArrayList<>();
    /**
     * List shown by the adapter. LoadList swaps in a new list object instead of changing the old
     * one, so the adapter has to be rebuilt after each load.
     */
    public static List<Template> mListTemplates = new ArrayList<>();
    private AutoCompleteTextView eSetText;
    private ArrayAdapter<String> mAppNamesAdapter;
    private ImageButton bCancelText;
    private ImageButton bSearchApp;
    private TextView tEmptyListTemplates;
    private View lEmptyListTemplates;
    private TemplateDAO mTemplateDao;
    private GroupDAO mGroupDao;
    /**
     * Set to true whenever stored template data changes or is reloaded. This class never sets it
     * back to false.
     */
    public static boolean dataChanged = false;
    private ProgressDialog pDialog;
    Resources res;
    private Toolbar tTopBar;
    private Group mGroup = null;
    /**
     * Stays -1 unless the launching intent supplies a group id. It is passed to every per-group
     * DAO call.
     */
    private long mGroupId = -1L;
    private String mGroupName = "";
    private String mGroupColor = "blue";

    PackageManager pm = null;
    ApplicationInfo applicationInfo = null;
    /**
     * Position counter for newly enabled templates. It starts at the intent's "extra_list_index"
     * (default 0) and only goes up.
     */
    private long mListIndex;

    /**
     * True while the shown list is unfiltered. It is set to true in onPreExecute and to false only
     * after a search with text, which lets the back key first clear a search and then close the
     * screen.
     */
    private boolean fullList = true;
    /**
     * True until the first LoadList finishes. While true, the unfiltered load reads from the DAO
     * even if mFullList still holds data from an earlier instance.
     */
    private boolean init = true;
    private ListView lTemplates;

    /**
     * Banner Ad
     */
    private FrameLayout adContainerView;
    private AdView mAdView;

    /**
     * Sets up the toolbar and views, reads the group extras, starts the first unfiltered load and
     * then starts ads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_apps);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();

        pm = getPackageManager();
        initViews();

        // This adapter only fills the list until the first LoadList finishes, because
        // onPostExecute replaces it with one built from the loaded list.
        mAdapter = new ListAppsAdapter(activity, mListTemplates, mGroupDao, mGroupId);
        lTemplates.setAdapter(mAdapter);

        mTemplateDao = new TemplateDAO(this);
        mGroupDao = new GroupDAO(this);

        // Missing extras leave the defaults: no group, id -1, an empty title and the colour
        // "blue".
        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        if (bundle != null)
        {
            mListIndex = bundle.getLong("extra_list_index", 0);

            mGroup = (Group) i.getSerializableExtra("extra_key_selected_group");
            mGroupId = bundle.getLong("extra_key_selected_group_id", -1L);
            mGroupName = bundle.getString("extra_key_selected_group_name", "");
            mGroupColor = bundle.getString("extra_key_selected_group_color", "blue");
        }

        activity.setTitle(mGroupName);
        // Pass null search and fullListLoad false, so the first load reuses stored templates when
        // the DAO reports them unchanged.
        createList(null, false);

        initAds(AdsHelper.isPersonalizedAds(activity));
    }

    /**
     * Initialize Ads
     * @param isPersonalized
     */
    public void initAds(final boolean isPersonalized)
    {
        // Premium users get no ads. adContainerView stays untouched and mAdView stays null, which
        // also makes refreshAd and onPause do nothing.
        if (Globals.isPremiumUser(activity))
            return;

        try
        {
            // Initialize the Google Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener()
            {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus)
                {
                }
            });

            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(View.VISIBLE);

            // Load the banner once the container view has been laid out.
            adContainerView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    loadBanner(isPersonalized);
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Load Banner
     * @param isPersonalized
     */
    private void loadBanner(boolean isPersonalized)
    {
        // Initialize banner ads
        mAdView = new AdView(this);
        // Each call builds a fresh AdView and removes any earlier view from the container, so the
        // container never holds two banners.
        mAdView.setAdUnitId(res.getString(R.string.ads_apps_banner_id));

        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        AdSize adSize = getAdSize();

        mAdView.setAdSize(adSize);

        // Start loading the ad in the background.
        mAdView.loadAd(AdsHelper.getAdRequest(isPersonalized));
    }

    /**
     * Determine the adaptive banner height and width
     * @return
     */
    private AdSize getAdSize()
    {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converts the screen width from pixels to density-independent units for the adaptive
        // size. For example, 1080 px at density 2.625 gives (int) 411.43 = 411.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Refresh Ad
     */
    public void refreshAd()
    {
        try
        {
            if (mAdView != null)
            {
                // Checked on every resume, so a user who became premium while away loses the
                // banner: it is destroyed, set to null and its container hidden. Otherwise the
                // paused banner resumes.
                if (Globals.isPremiumUser(activity))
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
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setEmptyListText()
    {
        // fullList is true after every unfiltered load and after a search that finds no cached
        // data. The text is only visible while the empty-state layout is shown by refreshList.
        String msg = fullList ? res.getString(R.string.no_results) : res.getString(R.string.no_info_meets_search_criteria);

        tEmptyListTemplates.setText(msg);
    }

    public void createList(String search, boolean fullListLoad)
    {
        // Each call starts a new task and never cancels an earlier one. Several loads can
        // therefore run at once, and the last one to finish decides what is shown.
        new LoadList(search, fullListLoad).execute();
    }

    @Override
    public void onClick(View view)
    {
        String value = eSetText.getText().toString();

        switch (view.getId())
        {
            case R.id.bCancelText:

                // The cancel button works in two steps: the first tap only clears the text, and a
                // tap on empty text reloads the unfiltered list and hides the keyboard.
                if (Globals.isValidValue(value))
                {
                    eSetText.setText("");
                }
                else
                {
                    createList(null, false);
                    Globals.hideKeyboard(activity, eSetText);
                }

                break;

            case R.id.bSearchApp:

                // With text, the search filters the cached list. Without text, it only focuses the
                // field and opens the keyboard.
                if (Globals.isValidValue(value))
                {
                    createList(value, false);
                }
                else
                {
                    eSetText.requestFocus();
                    Globals.showKeyboard(activity, eSetText);
                }

                break;
        }
    }

    public void setProgressDialog(boolean show)
    {
        try
        {
            if (show)
            {
                // One dialog instance is kept and shown again for later loads instead of making a
                // new one each time.
                if (pDialog == null)
                {
                    pDialog = new ProgressDialog(activity);
                }

                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }
            else
            {
                dismissProgressDialog();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void dismissProgressDialog()
    {
        try
        {
            // The isShowing check lets onStop, onPostExecute and repeated calls all dismiss safely
            // without re-dismissing a closed dialog.
            if (pDialog != null && pDialog.isShowing())
            {
                pDialog.dismiss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onKeyDownAction();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction()
    {
        // On a filtered list, back restores the full list and clears the search text. Only a back
        // press on the unfiltered list closes the activity.
        if (!fullList)
        {
            createList(null, false);
            eSetText.setText("");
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

        bCancelText = findViewById(R.id.bCancelText);
        bCancelText.setOnClickListener(this);

        bSearchApp = findViewById(R.id.bSearchApp);
        bSearchApp.setOnClickListener(this);

        eSetText = findViewById(R.id.eSetText);
        eSetText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Suggestions are rebuilt on each text change, and nothing is replaced when the
                // text or the match set fails Globals.isValidValue, so the previous suggestions
                // adapter stays attached.
                if (!Globals.isValidValue(s.toString()))
                    return;

                String data[] = getAllPackageNamesSuggestions(s.toString());

                if (!Globals.isValidValue(data))
                    return;

                mAppNamesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, data);
                mAppNamesAdapter.notifyDataSetChanged();
                eSetText.setAdapter(mAppNamesAdapter);
            }
        });

        eSetText.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Picking a suggestion puts it into the field, and the field's whole text is then used
            // as the search filter.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String search = null;
                try
                {
                    search = eSetText.getText().toString();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                createList(search, false);
            }
        });
    }

    /**
     * Case-insensitive substring match of the search against each cached app name, using the
     * default locale. It returns null when the cache is empty or nothing matches, and otherwise
     * returns the matching names.
     */
    public String[] getAllPackageNamesSuggestions(String search)
    {
        if (!Globals.isValidValue(mFullList))
            return null;

        List<String> listData = new ArrayList<>();
        search = search.toLowerCase(Locale.getDefault());

        for (Template template : mFullList)
        {
            String appName = template.getApp_name();

            String tempAppName = appName.toLowerCase(Locale.getDefault());
            if (tempAppName.contains(search))
            {
                listData.add(appName);
            }
        }

        if (!Globals.isValidValue(listData))
            return null;

        // Auto add unique entries
        Set<String> hs = new HashSet<>();
        hs.addAll(listData);
        // Two cached templates named the same give a single suggestion. The array order comes from
        // the HashSet, not from mFullList.
        String[] arrayList = new String[hs.size()];

        arrayList = hs.toArray(arrayList);

        return arrayList;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Redraws rows in case Template objects changed while the activity was in the background.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();

        /**
         * Refresh Ad
         */
        refreshAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_apps, menu);
        return true;
    }

    /**
     * Manage Menu Actions
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            // reloadList(true) makes the task call refreshInstalledApplications rather than trying
            // the unchanged-data path.
            case R.id.refresh:
                reloadList(true);
                dataChanged = true;
                break;

            case R.id.disableAll:
                showDialogConfirmation(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        disableAllServices();
                    }
                }, res.getString(R.string.disable_all), res.getString(R.string.disable_all_services_confirmation));
                break;
        }

        // Always returns false, even for handled items.
        return false;
    }

    private void reloadList(boolean fullListLoad)
    {
        // Emptying the cache forces LoadList to read from the DAO again instead of copying
        // mFullList. The shown rows stay until the load replaces the adapter.
        mFullList.clear();
        // A new empty list object, so the adapter keeps its current rows until onPostExecute
        // installs the loaded list.
        mListTemplates = new ArrayList<>();

        eSetText.setText("");
        Globals.hideKeyboard(activity, eSetText);

        createList(null, fullListLoad);
    }

    private void disableAllServices()
    {
        // If no template is enabled, only a toast is shown; nothing is written and the list is not
        // reloaded.
        if (mTemplateDao.getEnabledTemplatesCount() == 0)
        {
            Toast.makeText(activity, res.getString(R.string.no_data), Toast.LENGTH_LONG).show();
            return;
        }

        // Writes status 0 to every template, then reloads from the DAO so the rows show the stored
        // values.
        mTemplateDao.updateAllTemplates(0, "status");
        Toast.makeText(activity, res.getString(R.string.services_disabled), Toast.LENGTH_LONG).show();
        reloadList(false);

        dataChanged = true;
    }

    /**
     * Start Premium Activity
     *
     * @param title
     * @param message
     */
    public void startPremiumActivity(String title, String message)
    {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    public void refreshList()
    {
        boolean isEmptyList = mListTemplates == null || mListTemplates.isEmpty();
        lEmptyListTemplates.setVisibility(isEmptyList ? View.VISIBLE : View.GONE);
        lTemplates.setVisibility(isEmptyList ? View.GONE : View.VISIBLE);

        setEmptyListText();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final Template clickedTemplate = mAdapter.getItem(position);
        final int newStatus = clickedTemplate.getStatus() == 1 ? 0 : 1;

        // For example, with 6 templates already enabled in this group, tapping a disabled one
        // gives newStatus 1 and 6 >= 6, so a non-premium user is sent to the premium screen and
        // nothing is written. Disabling always asks for confirmation first.
        int currentCount = mTemplateDao.getEnabledTemplatesCount(mGroupId);

        // Free users can enable at most 6 services
        if (newStatus == 1 && !Globals.isPremiumUser(activity) && currentCount >= 6)
        {
            startPremiumActivity(res.getString(R.string.unlimited_services), res.getString(R.string.unlimited_services_detail));
        }
        else if (newStatus == 1)
        {
            setPackageStatus(clickedTemplate, newStatus, res.getString(R.string.favorite_added_successfully));
        }
        else
        {
            showDialogConfirmation(new Runnable()
            {
                @Override
                public void run()
                {
                    setPackageStatus(clickedTemplate, 0, res.getString(R.string.favorite_deleted_successfully));
                }
            }, res.getString(R.string.delete), res.getString(R.string.delete_favorite_confirmation));
        }
    }

    /**
     * Set the package status and remove it or add it
     * @param template
     * @param newStatus
     */
    private void setPackageStatus(Template template, int newStatus, String message)
    {
        // The DAO is written before the in-memory Template changes, so a failing DAO call leaves
        // the shown state unchanged.
        mTemplateDao.updateTemplate(newStatus, template.get_id(),"status", mGroupId);
        template.setStatus(newStatus);

        // Only enabling advances the counter and links the template to the group from the intent.
        // Disabling keeps the template's group and stores the current counter as its position.
        if (newStatus == 1)
        {
            mListIndex++;
            template.setGroup(mGroup);
        }

        // For example, starting with extra_list_index 3, the first template enabled gets position
        // 4 and the next gets 5.
        mTemplateDao.updateTemplate(mListIndex,template.get_id(),"position", mGroupId);
        template.setIndex(mListIndex);


        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();

        dataChanged = true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        Template template = mAdapter.getItem(position);

        // Long press launches the app by package name instead of toggling it. Returning true
        // consumes the event, so onItemClick does not fire as well.
        Globals.openApp(activity, template.getPackage_name());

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
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void releaseResources()
    {
        // Called from onDestroy. Closing the DAOs here means no load or status change may run
        // after this point.
        mTemplateDao.close();

        mGroupDao.close();

        if (mAdView != null)
            mAdView.destroy();
    }

    private void showDialogConfirmation(final Runnable action, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        // The action runs before the dialog closes. The neutral "no" button and closing the dialog
        // in other ways both skip it.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (action != null)
                    action.run();

                dialog.dismiss();
            }
        });

        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Async Task for the list
     */
    class LoadList extends AsyncTask<Long, String, String>
    {
        /**
         * Null or text that fails Globals.isValidValue means an unfiltered load. It is lowercased
         * in place before matching.
         */
        String search;
        boolean fullListLoad = false;

        public LoadList()
        {
        }

        public LoadList(String search, boolean fullListLoad)
        {
            this.search = search;
            this.fullListLoad = fullListLoad;
        }

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // fullList is reset here on the main thread, so a search that returns early keeps it
            // true.
            fullList = true;
            setProgressDialog(true);
        }

        /**
         * Load the installed apps list, filtered by the search text if given
         */
        @Override
        protected String doInBackground(Long... args)
        {
            try
            {
                if (Globals.isValidValue(search))
                {
                    // With an empty cache, the search returns without touching mListTemplates, so
                    // onPostExecute shows the previous list again.
                    if (!Globals.isValidValue(mFullList))
                        return null;

                    List<Template> listData = new ArrayList<>();
                    search = search.toLowerCase(Locale.getDefault());

                    for (int i = 0; i < mFullList.size(); i++)
                    {
                        if (isCancelled())
                        {
                            return null;
                        }
                        else
                        {
                            String appName = mFullList.get(i).getApp_name();

                            String tempAppName = appName.toLowerCase(Locale.getDefault());
                            if (tempAppName.contains(search))
                            {
                                listData.add(mFullList.get(i));
                            }
                        }
                    }

                    // A new list object, which is why onPostExecute builds a new adapter. The shown
                    // list is left as it is, since only the main thread may change it.
                    mListTemplates = new ArrayList<>();
                    mListTemplates.addAll(listData);
                    listData.clear();

                    // Marks the shown list as filtered, even when no name matched.
                    fullList = false;
                }
                else
                {
                    // A new empty list; the shown one is left to the main thread.
                    mListTemplates = new ArrayList<>();

                    // The DAO is read on the first load or when the cache is empty, for example
                    // after reloadList. Otherwise a copy of the cache is shown.
                    if (init || !Globals.isValidValue(mFullList))
                    {
                        if (fullListLoad)
                        {
                            mListTemplates = mTemplateDao.refreshInstalledApplications(activity);
                        }
                        else
                        {
                            // A null result means the stored templates are not used, so the
                            // installed applications are refreshed and dataChanged is set.
                            List<Template> unchangedList = mTemplateDao.getAllTemplatesIfUnchanged(activity);

                            if (unchangedList == null)
                            {
                                mListTemplates = mTemplateDao.refreshInstalledApplications(activity);
                                dataChanged = true;
                            }
                            else
                            {
                                mListTemplates = unchangedList;
                            }
                        }

                        // Save Full List
                        mFullList.clear();
                        // The cache becomes a separate copy, so later changes to the shown list's
                        // membership do not change mFullList. Both lists still share the same
                        // Template objects.
                        mFullList = new ArrayList<>(mListTemplates);
                    }
                    else
                    {
                        // A copy of the cache, so the adapter never holds the cache object itself.
                        mListTemplates = new ArrayList<>(mFullList);
                    }

                    fullList = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String result)
        {
            // Disable the init state
            // init state will be affecting when Full List is loaded so that the data can be inserted
            init = false;

            // A new adapter is needed because doInBackground replaced mListTemplates with a new
            // list object that the old adapter does not reference.
            mAdapter = new ListAppsAdapter(activity, mListTemplates, mGroupDao, mGroupId);
            lTemplates.setAdapter(mAdapter);

            refreshList();

            setProgressDialog(false);
        }
    }
}
