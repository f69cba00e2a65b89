/*
 * Shows the live status of the current ride by keeping a WebSocket open to the ride server while
 * this screen is resumed. onResume puts a placeholder child into status_frame. When the session
 * holds a confirmation number, it queues an action that connects on a background thread; once the
 * socket opens, it subscribes to the job and, if the car-info panel is already set up, to the
 * driver. Each incoming message is handed to the UI thread and mapped through the static command
 * table. It then either rebuilds the ride, which posts an event and updates the global ride and
 * the child fragment, or moves the car marker. Pause, stop, destroy and a successful cancel all
 * drop the socket through disconnectClient, which clears mClient; a connect that finishes after
 * that sees mClient changed and closes itself.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.gms.maps.model.LatLng;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.events.GlobalEventBus;
import com.mivetix.iride.events.MainThreadEventBus;
import com.mivetix.iride.events.ottoevents.StatusUpdateReceived;
import com.mivetix.iride.helper.ActionQueue;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.SessionManager;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.model.IRideDriver;
import com.mivetix.iride.model.IRideRide;
import com.mivetix.iride.res.IRideResources;
import com.mivetix.iride.runtime.ConsumerSession;

import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;

import java.net.URI;
import java.util.HashMap;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

@Deprecated
public class StatusFragment extends BasicFragment {
	/**
	 * Command names are matched in lower case by getCommandID, and the first one is also sent in
	 * onOpen to subscribe to the job.
	 */
	private static final String CONSUMER_SUBSCRIBE_JOB = "consumersubscribejob";
	private static final String DISPATCH_UPDATE_STATUS = "dispatchupdatestatus";
	private static final String DRIVER_UPDATE_STATUS = "driverupdatestatus";
	/**
	 * Sent to subscribe to a driver, and together with POSITION it maps incoming messages to a
	 * location update.
	 */
	private static final String CONSUMER_SUBSCRIBE_DRIVER = "consumersubscribedriver";
	private static final String TAG = "iRide Status Fragment";
	private static final String POSITION = "position";
	/**
	 * Command IDs are stored in mCommandTable, and getCommandID returns -1 for an unknown command,
	 * which makes onMessage drop the message.
	 */
	private static final int COMMAND_UPDATE_STATUS = 0;
	private static final int COMMAND_UPDATE_LOCATION = 1;
	/**
	 * Status IDs are returned by getStatusID, which gives -1 for a status string that is not in
	 * mStatusTable.
	 */
	private static final int STATUS_NEW = 0;
	private static final int STATUS_CAR_ASSIGN = 1;
	private static final int STATUS_EN_ROUTE = 2;
	private static final int STATUS_ON_LOCATION = 3;
	private static final int STATUS_LOADED = 4;

	private static final int STATUS_DROPPED_OFF = 5;
	private static final int STATUS_CANCELLED = 6;
	/**
	 * Upper-case server spellings are grouped per status so that several names give one ID; for
	 * example "INROUTE" and "ENROUTE" both give 2.
	 */
	private static final String[] SET_STATUS_NEW = new String[] { "NEW" };
	private static final String[] SET_STATUS_CAR_ASSIGN = new String[] {
			"CARASSIGN", "CAR ASSIGN" };
	private static final String[] SET_STATUS_EN_ROUTE = new String[] {
			"ENROUTE", "INROUTE" };
	private static final String[] SET_STATUS_ON_LOCATION = new String[] { "ONLOCATION" };
	private static final String[] SET_STATUS_LOADED = new String[] { "LOADED","MADEPICKUP" };
	private static final String[] SET_STATUS_DROPPED_OFF = new String[] {
			"DROPPEDOFF","COMPLETED","CLOSED" };
	private static final String[] SET_STATUS_CANCELLED = new String[] {
			"CANCELLED" };
	/**
	 * Filled once by the static block, and its keys must be upper case because getStatusID
	 * upper-cases before the lookup.
	 */
	private static HashMap<String, Integer> mStatusTable = new HashMap<String, Integer>();
	/**
	 * Keys are lower case because getCommandID lower-cases the incoming name before the lookup.
	 */
	private static HashMap<String, Integer> mCommandTable;
	static {
		// The alias sets don't share a string, so each status string ends up with exactly one ID.
		addStatusEntry(SET_STATUS_NEW, STATUS_NEW);
		addStatusEntry(SET_STATUS_CAR_ASSIGN, STATUS_CAR_ASSIGN);
		addStatusEntry(SET_STATUS_EN_ROUTE, STATUS_EN_ROUTE);
		addStatusEntry(SET_STATUS_ON_LOCATION, STATUS_ON_LOCATION);
		addStatusEntry(SET_STATUS_LOADED, STATUS_LOADED);
		addStatusEntry(SET_STATUS_DROPPED_OFF, STATUS_DROPPED_OFF);
		addStatusEntry(SET_STATUS_CANCELLED, STATUS_CANCELLED);
		mCommandTable = new HashMap<String, Integer>();
		// The three job and status names all become COMMAND_UPDATE_STATUS, while the driver
		// subscription name and position become COMMAND_UPDATE_LOCATION.
		addCommandEntry(new String[] { CONSUMER_SUBSCRIBE_JOB,
				DISPATCH_UPDATE_STATUS, DRIVER_UPDATE_STATUS },
				COMMAND_UPDATE_STATUS);
		addCommandEntry(new String[] { CONSUMER_SUBSCRIBE_DRIVER, POSITION },
				COMMAND_UPDATE_LOCATION);
	}

	/**
	 * Maps every string in the set to statusID, replacing any earlier entry for the same string.
	 */
	private static void addStatusEntry(String[] strings, int statusID) {
		for (int i = 0; i < strings.length; i++) {
			mStatusTable.put(strings[i], statusID);
		}
	}

	/**
	 * Upper-cases the ride's status before the lookup, so "EnRoute" gives 2 and a status not in
	 * any set gives -1; a null status makes toUpperCase throw NullPointerException.
	 */
	private static int getStatusID(IRideRide ride) {
		String status = ride.getStatus().toUpperCase();
		Integer value = mStatusTable.get(status);
		if (value == null) {
			return -1;
		}
		return value;
	}

	/**
	 * Unlike addStatusEntry, this keeps the first ID registered for a name and ignores later
	 * duplicates.
	 */
	private static void addCommandEntry(String[] strings, int commandID) {
		for (int i = 0; i < strings.length; i++) {
			Integer value = mCommandTable.get(strings[i]);
			if (value == null) {
				mCommandTable.put(strings[i], commandID);
			}
		}
	}

	/**
	 * Lower-cases the name first, so "DriverUpdateStatus" matches driverupdatestatus and gives 0,
	 * while anything unlisted gives -1.
	 */
	private static int getCommandID(String command) {
		command = command.toLowerCase();
		Integer value = mCommandTable.get(command);
		if (value == null) {
			return -1;
		}
		return value;
	}

	/**
	 * The child in status_frame is replaced in onResume and switchStatus, and it receives the
	 * status and car-location updates.
	 */
	private RideStatusFragment mStatusFragment;
	private FragmentManager mFragmentManager;
	private ImageButton mButtonExtra;
	private Context mContext;
	private LinearLayout mLayoutButton;
	/**
	 * Null when there is no socket; disconnectClient nulls it, and initializeClient compares
	 * against it to detect a pause that happened during the connect.
	 */
	private WebSocketStatusClient mClient;

	/**
	 * Last car position from a location message, reapplied after each status update.
	 */
	private LatLng mCurrentLocation;

	/**
	 * Built from the latest status message, and onOpen uses its driver to resubscribe.
	 */
	private IRideRide mCurrentRide;

	private StatusCarInfoFragment mCarInfoFragment;

	/**
	 * Created in onResume, or on the first status message if it is still null.
	 */
	private MainThreadEventBus mainThreadEventBus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The header inflated below goes into the action bar rather than into this view.
		View view = inflater.inflate(R.layout.fragment_status, null);

		SherlockFragmentActivity act = getSherlockActivity();
		mFragmentManager = getFragmentManager();
		mContext = act;
		// setup header
		View header = inflater.inflate(R.layout.main_header, null);

		mLayoutButton = (LinearLayout) header.findViewById(R.id.layoutButton);
		mButtonExtra = (ImageButton) header.findViewById(R.id.buttonExtra);
		if (mButtonExtra.getVisibility() == View.INVISIBLE) {
			mButtonExtra.setVisibility(View.VISIBLE);
		}
		// Assumes the host is HomeActivity; any other host throws ClassCastException here.
		final HomeActivity home = (HomeActivity) act;
		final SlidingMenu menu = home.getSlidingMenu();
		ImageButton buttonList = (ImageButton) header
				.findViewById(R.id.btn_list);

		buttonList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.toggle(true);
				FormHelper.hideKeyboard(home);
			}

		});
		// Resets the sliding menu to the left side only, and addCarInfoMenu later switches it to
		// LEFT_RIGHT once a driver is known.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setMode(SlidingMenu.LEFT);
		// Cleared so that the car-info panel and the driver subscription are set up again for the
		// next ride that has a driver.
		mInfoShown = false;
		FormHelper.setFormHeader(act.getSupportActionBar(), header);
		Utils.setFontForAllView((ViewGroup) view);
		return view;
	}

	/**
	 * Socket callbacks run on the socket library's thread, so onMessage posts its work to the UI
	 * thread before touching fields or fragments.
	 */
	private class WebSocketStatusClient extends WebSocketClient {
		private static final String CONFIRMATION = "confirmation";

		private static final String COMMAND = "command";
		private static final String DRIVER = "driver";

		private static final String LATITUDE = "latitude";
		private static final String LONGITUDE = "longitude";

		public WebSocketStatusClient(URI serverURI) {
			super(serverURI);
		}

		/**
		 * The outer class also calls this to send the driver subscription.
		 */
		private void sendMessage(JSONObject json) {
			send(json.toString());
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			// The same JSON object is reused for the driver message with the command overwritten
			// and the driver added, so that message still carries the confirmation field.
			try {
				JSONObject json = new JSONObject();
				json.put(COMMAND, CONSUMER_SUBSCRIBE_JOB);
				json.put(CONFIRMATION, ConsumerSession.getConfirmationNumber());
				sendMessage(json);
				// Resubscribes to the driver only when the car-info panel already exists, as after
				// a reconnect; otherwise addCarInfoMenu sends the subscription when the first
				// driver appears.
				if (mInfoShown && mCurrentRide != null
						&& mCurrentRide.getDriver() != null) {
					json.put(COMMAND, CONSUMER_SUBSCRIBE_DRIVER);
					json.put(DRIVER, mCurrentRide.getDriver().getDriverID());
					sendMessage(json);
				}
			} catch (Exception e) {

			}
		}

		/**
		 * Runs on the UI thread with the Data object of a command that getCommandID recognised.
		 */
		private void onCommandReceived(int command, JSONObject data) {
			Console.wtf(TAG, "onCommandReceived" + data.toString());
			try {
				switch (command) {
				case COMMAND_UPDATE_STATUS:
					try {
						if(mainThreadEventBus==null){
							mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
						}	
						// The event is posted before the data is parsed into a ride, so listeners
						// get it even if the IRideRide constructor throws.
						mainThreadEventBus.post(new StatusUpdateReceived(data));
						mCurrentRide = new IRideRide(data);
						Console.wtf(TAG, "Updating global ride 3");
						// Publishes the ride globally, then refreshes the child fragment through
						// updateStatus.
						Global.setmCurrentRide(mCurrentRide, "SF 695");
						updateStatus(mCurrentRide);
					} catch (Exception e) {
					}
					break;
				case COMMAND_UPDATE_LOCATION:
					try {
						// If latitude or longitude is missing or not a number, getDouble throws
						// and the update is skipped.
						double latitude = data.getDouble(LATITUDE);
						double longitude = data.getDouble(LONGITUDE);
						mCurrentLocation = new LatLng(latitude, longitude);
						Console.wtf(TAG,
								"received update location "
										+ mCurrentLocation.toString());
						mStatusFragment.updateCarLocation(mCurrentLocation);
					} catch (Exception e) {
					}

					break;
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onMessage(final String jsonData) {
			Console.wtf("StatusFragment", jsonData);

			UIThread.postAction(new Runnable() {
				// Keys of the incoming envelope are capitalised, unlike the keys of outgoing
				// messages, so a message looks like {"Command": name, "Data": {...}}.
				private static final String COMMAND = "Command";
				private static final String DATA = "Data";

				@Override
				public void run() {
					// Drops messages that arrive after disconnectClient has cleared mClient.
					final WebSocketStatusClient client = mClient;
					if (client != null) {
						try {
							JSONObject json = new JSONObject(jsonData);
							int command = getCommandID(json.getString(COMMAND));
							// Unknown commands are ignored before Data is read.
							if (command != -1) {
								JSONObject parameters = json.getJSONObject(DATA);
								onCommandReceived(command, parameters);
							}
						} catch (Exception e) {

						}
					}
				}
			});
		}

		@Override
		public void onError(Exception ex) {

		}

		public void onClose(int code, String reason, boolean remote) {

		}

		/**
		 * Closes only when a connection is open. A socket that is still connecting is closed by
		 * initializeClient() once it connects.
		 */
		public void disconnectClient() {
			if (isConnected()) {
				close();
			}

		}

		/**
		 * A socket that is still connecting has no open connection and so counts as not connected.
		 */
		private boolean isConnected() {
			WebSocket connection = getConnection();
			return (connection != null && connection.isOpen());
		}

	}

	/**
	 * Clears mClient even while the socket is still connecting, and initializeClient notices this
	 * after connectBlocking returns.
	 */
	private void disconnectClient() {
		final WebSocketStatusClient client = mClient;
		if (client != null) {
			client.disconnectClient();
			mClient = null;
		}
	}

	/**
	 * Pause, stop and destroy each drop the socket, and the calls after the first do nothing
	 * because mClient is already null.
	 */
	@Override
	public void onPause() {
		disconnectClient();
		super.onPause();
	}

	@Override
	public void onStop() {
		disconnectClient();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		disconnectClient();
		HomeActivity home = (HomeActivity) getSherlockActivity();
		// Restores the left-only menu mode that addCarInfoMenu may have changed to LEFT_RIGHT.
		home.getSlidingMenu().setMode(SlidingMenu.LEFT);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
		mainThreadEventBus.register(this);
		// Drops any leftover socket before connecting again.
		disconnectClient();
		MenuFragment.selectItem(R.id.menu_link_current_ride);
		// Starts with the no-active-ride child, using add on the first resume and replace after
		// that.
		mStatusFragment = new StatusNoActiveFragment();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		Fragment fragment = mFragmentManager.findFragmentById(R.id.status_frame);
		if (fragment == null) {
			transaction.add(R.id.status_frame, mStatusFragment);
		} else {
			transaction.replace(R.id.status_frame, mStatusFragment);
		}
		Global.displayMetrics = getActivity().getResources().getDisplayMetrics();
		transaction.commit();
		// With a confirmation number, the queued action connects and then tells ActionQueue it is
		// done, whether or not the connect succeeded.
		final String confirmationNum = ConsumerSession.getConfirmationNumber();
		if ( confirmationNum != null && confirmationNum.length() > 0) {
			Console.wtf("StatusFragment", "onResume confirmationNum not null");
			ActionQueue.postAction(new ActionQueue.ActionContainer() {
				
				@Override
				public void invokeAction(final ActionQueue.Callback callback) {
					ProgressService.showProgress(mContext,R.string.checking_active_job,false);
					initializeClient(new InitializeCallback() {

							@Override
							public void onComplete(boolean success) {
								ProgressService.dismissProgress("SFCOR1");
								callback.onActionCompleted();
							}
						});
				}
			});
		
		} else {
			ActionQueue.postAction(new ActionQueue.ActionContainer(){

				@Override
				public void invokeAction(ActionQueue.Callback callback) {
					Console.wtf("StatusFragment", "onResume confirmationNum not null");
					ProgressService.showProgress(mContext,R.string.checking_active_job, false);
				}
				
				@Override
				public String toString() {
					return "get_active_job";
				}
			});

		}
	}

	/**
	 * Connects on a new thread because connectBlocking blocks, then dismisses the progress and
	 * reports the result on the UI thread.
	 */
	private void initializeClient(final InitializeCallback callback) {
		ProgressService.showProgress(mContext, R.string.please_wait, false);
		new Thread() {
			@Override
			public void run() {
				final boolean initStatus = initializeClient();
				UIThread.postAction(new Runnable() {

					@Override
					public void run() {
						ProgressService.dismissProgress("SFIC1");
						if (callback != null) {
							callback.onComplete(initStatus);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Returns true at once when the current client is open. Otherwise it builds a new client,
	 * stores it in mClient, and blocks until the handshake ends. Any exception, including a
	 * malformed URI, gives false.
	 */
	private boolean initializeClient() {
		boolean statusIsOK = true;
		try {
			final WebSocketStatusClient client = mClient;
			if (client != null) {
				WebSocket connection = client.getConnection();
				if (connection != null && connection.isOpen()) {
					return true;
				}
			}

			Context context = mContext;
			if (context == null) {
				statusIsOK = false;
			} else {
				final String url = getURL();
				URI uri = new URI(url);
				final WebSocketStatusClient connecting = new WebSocketStatusClient(uri);
				// Stored before connecting so that a pause during the connect nulls it, and the
				// check after connectBlocking sees the change.
				mClient = connecting;
				// wss URLs need a TLS socket from the default SSLSocketFactory, set to check the
				// server's host name against its certificate. Plain ws uses the library's own socket.
				if (url.startsWith("wss://")) {
					try {
						final SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault()
								.createSocket();
						// The host name check is there from Android 7 (API 24) on.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							SSLParameters parameters = socket.getSSLParameters();
							parameters.setEndpointIdentificationAlgorithm("HTTPS");
							socket.setSSLParameters(parameters);
						}
						connecting.setSocket(socket);
					} catch (Exception e) {
						// Rethrowing reaches the outer catch, which turns a socket setup failure
						// into a false result.
						throw new RuntimeException(e.getMessage());
					}
				}
				// connectBlocking returns false when the handshake does not complete.
				if (!connecting.connectBlocking()) {
					statusIsOK = false;
				} else if (connecting != mClient) {
					// The screen was paused while this socket connected; disconnectClient() found
					// nothing open then, so it is closed here.
					connecting.close();
					statusIsOK = false;
				}
			}
		} catch (Exception e) {
			statusIsOK = false;
		}
		return statusIsOK;
	}

	/**
	 * Appends the user ID as a query parameter; for example, a base socket URL ending in /status
	 * with user ID 42 gives .../status?id=42.
	 */
	private String getURL() {
		SessionManager session = new SessionManager(mContext);
		return IRideResources.getSocketURL(mContext) + "?id="
				+ session.getUserID();
	}

	/**
	 * Set before addCarInfoMenu is called, so the panel is added only once per ride.
	 */
	private boolean mInfoShown;

	/**
	 * Runs only with a HomeActivity host. It subscribes to the driver and points the extra header
	 * button at the right-hand menu. It then makes the menu two-sided and puts a new
	 * StatusCarInfoFragment in carinfo_frame, handing it runnable through postAction.
	 */
	private void addCarInfoMenu(final Runnable runnable) {

		SherlockFragmentActivity act = getSherlockActivity();
		if (act != null && act instanceof HomeActivity) {
			try {
				JSONObject json = new JSONObject();
				// If there is no driver or no client, the exception is swallowed and the menu is
				// still set up.
				json.put(WebSocketStatusClient.COMMAND, CONSUMER_SUBSCRIBE_DRIVER);
				json.put(WebSocketStatusClient.DRIVER, mCurrentRide.getDriver().getDriverID());
				mClient.sendMessage(json);
			} catch (Exception e) {

			}

			HomeActivity home = (HomeActivity) act;
			final SlidingMenu menu = home.getSlidingMenu();
			mButtonExtra.setImageResource(R.drawable.info);
			mButtonExtra.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					menu.showSecondaryMenu();
				}

			});
			menu.setMode(SlidingMenu.LEFT_RIGHT);
			menu.setSecondaryMenu(R.layout.carinfo_frame);
			menu.setSecondaryShadowDrawable(R.drawable.shadowright);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			mCarInfoFragment = new StatusCarInfoFragment();
			mCarInfoFragment.postAction(runnable);
			FragmentTransaction transaction = home.getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.carinfo_frame, mCarInfoFragment);
			transaction.commit();
			mLayoutButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_status_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The update goes through the child's postAction, so the child decides when the runnable runs.
	 */
	private void updateStatus(final IRideRide ride) {
		final int statusID = getStatusID(ride);

		
			mStatusFragment
						.postAction(new Runnable() {

							@Override
							public void run() {
								Console.wtf(TAG, "rideupdate:"
										+ ride.getPickupLocation().toString());
								mStatusFragment.updateStatus(ride);
								// Reapplies the last known car position after the status redraw.
								if (mCurrentLocation != null) {
									mStatusFragment
											.updateCarLocation(mCurrentLocation);
								}

								// check if there is a driver
								// if there is a driver, and info tab is not
								// created
								// create and set the menu, and set the driver
								// or update the driver
								IRideDriver driver = ride.getDriver();
								// The first ride with a driver sets up the car-info panel, and
								// setting the flag first makes later updates skip this branch.
								if (mInfoShown == false && driver != null) {
									mInfoShown = true;
									addCarInfoMenu(new Runnable() {

										@Override
										public void run() {
											// Hands the same ride to the new car-info fragment
											// once that fragment runs the action.
											if (mCarInfoFragment != null) {
												mCarInfoFragment
														.updateStatus(ride);
											}
										}
									});
									
								} else if (ride.getDriver() != null) {
									StatusCarInfoFragment carFragment = mCarInfoFragment;
								}

							}
						});
			
		
	}

	/**
	 * Replaces the status child without a back-stack entry, and commitAllowingStateLoss lets this
	 * run from a network callback even after the state has been saved.
	 */
	private void switchStatus(RideStatusFragment fragment) {
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(R.id.status_frame, fragment);
		transaction.disallowAddToBackStack();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commitAllowingStateLoss();
		mStatusFragment = fragment;
	}

	private boolean mClicked;

	/**
	 * Asks for confirmation, then cancels the reservation for the session's confirmation number.
	 */
	public void cancelRide() {
		if (!mClicked) {
			mClicked = true;
			FormHelper.confirmationAlert(mContext, R.string.cancel_ride,
					R.string.are_you_sure_want_to_cancel_ride,
					new Runnable() {

						@Override
						public void run() {
							ProgressService.showProgress(mContext, R.string.please_wait, false);
							final String confirmationNum = ConsumerSession
									.getConfirmationNumber();
							TransportationJsonClientUsage.cancelReservation(
									mContext, confirmationNum,
									new TransportationJsonResponseHandler.TransportationCallback() {

										@Override
										public void onSuccess(JSONObject json) {
											// The socket is dropped and the session cleared before
											// the cancelled child is shown, so later socket
											// messages are ignored and cannot replace it.
											disconnectClient();
											ConsumerSession
													.clearConsumerSession();
											StatusCancelFragment fragment = new StatusCancelFragment();
											switchStatus(fragment);
											ProgressService.dismissProgress("SFCR1");
										}

										@Override
										public void onFailure(String responseText) {
											// On failure, the server's response text is shown in
											// an alert.
											ProgressService.dismissProgress("SFCR2");
											FormHelper.alert(mContext,
													responseText);
										}

									});
						}
					});
			mClicked = false;
		}
	}

	/**
	 * Reports the result of a connect attempt, delivered on the UI thread.
	 */
	private interface InitializeCallback {
		void onComplete(boolean success);
	}
}
