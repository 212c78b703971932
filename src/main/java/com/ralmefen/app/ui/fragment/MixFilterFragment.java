/*
 * Lets the user pick a work, a state and a city as a combined filter. It starts from a MixFilter
 * read from the fragment arguments and, when the home button is pressed, returns the edited filter
 * as a Bundle in the activity result. The work list, the state list and, when a state is already
 * chosen, that state's cities are built once in a background task from onResume. The content stays
 * hidden behind a progress view until the task finishes and crossfade runs. In both spinners,
 * index 0 is the "anything" entry and the entities follow it.
 */
package com.ralmefen.app.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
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
import android.widget.Spinner;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.filter.MixFilter;
import com.ralmefen.app.ui.adapter.MyArrayAdapter;

import java.util.ArrayList;

public class MixFilterFragment extends Fragment {
    /**
     * The working filter: it is filled from the arguments in onCreate and overwritten from the
     * widgets in getFilterBundle.
     */
    private MixFilter mFilter = new MixFilter();
    /**
     * Makes the background load run only on the first onResume of this instance, so the chosen
     * values are not rebuilt when the fragment returns to the foreground.
     */
    private boolean isLoaded = false;
    private Spinner mStateSpinner, mCitySpinner;
    private AutoCompleteTextView mWorkSpinner;
    private ArrayAdapter<Oficio> mWorksAdapter;
    /**
     * Both adapters hold the "anything" string at index 0 and the entities after it, so a spinner
     * position is one more than the entity's index in its own list.
     */
    private MyArrayAdapter mStatesAdapter, mCitiesAdapter;
    private View mCityLayout, mContentView, mLoadingView;
    /**
     * Platform short animation time in milliseconds, used by crossfade for both fades.
     */
    private int mShortAnimationDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so the home button reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Read before the views exist, because onResume passes the stored state's id to the
        // background load.
        mFilter.load(getArguments());
    }

    public Bundle getFilterBundle() {
        // Before the lists load the widgets hold no choice, so the filter is returned as loaded.
        if (mStateSpinner.getAdapter() == null)
            return mFilter.toBundle();
        // Empty text means no work; otherwise the work is whatever getWorkByName returns for the
        // exact typed text.
        Oficio _work = TextUtils.isEmpty(mWorkSpinner.getText()) ? null :
                Oficio.getWorkByName(mWorkSpinner.getText().toString());

        mFilter.setWork(_work);
        // Clear any previous choice so "anything" really removes the state and city
        mFilter.setState(null);
        mFilter.setCity(null);
        // Position 0 means "anything". A city is read only when a state is chosen, so a city left
        // in the hidden city spinner is ignored. For example, state position 3 with city position
        // 0 gives a state and a null city.
        if (mStateSpinner.getSelectedItemPosition() != 0) {
            mFilter.setState((State) mStateSpinner.getSelectedItem());
            if (mCitySpinner.getSelectedItemPosition() != 0)
                mFilter.setCity((City) mCitySpinner.getSelectedItem());
        }

        return mFilter.toBundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mix_filters, container, false);

        //Progress init
        mContentView = v.findViewById(R.id.content);
        mLoadingView = v.findViewById(R.id.spinner_loading);
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // Called right after the two views are found, so the content is hidden and the progress is
        // shown before any list exists.
        loading();

        mWorkSpinner = (AutoCompleteTextView) v.findViewById(R.id.prompt_work);
        mStateSpinner = (Spinner) v.findViewById(R.id.promp_state);
        mCitySpinner = (Spinner) v.findViewById(R.id.promp_city);
        mCityLayout = v.findViewById(R.id.city_container);

        // A click opens the full list, so a work can be picked without typing.
        mWorkSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWorkSpinner.showDropDown();
            }
        });

        mWorkSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Once a work is picked from the list, the keyboard is no longer needed.
                hideKeyboard();
            }
        });

        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Hiding the layout does not reset the city spinner; getFilterBundle skips the
                // city whenever the state is at position 0.
                if (position == 0) { //No estado asignado
                    mCityLayout.setVisibility(View.GONE);
                } else { //Se asigna el estado
                    // The city list is rebuilt on every state change, with "anything" first, so
                    // the cities always belong to the selected state.
                    State _st = (State) mStatesAdapter.getItem(position);
                    ArrayList<Object> _temp = new ArrayList<>();
                    _temp.add(getString(R.string.anything_option));
                    _temp.addAll(_st.getCities());
                    mCitiesAdapter = new MyArrayAdapter(getActivity(), _temp, false);
                    mCitySpinner.setAdapter(mCitiesAdapter);
                    // Reselects the filter's city so that the state selection made in
                    // onPostExecute does not drop the city restored there.
                    if (mFilter.getCity() != null)
                        mCitySpinner.setSelection(mCitiesAdapter.getPosition(mFilter.getCity()));
                    mCityLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Por defecto esta Sin Estado
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before the task starts, so a second onResume cannot start another load.
        if (!isLoaded) {
            isLoaded = true;
            // Taken here, as the task may end after the fragment is detached.
            final Activity activity = getActivity();
            // The single parameter is the stored state's id, or -1 when there is none.
            new AsyncTask<Long, Void, Void>() {
                @Override
                protected Void doInBackground(Long... params) {
                    //Cargar Trabajos
                    mWorksAdapter = new ArrayAdapter<>(activity,
                            android.R.layout.simple_dropdown_item_1line, Oficio.getAll());
                    //Cargar Estados
                    ArrayList<Object> _obj = new ArrayList<>();
                    _obj.add(activity.getString(R.string.anything_option));
                    _obj.addAll(State.getAll());
                    mStatesAdapter = new MyArrayAdapter(activity, _obj, false);
                    // The -1 value means no stored state. Otherwise that state's cities are loaded
                    // now so the city spinner can be filled together with the state.
                    if (params[0] != -1) { //Hay estado seleccionado
                        //Cargar ciudades
                        _obj = new ArrayList<>();
                        _obj.add(activity.getString(R.string.anything_option));
                        State _st = State.load(State.class, params[0]);
                        _obj.addAll(_st.getCities());
                        mCitiesAdapter = new MyArrayAdapter(activity,
                                _obj, false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    //Asignar Trabajo
                    mWorkSpinner.setAdapter(mWorksAdapter);
                    //ASignar estado
                    mStateSpinner.setAdapter(mStatesAdapter);


                    // The work is restored as text because the work field is a text box with
                    // suggestions.
                    if (mFilter.getWork() != null)
                        mWorkSpinner.setText(mFilter.getWork().toString());

                    // Selects the stored state and then sets the preloaded cities. The state
                    // listener also rebuilds the cities when it fires for that selection.
                    if (mFilter.getState() != null) {
                        mStateSpinner.setSelection(mStatesAdapter.getPosition(mFilter.getState()));
                        mCitySpinner.setAdapter(mCitiesAdapter);
                        if (mFilter.getCity() != null)
                            mCitySpinner.setSelection(mCitiesAdapter.getPosition(mFilter.getCity()));
                    }

                    // Runs only after every widget is filled, so the user never sees empty lists.
                    crossfade();
                }
            }.execute(mFilter.getState() == null ? -1L : mFilter.getState().getId().longValue());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean _flag;
        switch (item.getItemId()) {
            // Home returns the current choices: the widgets are read into a result intent with
            // RESULT_OK, and the activity finishes.
            case android.R.id.home://Boton back
                Intent _intent = new Intent();
                _intent.putExtras(getFilterBundle());
                getActivity().setResult(Activity.RESULT_OK, _intent);
                getActivity().finish();
                _flag = true;
                break;
            default:
                // Any other item gets the default handling.
                _flag = super.onOptionsItemSelected(item);
        }

        return _flag;
    }

    /**
     * Resets the progress view's alpha to 1 because crossfade leaves it at 0.
     */
    public void loading() {
        //Ocultando el hcontenido
        mContentView.setVisibility(View.GONE);

        //Mostrando el progress bar
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setAlpha(1);
    }

    /**
     * Fades the content in and the progress view out over the same duration.
     */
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
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        mLoadingView.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is set only when the fade ends, so the view stays visible while it
                        // fades.
                        mLoadingView.setVisibility(View.GONE);
                    }
                });

        // Refresh ActionBar
        Activity activity = getActivity();
        if (activity != null) {
            // Rebuilds the action bar items now that the content is shown; this is skipped when
            // the fragment has no activity.
            activity.invalidateOptionsMenu();
        }
    }

    private void hideKeyboard() {
        // Only when some view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
