/*
 * Lists a user's schedules in a RecyclerView and opens WorkEditorActivity to add or edit them from
 * the options menu, the empty-state button or an item click. The user comes from the "usr_id"
 * argument in onCreate, where this fragment also subscribes to the user's entity changes until
 * onDestroy. Resume, user change or reset, and sync callbacks from the parent fragment (which must
 * be a SyncManager) each reload the adapter. Sync does so only once the view exists. Each then
 * recomputes from the item count which of the empty button, content area and description are
 * shown.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.orm.EntityListener;
import com.ralmefen.app.service.util.SyncManager;
import com.ralmefen.app.ui.activity.WorkEditorActivity;
import com.ralmefen.app.ui.adapter.ScheduleItemListener;
import com.ralmefen.app.ui.adapter.ScheduleListAdapter;

public class ScheduleFragment extends Fragment implements ScheduleItemListener, SyncManager.SyncListener, EntityListener<User> {
    private ScheduleListAdapter schedulesAdapter;
    private View mDescriptionView, mContentView;
    private User usr;
    private Button firstAdd;

    public ScheduleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        usr = User.load(User.class, getArguments().getLong("usr_id"));
        usr.addListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only a visible fragment adds the add action, so a hidden one contributes no menu item.
        if (isVisible())
            inflater.inflate(R.menu.menu_add_schedule, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bool;

        switch (item.getItemId()) {
            case R.id.action_add_schedule:
                // Both this menu action and the empty-state button start the editor for a new
                // schedule of the current user.
                add(usr.getId());
                bool = true;
                break;
            default:
                bool = super.onOptionsItemSelected(item);
        }

        return bool;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule, container, false);
        mDescriptionView = v.findViewById(R.id.description);
        RecyclerView scheduleList = (RecyclerView) v.findViewById(R.id.items);
        mContentView = v.findViewById(R.id.content);

        scheduleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the user and this fragment, which receives item clicks through
        // ScheduleItemListener.
        schedulesAdapter = new ScheduleListAdapter(usr, this);
        scheduleList.setAdapter(schedulesAdapter);

        firstAdd = (Button) v.findViewById(R.id.empty);
        firstAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(usr.getId());
            }
        });
        firstAdd.setText(getString(R.string.text_schedule_container));
        // Visibility follows the item count: with 0 items only the add button shows, with 1 item
        // the content shows without the description, and with 2 or more both content and
        // description show.
        firstAdd.setVisibility(schedulesAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(schedulesAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        mDescriptionView.setVisibility(schedulesAdapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    /**
     * Refreshes the ui according to the adapter contents.
     */
    public void refresh() {
        schedulesAdapter.reload();

        firstAdd.setVisibility(schedulesAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(schedulesAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        mDescriptionView.setVisibility(schedulesAdapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSynchronized(Bundle args) {
        // The adapter and views exist only after onCreateView, so a sync that arrives earlier is
        // ignored.
        if (schedulesAdapter != null) {
            refresh();
        }
    }

    @Override
    public void onItemClick(long id) {
        edit(id);
    }

    @Override
    public void onItemLongClick(long id) {
    }

    /**
     * Entity changes update the add button, the list and the description visibility, as refresh
     * does.
     */
    @Override
    public void onChanged(User entity) {
        schedulesAdapter.reload();

        firstAdd.setVisibility(schedulesAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(schedulesAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        mDescriptionView.setVisibility(schedulesAdapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onReset(User entity) {
        // A reset is handled the same way as a change.
        schedulesAdapter.reload();

        firstAdd.setVisibility(schedulesAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(schedulesAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        mDescriptionView.setVisibility(schedulesAdapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((SyncManager) getParentFragment()).addListener(this);
    }

    @Override
    public void onDetach() {
        // Unregisters from the same parent SyncManager that onAttach registered with.
        super.onDetach();

        ((SyncManager) getParentFragment()).removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the user stops notifying this fragment once
        // it is destroyed.
        usr.removeListener(this);
    }

    @Override
    public void onSetMain(long id, long idOld) {
    }

    @Override
    public void onEdit(long id) {
    }

    private void edit(long id) {
        // Opens the editor in "edit" mode for the clicked schedule, with request code 11, so the
        // result is delivered to this fragment's onActivityResult.
        Intent intent = new Intent(getActivity(), WorkEditorActivity.class);
        Bundle b = new Bundle();
        b.putString("mode", "edit");
        b.putInt("schedule_id", (int) id);
        intent.putExtras(b);
        startActivityForResult(intent, 11);
    }

    private void add(long usr_id) {
        // Unlike edit, no "mode" extra is set; the editor receives only the owning user's id, with
        // the same request code 11.
        Intent intent = new Intent(getActivity(), WorkEditorActivity.class);
        Bundle b = new Bundle();
        b.putInt("usr_id", (int) usr_id);
        intent.putExtras(b);
        startActivityForResult(intent, 11);
    }
}
