/*
 * Hosts the signed-in user's main screen: a navigation drawer, a toolbar with a custom title view
 * and a notification badge, and one content fragment at a time chosen by an integer section
 * position. The user is loaded by id from the launch extras or saved state, opened, and published
 * to AppActivity before any view is built. Drawer entries and back presses go through selectItem
 * and onNavigationDrawerItemSelected, which build a new fragment, store it as currentFragment and
 * swap it in via show. While resumed, a timer batch of network requests refreshes whichever
 * fragment is showing, and dialog, date and permission callbacks are forwarded to that fragment.
 */
package com.ralmefen.app.ui.activity;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Message;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.EmployeesRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.ContactsResponse;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.OffersInfoResponse;
import com.ralmefen.app.service.response.RacesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;
import com.ralmefen.app.ui.dialog.LogoutDialog;
import com.ralmefen.app.ui.dialog.NumberPickerDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.fragment.ContactsFragment;
import com.ralmefen.app.ui.fragment.CurriculumFragment;
import com.ralmefen.app.ui.fragment.GuideFragment;
import com.ralmefen.app.ui.fragment.OwnOffersFragment;
import com.ralmefen.app.ui.fragment.OwnWorksFragment;
import com.ralmefen.app.ui.fragment.ProfileFragment;
import com.ralmefen.app.ui.fragment.SearchFragment;
import com.ralmefen.app.ui.nav.AbstractFragment;
import com.ralmefen.app.ui.util.ImageUtils;

public class MainActivity extends AppCompatActivity implements
        NumberPickerDialog.OnNumberSelectedListener,
        ConfirmDialogFragment.ConfirmDialogListener,
        NavigationView.OnNavigationItemSelectedListener,
        DatePickerDialog.OnDateSetListener,
        ForceExitDialog.OnClickListener,
        AppActivity.TimerTaskListener {

    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Name of the private SharedPreferences file shared by saveSharedSetting and
     * readSharedSetting.
     */
    private static final String PREFERENCES_FILE = "mymaterialapp_settings";

    private DrawerLayout mDrawerLayout;

    private CharSequence title;
    /**
     * The fragment now in the container; timer responses, dialog callbacks, toolbar clicks and
     * back presses all read it to decide where to route.
     */
    public AbstractFragment currentFragment;
    private OwnOffersFragment ownOffersFragment;
    private ContactsFragment mContactsFragment;
    private CurriculumFragment mCurriculumFragment;
    private GuideFragment mGuideFragment;
    private OwnWorksFragment ownWorksFragment;
    private ProfileFragment profileFragment;
    private ActionBarDrawerToggle mDrawerToggle;
    private SearchFragment searchFragment;
    private View mUserChecked;
    private boolean mUserLearnedDrawer;
    private boolean mFromSavedInstanceState;
    private ImageView navUserPhoto;
    private TextView navUsernameText;
    private RatingBar ratingBar;
    NavigationView mNavigationView;
    Toolbar mToolbar;
    FrameLayout mContentFrame;
    private User usr;
    /**
     * Section position of the shown fragment; restoreActionBar and onSectionAttached use it as an
     * index into the sections string array, and it is saved under "fragment_id".
     */
    public int mCurrentSelectedFragmentId;
    private int mCurrentSelectedPosition;
    /**
     * -1 means no section is waiting; any other value is a section to open once a wizard activity
     * returns.
     */
    public int mPendingSection = -1;
    /**
     * Set by the first back press on the search section so that the second one exits.
     */
    private boolean exitOnNext = false;
    private TextView boomsField;
    private TextView likesField;
    private TextView levelField;
    private TextView avgText;
    private TextView mTitleText;

    /**
     * Reacts to connectivity changes only when the preferred mode is WiFi and the current network
     * is mobile. Both dialog buttons take no action here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Service.getPreferredMode() == Service.WIFI_NETWORK && NetworkUtils.getNetworkMode() == NetworkUtils.MOBILE_NETWORK) {
                SwitchDialog.show(getSupportFragmentManager(), new SwitchDialog.OnClickListener() {
                    @Override
                    public void onSwitch() {
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
            }
        }
    };


    /**
     * The user must be loaded and opened before the toolbar, header views and first section are
     * set up, because updateNav, selectItem and show all read usr.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mDrawerLayout = findViewById(R.id.nav_drawer);
        // Boolean.valueOf gives true only for "true" in any letter case; a missing setting reads
        // the "false" default.
        mUserLearnedDrawer = Boolean.valueOf(readSharedSetting(this, PREF_USER_LEARNED_DRAWER, "false"));

        // On a fresh start the launch intent must carry extras; usr_id defaults to -1 and
        // fragment_id to 0, which opens the search section.
        if (savedInstanceState == null) {
            usr = User.load(User.class, this.getIntent().getExtras().getLong("usr_id", -1));
            mCurrentSelectedFragmentId = this.getIntent().getExtras().getInt("fragment_id", 0);
        } else {
            mFromSavedInstanceState = true;
            usr = User.load(User.class, savedInstanceState.getLong("usr_id"));
            mCurrentSelectedFragmentId = savedInstanceState.getInt("fragment_id");
        }

        usr.open();
        AppActivity.getContext().setUser(usr);

        setUpToolbar();
        setUpNavDrawer();
        mNavigationView = findViewById(R.id.nav_view);
        mContentFrame = findViewById(R.id.container);
        mNavigationView.setNavigationItemSelectedListener(this);

        title = getTitle();
        View mHeader = mNavigationView.getHeaderView(0);
        navUserPhoto = mHeader.findViewById(R.id.nav_user_photo);
        mUserChecked = mHeader.findViewById(R.id.checked);
        navUsernameText = mHeader.findViewById(R.id.nav_username);
        boomsField = mHeader.findViewById(R.id.booms_field);
        likesField = mHeader.findViewById(R.id.likes_field);
        levelField = mHeader.findViewById(R.id.level_field);
        avgText = mHeader.findViewById(R.id.abc_score);
        ratingBar = mHeader.findViewById(R.id.ratingbar_stars);

        updateNav();

        // selectItem may replace the requested section with the profile (1) when the user is not
        // valid.
        selectItem(mCurrentSelectedFragmentId);

        // Paired with unregisterReceiver in onDestroy, so the receiver lives for the whole
        // activity, not just while it is resumed.
        registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timer registration lasts only from here to onPause, so the polling in runTask happens
        // while the activity is in the foreground.
        AppActivity.getContext().addTimerListener(this);

        // mPendingSection holds the section picked before a wizard was launched. It is applied once
        // after returning, then cleared to -1.
        if (mPendingSection != -1 && mCurrentSelectedFragmentId != mPendingSection) {
            selectItem(mPendingSection);
            mPendingSection = -1;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppActivity.getContext().removeTimerListener(this);
    }

    /**
     * Each timer run sends one batched request; see requestMessages.
     */
    @Override
    public void runTask() {
        requestMessages();
    }

    @Override
    public long ticksPerRun() {
        return 21L;
    }

    /**
     * Builds one RequestList holding several requests and sends it as a single unit through the
     * network service. The list's own listener only logs a nonzero error code in debuggable
     * builds. Each sub-request's listener refreshes the visible fragment through postTask, but
     * only when currentFragment has the matching type, so responses for sections not on screen
     * cause no UI work.
     */
    private void requestMessages() {
        RequestList mRequestList = new RequestList(new Response.Listener<ResponseList>() {

            @Override
            public void onResponse(ResponseList list) {
                if (AppActivity.isDebuggable() && list.getError() != 0) {
                    Log.e("Error " + list.getError(), list.getErrorMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (AppActivity.isDebuggable()) {
                    // Connectivity is checked first, so a timeout while offline is logged as "Not
                    // connected" rather than as a timeout.
                    if (!NetworkUtils.isConnectToInternet()) {
                        Log.e("Error", "Not connected");
                    } else if (error instanceof TimeoutError) {
                        Log.e("Timeout Error", "Message request error");
                    } else if (error instanceof SwitchWarning) {
                        Log.e("Warning", "Switch network");
                    } else {
                        Log.e("Error", String.valueOf(error.getMessage()));
                    }
                }
            }
        }, null);

        // Race results refresh only a visible SearchFragment.
        mRequestList.addRequest(new RacesRequest(new Response.Listener<RacesResponse>() {
            @Override
            public void onResponse(RacesResponse response) {
                if (currentFragment != null) {
                    if (currentFragment instanceof SearchFragment) {
                        SearchFragment mSearchFragment = (SearchFragment) currentFragment;
                        mSearchFragment.postTask();
                    }
                }
            }
        }));

        mRequestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
            @Override
            public void onResponse(MessagesResponse response) {
                // The options menu is rebuilt only when the call succeeded and returned at least
                // one new message, so onPrepareOptionsMenu recounts the badge.
                if (response.getError() == 0 && response.getNewMessages().size() > 0) {
                    invalidateOptionsMenu();
                }
            }
        }));


        // Reads the user published to AppActivity in onCreate; this local shadows the usr field.
        User usr = AppActivity.getContext().getCurrentUser();

        // The offers request is left out of the batch when the user has no offers; a visible
        // OwnOffersFragment is then not refreshed by this run.
        if (!usr.isOfferEmpty()) {
            mRequestList.addRequest(new OffersInfoRequest(usr.getOffers(), new Response.Listener<OffersInfoResponse>() {
                @Override
                public void onResponse(OffersInfoResponse offerList) {
                    if (currentFragment != null) {
                        if (currentFragment instanceof OwnOffersFragment) {
                            OwnOffersFragment mOwnOffersFragment = (OwnOffersFragment) currentFragment;
                            mOwnOffersFragment.postTask();
                        }
                    }
                }
            }));
        }

        // User stats are fetched with no listener, so nothing in this activity reacts to that
        // response.
        mRequestList.addRequest(new UserStatsRequest(null));
        mRequestList.addRequest(new ContactsRequest(new Response.Listener<ContactsResponse>() {
            @Override
            public void onResponse(ContactsResponse response) {
                if (currentFragment != null) {
                    if (currentFragment instanceof ContactsFragment) {
                        ContactsFragment mContactsFragment = (ContactsFragment) currentFragment;
                        mContactsFragment.postTask();
                    }
                }
            }
        }));

        // Nothing is sent until the whole list is handed to the network service here.
        Service.getNetworkService().addRequest(mRequestList);
    }

    public User getCurrentUser() {
        return usr;
    }

    /**
     * Fills the drawer header from usr; when usr is null the header keeps its previous contents.
     */
    private void updateNav() {
        if (usr != null) {
            String name = usr.getFirstName();
            // An empty or null first name falls back to the username.
            if (name == null || name.isEmpty()) {
                name = usr.getUsername();
            }

            navUsernameText.setText(name);
            boomsField.setText(String.valueOf(usr.getPoints()));
            levelField.setText(usr.getLevel().toString());
            likesField.setText(String.valueOf(usr.getLikes()));
            // Score with one decimal and the evaluation count, e.g. score 3.46 with 12 evaluations
            // shows "3.5 (12)".
            avgText.setText(String.format("%.1f (%d)",
                    usr.getScore(),
                    usr.getEvaluations()));
            ratingBar.setRating(usr.getScore());

            if (usr.hasImage()) {
                navUserPhoto.setImageDrawable(new ImageUtils.RoundImage(usr.getImage()));
            } else {
                navUserPhoto.setImageResource(R.drawable.ic_monkey_circle_green);
            }

            mUserChecked.setVisibility(usr.isVerified() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the user id, the pending section under "goto" and the current section; onCreate and
     * onRestoreInstanceState read them back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("usr_id", usr.getId());
        savedInstanceState.putInt("goto", mPendingSection);
        savedInstanceState.putInt("fragment_id", mCurrentSelectedFragmentId);
    }

    /**
     * Runs after onCreate on recreation, so the user is loaded again and the section is selected a
     * second time, and the pending section survives for onResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mPendingSection = savedInstanceState.getInt("goto");
        usr = User.load(User.class, savedInstanceState.getLong("usr_id"));
        selectItem(savedInstanceState.getInt("fragment_id"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Runs on every invalidateOptionsMenu call, so the badge count is recomputed from
     * Message.count each time the menu is rebuilt.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int mNotifCount = Message.count(usr);

        final MenuItem mMessagesItem = menu.findItem(R.id.nav_notification);
        // The messages icon is shown only for a valid user with at least one message; with zero it
        // is hidden.
        mMessagesItem.setVisible(usr.isValid() && mNotifCount > 0);

        // A fresh action view is set on each preparation, so its click listener must be attached
        // again below.
        MenuItemCompat.setActionView(mMessagesItem, R.layout.feed_update_count);
        View feedNot = MenuItemCompat.getActionView(mMessagesItem);

        TextView mBubbleText = (TextView) feedNot.findViewById(R.id.notif_count);
        if (mNotifCount > 0) {
            mBubbleText.setText(String.valueOf(mNotifCount));
        }
        mBubbleText.setVisibility(mNotifCount == 0 ? View.GONE : View.VISIBLE);

        // A custom action view does not route taps to onOptionsItemSelected, so the click is wired
        // directly to showMessages.
        feedNot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessages();
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.nav_notification:
                showMessages();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Request code 212 makes onActivityResult rebuild the menu on return, refreshing the badge
     * after messages were read.
     */
    private void showMessages() {
        Intent intent = new Intent(this, MessagesActivity.class);
        Bundle params = new Bundle();
        params.putLong("usr_id", usr.getId());
        intent.putExtras(params);
        startActivityForResult(intent, 212);
    }

    /**
     * Must run before setUpNavDrawer, which needs the support action bar set at the end of this
     * method; with no toolbar in the layout neither method does anything.
     */
    private void setUpToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,
                    mDrawerLayout,
                    mToolbar,
                    R.string.nav_drawer_open,
                    R.string.nav_drawer_close) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    updateNav();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    invalidateOptionsMenu();

                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };

            // The toggle's own indicator is turned off; the toolbar shows the navigation icon set
            // in setUpNavDrawer instead.
            mDrawerToggle.setDrawerIndicatorEnabled(false);

            mDrawerLayout.setDrawerListener(mDrawerToggle);
            // syncState is posted so it runs after the drawer layout has been laid out.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });

            setSupportActionBar(mToolbar);
        }
    }

    /**
     * Tapping the navigation icon opens the drawer with refreshed header data unless the current
     * fragment handles the tap itself.
     */
    private void setUpNavDrawer() {
        if (mToolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onToolbarClick returning true means the fragment consumed the click, and the
                    // drawer stays closed.
                    if (currentFragment == null || !currentFragment.onToolbarClick()) {
                        updateNav();
                        mDrawerLayout.openDrawer(Gravity.START);
                    }
                }
            });
        }
    }

    /**
     * Stores a string value; apply writes to disk asynchronously.
     */
    public static void saveSharedSetting(Context ctx, String settingName, String settingValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(settingName, settingValue);
        editor.apply();
    }

    /**
     * Returns defaultValue when the setting was never saved.
     */
    public static String readSharedSetting(Context ctx, String settingName, String defaultValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(settingName, defaultValue);
    }


    /**
     * Maps menu entries to section positions. -8 opens the curriculum at its schedule. Offers (3)
     * and works (12) go through their wizard on first use, and mPendingSection keeps the target for
     * onResume. Always returns true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_home:
                EmployeesRequest.resetFirst();
                selectItem(0);
                break;

            case R.id.nav_profile:
                selectItem(1);
                break;

            case R.id.nav_professional:
                selectItem(8);
                break;

            case R.id.nav_skill:
                selectItem(-8);
                break;

            case R.id.nav_business:
                if (!usr.isMyOffersWizard()) {
                    mPendingSection = 3;
                    gotoOffersWizard();
                } else {
                    selectItem(3);
                }
                break;

            case R.id.nav_works:
                if (!usr.isMyWorksWizard()) {
                    mPendingSection = 12;
                    gotoWorksWizard();
                } else {
                    selectItem(12);
                }
                break;

            case R.id.nav_messages:
                showMessages();
                break;

            case R.id.nav_contacts:
                selectItem(16);
                break;

            case R.id.guide:
                selectItem(15);
                break;

            case R.id.nav_change_password:
                // The drawer is closed before the password activity starts; request code 60 gives
                // the success toast in onActivityResult.
                mDrawerLayout.closeDrawer(Gravity.START);

                Intent intent = new Intent(this, ChangePasswordActivity.class);
                startActivityForResult(intent, 60);
                break;

            case R.id.nav_exit:
                mDrawerLayout.closeDrawer(Gravity.START);
                logout();
                break;
        }
        return true;
    }

    /**
     * FORCE_EXIT from any child activity clears the global user and closes this screen, whatever
     * the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Action.FORCE_EXIT) {
            AppActivity.getContext().setUser(null);
            finish();
        } else if (requestCode == 60 && resultCode == Action.RESULT_OK) {
            AppActivity.showToast("Su contraseña ha cambiado");
        }

        // Codes 212 (messages) and 185 (feedback chat), plus 181, rebuild the menu so the badge
        // reflects the return.
        if (requestCode == 212
                || requestCode == 185
                || requestCode == 181) {
            getSupportActionBar().invalidateOptionsMenu();
            invalidateOptionsMenu();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Entry point for changing sections; closes the drawer and then builds the fragment.
     */
    public void selectItem(final int gotoId) {
        int id = gotoId;
        if (!usr.isValid()) {
            // an incomplete profile always leads back to the profile section
            id = 1;
            // The unsynced toast shows only when a profile fragment already exists, its check
            // fails and the user is not synced.
            if (profileFragment != null && !profileFragment.check()) {
                if (!usr.isSync()) {
                    AppActivity.showToast("Datos no sincronizados");
                }
            }
        }
        // The drawer may still be null if this is reached before onCreate assigns it.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        onNavigationDrawerItemSelected(id);
    }

    /**
     * Creates a new fragment for each call, so the previous section's state is not reused.
     * Positions 14 and -1 start activities and leave the current fragment in place. Position 0 and
     * any number without its own case open the search section.
     */
    public void onNavigationDrawerItemSelected(int position) {

        Bundle args = new Bundle();
        AbstractFragment fragment;

        switch (position) {
            case 1:
                profileFragment = new ProfileFragment();
                fragment = profileFragment;
                break;

            // For example -8 stores go2_schedule=true, then continues as position 8, so the saved
            // position and the title index are 8.
            case -8:
                args.putBoolean("go2_schedule", true);
                position = 8;
                // falls through to open the curriculum section
            case 8:
                mCurriculumFragment = new CurriculumFragment();
                fragment = mCurriculumFragment;
                break;

            case 3:
                if (!usr.isMyOffersWizard()) {
                    usr.sawMyOffersWizard();
                }
                ownOffersFragment = new OwnOffersFragment();
                fragment = ownOffersFragment;
                break;

            case 12:
                if (!usr.isMyWorksWizard()) {
                    usr.sawMyWorksWizard();
                }
                ownWorksFragment = new OwnWorksFragment();
                fragment = ownWorksFragment;
                break;

            case 15:
                mGuideFragment = new GuideFragment();
                fragment = mGuideFragment;
                break;

            // Feedback opens a chat activity and returns without changing currentFragment or the
            // saved position.
            case 14:
                feedback();
                return;

            case -1:
                showMessages();
                return;

            case 16:
                mContactsFragment = new ContactsFragment();
                fragment = mContactsFragment;
                break;

            default:
                searchFragment = new SearchFragment();
                fragment = searchFragment;
                break;
        }
        // Only when the fragment is not already attached are currentFragment and the position
        // updated and the transaction run.
        if (!fragment.isAdded()) {
            currentFragment = fragment;
            mCurrentSelectedFragmentId = position;
            show(position, fragment, args, fragment.getSimpleTag());
        }
    }

    /**
     * Adds section_number and usr_id to the arguments, replaces the container's contents and then
     * rebuilds the action bar for the new section.
     */
    public void show(int position, Fragment frag, Bundle args, String tag) {
        args.putInt("section_number", position);
        args.putLong("usr_id", usr.getId());
        frag.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, frag, tag)
                .commit();
        // Runs the replacement now instead of later on the main thread, so the new fragment is in
        // place when restoreActionBar invalidates the menu.
        fragmentManager.executePendingTransactions();

        restoreActionBar();
    }

    /**
     * Request code 322 is not handled in onActivityResult; the target section is opened through
     * mPendingSection in onResume.
     */
    private void gotoOffersWizard() {
        Intent intent = new Intent(this, OffersWizardActivity.class);
        Bundle params = new Bundle();
        params.putLong("usr_id", usr.getId());
        intent.putExtras(params);
        startActivityForResult(intent, 322);
    }

    /**
     * Request code 321, handled like the offers wizard through mPendingSection.
     */
    private void gotoWorksWizard() {
        Intent intent = new Intent(this, WorksWizardActivity.class);
        Bundle params = new Bundle();
        params.putLong("usr_id", usr.getId());
        intent.putExtras(params);
        startActivityForResult(intent, 321);
    }

    /**
     * number indexes the sections array directly, so it must be a valid non-negative index.
     */
    public void onSectionAttached(int number) {
        mCurrentSelectedFragmentId = number;
        String[] mDrawerTitles = getResources().getStringArray(R.array.sections);
        title = mDrawerTitles[number];
        setTitle(title);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Hides the default title and installs a new custom title view each time, so a repeat call
     * replaces the earlier view and listener.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.invalidateOptionsMenu();
        invalidateOptionsMenu();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        View v = getLayoutInflater().inflate(R.layout.actionbar_title, null);
        mTitleText = v.findViewById(R.id.actionbar_title);
        String[] mDrawerTitles = getResources().getStringArray(R.array.sections);
        // For example position 16 (contacts) needs the sections array to have at least 17 entries.
        title = mDrawerTitles[mCurrentSelectedFragmentId];
        mTitleText.setText(title);

        mTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title toggles the drawer: closes it if open, otherwise opens it unless the
                // fragment consumes the tap.
                if (isDrawerOpen()) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else if (currentFragment == null || !currentFragment.onToolbarClick()) {
                    updateNav();
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        });
        actionBar.setCustomView(v);
    }


    /**
     * Sends the current user id as u1 and -1 as u2 to ChatActivity; request code 185 triggers a
     * menu refresh on return.
     */
    private void feedback() {
        Bundle params = new Bundle();
        params.putLong("u1", usr.getId());
        params.putLong("u2", -1);

        Intent intent = new Intent(MainActivity.this, ChatActivity.class);
        intent.putExtras(params);
        startActivityForResult(intent, 185);
    }

    /**
     * Fragments receive the picked number only if they implement the listener; otherwise the value
     * is dropped.
     */
    @Override
    public void onNumberSelected(int num) {
        if (currentFragment != null && currentFragment instanceof NumberPickerDialog.OnNumberSelectedListener) {
            ((NumberPickerDialog.OnNumberSelectedListener) currentFragment).onNumberSelected(num);
        }
    }

    /**
     * Permission results are passed on to the current fragment as well.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * On the search section the fragment gets the first chance; if it does not consume the press,
     * the first press shows a hint and the second clears the user and finishes. Elsewhere, an
     * invalid user on the profile stays there and the form is rechecked, and any other case
     * returns to position 0.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment == searchFragment) {
            if (!currentFragment.onBackPressed()) {
                // Second press after the hint: the flag is reset before finishing.
                if (exitOnNext) {
                    exitOnNext = false;
                    AppActivity.getContext().setUser(null);
                    finish();
                } else {
                    exitOnNext = true;
                    AppActivity.showToast(getString(R.string.exit_on_next));
                }
            }
        } else {
            // The cast holds because position 1 is always built as a ProfileFragment.
            if (mCurrentSelectedFragmentId == 1 && !usr.isValid()) {
                ((ProfileFragment) currentFragment).check();
            } else {
                // show has already rebuilt the action bar, and it is rebuilt once more here.
                onNavigationDrawerItemSelected(0);
                restoreActionBar();
            }
        }
    }

    /**
     * The session is ended only when the logout dialog is confirmed: the user is closed, the
     * global user cleared, the welcome screen started and this activity finished.
     */
    public void logout() {
        LogoutDialog.show(getFragmentManager(), new LogoutDialog.OnClickListener() {
            @Override
            public void onLogoutClick() {
                usr.close();
                AppActivity.getContext().setUser(null);
                Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Confirm dialog answers go to the current fragment only if it implements the dialog listener.
     */
    @Override
    public void onDialogPositiveClick() {
        if (currentFragment != null && (currentFragment instanceof ConfirmDialogFragment.ConfirmDialogListener)) {
            ((ConfirmDialogFragment.ConfirmDialogListener) currentFragment).onDialogPositiveClick();
        }
    }

    @Override
    public void onDialogNegativeClick() {
        if (currentFragment != null && (currentFragment instanceof ConfirmDialogFragment.ConfirmDialogListener)) {
            ((ConfirmDialogFragment.ConfirmDialogListener) currentFragment).onDialogNegativeClick();
        }
    }

    /**
     * Date picks are forwarded the same way, with month as delivered by the picker.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (currentFragment != null && currentFragment instanceof DatePickerDialog.OnDateSetListener) {
            ((DatePickerDialog.OnDateSetListener) currentFragment).onDateSet(view, year, month, dayOfMonth);
        }
    }

    /**
     * Exits without starting another activity, clearing the global user first.
     */
    @Override
    public void onExitClick() {
        AppActivity.getContext().setUser(null);
        finish();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Balances the registerReceiver call made at the end of onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
