/*
 * Lets a user add a new job offer or edit an existing one, on two ViewPager pages: the offer's own
 * fields and a set of candidate criteria kept in an OfferFilterEntity. onCreate reads the intent
 * extras to choose mode 0 (add, for a loaded user, starting from a new offer and filter) or mode 1
 * (edit, loading the offer with its user and filter). Each nested fragment inflates its page,
 * stores its widgets in the activity's fields and, in edit mode, fills them from mOffer or
 * mOfferFilter. save(), isModify() and isFilterModify() read those shared widget fields back, so
 * they use widgets from both pages. Back, cancel and remove go through a confirm dialog whose
 * pending action is kept in mDialog, and save() either adds one offer per picked post or updates
 * the edited offer.
 */
package com.ralmefen.app.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Career;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.Language;
import com.ralmefen.app.entity.OccupationEntity;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferFilterEntity;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pay;
import com.ralmefen.app.entity.SchoolLevel;
import com.ralmefen.app.entity.State;
import com.ralmefen.app.entity.Time;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.entity.filter.EmployeesFilter;
import com.ralmefen.app.ui.Action;
import com.ralmefen.app.ui.adapter.MyArrayAdapter;
import com.ralmefen.app.ui.dialog.AmountPickerDialog;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;
import com.ralmefen.app.ui.dialog.NumberPickerDialog;
import com.ralmefen.app.ui.view.RangeSeekBar;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Host for both editor pages; it receives the confirm dialog's button callbacks and number picker
 * results, and its package-visible widget fields are written by the nested fragments.
 */
public class OfferEditorActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmDialogListener, NumberPickerDialog.OnNumberSelectedListener {

    private Offer mOffer;
    private User mUsr;
    /**
     * Menu resource chosen in onCreate and inflated later in onCreateOptionsMenu.
     */
    int mMenuResId;

    /**
     * Widget fields stay null until the matching fragment's onCreateView has run, and every method
     * that reads the form uses them directly.
     */
    ViewPager mViewPager;
    EditText mAmountEdit, mAboutEdit;
    Spinner mExpireMonthSpinner, mTimeSpinner, mPaywaySpinner, mExperienceSpinner, mSexSpinner, mProLevelSpinner,
            mChildrenSpinner, mLanguageSpinner, mMaritalStatusSpinner, mPhysiqueSpinner, mEyesColorSpinner, mSkinColorSpinner;
    AutoCompleteTextView mWorkSpinner;
    private View cityLayout;
    private AutoCompleteTextView mCourseSpinner, mOccupationSpinner;
    private Spinner stateSpinner, citySpinner;
    private ArrayAdapter occupationAdapter;
    private MyArrayAdapter statesAdapter;
    /**
     * Criteria being edited: the offer's own filter when editing, or a fresh entity when adding or
     * when the offer has none, so it is never null after onCreate.
     */
    private OfferFilterEntity mOfferFilter;
    private RangeSeekBar mHeightRangeSeekBar;
    private RangeSeekBar mAgeRangeSeekBar;
    private View mCourseLayout;
    private Button mPostsButton;

    /**
     * 0 while adding, 1 while editing; the fragments use it to decide whether to prefill widgets
     * and whether the work field is editable.
     */
    public int getMode() {
        return mMode;
    }

    private int mMode;
    /**
     * Menu id of the action a shown confirm dialog is waiting on, or -1 when none; saved with the
     * instance state so a positive click after recreation still runs the right action.
     */
    private int mDialog = -1;
    /**
     * Number of posts for a new offer: starts at 1 when adding and is replaced by
     * onNumberSelected.
     */
    private int pos;

    /**
     * Set once a number has been picked; save() copies pos into the offer only then, so an edited
     * offer keeps its stored post count.
     */
    private boolean posPick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending dialog action before the dialog fragment can call back.
        if (savedInstanceState != null) {
            mDialog = savedInstanceState.getInt("dialog", -1);
        }
        setContentView(R.layout.activity_edit_offer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon is a check mark, and android.R.id.home runs save() in
        // onOptionsItemSelected, so the Up button saves instead of going back.
        toolbar.setNavigationIcon(R.drawable.ic_check_white_24dp);

        Bundle extras = getIntent().getExtras();
        // A missing mode or "add" takes the add branch; any other value opens the offer for
        // editing.
        String mode = extras.getString("mode");
        mMenuResId = R.menu.menu_activity_edit;
        if (mode != null && !mode.equals("add")) {

            // The delete_option extra swaps in the alternate menu resource for this screen.
            if (extras.getBoolean("delete_option", false)) {
                mMenuResId = R.menu.menu_activity_edit_new;
            }
            // The offer is loaded by its id, and its user and filter become the editing state
            // shared with both pages.
            mOffer = Offer.load(Offer.class, extras.getLong("offer_id"));
            mUsr = mOffer.getUser();
            mOfferFilter = mOffer.getFilter();
            // Falls back to an empty filter so the prefill and comparison code can read it without
            // null checks.
            if (mOfferFilter == null) mOfferFilter = new OfferFilterEntity();

            mMode = 1;
            setTitle("Editar Oferta");

        } else {
            mUsr = User.load(User.class, extras.getLong("usr_id"));
            mOffer = new Offer();
            mOfferFilter = new OfferFilterEntity();
            mMode = 0;

            // A new offer starts with a single post; the button on the offer page can change this
            // before saving.
            pos = 1;
            mOffer.setPosts(pos);
        }

        mViewPager = (ViewPager) findViewById(R.id.sections);
        // Page 0 holds the offer fields and page 1 the criteria; each page writes its widgets into
        // this activity when its view is created.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment f;
                if (position == 0)
                    f = new OfferEditorFragment();
                else
                    f = new FilterEditorFragment();
                return f;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 1 ? "CRITERIOS" : "OFERTA";
            }
        });
    }

    /**
     * First page: binds the offer fields, fills the pickers with the stored lists and, in edit
     * mode, selects the offer's values.
     */
    public static class OfferEditorFragment extends Fragment {

        /**
         * Casts the host, so this fragment works only inside OfferEditorActivity.
         */
        public OfferEditorActivity getParent() {
            return (OfferEditorActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Each found widget is stored on the activity so save() and the comparison methods can
            // read it later.
            View v = inflater.inflate(R.layout.offer, container, false);
            getParent().mWorkSpinner = (AutoCompleteTextView) v.findViewById(R.id.prompt_work);
            getParent().mTimeSpinner = (Spinner) v.findViewById(R.id.prompt_time);
            getParent().mPaywaySpinner = (Spinner) v.findViewById(R.id.prompt_pay_way);

            getParent().mAmountEdit = (EditText) v.findViewById(R.id.prompt_amount);
            getParent().mExpireMonthSpinner = (Spinner)v.findViewById(R.id.prompt_expire_months);
            getParent().mAboutEdit = (EditText) v.findViewById(R.id.prompt_about_offer);
            getParent().stateSpinner = (Spinner) v.findViewById(R.id.promp_state);
            getParent().citySpinner = (Spinner) v.findViewById(R.id.promp_city);
            getParent().cityLayout = v.findViewById(R.id.city_container);

            // Suggestions are all Oficio entries; save() turns the typed text back into an entity
            // through getWorkByName.
            getParent().mWorkSpinner.setAdapter(new ArrayAdapter<Oficio>(getActivity(), android.R.layout.simple_dropdown_item_1line, Oficio.getAll()));
            getParent().mWorkSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideKeyboard();
                }
            });
            getParent().mWorkSpinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the field opens the full suggestion list even before anything is
                    // typed.
                    getParent().mWorkSpinner.showDropDown();
                }
            });

            // Position 0 is the "anything" entry; save() stores a null time for it, and the stored
            // times begin at position 1.
            ArrayList list = new ArrayList<>();
            list.add(getString(R.string.anything_option));
            list.addAll(Time.getAll());
            MyArrayAdapter timeAdapter = new MyArrayAdapter(getActivity(), list);
            getParent().mTimeSpinner.setAdapter(timeAdapter);

            // Position 0 here is a hint rather than a choice: isMissData() rejects it, so a pay
            // way must be picked before saving.
            list = new ArrayList<>();
            list.add(getString(R.string.hint_payway));
            list.addAll(Pay.getAll());
            MyArrayAdapter mPaywaysAdapter = new MyArrayAdapter(getActivity(), list, false);
            getParent().mPaywaySpinner.setAdapter(mPaywaysAdapter);

            // Position 0 means no state, in which case save() clears both state and city on the
            // offer.
            ArrayList statesList = new ArrayList<>();
            statesList.add(getString(R.string.anything_option));
            statesList.addAll(State.getAll());
            getParent().statesAdapter = new MyArrayAdapter(getActivity(), statesList, false);
            getParent().stateSpinner.setAdapter(getParent().statesAdapter);
            getParent().stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // With no state chosen, the city row is hidden, since cities are listed per
                    // state.
                    if (position == 0) {
                        getParent().cityLayout.setVisibility(View.GONE);
                    } else {
                        // A new city adapter is built for each chosen state with "anything" at
                        // position 0, then the offer's stored city is selected so editing restores
                        // it after the state is set.
                        State state = (State) getParent().statesAdapter.getItem(position);
                        ArrayList cityList = new ArrayList<>();
                        cityList.add(getString(R.string.anything_option));
                        cityList.addAll(state.getCities());
                        MyArrayAdapter cityAdapter = new MyArrayAdapter(getActivity(), cityList, false);
                        getParent().citySpinner.setAdapter(cityAdapter);

                        getParent().citySpinner.setSelection(cityAdapter.getPosition(getParent().mOffer.getCity()));
                        getParent().cityLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Edit mode copies the stored offer into the widgets; add mode leaves them at their
            // defaults.
            if (getParent().getMode() == 1) {
                // The work field is locked when editing, which the line after this block repeats
                // for both modes.
                getParent().mWorkSpinner.setEnabled(false);
                getParent().mWorkSpinner.setText(getParent().mOffer.getWork().toString());
                getParent().mWorkSpinner.dismissDropDown();
                // Selection goes through adapter lookups, so stored entities must match list items
                // by the adapter's comparison.
                getParent().mTimeSpinner.setSelection(timeAdapter.getPosition(getParent().mOffer.getTime()));
                getParent().mPaywaySpinner.setSelection(mPaywaysAdapter.getPosition(getParent().mOffer.getPayWay()));
                if (getParent().mOffer.getAmount() != null)
                    getParent().mAmountEdit.setText("" + getParent().mOffer.getAmount());
                // Expire month is stored from 1 and the spinner counts from 0; for example a
                // stored month of 3 selects position 2, and save() adds the 1 back.
                getParent().mExpireMonthSpinner.setSelection(getParent().mOffer.getExpireMonth() - 1);
                if (getParent().mOffer.getDescription() != null && !getParent().mOffer.getDescription().isEmpty())
                    getParent().mAboutEdit.setText(getParent().mOffer.getDescription());

                // Selecting the state fires the listener above, which builds the city list and
                // selects the stored city.
                getParent().stateSpinner.setSelection(getParent().statesAdapter.getPosition(getParent().mOffer.getState()));
            }
            getParent().mWorkSpinner.setEnabled(getParent().getMode() == 0);
            if (getParent().getMode() == 0)
                getParent().mExpireMonthSpinner.setSelection(getParent().mExpireMonthSpinner.getAdapter().getCount() - 1);

            // Posts are picked only when adding: save() stores each post as an offer of its own.
            v.findViewById(R.id.posts_container).setVisibility(getParent().getMode() == 0 ? View.VISIBLE : View.GONE);
            // The button opens a picker that starts at the current post count.
            getParent().mPostsButton = (Button) v.findViewById(R.id.prompt_posts);
            getParent().mPostsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AmountPickerDialog.newInstance("Plazas", getParent().pos).show(getFragmentManager(), "posts-dialog");
                }
            });
            return v;
        }

        /**
         * Hides the soft keyboard for whichever view has focus; nothing happens when no view is
         * focused.
         */
        private void hideKeyboard() {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Second page: binds the criteria widgets, fills their choice lists and, in edit mode, selects
     * the stored filter values.
     */
    public static class FilterEditorFragment extends Fragment {

        public OfferEditorActivity getParent() {
            return (OfferEditorActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // As on the offer page, every widget found here is stored on the activity for save()
            // and isFilterModify().
            View v = inflater.inflate(R.layout.filter, container, false);
            getParent().mExperienceSpinner = (Spinner) v.findViewById(R.id.spinner_experience);
            getParent().mSexSpinner = (Spinner) v.findViewById(R.id.promp_sex);
            getParent().mProLevelSpinner = (Spinner) v.findViewById(R.id.prompt_pro_level);
            getParent().mOccupationSpinner = (AutoCompleteTextView) v.findViewById(R.id.occupation);
            getParent().mCourseLayout = v.findViewById(R.id.layout_career);
            getParent().mCourseSpinner = (AutoCompleteTextView) v.findViewById(R.id.course);
            getParent().mLanguageSpinner = (Spinner) v.findViewById(R.id.prompt_language);
            getParent().mChildrenSpinner = (Spinner) v.findViewById(R.id.promp_has_children);
            getParent().mEyesColorSpinner = (Spinner) v.findViewById(R.id.promp_eyes_color);
            getParent().mSkinColorSpinner = (Spinner) v.findViewById(R.id.promp_skin_color);
            getParent().mPhysiqueSpinner = (Spinner) v.findViewById(R.id.promp_physique);
            getParent().mMaritalStatusSpinner = (Spinner) v.findViewById(R.id.promp_social_status);
            getParent().mHeightRangeSeekBar = (RangeSeekBar) v.findViewById(R.id.prompt_height);
            getParent().mAgeRangeSeekBar = (RangeSeekBar) v.findViewById(R.id.prompt_age);

            // This list has no "anything" entry added; save() and isFilterModify() read position 0
            // as no requirement and store any other position p as p - 1.
            ArrayList list = new ArrayList<>();
            list.addAll(Arrays.asList(getResources().getStringArray(R.array.sex_choice)));
            MyArrayAdapter sexAdapter = new MyArrayAdapter(getActivity(), list, false);
            getParent().mSexSpinner.setAdapter(sexAdapter);

            // Position 0 means no level requirement and is stored as null.
            list = new ArrayList<>();
            list.add(getString(R.string.anything_option));
            list.addAll(SchoolLevel.getAll());
            MyArrayAdapter proLevelAdapter = new MyArrayAdapter(getActivity(), list, false);
            getParent().mProLevelSpinner.setAdapter(proLevelAdapter);

            // The adapter is kept on the activity so the item-click handler can map a picked
            // position back to its OccupationEntity.
            getParent().occupationAdapter = new ArrayAdapter<OccupationEntity>(getActivity(), android.R.layout.simple_dropdown_item_1line, OccupationEntity.getAll());
            getParent().mOccupationSpinner.setAdapter(getParent().occupationAdapter);
            getParent().mOccupationSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking an occupation loads its careers into the course field, puts back the
                    // stored career text if there is one, and shows the course row.
                    OccupationEntity occupation = (OccupationEntity) getParent().occupationAdapter.getItem(position);
                    getParent().mCourseSpinner.setAdapter(new ArrayAdapter<Career>(getActivity(), android.R.layout.simple_dropdown_item_1line, occupation.getCareers()));
                    getParent().mCourseSpinner.setText(getParent().mOfferFilter.getCource() == null ? "" : getParent().mOfferFilter.getCource().toString());
                    getParent().mCourseLayout.setVisibility(View.VISIBLE);
                    hideKeyboard();
                }
            });
            // Any edit to the occupation text hides and clears the course row. Picking a
            // suggestion replaces the text first, so this runs before the item-click handler shows
            // the row again.
            getParent().mOccupationSpinner.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    getParent().mCourseLayout.setVisibility(View.GONE);
                    getParent().mCourseSpinner.setText("");
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            getParent().mOccupationSpinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getParent().mOccupationSpinner.showDropDown();
                }
            });
            // The course field works like the work field: a tap opens its list and a pick closes
            // the keyboard.
            getParent().mCourseSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideKeyboard();
                }
            });
            getParent().mCourseSpinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getParent().mCourseSpinner.showDropDown();
                }
            });

            // The remaining lists all put "anything" at position 0 except the children list, which
            // uses the boolean choice array directly.
            list = new ArrayList<>();
            list.add(getString(R.string.anything_option));
            list.addAll(Language.getAll());
            MyArrayAdapter languageAdapter = new MyArrayAdapter(getActivity(), list, false);
            getParent().mLanguageSpinner.setAdapter(languageAdapter);

            // Stored as position minus one, the same as sex and experience.
            list = new ArrayList<>();
            list.addAll(Arrays.asList(getResources().getStringArray(R.array.boolean_choice)));
            MyArrayAdapter hasChildrenAdapter = new MyArrayAdapter(getActivity(), list, false);
            getParent().mChildrenSpinner.setAdapter(hasChildrenAdapter);

            list = new ArrayList<>();
            list.add(getString(R.string.anything_option));
            list.addAll(Arrays.asList(User.EyesColor.values()));
            MyArrayAdapter eyesAdapter = new MyArrayAdapter(getActivity(), list, false);
            getParent().mEyesColorSpinner.setAdapter(eyesAdapter);

            list = new ArrayList<>();
            list.add(getString(R.string.anything_option));
            list.addAll(Arrays.asList(User.SkinColor.values()));
            MyArrayAdapter skinAdapter = new MyArrayAdapter(getActivity(), list, false);
            getParent().mSkinColorSpinner.setAdapter(skinAdapter);

            list = new ArrayList<>();
            list.add(getString(R.string.anything_option));
            list.addAll(Arrays.asList(User.Physique.values()));
            MyArrayAdapter physiqueAdapter = new MyArrayAdapter(getActivity(), list, false);
            getParent().mPhysiqueSpinner.setAdapter(physiqueAdapter);

            list = new ArrayList<>();
            list.add(getString(R.string.anything_option));
            list.addAll(Arrays.asList(User.MaritalStatus.values()));
            MyArrayAdapter maritalStatus = new MyArrayAdapter(getActivity(), list, false);
            getParent().mMaritalStatusSpinner.setAdapter(maritalStatus);

            // Edit mode restores every stored criterion; values left null keep the widget at its
            // default.
            if (getParent().getMode() == 1) {

                OfferFilterEntity f = getParent().mOfferFilter;
                // The stored number plus one is the spinner position; for example a stored
                // experience of 0 selects position 1, and save() subtracts the 1 again.
                if (f.getExperience() != null) getParent().mExperienceSpinner.setSelection(f.getExperience() + 1);
                if (f.getSex() != null) getParent().mSexSpinner.setSelection(f.getSex() + 1);
                // Entity and enum values are found through their adapter's position lookup.
                if (f.getProLevel() != null) getParent().mProLevelSpinner.setSelection(proLevelAdapter.getPosition(f.getProLevel()));
                if (f.getOccupation() != null) {
                    // Setting the occupation text runs the text watcher below, which hides and
                    // clears the course row before the career is restored. The row only reappears
                    // when an occupation is picked from the list.
                    getParent().mOccupationSpinner.setText(f.getOccupation().toString());
                    // The course text is written after the occupation text, so the text watcher's
                    // clearing has already happened.
                    if (f.getCource() != null) getParent().mCourseSpinner.setText(f.getCource().toString());
                }
                if(f.getLanguage() != null) getParent().mLanguageSpinner.setSelection(languageAdapter.getPosition(f.getLanguage()));
                if(f.getChildren() != null) getParent().mChildrenSpinner.setSelection(f.getChildren() + 1);
                if(f.getEyesColor() != null) getParent().mEyesColorSpinner.setSelection(eyesAdapter.getPosition(f.getEyesColor()));
                if(f.getSkinColor() != null) getParent().mSkinColorSpinner.setSelection(skinAdapter.getPosition(f.getSkinColor()));
                if(f.getPhysique() != null) getParent().mPhysiqueSpinner.setSelection(physiqueAdapter.getPosition(f.getPhysique()));
                if(f.getMaritalStatus() != null) getParent().mMaritalStatusSpinner.setSelection(maritalStatus.getPosition(f.getMaritalStatus()));

                // Each bound moves its seek bar only when it was stored; otherwise the bar keeps
                // its default, which isFilterModify() treats as unset.
                if(f.getMinHeight() != null) getParent().mHeightRangeSeekBar.setSelectedMinValue(f.getMinHeight());
                if(f.getMaxHeight() != null) getParent().mHeightRangeSeekBar.setSelectedMaxValue(f.getMaxHeight());
                if(f.getMinAge() != null) getParent().mAgeRangeSeekBar.setSelectedMinValue(f.getMinAge());
                if(f.getMaxAge() != null) getParent().mAgeRangeSeekBar.setSelectedMaxValue(f.getMaxAge());
            }

            return v;
        }

        /**
         * Same keyboard helper as on the offer page, scoped to this fragment's activity.
         */
        private void hideKeyboard() {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


    /**
     * Asks to confirm discarding only when the form has input and differs from the offer;
     * otherwise it closes at once.
     */
    @Override
    public void onBackPressed() {

        if (!isFormEmpty() && isModify()) {
            // Records the pending action so onDialogPositiveClick knows to close without saving.
            mDialog = R.id.action_cancel;
            hideKeyboard();
            DialogFragment dialog = ConfirmDialogFragment.newInstance(getResources().getString(R.string.dialog_discard_msg));
            dialog.show(getSupportFragmentManager(), "confirm-discard-dialog");
        } else {
            // Action.RESULT_CANCELED (2) marks closing without saving. It differs from Android's
            // RESULT_OK and RESULT_CANCELED.
            setResult(Action.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending dialog action across recreation; onCreate reads it back under the same
        // key.
        outState.putInt("dialog", mDialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(mMenuResId, menu);
        return true;
    }

    /**
     * Saves the form when isMissData() passes, otherwise shows a toast naming the first missing
     * field; on success it sets RESULT_OK and finishes.
     */
    public void save() {

        if (!isMissData()) {

            // The work is resolved from the typed text by name.
            mOffer.setWork(Oficio.getWorkByName(mWorkSpinner.getText().toString()));
            // Time position 0 is "anything" and clears the stored time.
            if (mTimeSpinner.getSelectedItemPosition() != 0)
                mOffer.setTime((Time) mTimeSpinner.getSelectedItem());
            else
                mOffer.setTime(null);
            // isMissData() has already rejected the hint at position 0, so the selected item is a
            // Pay.
            mOffer.setPayway((Pay) mPaywaySpinner.getSelectedItem());
            // Spinner position 0 becomes month 1, and the last position becomes the number of
            // options.
            mOffer.setExpireMonth(mExpireMonthSpinner.getSelectedItemPosition() + 1);
            // isMissData() has already rejected empty, non-digit and out-of-range text, so this
            // parse succeeds here.
            if (!TextUtils.isEmpty(mAmountEdit.getText()))
                mOffer.setAmount(Integer.valueOf(mAmountEdit.getText().toString()));
            // An empty description field leaves the stored description as it was.
            if (!TextUtils.isEmpty(mAboutEdit.getText()))
                mOffer.setDescription(mAboutEdit.getText().toString());

            if (posPick) mOffer.setPosts(this.pos);

            // Without a state, city is cleared too; with a state, city position 0 clears only the
            // city.
            if (stateSpinner.getSelectedItemPosition() != 0) {
                mOffer.setState((State) stateSpinner.getSelectedItem());
                if (citySpinner.getSelectedItemPosition() != 0)
                    mOffer.setCity((City) citySpinner.getSelectedItem());
                else
                    mOffer.setCity(null);
            } else {
                mOffer.setState(null);
                mOffer.setCity(null);
            }

            // Criteria are rewritten and saved only when they differ from the stored filter.
            boolean setOfferFilter = isFilterModify();

            if (setOfferFilter) {
                OfferFilterEntity f = mOfferFilter;

                // Spinner position 0 becomes null; any other position p becomes p - 1, for example
                // position 2 stores 1.
                f.setExperience(mExperienceSpinner.getSelectedItemPosition() == 0 ? null : mExperienceSpinner.getSelectedItemPosition() - 1);
                f.setSex(mSexSpinner.getSelectedItemPosition() == 0 ? null : mSexSpinner.getSelectedItemPosition() - 1);
                f.setEduLevel(mProLevelSpinner.getSelectedItemPosition() == 0 ? null : (SchoolLevel) mProLevelSpinner.getSelectedItem());
                // The occupation is found by name; the career is only rewritten when an occupation
                // was found, so otherwise the previous career stays.
                OccupationEntity occupation = TextUtils.isEmpty(mOccupationSpinner.getText()) ? null : OccupationEntity.getOccupationByName(mOccupationSpinner.getText().toString());
                f.setOccupation(occupation);
                if (occupation != null)
                    f.setCareer(TextUtils.isEmpty(mCourseSpinner.getText()) ? null : Career.getCourseByName(mCourseSpinner.getText().toString()));
                f.setLanguage(mLanguageSpinner.getSelectedItemPosition() == 0 ? null : (Language) mLanguageSpinner.getSelectedItem());
                f.setChildren(mChildrenSpinner.getSelectedItemPosition() == 0 ? null : mChildrenSpinner.getSelectedItemPosition() - 1);
                f.setEyesColor(mEyesColorSpinner.getSelectedItemPosition() == 0 ? null : (User.EyesColor) mEyesColorSpinner.getSelectedItem());
                f.setSkinColor(mSkinColorSpinner.getSelectedItemPosition() == 0 ? null : (User.SkinColor) mSkinColorSpinner.getSelectedItem());
                f.setPhysique(mPhysiqueSpinner.getSelectedItemPosition() == 0 ? null : (User.Physique) mPhysiqueSpinner.getSelectedItem());
                f.setMaritalStatus(mMaritalStatusSpinner.getSelectedItemPosition() == 0 ? null : (User.MaritalStatus) mMaritalStatusSpinner.getSelectedItem());

                // Once the criteria are rewritten, all four range bounds are stored, even when the
                // bars are at their default ends.
                f.setMinHeight(mHeightRangeSeekBar.getSelectedMinValue().intValue());
                f.setMaxHeight(mHeightRangeSeekBar.getSelectedMaxValue().intValue());
                f.setMinAge(mAgeRangeSeekBar.getSelectedMinValue().intValue());
                f.setMaxAge(mAgeRangeSeekBar.getSelectedMaxValue().intValue());

            }

            // The filter is persisted first and then linked to the offer.
            if (setOfferFilter) {
                mOfferFilter.save();
                mOffer.setFilter(mOfferFilter);
            }

            // When adding, a count of p posts becomes p separate offers with one post each; for
            // example p = 3 adds the offer and then two clones.
            if (mMode == 0) {
                int p = mOffer.getPosts();
                if (p == 1) mUsr.addOffer(mOffer);
                else {
                    mOffer.setPosts(1);
                    mUsr.addOffer(mOffer);
                    for (int i = 0; i < p - 1; i++) {
                        // Each clone is set to a single post, and any filter it carries is saved
                        // before it is added to the user.
                        Offer o = mOffer.clone();
                        o.setPosts(1);
                        if (o.getFilter() != null) o.getFilter().save();
                        mUsr.addOffer(o);
                    }
                }
            } else {
                // When editing, the existing offer is updated in place on its user.
                mUsr.update(mOffer);
            }

            setResult(RESULT_OK);
            finish();

        } else {
            hideKeyboard();
            // The checks follow isMissData() in order: work first, then pay way, then amount.
            Oficio work = TextUtils.isEmpty(mWorkSpinner.getText()) ? null : Oficio.getWorkByName(mWorkSpinner.getText().toString());

            if (work == null)
                AppActivity.showToast(getString(R.string.hint_oficio));
            else if (mPaywaySpinner.getSelectedItemPosition() == 0)
                AppActivity.showToast(getString(R.string.hint_pay));
            else if (!TextUtils.isEmpty(mAmountEdit.getText()) && TextUtils.isDigitsOnly(mAmountEdit.getText()) && isAmountValid())
                AppActivity.showToast("Complete los campos");
            else
                AppActivity.showToast("Entre salario");
        }
    }

    /**
     * Dispatches the three handled menu ids and leaves all others to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            // Removal always asks for confirmation and records the action in mDialog for the
            // dialog's callback.
            case R.id.action_remove:
                mDialog = R.id.action_remove;

                DialogFragment dialog = ConfirmDialogFragment.newInstance(getResources().getString(R.string.dialog_remove_item));
                dialog.show(getSupportFragmentManager(), "confirm-remove-dialog");
                return true;

            // Cancel follows the same rule as onBackPressed.
            case R.id.action_cancel:
                if (!isFormEmpty() && isModify()) {
                    mDialog = R.id.action_cancel;
                    hideKeyboard();
                    dialog = ConfirmDialogFragment.newInstance(getResources().getString(R.string.dialog_discard_msg));
                    dialog.show(getSupportFragmentManager(), "confirm-discard-dialog");
                } else {
                    setResult(Action.RESULT_CANCELED);
                    finish();
                }
                return true;

            // The Up button, shown as a check mark, saves the form.
            case android.R.id.home:
                save();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Detaches the offer from its user; it runs only after a confirmed remove.
     */
    private void remove() {
        mUsr.removeOffer(mOffer);
    }

    /**
     * Runs the action recorded in mDialog, then resets it to -1 so a later callback does nothing.
     */
    @Override
    public void onDialogPositiveClick() {
        if (mDialog == R.id.action_remove) {
            remove();
            setResult(RESULT_OK);
            finish();
        } else if (mDialog == R.id.action_cancel) {
            setResult(Action.RESULT_CANCELED);
            finish();
        }

        mDialog = -1;
    }

    @Override
    public void onDialogNegativeClick() {
        // Dismissing only clears the pending action and keeps the form open.
        mDialog = -1;
    }

    /**
     * Stores the chosen count and marks it as picked so save() applies it, then shows it on the
     * button.
     */
    @Override
    public void onNumberSelected(int number) {
        pos = number;
        posPick = true;
        mPostsButton.setText(String.valueOf(number));
    }

    /**
     * Returns true when any criterion on the form differs from mOfferFilter. ret stays true unless
     * every nested check passes, and the last check, on experience, decides the result.
     */
    private boolean isFilterModify() {

        boolean ret = true;
        OfferFilterEntity f = mOfferFilter;
        // Each pair of tests first requires the widget and the stored value to agree on being
        // unset, using XOR, and then requires equal values when set. For example, a stored sex of
        // 1 with the spinner at position 2 passes, since 2 - 1 equals 1.
        if (((mSexSpinner.getSelectedItemPosition() == 0) ^ (f.getSex() == null)) == false) {
            if (f.getSex() == null || f.getSex() == mSexSpinner.getSelectedItemPosition() - 1) {
                if (((mProLevelSpinner.getSelectedItemPosition() == 0) ^ (f.getProLevel() == null)) == false) {
                    if (f.getProLevel() == null || f.getProLevel().equals(mProLevelSpinner.getSelectedItem())) {
                        if (((mLanguageSpinner.getSelectedItemPosition() == 0) ^ (f.getLanguage() == null)) == false) {
                            if (f.getLanguage() == null || f.getLanguage().equals(mLanguageSpinner.getSelectedItem())) {
                                if (((mChildrenSpinner.getSelectedItemPosition() == 0) ^ (f.getChildren() == null)) == false) {
                                    if (f.getChildren() == null || f.getChildren() == mChildrenSpinner.getSelectedItemPosition() - 1) {
                                        if (((mEyesColorSpinner.getSelectedItemPosition() == 0) ^ (f.getEyesColor() == null)) == false) {
                                            if (f.getEyesColor() == null || f.getEyesColor().equals(mEyesColorSpinner.getSelectedItem())) {
                                                if (((mSkinColorSpinner.getSelectedItemPosition() == 0) ^ (f.getSkinColor() == null)) == false) {
                                                    if (f.getSkinColor() == null || f.getSkinColor().equals(mSkinColorSpinner.getSelectedItem())) {
                                                        if (((mPhysiqueSpinner.getSelectedItemPosition() == 0) ^ (f.getPhysique() == null)) == false) {
                                                            if (f.getPhysique() == null || f.getPhysique().equals(mPhysiqueSpinner.getSelectedItem())) {
                                                                if (((mMaritalStatusSpinner.getSelectedItemPosition() == 0) ^ (f.getMaritalStatus() == null)) == false) {
                                                                    if (f.getMaritalStatus() == null || f.getMaritalStatus().equals(mMaritalStatusSpinner.getSelectedItem())) {
                                                                        // Height and age use threshold tests in place of
                                                                        // position 0: a bar counts as set only beyond its
                                                                        // EmployeesFilter limit.
                                                                        if (((mHeightRangeSeekBar.getSelectedMinValue().intValue() > EmployeesFilter.MIN_HEIGHT) ^ (f.getMinHeight() != null)) == false) {
                                                                            if (f.getMinHeight() == null || f.getMinHeight().intValue() == mHeightRangeSeekBar.getSelectedMinValue().intValue()) {
                                                                                if (((mHeightRangeSeekBar.getSelectedMaxValue().intValue() < EmployeesFilter.MAX_HEIGHT) ^ (f.getMaxHeight() != null)) == false) {
                                                                                    if (f.getMaxHeight() == null || f.getMaxHeight().intValue() == mHeightRangeSeekBar.getSelectedMaxValue().intValue()) {
                                                                                        // The seek bars count as set only past these
                                                                                        // thresholds: min height above 120, max height below
                                                                                        // 200, min age above 16, max age below 80. At a
                                                                                        // threshold, the bar must match a null
                                                                                        // stored bound. For example, stored min height null
                                                                                        // with the bar at 120 is unchanged, but with the bar
                                                                                        // at 150 it is changed.
                                                                                        if (((mAgeRangeSeekBar.getSelectedMinValue().intValue() > EmployeesFilter.MIN_AGE) ^ (f.getMinAge() != null)) == false) {
                                                                                            if (f.getMinAge() == null || f.getMinAge().intValue() == mAgeRangeSeekBar.getSelectedMinValue().intValue()) {
                                                                                                if (((mAgeRangeSeekBar.getSelectedMaxValue().intValue() < EmployeesFilter.MAX_AGE) ^ (f.getMaxAge() != null)) == false) {
                                                                                                    if (f.getMaxAge() == null || f.getMaxAge().intValue() == mAgeRangeSeekBar.getSelectedMaxValue().intValue()) {

                                                                                                        // Occupation and course are compared by resolving
                                                                                                        // the typed text by name; text that names no entity
                                                                                                        // counts as unset.
                                                                                                        OccupationEntity occupation = TextUtils.isEmpty(mOccupationSpinner.getText()) ? null : OccupationEntity.getOccupationByName(mOccupationSpinner.getText().toString());
                                                                                                        if (((occupation == null) ^ (f.getOccupation() == null)) == false) {
                                                                                                            if (f.getOccupation() == null || f.getOccupation().equals(occupation)) {
                                                                                                                Career course = TextUtils.isEmpty(mCourseSpinner.getText()) ? null : Career.getCourseByName(mCourseSpinner.getText().toString());
                                                                                                                if (((course == null) ^ (f.getCource() == null)) == false) {
                                                                                                                    if (f.getCource() == null || f.getCource().equals(course)) {
                                                                                                                        // Experience is stored as the position minus one, position 0 as none (see save()).
                                                                                                                        Integer experience = mExperienceSpinner.getSelectedItemPosition() == 0 ? null : mExperienceSpinner.getSelectedItemPosition() - 1;
                                                                                                                        // With a null stored experience, the result is true
                                                                                                                        // only if one is now picked; otherwise it compares
                                                                                                                        // the two values with equals.
                                                                                                                        ret = f.getExperience() == null ? experience != null : !f.getExperience().equals(experience);
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * True only when no known work is typed, the pay way is still the hint and the amount is
     * empty; other fields are not considered.
     */
    private boolean isFormEmpty() {
        Oficio work = TextUtils.isEmpty(mWorkSpinner.getText()) ? null : Oficio.getWorkByName(mWorkSpinner.getText().toString());
        return ((work == null) && mPaywaySpinner.getSelectedItemPosition() == 0 && (TextUtils.isEmpty(mAmountEdit.getText())));
    }

    /**
     * True if any required input is lacking: a work that resolves by name, a pay way past the
     * hint, and an amount that is non-empty, digits only and fits in an int.
     */
    private boolean isMissData() {
        Oficio work = TextUtils.isEmpty(mWorkSpinner.getText()) ? null : Oficio.getWorkByName(mWorkSpinner.getText().toString());
        return (work == null || mPaywaySpinner.getSelectedItemPosition() == 0 || (TextUtils.isEmpty(mAmountEdit.getText())) || !TextUtils.isDigitsOnly(mAmountEdit.getText()) || !isAmountValid());
    }

    /**
     * Digits alone can still overflow an int, for example "9999999999", which makes the parse
     * throw and the amount invalid.
     */
    private boolean isAmountValid() {
        try {
            Integer.valueOf(mAmountEdit.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when any offer field or criterion differs from mOffer. A work that does not resolve, or
     * a state or time left at position 0, counts as unchanged.
     */
    private boolean isModify() {
        Oficio work = TextUtils.isEmpty(mWorkSpinner.getText()) ? null : Oficio.getWorkByName(mWorkSpinner.getText().toString());
        return ((work == null || work.equals(mOffer.getWork()))
                && (stateSpinner.getSelectedItemPosition() <= 0 || (stateSpinner.getSelectedItem().equals(mOffer.getState()) && (citySpinner.getSelectedItemPosition() <= 0 || citySpinner.getSelectedItem().equals(mOffer.getCity()))))
                && (mPaywaySpinner.getSelectedItem().equals(mOffer.getPayWay()))
                && (mTimeSpinner.getSelectedItemPosition() <= 0 || mTimeSpinner.getSelectedItem().equals(mOffer.getTime()))
                && (mAmountEdit.getText().toString().equals(mOffer.getAmount().toString()))
                && mExpireMonthSpinner.getSelectedItemPosition() == mOffer.getExpireMonth() - 1
                && mAboutEdit.getText().toString().equals(mOffer.getDescription() == null ? "" : mOffer.getDescription())
                && !isFilterModify()) == false;

    }

    /**
     * Activity version of the keyboard helper, used before showing confirm dialogs and error
     * toasts.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
