/*
 * Shows a paged list of rides with pull-to-refresh and load-on-scroll; each subclass supplies the
 * request, the empty-list text and the row click action. Resuming or pulling resets the offset and
 * list, then loadHistory queues an action whose progress dialog starts the request once shown.
 * Each response appends parsed rides to mHistoryList, which the adapter shares, and moves mIndex
 * forward. An empty page or a non-array or failed response stops further loading, and each outcome
 * reports completion to the queue. onActivityResult handles what the ride screen returns.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.activities.RideActivity;
import com.mivetix.iride.adapters.RideAdapter;
import com.mivetix.iride.helper.ActionQueue;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.MapHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.helper.ViewUtils;
import com.mivetix.iride.model.Ride;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HistoryFragment extends BasicFragment {

	private static final String TAG = "History Fragment";

	/**
	 * Page size sent with each request; the offset grows by the rows actually returned, not by
	 * this value.
	 */
	private static final int LIMIT = 10;

	private Context mContext;

	private RideAdapter mAdapter;
	/**
	 * The adapter holds this same list, so it is cleared and appended in place and never replaced.
	 */
	private ArrayList<Ride> mHistoryList = new ArrayList<Ride>();

	private PullToRefreshListView mListView;

	protected abstract OnItemClickListener getListener();

	/**
	 * Offset for the next request: rows received since the last reset.
	 */
	private int mIndex;
	/**
	 * Set false by an empty page or a failed or non-array response; it stops scroll-triggered
	 * loading until the next refresh.
	 */
	private boolean mMoreToLoad = true;

	protected abstract String getEmptyViewText();

	protected abstract RequestAction getRequestAction(int index,
			TransportationJsonResponseHandler.TransportationCallback callback);

	public HistoryFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_history, null);

		final SherlockFragmentActivity sherlockActivity = getSherlockActivity();
		mContext = sherlockActivity;

		View actionBarCustomView = inflater.inflate(R.layout.main_header, null);
		((ImageButton) actionBarCustomView.findViewById(R.id.btn_list)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity()).getSlidingMenu().toggle(true);
				FormHelper.hideKeyboard(getActivity());
			}
		});

		mListView = (PullToRefreshListView) v.findViewById(R.id.list_view);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Fetched once, when the click listener is created.
			private OnItemClickListener mListener = getListener();

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position counts the pull-to-refresh header row, so position 1 is mHistoryList
				// index 0 and position 0 is ignored.
				if (position > 0) {

					Ride ride = mHistoryList.get(position - 1);

					if (ride != null) {

						mListener.onItemClick(ride);
					}
				}
			}
		});

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> listView) {

				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				listView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// refresh list
				refreshList();
			}
		});

		final TextView emptyTextView = (TextView) v.findViewById(R.id.empty_view);
		emptyTextView.setText(getEmptyViewText());
		mListView.setEmptyView(emptyTextView);

		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {

				// Without this check, each scroll to the bottom after the end of data would queue
				// another empty request.
				if (mMoreToLoad) {

					loadHistory();
				}
			}
		});

		FormHelper.setFormHeader(sherlockActivity.getSupportActionBar(), actionBarCustomView);

		Utils.setFontForAllView((ViewGroup) v);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

        // Each resume, including the return from RideActivity, reloads from offset 0.
        mHistoryList.clear();

        // The adapter is built and bound only once; later resumes reuse it.
        if(mAdapter == null) {

            mAdapter = new RideAdapter(mContext, mHistoryList);
            mListView.setAdapter(mAdapter);
        }

        mAdapter.notifyDataSetChanged();

        refreshList();
	}

	/**
	 * Resets offset, flag and rows before loading the first page, so a refresh never appends to
	 * stale rows.
	 */
	private void refreshList() {

		Console.wtf(TAG, "refresh list jawn");

		mMoreToLoad = true;
		mIndex = 0;
		mHistoryList.clear();

		if(mAdapter == null) {

			mAdapter = new RideAdapter(mContext, mHistoryList);
			mListView.setAdapter(mAdapter);
		}

		mAdapter.notifyDataSetChanged();

		loadHistory();
	}

	private void loadHistory() {

		ProgressService.dismissProgress("history frag load hist");

		// The request runs inside a queued action; the queue waits for callback.onActionCompleted
		// before it counts the action as finished.
		ActionQueue.postAction(new ActionQueue.ActionContainer() {

			@Override
			public void invokeAction(final ActionQueue.Callback callback) {

				ProgressService.showProgress(mContext, false, new ProgressService.ProgressFactory() {

					private RequestAction mAction;

					@Override
					public ProgressService.XProgressDialog buildProgressDialog(Context context) {

						return new ProgressService.XProgressDialog(context, context.getString(R.string.please_wait)) {

							@Override
							public void onShow() {

								setCancelable(false);

								// The request starts only once the dialog shows and reads mIndex
								// at that moment, so it asks for the page after the rows already
								// loaded.
								RequestAction action = getRequestAction(mIndex,
										new TransportationJsonResponseHandler.TransportationCallback() {

									// Shared by failure and object responses: stops loading more,
									// ends the refresh animation and closes the dialog.
									private void onNotResponse() {
										mAdapter.notifyDataSetChanged();
										mMoreToLoad = false;
										mListView.onRefreshComplete();

										ProgressService.dismissProgress("HistFrag1");
									}

									@Override
									public void onSuccess(final JSONArray data) {

										// Example: a first page of 10 rows gives mIndex 10 and the
										// next request starts at 10; a page of 3 then gives 13. A
										// short page leaves mMoreToLoad true, so one more request
										// runs, returns 0 rows and stops loading.
										mIndex += data.length();

										Console.wtf(TAG, "FUTUREdata=" + data.toString());

										// if we get no results, then quit
										mMoreToLoad = data.length() == 0 ? false : true;

										// Rows that fail to parse or give null are skipped, yet
										// mIndex already counted them, so the offset follows
										// server rows rather than list size.
										for (int i = 0; i < data.length(); ++i) {
											try {
												Ride ride = Ride.fromJSON(data.getJSONObject(i));
												if (ride != null) {
													Console.wtf(TAG, "adding ride " + ride.getConfirmationNumber());
													mHistoryList.add(ride);
												}
											} catch (JSONException e) {
												Console.wtf(TAG, "historyError " + e.toString());
											}
										}

										if(mAdapter == null) {

											mAdapter = new RideAdapter(mContext, mHistoryList);
											mListView.setAdapter(mAdapter);
										}

										mAdapter.notifyDataSetChanged();
										mListView.onRefreshComplete();

										ProgressService.dismissProgress("HistFrag2");
										callback.onActionCompleted();
									}

									@Override
									public void onFailure(String message) {

										onNotResponse();

										// The error alert appears after the dialog has been
										// dismissed by onNotResponse.
										FormHelper.alert(mContext, message);

										callback.onActionCompleted();
									}

									@Override
									public void onSuccess(JSONObject data) {

										onNotResponse();
										callback.onActionCompleted();
									}
								});

								mAction = action;
							}

							@Override
							public void onDismiss() {

								// When the dialog closes, the request is interrupted, the refresh
								// state is ended and the queue is released.
								mAction.interruptRequest();
								mAdapter.notifyDataSetChanged();
								mListView.onRefreshComplete();
								callback.onActionCompleted();
							}
						};
					}
				});
			}

			// Label for this queued action.
			public String toString() {
				return "get_history";
			};
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Returning from request 1702 shows the new-ride fragment that Global recorded as last
		// seen, if there is one.
		case 1702:

			if (Global.getInstance().getLastSeenNewRideFragment() != null) {

				getFragmentManager().beginTransaction().show(Global.getInstance().getLastSeenNewRideFragment());
			}

			break;

		case 1703:

			// Result 10 switches the home screen to upcoming rides. It is posted with zero delay
			// so it runs after this callback, and it is skipped if the activity is gone by then.
			if (resultCode == 10) {

				UIThread.postActionDelayed(new Runnable() {

					@Override
					public void run() {

						if (ViewUtils.isActivityAlive(HistoryFragment.this) == false) {
							return;
						}

						if (getActivity() instanceof HomeActivity) {

							((HomeActivity) getActivity()).switchContent(new UpcomingRidesFragment());
						}
					}
				}, 0);
			} else if (resultCode == RideActivity.RIDE_NOW_AGAIN || resultCode == RideActivity.RIDE_LATER_AGAIN) {
				// The ride screen set Global.rideToRerequest: repeat it now (1701) or later (1702).
				RideActivity.rerequest(getActivity(), resultCode);
			}

			break;

		default:

			break;
		}
	}

	/**
	 * Formats both the destination and pickup addresses through MapHelper and returns the same
	 * ride object.
	 */
	private Ride checkoutRide(Ride unverifiedRide) {

		double destLat = unverifiedRide.getDestinationLocation().getLatitude();
		double destLng = unverifiedRide.getDestinationLocation().getLongitude();
		double pickupLat = unverifiedRide.getPickupLocation().getLatitude();
		double pickupLng = unverifiedRide.getPickupLocation().getLongitude();
		String confirmationNumber = unverifiedRide.getConfirmationNumber();

		if (unverifiedRide.getDestinationLocation() != null) {

			MapHelper.formatAddress(unverifiedRide.getDestinationLocation());
		}

		if (unverifiedRide.getPickupLocation() != null) {

			MapHelper.formatAddress(unverifiedRide.getPickupLocation());
		}

		return unverifiedRide;
	}

	/**
	 * Upcoming rides: a tap opens RideActivity with the ride and an upcoming flag and expects no
	 * result.
	 */
	public static class UpcomingRidesFragment extends HistoryFragment {

		@Override
		public void onResume() {
			super.onResume();

			MenuFragment.selectItem(R.id.menu_link_upcoming_rides);
		}

		@Override
		protected RequestAction getRequestAction(int index,
				TransportationJsonResponseHandler.TransportationCallback callback) {

			return TransportationJsonClientUsage.getUpcomingRides(getActivity(), index, LIMIT, callback);
		}

		@Override
		protected String getEmptyViewText() {

			return getString(R.string.no_active_rides);
		}

		@Override
		protected OnItemClickListener getListener() {

			return new OnItemClickListener() {

				@Override
				public void onItemClick(final Ride ride) {

					Console.wtf(TAG, "on item click triggered");

					Intent intent = new Intent(getActivity(), RideActivity.class);
					intent.putExtra("AppResources.EXTRA_RIDE", ride.toSerializable());
					intent.putExtra("AppResources.EXTRA_UPCOMING_BOOL", true);
					startActivity(intent);
				}
			};
		}
	}

	/**
	 * Past rides: a tap starts RideActivity for request code 1703, so onActivityResult can switch
	 * screens or re-request the ride.
	 */
	public static class PastRidesFragment extends HistoryFragment {

		@Override
		public void onResume() {
			super.onResume();

			MenuFragment.selectItem(R.id.menu_link_past_rides);
		}

		@Override
		protected RequestAction getRequestAction(int index,
				TransportationJsonResponseHandler.TransportationCallback callback) {

			return TransportationJsonClientUsage.getPastRides(getActivity(), index, LIMIT, callback);
		}

		@Override
		protected String getEmptyViewText() {

			return getString(R.string.no_active_rides);
		}

		@Override
		protected OnItemClickListener getListener() {

			return new OnItemClickListener() {

				@Override
				public void onItemClick(final Ride ride) {

					Intent intent = new Intent(getActivity(), RideActivity.class);
					intent.putExtra("AppResources.EXTRA_RIDE", ride.toSerializable());
					startActivityForResult(intent, 1703);
				}
			};
		}
	}

	/**
	 * Row tap callback that receives the Ride at the tapped position.
	 */
	private interface OnItemClickListener {

		public void onItemClick(final Ride ride);
	}
}
