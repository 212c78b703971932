/*
 * Shows one competition in three swipeable pages (description, ranking, invitations) and serves as
 * the SyncManager for their child fragments. onCreate loads the race and the user from the
 * arguments, and the options menu offers contact picking and a manual sync. Contact picking passes
 * through the READ_CONTACTS permission check, the system contacts picker and onActivityResult.
 * That step turns the chosen contact's first phone number into an invitation and switches to the
 * invitations page. Two request batches exist: requestRaces runs quietly from the app timer while
 * the fragment is resumed, and sync shows a progress dialog, reports errors in dialogs and keeps
 * its batch in lastRequest for retries. A successful SyncRequest in either batch resets the user
 * and notifies every registered listener.
 */
package com.ralmefen.app.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.entity.ContactString;
import com.ralmefen.app.entity.ToInviteEntity;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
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
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;

import java.util.ArrayList;
import java.util.List;

public class RaceFragment extends Fragment
        implements SyncManager, AppActivity.TimerTaskListener {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    final int REQUEST_READ_CONTACTS = 319;

    private CompetitionEntity race;
    private ViewPager mViewPager;
    private User usr;
    /**
     * Child fragments add themselves here; notifySyncronized calls them in the order they
     * registered.
     */
    private List<SyncListener> listeners = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * True from the moment a manual batch is sent until its response or error arrives. A recreated
     * view uses it to decide whether to show the progress dialog again.
     */
    private boolean syncing = false;
    /**
     * Batch that doRetry sends again; only requestRacesByNauta assigns it.
     */
    private Request lastRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps race, listeners, syncing and lastRequest across configuration
        // changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Class c = CompetitionEntity.class;
        Bundle bundle = this.getArguments();
        // Arguments must carry "competition_id" and "usr_id".
        race = (CompetitionEntity) CompetitionEntity.load(c, bundle.getLong("competition_id"));
        usr = User.load(User.class, bundle.getLong("usr_id"));
        getActivity().setTitle(race.getName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_pick_contact_and_sync, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem mSyncItem = menu.findItem(R.id.action_sync);
        // The sync item appears only on a mobile connection. Page changes and message responses
        // call invalidateOptionsMenu, so this check runs again.
        mSyncItem.setVisible(NetworkUtils.isConnectedByMobile());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        final int id = item.getItemId();
        if (id == R.id.action_add_friend) {
            pickPhoneContact();
        } else if (id == R.id.action_sync) {
            sync();
        } else {
            r = super.onOptionsItemSelected(item);
        }
        return r;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_race, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.sheets);
        final FragmentPagerAdapter mSectionsPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment f;
                // Page mapping: 1 is ranking, 2 is invitations, and any other position is the
                // description. getPageTitle uses the same mapping, and gotoPage(2) relies on it.
                switch(position) {
                    case 1:
                        f = new RankingFragment();
                        break;
                    case 2:
                        f = new FriendsFragment();
                        break;
                    default:
                        f = new DetailsFragment();
                }
                // Every page receives the same competition and user ids as this fragment.
                Bundle bundle = new Bundle();
                bundle.putLong("competition_id", race.getId());
                bundle.putLong("usr_id", usr.getId());
                f.setArguments(bundle);
                return f;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                String n;
                switch(position) {
                    case 1:
                        n = "Ranking";
                        break;
                    case 2:
                        n = "Invitaciones";
                        break;
                    default:
                        n = "Descripción";
                }
                return n;
            }
        };

        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the menu so onPrepareOptionsMenu re-evaluates the sync item.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // When a dialog exists from an earlier view of this retained fragment, a new one is built
        // for the current activity and shown again if a manual sync is still running.
        if (progressDialog != null) {
            progressDialog = new ProgressDialog(getActivity());
            if (syncing) {
                progressDialog.show();
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed together with the view so it does not outlive its window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void pickPhoneContact() {
        // Below Android M the permission is granted at install time, so picking starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is needed, the permission request is made only after the user taps
            // OK in the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setMessage(R.string.request_read_contact_message)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
            }
        } else {
            doPick();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_CONTACTS:
                // An empty result array, as from a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doPick();
                } else {
                    AppActivity.showToast(getString(R.string.read_contact_denied), Toast.LENGTH_LONG);
                }
                break;
            default:
        }
    }

    private void doPick() {
        final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // 800 is the request code that onActivityResult checks for.
        startActivityForResult(intent, 800);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == 800 && data != null) {
            final Uri uri = data.getData();
            if (uri != null) {
                Cursor c = null;
                try {
                    // managedQuery leaves the cursor to the activity, so it is not closed here.
                    // The phones cursor below is closed in finally.
                    c = getActivity().managedQuery(uri, null, null, null, null);
                    if (c.moveToFirst()) {
                        final String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        final String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        String cNumber = null;
                        // The phone table is queried only when the contact has a number. Otherwise
                        // cNumber stays null and isMobileValid decides the outcome.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            Cursor phones = getActivity().getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            try {
                                // Only the contact's first phone row is used, reduced to its
                                // digits.
                                phones.moveToFirst();
                                cNumber = ContactString.digitsOf(phones.getString(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            } finally {
                                phones.close();
                            }
                        }
                        final String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        if (ContactString.isMobileValid(cNumber)) {
                            final ToInviteEntity invitation = new ToInviteEntity();
                            invitation.setGuestName(name);
                            invitation.setGuestPhone(cNumber);
                            invitation.setRace(race);
                            // A true result from addInvitation moves to the invitations page. A
                            // false result asks the user to choose a different contact.
                            if (usr.addInvitation(invitation)) {
                                gotoPage(2);
                            } else {
                                AppActivity.showToast("Seleccione otro contacto");
                            }

                        } else {
                            AppActivity.showToast("Teléfono móvil inválido");
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading the contact is only logged, and no invitation is
                    // added.
                    Log.e("Error", "Pick contact");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer listener is registered only while the fragment is resumed, so background
        // refreshes stop while it is paused.
        AppActivity.getContext().addTimerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppActivity.getContext().removeTimerListener(this);
    }

    private void gotoPage(final int page) {
        mViewPager.setCurrentItem(page);
    }

    public void notifySyncronized() {
        notifySyncronized(new Bundle());
    }

    public void notifySyncronized(Bundle bundle) {
        for (int i = 0; i < listeners.size(); i ++) {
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

    @Override
    public void runTask() {
        requestRaces();
    }

    @Override
    public long ticksPerRun() {
        return 21;
    }

    /**
     * Background batch with no progress dialog, which is why the third argument is null. Errors
     * are only logged, and only in debuggable builds. Unlike the manual sync, it always includes
     * messages, stats, offers and contacts whatever the connection type.
     */
    public void requestRaces() {
        final RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                if (AppActivity.isDebuggable() && response.getError() != 0) {
                    Log.e("Error " + response.getError(), response.getErrorMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (AppActivity.isDebuggable()) {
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
        requestList.addRequest(new RacesRequest(null));
        requestList.addRequest(new MessagesRequest(null));
        requestList.addRequest(new UserStatsRequest(null));
        User user = AppActivity.getContext().getCurrentUser();
        // An offers request is added only when the current user has offers.
        if (!user.isOfferEmpty()) {
            requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
        }
        requestList.addRequest(new ContactsRequest(null));
        // SyncRequest goes last; on error 0 it clears the user's pending changes through reset()
        // and notifies the listeners.
        requestList.addRequest(new SyncRequest(usr, new Response.Listener<SyncResponse>() {
            @Override
            public void onResponse(SyncResponse response) {
                if (response.getError() == 0) {
                    usr.reset();
                    notifySyncronized();
                }
            }
        }));
        // Not kept in lastRequest, so doRetry still resends the batch a manual sync stored.

        Service.getNetworkService().addRequest(requestList);
    }
    
    @Override
    public void sync() {
        requestRacesByNauta();
    }

    public void requestRacesByNauta() {
        // A fresh dialog is built for each manual sync, and syncing stays true until the batch
        // listener or error listener clears it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        syncing = true;
        final RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                syncing = false;
                progressDialog.dismiss();
                // Error code handling: 0 does nothing, an information code shows a toast, an
                // invalid token marks the user, saves it and forces an exit, and any other code
                // shows an error dialog with the code and message.
                switch (response.getError()) {
                    case 0:
                        break;
                    case ApiError.INFORMATION_TOAST:
                        AppActivity.showToast(response.getErrorMessage());
                        break;
                    case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                        usr.setInvalidToken(true);
                        usr.save();
                        ForceExitDialog.show(getFragmentManager());
                        break;
                    default:
                        ErrorDialog.show(getFragmentManager(), response.getError(),
                                response.getErrorMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                syncing = false;
                progressDialog.dismiss();
                // Offline gives a toast. A timeout offers a retry dialog, and a SwitchWarning
                // offers to switch networks. Both dialogs lead to doRetry, which resends
                // lastRequest. Any other error shows a network failure dialog.
                if (NetworkUtils.isConnectToInternet()) {
                    if (error instanceof TimeoutError) {
                        retry();
                    } else if (error instanceof SwitchWarning) {
                        SwitchDialog.show(getFragmentManager(), new SwitchDialog.OnClickListener() {
                            @Override
                            public void onSwitch() {
                                doRetry();
                            }

                            @Override
                            public void onNegativeClick() { }
                        });
                    } else {
                        NetworkFailedDialog.show(getFragmentManager());
                    }
                } else {
                    AppActivity.showToast(getString(R.string.not_connected));
                }
            }
        }, progressDialog);
        requestList.addRequest(new RacesRequest(null));
        // Without a mobile connection the batch carries only the races and sync requests.
        if (NetworkUtils.isConnectedByMobile()) {
            requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
                @Override
                public void onResponse(MessagesResponse response) {
                    // The response can arrive after the fragment is detached, when getActivity()
                    // returns null.
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }));
            requestList.addRequest(new UserStatsRequest(null));
            User user = AppActivity.getContext().getCurrentUser();
            if (!user.isOfferEmpty()) {
                requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
            }
            requestList.addRequest(new ContactsRequest(null));
        }
        requestList.addRequest(new SyncRequest(usr, new Response.Listener<SyncResponse>() {
            @Override
            public void onResponse(SyncResponse response) {
                // A nonzero sync error shows a toast. The progress dialog is still dismissed by
                // the batch listener.
                switch(response.getError()) {
                    case 0:
                        usr.reset();
                        notifySyncronized();
                        progressDialog.dismiss();
                        break;
                    default:
                        AppActivity.showToast("Error!");
                }
            }
        }));
        // Kept so the timeout and network-switch dialogs can resend this same batch.
        this.lastRequest = requestList;

        Service.getNetworkService().addRequest(requestList);
    }

    private void retry() {
        // The retry button in the timeout dialog resends the stored batch through doRetry.
        TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
            @Override
            public void onRetryClick() {
                doRetry();
            }
        });
    }

    private void doRetry() {
        // This resends lastRequest, which is the batch built last by a manual sync, and
        // shows the current progress dialog again.
        progressDialog.show();
        syncing = true;
        Service.getNetworkService().addRequest(lastRequest);
    }
}
