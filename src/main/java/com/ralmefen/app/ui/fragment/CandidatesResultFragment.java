/*
 * Shows an offer's candidates as a paged, selectable two-column grid and lets the user send join
 * invitations to the ones selected. A nested SelectableItemsHelper subclass loads each page:
 * online through a batched RequestList whose candidates request reports back through onFinish,
 * offline by slicing the offer's locally stored candidates on a background task. The fragment
 * registers a PaginationListener on that helper to switch between the error, empty, offline and
 * content views and to update the page caption, while the ViewPager drives page changes through
 * setPage. Selection callbacks from the same helper slide a bottom toolbar in and out, and its
 * submit button sends a JoinRequest batch for the selected employees.
 */
package com.ralmefen.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Employee;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Pagination;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.Service;
import com.ralmefen.app.service.err.ApiError;
import com.ralmefen.app.service.err.SwitchWarning;
import com.ralmefen.app.service.request.CandidatesRequest;
import com.ralmefen.app.service.request.ContactsRequest;
import com.ralmefen.app.service.request.JoinRequest;
import com.ralmefen.app.service.request.MessagesRequest;
import com.ralmefen.app.service.request.OffersInfoRequest;
import com.ralmefen.app.service.request.RacesRequest;
import com.ralmefen.app.service.request.RequestList;
import com.ralmefen.app.service.request.SyncRequest;
import com.ralmefen.app.service.request.UserStatsRequest;
import com.ralmefen.app.service.response.CandidatesResponse;
import com.ralmefen.app.service.response.JoinResponse;
import com.ralmefen.app.service.response.MessagesResponse;
import com.ralmefen.app.service.response.ResponseList;
import com.ralmefen.app.service.response.SyncResponse;
import com.ralmefen.app.service.util.NetworkUtils;
import com.ralmefen.app.ui.activity.ChatActivity;
import com.ralmefen.app.ui.activity.UserDetailsActivity;
import com.ralmefen.app.ui.adapter.EmployeeItemListener;
import com.ralmefen.app.ui.adapter.EmployeesSelectable;
import com.ralmefen.app.ui.adapter.EntityPagerAdapter;
import com.ralmefen.app.ui.dialog.ProgressDialog;
import com.ralmefen.app.ui.dialog.err.ErrorDialog;
import com.ralmefen.app.ui.dialog.err.ForceExitDialog;
import com.ralmefen.app.ui.dialog.err.NetworkFailedDialog;
import com.ralmefen.app.ui.dialog.err.TimeoutDialog;
import com.ralmefen.app.ui.dialog.war.SwitchDialog;
import com.ralmefen.app.ui.util.ItemAdapter;
import com.ralmefen.app.ui.util.PaginationListener;
import com.ralmefen.app.ui.util.SelectableItemsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a selection listener on pagination in onAttach and removed in onDetach, so
 * onSelected, onClearSelection and onItemsChanged only arrive while attached.
 */
public class CandidatesResultFragment extends Fragment implements
		SelectableItemsHelper.SelectionListener {

	private View mErrorView;
	private View mEmptyView;
	private View mOfflineView;
	private View mContentView;

	private ViewPager mViewPager;
	private TextView mCurrentPageText;

	/**
	 * Loaded in onCreate from the "offer_id" argument; page fragments read it through getParent()
	 * to build their adapter.
	 */
	protected Offer offer;
	/**
	 * Loaded from the "usr_id" argument; its id is sent as "u1" when opening a chat.
	 */
	private User usr;

	private FrameLayout mToolbarBottom;

	private TextView mBubbleText;

	private EntityPagerAdapter<ItemAdapter<Employee>> fragmentStatePagerAdapter;

	/**
	 * Shared by page loads and employeesLike, and also handed to each RequestList; a new dialog
	 * replaces the reference every time one is opened.
	 */
	private ProgressDialog progressDialog;
	boolean firstTime = true;
	/**
	 * True only while a progress dialog opened by onLoading is showing; onDone and onError dismiss
	 * that dialog and reset the flag, so they never dismiss a dialog they did not open.
	 */
	private boolean exclusive = false;
	private int lastRequestPage = -1;

	/**
	 * Pagination source for the pager: it fetches one page at a time and hands the result to the
	 * helper through onFinish or onError.
	 */
	class CandidatesPagination extends
			SelectableItemsHelper<Employee> {
		/**
		 * The whole batch sent for the current page, kept so doRetry can resend it.
		 */
		private Request pageRequest;


		/**
		 * Chooses the source by connectivity at call time: a network batch when connected, the
		 * offer's offline candidates otherwise.
		 */
		@Override
		protected void createPageDataModel() {
			if (NetworkUtils.isConnectToInternet()) {
				RequestList requestList = new RequestList(
						new Response.Listener<ResponseList>() {
							@Override
							public void onResponse(ResponseList resp) {
								// Dialogs and toasts are shown only while the fragment is resumed,
								// because they need a usable fragment manager.
								if (isResumed()) {
									switch (resp.getError()) {
									case 0:
										break;
									case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
										AppActivity.getContext().getCurrentUser()
												.setInvalidToken(true);
										AppActivity.getContext().getCurrentUser()
												.save();
										ForceExitDialog
												.show(getFragmentManager());
										break;
									case ApiError.INFORMATION_TOAST:
										AppActivity.showToast(resp
												.getErrorMessage());
										break;
									default:
										ErrorDialog.show(getFragmentManager(),
												resp.getError(),
												resp.getErrorMessage());
										break;
									}
								}

								// Outside the isResumed check, so a non-zero batch error ends the
								// load even when no dialog could be shown.
								if (resp.getError() != 0) {
									onError();
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError e) {
								if (isResumed()) {
									if (NetworkUtils.isConnectToInternet()) {
										if (e instanceof TimeoutError) {
											retry();
										} else if (e instanceof SwitchWarning) {
											SwitchDialog
													.show(getFragmentManager(),
															new SwitchDialog.OnClickListener() {

																@Override
																public void onSwitch() {
																	doRetry();
																}

																@Override
																public void onNegativeClick() {
																}

															});
										} else {
											NetworkFailedDialog
													.show(getFragmentManager());
										}
									} else {
										AppActivity
												.showToast(getString(R.string.not_connected));
									}
								}
								onError();
							}
						}, progressDialog);
				CandidatesRequest candidatesRequest = new CandidatesRequest(
						new Response.Listener<CandidatesResponse>() {
							@Override
							public void onResponse(CandidatesResponse response) {
								switch (response.getError()) {
								case 0:
									// The server counts pages from 1 and the helper from 0; for
									// example, page index 0 is requested as page 1, the response
									// reports page 1, and onFinish receives 0.
									onFinish(response.getPage() - 1,
											ItemAdapter.fromList(toEmployees(
													response.getItems(),
													offer.getWork())),
											response.getItemsCount());
									break;
								default:
									AppActivity.showToast("Error");
									onError();
									break;
								}
							}
						});
				// The pagination object sent to the server is built from the helper's current page
				// index plus one and its page size.
				candidatesRequest.setOffer(offer);
				Pagination pagination = new Pagination();
				pagination.page = getPageIndex() + 1;
				pagination.pageSize = getPageSize();
				candidatesRequest.setPagination(pagination);

				// An offer not yet synced gets a SyncRequest for its owner placed ahead of the
				// candidates request; the returned user is reset on response.
				if (!offer.isSync()) {
					User owner = offer.getUser();
					requestList.addRequest(new SyncRequest(owner,
							new Response.Listener<SyncResponse>() {
								@Override
								public void onResponse(SyncResponse resp) {
									User u = resp.getUser();
									u.reset();
								}
							}));
				}

				// if metered network
				if (NetworkUtils.isConnectedByMobile()) {
					// These refresh requests have null listeners, so their responses are not
					// handled in this fragment; they travel in the same batch as the candidates
					// request.
					requestList.addRequest(new RacesRequest(null));
					requestList.addRequest(new MessagesRequest(null));
					requestList.addRequest(new UserStatsRequest(null));
					User user = AppActivity.getContext().getCurrentUser();
					// OffersInfoRequest is only added when the current user has offers.
					if (!user.isOfferEmpty()) {
						requestList.addRequest(new OffersInfoRequest(user
								.getOffers(), null));
					}
					requestList.addRequest(new ContactsRequest(null));
				}

				// Added last, after any sync and refresh requests in the batch.
				requestList.addRequest(candidatesRequest);
				// The whole batch is kept, not just the candidates request, so a retry resends
				// every request in it.
				pageRequest = requestList;
				Service.getNetworkService().addRequest(requestList);
			} else {
				// Offline path: the list is built and sliced off the UI thread, and onPostExecute
				// delivers it on the UI thread.
				new AsyncTask<Integer, Void, Object[]>() {
					@Override
					protected Object[] doInBackground(Integer... params) {
						List<Employee> r = toEmployees(offer.offlineCandidates(),
								offer.getWork());
						int size = r.size();
						// Both bounds are clamped to the list size; with 25 candidates and a page
						// size of 10, page 2 gives start 20 and end 25 (five items), and page 3
						// gives start 25 and end 25, an empty slice with a total still reported as
						// 25.
						int start = Math.min(size, params[0] * getPageSize());
						int end = Math.min(size, start + getPageSize());
						// The array carries the page index, the slice and the total count back to
						// onPostExecute, which casts them in the same order.
						return new Object[] { params[0],
								r.subList(start, end), size };
					}

					@Override
					protected void onPostExecute(Object[] res) {
						onFinish((Integer) res[0],
								ItemAdapter.fromList((List<Employee>) res[1]),
								(Integer)res[2]);
					}
				}.execute(new Integer[] { Integer.valueOf(getPageIndex()) });
			}
		}

		/**
		 * Pairs every user with the offer's work; a null list yields an empty list instead of
		 * failing.
		 */
		private List<Employee> toEmployees(List<User> users, Oficio work) {
			List<Employee> items;
			if (users == null) {
				items = new ArrayList<Employee>();
			} else {
				items = new ArrayList<Employee>(users.size());
				for (int i = 0; i < users.size(); i++) {
					items.add(new Employee(users.get(i), work));
				}
			}
			return items;
		}

		/**
		 * On a timeout, asks the user through TimeoutDialog and resends the stored batch only if
		 * retry is chosen.
		 */
		private void retry() {
			TimeoutDialog.show(getFragmentManager(),
					new TimeoutDialog.OnClickListener() {
						@Override
						public void onRetryClick() {
							doRetry();
						}
					});
		}

		/**
		 * Listeners are told the page is loading again before the resend, which resets the caption
		 * and, on mobile with an uncached page, reopens the progress dialog.
		 */
		private void doRetry() {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onLoading(getPageIndex());
			}
			Service.getNetworkService().addRequest(pageRequest);
		}
	};

	/**
	 * The single helper shared by the pager adapter, every page fragment and the selection
	 * toolbar.
	 */
	private CandidatesPagination pagination = new CandidatesPagination();
	/**
	 * The last join batch, resent by the outer doRetry.
	 */
	private Request lastRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle bundle = getArguments();
		// A missing argument falls back to id -1.
		offer = Offer.load(Offer.class, bundle.getLong("offer_id", -1));
		usr = User.load(User.class, bundle.getLong("usr_id", -1));
	}

	/**
	 * Drops every cached page, then goes back to page 0 and jumps the pager there without
	 * animation.
	 */
	public void refresh() {
		pagination.clearCache();
		pagination.setPage(0);
		mViewPager.setCurrentItem(0, false);
	}

	/**
	 * Opens a chat between usr ("u1") and the given user id ("u2") with request code 181.
	 */
	private void show(long id) {
		Bundle bundle = new Bundle();
		bundle.putLong("u1", usr.getId());
		bundle.putLong("u2", id);
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 181);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_selectable, container, false);
		mErrorView = v.findViewById(R.id.error);
		mEmptyView = v.findViewById(R.id.empty_error);
		mOfflineView = v.findViewById(R.id.offline_error);
		mContentView = v.findViewById(R.id.content);

		mViewPager = (ViewPager) v.findViewById(R.id.pagination);
		mCurrentPageText = (TextView) v.findViewById(R.id.current_page);

		Button mEmployeesLike = (Button) v.findViewById(R.id.action_submit);
		ImageButton mCancel = (ImageButton) v.findViewById(R.id.action_cancel);

		mToolbarBottom = (FrameLayout) v.findViewById(R.id.toolbar_bottom);
		mBubbleText = (TextView) v.findViewById(R.id.bubble);
		// Starts hidden and pushed down by one toolbar height, so open() can slide it up to
		// translation 0.
		mToolbarBottom.setVisibility(View.GONE);
		mToolbarBottom.setTranslationY(getResources().getDimensionPixelSize(
				R.dimen.toolbar_height));
		mEmployeesLike.setText(getString(R.string.action_employee_like));
		mEmployeesLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				employeesLike();
			}
		});
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pagination.setSelected(false);
			}
		});

		// The adapter reads pages from the shared helper and creates one CandidatesPageFragment
		// per page, using the child fragment manager.
		mViewPager.setAdapter(fragmentStatePagerAdapter = new EntityPagerAdapter<ItemAdapter<Employee>>(
				getChildFragmentManager()) {

			@Override
			public CandidatesPagination getPagination() {
				return pagination;
			}

			@Override
			public PageFragment<ItemAdapter<Employee>> createPageFragment() {
				return new CandidatesPageFragment();
			}
		});

		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int p) {
				// Every page swipe, including those triggered by the menu buttons, goes through
				// setPage on the helper.
				pagination.setPage(p);
				lastRequestPage = p;
			}
		});
		pagination.addListener(new PaginationListener<ItemAdapter<Employee>>() {
			@Override
			public void onLoading(int page) {
				// A blocking progress dialog only appears on a mobile connection for a page that
				// is not yet cached.
				if (NetworkUtils.isConnectedByMobile()
						&& !pagination.inCache(page)) {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.show();
					exclusive = true;
				}

				mErrorView.setVisibility(View.GONE);

				mContentView.setVisibility(View.VISIBLE);
				// Page numbers are shown from 1, but 0 is shown when there are no pages; for
				// example, index 1 of 3 pages reads "Página 2 de 3".
				mCurrentPageText.setText(String.format(
						"Página %d de %d, %d resultados",
						pagination.getPageCount()==0 ? 0 : page + 1,
						pagination.getPageCount(),
						pagination.getItemsCount()));
			}

			@Override
			public void onFinish(int page, List<ItemAdapter<Employee>> items, int size) {
				// An empty result hides the content and shows the error container, where the empty
				// view is visible and the offline view hidden.
				mContentView
						.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
				mEmptyView.setVisibility(View.VISIBLE);
				mOfflineView.setVisibility(View.GONE);
				mErrorView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onDone(int page) {
					if (pagination.getLastCachedPage() == 1) {
						mCurrentPageText.setText(String.format(
								"Página %d de %d, %d resultados",
								pagination.getPageCount()==0 ? 0 : page + 1,
								pagination.getPageCount(),
								pagination.getItemsCount()));
					}
				// Invalidating the menu makes onPrepareOptionsMenu recompute the previous and next
				// buttons for the new page; the null check covers a response that arrives after
				// detach.
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
				if (exclusive) {
					progressDialog.dismiss();
					exclusive = false;
				}
			}

			@Override
			public void onError() {
				if (exclusive) {
					progressDialog.dismiss();
					exclusive = false;
				}

				// The error container shows either the empty view or the offline view, chosen by
				// connectivity at the moment of the error.
				mContentView.setVisibility(View.GONE);
				mEmptyView
						.setVisibility(NetworkUtils.isConnectToInternet() ? View.VISIBLE
								: View.GONE);
				mOfflineView
						.setVisibility(!NetworkUtils.isConnectToInternet() ? View.VISIBLE
								: View.GONE);
				mErrorView.setVisibility(View.VISIBLE);
			}
		});

		pagination.setPage(0);

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_nav, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Previous and next are visible only when the helper reports such a page.
		menu.findItem(R.id.action_previous).setVisible(
				pagination.hasPreviousPage());
		menu.findItem(R.id.action_next).setVisible(
				pagination.hasNextPage());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_previous:
			// Moves the pager by one with animation, and its page listener then calls setPage.
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
			return true;
		case R.id.action_next:
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean isSelection() {
		return pagination.isSelected();
	}
	
	/**
	 * Sends a join for every selected employee on the offer in one batch and keeps the batch in
	 * lastRequest so a timeout or switch retry can resend it.
	 */
	public void employeesLike() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.show();
		
		RequestList requestList = new RequestList(new Response.Listener<ResponseList>() {
			@Override
			public void onResponse(ResponseList resp) {
				// Dismissed first in both listeners, so the dialog closes whatever the outcome.
				progressDialog.dismiss();
				switch (resp.getError()) {
				case 0:
					break;
				case ApiError.SYNC_ERROR_OR_INVALID_TOKEN_ERROR:
					AppActivity.getContext().getCurrentUser()
							.setInvalidToken(true);
					AppActivity.getContext().getCurrentUser()
							.save();
					ForceExitDialog.show(getFragmentManager());
					break;
				case ApiError.INFORMATION_TOAST:
					AppActivity.showToast(resp
							.getErrorMessage());
					break;
				default:
					ErrorDialog.show(getFragmentManager(),
							resp.getError(),
							resp.getErrorMessage());
					break;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				progressDialog.dismiss();
				if (NetworkUtils.isConnectToInternet()) {
					if (e instanceof TimeoutError) {
						retry();
					} else if (e instanceof SwitchWarning) {
						SwitchDialog
								.show(getFragmentManager(),
										new SwitchDialog.OnClickListener() {

											@Override
											public void onSwitch() {
												doRetry();
											}

											@Override
											public void onNegativeClick() {
											}

										});
					} else {
						NetworkFailedDialog
								.show(getFragmentManager());
					}
				} else {
					AppActivity
							.showToast(getString(R.string.not_connected));
				}
			}
		}, progressDialog);
		
		JoinRequest joinRequest = new JoinRequest(new Response.Listener<JoinResponse>() {
			@Override
			public void onResponse(JoinResponse response) {
				switch (response.getError()) {
				case 0:
					// A successful join clears the selection, which through onClearSelection
					// slides the toolbar away.
					pagination.setSelected(false);
					
					int n = response.getEmployeeCount();
					// The plural text is used for more than one invitation; for example, 3 gives
					// "3 invitaciones enviadas" and 1 gives the singular message.
					AppActivity.showToast(n > 1 ? (n
							+ " invitaciones enviadas")
							: "Invitación enviada");
					break;
				default:
					AppActivity.showToast("Error");
					break;
				}
			}
		});
		joinRequest.setOffer(offer);
		joinRequest.setEmployees(pagination.getSelectedItems());
		
		// if metered network
		if (NetworkUtils.isConnectedByMobile()) {
			requestList.addRequest(new RacesRequest(null));
			// Unlike the page-load batch, this MessagesRequest refreshes the options menu when its
			// response arrives.
			requestList.addRequest(new MessagesRequest(new Response.Listener<MessagesResponse>() {
				@Override
				public void onResponse(MessagesResponse response) {
					if (getActivity() != null) {
						getActivity().invalidateOptionsMenu();
					}
				}
			}));
			requestList.addRequest(new UserStatsRequest(null));
			
			User user = AppActivity.getContext().getCurrentUser();
			if (!user.isOfferEmpty()) {
				requestList.addRequest(new OffersInfoRequest(user.getOffers(), null));
			}
			requestList.addRequest(new ContactsRequest(null));
			
		}
		
		requestList.addRequest(joinRequest);

		lastRequest = requestList;
		Service.getNetworkService().addRequest(requestList);
	}
	
	/**
	 * Mirrors the helper's retry but resends lastRequest instead of the page batch.
	 */
	private void retry() {
		TimeoutDialog.show(getFragmentManager(),
				new TimeoutDialog.OnClickListener() {
					@Override
					public void onRetryClick() {
						doRetry();
					}
				});
	}

	private void doRetry() {
		Service.getNetworkService().addRequest(lastRequest);
	}
	
	/**
	 * Slides the toolbar up from its offset below the screen edge to 0.
	 */
	public void open() {
		mToolbarBottom.setVisibility(View.VISIBLE);
		mToolbarBottom.animate().translationY(0)
				.setInterpolator(new AccelerateInterpolator(2)).start();
	}
	
	/**
	 * Slides the toolbar back down by one toolbar height; its visibility is left as it was.
	 */
	public void close() {
		mToolbarBottom.animate()
				.translationY(getResources().getDimensionPixelSize(R.dimen.toolbar_height))
				.setInterpolator(new DecelerateInterpolator(2)).start();
	}

	@Override
	public void onSelected() {
		open();
	}

	@Override
	public void onClearSelection() {
		close();
	}

	@Override
	public void onItemsChanged(int itemsCount) {
		// The badge shows the current number of selected items.
		mBubbleText.setText(String.valueOf(itemsCount));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		pagination.addSelectionListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		pagination.removeSelectionListener(this);
	}

	private void hideKeyboard() {
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * One pager page: a selectable grid bound to the parent's shared helper and offer; it only
	 * works when hosted inside a CandidatesResultFragment.
	 */
	public static class CandidatesPageFragment extends
			PageSelectableFragment<ItemAdapter<Employee>> {
		@Override
		public CandidatesPagination getPagination() {
			return getParent().pagination;
		}

		public CandidatesResultFragment getParent() {
			return (CandidatesResultFragment) getParentFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = super.onCreateView(inflater, container, savedInstanceState);
			// Two columns per row.
			resultView
					.setLayoutManager(new GridLayoutManager(getActivity(), 2));
			adapter = new EmployeesSelectable(items, getParent().offer,
					getPagination(), new EmployeeItemListener() {
						@Override
						public void onItemClick(long id) {
							// Opens the clicked user's details with the current user as "usr_id",
							// the clicked id as "u1", and request code 4.
							Intent intent = new Intent(getActivity(),
									UserDetailsActivity.class);
							Bundle bundle = new Bundle();
							bundle.putLong("usr_id", AppActivity.getContext()
									.getCurrentUser().getId());
							bundle.putLong("u1", id);
							intent.putExtras(bundle);
							startActivityForResult(
									intent,
									4);
						}

						@Override
						public void onItemLongClick(long id) {

						}

						@Override
						public void onAddContactClick(long id) {

						}

						@Override
						public void onMessengerClick(long id) {
							// Chat opens only when connected; otherwise a not-connected toast is
							// shown.
							if (NetworkUtils.isConnectToInternet()) {
								getParent().show(id);
							} else {
								AppActivity.showToast(getString(R.string.not_connected));
							}
						}

						@Override
						public void onLikeClick(long id) {

						}
					}, false);
			resultView.setAdapter(adapter);
			return v;
		}
	}

}
