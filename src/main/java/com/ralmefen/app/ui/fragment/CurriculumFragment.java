/*
 * Shows the current user's curriculum as a five-page pager, with a bottom toolbar that offers to
 * send unsynced edits to the server. Page changes are refused while the education-level page (0)
 * or the schedule page (2) is incomplete. save() checks the education level, stores it on the user
 * and calls sync(). sync() queues one RequestList batch behind a progress dialog and, on success,
 * resets the user and notifies every registered SyncListener. Failures reopen the toolbar and can
 * resubmit the same batch. The toolbar opens when the user entity changes and closes when it is
 * reset.
 */
package com.ralmefen.app.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.EduLevel;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.orm.EntityListener;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.SyncRequest;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.response.SyncResponse;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.service.util.SyncManager;
import com.ralmefen.app.ui.dialog.NumberPickerDialog;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.nav.AbstractFragment;
import com.ralmefen.app.ui.view.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the SyncManager for its child pages, receives number-picker results for the
 * education-level page, and listens to the user entity held in usr.
 */
public class CurriculumFragment extends AbstractFragment implements NumberPickerDialog.OnNumberSelectedListener, SyncManager,
        EntityListener<User> {
    public static final String TAG = CurriculumFragment.class.getSimpleName();
    /**
     * Re-entry guard for save(); it is true only while one save() call is running.
     */
    private boolean ignore = false;
    private View rootView;
    private ViewPager mViewPager;
    FragmentPagerAdapter mSectionsPagerAdapter;
    CoordinatorLayout mCoordinator;
    /**
     * The page-0 instance, assigned when the adapter creates it; getPro() falls back to the stored
     * education level while this is null.
     */
    private ProLevelFragment proLevelFragment;

    private FrameLayout mToolbarBottom;

    private ImageButton mCancelButton;
    private ProgressDialog progressDialog;
    /**
     * True from the start of a batch until one of the RequestList listeners runs; onCreateView
     * uses it to decide whether to show the dialog again.
     */
    private boolean syncing = false;
    /**
     * The most recent batch, resubmitted unchanged by doRetry().
     */
    private Request lastRequest;

    /**
     * Index of the last page the user was allowed to reach; it is restored into the pager on every
     * onCreateView.
     */
    int page = 0;

    private List<SyncListener> listeners = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps page, syncing and lastRequest across configuration changes;
        // the user listener added here is removed in onDestroy.
        this.setRetainInstance(true);
        setHasOptionsMenu(true);
        usr.addListener(this);
    }

    /**
     * Slides the toolbar back to its resting position; the cancel button is enabled only while the
     * user reports itself as synced.
     */
    public void open() {
        mToolbarBottom.setVisibility(View.VISIBLE);
        mToolbarBottom.animate().translationY(0)
                .setInterpolator(new AccelerateInterpolator(2.0f))
                .start();
        mCancelButton.setEnabled(usr.isSync());
    }

    /**
     * Moves the toolbar down by its own height so it leaves the screen; its visibility is left
     * unchanged.
     */
    public void close() {
        mToolbarBottom.animate().translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height))
                .setInterpolator(new DecelerateInterpolator(2.0f))
                .start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_curriculum, container, false);
        // Positions 1 to 4 map to fixed sections, and any other position (here 0) creates a
        // ProLevelFragment that is remembered; every page gets the user id under "usr_id".
        mSectionsPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int pos) {
                Fragment f;
                if (pos == 1) {
                    f = new HistoryFragment();
                } else if (pos == 2) {
                    f = new ScheduleFragment();
                } else if (pos == 3) {
                    f = new UserCareersFragment();
                } else if (pos == 4) {
                    f = new LanguagesFragment();
                } else {
                    proLevelFragment = new ProLevelFragment();
                    f = proLevelFragment;
                }
                Bundle args = new Bundle();
                args.putLong("usr_id", usr.getId());
                f.setArguments(args);
                return f;
            }

            @Override
            public int getCount() {
                // Must match the length of the curriculum_sections array, which supplies the page
                // titles.
                return 5;
            }

            @Override
            public CharSequence getPageTitle(int pos) {
                return getResources().getStringArray(R.array.curriculum_sections)[pos];
            }
        };

        mCoordinator = (CoordinatorLayout) rootView.findViewById(R.id.main_content);

        mViewPager = (ViewPager) rootView.findViewById(R.id.user_pagers);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(page);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {
                // Keep the user on a section until its required data is complete
                if (page == 0 && pos != page && !getPro().isFill()) {
                    mViewPager.setCurrentItem(0, true);
                    String message = "Complete los campos";
                    if (getPro().getLevel() == null) {
                        message = "Seleccione nivel profesional";
                    } else if (getPro().getOccupation() == null && !getPro().getLevel().getName().contains("9no") && !getPro().getLevel().getName().contains("12mo")) {
                        message = "Seleccione especialidad";
                    } else if (getPro().getYear() == null) {
                        message = "Seleccione año";
                    }
                    AppActivity.showToast(message);
                } else if (page == 2 && pos > page && (usr.getSchedules().size() == 0 || usr.getMainSchedule() == null)) {
                    mViewPager.setCurrentItem(2, true);
                    String message = usr.getSchedules().size() == 0 ? "Adicione al menos un oficio" : "Seleccione su oficio principal";
                    AppActivity.showToast(message);
                } else {
                    // Only accepted changes update page, so the guards above always compare
                    // against the last legitimate page.
                    page = pos;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mViewPager.setHorizontalScrollBarEnabled(false);

        CirclePageIndicator p = (CirclePageIndicator) rootView.findViewById(R.id.titles);
        p.setViewPager(mViewPager);

        final Button mSyncButton = (Button) rootView.findViewById(R.id.action_sync);
        mToolbarBottom = (FrameLayout) rootView.findViewById(R.id.toolbar_bottom);
        mCancelButton = (ImageButton) rootView.findViewById(R.id.action_cancel);

        // Initial placement without animation: hidden and shifted down when synced, visible and at
        // rest otherwise.
        mToolbarBottom.setVisibility(usr.isSync() ? View.GONE : View.VISIBLE);
        mToolbarBottom.setTranslationY(usr.isSync() ? getResources().getDimensionPixelSize(R.dimen.toolbar_height) : 0f);

        mSyncButton.setText(getString(R.string.action_sync));
        mSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                save();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // This jump goes through onPageSelected with page 0, so it is undone when the education
        // level is not yet filled.
        if (getArguments().getBoolean("go2_schedule", false)) {
            mViewPager.setCurrentItem(2, true);
        }
        // A dialog that existed before the view was recreated is replaced by one bound to the
        // current activity and shown again if a batch is still in flight.
        if (progressDialog != null) {
            progressDialog = new ProgressDialog(getActivity());
            if (syncing) {
                progressDialog.show();
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar follows the user's synced flag every time the fragment resumes.
        if (usr.isSync())
            close();
        else if (!usr.isSync())
            open();
    }

    @Override
    public void onChanged(User entity) {
        open();
    }

    @Override
    public void onReset(User oldEntity) {
        close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the progress dialog from outliving the view it was shown over.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        usr.removeListener(this);
    }

    public void notifySyncronized() {
        notifySyncronized(new Bundle());
    }

    /**
     * Listeners are called in registration order; the no-argument overload passes an empty Bundle.
     */
    public void notifySyncronized(Bundle bundle) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSynchronized(bundle);
        }
    }

    @Override
    public void addListener(SyncListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    /**
     * Prefers the unsaved edits held by the page-0 fragment once it exists; before that, it
     * returns the user's stored level.
     */
    private EduLevel getPro() {
        return proLevelFragment == null ? usr.getEduLevel() : proLevelFragment.getPro();
    }

    private void save() {
        if (!ignore) {
            ignore = true;
            EduLevel pro = getPro();
            boolean missData = true;
            // Complete means a level and a year are set and either an occupation is chosen or the
            // level name contains "9no" or "12mo"; for example, a "12mo" level with a year and no
            // occupation counts as complete.
            if (pro.getLevel() != null && ((pro.getLevel().getName().contains("9no") || pro.getLevel().getName().contains("12mo") || pro.getOccupation() != null) && pro.getYear() != null)) {
                missData = false;
            }

            boolean modify = true;
            // Runs only when data is complete, so level and year are non-null here. The XOR flags
            // an occupation that is set on one side only; the next clause compares two non-null
            // occupations.
            if (!missData && (!pro.getLevel().equals(usr.getEduLevel().getLevel())
                            || pro.getOccupation() == null ^ usr.getEduLevel().getOccupation() == null
                            || (pro.getOccupation() != null && !pro.getOccupation().equals(usr.getEduLevel().getOccupation()))
                            || !pro.getYear().equals(usr.getEduLevel().getYear()))) {
                modify = true;
            } else {
                modify = false;
            }
            if (missData) {
                String message = "Complete los campos";
                if (pro.getLevel() == null) {
                    message = "Seleccione nivel";
                } else if (!pro.getLevel().getName().contains("9no") && !pro.getLevel().getName().contains("12mo") && pro.getOccupation() == null) {
                    message = "Seleccione especialidad";
                } else if (pro.getYear() == null) {
                    message = "Seleccione año";
                }
                AppActivity.showToast(message);
            } else if (modify) {
                pro.save();
                usr.setEduLevel(pro);
                usr.save();
                sync();
            } else {
                // An unchanged level is still synced when the user has other unsynced changes;
                // only an already synced user gets the "no changes" toast.
                if (usr.isSync())
                    AppActivity.showToast(getString(R.string.message_no_modify));
                else
                    sync();
            }
            ignore = false;
        }
    }

    @Override
    public void onNumberSelected(int number) {
        // Forwards the picked number to the page-0 fragment, which must already have been created
        // by the adapter.
        proLevelFragment.onNumberSelected(number);
    }

    @Override
    public void sync() {
        // Hides the toolbar and shows a new progress dialog for the duration of the batch.
        close();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        syncing = true;
        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(final ResponseList response) {
                syncing = false;
                progressDialog.dismiss();
                // Batch-level result. Code 0 needs no further action. An invalid token marks the
                // user, saves it and forces an exit. INFORMATION_TOAST only shows its message. Any
                // other code reopens the toolbar and shows an error dialog.
                switch (response.getError()) {
                    case 0:
                        break;
                    case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                        usr.setInvalidToken(true);
                        usr.save();
                        ForceExitDialog.show(getFragmentManager());
                        break;
                    case ApiError.INFORMATION_TOAST:
                        AppActivity.showToast(response.getErrorMessage(), Toast.LENGTH_LONG);
                        break;
                    default:
                        open();
                        ErrorDialog.show(getFragmentManager(), response.getError(), response.getErrorMessage());
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures always reopen the toolbar so the user can try to save again.
                open();

                syncing = false;
                progressDialog.dismiss();
                // Online: a timeout offers a retry, a SwitchWarning offers a switch whose
                // confirmation resubmits the batch, and any other error shows the network-failed
                // dialog. Offline: only a toast is shown.
                if (NetworkUtils.isConnectToInternet()) {
                    if (error instanceof TimeoutError) {
                        CurriculumFragment.this.retry();
                    } else if (error instanceof SwitchWarning) {
                        SwitchDialog.show(getFragmentManager(), new SwitchDialog.OnClickListener() {
                            @Override
                            public void onNegativeClick() {
                            }

                            @Override
                            public void onSwitch() {
                                doRetry();
                            }
                        });
                    } else {
                        NetworkFailedDialog.show(getFragmentManager());
                    }
                } else {
                    AppActivity.showToast(getString(R.string.not_connected));
                }
            }
        }, progressDialog);
        requestList.addRequest(new SyncRequest(usr, new Response.Listener<SyncResponse>() {
            @Override
            public void onResponse(final SyncResponse response) {
                // On code 0 the user is reset, child pages registered as SyncListeners refresh,
                // and the confirmation toast is shown.
                switch (response.getError()) {
                    case 0:
                        usr.reset();
                        notifySyncronized();
                        progressDialog.dismiss();
                        AppActivity.showToast(getString(R.string.message_is_sync));
                        break;
                    case ApiError.INFORMATION_TOAST:
                        AppActivity.showToast(response.getErrorMessage());
                        break;
                    default:
                        open();
                        ErrorDialog.show(getFragmentManager(), response.getError(), response.getErrorMessage());
                        break;
                }
            }
        }));

        // The extra refresh requests (races, messages, stats, offers, contacts) join the batch
        // only when NetworkUtils reports a mobile connection.
        if (NetworkUtils.isConnectedByMobile()) {
            requestList.addRequest(new RacesRequest(null));

            requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                @Override
                public void onResponse(MessagesResponse response) {
                    if (getActivity() != null) {
                        // Rebuilds the options menu after messages arrive, provided the fragment
                        // is still attached to an activity.
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }));

            requestList.addRequest(new UserStatsRequest(null));

            User user = AppActivity.getContext().getCurrentUser();
            // Offer information is requested only for a user who has offers.
            if (!user.isOfferEmpty())
                requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));

            requestList.addRequest(new ContactsRequest(null));
        }
        // Kept so that a retry resubmits this exact batch, together with all its listeners.
        lastRequest = requestList;
        Service.getNetworkService().addRequest(requestList);
    }

    private void retry() {
        TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
            @Override
            public void onRetryClick() {
                doRetry();
            }
        });
    }

    private void doRetry() {
        // Reuses the dialog created by the last sync() instead of creating a new one, so sync()
        // must have run at least once.
        progressDialog.show();
        syncing = true;
        Service.getNetworkService().addRequest(lastRequest);
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_curriculum_section;
    }

    @Override
    public String getSimpleTag() {
        return TAG;
    }
}
