/*
 * Lists a user's history records in a RecyclerView and opens HistoryEditorActivity either to add a
 * record, from the menu item or the empty-state button, or to edit a tapped row. The user comes
 * from the "usr_id" argument in onCreate, and the adapter and button are built in onCreateView.
 * refresh re-evaluates the empty state against the adapter on every resume and after each sync.
 * The parent fragment must implement SyncManager, because this fragment registers with it on
 * attach and unregisters on detach.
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
import com.ralmefen.app.service.util.SyncManager;
import com.ralmefen.app.ui.activity.HistoryEditorActivity;
import com.ralmefen.app.ui.adapter.HistoryAdapter;
import com.ralmefen.app.ui.adapter.ItemClickListener;

public class HistoryFragment extends Fragment implements ItemClickListener, SyncManager.SyncListener {
    private HistoryAdapter historyAdapter;
    private Button firstAdd;
    private User usr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Bundle.getLong without a default yields 0 when "usr_id" is absent.
        usr = User.load(User.class, getArguments().getLong("usr_id"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The add item is contributed only while this fragment is visible, so a hidden instance
        // adds nothing to the shared options menu.
        if (isVisible())
            inflater.inflate(R.menu.menu_add_record, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add_record:
                add(usr.getId());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_collection, container, false);

        RecyclerView history = (RecyclerView) v.findViewById(R.id.items);
        history.setLayoutManager(new LinearLayoutManager(getActivity()));
        historyAdapter = new HistoryAdapter(usr, this);
        history.setAdapter(historyAdapter);

        this.firstAdd = (Button) v.findViewById(R.id.empty);
        firstAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(usr.getId());
            }
        });
        firstAdd.setText(getString(R.string.text_history_container));
        // The button doubles as the empty view: it is shown for zero records and gone otherwise.
        firstAdd.setVisibility(historyAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The editor's result is not handled here; returning from it resumes the fragment, and
        // this refresh picks up added or edited records.
        refresh();
    }

    /**
     * Refresh the view.
     */
    public void refresh() {
        firstAdd.setVisibility(historyAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSynchronized(Bundle bundle) {
        // A sync can arrive after attach but before onCreateView has created the adapter and
        // button, so it is skipped then.
        if (historyAdapter != null) {
            refresh();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The parent is cast to SyncManager, so a parent without that interface makes attaching
        // throw ClassCastException.
        super.onAttach(activity);
        ((SyncManager) getParentFragment()).addListener(this);
    }

    @Override
    public void onDetach() {
        ((SyncManager) getParentFragment()).removeListener(this);
        super.onDetach();
    }

    @Override
    public void onItemClick(long id) {
        edit(id);
    }

    @Override
    public void onItemLongClick(long id) {

    }

    /**
     * Create a 'edit' intent.
     *
     * @param id
     */
    private void edit(long id) {
        Intent intent = new Intent(getActivity(), HistoryEditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mode", "edit");
        // The id is narrowed to int, so only ids within int range reach the editor unchanged.
        bundle.putInt("record_id", (int) id);
        intent.putExtras(bundle);
        startActivityForResult(intent, 3);
    }

    /**
     * Create a 'add' intent.
     *
     * @param id
     */
    private void add(long id) {
        Intent intent = new Intent(getActivity(), HistoryEditorActivity.class);
        Bundle bundle = new Bundle();
        // Unlike edit, no "mode" extra is set; only the owner's id is passed.
        bundle.putInt("usr_id", (int) id);
        intent.putExtras(bundle);
        startActivityForResult(intent, 3);
    }
}
