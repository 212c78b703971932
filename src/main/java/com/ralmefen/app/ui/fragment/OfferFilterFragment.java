/*
 * Shows a form for narrowing a list of offers by work, state, city, time, pay way and amount,
 * seeded from an OffersFilter read from the fragment arguments. onCreateView inflates the form and
 * shows a loading view. The first onResume builds every adapter on a background thread, then
 * onPostExecute attaches them, restores the filter's values and crossfades to the form. Picking a
 * state rebuilds the city spinner from that state's cities. Pressing home calls getFilterBundle to
 * write the widgets back into the shared filter and returns it to the calling activity as
 * RESULT_OK.
 */
package com.ralmefen.app.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pay;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.filter.OffersFilter;
import com.ralmefen.app.ui.adapter.MyArrayAdapter;

import java.util.ArrayList;

public class OfferFilterFragment extends Fragment {

    /**
     * This one instance is filled from the arguments and then overwritten by getFilterBundle().
     * Fields the user leaves at "anything" are reset to null. Spinners that have no adapter yet
     * keep the value the field already had.
     */
    private OffersFilter f = new OffersFilter();

    private View mContentView;
    private View mLoadingView;

    /**
     * Read once in onCreateView from the platform's short animation time and used for both halves
     * of crossfade.
     */
    private int mShortAnimationDuration;

    private ArrayAdapter<Oficio> mWorksAdapter;
    private AutoCompleteTextView mWorkSpinner;

    private Spinner mStateSpinner;
    private MyArrayAdapter mStatesAdapter;


    private Spinner mCitySpinner;
    private MyArrayAdapter mCitiesAdapter;
    private View mCityLayout;

    private Spinner mTimeSpinner;
    private MyArrayAdapter mTimesAdapter;

    private Spinner mPayWaySpinner;
    private MyArrayAdapter mPayWaysAdapter;

    private EditText mMoneyView;

    /**
     * Guards onResume so the adapters are built and the saved values restored only on the first
     * resume; later resumes leave the widgets as the user set them.
     */
    private boolean isLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The loaded values reach the widgets only in onPostExecute, once the adapters exist.
        f.load(getArguments());
    }

    /**
     * Copies the widget values into f and returns f.toBundle(). Each spinner is read only once its
     * adapter is set, so a call before loading finishes returns the fields as loaded from the
     * arguments. Money text that Integer.parseInt rejects puts an error on the field and leaves
     * the previous amount in f; callers check mMoneyView.getError() to detect this.
     */
    public Bundle getFilterBundle() {

        // Empty text clears the work; otherwise the typed text is looked up by name, so the field
        // carries a work's name rather than a selected position.
        if (mWorkSpinner.getAdapter() != null)
            f.setWork(TextUtils.isEmpty(mWorkSpinner.getText()) ? null : Oficio.getWorkByName(mWorkSpinner.getText().toString()));

        // Position 0 of each spinner is the "anything" option; INVALID_POSITION means no adapter yet
        if (mStateSpinner.getSelectedItemPosition() > 0) {
            f.setState((State) mStateSpinner.getSelectedItem());
            // The city is kept only while a state is chosen, and position 0 clears it. Example:
            // state at position 3 and city at 0 give that state and a null city.
            f.setCity(mCitySpinner.getSelectedItemPosition() > 0 ? (City) mCitySpinner.getSelectedItem() : null);
        } else if (mStateSpinner.getSelectedItemPosition() == 0) {
            f.setState(null);
            f.setCity(null);
        }


        if (mTimeSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
            f.setTime(mTimeSpinner.getSelectedItemPosition() == 0 ? null : (Time) mTimeSpinner.getSelectedItem());
        }
        if (mPayWaySpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
            f.setPayWay(mPayWaySpinner.getSelectedItemPosition() == 0 ? null : (Pay) mPayWaySpinner.getSelectedItem());
        }

        // Clearing the error first means a failed parse on an earlier call does not block a later
        // valid return through home.
        mMoneyView.setError(null);
        if (!TextUtils.isEmpty(mMoneyView.getText())) {
            try {
                // Example: "1500" sets 1500; "15a", or digits beyond the int range, throw
                // NumberFormatException, which is caught below.
                f.setAmount(Integer.parseInt(mMoneyView.getText().toString()));
            } catch (Exception e) {
                mMoneyView.setError("Número inválido");
                mMoneyView.requestFocus();
            }
        }
        return f.toBundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offer_filters, container, false);

        mContentView = v.findViewById(R.id.content);
        mLoadingView = v.findViewById(R.id.spinner_loading);

        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // loading() uses mContentView and mLoadingView, so it must come after both lookups above.
        loading();

        mWorkSpinner = (AutoCompleteTextView) v.findViewById(R.id.prompt_work);
        mStateSpinner = (Spinner) v.findViewById(R.id.promp_state);
        mCitySpinner = (Spinner) v.findViewById(R.id.promp_city);
        mCityLayout = v.findViewById(R.id.city_container);
        mTimeSpinner = (Spinner) v.findViewById(R.id.prompt_time);
        mPayWaySpinner = (Spinner) v.findViewById(R.id.prompt_pay_way);
        mMoneyView = (EditText) v.findViewById(R.id.prompt_amount);

        // Tapping the field opens the list of works without any text typed.
        mWorkSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWorkSpinner.showDropDown();
            }
        });

        mWorkSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }
        });

        // Also fires when onPostExecute sets the state adapter and selection, so the city list is
        // rebuilt on restore as well as on user picks.
        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    mCityLayout.setVisibility(View.GONE);
                } else {
                    // Position 0 holds the "anything" string, so only positions above 0 hold a
                    // State and can be cast.
                    State s = (State) mStatesAdapter.getItem(position);

                    ArrayList<Object> options = new ArrayList<>();
                    options.add(getString(R.string.anything_option));
                    options.addAll(s.getCities());

                    mCitiesAdapter = new MyArrayAdapter(OfferFilterFragment.this.getActivity(), options, false);
                    mCitySpinner.setAdapter(mCitiesAdapter);

                    // Reselects the city held in f, which keeps a restored city selected when this
                    // runs after onPostExecute.
                    if (f.getCity() != null) {
                        mCitySpinner.setSelection(mCitiesAdapter.getPosition(f.getCity()));
                    }

                    mCityLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isLoaded) {
            isLoaded = true;

            // Taken here, as the task may end after the fragment is detached.
            final Activity activity = getActivity();
            new AsyncTask<Long, Void, Void>() {

                @Override
                protected Void doInBackground(Long... params) {
                    // The entity lists are read off the UI thread; the adapters are only kept in
                    // fields here and attached to views in onPostExecute.
                    mWorksAdapter = new ArrayAdapter<Oficio>(activity, android.R.layout.simple_dropdown_item_1line, Oficio.getAll());

                    ArrayList<Object> items = new ArrayList<>();
                    items.add(activity.getString(R.string.anything_option));
                    items.addAll(State.getAll());

                    mStatesAdapter = new MyArrayAdapter(activity, items, false);

                    // params[0] is the id of the filtered state, or -1 when there is none
                    if (params[0] != -1) {
                        items = new ArrayList<>();
                        items.add(activity.getString(R.string.anything_option));

                        State s = State.load(State.class, params[0]);
                        items.addAll(s.getCities());

                        mCitiesAdapter = new MyArrayAdapter(activity, items, false);
                    }

                    items = new ArrayList<>();
                    items.add(activity.getString(R.string.anything_option));
                    items.addAll(Time.getAll());

                    mTimesAdapter = new MyArrayAdapter(activity, items, false);

                    items = new ArrayList<>();
                    items.add(activity.getString(R.string.anything_option));
                    items.addAll(Pay.getAll());

                    mPayWaysAdapter = new MyArrayAdapter(activity, items, false);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the UI thread after doInBackground, when every adapter exists.
                    mWorkSpinner.setAdapter(mWorksAdapter);
                    mStateSpinner.setAdapter(mStatesAdapter);
                    mTimeSpinner.setAdapter(mTimesAdapter);
                    mPayWaySpinner.setAdapter(mPayWaysAdapter);


                    if (f.getWork() != null) {
                        mWorkSpinner.setText(f.getWork().toString());
                    }

                    if (f.getState() != null) {
                        mStateSpinner.setSelection(mStatesAdapter.getPosition(f.getState()));
                        // This is the city adapter built in doInBackground; the state listener can
                        // replace it when the state selection event arrives.
                        mCitySpinner.setAdapter(mCitiesAdapter);
                        if (f.getCity() != null) {
                            mCitySpinner.setSelection(mCitiesAdapter.getPosition(f.getCity()));
                        }
                    }

                    if (f.getTime() != null) {
                        mTimeSpinner.setSelection(mTimesAdapter.getPosition(f.getTime()));
                    }

                    if (f.getPayWay() != null) {
                        mPayWaySpinner.setSelection(mPayWaysAdapter.getPosition(f.getPayWay()));
                    }

                    if (f.getAmount() != null) {
                        mMoneyView.setText(String.valueOf(f.getAmount()));
                    }


                    // The form is revealed only after all saved values have been put into it.
                    crossfade();
                }
            }.execute(f.getState() == null ? -1L : f.getState().getId().longValue());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // Leaving through home returns the current filter as RESULT_OK unless the amount is invalid.
            case android.R.id.home:
                Intent data = new Intent();
                Bundle filter = getFilterBundle();
                // An invalid amount keeps the user on the screen with the error shown instead of
                // returning a filter.
                if (mMoneyView.getError() != null) {
                    return true;
                }
                data.putExtras(filter);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the form and shows the loading view fully opaque; crossfade reverses this.
     */
    public void loading() {
        mContentView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setAlpha(1);
    }

    public void crossfade() {

        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        mContentView.setAlpha(0f);
        mContentView.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        mContentView.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE.
        mLoadingView.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                });


        // The options menu is refreshed only while the fragment still has an activity.
        Activity activity = OfferFilterFragment.this.getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Called after a work is picked from the dropdown so the list is not hidden behind the
     * keyboard.
     */
    private void hideKeyboard() {
        // Only hide the keyboard if some view has focus
        View view = OfferFilterFragment.this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) OfferFilterFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
