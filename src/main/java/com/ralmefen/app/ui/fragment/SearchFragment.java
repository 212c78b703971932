/*
 * Drives a search screen made of three parts: a sliding header with a work-type autocomplete box,
 * radio buttons that pick among mix, employees and offers result lists, and an auto-advancing
 * pager of competition entries. A radio click calls show(), which swaps in a new child result
 * fragment with a fresh filter. The search button and the filter activities rewrite the filters
 * and call refresh on the current result fragment. open() and close() slide the header in and out
 * and toggle the filter menu item. A worker thread started in onStart wakes every eight seconds
 * and, unless paused, posts to a Handler that moves the pager back and forth; onResume/onPause
 * flip the pause flag and onStop ends the loop.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.filter.EmployeesFilter;
import com.ralmefen.app.entity.filter.MixFilter;
import com.ralmefen.app.entity.filter.OffersFilter;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.EmployeeFilterActivity;
import com.ralmefen.app.ui.activity.MixFilterActivity;
import com.ralmefen.app.ui.activity.OfferFilterActivity;
import com.ralmefen.app.ui.nav.AbstractFragment;
import com.ralmefen.app.ui.util.SearchForm;
import com.ralmefen.app.ui.view.CirclePageIndicator;

import java.util.List;

public class SearchFragment extends AbstractFragment implements Runnable, SearchForm {

    public static final String TAG = SearchFragment.class.getSimpleName();

    private View mHeaderView;
    private View mContainerView;

    /**
     * Wraps the competition pager and is shown only while size > 0; several listeners below toggle
     * it with that same test.
     */
    private View mSlider;
    private ViewPager mViewPager;
    private FragmentStatePagerAdapter adapter;

    private AutoCompleteTextView mWorkSpinner;
    private ArrayAdapter<Oficio> mWorksAdapter;

    private RadioButton viewMixRadio, viewOffersRadio, viewEmployeesRadio;

    private boolean isLoaded = false;
    /**
     * Controls the show_filters menu item in onPrepareOptionsMenu: close() sets it true and open()
     * sets it false, so the item is offered only while the header is hidden.
     */
    private boolean mFilterVisible = false;

    /**
     * visible changes only when a slide animation ends; animating is true from the start of
     * open()/close() until then.
     */
    private boolean visible = true, animating = false;

    /**
     * One filter per mode, each turned into a bundle for its result fragment or filter activity.
     * show() and the search button replace these objects outright, so readers must always use the
     * current field and must not keep an older reference.
     */
    private MixFilter mixFilter = new MixFilter();
    private OffersFilter offersFilter = new OffersFilter();
    private EmployeesFilter employeesFilter = new EmployeesFilter();

    private MixResultFragment mixResultFragment;
    private EmployeesResultFragment employeesResultFragment;
    private OffersResultFragment offersResultFragment;
    /**
     * Current mode: -1 until the first show(), then 0 mix, 1 employees, 2 offers. Every mode
     * branch in this class treats any value other than 1 or 2 as mix.
     */
    private int frag = -1;

    private int mShortAnimationDuration;

    //timer
    private volatile Thread timer;
    /**
     * run() loops only while running is true and the worker is still the thread stored in timer,
     * so a thread that startTimer has replaced exits after its next wake. paused starts true and
     * is cleared only in onResume.
     */
    private volatile boolean running = false;
    private volatile boolean paused = true;

    /**
     * size is the number of competition entries; index is the pager position the timer last chose,
     * -1 when there are none; forward is the current direction of the back-and-forth sweep.
     */
    private int size;
    private int index = -1;
    private boolean forward = true;
    private RecyclerView rv = null;

    /**
     * Works out the entry count before any view exists, so onCreateView can decide at once whether
     * to show the slider.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        setHasOptionsMenu(true);
        // Each filter starts with its remote flag taken from whether WiFi is the active
        // connection.
        boolean remote = NetworkUtils.isConnectedByWiFi();

        mixFilter.setRemote(remote);
        offersFilter.setRemote(remote);
        employeesFilter.setRemote(remote);

        setSize(CompetitionEntity.getAll().size());
    }

    /**
     * Keeps index inside the entries. With index -1 and size 4, index becomes 0; with index 7 and
     * size 4, it resets to 0; with size 0, it becomes -1 so nextPro has nothing to move.
     */
    public void setSize(int size) {

        this.size = size;

        if (size > 0) {
            if (index == -1 || index > size)
                index = 0;
        } else index = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_search, container, false);

        TextView attention = (TextView) v.findViewById(R.id.msg_field);

        mSlider = v.findViewById(R.id.races);

        mViewPager = (ViewPager) v.findViewById(R.id.competitions);

        mHeaderView = v.findViewById(R.id.home_top);
        mContainerView = v.findViewById(R.id.container_sheets);

        viewMixRadio = (RadioButton) v.findViewById(R.id.action_view_mix);
        viewOffersRadio = (RadioButton) v.findViewById(R.id.action_view_offers);
        viewEmployeesRadio = (RadioButton) v.findViewById(R.id.action_view_employees);

        mWorkSpinner = (AutoCompleteTextView) v.findViewById(R.id.prompt_work);

        // The platform short animation time, used by both header slides.
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // Shows the shared application message only when it is set and non-empty; otherwise the
        // field keeps its layout visibility.
        if (AppActivity.msg != null && !AppActivity.msg.isEmpty()) {
            attention.setText(AppActivity.msg);
            attention.setVisibility(View.VISIBLE);
        }

        // The list is reloaded only when notified: a poll stores races on its own thread before
        // it notifies, and the pager must not see the new count before then.
        mViewPager.setAdapter(adapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

            // Snapshot that getCount and getItem both read, so the page count and the items
            // requested always come from the same list.
            List<CompetitionEntity> races = CompetitionEntity.getAll();

            @Override
            public void notifyDataSetChanged() {
                races = CompetitionEntity.getAll();
                super.notifyDataSetChanged();
            }

            @Override
            public android.support.v4.app.Fragment getItem(int i) {
                // Each page is a new ViewerFragment that gets the entry id at that position and
                // the usr field's id as arguments.
                android.support.v4.app.Fragment fragment = new ViewerFragment();
                Bundle bundle = new Bundle();
                bundle.putLong(
                        "fragment_id", races.get(i).getId());
                bundle.putLong(
                        "usr_id", usr.getId());
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                return races.size();
            }
        });

        CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.titles);
        indicator.setViewPager(mViewPager);

        // A slider with no entries is collapsed rather than shown empty.
        mSlider.setVisibility(size > 0 ? View.VISIBLE : View.GONE);

        // Mix is mode 0, employees 1, offers 2. On a mobile connection the current filter's remote
        // flag is cleared before show(). Because show() builds a new filter whenever the mode
        // changes, that cleared flag survives only when the same mode is clicked again. The
        // refresh call then copies that filter's work into the text box.
        viewMixRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetworkUtils.isConnectedByMobile()) {
                    mixFilter.setRemote(false);
                }
                show(0);
                refreshMixFiltersUI();
            }
        });

        viewOffersRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetworkUtils.isConnectedByMobile()) {
                    offersFilter.setRemote(false);
                }
                show(2);
                refreshOfferFiltersUI();
            }
        });

        viewEmployeesRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetworkUtils.isConnectedByMobile()) {
                    employeesFilter.setRemote(false);
                }
                show(1);
                refreshEmployeeFiltersUI();
            }
        });

        // Picking a suggestion closes the keyboard and brings the slider back, which touching the
        // box had hidden.
        mWorkSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                mSlider.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
            }
        });
        mWorkSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWorkSpinner.showDropDown();
            }
        });
        // Leaving the box restores the slider using the same rule as the pager setup.
        mWorkSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mSlider.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });

        // Returns false so the text view still gets the touch and handles focus and clicks; this
        // listener only hides the slider while typing.
        mWorkSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSlider.setVisibility(View.GONE);
                return false;
            }
        });
        // Keeps suggestions closed until the user taps the box.
        mWorkSpinner.dismissDropDown();

        ImageButton runQuery = (ImageButton) v.findViewById(R.id.action_search);
        // Builds all three filters from scratch. Their remote flag comes from any internet
        // connection, not only WiFi. Options set earlier in a filter activity are dropped for
        // every mode.
        runQuery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                hideKeyboard();

                MixFilter mfilter = new MixFilter();
                OffersFilter ofilter = new OffersFilter();
                EmployeesFilter efilter = new EmployeesFilter();

                boolean remote = NetworkUtils.isConnectToInternet();
                mfilter.setRemote(remote);
                ofilter.setRemote(remote);
                efilter.setRemote(remote);

                // An empty box gives no work. Otherwise the typed name is looked up with
                // getWorkByName. When that yields null, the raw text is stored as a free-text
                // search instead.
                Oficio work = TextUtils.isEmpty(mWorkSpinner.getText()) ? null : Oficio
                        .getWorkByName(mWorkSpinner.getText().toString());

                mfilter.setWork(work);
                ofilter.setWork(work);
                efilter.setWork(work);

                if (work == null) {
                    String text = mWorkSpinner.getText().toString();
                    mfilter.setText(text);
                    ofilter.setText(text);
                    efilter.setText(text);
                }

                mixFilter = mfilter;
                offersFilter = ofilter;
                employeesFilter = efilter;

                // Only the result fragment of the active mode is refreshed; frag 0 or -1 falls
                // through to mix.
                if (frag == 2) {
                    if (offersResultFragment != null)
                        offersResultFragment.refresh(offersFilter.toBundle());
                } else if (frag == 1) {
                    if (employeesResultFragment != null)
                        employeesResultFragment.refresh(employeesFilter.toBundle());
                } else {
                    if (mixResultFragment != null)
                        mixResultFragment.refresh(mixFilter.toBundle());
                }

                close();
            }
        });

        // On the first call frag is still -1, so show() always commits a result fragment for
        // whichever radio is checked (mix if none).
        if (viewOffersRadio.isChecked()) {
            show(2);
        } else if (viewEmployeesRadio.isChecked()) {
            show(1);
        } else show(0);

        return v;
    }

    /**
     * Updates the existing filters in place, so options returned earlier by a filter activity are
     * kept. The work or free text is derived as in the search button, and remote comes from any
     * internet connection. It then opens the filter activity for the current mode. Request codes
     * 1000, 999 and 888 are matched in onActivityResult.
     */
    public void showFilters() {

        hideKeyboard();

        // Update quick filters
        boolean remote = NetworkUtils.isConnectToInternet();
        mixFilter.setRemote(remote);
        offersFilter.setRemote(remote);
        employeesFilter.setRemote(remote);

        Oficio work = TextUtils.isEmpty(mWorkSpinner.getText()) ? null : Oficio
                .getWorkByName(mWorkSpinner.getText().toString());

        mixFilter.setWork(work);
        offersFilter.setWork(work);
        employeesFilter.setWork(work);
        if (work == null) {
            String text = mWorkSpinner.getText().toString();
            mixFilter.setText(text);
            offersFilter.setText(text);
            employeesFilter.setText(text);
        }

        if (frag == 2) {
            Intent intent = new Intent(getActivity(), OfferFilterActivity.class);
            intent.putExtras(offersFilter.toBundle());
            startActivityForResult(intent, 1000);
        } else if (frag == 1) {
            Intent intent = new Intent(getActivity(), EmployeeFilterActivity.class);
            intent.putExtras(employeesFilter.toBundle());
            startActivityForResult(intent, 999);
        } else {
            Intent intent = new Intent(getActivity(), MixFilterActivity.class);
            intent.putExtras(mixFilter.toBundle());
            startActivityForResult(intent, 888);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_filters, menu);
    }

    /**
     * The filter entry is visible only while the header is closed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.show_filters);
        item.setVisible(mFilterVisible);
    }

    /**
     * Consumes only the filter item; every other id goes to the parent class and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case R.id.show_filters:
                showFilters();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;

    }

    /**
     * Does nothing if newFragment is already the current mode. Otherwise it discards that mode's
     * filter for a new one whose remote flag comes from WiFi, creates a new result fragment with
     * the filter bundle plus usr_id, and replaces the container content. Keeping the fragment in
     * its field lets later refresh and selection calls reach it.
     */
    public void show(int newFragment) {

        Bundle args = new Bundle();
        android.support.v4.app.Fragment fragment = null;

        if (newFragment != frag) {

            boolean remote = NetworkUtils.isConnectedByWiFi();

            if (newFragment == 2) {
                offersFilter = new OffersFilter();
                offersFilter.setRemote(remote);
                args.putAll(offersFilter.toBundle());
                offersResultFragment = new OffersResultFragment();
                fragment = offersResultFragment;
            } else if (newFragment == 1) {
                employeesFilter = new EmployeesFilter();
                employeesFilter.setRemote(remote);
                args.putAll(employeesFilter.toBundle());
                employeesResultFragment = new EmployeesResultFragment();
                fragment = employeesResultFragment;
            } else {
                mixFilter = new MixFilter();
                mixFilter.setRemote(remote);
                args.putAll(mixFilter.toBundle());
                mixResultFragment = new MixResultFragment();
                fragment = mixResultFragment;
            }

            args.putLong("usr_id", usr.getId());
            fragment.setArguments(args);

            getChildFragmentManager().beginTransaction().replace(R.id.container_sheets, fragment)
                    .commit();

            // Recorded only after the commit, so frag always names a mode whose fragment field has
            // been set.
            frag = newFragment;
        }
    }

    /**
     * running is set true only inside run(), and stopTimer clears it. After a stop, a later start
     * creates a new thread even if the old one is still sleeping; the old one then exits because
     * timer no longer points to it.
     */
    private void startTimer() {
        if (timer == null || !running) {
            timer = new Thread(this);
            timer.start();
        }
    }

    /**
     * Public way to reload the entries, for example after new ones are stored. It touches views,
     * so it must run on the main thread.
     */
    public void postTask() {
        updatePro();
    }

    /**
     * Recounts and clamps index before notifying the adapter, which then rereads the list. The
     * slider is shown or hidden to match the new count.
     */
    private void updatePro() {
        setSize(CompetitionEntity.getAll().size());
        adapter.notifyDataSetChanged();

        mSlider.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reports header state for the SearchForm interface; the flags are written only on the main
     * thread by open/close and their animation listeners.
     */
    @Override
    public boolean isanimating() {
        return animating;
    }

    @Override
    public boolean isvisible() {
        return visible;
    }

    /**
     * Refreshes the pager first so the header shows current entries as it appears. The filter menu
     * item is hidden and the navigation icon switches to the menu icon. visible becomes true only
     * when the slide ends.
     */
    @Override
    public void open() {

        if (!isvisible()) {

            updatePro();

            mFilterVisible = false;
            getToolbar().setNavigationIcon(R.drawable.ic_menu_white_24dp);
            getActivity().invalidateOptionsMenu();

            animating = true;

            mHeaderView.setVisibility(View.VISIBLE);

            // Moves from one parent height above (-1.0) down to its resting place (0.0), with no
            // horizontal movement.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                    0.0f,
                    Animation.RELATIVE_TO_PARENT,
                    0.0f,
                    Animation.RELATIVE_TO_PARENT,
                    -1.0f,
                    Animation.RELATIVE_TO_PARENT,
                    0.0f);
            animation.setDuration(mShortAnimationDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    /* do nothing */
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    visible = true;
                    animating = false;
                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    /* do nothing */
                }
            });
            mHeaderView.startAnimation(animation);
        }
    }

    /**
     * Mirror of open(): the filter item is shown at once and the icon becomes a back arrow. The
     * header slides from 0.0 up to -1.0 parent heights and is set GONE only when the animation
     * ends, so it stays laid out until then.
     */
    @Override
    public void close() {

        if (isvisible()) {

            mFilterVisible = true;
            getToolbar().setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            getActivity().invalidateOptionsMenu();

            animating = true;
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                    0.0f,
                    Animation.RELATIVE_TO_PARENT,
                    0.0f,
                    Animation.RELATIVE_TO_PARENT,
                    0.0f,
                    Animation.RELATIVE_TO_PARENT,
                    -1.0f);
            animation.setDuration(mShortAnimationDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    /* do nothing */
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mHeaderView.setVisibility(View.GONE);
                    visible = false;
                    animating = false;

                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    /* do nothing */
                }
            });
            mHeaderView.startAnimation(animation);
        }

    }

    /**
     * These only set flags. The worker reads paused after each sleep, so a pause or resume can
     * take up to eight seconds to show. stopTimer does not interrupt the sleep; the loop ends on
     * its next check.
     */
    public synchronized void resumeTimer() {
        paused = false;
    }

    public void pauseTimer() {
        paused = true;
    }

    public synchronized void stopTimer() {
        running = false;
    }

    /**
     * Each pass sleeps 8000 ms and ignores interrupts. It posts message 0 only if the timer is not
     * paused, there are entries, and this thread is still the current timer.
     */
    @Override
    public void run() {

        running = true;

        while (running && timer == Thread.currentThread()) {

            try {
                Thread.sleep(8000L);
            } catch (InterruptedException e) {
            }

            if (!paused && size > 0 && timer == Thread.currentThread()) {
                timerHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * nextPro runs there and not on the worker.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            nextPro();
        }
    };

    /**
     * Sweeps back and forth instead of wrapping around. With size 3 from index 0 forward: 1, 2,
     * then at the end it turns and goes 1, 0, then turns again to 1. With one entry or none,
     * nothing moves.
     */
    private void nextPro() {

        if (size > 1) {

            if (forward) {
                if (index + 1 < size) {
                    index++;
                } else {
                    forward = false;
                    index--;
                }
            } else {
                if (index - 1 > -1) {
                    index--;
                } else {
                    forward = true;
                    index++;
                }
            }

            // Animated scroll, so the indicator follows it smoothly.
            mViewPager.setCurrentItem(index, true);

        }
    }

    /**
     * Starts the worker paused; onResume lets it post.
     */
    @Override
    public void onStart() {
        super.onStart();
        startTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTimer();
        // Loads the work list off the main thread. getActivity is checked because the fragment may
        // be detached by then, and in that case the adapter field keeps its previous value.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                if (getActivity() != null) {
                    mWorksAdapter = new ArrayAdapter<Oficio>(getActivity(),
                            android.R.layout.simple_dropdown_item_1line, Oficio.getAll());
                }

                return null;
            }

            // Back on the main thread, attaches the suggestions and copies the current mode's work
            // into the box.
            @Override
            protected void onPostExecute(Void aVoid) {
                mWorkSpinner.setAdapter(mWorksAdapter);
                if (frag == 2) {
                    refreshOfferFiltersUI();
                } else if (frag == 1) {
                    refreshEmployeeFiltersUI();
                } else refreshMixFiltersUI();
            }
        }.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTimer();
    }

    /**
     * For each request code, a RESULT_OK hides the header, loads the returned extras into that
     * mode's filter, refreshes its result fragment and syncs the text box. Any other result leaves
     * all state as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                close();
                offersFilter.load(data.getExtras());
                if (offersResultFragment != null) {
                    offersResultFragment.refresh(offersFilter.toBundle());
                }
                refreshOfferFiltersUI();
            }
        }

        if (requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {
                close();
                employeesFilter.load(data.getExtras());
                if (employeesResultFragment != null) {
                    employeesResultFragment.refresh(employeesFilter.toBundle());
                }
                refreshEmployeeFiltersUI();
            }
        }

        if (requestCode == 888) {
            if (resultCode == Activity.RESULT_OK) {
                close();
                mixFilter.load(data.getExtras());
                if (mixResultFragment != null) {
                    mixResultFragment.refresh(mixFilter.toBundle());
                }
                refreshMixFiltersUI();
            }
        }
    }

    /**
     * Order of handling: first clear a selection in the active result list, then reopen the header
     * if it is hidden. If neither applies, it returns false so the caller does its own back
     * handling. show() sets the fragment field before frag, so the fragment used for the current
     * mode is set.
     */
    @Override
    public boolean onBackPressed() {
        boolean result;

        if (frag == 0 && mixResultFragment.isSelection()) {
            mixResultFragment.clearSelection();
            result = true;
        } else if (frag == 1 && employeesResultFragment.isSelection()) {
            employeesResultFragment.clearSelection();
            result = true;
        } else if (frag == 2 && offersResultFragment.isSelection()) {
            offersResultFragment.clearSelection();
            result = true;
        } else if (frag == 0 && mixResultFragment.isSelection()) {
            mixResultFragment.clearSelection();
            result = true;
        } else if (!isvisible()) {
            open();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The toolbar navigation icon acts as back, so the arrow shown by close() reopens the header.
     */
    @Override
    public boolean onToolbarClick() {
        return onBackPressed();
    }

    /**
     * Writes the filter's work name into the box and closes the suggestions; with only free text
     * set, the box is left as typed. The two methods below do the same for their own modes.
     */
    private void refreshOfferFiltersUI() {

        OffersFilter f = offersFilter;

        if (f.getWork() != null) {
            mWorkSpinner.setText(f.getWork().toString());
            mWorkSpinner.dismissDropDown();
        }
    }

    private void refreshEmployeeFiltersUI() {

        EmployeesFilter f = employeesFilter;

        if (f.getWork() != null) {
            mWorkSpinner.setText(f.getWork().toString());
            mWorkSpinner.dismissDropDown();
        }
    }

    private void refreshMixFiltersUI() {

        MixFilter f = mixFilter;

        if (f.getWork() != null) {
            mWorkSpinner.setText(f.getWork().toString());
            mWorkSpinner.dismissDropDown();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_search_section;
    }

    @Override
    public String getSimpleTag() {
        return TAG;
    }

    /**
     * Uses the focused view's window token to close the keyboard; when nothing has focus it does
     * nothing.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
