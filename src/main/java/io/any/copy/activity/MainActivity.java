/*
 * Drives the app's main notes screen. It obtains an account token through AccountManager. Once an
 * account is ready, it enables periodic sync for the note provider, checks the backend session and
 * loads notes through a loader into tabbed pages. Control flows from onCreate to fetchAuthToken,
 * then onAccountReady, then loadAccountData (directly or after updateCredentials), then loader 5,
 * and finally handleNotesLoaded, which fills the shared items list the pager adapter reads. Page
 * fragments are looked up on demand by position and receive drawer, tab and back-navigation
 * signals. Alongside this, it shows sync progress events while resumed and handles app invitations
 * through a Play services client connected between onStart and onStop.
 */
package io.any.copy.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import any.copy.io.R;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.parse.ParseAnalytics;
import com.parse.ParseUser;

import io.any.copy.entity.LocalNote;
import io.any.copy.entity.SyncProgressEvent;
import io.any.copy.service.AnyCopyService;
import io.any.copy.view.SlidingTabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppBootstrap;
import unnamed.AppPreferences;
import unnamed.AppState;
import unnamed.AppUtil;
import unnamed.BackupScheduler;
import unnamed.CrashReporter;
import unnamed.EventTracker;
import unnamed.FragmentProvider;
import unnamed.IntentNavigator;
import unnamed.Logger;
import unnamed.MessageBuilder;
import unnamed.NoteFragmentCallback;
import unnamed.NoteListFragment;
import unnamed.NotesLoader;
import unnamed.NotesPagerAdapter;
import unnamed.PageItem;
import unnamed.PasscodeManager;
import unnamed.RateDialogHelper;
import unnamed.ToastHelper;

/**
 * Implements the loader, pager, Play services connection and note-fragment callbacks itself, so
 * all of those callbacks share the fields below.
 */
public class MainActivity extends BaseWithoutHomeButtonLogicActivity
        implements LoaderManager.LoaderCallbacks<List<LocalNote>>, ViewPager.OnPageChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NoteFragmentCallback {

    private static final String TAG = "MainActivity";
    /**
     * Token type passed to both getAuthTokenByFeatures and updateCredentials, so both requests ask
     * for the same kind of token.
     */
    private static final String AUTH_TOKEN_TYPE = "Full access";
    /**
     * Request code for the invitation screen; onActivityResult branches on it.
     */
    private static final int REQUEST_CODE_INVITE = 13310;

    private AccountManager accountManager;
    /**
     * Set from the AccountManager result, compared with the backend session token in
     * onAccountReady and invalidated in refreshAuthToken.
     */
    private String authToken = null;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Backing list handed once to the pager adapter in setupViewPager; populatePages clears and
     * refills it in place rather than replacing it.
     */
    private List<PageItem> items = new ArrayList<>();
    /**
     * Null until the token request succeeds; the drawer callbacks and isLoggedIn treat a non-null
     * value as an account being present.
     */
    private Account account;
    private PagerAdapter pagerAdapter;
    /**
     * True until the first notes load finishes and trackFirstOpen clears it; onResume passes its
     * negation to handleResume.
     */
    private boolean firstLaunch = true;
    /**
     * Set at the end of each onResume and not cleared in this class; handleNotesLoaded checks the
     * passcode only once it is true.
     */
    private boolean resumed = false;
    private View emptyView;
    /**
     * Set once notes have loaded; onBackPressed leaves a folder only after that.
     */
    private boolean initialized;
    /**
     * Tab to select after each load; comes from the tab_index extra and follows the user's page
     * selection.
     */
    private int tabIndex = 0;
    /**
     * Position whose fragment receives drawer, back-navigation and folder calls.
     */
    private int currentPage;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private ActionBarDrawerToggle drawerToggle;
    private GoogleApiClient apiClient;
    private BroadcastReceiver inviteReceiver = null;
    /**
     * Holds one invitation intent that arrived while the API client was disconnected, for
     * onConnected to convert.
     */
    private Intent cachedInvitationIntent;

    /**
     * While false, every notes load ends with a manual sync request.
     */
    private boolean suppressPrompt = false;

    /**
     * Order matters here. The tab index and API client are set up before handleInvite, because
     * processInvite calls handleInviteIntent, which reads apiClient. The layout is set before
     * setupDrawer and before the token request, whose result eventually leads to view lookups.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppBootstrap.init(this, new CrashReporter());
        updateTabFromIntent(getIntent());
        buildApiClient();
        handleInvite(savedInstanceState);

        setContentView(R.layout.main_activity);
        emptyView = findViewById(R.id.empty_view);

        setupDrawer();

        accountManager = AccountManager.get(this);

        // The action bar stays hidden until handleNotesLoaded shows it, so no actions are offered
        // before notes exist.
        getActionBar().hide();
        fetchAuthToken();

        showRateDialog();
    }

    /**
     * Only configures the rating helper; the prompt itself happens in onStart through
     * startRatePrompt, when AppState allows it.
     */
    private void showRateDialog() {
        final int sessionCountNeeded = 30;
        final int backgroundTime = 80;
        final RateDialogHelper.Builder builder = new RateDialogHelper.Builder(sessionCountNeeded, backgroundTime);
        builder.setTitle(R.string.rate_us);
        builder.setMessage(R.string.rate_us_detail);
        RateDialogHelper.init(builder);
    }

    /**
     * Returns true only when the intent carries tab_index with a value different from the current
     * tab. For example, tabIndex 0 and extra 2 returns true and sets tabIndex to 2. A missing
     * extra returns false and leaves tabIndex as it was.
     */
    private boolean updateTabFromIntent(final Intent intent) {
        boolean changed = false;
        if (intent != null && intent.hasExtra("tab_index")) {
            final int newIndex = getTabIndexExtra(intent);
            if (newIndex != tabIndex) {
                changed = true;
            }
            tabIndex = newIndex;
        }
        return changed;
    }

    private int getTabIndexExtra(final Intent intent) {
        return intent.getIntExtra("tab_index", 0);
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.left_drawer);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setHomeButtonEnabled(true);

        // Both drawer callbacks do page work only when an account exists; without one, opening or
        // closing the drawer retries the token request instead.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
                R.string.app_name, R.string.app_name ) {

            @Override
            public void onDrawerClosed(View view) {
                if (account != null) {
                    notifyDrawerState(false);
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                } else {
                    fetchAuthToken();
                }

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (account != null) {
                    notifyDrawerState(true);
                    invalidateOptionsMenu();
                } else {
                    fetchAuthToken();
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Puts the current page's fragment into batch mode while the drawer is open and takes it out
     * when closed; nothing happens if that fragment has not been created.
     */
    private void notifyDrawerState(final boolean open) {
        if (getPageFragment(currentPage) != null) {
            getPageFragment(currentPage).setBatchMode(open);
        }
    }

    /**
     * Called when a page enters or leaves a folder. Inside a folder, the drawer indicator is
     * replaced by a back arrow and the title becomes the folder name; outside, the app name and
     * drawer icon return.
     */
    @Override
    public void setBackNavigation(final boolean inChildFolder, final String folderName) {
        invalidateOptionsMenu();
        if (inChildFolder) {
            setTitle(folderName);
            drawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_back);
            drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
            setTitle(R.string.app_name);
            drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer);
        }
    }

    @Override
    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Restarts the loader of each page fragment that exists; positions without a created fragment
     * are skipped.
     */
    @Override
    public void refreshPages() {
        for (int i=0; i<items.size(); i++) {
            if (getPageFragment(i) != null) {
                getPageFragment(i).restartLoader();
            }
        }
    }

    /**
     * Dispatches drawer row clicks by view id; unknown ids are ignored.
     */
    public void onDrawerItemClick(final View view) {
        switch (view.getId()) {
            case R.id.account:
                openAccount();
                break;
            case R.id.settings:
                openSettings();
                break;
            case R.id.premium:
                openPremium();
                break;
            case R.id.security:
                openSecurity();
                break;
            case R.id.invite:
                sendInvitation();
                break;
            case R.id.good_news:
                showGoodNewsDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The dialog is not cancelable, so only its OK button closes it.
     */
    private void showGoodNewsDialog() {
        final TextView view = (TextView) getLayoutInflater().inflate(R.layout.good_news_textview, null);
        new AlertDialog.Builder(this).setTitle(R.string.good_news)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(view)
                .show();
    }

    private void openSecurity() {
        startActivity(new Intent(this, SecurityActivity.class));
    }

    private void openSettings() {
        final Intent intent = new Intent(this, AnyCopyPreferenceActivity.class);
        // Started for a result so onActivityResult can react to the code this screen returns.
        startActivityForResult(intent, 1098);
    }
    protected void openPremium() {
        startActivity(new Intent(this, PremiumActivity.class));
    }

    private void openAccount() {
        IntentNavigator.openAccountSettings(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Runs once per activity instance, on the first notes load: it reports the app open, runs the
     * hook, clears the flag and refreshes the premium row.
     */
    private void trackFirstOpen() {
        if (firstLaunch) {
            // Track the first app open for analytics
            ParseAnalytics.trackAppOpenedInBackground(getIntent());
            onFirstOpenHook();
            firstLaunch = false;
            updatePremiumButton();
        }
    }

    /**
     * The premium row is visible only when AppUtil reports the Play channel and the passcode
     * manager's exit-request flag is false.
     */
    private void updatePremiumButton() {
        final boolean hasAD = AppUtil.isGooglePlayChannel();
        final boolean active = PasscodeManager.getInstance().getExitRequested();
        findViewById(R.id.premium).setVisibility(hasAD && !active ? View.VISIBLE : View.GONE);
    }

    private void onFirstOpenHook() {}

    /**
     * The invite receiver and API client connection start here and are released in onStop, so both
     * live only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (AppState.isShowRate()) {
            startRatePrompt();
        }

        registerInviteReceiver();

        connectApiClient();
    }

    /**
     * The prompt check runs before the new session is recorded.
     */
    private void startRatePrompt() {
        RateDialogHelper.promptRateIfNeeded(this);
        RateDialogHelper.recordSessionStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * handleResume gets true on every resume after the first notes load, because firstLaunch is
     * cleared there; resumed is set only after super.onResume.
     */
    @Override
    protected void onResume() {
        Logger.logVerbose(TAG, ":::onResume: begin");
        checkAccountOnResume();
        handleResume(!firstLaunch);
        updatePremiumButton();
        super.onResume();
        resumed = true;
        Logger.logVerbose(TAG, ":::onResume: finished");

    }

    /**
     * With an account and no sync running, the progress bar is ended and the subtitle is cleared
     * unless a folder is open, so progress left from a finished sync disappears.
     */
    private void checkAccountOnResume() {
        // Registered on every resume, so sync progress also reaches a screen whose account
        // arrives after this resume.
        de.greenrobot.event.EventBus.getDefault().register(this);
        if (isLoggedIn()) {
            if (account != null && !BackupScheduler.isSyncActive()) {
                setProgress(Window.PROGRESS_END);
                if (!canNavigateBack()) {
                    getActionBar().setSubtitle(null);
                }
            }
        } else if (!firstLaunch) {
            // On the first launch the token request from onCreate is still pending.
            fetchAuthToken();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This matches the registration in onResume.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    /**
     * The progress feature is requested so setProgress can draw sync progress in the window.
     */
    @Override
    protected void requestWindowFeatures() {
        requestWindowFeature(Window.FEATURE_PROGRESS);
    }

    /**
     * Asks AccountManager for a token of the app's account type, with this activity as host so the
     * user can pick or add an account. On success, the token and account are stored and
     * onAccountReady runs. Cancellation or an authenticator or I/O failure closes the activity.
     */
    private void fetchAuthToken() {
        accountManager.getAuthTokenByFeatures("any.copy.io", AUTH_TOKEN_TYPE, null, this, null, null,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle bundle = null;
                        try {
                            bundle = future.getResult();
                            authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                            // A null token leaves account unset, so later drawer events and
                            // resumes request a token again.
                            if (authToken != null) {
                                String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                                account = new Account(name, "any.copy.io");
                                onAccountReady();
                            } else {
                                Logger.logVerbose(TAG, ":::checkAccount:authToken is null, which should never happen");
                            }
                        } catch (OperationCanceledException e) {
                            Logger.logVerbose(TAG, ":::run:OperationCanceledException");
                            finish();
                        } catch (AuthenticatorException e) {
                            Logger.logVerbose(TAG, ":::run:AuthenticatorException");
                            e.printStackTrace();
                            finish();
                        } catch (IOException e) {
                            Logger.logVerbose(TAG, ":::run:IOException");
                            finish();
                        }
                    }
                }, null);
    }

    /**
     * Enables automatic sync for the note provider and adds a periodic sync every 3600 seconds. If
     * the backend's current user has a session token equal to the account token, notes load at
     * once. Otherwise credentials are refreshed first, and the load follows from
     * updateCredentials. The tutorial opens once, tracked by a preference flag.
     */
    private void onAccountReady() {
        startSyncService();
        PasscodeManager.getInstance().setAccount(account);
        ContentResolver.setIsSyncable(account, "any.copy.io.note.provider", 1);
        ContentResolver.setSyncAutomatically(account, "any.copy.io.note.provider", true);
        ContentResolver.addPeriodicSync(account,
                "any.copy.io.note.provider", new Bundle(), 3600L);
        if (ParseUser.getCurrentUser() != null
                && TextUtils.equals(authToken, ParseUser.getCurrentUser().getSessionToken())) {
            loadAccountData();
        } else {
            updateCredentials();
        }

        if (!AppPreferences.getInstance().isTutorialShown()) {
            openTutorial();
            AppPreferences.getInstance().markTutorialShown();
        }
    }

    private void startSyncService() {
        // Counts each start in preferences before starting the background service.
        AppPreferences.getInstance().incrementStartedTime();
        startService(new Intent(this, AnyCopyService.class));
    }

    private void openTutorial() {
        startActivity(new Intent(this, TutorialActivity.class));
    }

    @Override
    public boolean isLoggedIn() {
        // Either an account or an existing backend user counts as logged in, so a cached backend
        // user alone is enough.
        return account != null || ParseUser.getCurrentUser() != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void refreshAuthToken() {
        // Invalidating the cached token first makes the credential update issue a new token
        // instead of returning the old one.
        accountManager.invalidateAuthToken("any.copy.io", authToken);
        updateCredentials();
    }

    /**
     * The future's getResult blocks, so it is read on a new thread. Loading then moves back to the
     * UI thread, because it touches views and the loader manager. Any failure closes the activity.
     */
    private void updateCredentials() {
        final AccountManagerFuture<Bundle> future
                = accountManager.updateCredentials(account, AUTH_TOKEN_TYPE, null, this, null, null);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final Bundle result = future.getResult();
                    authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                    Logger.logInfo(TAG, ":::run:authToken updated");
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            loadAccountData();
                        }
                    });
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                    Logger.logInfo(TAG, ":::updateCredentials:AuthenticatorException");
                    finish();
                } catch (OperationCanceledException e) {
                    Logger.logInfo(TAG, ":::updateCredentials:OperationCanceledException");
                    finish();
                } catch (IOException e) {
                    Logger.logInfo(TAG, ":::updateCredentials:IOException");
                    finish();
                }
            }
        }).start();
    }

    private void loadAccountData() {
        // Pager views are set up first because the loader's result populates them.
        setupViewPager();
        startNotesLoader();
    }

    /**
     * Marks the screen ready for folder back-navigation and shows the one-account error once; the
     * extra is removed so a later load does not show it again.
     */
    private void onNotesReady() {
        initialized = true;
        AppUtil.syncInstallation();
        if (getIntent().getBooleanExtra("ERROR_ONE_ACCOUNT_ALLOWED", false)) {
            getIntent().removeExtra("ERROR_ONE_ACCOUNT_ALLOWED");
            showOneAccountAllowed();
        }
    }

    private void showOneAccountAllowed() {
        showMessageDialogWithOptionalFinish(0, R.string.one_account_allowed);
    }

    /**
     * The adapter is created over the shared items list but attached to the pager only in
     * populatePages, after the list has data.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        pagerAdapter = new NotesPagerAdapter(getFragmentManager(), items);

        // default limit is 1
        viewPager.setOffscreenPageLimit(2);

        // The tab strip forwards page changes to this activity's onPageSelected.
        tabLayout.setOnPageChangeListener(this);
    }

    private void startNotesLoader() {
        initNotesLoader();
    }

    private void initNotesLoader() {
        // Loader id 5 is also used by onActivityResult to force a reload; initLoader reuses an
        // existing loader with this id instead of creating a new one.
        getLoaderManager().initLoader(5, null, this);
    }

    /**
     * callback for SyncProgressEvent
      * @param event the event object
     */
    public void onEventMainThread(SyncProgressEvent event) {
        setProgress(event.getProgress());
        // Equal current and total means the sync is done, so the subtitle is cleared. Otherwise a
        // positive total fills the sync_progress template, for example current 3 and total 10. A
        // zero total with a nonzero current leaves the subtitle unchanged.
        if (event.getCurrent() == event.getTotalCount()) {
            getActionBar().setSubtitle(null);
        } else if (event.getTotalCount() > 0) {
            getActionBar().setSubtitle(
                    MessageBuilder
                            .from(getResources().getString(R.string.sync_progress))
                            .put("current", event.getCurrent())
                            .put("total_count", event.getTotalCount()).build());
        }
    }


    @Override
    protected void onDestroy() {
        // Clears the passcode manager's activity reference, which onNewIntent sets, so it does not
        // keep this destroyed activity.
        PasscodeManager.getInstance().setActivity(null);
        super.onDestroy();
    }

    @Override
    public Loader<List<LocalNote>> onCreateLoader(int id, Bundle bundle) {
        // The empty view covers the screen while notes load; handleNotesLoaded or onLoaderReset
        // hides it.
        emptyView.setVisibility(View.VISIBLE);
        return new NotesLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<LocalNote>> loader, List<LocalNote> data) {
        handleNotesLoaded(loader, data);
    }

    /**
     * Runs for each load result. It marks readiness, checks the passcode only after the first
     * resume, records the first open, rebuilds the pages from the notes and reveals the action
     * bar.
     */
    public void handleNotesLoaded(Loader<List<LocalNote>> loader, List<LocalNote> notes) {
        onNotesReady();

        if (resumed) {
            Logger.logVerbose(TAG, ":::onLoadFinished: activity has resumed,  checking passcode");
            checkPasscode();
        } else {
            Logger.logVerbose(TAG, ":::onLoadFinished: activity has not resumed");
        }
        // Track the first app open for analytics
        trackFirstOpen();
        populatePages(notes);
        checkStorageWarning();
        getActionBar().show();
        emptyView.setVisibility(View.GONE);
        if (!suppressPrompt) {
            AppUtil.syncManually(this);
        }
    }

    private void checkStorageWarning() {
        // Shown only when both preference checks pass, and the display count is incremented after
        // each showing.
        if (AppPreferences.getInstance().canAddNote()
                && AppPreferences.getInstance().shouldShowMoreSpaceDialog()) {
            showMessageDialogWithOptionalFinish(R.string.warning, R.string.more_space_needed_detail, true);
            AppPreferences.getInstance().incrementMoreSpaceDialogCount();
            EventTracker.maybePrompt(this, "need_more_usage");
        }
    }

    @Override
    protected void onPremiumRequired() {
        openPremium();
    }

    /**
     * Builds one page per note in list order. It then reattaches the adapter so the pager and tab
     * strip pick up the refilled list, and selects the remembered tab.
     */
    private void populatePages(List<LocalNote> notes) {
        items.clear();
        for(int i = 0; i< notes.size(); i++){
            PageItem item = new PageItem(notes.get(i), this);
            items.add(item);
        }

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        selectTab(tabIndex);
    }

    private void selectTab(final int which) {
        // Smooth-scrolls to the page; ViewPager clamps an index beyond the last page.
        viewPager.setCurrentItem(which, true);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Handles a new intent for this running activity. LOCK_ACCOUNT forces a token refresh,
     * LOGOUT_ACCOUNT removes the account, and otherwise a changed tab_index switches tabs. The
     * extras are checked in that order, so only one action runs.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        Logger.logDebug(TAG, "testIntent onNewIntent ::: ");
        super.onNewIntent(newIntent);
        PasscodeManager.getInstance().setActivity(this);
        final Bundle extras = newIntent.getExtras();
        if (extras != null) {
            if (extras.getBoolean("LOCK_ACCOUNT")) {
                refreshAuthToken();
            } else if (extras.getBoolean("LOGOUT_ACCOUNT")) {
                logoutAccount();
            } else {
                if (updateTabFromIntent(newIntent)){
                    selectTab(tabIndex);
                }
            }
        }
    }

    /**
     * After removal, the whole process is ended whatever the returned result; failures are only
     * printed, and without an account nothing happens.
     */
    private void logoutAccount() {
        if (account != null) {
            AccountManager.get(this).removeAccount(account,
                    new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            try {
                                Logger.logInfo(TAG, ":::removeAuthToken: " + future.getResult());
                                android.os.Process.killProcess(android.os.Process.myPid());
                            } catch (OperationCanceledException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (AuthenticatorException e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);
        } else{
            Logger.logInfo(TAG, ":::removeAuthToken:account is null, ignored");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Remembers the selection so the next reload selects the same tab.
        tabIndex = position;
        updateCurrentPage(position);
    }

    /**
     * Marks only the chosen page fragment as current and notifies it, then asks every existing
     * page to refresh.
     */
    private void updateCurrentPage(int position) {
        currentPage = position;
        for (int i=0; i<items.size(); i++) {
            if (i != currentPage) {
                setPageVisible(i, false);
            } else {
                setPageVisible(i, true);
                showPage(i);
            }
            if (canNavigateBack()) {
                getActionBar().setIcon(R.drawable.ic_folder);
            } else {
                drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer);
            }
        }
        notifyPagesHidden();
    }

    private void showPage(int index) {
        if (getPageFragment(index) != null) {
            getPageFragment(index).notifyFragmentCallback();
        }
    }

    private void setPageVisible(int index, boolean visible) {
        if (getPageFragment(index) != null) {
            getPageFragment(index).setCurrentTab(visible);
        }
    }

    private void notifyPagesHidden() {
        for (int i=0; i<items.size(); i++) {
            if (getPageFragment(i) != null) {
                getPageFragment(i).refreshAfterFolderChange();
            }
        }
    }

    /**
     * When the adapter can return fragments by position, it is asked directly. Otherwise the
     * fragment is found by the tag the support FragmentPagerAdapter uses. Null is returned when
     * the fragment is missing or the lookup throws, so every caller checks for null.
     */
    private NoteListFragment getPageFragment(int position) {
        NoteListFragment fragment = null;
        try {
            if (pagerAdapter instanceof  FragmentProvider) {
                fragment = (NoteListFragment) ((FragmentProvider) pagerAdapter)
                        .getFragment(position);
            } else {
                fragment = (NoteListFragment)
                        getFragmentManager().findFragmentByTag(
                                makeFragmentTag(viewPager.getId(), position));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragment;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home leaves an open folder first. Otherwise the drawer toggle, then the superclass, gets
        // the item, and false is returned only if none of them handles it.
        boolean result = true;
        if (item.getItemId() == android.R.id.home && canNavigateBack()) {
            navigateBack();
        } else if (drawerToggle.onOptionsItemSelected(item)){

        } else if (super.onOptionsItemSelected(item)) {

        } else {
            result = false;
        }
        return result;
    }

    private boolean canNavigateBack() {
        return (getPageFragment(currentPage) != null
                && getPageFragment(currentPage).isNoteFolderTab());
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then leaves a folder once notes have loaded, and only
        // then leaves the activity.
        if (drawerLayout.isDrawerOpen(drawerView)) {
            drawerLayout.closeDrawers();
        } else if (initialized && canNavigateBack()) {
            navigateBack();
        } else {
            super.onBackPressed();
        }
    }

    private void navigateBack() {
        // Leaving a folder is done by reloading the current page's list.
        if (getPageFragment(currentPage) != null) {
            getPageFragment(currentPage).reloadList();
        }
    }

    /**
     * For example, pager id 7 and position 2 give android:switcher:7:2.
     */
    private String makeFragmentTag(int viewPagerId, int index) {
        return "android:switcher:" + viewPagerId + ":" + index;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1098 is the request code used by openSettings. A result of 1011 from that screen reloads
        // the notes through loader 5, once the account has started it.
        if (requestCode == 1098) {
            if (resultCode == 1011 && getLoaderManager().getLoader(5) != null) {
                getLoaderManager().getLoader(5).forceLoad();
            }
        } else if (requestCode == REQUEST_CODE_INVITE){
            // Only the number of sent invitation ids is logged; a null array logs 0.
            if (resultCode == RESULT_OK) {
                // Check how many invitations were sent and log.
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode,
                        data);
                Logger.logDebug(TAG, "onActivityResult ::: send invitation count:" + (ids!=null?ids.length:0));
                ToastHelper.showToast(R.string.invitation_success);
            } else {
                // Sending failed or it was canceled, show failure message to
                // the user
                ToastHelper.showToast(R.string.invitation_failed);
            }
        } else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Built in onCreate but connected only in onStart, so invitations handled before that are
     * cached.
     */
    private void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(AppInvite.API)
                .build();
    }

    private void handleInvite(Bundle savedInstanceState){
        // Only a fresh start processes the launch referral, so a recreated activity does not store
        // the invite code again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (AppInviteReferral.hasReferral(intent)) {
                processInvite(intent);
            }
        }
    }

    /**
     * Tries to convert the invitation, then stores the deep link with every occurrence of the
     * configured prefix removed as the invite code. For example, that prefix followed by abc
     * stores abc.
     */
    private void processInvite(Intent intent) {
        handleInviteIntent(intent);
        final String invitationId = AppInviteReferral.getInvitationId(intent);
        final String deepLink = AppInviteReferral.getDeepLink(intent);
        Logger.logDebug(TAG, "onAppInviteKickedOff ::: invitationID:" + invitationId + ", deep link:" + deepLink);
        final String inviteId = deepLink.replace(getString(R.string.invitation_deep_link_raw), "");
        AppPreferences.getInstance().setInviteCode(inviteId);
    }

    @Override
    protected void onStop(){
        // Releases what onStart set up: the invite receiver and the API client connection.
        super.onStop();
        unregisterInviteReceiver();
        apiClient.disconnect();
    }

    private void registerInviteReceiver(){
        // Listens for local deep-link broadcasts while the activity is started, and treats any
        // broadcast with a referral like a launch invite.
        inviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AppInviteReferral.hasReferral(intent)) {
                    processInvite(intent);
                }
            }
        };
        final IntentFilter intentFilter = new IntentFilter(getString(R.string.action_deep_link));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(inviteReceiver, intentFilter);
    }

    private void unregisterInviteReceiver(){
        // The field is not cleared, and the next onStart replaces it with a new receiver.
        if(inviteReceiver != null){
            LocalBroadcastManager
            .getInstance(this)
            .unregisterReceiver(inviteReceiver);
        }
    }

    // Helper function used to actually send the invitation.
    private void sendInvitation() {
        // The deep link fills the invitation_deep_link template with the current user's
        // inviteCode; the result returns to onActivityResult under REQUEST_CODE_INVITE.
        Intent intent = new AppInviteInvitation
                .IntentBuilder(getString(R.string.invitation_title))
                .setMessage(getString(R.string.invitation_message))
                .setDeepLink(
                        Uri.parse(
                                MessageBuilder
                                        .from(getString(R.string.invitation_deep_link))
                                        .put("invite_id", ParseUser.getCurrentUser().get("inviteCode"))
                                        .format()
                        )
                )
                .setCustomImage(Uri.parse(AppState.getAppShareImage()))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build();
        startActivityForResult(intent, REQUEST_CODE_INVITE);
    }

    /**
     * The launch intent is checked right after connect is requested; if the client is not yet
     * connected, the intent is cached and converted in onConnected.
     */
    private void connectApiClient(){
        apiClient.connect();
        handleInviteIntent(getIntent());
    }

    private void handleInviteIntent(final Intent intent) {
        if (!AppInviteReferral.hasReferral(intent)) {
            Logger.logVerbose(TAG, "Error: Intent does not contain App Invite");
            return;
        }
        // a disconnected client caches the intent until onConnected
        if (apiClient.isConnected()) {
            convertInvite(intent);
        } else {
            Logger.logWarning(TAG, "Warning: GoogleAPIClient not connected, can't update invitation.");
            // Only the first cached intent is kept; later ones are logged and dropped until
            // onConnected clears the cache.
            if (cachedInvitationIntent == null) {
                cachedInvitationIntent = intent;
            } else {
                Logger.logWarning(TAG, "Warning: cachedInvitationIntent has been cache more than once.");
            }
        }
    }

    /**
     * Install tracking is updated only when the app was opened from the store, while conversion is
     * reported in every case.
     */
    private void convertInvite(final Intent intent){
        final String invitationId = AppInviteReferral.getInvitationId(intent);
        if (AppInviteReferral.isOpenedFromPlayStore(intent)) {
            AppInvite.AppInviteApi.updateInvitationOnInstall(apiClient, invitationId);
        }
        AppInvite.AppInviteApi.convertInvitation(apiClient, invitationId);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.logDebug(TAG, "googleApiClient:onConnected");
        // Converts the intent cached while disconnected, then clears it so it is converted only
        // once.
        if (cachedInvitationIntent != null) {
            convertInvite(cachedInvitationIntent);
            cachedInvitationIntent = null;
        }
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        Logger.logDebug(TAG, "googleApiClient:onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        Logger.logDebug(TAG, "googleApiClient:onConnectionFailed:" + connectionResult.getErrorCode());
        if (connectionResult.getErrorCode() == ConnectionResult.API_UNAVAILABLE){
            Logger.logWarning(TAG, "onConnectionFailed because an API was unavailable");
        }
    }

}
