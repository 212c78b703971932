/*
 * Lists a user's languages with LanguageRListAdapter and launches LanguageEditorActivity, either
 * without a mode for a new entry, from the menu action or the empty-state button, or in "edit"
 * mode for a tapped row. onCreate loads the user from "usr_id" and onCreateView wires the list and
 * button. refresh, run on each resume and after each sync, notifies the adapter and then shows the
 * button only when the adapter has no items. The fragment must sit inside a parent that implements
 * SyncManager, which it joins on attach and leaves on detach.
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
import com.ralmefen.app.ui.activity.LanguageEditorActivity;
import com.ralmefen.app.ui.adapter.ItemClickListener;
import com.ralmefen.app.ui.adapter.LanguageRListAdapter;

public class LanguagesFragment extends Fragment implements ItemClickListener, SyncManager.SyncListener {
    private LanguageRListAdapter languagesAdapter;
    private Button firstAdd;
    private User usr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without a "usr_id" argument, getLong returns 0 and that id is loaded.
        usr = User.load(User.class, getArguments().getLong("usr_id"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The add-language action is inflated only while this fragment is visible, so it appears
        // only for the page on screen.
        if (isVisible())
            inflater.inflate(R.menu.menu_add_language, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add_language:
                add(usr.getId());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_collection, container, false);

        RecyclerView languageList = (RecyclerView) v.findViewById(R.id.items);
        languageList.setLayoutManager(new LinearLayoutManager(getActivity()));
        languagesAdapter = new LanguageRListAdapter(usr, this);
        languageList.setAdapter(languagesAdapter);

        this.firstAdd = (Button) v.findViewById(R.id.empty);
        firstAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add(usr.getId());
            }
        });
        firstAdd.setText(getString(R.string.text_language_container));
        // With zero items the add button stands in for the empty list; any item hides it.
        firstAdd.setVisibility(languagesAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both editor launches use request code 1, but no result handler exists here, so this
        // refresh on returning is what shows the changes.
        refresh();
    }

    /**
     * Refresh the data.
     */
    public void refresh() {
        // The adapter is notified before its count is read for the empty-state button.
        languagesAdapter.notifyDataSetChanged();
        firstAdd.setVisibility(languagesAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSynchronized(Bundle bundle) {
        // Skips a sync that lands before onCreateView has built the adapter and button.
        if (languagesAdapter != null) {
            refresh();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The parent is cast to SyncManager, so this fragment must be nested in a fragment
        // implementing that interface.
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
        Intent intent = new Intent(getActivity(), LanguageEditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mode", "edit");
        // The long id is cast to int for the extra, so the editor sees the same number only for
        // ids that fit in an int.
        bundle.putInt("language_id", (int) id);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * Create a 'add' intent.
     *
     * @param id
     */
    private void add(long id) {
        Intent intent = new Intent(getActivity(), LanguageEditorActivity.class);
        Bundle bundle = new Bundle();
        // The add intent carries only the owner's id, with no "mode" key.
        bundle.putInt("usr_id", (int) id);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }
}
