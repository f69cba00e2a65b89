/*
 * Builds the side menu and turns each tap into a content switch on the hosting HomeActivity. Each
 * link in MENU_ITEMS is matched by index to a fragment class in FRAGMENTS, and the click listener
 * resolves that class to a BasicFragment instance before switching. The ride-now link first
 * refreshes config (at most once a minute) and the active-job confirmation number. The payment
 * link picks a fragment by PaymentType, the call link opens the dialer and logout goes to
 * LogoutProvider. The static selectItem lets other screens highlight and scroll to their own link
 * through the Selectable built in the latest onCreateView.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.res.AssemblyConfig;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.runtime.PaymentType;
import com.mivetix.iride.services.detectors.ActiveJobDetector;
import com.mivetix.iride.services.providers.ConfigProvider;
import com.mivetix.iride.services.providers.logout.LogoutProvider;

import org.json.JSONObject;

/**
 * 
 * Side menu fragment. Contains links to all iRide functionality.
 * 
 */
public class MenuFragment extends Fragment {

	/** Fragment tag name (used for logging) */
	private static final String TAG = "Menu Fragment";

	/** The current item index */
	private static int mCurrentItemIndex;

	/** Default selected item index */
	private static final int DEFAULT_SELECTED_ITEM = 0;

	/** UI Links references */

	private static final int[] MENU_ITEMS = {

	R.id.menu_link_ride_now,

	R.id.menu_link_current_ride,

	R.id.menu_link_upcoming_rides,

	R.id.menu_link_past_rides,

	R.id.menu_link_profile,

	R.id.menu_link_payment_methods,

	R.id.menu_link_promo_codes,

	R.id.menu_link_about,

	R.id.menu_link_call
	};

	/**
	 * Parallel to MENU_ITEMS: both hold nine entries, and click handlers read both with the same
	 * index, so order and length must stay in step; for example index 4 is menu_link_profile and
	 * ProfileFragment.
	 */
	private static final Class<? extends BasicFragment>[] FRAGMENTS = new Class[] {
			NewRideFragment.class,
			CurrentRideStatusFragment.class,
			HistoryFragment.UpcomingRidesFragment.class,
			HistoryFragment.PastRidesFragment.class,
			ProfileFragment.class,
			RefreshablePaymentMethodsFragment.class,
			PromoFragment.class,
			AboutFragment.class,
			NewRideFragment.class 
			
			};// the call item maps to New Ride

	/** Selectable object */
	private static Selectable mSelectable;

	/** Context */
	private Context mContext;
	
	/**
	 * Static entry used by screens such as ProfileFragment.onResume; before any menu view has been
	 * created mSelectable is null and the call does nothing.
	 */
	public static void selectItem(int itemId) {
		if (mSelectable != null) {
			mSelectable.onSelect(itemId);
		}
	}

	/** ************************* Fragment Lifecycle ************************* */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final int[] menuItems = MENU_ITEMS;

		// Inflated without a parent, so layout params in menu_list's root are not applied against
		// the container.
		View rootView = inflater.inflate(R.layout.menu_list, null);
		mContext = rootView.getContext();
		mTextVersion = (TextView) rootView.findViewById(R.id.textVersion);

		final ScrollView menuScroll = (ScrollView) rootView
				.findViewById(R.id.menu_scroll);

		// Any exception reading the package version is swallowed, leaving textVersion as laid out.
		try {
			mTextVersion
					.setText(String.format(
							"V %s",
							mContext.getPackageManager().getPackageInfo(
									mContext.getPackageName(), 0).versionName));
		} catch (Exception e) {
		}

		// Kept so the Selectable below and the fallback path can change the selected state of any
		// link, not only the tapped one.
		final View[] layouts = new View[menuItems.length];

		for (int i = 0; i < layouts.length; i++) {
			final int index = i;
			final View layout = rootView.findViewById(menuItems[index]);
			layouts[index] = layout;

			// When promo codes are not allowed, the link and its divider are hidden; the listener
			// is still attached to the hidden view.
			if (menuItems[index] == R.id.menu_link_promo_codes && !AssemblyConfig.canUsePromoCode(mContext)) {
				layout.setVisibility(View.GONE);
				rootView.findViewById(R.id.promo_codes_divider).setVisibility(View.GONE);
			}

			layout.setOnClickListener(new View.OnClickListener() {
				
				// Resolves the class through BasicFragment.getInstance; on null, only
				// CurrentRideStatusFragment is recovered by building a new one, registering it
				// with Global and selecting its link, while any other class is just logged.
				private void switchFragment(Class<? extends BasicFragment> fragmentClass) {
					BasicFragment fragment = BasicFragment.getInstance(fragmentClass);
					if(fragment != null){
						MenuFragment.this.switchFragment(fragment);
					} else {
						Console.wtf(TAG, "fragment was null");
						
						if (fragmentClass.getSimpleName().matches( "CurrentRideStatusFragment")) {
							CurrentRideStatusFragment currentRideStatusFragment = new CurrentRideStatusFragment();
							Global.getInstance().setLastSeenCurrentRideStatusFragment(currentRideStatusFragment);
							MenuFragment.this.switchFragment(currentRideStatusFragment);
							layouts[index].setSelected(true);
						} else {
							Console.wtf(TAG, "last ditch didnt work");
						}
						
					}
				}

				@Override
				public void onClick(View v) {
					// Ride now takes the refresh path only when it is not already the current
					// item; tapping it again while selected falls to the last branch and switches
					// straight to NewRideFragment.
					if (menuItems[index] == R.id.menu_link_ride_now && index != MenuFragment.mCurrentItemIndex) {
							
							ProgressService.showProgress(mContext, "Reading config...", false);
							 
							String overriddenAccountID = ConsumerIDs.getAccountID(mContext);
							Time timeNow = new Time();
							timeNow.setToNow();
							
							// Config is fetched again only if never fetched or fetched more than
							// 60000 ms (one minute) ago; the timestamp is set before the request,
							// so a failed fetch also starts the one-minute wait. Example: last
							// fetch 45 s ago skips config and only rechecks the active job.
							if(Global.lastObtainConfig == null || timeNow.toMillis(false)-Global.lastObtainConfig.toMillis(false) > 60000){
								// One minute interval check on config 
								
								Global.lastObtainConfig= new Time();
								Global.lastObtainConfig.setToNow();
								
								// On config failure the user gets a toast and the switch still
								// happens, so the menu never stays stuck behind the progress
								// dialog.
								ConfigProvider.obtainConfig(mContext, overriddenAccountID, new ConfigProvider.Callback() {
									@Override
									public void onSuccess(JSONObject config) {
										Console.d(TAG, "Config read successfully");
										// Every outcome of the active-job check sets or clears the
										// session confirmation number, then dismisses progress and
										// switches, so a detector failure keeps the previous
										// number.
										ActiveJobDetector.getActiveJob(mContext, new ActiveJobDetector.Callback() {
											public void onDetectedActiveJob(String confNumber) {
												ConsumerSession.setConfirmationNumber(confNumber);
												onCompleted();
											}
				
											public void onUndetectedActiveJob() {
												ConsumerSession.removeConfirmationNumber();
												onCompleted();
											}
				
											public void onFailure(String message) {
												Console.e(TAG, "Can't load active job, message: " + message);
												onCompleted();
											}
				
											private void onCompleted() {
												ProgressService.dismissProgress("MenuFrag1");

												Console.wtf(TAG, "");
												switchFragment(FRAGMENTS[index]);
											}
										});
									}
									public void onFailure(String message) {
										ProgressService.dismissProgress("MenuFrag2");
										FormHelper.showShortToast(mContext, "Can't read config");
			
										switchFragment(FRAGMENTS[index]);
									}
			
								});
							} else {
								// config is recent, only update the confirmation number
								
								ActiveJobDetector.getActiveJob(mContext, new ActiveJobDetector.Callback() {
									public void onDetectedActiveJob(String confNumber) {
										ConsumerSession.setConfirmationNumber(confNumber);
										onCompleted();
									}

									public void onUndetectedActiveJob() {
										ConsumerSession.removeConfirmationNumber();
										onCompleted();
									}

									public void onFailure(String message) {
										Console.e(TAG, "Can't load active job, message: " + message);
										onCompleted();
									}

									private void onCompleted() {
										ProgressService.dismissProgress("MenuFrag3");

										Console.wtf(TAG, "");
										switchFragment(FRAGMENTS[index]);
									}
								});
							}
					} else if(menuItems[index] == R.id.menu_link_payment_methods) {
						// The payment screen depends on whether credit cards are allowed, so
						// FRAGMENTS at this index is not used here.
						if(PaymentType.canUsedCreditCard()) {
							switchFragment(RefreshablePaymentMethodsFragment.class);
						} else {
							switchFragment(StaticPaymentMethodsFragment.class);
						}
					} else if(menuItems[index] == R.id.menu_link_call) {
						// ACTION_DIAL only opens the dialer with the company number filled in; the
						// user must place the call.
						String phoneUrl = "tel:" + ConsumerIDs.getCompanyPhone(mContext);
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse(phoneUrl));
						startActivity(intent);
					} else {
						Console.wtf(TAG, "trying to switch to " + FRAGMENTS[index].getSimpleName());
						switchFragment(FRAGMENTS[index]);
					}
				}

			});
		}

		// Replaced on each onCreateView and captures this view's layouts and scroll view, so
		// selectItem always acts on the latest menu.
		mSelectable = new Selectable() {
			private Integer mOffset;

			@Override
			public void onSelect(int itemId) {
				// Exactly the link whose id matches is selected and its index stored; every other
				// link is deselected, and an unknown id deselects all without moving
				// mCurrentItemIndex.
				for (int i = 0; i < menuItems.length; i++) {
					if (menuItems[i] == itemId) {
						MenuFragment.mCurrentItemIndex = i;

						View v = layouts[i];

						// Scroll menu logic
						if (mOffset == null) {
							// 15 dp converted to pixels once and cached, used as breathing room
							// when scrolling.
							mOffset = (int) Utils.dipToPixels(getActivity(),
									15.0F);
						}
						int menuHeight = menuScroll.getHeight();
						int scrollTop = menuScroll.getScrollY();
						int scrollBottom = menuHeight + scrollTop;

						int itemTop = v.getTop();
						int itemHeight = v.getHeight();

						// Example: menu height 400 and scrollY 100 give a visible range of 100 to
						// 500. An item at top 50 is above it, so the view scrolls to 50 minus the
						// offset. An item at top 480 and height 60 ends at 540, past 500, so delta
						// is 40 and the view scrolls by 40 plus the offset.
						if (scrollTop - itemTop > 0) {
							menuScroll.scrollTo(0, itemTop - mOffset);
						} else if (itemTop + itemHeight > scrollBottom) {
							int navigationBarHeight = 0;
							int windowBottom = scrollTop + menuHeight
									+ navigationBarHeight;
							int delta = -(windowBottom - (itemTop + itemHeight)); 
							menuScroll.scrollBy(0, delta + mOffset);
						}

						v.setSelected(true);
					} else {
						layouts[i].setSelected(false);
					}
				}
			}

		};

		rootView.findViewById(R.id.menu_link_logout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LogoutProvider.logout(mContext, "User selected 'Log Out' item", false);
					}
				});

		// Highlights ride now on creation without changing mCurrentItemIndex, which keeps its
		// static value from earlier menus.
		layouts[DEFAULT_SELECTED_ITEM].setSelected(true);

		Utils.setFontForAllView((ViewGroup) rootView);
		return rootView;
	}

	/**
	 * Switches only when the host is a HomeActivity; otherwise the request is logged and dropped.
	 */
	@SuppressWarnings("deprecation")
	private void switchFragment(BasicFragment frag) {
		FragmentActivity fgA = getActivity();
		if (fgA != null && fgA instanceof HomeActivity) {
			((HomeActivity) getActivity()).switchContent(frag);
		} else {
			Console.wtf(TAG, "worstr fragment was null");
		}
	}

	/**
	 * Lets the static selectItem reach state that lives only inside onCreateView.
	 */
	private interface Selectable {
		public void onSelect(int itemId);
	}
	
	private TextView mTextVersion;
}
