/*
 * Runs a user-profile edit form. The form is filled from the shared usr object, a bottom toolbar
 * slides in once the user edits anything, the input is checked, and the values are written back to
 * usr and sent to the server in a batched request. onCreate registers for usr changes.
 * onCreateView finds the views, then buildUI wires the adapters and listeners, then bindData
 * copies usr into the widgets and the pending fields. Listeners that react to edits are muted by
 * the isLoading flag while code fills the form. save runs check, updates usr and calls sync.
 * sync's response listeners either reopen the bar on error or advance or refresh the screen on
 * success.
 */
package com.ralmefen.app.ui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.City;
import com.ralmefen.app.entity.ContactString;
import com.ralmefen.app.entity.State;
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
import com.ralmefen.app.service.util.AndroidUtils;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.RegWizardActivity;
import com.ralmefen.app.ui.adapter.MyArrayAdapter;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;
import com.ralmefen.app.ui.dialog.DatePickerFragment;
import com.ralmefen.app.ui.dialog.HeightPickerDialog;
import com.ralmefen.app.ui.dialog.NumberPickerDialog;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.nav.AbstractFragment;
import com.ralmefen.app.ui.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Acts as the callback target for the height picker (onNumberSelected), the birthday picker
 * (onDateSet), changes to usr (onChanged and onReset) and the discard confirmation dialog
 * (onDialogPositiveClick).
 */
public class ProfileFragment extends AbstractFragment implements NumberPickerDialog.OnNumberSelectedListener,
        DatePickerDialog.OnDateSetListener, EntityListener<User>, ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Returned by getSimpleTag to identify this fragment.
     */
    public static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Permission request codes matched in onRequestPermissionsResult, so the two must differ. They
     * are separate from the activity result codes 0 (camera) and 1 (gallery) that onActivityResult
     * checks.
     */
    final int REQUEST_CAMERA = 329;
    final int REQUEST_READ_EXTERNAl_STORAGE = 339;

    private RadioButton
            mShowProfile,
            mHideProfile,
            mIsMaleField,
            mIsFemaleRadio,
            mNoChildrenRadio,
            mYesChildrenRadio;

    private ImageButton
            mSaveButton,
            mCancelButton,
            mUserImage;

    private Button
            mSyncButton,
            mPickDateButton,
            mPickHeightButton;

    private EditText
            mFirstNameEdit,
            mLastNameEdit,
            mNeighbourhoodEdit,
            mMailEdit,
            mPhoneEdit,
            mMobileEdit,
            mAboutMeEdit;

    @Deprecated
    private EditText mDNIEdit;

    private Spinner
            mStateSpinner,
            mCitySpinner,
            mPhysiqueSpinner,
            mEyesSpinner,
            mSkinSpinner,
            mMaritalStatusSpinner;

    private CheckBox
            mShowMail,
            mShowPhone,
            mShowMobile;

    /**
     * Position 0 of every adapter holds the hint string and later positions hold State, City or
     * enum values, so code reads position 0 as no choice made.
     */
    private MyArrayAdapter
            statesAdapter,
            citiesAdapter;

    MyArrayAdapter
            statusAdapter,
            skinAdapter,
            eyesAdapter,
            physiqueAdapter;

    /**
     * Made visible by open and hidden by close, together with the toolbar.
     */
    private View mBottomView;

    private ScrollView mScrollView;

    /**
     * Slides by translationY: 0 means on screen and barHeight means pushed below the bottom edge.
     */
    private FrameLayout mToolbarBottom;

    /**
     * Hidden while no state is chosen; buildCitySpinner shows it again.
     */
    private View mCityLayout;

    /**
     * Pending birthday for the form. bindData seeds it from usr, onDateSet replaces it, and save
     * writes it back to usr.
     */
    private Date newBirthday;

    /**
     * Pending state and city from the spinners; null means the hint row is selected. check
     * requires both.
     */
    private State newState;

    private City newCity;

    /**
     * Pending height from the picker. It stays null until usr holds a height or the user picks
     * one.
     */
    private Integer newHeight;

    /**
     * Snapshot of the picture before the first change in an edit session, so onDialogPositiveClick
     * can restore both the stored bitmap and the shown drawable.
     */
    private Bitmap oldImage;

    private Drawable oldImageDrawable;

    /**
     * Created by each sync call and shown again by doRetry for the same request.
     */
    private ProgressDialog progressDialog;

    /**
     * ignore blocks save from re-entering. isLoading mutes edit listeners while code fills
     * widgets. spinnerTouched separates spinner picks made by the user from setSelection calls.
     * heightPick and birthdayPick record that a picker dialog delivered a value.
     */
    private boolean
            isModify = false,
            isImageModify = false,
            heightPick = false,
            birthdayPick = false,
            ignore = false,
            isLoading = true,
            spinnerTouched = false;

    /**
     * The last RequestList sent by sync; doRetry queues this same object again.
     */
    private Request lastRequest;

    /**
     * Toolbar height in pixels. It is both the distance the bar slides and the amount the scroll
     * view is nudged after the bar opens.
     */
    private int barHeight;

    /**
     * Whether the bar is shown, which makes repeated open or close calls do nothing.
     */
    private boolean isOpen = false;

    /**
     * When true, open never shows the bar. Read from the "disable_bar" argument the first time and
     * from the saved state after that.
     */
    private boolean disableBar = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority once it exists, so the arguments are read only on first
        // creation.
        if (savedInstanceState == null)
            disableBar = getArguments().getBoolean("disable_bar", false);
        else
            disableBar = savedInstanceState.getBoolean("disable_bar");

        barHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);

        // Paired with removeListener in onDestroy so usr stops calling back once the fragment is
        // gone.
        usr.addListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key that onCreate reads back on recreation.
        outState.putBoolean("disable_bar", disableBar);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        usr.removeListener(this);
    }

    /**
     * Shows the bar. Does nothing if it is already open or the bar is disabled.
     */
    private void open() {
        if (!isOpen && !disableBar) {
            isOpen = true;

            mToolbarBottom.setVisibility(View.VISIBLE);
            // When the slide-up finishes, the listener finds the focused field and scrolls the
            // form by barHeight so the bar does not cover it.
            mToolbarBottom.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Rect scrollBounds = new Rect();

                    mScrollView.getHitRect(scrollBounds);

                    View child = mScrollView.getFocusedChild();

                    // Walks down nested ViewGroups to the innermost focused view; it stops at a
                    // non-group view or when nothing below has focus.
                    while (child != null && child instanceof ViewGroup)
                        child = ((ViewGroup) child).getFocusedChild();

                    if (child != null) {
                        // Scroll by the bar height so the focused field stays visible above it
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.smoothScrollBy(0, barHeight);
                            }
                        });
                    }
                }
            })
                    .setInterpolator(new AccelerateInterpolator(2))
                    .start();

            mBottomView.setVisibility(View.VISIBLE);

            // Cancel is enabled only while usr reports it is in sync.
            mCancelButton.setEnabled(usr.isSync());
        }
    }

    /**
     * Slides the bar down by barHeight. Visibility stays VISIBLE and the bar is only moved off
     * screen.
     */
    private void close() {
        if (isOpen) {
            isOpen = false;

            // The empty listener replaces the scroll-on-end listener that open set on the same
            // view animator; without it, closing would also scroll the form.
            mToolbarBottom.animate().translationY(barHeight).setListener(new AnimatorListenerAdapter() {

            })
                    .setInterpolator(new DecelerateInterpolator(2))
                    .start();

            mBottomView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChanged(User user) {
        if (!usr.isSync())
            open();
    }

    @Override
    public void onReset(User user) {

    }

    @Override
    protected int getTitleResId() {
        return R.string.title_profile_section;
    }

    @Override
    public String getSimpleTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        mShowProfile = (RadioButton)v.findViewById(R.id.show_profile);
        mHideProfile = (RadioButton)v.findViewById(R.id.hide_profile);
        mUserImage = (ImageButton)v.findViewById(R.id.face);
        mFirstNameEdit = (EditText)v.findViewById(R.id.prompt_first_name);
        mLastNameEdit = (EditText)v.findViewById(R.id.prompt_last_name);
        mPickDateButton = (Button)v.findViewById(R.id.pick_birthday);
        mNeighbourhoodEdit = (EditText)v.findViewById(R.id.prompt_neighbourhood);
        mStateSpinner = (Spinner)v.findViewById(R.id.select_state);
        mCitySpinner = (Spinner)v.findViewById(R.id.select_city);
        mCityLayout = v.findViewById(R.id.city_container);
        mIsMaleField = (RadioButton)v.findViewById(R.id.radio_is_male);
        mIsFemaleRadio = (RadioButton)v.findViewById(R.id.radio_is_female);
        mMailEdit = (EditText)v.findViewById(R.id.prompt_mail);
        mPhoneEdit = (EditText)v.findViewById(R.id.prompt_phone);
        mMobileEdit = (EditText)v.findViewById(R.id.prompt_cellphone);
        mShowMail = (CheckBox)v.findViewById(R.id.show_mail);
        mShowPhone = (CheckBox)v.findViewById(R.id.show_phone);
        mShowMobile = (CheckBox)v.findViewById(R.id.show_mobile);

        mSyncButton = (Button)v.findViewById(R.id.action_sync);
        mToolbarBottom = (FrameLayout)v.findViewById(R.id.toolbar_bottom);
        mCancelButton = (ImageButton)v.findViewById(R.id.action_cancel);
        mBottomView = v.findViewById(R.id.bottom);

        mScrollView = (ScrollView)v.findViewById(R.id.form_scroll);
        mPhysiqueSpinner = (Spinner)v.findViewById(R.id.physique);
        mPickHeightButton = (Button)v.findViewById(R.id.pick_height);
        mEyesSpinner = (Spinner)v.findViewById(R.id.eyes_color);
        mSkinSpinner = (Spinner)v.findViewById(R.id.skin_color);
        mMaritalStatusSpinner = (Spinner)v.findViewById(R.id.social_status);
        mNoChildrenRadio = (RadioButton)v.findViewById(R.id.radio_no_child);
        mAboutMeEdit = (EditText)v.findViewById(R.id.prompt_about_me);
        mYesChildrenRadio = (RadioButton)v.findViewById(R.id.radio_yes_children);

        buildUI();

        bindData();

        check();

        return v;
    }

    @Override
    public void onNumberSelected(int n) {
        newHeight = n;
        heightPick = true;
        mPickHeightButton.setText(heightText(n));

        open();
    }

    /**
     * null shows "?". The values 120 and 200 are shown as open-ended bounds. Any other value
     * prints as is, for example 175 gives "175 cm".
     */
    String heightText(Integer n) {
        return n == null ? "?" : n == 120 ? "< 121 cm" : n == 200 ? "> 199 cm" : String.format("%d cm", n);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = new GregorianCalendar();
        Date now = Calendar.getInstance().getTime();

        calendar.setTime(now);
        calendar.set(year, month, day);

        // Example: picking today's date gives exactly the current instant, which is not before
        // now, so it is rejected. Yesterday is one day earlier and is accepted. An accepted pick
        // resets the red error colour check may have set.
        if (calendar.getTime().before(now)) {
            newBirthday = calendar.getTime();
            birthdayPick = true;
            mPickDateButton.setText(DateFormat.format("dd/MM/yyyy", newBirthday));
            mPickDateButton.setTextColor(Color.BLACK);

            open();
        }
        else
            AppActivity.showToast("Fecha de nacimiento inv\u00e1lida");
    }

    /**
     * Offers camera, gallery or cancel by item index 0, 1 or 2. On Android M and later the
     * matching runtime permission is requested first instead of starting the action straight away.
     */
    private void selectImage() {
        final CharSequence[] items = { "Tomar una Foto", "Seleccionar una Foto", "Cancelar" };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Agregar Foto");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                        (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(
                            getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                    }
                    else {
                        takePhoto();
                    }
                }
                else if (item == 1) {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                        (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_READ_EXTERNAl_STORAGE
                        );
                    }
                    else {
                        choosePhoto();
                    }
                }
                else if (item == 2) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                else {
                    AppActivity.showToast(getString(R.string.camera_denied), Toast.LENGTH_LONG);
                }
                break;

            case REQUEST_READ_EXTERNAl_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choosePhoto();
                }
                else {
                    AppActivity.showToast(getString(R.string.read_external_storage_denied), Toast.LENGTH_LONG);
                }
                break;
        }
    }

    /**
     * Request code 0 marks a camera result in onActivityResult. The extras ask for a portrait,
     * square 200 by 200 JPEG returned inline under the "data" extra.
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", true);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 0);
    }

    /**
     * Request code 1 marks a gallery result. It uses the same crop extras as the camera, wrapped
     * in a chooser.
     */
    private void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", true);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(Intent.createChooser(intent, "Selecione su foto"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            Bitmap thumbnail = null;
            Object dataObject = null;

            // An inline bitmap under "data" is used first, for both request codes.
            if (data.getExtras() != null)
                dataObject = data.getExtras().get("data");
            
            if (requestCode == 0) {
                if (dataObject != null) {
                    thumbnail = (Bitmap) dataObject;
                }
            }
            else if (requestCode == 1) {
                if (dataObject != null) {
                    thumbnail = (Bitmap) dataObject;
                }
                else {

                    // Gallery fallback: turns the returned URI into a file path through the
                    // MediaStore DATA column, then decodes that file.
                    Uri selectedImageUri = data.getData();
                    String[] projection = {MediaStore.Images.Media.DATA};

                    CursorLoader cursorLoader = new CursorLoader(getActivity(), selectedImageUri, projection, null, null,
                            null);
                    Cursor cursor = cursorLoader.loadInBackground();
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String selectedImagePath = cursor.getString(column_index);
                    cursor.close();

                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // The first decode reads only the dimensions, so the sample size can be chosen
                    // before any pixels are loaded.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(selectedImagePath, options);

                    final int REQUIRED_SIZE = 128;

                    int scale = 1;

                    // Doubles scale while both sides still reach 128 after one more halving.
                    // Example: for 1000 by 800, scale goes 1 then 2 then 4, and stops because
                    // 1000/4/2 = 125 is below 128. The image decodes at about 250 by 200.
                    while ((options.outWidth / scale / 2 >= REQUIRED_SIZE) && (options.outHeight / scale / 2 >= REQUIRED_SIZE))
                        scale *= 2;

                    options.inSampleSize = scale;
                    options.inJustDecodeBounds = false;

                    thumbnail = BitmapFactory.decodeFile(selectedImagePath, options);
                }
            }

            if (thumbnail != null) {
                // The snapshot is taken only on the first change in a session, so repeated picks
                // still restore the picture from before the session.
                if (!isImageModify) {
                    oldImage = usr.hasImage() ? usr.getImage() : null;
                    oldImageDrawable = mUserImage.getDrawable();
                }
                isImageModify = true;
                thumbnail = ImageUtils.cropImage(thumbnail, 128, 128);
                // usr is updated at once, before save. Discarding through the confirmation dialog
                // is what puts oldImage back.
                usr.setImage(thumbnail);
                mUserImage.setImageDrawable(new ImageUtils.RoundImage(thumbnail));

                open();
            }
        }
    }

    /**
     * Reads the form and compares it with usr, then validates with check. If nothing changed and
     * usr is in sync, it only shows a toast. If the form is valid and changed, or usr is out of
     * sync, every field is written to usr, saved and synced. If validation fails, usr is left
     * untouched and the errors set by check stay visible.
     */
    public void save() {
        if (!ignore) {
            ignore = true;

            hideKeyboard();

            boolean
                    showProfile = mShowProfile.isChecked(),
                    isMale = mIsMaleField.isChecked(),
                    showMail = mShowMail.isChecked(),
                    showPhone = mShowPhone.isChecked(),
                    showMobile = mShowMobile.isChecked();

            String
                    firstName = mFirstNameEdit.getText().toString(),
                    lastName = mLastNameEdit.getText().toString(),
                    neighbourhood = mNeighbourhoodEdit.getText().toString(),
                    mail = mMailEdit.getText().toString(),
                    phone = mPhoneEdit.getText().toString(),
                    mobile = mMobileEdit.getText().toString();

            // XOR of two booleans is true when they differ. A null sex in usr always counts as a
            // change.
            isModify = (usr.isShowProfile() ^ showProfile) ||
                    !firstName.equals(usr.getFirstName()) ||
                    !lastName.equals(usr.getLastName()) ||
                    usr.isMale() == null || (usr.isMale() ^ isMale) ||
                    (birthdayPick && newBirthday != usr.getBirthday()) ||
                    !neighbourhood.equals(usr.getNeighbourhood()) ||
                    newState != null && !newState.equals(usr.getState()) ||
                    newCity != null && !newCity.equals(usr.getCity()) ||
                    !mail.equals(usr.getMail()) ||
                    !phone.equals(usr.getPhone()) ||
                    !mobile.equals(usr.getCellphone()) ||
                    (usr.isShowMail() ^ showMail) ||
                    (usr.isShowPhone() ^ showPhone) ||
                    (usr.isShowMobile() ^ showMobile) ||
                    isImageModify;

            Boolean hasChildren;
            // Position 0 is the hint and maps to null. A null choice does not count as a change by
            // itself, but it is still written to usr as null when the save goes ahead.
            User.Physique physique = mPhysiqueSpinner.getSelectedItemPosition() == 0 ? null :
                    (User.Physique) mPhysiqueSpinner.getSelectedItem();
            User.EyesColor eyesColor = mEyesSpinner.getSelectedItemPosition() == 0 ? null :
                    (User.EyesColor) mEyesSpinner.getSelectedItem();
            User.SkinColor skinColor = mSkinSpinner.getSelectedItemPosition() == 0 ? null :
                    (User.SkinColor) mSkinSpinner.getSelectedItem();
            User.MaritalStatus maritalStatus = mMaritalStatusSpinner.getSelectedItemPosition() == 0 ? null :
                    (User.MaritalStatus) mMaritalStatusSpinner.getSelectedItem();

            // The XOR is true only when exactly one of the two radios is checked; otherwise
            // hasChildren stays null, meaning unknown.
            if (mYesChildrenRadio.isChecked() ^ mNoChildrenRadio.isChecked()) {
                hasChildren = mYesChildrenRadio.isChecked();
            } else
                hasChildren = null;

            String aboutMe = mAboutMeEdit.getText().toString();

            // Adds the optional fields to the change test. newHeight is compared only after a
            // pick, because heightPick is set together with a non-null newHeight.
            isModify |= (hasChildren != null && (usr.hasChildren() == null || (hasChildren ^ usr.hasChildren()))) ||
                    eyesColor != null && !eyesColor.equals(usr.getEyesColor()) ||
                    skinColor != null && !skinColor.equals(usr.getSkinColor()) ||
                    physique != null && !physique.equals(usr.getPhysique()) ||
                    maritalStatus != null && !maritalStatus.equals(usr.getMaritalStatus()) ||
                    heightPick && !newHeight.equals(usr.getHeight()) ||
                    !aboutMe.equals(usr.getAboutMe());

            // Validation runs even with no changes, so errors show whenever the user taps sync.
            boolean cancel = check();

            if (!cancel && !isModify && usr.isSync()) {
                AppActivity.showToast(getString(R.string.message_no_modify));
                ignore = false;
            }
            else {
                // An out-of-sync usr is saved and synced even with no edits, so the stored data is
                // sent again.
                if (!cancel && (isModify || !usr.isSync())) {
                    // The flags are cleared before writing, so a later discard no longer rolls
                    // back the picture that was just saved.
                    isModify = false;
                    isImageModify = false;

                    usr.setShowProfile(showProfile);
                    usr.setFirstName(firstName);
                    usr.setLastName(lastName);
                    // The pending fields are written as they are; they still equal the stored
                    // values unless a picker or spinner changed them.
                    usr.setBirthday(newBirthday);
                    usr.setNeighbourhood(neighbourhood);
                    usr.setState(newState);
                    usr.setCity(newCity);
                    usr.setSex(isMale);
                    usr.setMail(mail);
                    usr.setPhone(phone);
                    usr.setCellphone(mobile);
                    usr.setShowMail(showMail);
                    usr.setShowPhone(showPhone);
                    usr.setShowMobile(showMobile);
                    usr.setChildren(hasChildren);
                    usr.setEyesColor(eyesColor);
                    usr.setSkinColor(skinColor);
                    usr.setPhysique(physique);
                    usr.setMaritalStatus(maritalStatus);
                    usr.setHeight(newHeight);
                    usr.setAboutMe(aboutMe);

                    usr.save();
                    // sync closes the bar and sends the request without waiting for it, so the
                    // ignore flag below does not cover the network round trip.
                    sync();
                }

                ignore = false;
            }
        }
    }

    /**
     * Uses the same comparison as save but changes no state. The cancel button uses it to decide
     * whether to ask before discarding, so it must stay in step with save's test.
     */
    private boolean isFormModify() {
        boolean
                showProfile = mShowProfile.isChecked(),
                isMale = mIsMaleField.isChecked(),
                showMail = mShowMail.isChecked(),
                showPhone = mShowPhone.isChecked(),
                showMobile = mShowMobile.isChecked();
        String
                firstName = mFirstNameEdit.getText().toString(),
                lastName = mLastNameEdit.getText().toString(),
                neighbourhood = mNeighbourhoodEdit.getText().toString(),
                mail = mMailEdit.getText().toString(),
                phone = mPhoneEdit.getText().toString(),
                mobile = mMobileEdit.getText().toString();
        Boolean hasChildren;
        User.Physique physique = mPhysiqueSpinner.getSelectedItemPosition() == 0 ? null :
                (User.Physique)mPhysiqueSpinner.getSelectedItem();
        User.EyesColor eyesColor = mEyesSpinner.getSelectedItemPosition() == 0 ? null :
                (User.EyesColor)mEyesSpinner.getSelectedItem();
        User.SkinColor skinColor = mSkinSpinner.getSelectedItemPosition() == 0 ? null :
                (User.SkinColor)mSkinSpinner.getSelectedItem();
        User.MaritalStatus maritalStatus = mMaritalStatusSpinner.getSelectedItemPosition() == 0 ? null :
                (User.MaritalStatus)mMaritalStatusSpinner.getSelectedItem();

        if (mYesChildrenRadio.isChecked() ^ mNoChildrenRadio.isChecked())
            hasChildren = mYesChildrenRadio.isChecked();
        else
            hasChildren = null;

        String aboutMe = mAboutMeEdit.getText().toString();

        return (isImageModify ||
                (usr.isShowProfile() ^ showProfile) ||
                !firstName.equals(usr.getFirstName()) ||
                !lastName.equals(usr.getLastName()) ||
                usr.isMale() == null || (usr.isMale() ^ isMale) ||
                (birthdayPick && newBirthday != usr.getBirthday()) ||
                !neighbourhood.equals(usr.getNeighbourhood()) ||
                newState != null && !newState.equals(usr.getState()) ||
                newCity != null && !newCity.equals(usr.getCity()) ||
                !mail.equals(usr.getMail()) ||
                !phone.equals(usr.getPhone()) ||
                !mobile.equals(usr.getCellphone()) ||
                (usr.isShowMail() ^ showMail) ||
                (usr.isShowPhone() ^ showPhone) ||
                (usr.isShowMobile() ^ showMobile) ||
                (hasChildren != null && (usr.hasChildren() == null || (hasChildren ^ usr.hasChildren()))) ||
                eyesColor != null && !eyesColor.equals(usr.getEyesColor()) ||
                skinColor != null && !skinColor.equals(usr.getSkinColor()) ||
                physique != null && !physique.equals(usr.getPhysique()) ||
                maritalStatus != null && !maritalStatus.equals(usr.getMaritalStatus()) ||
                heightPick && !newHeight.equals(usr.getHeight()) ||
                !aboutMe.equals(usr.getAboutMe()));
    }

    /**
     * Hides the soft keyboard through the window token of the focused view; does nothing when no
     * view has focus.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Wires every widget. isLoading stays true until the end, so callbacks fired while adapters
     * are attached cannot open the bar.
     */
    private void buildUI() {
        isLoading = true;
        spinnerTouched = false;

        // A synced or bar-disabled form starts with the bar hidden and moved down by the toolbar
        // height, so open animates it up from below.
        mToolbarBottom.setVisibility(usr.isSync() || disableBar ? View.GONE : View.VISIBLE);
        mToolbarBottom.setTranslationY(usr.isSync() || disableBar ? getResources().
                                       getDimensionPixelSize(R.dimen.toolbar_height) : 0);

        mSyncButton.setText(getString(R.string.action_sync));
        mSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        mCancelButton.setEnabled(usr.isSync());
        // Asks for confirmation only when the form differs from usr; otherwise the tap does
        // nothing. A confirmed discard ends in onDialogPositiveClick.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFormModify()) {
                    hideKeyboard();

                    DialogFragment dialog = ConfirmDialogFragment.
                            newInstance(getResources().
                            getString(R.string.dialog_discard_msg));
                    dialog.show(getFragmentManager(), "confirm-dialog");
                }
            }
        });

        // Marks that the user touched a spinner and returns false so the spinner still handles the
        // touch. Item-selected callbacks check this flag to ignore setSelection calls made by
        // code.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                spinnerTouched = true;
                return false;
            }
        };

        // Shared watcher: it remembers the text before each change and opens the bar only when the
        // text really differs and the form is not loading.
        TextWatcher watcher = new TextWatcher() {
            String text;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isLoading && !text.equals(s.toString())) {
                    open();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.text = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoading) {
                    open();
                }
            }
        };

        // Reacts only to a selection the user made; the flag is cleared after use so a later
        // selection made by code does not count.
        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!isLoading && spinnerTouched) {
                    open();
                    spinnerTouched = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        mShowProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bar only when the checked state now differs from the stored
                // visibility.
                if ((usr.isShowProfile() ^ mShowProfile.isChecked()) && !isLoading) {
                    open();
                }
            }
        });

        mHideProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the negated stored value, this is true when the hide choice disagrees with
                // the stored visibility.
                if ((!usr.isShowProfile() ^ mHideProfile.isChecked()) && !isLoading) {
                    open();
                }
            }
        });

        mUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // Like the shared watcher, and also shows an inline error while the first name is empty.
        mFirstNameEdit.addTextChangedListener(new TextWatcher() {
            String text;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isLoading && !text.equals(s.toString())) {
                    open();

                    mFirstNameEdit.setError(s.length() == 0 ? "Entre su nombre" : null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.text = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mLastNameEdit.addTextChangedListener(new TextWatcher() {
            String text;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isLoading && !text.equals(s.toString())) {
                    open();

                    mLastNameEdit.setError(s.length() == 0 ? "Entre sus apellido" : null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mNeighbourhoodEdit.addTextChangedListener(watcher);

        // Seeds the picker with the pending birthday when there is one. onDateSet is this
        // fragment's handler for the picked date.
        mPickDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = newBirthday == null ? DatePickerFragment.newInstance() :
                        DatePickerFragment.newInstance(newBirthday);
                newFragment.show(getFragmentManager(), "birthday-picker-dialog");
            }
        });

        mIsMaleField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored sex of null counts as a change whichever radio is tapped.
                if ((usr.isMale() == null || (usr.isMale() ^ mIsMaleField.isChecked())) && !isLoading) {
                    open();
                }
            }
        });

        mIsFemaleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((usr.isMale() == null || (!usr.isMale() ^ mIsFemaleRadio.isChecked())) && !isLoading) {
                    open();
                }
            }
        });

        List<Object> states = new ArrayList<>();

        // The hint goes first so position 0 means no state, matching the state listener and check.
        states.add(getString(R.string.hint_select));
        states.addAll(State.getAll());

        statesAdapter = new MyArrayAdapter(getActivity(), states);

        mStateSpinner.setAdapter(statesAdapter);

        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the hint clears the state and hides the city row. Choosing a state sets
                // newState, clears any red error background, and rebuilds the city list for that
                // state.
                if (position == 0) {
                    newState = null;

                    mCityLayout.setVisibility(View.GONE);
                }
                else {
                    newState = (State) statesAdapter.getItem(position);
                    mStateSpinner.setBackgroundResource(R.drawable.spinner_white);

                    // Opens the bar only for a user-made change to a different state;
                    // spinnerTouched is not cleared here.
                    if (!newState.equals(usr.getState()) && spinnerTouched) {
                        open();
                    }

                    // Building the city adapter needs an attached activity, so this is skipped
                    // once the fragment is detached.
                    if (getActivity() != null)
                        buildCitySpinner(newState);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mStateSpinner.setOnTouchListener(touchListener);

        mMailEdit.addTextChangedListener(watcher);
        // Second mail watcher: the show-mail box is enabled only while the address is valid, and
        // the inline error follows the same test live.
        mMailEdit.addTextChangedListener(new TextWatcher() {
            String text;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isLoading && !text.equals(s.toString())) {
                    mShowMail.setEnabled(ContactString.isMailValid(s.toString()));
                    mMailEdit.setError(ContactString.isMailValid(s.toString()) ? null :
                            getString(R.string.error_invalid_mail));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPhoneEdit.addTextChangedListener(watcher);
        // Same pattern for the phone, using the phone validity test.
        mPhoneEdit.addTextChangedListener(new TextWatcher() {
            String text;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isLoading && !text.equals(s.toString())) {
                    mShowPhone.setEnabled(ContactString.isPhoneValid(s.toString()));
                    mPhoneEdit.setError(ContactString.isPhoneValid(s.toString()) ? null :
                            getString(R.string.error_invalid_phone));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mMobileEdit.addTextChangedListener(watcher);
        // Same pattern for the mobile; its error reuses the phone error text.
        mMobileEdit.addTextChangedListener(new TextWatcher() {
            String text;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isLoading && !text.equals(s.toString())) {
                    mShowMobile.setEnabled(ContactString.isMobileValid(s.toString()));
                    mMobileEdit.setError(ContactString.isMobileValid(s.toString()) ? null :
                            getString(R.string.error_invalid_phone));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping a visibility checkbox opens the bar unless the form is loading, without
        // comparing against usr.
        mShowMail.setOnClickListener(listener);
        mShowPhone.setOnClickListener(listener);
        mShowMobile.setOnClickListener(listener);

        List<Object> physique = new ArrayList<>();

        physique.add(getString(R.string.hint_select));
        // Enum values follow the hint, so an adapter position equals the enum ordinal plus one.
        physique.addAll(Arrays.asList(User.Physique.values()));
        physiqueAdapter = new MyArrayAdapter(getActivity(), physique);
        mPhysiqueSpinner.setAdapter(physiqueAdapter);
        mPhysiqueSpinner.setOnItemSelectedListener(spinnerListener);
        mPhysiqueSpinner.setOnTouchListener(touchListener);

        mPickHeightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the height picker with the pending height when there is one; the result
                // arrives in onNumberSelected.
                DialogFragment newFragment = newHeight == null ? HeightPickerDialog.
                        newInstance(getResources().getString(R.string.picker_height_title)) :
                        HeightPickerDialog.
                        newInstance(getResources().getString(R.string.picker_height_title), newHeight);
                newFragment.show(getFragmentManager(), "height-picker-dialog");
            }
        });

        List<Object> skinColors = new ArrayList<>();

        skinColors.add(getString(R.string.hint_select));
        skinColors.addAll(Arrays.asList(User.SkinColor.values()));
        skinAdapter = new MyArrayAdapter(getActivity(), skinColors);
        mSkinSpinner.setAdapter(skinAdapter);
        mSkinSpinner.setOnItemSelectedListener(spinnerListener);
        mSkinSpinner.setOnTouchListener(touchListener);

        List<Object> eyesColors = new ArrayList<>();

        eyesColors.add(getString(R.string.hint_select));
        eyesColors.addAll(Arrays.asList(User.EyesColor.values()));
        eyesAdapter = new MyArrayAdapter(getActivity(), eyesColors);
        mEyesSpinner.setAdapter(eyesAdapter);
        mEyesSpinner.setOnItemSelectedListener(spinnerListener);
        mEyesSpinner.setOnTouchListener(touchListener);

        List<Object> maritalStatus = new ArrayList<>();

        maritalStatus.add(getString(R.string.hint_select));
        maritalStatus.addAll(Arrays.asList(User.MaritalStatus.values()));
        statusAdapter = new MyArrayAdapter(getActivity(), maritalStatus);
        mMaritalStatusSpinner.setAdapter(statusAdapter);
        mMaritalStatusSpinner.setOnItemSelectedListener(spinnerListener);
        mMaritalStatusSpinner.setOnTouchListener(touchListener);

        mYesChildrenRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored hasChildren of null counts as a change; otherwise the bar opens only if
                // the yes radio disagrees with the stored value.
                if ((usr.hasChildren() == null || (usr.hasChildren()  ^ mYesChildrenRadio.isChecked())) &&
                        !isLoading) {
                    open();
                }
            }
        });

        mNoChildrenRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((usr.hasChildren() == null || (!usr.hasChildren()  ^ mNoChildrenRadio.isChecked())) &&
                        !isLoading) {
                    open();
                }
            }
        });

        mAboutMeEdit.addTextChangedListener(watcher);

        // From here on, listener callbacks count as user edits.
        isLoading = false;
    }

    /**
     * Actualizar el Spinner de municipio dependiendo de la provincia
     * seleccionada
     *
     * @param state Provincia
     */
    private void buildCitySpinner(State state) {
        // A new adapter is made on each call, with the hint at position 0 and then the cities of
        // the given state.
        List<Object> cities = new ArrayList<>();

        cities.add(getString(R.string.hint_select));
        cities.addAll(state.getCities());
        citiesAdapter = new MyArrayAdapter(getActivity(), cities);
        mCitySpinner.setAdapter(citiesAdapter);
        // Preselects the city stored in usr, so rebuilding for the stored state shows the saved
        // city.
        mCitySpinner.setSelection(citiesAdapter.getPosition(usr.getCity()));
        mCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears the pending city, which check then reports as missing.
                if (position == 0) {
                    newCity = null;
                } else {
                    newCity = (City) citiesAdapter.getItem(position);
                    mCitySpinner.setBackgroundResource(R.drawable.spinner_white);

                    if (!newCity.equals(usr.getCity()) && spinnerTouched) {
                        open();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A separate touch marker for this spinner, since the city spinner gets a new adapter
        // whenever the state changes.
        mCitySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                spinnerTouched = true;
                return false;
            }
        });

        mCityLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDialogPositiveClick() {
        if (isImageModify) {
            isImageModify = false;
            usr.setImage(oldImage);
            mUserImage.setImageDrawable(oldImageDrawable);
        }
        bindData();

        close();
    }

    @Override
    public void onDialogNegativeClick() {

    }

    /**
     * Copies usr into the widgets and the pending fields. isLoading mutes the edit listeners while
     * the setText and setSelection calls fire them.
     */
    private void bindData() {
        isLoading = true;

        mFirstNameEdit.setText(usr.getFirstName());
        mLastNameEdit.setText(usr.getLastName());
        newBirthday = usr.getBirthday();
        mNeighbourhoodEdit.setText(usr.getNeighbourhood());
        mShowProfile.setChecked(usr.isShowProfile());

        if (newBirthday != null) {
            mPickDateButton.setText(DateFormat.format("dd/MM/yyyy", newBirthday));
        }
        else
            mPickDateButton.setText("?");

        // A null sex leaves both radios as they are.
        if (usr.isMale() != null) {
            mIsMaleField.setChecked(usr.isMale());
            mIsFemaleRadio.setChecked(!usr.isMale());
        }

        newState = usr.getState();
        newCity = usr.getCity();

        // The city spinner is built here only when both a state and a city are stored.
        if (newState != null) {
            mStateSpinner.setSelection(statesAdapter.getPosition(newState), false);

            if (newCity != null && getActivity() != null)
                buildCitySpinner(newState);
        } else {
            mStateSpinner.setSelection(0, false);
        }

        mMailEdit.setText(usr.getMail());
        mPhoneEdit.setText(usr.getPhone());

        String mobile = usr.getCellphone();

        // When usr's contact data is not valid, the mobile field is prefilled. On API levels below
        // 23, an empty mobile is taken from the device line number. Any value is then passed
        // through ContactString.digitsOf.
        if (!usr.isContactValid()) {
            if ((mobile == null || mobile.isEmpty()) && Build.VERSION.SDK_INT < 23)
                mobile = AndroidUtils.getLineNumber();

            if (mobile != null)
                mobile = ContactString.digitsOf(mobile);
        }

        mMobileEdit.setText(mobile);
        mShowMail.setChecked(usr.isShowMail());
        mShowMail.setEnabled(ContactString.isMailValid(usr.getMail()));
        mShowPhone.setChecked(usr.isShowPhone());
        mShowPhone.setEnabled(ContactString.isPhoneValid(usr.getPhone()));
        mShowMobile.setChecked(usr.isShowMobile());
        // The mobile checkbox follows the value shown in the field, which may be the prefilled one
        // rather than the stored one.
        mShowMobile.setEnabled(ContactString.isMobileValid(mobile));

        if (usr.hasImage())
            mUserImage.setImageDrawable(new ImageUtils.RoundImage(usr.getImage()));

        if (usr.getPhysique() != null)
            mPhysiqueSpinner.setSelection(physiqueAdapter.getPosition(usr.getPhysique()), false);
        else
            mPhysiqueSpinner.setSelection(0, false);

        newHeight = usr.getHeight();

        mPickHeightButton.setText(heightText(newHeight));

        if (usr.getSkinColor() != null)
            mSkinSpinner.setSelection(skinAdapter.getPosition(usr.getSkinColor()), false);
        else
            mSkinSpinner.setSelection(0, false);

        if (usr.getEyesColor() != null)
            mEyesSpinner.setSelection(eyesAdapter.getPosition(usr.getEyesColor()), false);
        else
            mEyesSpinner.setSelection(0, false);

        if (usr.getMaritalStatus() != null)
            mMaritalStatusSpinner.setSelection(statusAdapter.getPosition(usr.getMaritalStatus()));
        else
            mMaritalStatusSpinner.setSelection(0, false);

        // As with sex, a null value leaves both children radios unchecked by this method.
        if (usr.hasChildren() != null) {
            mYesChildrenRadio.setChecked(usr.hasChildren());
            mNoChildrenRadio.setChecked(!usr.hasChildren());
        }

        mAboutMeEdit.setText(usr.getAboutMe());

        isLoading = false;
    }
    
    /**
     * Returns true when the form must not be saved. It first clears old markers. Each failing
     * field gets a marker, but only the first failure gets focus, a toast or an opened picker.
     * Order: first name, last name, birthday, sex, state then city, the format of mail, phone and
     * mobile, then at least one valid contact.
     */
    public boolean check() {
        String
                firstName = mFirstNameEdit.getText().toString(),
                lastName = mLastNameEdit.getText().toString(),
                mail = mMailEdit.getText().toString(),
                phone = mPhoneEdit.getText().toString(),
                mobile = mMobileEdit.getText().toString();

        boolean cancel = false;
        View focusView = null;

        mFirstNameEdit.setError(null);
        mLastNameEdit.setError(null);
        mStateSpinner.setBackgroundResource(R.drawable.spinner_white);
        mCitySpinner.setBackgroundResource(R.drawable.spinner_white);
        mMailEdit.setError(null);
        mPhoneEdit.setError(null);
        mMobileEdit.setError(null);
        mPickDateButton.setTextColor(Color.BLACK);

        if (TextUtils.isEmpty(firstName)) {
            mFirstNameEdit.setError("Entre su nombre");
            focusView = mFirstNameEdit;
            cancel = true;
        }

        if (TextUtils.isEmpty(lastName)) {
            mLastNameEdit.setError("Entre sus apellidos");

            if (!cancel) {
                focusView = mLastNameEdit;
                cancel = true;
            }
        }

        // The red date text is always set on failure. The picker is opened only when no earlier
        // field failed.
        if (newBirthday == null) {
            mPickDateButton.setTextColor(Color.RED);

            if (!cancel) {
                AppActivity.showToast("Seleccione fecha de nacimiento");
                mPickDateButton.requestFocus();
                mPickDateButton.performClick();
                cancel = true;
            }
        }

        // Sex is checked only when nothing earlier failed, and it gets no inline marker.
        if (!mIsMaleField.isChecked() && !mIsFemaleRadio.isChecked() && !cancel) {
            AppActivity.showToast("Seleccione sexo");
            focusView = mIsMaleField;
            cancel = true;
        }

        // City is checked only once a state is chosen, because the city row is hidden without one.
        if (newState == null) {
            mStateSpinner.setBackgroundResource(R.drawable.spinner_red);

            if (!cancel) {
                AppActivity.showToast("Seleccione su provincia actual");
                mStateSpinner.requestFocus();
                mStateSpinner.performClick();
                cancel = true;
            }
        } else if (newCity == null) {
            mCitySpinner.setBackgroundResource(R.drawable.spinner_red);

            if (!cancel) {
                AppActivity.showToast("Seleccione su municipio actual");
                mCitySpinner.requestFocus();
                mCitySpinner.performClick();
                cancel = true;
            }
        }

        // Empty contact fields are allowed; format errors apply only to fields that have text.
        if (!TextUtils.isEmpty(mail) && !ContactString.isMailValid(mail)) {
            mMailEdit.setError(getString(R.string.error_invalid_mail));

            if (!cancel) {
                focusView = mMailEdit;
                cancel = true;
            }
        }

        if (!TextUtils.isEmpty(phone) && !ContactString.isPhoneValid(phone)) {
            mPhoneEdit.setError(getString(R.string.error_invalid_phone));

            if (!cancel) {
                focusView = mPhoneEdit;
                cancel = true;
            }
        }

        if (!TextUtils.isEmpty(mobile) && !ContactString.isMobileValid(mobile)) {
            mMobileEdit.setError(getString(R.string.error_invalid_phone));

            if (!cancel) {
                focusView = mMobileEdit;
                cancel = true;
            }
        }

        // At least one contact must be valid. Example: all three fields empty gives no format
        // errors, but canContact is false, so a toast shows and the mail field takes focus.
        boolean canContact = ContactString.isMailValid(mail) || ContactString.isPhoneValid(phone) ||
                ContactString.isMobileValid(mobile);

        if (!canContact && !cancel) {
            AppActivity.showToast("Provea datos de contacto");

            focusView = mMailEdit;

            if (!TextUtils.isEmpty(mail) && !ContactString.isMailValid(mail))
                focusView = mMailEdit;
            else if (!TextUtils.isEmpty(phone) && !ContactString.isPhoneValid(phone))
                focusView = mPhoneEdit;
            else if (!TextUtils.isEmpty(mobile) && !ContactString.isMobileValid(mobile))
                focusView = mMobileEdit;

            cancel = true;
        }

        // Focus moves only for failures that set focusView; the birthday, state and city failures
        // move focus themselves.
        if (cancel && focusView != null) {
            focusView.requestFocus();
        }

        return cancel;
    }

    /**
     * Hides the bar and shows a progress dialog, then sends a RequestList that always holds the
     * profile SyncRequest. On a mobile-data connection it also carries the extra refresh requests.
     * The list is remembered for doRetry.
     */
    public void sync() {
        close();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();

        RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
            @Override
            public void onResponse(ResponseList response) {
                progressDialog.dismiss();

                // List-level result. 0 needs nothing more here. Other codes reopen the bar so the
                // user can try again, except an invalid token, which forces an exit.
                switch (response.getError()) {
                    case 0:
                        break;
                    case ApiError.INFORMATION_TOAST:
                        open();
                        AppActivity.showToast(response.getErrorMessage(), Toast.LENGTH_LONG);
                        break;
                    case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
                        // The invalid-token mark is saved to usr before the forced exit dialog
                        // appears.
                        usr.setInvalidToken(true);
                        usr.save();

                        ForceExitDialog.show(getFragmentManager());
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
                // Transport failure: the bar reopens and the progress dialog closes. With
                // internet, a timeout offers a retry, a SwitchWarning offers to switch and retry,
                // and other errors show a network failure dialog; without internet a toast is
                // shown.
                open();
                progressDialog.dismiss();

                if (NetworkUtils.isConnectToInternet()) {
                    if (error instanceof TimeoutError)
                        retry();
                    else if (error instanceof SwitchWarning) {
                        SwitchDialog.show(getFragmentManager(), new SwitchDialog.OnClickListener() {
                            @Override
                            public void onSwitch() {
                                doRetry();
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
                    }
                    else
                        NetworkFailedDialog.show(getFragmentManager());
                }
                else
                    AppActivity.showToast(getString(R.string.not_connected));
            }
        }, progressDialog);

        SyncRequest syncRequest = new SyncRequest(usr, new Response.Listener<SyncResponse>() {
            @Override
            public void onResponse(SyncResponse response) {
                // Outcome of the profile sync itself. Each error reopens the bar and points at the
                // field involved: duplicate mail, duplicate mobile, or a birthday the server
                // rejects for an age under 16.
                switch (response.getError()) {
                    case 0:
                        // On success usr.reset() is called; this fragment's onReset does nothing
                        // in response.
                        usr.reset();
                        progressDialog.dismiss();

                        if (getActivity() != null) {
                            // Inside the registration wizard, a successful sync advances the
                            // parent wizard page instead of showing a toast.
                            if (getActivity() instanceof RegWizardActivity) {
                                ((GuideWizardPage) getParentFragment()).next();
                            }
                            else {
                                getActivity().invalidateOptionsMenu();
                                AppActivity.showToast(getString(R.string.message_profile_is_sync));
                            }
                        }
                        break;
                    case ApiError.MAIL_EXIST_ERROR: //mail existing
                        open();
                        mMailEdit.setError(getString(R.string.error_mail_exist));
                        mMailEdit.requestFocus();
                        break;
                    case ApiError.MOBILE_EXIST_ERROR: //cellphone existing
                        open();
                        mMobileEdit.setError(getString(R.string.error_mobile_exist));
                        mMobileEdit.requestFocus();
                        break;
                    case ApiError.BIRTHDAY_ERROR: //birthday error
                        open();
                        AppActivity.showToast("Usted debe tener m\u00e1s de 16 a\u00f1os", Toast.LENGTH_LONG);
                        mPickDateButton.setTextColor(Color.RED);
                        mPickDateButton.requestFocus();
                        mPickDateButton.performClick();
                        break;
                    case ApiError.INFORMATION_TOAST:
                        open();
                        AppActivity.showToast(response.getErrorMessage());
                        break;
                    default:
                        open();
                        ErrorDialog.show(getFragmentManager(), response.getError(), response.getErrorMessage());
                        break;
                }
            }
        });

        requestList.addRequest(syncRequest);

        // The extra refresh requests are added only on a mobile-data connection, so they go out in
        // the same batch as the sync. Those created with a null listener have no response handling
        // here.
        if (NetworkUtils.isConnectedByMobile()) {
            RacesRequest racesRequest = new RacesRequest(null);

            requestList.addRequest(racesRequest);

            MessagesRequest messagesRequest = new MessagesRequest(new Response.Listener<MessagesResponse>() {
                @Override
                public void onResponse(MessagesResponse response) {
                    if (getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                }
            });

            requestList.addRequest(messagesRequest);

            UserStatsRequest statsRequest = new UserStatsRequest(null);

            requestList.addRequest(statsRequest);

            User aboutUser = AppActivity.getContext().getCurrentUser();

            // The offers request is added only when the current user has offers.
            if (!aboutUser.isOfferEmpty()) {
                OffersInfoRequest offersInfoRequest = new OffersInfoRequest(aboutUser.getOffers(),
                        null);

                requestList.addRequest(offersInfoRequest);
            }

            ContactsRequest contactsRequest = new ContactsRequest(null);

            requestList.addRequest(contactsRequest);
        }

        // Kept so a timeout or switch retry can resend the whole batch without building it again.
        lastRequest = requestList;

        Service.getNetworkService().addRequest(requestList);
    }

    /**
     * Shows the timeout dialog; tapping retry resends the last batch.
     */
    private void retry() {
        TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
            @Override
            public void onRetryClick() {
                doRetry();
            }
        });
    }

    /**
     * Shows the progress dialog from the last sync again and queues the same RequestList. It
     * depends on sync having set both progressDialog and lastRequest.
     */
    private void doRetry() {
        progressDialog.show();

        Service.getNetworkService().addRequest(lastRequest);
    }

}
