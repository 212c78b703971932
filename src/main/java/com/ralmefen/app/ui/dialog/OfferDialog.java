/*
 * Shows the contact details of the user behind an offer: name, photo, a verified mark, mail, and
 * mobile and landline numbers. onCreate loads the offer from the id in the arguments and keeps its
 * user, and onCreateDialog later reads that user to fill the views. Each contact row is hidden
 * when its value is empty. Otherwise, tapping the value copies it to the clipboard and shows a
 * toast. The only button is OK, which just closes the dialog.
 */
package com.ralmefen.app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.util.ImageUtils;

/**
 * Dialog for show a User info
 */

public class OfferDialog extends DialogFragment {

    /**
     * Key under which newInstance stores the offer id that onCreate reads back.
     */
    protected static final String EXTRA_OFFER_ID = "offer_id";

    private Offer offer;

    private User usr;

    private ImageView mFaceImage;

    private ImageView mUserChecked;

    private TextView mNameText;

    private TextView mMailText;

    private TextView mPhoneText;

    private TextView mCellphoneText;

    public static DialogFragment newInstance(long offerId) {
        DialogFragment fragment = new OfferDialog();
        Bundle args = new Bundle();
        args.putLong(EXTRA_OFFER_ID, offerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate, which the framework runs before onCreateDialog, so usr is ready when
        // the views are filled. The offer and its user are used without null checks, so the id
        // must name an existing offer that has a user.
        offer = Offer.load(Offer.class, getArguments().getLong(EXTRA_OFFER_ID));
        usr = offer.getUser();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.offer_dialog, null);
        mFaceImage = (ImageView) v.findViewById(R.id.face);
        mUserChecked = (ImageView) v.findViewById(R.id.checked);
        mNameText = (TextView) v.findViewById(R.id.name);
        mMailText = (TextView) v.findViewById(R.id.mail);
        mCellphoneText = (TextView) v.findViewById(R.id.cellphone);
        mPhoneText = (TextView) v.findViewById(R.id.phone);
        // These are whole rows, label included, and each is hidden when its value is missing.
        View mMailView = v.findViewById(R.id.mail_layout);
        View mCellphoneView = v.findViewById(R.id.cellphone_layout);
        View mPhoneView = v.findViewById(R.id.phone_layout);
        mNameText.setText(usr.toString());
        String mail = usr.getMail();
        // TextUtils.isEmpty treats null and "" alike, so either one hides the mail row.
        if (!TextUtils.isEmpty(mail)) {
            mMailText.setText(mail);
            mMailText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip takes the value read from usr at tap time, with a null label, so it
                    // carries only the text.
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, usr.getMail()));
                    AppActivity.showToast("Correo Copiado");
                }
            });
        } else {
            mMailView.setVisibility(View.GONE);
        }
        String cellphone = usr.getCellphone();
        if (!TextUtils.isEmpty(cellphone)) {
            mCellphoneText.setText(cellphone);
            mCellphoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, usr.getCellphone()));
                    AppActivity.showToast("Teléfono móvil copiado");
                }
            });
        } else {
            // Hidden the same way as the mail row when the user has no mobile number.
            mCellphoneView.setVisibility(View.GONE);
        }
        String phone = usr.getPhone();
        if (!TextUtils.isEmpty(phone)) {
            mPhoneText.setText(phone);
            mPhoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, usr.getPhone()));
                    AppActivity.showToast("Teléfono fijo copiado");
                }
            });
        } else {
            // Hidden the same way when the user has no landline number.
            mPhoneView.setVisibility(View.GONE);
        }
        if (usr.hasImage()) {
            mFaceImage.setImageDrawable(new ImageUtils.RoundImage(usr.getImage()));
        } else {
            // Users without an image get a generic person icon, with no round clipping.
            mFaceImage.setImageResource(R.drawable.ic_person_blue_36dp);
        }
        // The check mark is shown only for verified users.
        mUserChecked.setVisibility((usr.isVerified()) ? View.VISIBLE : View.GONE);
        // The positive button has no listener, so OK just dismisses the dialog.
        return new AlertDialog.Builder(getActivity()).setTitle("Datos del empleador")
                .setView(v)
                .setPositiveButton(R.string.action_ok, null).create();

    }
}
