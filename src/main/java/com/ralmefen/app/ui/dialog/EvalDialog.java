/*
 * Shows a dialog for rating a user loaded by id on star bars, and hands the scores to the host
 * activity through OnEvalUserListener when Evaluate is pressed. The liable and capable bars are
 * set up for every type. "employee_type" adds deal and tell, and "employer_type" adds trusted,
 * social and look. onCreateDialog wires each bar to a label showing its value. onClick later reads
 * the same bars, doubles each rating and sends them in a Bundle with a flag telling whether all
 * scores were zero.
 */
package com.ralmefen.app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.util.ImageUtils;

import java.text.DecimalFormat;

public class EvalDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Set in onAttach only when the activity implements OnEvalUserListener, and cleared in
     * onDetach. While it is null, pressing Evaluate sends nothing.
     */
    private OnEvalUserListener mCallback;

    /**
     * Made visible for "employee_type" and hidden for "employer_type". mEmployeeContainer gets the
     * opposite, and neither is touched for any other type.
     */
    private View mEmployerContainer;

    /**
     * The deal and tell views are looked up only for "employee_type" and stay null otherwise.
     */
    private RatingBar mDealStarsBar;

    private TextView mDealScoreText;

    private RatingBar mTellStarsBar;

    private TextView mTellScoreText;

    private View mEmployeeContainer;

    private RatingBar mLiableStarsBar;

    private TextView mLiableText;

    private RatingBar mCapableStarsBar;

    private TextView mCapableScoreText;

    /**
     * The trusted, social and look views are looked up only for "employer_type" and stay null
     * otherwise.
     */
    private RatingBar mTrustedStarsBar;

    private TextView mTrustedScoreText;

    private RatingBar mSocialStarsBar;

    private TextView mSocialScoreText;

    private RatingBar mLookStarsBar;

    private TextView mLookScoreText;

    /**
     * Loaded in onCreateDialog. onClick reads its id, so the dialog must have been built first.
     */
    private User usr;

    /**
     * Compared against "employee_type" and "employer_type" both when building views and when
     * collecting scores, so the two sets of branches must stay matched or onClick would read null
     * bars.
     */
    private String utype;

    /**
     * Keeps the user id and type in the fragment arguments so they survive the fragment being
     * recreated.
     */
    public static DialogFragment newInstance(long uid, String utype) {
        EvalDialog fragment = new EvalDialog();
        Bundle args = new Bundle();
        args.putLong("usr_id", uid);
        args.putString("usr_type", utype);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_eval, null);
        // Falls back to -1 when no id is stored. The user loaded with it is used below without a
        // null check, so the id must name an existing user.
        long id = getArguments().getLong("usr_id", -1);
        utype = getArguments().getString("usr_type");
        usr = User.load(User.class, id);
        ImageView mUserImage = (ImageView) v.findViewById(R.id.face);
        TextView mNameText = (TextView) v.findViewById(R.id.name);
        if (usr.hasImage()) {
            mUserImage.setImageDrawable(new ImageUtils.RoundImage(usr.getImage()));
        } else {
            // Without a stored image the placeholder follows the type: blue for "employee_type",
            // green for anything else.
            mUserImage.setImageResource(utype.equals("employee_type") ?
                    R.drawable.ic_monkey_circle_blue : R.drawable.ic_monkey_circle_green);
        }
        mNameText.setText(usr.getFirstName());
        mLiableStarsBar = (RatingBar) v.findViewById(R.id.common_ratingbar_liable);
        mLiableText = (TextView) v.findViewById(R.id.common_score_liable);
        mCapableStarsBar = (RatingBar) v.findViewById(R.id.common_ratingbar_capable);
        mCapableScoreText = (TextView) v.findViewById(R.id.common_score_capable);
        // Only user changes update the label. The setRating(0) just below is not from the user, so
        // the label is set to "0.0" directly afterwards.
        mLiableStarsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    mLiableText.setText(new DecimalFormat("0.0").format(rating));
                }
            }
        });
        mLiableStarsBar.setRating(0);
        // Pattern "0.0" always keeps one decimal, so 0 shows as "0.0" and a 4-star rating as
        // "4.0", matching how user ratings appear.
        mLiableText.setText(new DecimalFormat("0.0").format((long) 0));

        mCapableStarsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    mCapableScoreText.setText(new DecimalFormat("0.0").format(rating));
                }
            }
        });
        mCapableStarsBar.setRating(0);
        mCapableScoreText.setText(new DecimalFormat("0.0").format((long) 0));

        mEmployerContainer = v.findViewById(R.id.employer_box);
        mEmployeeContainer = v.findViewById(R.id.employee_box);

        // A type matching neither string leaves both containers at their layout visibility, with
        // only the two common bars wired.
        if (utype.equals("employee_type")) {
            mDealStarsBar = (RatingBar) v.findViewById(R.id.employer_ratingbar_deal);
            mDealScoreText = (TextView) v.findViewById(R.id.employer_score_deal);
            mTellStarsBar = (RatingBar) v.findViewById(R.id.employer_ratingbar_tell);
            mTellScoreText = (TextView) v.findViewById(R.id.employer_score_tell);
            mDealStarsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if (fromUser) {
                        mDealScoreText.setText(new DecimalFormat("0.0").format(rating));
                    }
                }
            });
            mDealStarsBar.setRating(0);
            mDealScoreText.setText(new DecimalFormat("0.0").format((long) 0));
            mTellStarsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if (fromUser) {
                        mTellScoreText.setText(new DecimalFormat("0.0").format(rating));
                    }
                }
            });
            mTellStarsBar.setRating(0);
            mTellScoreText.setText(new DecimalFormat("0.0").format((long) 0));
            mEmployerContainer.setVisibility(View.VISIBLE);
            mEmployeeContainer.setVisibility(View.GONE);
        } else if (utype.equals("employer_type")) {
            mTrustedStarsBar = (RatingBar) v.findViewById(R.id.employee_ratingbar_trusted);
            mTrustedScoreText = (TextView) v.findViewById(R.id.employee_score_trusted);
            mSocialStarsBar = (RatingBar) v.findViewById(R.id.employee_ratingbar_social);
            mSocialScoreText = (TextView) v.findViewById(R.id.employee_score_social);
            mLookStarsBar = (RatingBar) v.findViewById(R.id.employee_ratingbar_look);
            mLookScoreText = (TextView) v.findViewById(R.id.employee_score_look);
            mTrustedStarsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if (fromUser) {
                        mTrustedScoreText.setText(new DecimalFormat("0.0").format(rating));
                    }
                }
            });
            mTrustedStarsBar.setRating(0);
            mTrustedScoreText.setText(new DecimalFormat("0.0").format((long) 0));
            mSocialStarsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if (fromUser) {
                        mSocialScoreText.setText(new DecimalFormat("0.0").format(rating));
                    }
                }
            });
            mSocialStarsBar.setRating(0);
            mSocialScoreText.setText(new DecimalFormat("0.0").format((long) 0));
            mLookStarsBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if (fromUser) {
                        mLookScoreText.setText(new DecimalFormat("0.0").format(rating));
                    }
                }
            });
            mLookStarsBar.setRating(0);
            mLookScoreText.setText(new DecimalFormat("0.0").format((long) 0));
            mEmployerContainer.setVisibility(View.GONE);
            mEmployeeContainer.setVisibility(View.VISIBLE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancel has a null listener, so only the Evaluate button reaches onClick.
        return builder.setView(v).setPositiveButton(R.string.action_evaluate, this)
                .setNegativeButton(R.string.action_cancel, null).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mCallback != null && which == DialogInterface.BUTTON_POSITIVE) {
            hideKeyboard();
            Bundle bundle = new Bundle();
            float sum = 0;
            float t;
            bundle.putString("usr_type", utype);
            bundle.putLong("usr_id", usr.getId());
            // Each rating is doubled, so a bar at 3.5 stars is sent as 7.0. The running sum uses
            // the doubled values.
            t = mLiableStarsBar.getRating() * 2.0f;
            bundle.putFloat("liable", t);
            sum += t;
            t = mCapableStarsBar.getRating() * 2.0f;
            bundle.putFloat("capable", t);
            sum += t;
            // The keys present depend on the type: "deal" and "tell" for "employee_type", and
            // "trusted", "social" and "look" for "employer_type". Receivers have to check which
            // ones exist.
            if (utype.equals("employee_type")) {
                t = mDealStarsBar.getRating() * 2.0f;
                bundle.putFloat("deal", t);
                sum += t;
                t = mTellStarsBar.getRating() * 2.0f;
                bundle.putFloat("tell", t);
                sum += t;
            } else if (utype.equals("employer_type")) {
                t = mTrustedStarsBar.getRating() * 2.0f;
                bundle.putFloat("trusted", t);
                sum += t;
                t = mSocialStarsBar.getRating() * 2.0f;
                bundle.putFloat("social", t);
                sum += t;
                t = mLookStarsBar.getRating() * 2.0f;
                bundle.putFloat("look", t);
                sum += t;
            }
            // True only when every collected score is 0, for example when all bars are left at
            // their initial 0.
            bundle.putBoolean("zero_warning", (sum == 0));
            // The id goes both as the first argument and inside the bundle under "usr_id".
            mCallback.onEvaluate(usr.getId(), bundle);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Use the container activity as callback when it implements the interface
        if (activity instanceof OnEvalUserListener) {
            mCallback = (OnEvalUserListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback keeps a detached dialog from calling into an activity it no longer
        // belongs to.
        mCallback = null;
    }

    /**
     * Hides the soft keyboard for whichever view of the activity has focus, and does nothing when
     * no view has focus.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Implemented by the host activity to receive the rated user's id and the bundle of scores.
     */
    public interface OnEvalUserListener {
        public void onEvaluate(long id, Bundle rating);
    }

}
