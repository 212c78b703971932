/*
 * Lists one user's careers in a RecyclerView and opens CourseEditorActivity to add or edit one.
 * The user is loaded from the usr_id argument in onCreate. The list is refreshed on every resume
 * and on each sync callback from the parent fragment, which must implement SyncManager because
 * this fragment registers with it on attach and unregisters on detach. A button in the empty state
 * takes the list's place when the adapter has no items.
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
import com.ralmefen.app.ui.activity.CourseEditorActivity;
import com.ralmefen.app.ui.adapter.CareerRListAdapter;
import com.ralmefen.app.ui.adapter.ItemClickListener;

public class UserCareersFragment extends Fragment implements ItemClickListener, SyncManager.SyncListener {

	public static final String TAG = UserCareersFragment.class.getSimpleName();

	private CareerRListAdapter careersAdapter;
	private Button firstAdd;
	private User usr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Requires a usr_id argument; onCreateView builds the adapter from this user.
		usr = User.load(User.class, getArguments().getLong("usr_id"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The add-career action is added only while the fragment is visible, so a hidden instance
		// adds no menu items.
		if (isVisible()) {
			inflater.inflate(R.menu.menu_add_career, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.action_add_career:
				add(usr.getId());
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_collection, container, false);

		RecyclerView careerList = (RecyclerView) v.findViewById(R.id.items);
		careerList.setLayoutManager(new LinearLayoutManager(getActivity()));
		careersAdapter = new CareerRListAdapter(usr, this);
		careerList.setAdapter(careersAdapter);

		firstAdd = (Button) v.findViewById(R.id.empty);
		firstAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add(usr.getId());
			}
		});
		firstAdd.setText(getString(R.string.text_career_container));
		// The empty-state button shows only at zero items: 0 careers shows it, 1 hides it.
		firstAdd.setVisibility(careersAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	public void refresh() {
		careersAdapter.notifyDataSetChanged();
		firstAdd.setVisibility(careersAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onSynchronized(Bundle bundle) {
		// Sync callbacks can arrive before onCreateView has built the adapter; they are dropped
		// until then.
		if (careersAdapter != null) {
			refresh();
		}
	}

	@Override
	public void onAttach(Activity activity) {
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

	private void edit(long id) {
		Intent intent = new Intent(getActivity(), CourseEditorActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("mode", "edit");
		// The long id is narrowed to int for the extra.
		bundle.putInt("career_id", (int) id);
		intent.putExtras(bundle);

		// Both editor launches use request code 2 and no result is handled here; onResume
		// refreshes the list on return instead.
		startActivityForResult(intent, 2);
	}

	private void add(long id) {
		Intent intent = new Intent(getActivity(), CourseEditorActivity.class);

		Bundle bundle = new Bundle();
		// Add mode is signalled by a usr_id extra with no mode entry, unlike edit.
		bundle.putInt("usr_id", (int) id);
		intent.putExtras(bundle);

		startActivityForResult(intent, 2);
	}
}
