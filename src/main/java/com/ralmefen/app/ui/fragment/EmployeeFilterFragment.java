/*
 * Shows a form of employee search filters, fills it from the EmployeesFilter passed in the
 * fragment arguments, and returns the edited filter to the calling activity. onCreate loads the
 * filter, onCreateView binds the widgets and shows a loading indicator, and the first onResume
 * starts a background task that builds every option list. That task's onPostExecute attaches the
 * lists, selects the stored values and fades the form in. Choosing a state fills the city list and
 * picking an occupation fills the career list. Pressing home reads every widget back into the
 * filter through getFilterBundle and finishes the activity with it as the result.
 */
package com.ralmefen.app.ui.fragment;

import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.ralmefen.app.entity.Career;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.Language;
import com.ralmefen.app.entity.OccupationEntity;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.SchoolLevel;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.entity.filter.EmployeesFilter;
import com.ralmefen.app.ui.adapter.MyArrayAdapter;
import com.ralmefen.app.ui.view.RangeSeekBar;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Most option lists built here put an "anything" entry at position 0, and every spinner read in
 * getFilterBundle treats position 0 as no restriction, stored as null.
 */
public class EmployeeFilterFragment extends Fragment{


    private Spinner mSexSpinner;
    private Spinner mStateSpinner;
    private Spinner mProLevelSpinner;
    private Spinner mLanguageSpinner;
    private Spinner mCitySpinner;
    private AutoCompleteTextView mOccupationSpinner;
    private AutoCompleteTextView mCourseSpinner;
    private Spinner mChildrenSpinner;
    private AutoCompleteTextView mWorkSpinner;
    private Spinner mTimeSpinner;

    /**
     * These adapters are built on a background thread in onResume and attached to their widgets
     * only in onPostExecute.
     */
    private MyArrayAdapter mLanguagesAdapter;
    private MyArrayAdapter mSexAdapter;
    private MyArrayAdapter mStatesAdapter;
    /**
     * Built in the background task for a preselected state, then replaced by the state listener
     * each time a state other than "anything" is chosen.
     */
    private MyArrayAdapter mCitiesAdapter;
    private MyArrayAdapter mProLevelsAdapter;
    private MyArrayAdapter mTimesAdapter;
    private MyArrayAdapter mChildrenAdapter;
    /**
     * These three back the auto-complete fields and have no "anything" entry; an empty field means
     * no restriction.
     */
    private ArrayAdapter<OccupationEntity> mOccupationAdapter;
    private ArrayAdapter<Oficio> mWorksAdapter;
    /**
     * Only built when an occupation is picked from its drop-down.
     */
    private ArrayAdapter<Career> mCourseAdapter;

    private Spinner mEyesColorSpinner;
    private Spinner mSkinColorSpinner;
    private Spinner mPhysiqueSpinner;
    private Spinner mMaritalStatusSpinner;
    private MyArrayAdapter mEyesColorsAdapter;
    private MyArrayAdapter mSkinColorsAdapter;
    private MyArrayAdapter mPhysiqueAdapter;
    private MyArrayAdapter mMaritalStatusAdapter;

    /**
     * Both bars are read as ints in getFilterBundle and are preset only for bounds the filter
     * holds as non-null.
     */
    private RangeSeekBar mHeightRangeBar;
    private RangeSeekBar mAgeRangeBar;

    /**
     * The city and career rows stay hidden until a state or an occupation is chosen.
     */
    private View mCityLayout;
    private View mCourseLayout;

    /**
     * Written only by load in onCreate and by getFilterBundle, so while the form is open it still
     * holds the values passed in; the state listener and the occupation pick read the city and
     * career from it.
     */
    private EmployeesFilter mFilter = new EmployeesFilter();

    /**
     * Set on the first onResume so the option lists are built once per fragment instance, not on
     * every resume.
     */
    private boolean isLoaded = false;
    
    /**
     * Used by crossfade for both the fade-in and the fade-out.
     */
    private int mShortAnimationDuration;
    private View mLoadingView;
    private View mContentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Loaded before the view exists, so onResume can pass the stored state id to the loader
        // and onPostExecute can preselect these values.
        mFilter.load(getArguments());
    }

    /**
     * Copies every widget into mFilter and returns it as a Bundle; onOptionsItemSelected calls it
     * just before finishing.
     */
    public Bundle getFilterBundle(){
        // Before the lists load the widgets hold no choice, so the filter is returned as loaded.
        if (mStateSpinner.getAdapter() == null)
            return mFilter.toBundle();
        // The field's text is looked up by name, so typed text counts as well as a pick from the
        // list.
        mFilter.setWork((TextUtils.isEmpty(mWorkSpinner.getText()))?null: Oficio.getWorkByName(mWorkSpinner.getText().toString()));

        // Position 0 is the "anything" option, so the stored value is shifted by one
        mFilter.setSex((mSexSpinner.getSelectedItemPosition() == 0) ? null : mSexSpinner.getSelectedItemPosition() - 1);

        // A city is read only under a chosen state; with no state both are cleared, so an earlier
        // city never stays behind without its state.
        if(mStateSpinner.getSelectedItemPosition() != 0) {
            mFilter.setState((State) mStateSpinner.getSelectedItem());
            mFilter.setCity((mCitySpinner.getSelectedItemPosition() == 0) ? null : (City) mCitySpinner.getSelectedItem());
        } else {
            mFilter.setState(null);
            mFilter.setCity(null);
        }

        mFilter.setPro((mProLevelSpinner.getSelectedItemPosition() == 0)?null: (SchoolLevel) mProLevelSpinner.getSelectedItem());

        // Like the work field, occupation and career come from the text in their fields, and an
        // empty field stores null.
        mFilter.setOccupation((TextUtils.isEmpty(mOccupationSpinner.getText()))?null:OccupationEntity.getOccupationByName(mOccupationSpinner.getText().toString()));
        mFilter.setCareer((TextUtils.isEmpty(mCourseSpinner.getText()))?null:Career.getCourseByName(mCourseSpinner.getText().toString()));

        mFilter.setLanguage((mLanguageSpinner.getSelectedItemPosition() == 0)?null:(Language)mLanguageSpinner.getSelectedItem());

        // Shifted like sex: position 1 stores 0 and position 2 stores 1, and onPostExecute adds
        // the one back when restoring.
        mFilter.setChildren((mChildrenSpinner.getSelectedItemPosition() == 0)?null:mChildrenSpinner.getSelectedItemPosition() - 1);


        mFilter.setEyesColor((mEyesColorSpinner.getSelectedItemPosition() == 0)?null:(User.EyesColor) mEyesColorSpinner.getSelectedItem());
        mFilter.setSkinColor((mSkinColorSpinner.getSelectedItemPosition() == 0)?null:(User.SkinColor) mSkinColorSpinner.getSelectedItem());
        mFilter.setPhysique((mPhysiqueSpinner.getSelectedItemPosition() == 0)?null:(User.Physique) mPhysiqueSpinner.getSelectedItem());
        mFilter.setMaritalStatus((mMaritalStatusSpinner.getSelectedItemPosition() == 0)?null:(User.MaritalStatus) mMaritalStatusSpinner.getSelectedItem());

        mFilter.setTime((mTimeSpinner.getSelectedItemPosition() == 0)?null:(Time)mTimeSpinner.getSelectedItem());

        // Both bounds are written even if the bars were never moved, so the filter then holds the
        // bars' current values.
        mFilter.setMinHeight(mHeightRangeBar.getSelectedMinValue().intValue());
        mFilter.setMaxHeight(mHeightRangeBar.getSelectedMaxValue().intValue());

        mFilter.setMinAge(mAgeRangeBar.getSelectedMinValue().intValue());
        mFilter.setMaxAge(mAgeRangeBar.getSelectedMaxValue().intValue());

        return mFilter.toBundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as a Fragment's view must be; the framework adds it to the
        // container.
        View v = inflater.inflate(R.layout.fragment_employee_filters,container,false);

        mContentView = v.findViewById(R.id.content);
        mLoadingView = v.findViewById(R.id.spinner_loading);
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // Must follow the two lookups above, because loading uses mContentView and mLoadingView.
        loading();

        mWorkSpinner = (AutoCompleteTextView) v.findViewById(R.id.prompt_work);
        mSexSpinner = (Spinner) v.findViewById(R.id.promp_sex);
        mStateSpinner = (Spinner) v.findViewById(R.id.promp_state);
        mCitySpinner = (Spinner) v.findViewById(R.id.promp_city);
        mProLevelSpinner = (Spinner) v.findViewById(R.id.prompt_edu_level);
        mOccupationSpinner = (AutoCompleteTextView) v.findViewById(R.id.prompt_occupation);
        mCourseSpinner = (AutoCompleteTextView) v.findViewById(R.id.course);
        mLanguageSpinner = (Spinner) v.findViewById(R.id.prompt_language);
        mTimeSpinner = (Spinner) v.findViewById(R.id.prompt_time);
        mChildrenSpinner = (Spinner) v.findViewById(R.id.promp_has_children);
        mEyesColorSpinner = (Spinner) v.findViewById(R.id.promp_eyes_color);
        mSkinColorSpinner = (Spinner) v.findViewById(R.id.promp_skin_color);
        mPhysiqueSpinner = (Spinner) v.findViewById(R.id.promp_physique);
        mMaritalStatusSpinner = (Spinner) v.findViewById(R.id.promp_social_status);
        mHeightRangeBar = (RangeSeekBar) v.findViewById(R.id.prompt_height);
        mAgeRangeBar = (RangeSeekBar) v.findViewById(R.id.prompt_age);
        mCityLayout = v.findViewById(R.id.city_container);
        mCourseLayout = v.findViewById(R.id.layout_career);


        // A tap opens the full list without the user having to type first.
        mWorkSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWorkSpinner.showDropDown();
            }
        });

        // A pick from the list ends typing, so the soft keyboard is closed.
        mWorkSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }
        });

        // Runs for each user choice and also for the stored state that onPostExecute selects.
        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0) {

                    mCityLayout.setVisibility(View.GONE);

                } else {

                    State state = (State) mStatesAdapter.getItem(position);

                    // The "anything" entry goes first so position 0 matches the null check in
                    // getFilterBundle.
                    ArrayList<Object> cities = new ArrayList<Object>();
                    cities.add(getString(R.string.anything_option));
                    cities.addAll(state.getCities());

                    mCitiesAdapter = new MyArrayAdapter(getActivity(), cities, false);

                    mCitySpinner.setAdapter(mCitiesAdapter);

                    // mFilter only changes on exit, so this always tries to select the city that
                    // was passed in.
                    if(mFilter.getCity() != null){
                        mCitySpinner.setSelection(mCitiesAdapter.getPosition(mFilter.getCity()));
                    }

                    mCityLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Runs after AutoCompleteTextView has put the picked name in the field, so the text
        // watcher has already hidden and cleared the course row; this handler fills and shows it
        // again.
        mOccupationSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OccupationEntity occupation = mOccupationAdapter.getItem(position);

                mCourseAdapter = new ArrayAdapter<Career>(
                        getActivity(),
                        android.R.layout.simple_dropdown_item_1line,
                        occupation.getCareers());

                mCourseSpinner.setAdapter(mCourseAdapter);

                // Restores the stored career, or leaves the field empty when none was stored.
                mCourseSpinner.setText((mFilter.getCareer() == null)?"":mFilter.getCareer().toString());

                // The course row only becomes visible here, after an occupation is picked from the
                // list.
                mCourseLayout.setVisibility(View.VISIBLE);
                hideKeyboard();
            }
        });

        mOccupationSpinner.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the occupation text hides and clears the course row, because the
                // career list belongs to the occupation that was last picked. The setText call in
                // onPostExecute also fires this, before it restores the career.
                mCourseLayout.setVisibility(View.GONE);
                mCourseSpinner.setText("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Like the work field, a tap opens the whole occupation list.
        mOccupationSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOccupationSpinner.showDropDown();
            }
        });

        mCourseSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }
        });

        // Opens the career list of the last picked occupation, if one was picked.
        mCourseSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCourseSpinner.showDropDown();
            }
        });


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The task receives the stored state's id, or -1 when none is stored; doInBackground
        // builds the lists, and onPostExecute, which runs on the main thread, is the only part
        // that touches widgets.
        if(!isLoaded) {
            isLoaded = true;
            // Taken here, as the task may end after the fragment is detached.
            final Activity activity = getActivity();
            new AsyncTask<Long, Void, Void>() {

                @Override
                protected Void doInBackground(Long... params) {

                    // Uses the activity captured above rather than calling getActivity from the
                    // background thread.
                    mWorksAdapter = new ArrayAdapter<Oficio>(
                            activity,
                            android.R.layout.simple_dropdown_item_1line,
                            Oficio.getAll());

                    // The sex and children lists come straight from string arrays with no
                    // "anything" entry added here, yet getFilterBundle still treats their position
                    // 0 as no choice.
                    ArrayList<String> sexOptions = new ArrayList<String>();
                    sexOptions.addAll(Arrays.asList(activity.getResources().getStringArray(R.array.sex_choice)));
                    mSexAdapter = new MyArrayAdapter(activity, sexOptions, false);

                    ArrayList<Object> states = new ArrayList<Object>();
                    states.add(activity.getString(R.string.anything_option));
                    states.addAll(State.getAll());
                    mStatesAdapter = new MyArrayAdapter(activity,states,false);

                    // -1 means no state was preselected
                    if(params[0] != -1) {
                        // Prebuilds the stored state's city list, so onPostExecute can attach it
                        // and select the stored city straight away.
                        ArrayList<Object> cities = new ArrayList<Object>();
                        cities.add(activity.getString(R.string.anything_option));
                        State state = State.load(State.class, params[0]);
                        cities.addAll(state.getCities());
                        mCitiesAdapter = new MyArrayAdapter(activity, cities, false);
                    }

                    ArrayList<Object> eduLevelOptions = new ArrayList<Object>();
                    eduLevelOptions.add(activity.getString(R.string.anything_option));
                    eduLevelOptions.addAll(SchoolLevel.getAll());

                    mProLevelsAdapter = new MyArrayAdapter(activity, eduLevelOptions, false);

                    mOccupationAdapter = new ArrayAdapter<OccupationEntity>(
                            activity,
                            android.R.layout.simple_dropdown_item_1line,
                            OccupationEntity.getAll());

                    ArrayList<Object> languageOptions = new ArrayList<Object>();
                    languageOptions.add(activity.getString(R.string.anything_option));
                    languageOptions.addAll(Language.getAll());

                    mLanguagesAdapter = new MyArrayAdapter(activity, languageOptions, false);

                    ArrayList<Object> timeOptions = new ArrayList<Object>();
                    timeOptions.add(activity.getString(R.string.anything_option));
                    timeOptions.addAll(Time.getAll());

                    mTimesAdapter = new MyArrayAdapter(activity, timeOptions, false);

                    ArrayList<String> childOptions = new ArrayList<String>();
                    childOptions.addAll(Arrays.asList(activity.getResources().getStringArray(R.array.boolean_choice)));
                    mChildrenAdapter = new MyArrayAdapter(activity, childOptions, false);


                    // Enum values follow the "anything" entry, so the value with ordinal n sits at
                    // position n + 1; ordinal 0 is at position 1.
                    ArrayList<Object> eyesOptions = new ArrayList<Object>();
                    eyesOptions.add(activity.getString(R.string.anything_option));
                    eyesOptions.addAll(Arrays.asList(User.EyesColor.values()));
                    mEyesColorsAdapter = new MyArrayAdapter(activity, eyesOptions, false);

                    ArrayList<Object> skinColors = new ArrayList<Object>();
                    skinColors.add(activity.getString(R.string.anything_option));
                    skinColors.addAll(Arrays.asList(User.SkinColor.values()));
                    mSkinColorsAdapter = new MyArrayAdapter(activity, skinColors, false);

                    ArrayList<Object> physiques = new ArrayList<Object>();
                    physiques.add(activity.getString(R.string.anything_option));
                    physiques.addAll(Arrays.asList(User.Physique.values()));
                    mPhysiqueAdapter = new MyArrayAdapter(activity, physiques, false);

                    ArrayList<Object> maritalStatus = new ArrayList<Object>();
                    maritalStatus.add(activity.getString(R.string.anything_option));
                    maritalStatus.addAll(Arrays.asList(User.MaritalStatus.values()));
                    mMaritalStatusAdapter = new MyArrayAdapter(activity, maritalStatus, false);

                    return null;
                }

                @Override
                protected void onPostExecute(Void v){

                    // Lists are attached before any setSelection, because a selection needs the
                    // list to be in place.
                    mWorkSpinner.setAdapter(mWorksAdapter);
                    mSexSpinner.setAdapter(mSexAdapter);
                    mStateSpinner.setAdapter(mStatesAdapter);
                    mProLevelSpinner.setAdapter(mProLevelsAdapter);
                    mLanguageSpinner.setAdapter(mLanguagesAdapter);
                    mOccupationSpinner.setAdapter(mOccupationAdapter);
                    mChildrenSpinner.setAdapter(mChildrenAdapter);
                    mTimeSpinner.setAdapter(mTimesAdapter);
                    mEyesColorSpinner.setAdapter(mEyesColorsAdapter);
                    mSkinColorSpinner.setAdapter(mSkinColorsAdapter);
                    mPhysiqueSpinner.setAdapter(mPhysiqueAdapter);
                    mMaritalStatusSpinner.setAdapter(mMaritalStatusAdapter);

                    if(mFilter.getWork() != null){
                        // Work is restored as text, since the field is an auto-complete, not a
                        // spinner.
                        mWorkSpinner.setText(mFilter.getWork().toString());
                    }

                    if(mFilter.getSex() != null){
                        // A stored sex of 1 selects position 2, undoing the minus one in
                        // getFilterBundle.
                        mSexSpinner.setSelection(mFilter.getSex() + 1);
                    }

                    if(mFilter.getState()!=null){
                        // The state listener also runs for this selection and rebuilds the city
                        // list itself.
                        mStateSpinner.setSelection(mStatesAdapter.getPosition(mFilter.getState()));
                        // mCitiesAdapter is non-null here: a stored state made the task receive
                        // its id and build this list.
                        mCitySpinner.setAdapter(mCitiesAdapter);
                        if(mFilter.getCity() != null){
                            mCitySpinner.setSelection(mCitiesAdapter.getPosition(mFilter.getCity()));
                        }
                    }

                    if(mFilter.getPro()!=null){
                        mProLevelSpinner.setSelection(mProLevelsAdapter.getPosition(mFilter.getPro()));
                    }

                    if(mFilter.getOccupation()!=null){
                        mOccupationSpinner.setText(mFilter.getOccupation().toString());

                        // The course row stays hidden and has no list after this restore, until an
                        // occupation is picked from its drop-down.
                        if(mFilter.getCareer() != null){
                            mCourseSpinner.setText(mFilter.getCareer().toString());
                        }
                    }

                    if(mFilter.getLanguage()!=null){
                        mLanguageSpinner.setSelection(mLanguagesAdapter.getPosition(mFilter.getLanguage()));
                    }

                    if(mFilter.getTime()!=null){
                        mTimeSpinner.setSelection(mTimesAdapter.getPosition(mFilter.getTime()));
                    }

                    if(mFilter.getChildren()!=null){
                        // Same offset as sex: a stored 0 selects position 1.
                        mChildrenSpinner.setSelection(mFilter.getChildren() + 1);
                    }

                    if(mFilter.getEyesColor()!=null){
                        mEyesColorSpinner.setSelection(mEyesColorsAdapter.getPosition(mFilter.getEyesColor()));
                    }

                    if(mFilter.getSkinColor()!=null){
                        mSkinColorSpinner.setSelection(mSkinColorsAdapter.getPosition(mFilter.getSkinColor()));
                    }

                    if(mFilter.getPhysique()!=null){
                        mPhysiqueSpinner.setSelection(mPhysiqueAdapter.getPosition(mFilter.getPhysique()));
                    }

                    if(mFilter.getMaritalStatus()!=null){
                        mMaritalStatusSpinner.setSelection(mMaritalStatusAdapter.getPosition(mFilter.getMaritalStatus()));
                    }

                    // Bounds stored as null leave the bar at its own initial selection.
                    if(mFilter.getMinAge()!=null) {
                        mAgeRangeBar.setSelectedMinValue(mFilter.getMinAge());
                    }

                    if(mFilter.getMaxAge()!=null) {
                        mAgeRangeBar.setSelectedMaxValue(mFilter.getMaxAge());
                    }

                    if(mFilter.getMinHeight()!=null) {
                        mHeightRangeBar.setSelectedMinValue(mFilter.getMinHeight());
                    }

                    if(mFilter.getMaxHeight()!=null) {
                        mHeightRangeBar.setSelectedMaxValue(mFilter.getMaxHeight());
                    }

                    // Runs last, so the form appears only with every list and selection in place.
                    crossfade();
                }


            }.execute((mFilter.getState() == null)?-1L:mFilter.getState().getId().longValue());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Up/home hands the filter back as RESULT_OK and closes the activity; this is the only
            // place the shown code sets a result.
            case android.R.id.home: {
                Intent intent = new Intent();
                intent.putExtras(getFilterBundle());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the form and shows the indicator at full opacity; the alpha reset matters because
     * crossfade leaves the indicator at alpha 0.
     */
    public void loading(){
        mContentView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setAlpha(1.0f);

    }

    /**
     * The form is made visible while still fully transparent so the fade-in shows, and the
     * indicator is set to GONE only when its fade-out ends.
     */
    public void crossfade() {

        mContentView.setAlpha(0f);
        mContentView.setVisibility(View.VISIBLE);


        // Passing null clears any listener left on this view's animator from an earlier animation.
        mContentView.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(null);

        mLoadingView.animate().alpha(0f).setDuration(mShortAnimationDuration).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                mLoadingView.setVisibility(View.GONE);
            }
        });

        // crossfade runs from the task's onPostExecute, possibly after the fragment is detached,
        // so the activity may be null; otherwise the options menu is rebuilt for the loaded form.
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Closes the soft keyboard for whichever view holds focus.
     */
    private void hideKeyboard(){
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token, so the keyboard is left as it is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
