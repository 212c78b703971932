/*
 * Shows one contract between an employer and an employee for an offer, as seen by the signed-in
 * user, and lets that user message the other party, rate them or end the contract. onCreate loads
 * the offer and three users from argument ids and picks the other party into usr, which the views
 * and the rating flow use. Rating and ending the contract each build a RequestList batch tied to a
 * new progress dialog, store it in lastRequest and submit it. On a timeout or switch warning,
 * doRetry resends that same batch. The dialog field records which confirmation is pending, so
 * onDialogPositiveClick can route the answer to finishWork or doEvaluation.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.EvaluateRequest;
import com.ralmefen.app.service.request.FinishWorkRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.EvaluateResponse;
import com.ralmefen.app.service.response.FinishWorkResponse;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.ChatActivity;
import com.ralmefen.app.ui.dialog.ConfirmDialogFragment;
import com.ralmefen.app.ui.dialog.EvalDialog;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.util.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the rating chosen in EvalDialog and the yes answer from ConfirmDialogFragment, which
 * both return here through the listener interfaces.
 */
public class BusinessFragment extends Fragment
    implements EvalDialog.OnEvalUserListener, ConfirmDialogFragment.ConfirmDialogListener {

	private Offer offer;
	/**
	 * usr is the other party: when signusr equals employee it is employer, and in every other case
	 * it is employee, so a signed-in employer sees the employee.
	 */
	private User usr, signusr, employer, employee;
	private ProgressDialog progressDialog;
	/**
	 * True from submitting a batch until one of its RequestList listeners runs, or again after a
	 * retry; onCreateView reads it to decide whether to show the rebuilt progress dialog.
	 */
	private boolean syncing = false;
	/**
	 * lastUserId and lastBundle hold the arguments of a rating that is waiting for the zero-score
	 * confirmation, so doEvaluation can run later with the same values.
	 */
	private long lastUserId;
	private Bundle lastBundle;
	/**
	 * Pending confirmation: -1 none, 0 end contract, 1 zero-score rating. It is not reset after a
	 * click, so it keeps the last value set.
	 */
	private int dialog = -1;

	/**
	 * Kept as fields, unlike the other views, because a successful rating updates them from the
	 * response listener.
	 */
	private TextView mScoreText;
	private RatingBar mStarsBar;

    /**
     * Most recent batch sent by doEvaluation or finishWork; null until one of them runs, and
     * doRetry resends it unchanged.
     */
    private Request lastRequest;

	//------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps dialog, lastUserId, lastBundle and lastRequest across
        // configuration changes, so confirm-dialog callbacks and retries still find their state.
        // The progress dialog is rebuilt in onCreateView.
        setRetainInstance(true);

        // The arguments must hold offer_id, usr_id, employer_id and employee_id; missing arguments
        // leave getArguments null, and this line would throw.
        Bundle bundle = getArguments();
        offer = Offer.load(Offer.class, bundle.getLong("offer_id"));

		signusr = User.load(User.class, bundle.getLong("usr_id"));
		employer = User.load(User.class, bundle.getLong("employer_id"));
		employee = User.load(User.class, bundle.getLong("employee_id"));
		boolean isEmployee = signusr.equals(employee);
		usr = isEmployee ? employer : employee;
    }

	//------------------------------------------------------------------------------
	private void show(long id) {
		Bundle bundle = new Bundle();
		bundle.putLong("u1", signusr.getId());
		bundle.putLong("u2", id);

		Intent it = new Intent(getActivity(), ChatActivity.class);
		it.putExtras(bundle);
		startActivityForResult(it, 181);
	}

	//------------------------------------------------------------------------------
	public void onEvaluate(long userId, Bundle bundle) {
		if (userId != -1) {
			if (bundle.getBoolean("zero_warning")) {
				lastUserId = userId;
				lastBundle = bundle;
				dialog = 1;

				// employer_type means the rater is the employer, so the question names an
				// employee. The format adds the rated user's first name and a question mark to the
				// question text.
				String ask = bundle.getString("usr_type").equals("employer_type")
				           ? getString(R.string.ask_zero_employee)
				           : getString(R.string.ask_zero_employer);

				User user = User.load(User.class, userId);
				ask = String.format("%s %s?", ask, user.getFirstName());

				ConfirmDialogFragment.newInstance(ask)
					.show(getFragmentManager(), "zero-confirm-dialog");
			}
			else
				doEvaluation(userId, bundle);
		}
	}

	//------------------------------------------------------------------------------
	private void doEvaluation(long userId, Bundle bundle) {
		// Each call builds a new progress dialog and hands it to the RequestList, which replaces
		// any earlier one held in this field.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		syncing = true;

		// response to request list...
		final Response.Listener<ResponseList> rlo =
				new Response.Listener<ResponseList>() {
			@Override
			public void onResponse(ResponseList response) {
				syncing = false;
				progressDialog.dismiss();

				// Error 0 means the batch succeeded; the per-request listeners handle their own
				// results.
				switch (response.getError()) {
					case 0:
						break;

					// The invalid token flag is saved on the current user before the force-exit
					// dialog, so it is stored before the app closes.
					case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
						AppActivity.getContext().getCurrentUser().setInvalidToken(true);
						AppActivity.getContext().getCurrentUser().save();
						ForceExitDialog.show(getFragmentManager());
						break;

					case ApiError.INFORMATION_TOAST:
						AppActivity.showToast(response.getErrorMessage());
						break;
					default:
							ErrorDialog.show(
								getFragmentManager(),
								response.getError(),
								response.getErrorMessage());
							break;
				}
			}
		};

		// error response to request list...
		final Response.ErrorListener rle = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				syncing = false;
				progressDialog.dismiss();

				// When a connection exists, a timeout offers a retry, a SwitchWarning offers a
				// switch that also retries, and any other error shows the network failure dialog.
				if (NetworkUtils.isConnectToInternet()) {
					if (error instanceof TimeoutError)
						retry();
					else if (error instanceof SwitchWarning)
						SwitchDialog.show(getFragmentManager(), new SwitchDialog.OnClickListener() {
							@Override
							public void onSwitch() {
								doRetry();
							}

							@Override
							public void onNegativeClick() {

							}
						});
					else
						NetworkFailedDialog.show(getFragmentManager());
				}
				else AppActivity.showToast(getString(R.string.not_connected));

				// Shown on every failed batch, including after the retry or switch dialog has
				// appeared.
				AppActivity.showToast("Error enviando evaluación");
			}
		};

		// evaluation result...
		final Response.Listener<EvaluateResponse> alo =
			new Response.Listener<EvaluateResponse>() {
				@Override
				public void onResponse(EvaluateResponse response) {
					// On success, the score text and stars are filled again from usr; a score of
					// 3.5 with 12 ratings reads "3.5 (12)".
					switch (response.getError()) {
						case 0:
							mScoreText.setText(String.format("%.1f (%d)", usr.getScore(), usr.getEvaluations()));
							mStarsBar.setRating(usr.getScore());

							progressDialog.dismiss();
							AppActivity.showToast("Evaluación enviada");
							break;

						case ApiError.INFORMATION_TOAST:
							AppActivity.showToast(response.getErrorMessage());
							break;

						default:
							AppActivity.showToast("Error");
							break;
					}
				}
			};

		// The batch takes its listeners and the progress dialog; the rating request is added
		// first, before any sync requests.
		RequestList rl = new RequestList(rlo, rle, progressDialog);
		EvaluateRequest er = new EvaluateRequest(alo);
		er.setScore(bundle);
		er.setOffer(offer);
		er.setUser(User.load(User.class, userId));
		rl.addRequest(er);

		// Only on a mobile connection are the sync requests added to the same batch; otherwise the
		// batch holds only the rating.
		if (NetworkUtils.isConnectedByMobile()) {
			rl.addRequest(new RacesRequest(null));
			rl.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
				@Override
				public void onResponse(MessagesResponse response) {
					if (getActivity() != null)
						getActivity().invalidateOptionsMenu();
				}
			}));
			rl.addRequest(new UserStatsRequest(null));

			User user = AppActivity.getContext().getCurrentUser();
			// The offers info request is added only when the current user has offers.
			if (!user.isOfferEmpty())
				rl.addRequest(new OffersInfoRequest(user.getOffers(), null));

			rl.addRequest(new ContactsRequest(null));
		}

		// Stored before submitting, so a retry resends this exact batch.
		lastRequest = rl;

		Service.getNetworkService().addRequest(rl);
	}

	//------------------------------------------------------------------------------
	@Override
	public void onDialogPositiveClick() {
		// Routes the yes answer by the pending dialog: 0 ends the contract, 1 sends the held
		// rating, and any other value does nothing.
		if (dialog == 0)
			finishWork();
		else if (dialog == 1)
			doEvaluation(lastUserId, lastBundle);
	}

	//------------------------------------------------------------------------------
	private void finishWork() {
		// Follows the same batch pattern as doEvaluation, with the end-contract request placed
		// after any mobile sync requests.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		syncing = true;

		// response to request list...
		final Response.Listener<ResponseList> rlo =
			new Response.Listener<ResponseList>() {
				@Override
				public void onResponse(ResponseList response) {
					syncing = false;
					progressDialog.dismiss();

					switch (response.getError()) {
						case 0:
							break;

						case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
							AppActivity.getContext().getCurrentUser().setInvalidToken(true);
							AppActivity.getContext().getCurrentUser().save();
							ForceExitDialog.show(getFragmentManager());
							break;

						case ApiError.INFORMATION_TOAST:
							AppActivity.showToast(response.getErrorMessage());
							break;
						default:
							ErrorDialog.show(
								getFragmentManager(),
								response.getError(),
								response.getErrorMessage());
							break;
					}
				}
			};

		// error response to request list...
		final Response.ErrorListener rle = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				syncing = false;
				progressDialog.dismiss();

				if (NetworkUtils.isConnectToInternet()) {
					if (error instanceof TimeoutError)
						retry();
					else if (error instanceof SwitchWarning)
						SwitchDialog.show(getFragmentManager(), new SwitchDialog.OnClickListener() {
							@Override
							public void onSwitch() {
								doRetry();
							}

							@Override
							public void onNegativeClick() {

							}
						});
					else
						NetworkFailedDialog.show(getFragmentManager());
				}
				else AppActivity.showToast(getString(R.string.not_connected));

				AppActivity.showToast("Error solicitud");
			}
		};

		// finish result...
		final Response.Listener<FinishWorkResponse> fwlo =
			new Response.Listener<FinishWorkResponse>() {
			@Override
			public void onResponse(FinishWorkResponse response) {
				// On success, the host activity gets RESULT_OK and is closed.
				switch (response.getError()) {
					case 0:
						progressDialog.dismiss();

						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
						AppActivity.showToast("Contrato terminado");
						break;

					default:
						AppActivity.showToast("Error");
						break;
				}
			}
		};

		RequestList rl = new RequestList(rlo, rle, progressDialog);
		FinishWorkRequest fwr = new FinishWorkRequest(fwlo);
		fwr.setEmployee(employee);
		fwr.setOffer(offer);

		if (NetworkUtils.isConnectedByMobile()) {
			rl.addRequest(new RacesRequest(null));
			rl.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
				@Override
				public void onResponse(MessagesResponse response) {
					if (getActivity() != null)
						getActivity().invalidateOptionsMenu();
				}
			}));
			rl.addRequest(new UserStatsRequest(null));
			rl.addRequest(new ContactsRequest(null));
		}

		rl.addRequest(fwr);

		User user = AppActivity.getContext().getCurrentUser();
		// Unlike in doEvaluation, the offers info request is always added, whether or not the user
		// has offers.
		rl.addRequest(new OffersInfoRequest(user.getOffers(), null));

		lastRequest = rl;

		Service.getNetworkService().addRequest(rl);
	}

	//------------------------------------------------------------------------------
	@Override
	public void onDialogNegativeClick() {

	}

	//------------------------------------------------------------------------------
	private void retry() {
		// Shows the timeout dialog; pressing retry resends lastRequest through doRetry.
		TimeoutDialog.show(getFragmentManager(), new TimeoutDialog.OnClickListener() {
			@Override
			public void onRetryClick() {
				doRetry();
			}
		});
	}

	//------------------------------------------------------------------------------
	private void doRetry() {
		// Reuses the existing progressDialog and lastRequest, so it needs doEvaluation or
		// finishWork to have run first; the error listeners that call it meet this.
		progressDialog.show();
		syncing = true;
		Service.getNetworkService().addRequest(lastRequest);
	}

	//------------------------------------------------------------------------------
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {

		// Looks up the views and fills them from usr, which onCreate must already have set.
		View v = inflater.inflate(R.layout.fragment_business, container, false);

		ImageButton mUserImage = (ImageButton) v.findViewById(R.id.face);
		TextView mUsernameText = (TextView) v.findViewById(R.id.name);
		ImageButton mSendMessageButton = (ImageButton) v.findViewById(R.id.messenger);
		mStarsBar = (RatingBar) v.findViewById(R.id.ratingbar_stars);
		mScoreText = (TextView) v.findViewById(R.id.abc_score);
		Button mEvaluateButton = (Button) v.findViewById(R.id.action_eval);
		Button mFinishWorkButton = (Button) v.findViewById(R.id.action_close);
		TextView mDealDateText = (TextView) v.findViewById(R.id.deal_date);

		// set fragment views...
		if (usr.hasImage())
			mUserImage.setImageDrawable(new ImageUtils.RoundImage(usr.getImage()));
		else
			mUserImage.setImageResource(signusr.equals(employer) ?
				R.drawable.ic_monkey_circle_blue : R.drawable.ic_monkey_circle_green);

		mUsernameText.setText(usr.toString());
		mScoreText.setText(String.format("%.1f (%d)", usr.getScore(), usr.getEvaluations()));
		mStarsBar.setRating(usr.getScore());

		// show messenger...
		mSendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtils.isConnectToInternet())
					show(usr.getId());
				else AppActivity.showToast(getString(R.string.not_connected));
			}
		});

		// The button label names the role being rated: an employer rates the employee, and anyone
		// else rates the employer.
		mEvaluateButton.setText(getString(signusr.equals(employer)
			? R.string.action_evaluate_employee : R.string.action_evaluate_employer));

		// show evaluation dialog...
		mEvaluateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (NetworkUtils.isConnectToInternet()) {
					long userId = usr.getId();
					// This role string comes back as usr_type in onEvaluate's bundle and chooses
					// the zero-score question.
					EvalDialog.newInstance(userId, signusr.equals(employer)
						? "employer_type" : "employee_type")
						.show(getFragmentManager(), "eval-dialog");
				}
				else AppActivity.showToast(getString(R.string.not_connected));
			}
		});

		// finish work...
		mFinishWorkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtils.isConnectToInternet()) {
					// Set before the dialog opens, so the yes answer leads to finishWork.
					dialog = 0;
					ConfirmDialogFragment.newInstance(getString(R.string.ask_finish_contract))
							.show(getFragmentManager(), "finish-confirm-dialog");
				}
				else AppActivity.showToast(getString(R.string.not_connected));
			}
		});

		// The contract is found by the offer's employee; the start date is shown only when a match
		// exists.
		Business deal = Business.findRel(offer.getEmployee(), offer);
		if (deal != null)
			mDealDateText.setText("Contrato desde " + formatDate(deal.getStartDate()));

		getActivity().setTitle(String.format("%s - %s", offer.getWork(), usr));

		// After a view is rebuilt, a dialog that already existed is replaced with one tied to the
		// current activity, and it is shown only if a batch is still running.
		if (progressDialog != null) {
			progressDialog = new ProgressDialog(getActivity());
			if (syncing) {
				progressDialog.show();
			}
		}

        return v;
    }

	//------------------------------------------------------------------------------
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissed so the dialog does not stay attached to a destroyed view; onCreateView builds
		// a new one when needed.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	// fragment helper methods...
	//------------------------------------------------------------------------------
	private String formatDate(Date date) {
		// Day/month/year with two-digit day and month and a four-digit year, formatted in the
		// default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		return sdf.format(date);
	}
}
