/*
 * Collects a username, a password with its confirmation, an optional photo and, in invite mode, a
 * code, then sends one CreateAccountRequest through the shared network service.
 * attemptCreateAccount checks the form and calls registerUser, which shows a progress dialog, sets
 * syncing and keeps the request in lastRequest. The response listener either opens the
 * registration wizard for the new user or marks the field the server rejected, while the error
 * listener can resend lastRequest through doRetry. The instance is retained, so syncing, bitmap
 * and lastRequest outlive a rotation. The photo comes from the camera or the gallery and is
 * reduced before it is stored in bitmap.
 */
package com.ralmefen.app.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.CreateAccountRequest;
import com.ralmefen.app.service.response.SignInResponse;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.MainActivity;
import com.ralmefen.app.ui.activity.RegWizardActivity;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.util.ImageUtils;

/**
 * A screen that creates a new account with username/password and an optional photo.
 */
public class CreateAccountFragment extends Fragment {
    public final static String TAG = CreateAccountFragment.class.getSimpleName();

    /**
     * Permission request codes; the photo activities themselves use 0 for the camera and 1 for the
     * gallery, which onActivityResult tells apart.
     */
    final int REQUEST_CAMERA = 329;
    final int REQUEST_READ_EXTERNAl_STORAGE = 339;

    /**
     * Kept so that a timed-out or switched request can be queued again unchanged by doRetry.
     */
    private Request lastRequest;

    private ProgressDialog progressDialog;
    /**
     * True from sending a request until either listener runs; onCreateView uses it to decide
     * whether to show the progress dialog again.
     */
    private boolean syncing = false;
    /**
     * Photo attached to the next request; it stays null, and is sent as null, if the user never
     * picks one.
     */
    private Bitmap bitmap;

    // UI references.
    private EditText mUsernameField, mPasswordField, confirmPasswordField, mCodeField;
    private ImageButton mUserImage;
    @Deprecated
    private RadioButton mEmployeeRadio, mEmployerRadio;
    private Button mByFriendlyButton;
    private View mCodeContainer;

    // Otros.
    private boolean ignore = false;
    /**
     * Invite mode: when true the code field is visible, required and sent.
     */
    private boolean byFriendly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that bitmap and lastRequest survive configuration changes. The progress
        // dialog is rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_account, container, false);

        // Set up the create account form.
        mUsernameField = (EditText) v.findViewById(R.id.prompt_username);
        mPasswordField = (EditText) v.findViewById(R.id.r_password_field);
        confirmPasswordField = (EditText) v.findViewById(R.id.prompt_confirm_password);
        mCodeField = (EditText) v.findViewById(R.id.prompt_code);
        mCodeContainer = v.findViewById(R.id.code_container);

        mUserImage = (ImageButton) v.findViewById(R.id.face);
        mUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        Button registerButton = (Button) v.findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptCreateAccount();
            }
        });

        mByFriendlyButton = (Button) v.findViewById(R.id.action_by_friendly);
        mByFriendlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // The button label names the mode the user would switch to, so it flips together
                // with byFriendly and the code container.
                if (byFriendly) {
                    mCodeContainer.setVisibility(View.GONE);
                    mByFriendlyButton.setText(getString(R.string.create_account_by_friendly));
                    byFriendly = false;
                } else {
                    mCodeContainer.setVisibility(View.VISIBLE);
                    mByFriendlyButton.setText(getString(R.string.create_account_normal));
                    byFriendly = true;
                }
            }
        });

        // A dialog exists here only after registerUser has run; a new one is built for the current
        // activity and shown only while a request is still pending.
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
        // Dismissing here keeps the dialog from outliving the window of the destroyed view.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void attemptCreateAccount() {
        hideKeyboard();

        if (!ignore) {
            ignore = true;
            // Reset errors.
            mUsernameField.setError(null);
            mPasswordField.setError(null);
            mCodeField.setError(null);

            // Store values at the time of the create account attempt.
            String username = mUsernameField.getText().toString().trim();
            String password = mPasswordField.getText().toString();
            // The code is upper-cased, so "ab12" is sent as "AB12"; the username is trimmed but
            // the password is taken as typed.
            String code = mCodeField.getText().toString().toUpperCase();
            String confirmPassword = confirmPasswordField.getText().toString();

            // Every check runs so that all bad fields show their errors at once, and focusView
            // ends on the last failing check in the order password, confirmation, username, code.
            // For example, a bad password together with an empty username marks both fields and
            // focuses the username.
            boolean cancel = false;
            View focusView = null;

            // Check for a valid password.
            if(!User.isPasswordValid(password)) {
                mPasswordField.setError(getString(R.string.error_invalid_password));
                focusView = mPasswordField;
                cancel = true;
            }

            if(!password.equals(confirmPassword)) {
                confirmPasswordField.setError(getString(R.string.error_password_no_match));
                focusView = confirmPasswordField;
                cancel = true;
            }

            // Check for a valid username.
            if (TextUtils.isEmpty(username)) {
                mUsernameField.setError(getString(R.string.error_field_required));
                focusView = mUsernameField;
                cancel = true;
            } else if (!User.isUsernameValid(username)) {
                mUsernameField.setError(getString(R.string.error_invalid_username));
                focusView = mUsernameField;
                cancel = true;
            }

            // The code is required only in invite mode; outside it a typed code is ignored here
            // and in registerUser.
            if(byFriendly && TextUtils.isEmpty(code)){
                mCodeField.setError(getString(R.string.error_invalid_code));
                focusView = mCodeField;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt create_account and focus the
                // last form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress dialog and send the create account request.
                registerUser(username, password, code);
            }

            ignore = false;
        }
    }

    private void hideKeyboard(){
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Deprecated
    private boolean isEmployee(){
        return mEmployeeRadio.isChecked();
    }

    private void registerUser(String username, String password, String code){
        // A new dialog is built for each attempt; doRetry shows this same one again, so a retry
        // must follow at least one call here.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        syncing = true;

        AppActivity.getContext().reset();

        CreateAccountRequest request =
                new CreateAccountRequest(new Response.Listener<SignInResponse>() {
            @Override
            public void onResponse(SignInResponse response) {
                syncing = false;
                CreateAccountFragment.this.progressDialog.dismiss();

                // An error value of 0 means success: the returned user's id loads the stored User,
                // which becomes the app's current user before the wizard opens.
                switch (response.getError()){
                    case 0:
                        User usr = User.load(User.class, response.getUser().getId());
                        AppActivity.getContext().setUser(usr);
                        // startWizard finishes the hosting activity, so this screen goes away
                        // after a successful sign-up.
                        startWizard(usr);
                        break;
                    case ApiError.USER_EXIST_ERROR:
                        mUsernameField.setError(getString(R.string.error_user_exist));
                        mUsernameField.requestFocus();
                        break;
                    case ApiError.INVALID_CODE_ERROR:
                        mCodeField.setError(getString(R.string.error_invalid_code));
                        mCodeField.requestFocus();
                        break;
                    default:
                        ErrorDialog.show(getFragmentManager(), response.getError(),
                                response.getErrorMessage());
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both listeners clear syncing and dismiss the dialog first, so every outcome
                // below starts with no request pending.
                syncing = false;
                CreateAccountFragment.this.progressDialog.dismiss();

                // With no connection only a toast is shown. With a connection, a timeout offers a
                // retry dialog, a SwitchWarning offers a switch dialog whose confirm resends the
                // same request, and any other error shows the network failure dialog.
                if (NetworkUtils.isConnectToInternet()) {
                    if (error instanceof TimeoutError) {
                        retry();
                    } else if(error instanceof SwitchWarning){
                        SwitchDialog.show(getFragmentManager(), new SwitchDialog.OnClickListener() {
                            @Override
                            public void onSwitch() {
                                doRetry();
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
                    }else {
                        NetworkFailedDialog.show(getFragmentManager());
                    }
                } else {
                    AppActivity.showToast(getString(R.string.not_connected));
                }
            }
        });
        request.setUsername(username);
        request.setPassword(password);
        request.setImage(bitmap);

        // A code is sent only in invite mode; an empty one is left off.
        if(byFriendly && !TextUtils.isEmpty(code))
            request.setCode(code);

        lastRequest = request;

        Service.getNetworkService().addRequest(request);
    }

    /**
     * Only shows the dialog; the request is sent again only if the user taps retry.
     */
    private void retry(){
        TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
            @Override
            public void onRetryClick() {
                doRetry();
            }
        });
    }

    /**
     * Resends lastRequest as it was built, with the username, password, photo and code captured
     * then, so edits made to the form since are not sent.
     */
    private void doRetry(){
        progressDialog.show();
        syncing = true;
        Service.getNetworkService().addRequest(lastRequest);
    }

    private void startMain(User user){
        Intent intent = new Intent(getActivity(), MainActivity.class);
        Bundle bundle = new Bundle();

        bundle.putLong("usr_id", user.getId());
        intent.putExtras(bundle);

        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Passes the new user's id as "usr_id" and finishes this activity, so going back does not
     * return to the sign-up form.
     */
    private void startWizard(User user){
        Intent intent = new Intent(getActivity(), RegWizardActivity.class);
        Bundle bundle = new Bundle();

        bundle.putLong("usr_id", user.getId());
        intent.putExtras(bundle);

        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap thumbnail = null;

        // A cancelled or failed pick leaves bitmap and the image button unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Object obj = null;
            if (data.getExtras() != null) {
                obj = data.getExtras().get("data");
            }

            // 0 and 1 are the codes passed by takePhoto and choosePhoto; any other code yields no
            // thumbnail.
            if (requestCode == 0) {
                // El usuario seleccionó tomar foto
                if (obj != null) {
                    thumbnail = (Bitmap) obj;
                }
            } else if (requestCode == 1) {

                // El usuario seleccionó elegir foto
                if (obj != null) {
                    thumbnail = (Bitmap) obj;
                } else {
                    // When the picker returns no bitmap extra, the image URI is turned into a file
                    // path through the MediaStore DATA column, and the image is decoded from that
                    // file.
                    final Uri selectedImageUri = data.getData();
                    final String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    CursorLoader cursorLoader = new CursorLoader(getActivity(), selectedImageUri, filePathColumn, null, null, null);
                    Cursor cursor = cursorLoader.loadInBackground();
                    int column_index = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    cursor.moveToFirst();
                    final String selectedImagePath = cursor.getString(column_index);
                    cursor.close();

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // This first decode only fills in the image size in opts without loading
                    // pixels, so the sample size can be chosen before the real decode.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(selectedImagePath, opts);

                    // Largest power-of-two downsampling that keeps both sides at least 128px.
                    int scale = 1;
                    // Example with a 1000x800 image: 500 and 400 pass, so scale becomes 2; 250 and
                    // 200 pass, so scale becomes 4; then 125 fails, which leaves scale at 4 and a
                    // decode of about 250x200.
                    while (opts.outWidth / scale / 2 >= 128
                            && opts.outHeight / scale / 2 >= 128) {
                        scale *= 2;
                    }
                    opts.inSampleSize = scale;
                    opts.inJustDecodeBounds = false;
                    thumbnail = BitmapFactory.decodeFile(selectedImagePath, opts);
                }
            }

            if (thumbnail != null) {
                // The reduced image goes through ImageUtils.cropImage at 128x128 before it is kept
                // in bitmap and shown rounded on the button.
                thumbnail = ImageUtils.cropImage(thumbnail, 128, 128);
                bitmap = thumbnail;
                mUserImage.setImageDrawable(new ImageUtils.RoundImage(thumbnail));
            }
        }
    }

    private void selectImage() {
        hideKeyboard();

        final CharSequence[] items = {"Tomar una Foto",
                "Seleccionar una Foto", "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Agregar Foto");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Actions are chosen by comparing label text, so a label changed in items must
                // also be changed in these comparisons.
                if (items[item].equals("Tomar una Foto")) {
                    // On API 23 and later without the permission, the photo flow stops here and
                    // continues in onRequestPermissionsResult under REQUEST_CAMERA.
                    if (Build.VERSION.SDK_INT >= 23 &&
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                                    PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA);
                    } else {
                        takePhoto();
                    }
                } else if (items[item].equals("Seleccionar una Foto")) {
                    // Same pattern for the gallery, which continues under
                    // REQUEST_READ_EXTERNAl_STORAGE.
                    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_READ_EXTERNAl_STORAGE);
                    } else {
                        choosePhoto();
                    }
                } else if (items[item].equals("Cancelar")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    AppActivity.showToast(getString(R.string.camera_denied), Toast.LENGTH_LONG);
                }
                break;
            }
            case REQUEST_READ_EXTERNAl_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choosePhoto();
                } else {
                    AppActivity.showToast(getString(R.string.read_external_storage_denied), Toast.LENGTH_LONG);
                }
                break;
            }
        }
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // "return-data" asks for the picture as a bitmap in the "data" extra, which
        // onActivityResult reads; the other extras ask for a square 200x200 JPEG crop.
        intent.putExtra("android.intent.extra.screenOrientation", 1);
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", true);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 0);
    }

    private void choosePhoto() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Uses the same crop extras as takePhoto; the chooser result comes back under request code
        // 1.
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", true);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(
                Intent.createChooser(intent, "Selecione su foto"), 1);
    }
}
