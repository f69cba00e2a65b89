/*
 * Shows a ride-now and a ride-later button side by side, or one of them across the full row, or an
 * error message in their place, and slides and fades between these layouts. Each button sits in a
 * ResizeWrapper whose left, width and alpha are set directly on every animation step. The steps
 * use the half-row and full-row geometry measured once after layout. Public calls go through
 * invokeAction, which runs the action unless an animation's worker thread is held in mThread; in
 * that case the action waits in mNextAction until the animation ends. mState records which layout
 * is showing and decides what each call animates, and the two service flags let a call fall
 * through to disabledControl when nothing is left.
 */
package com.mivetix.iride.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.res.AssemblyConfig;
import com.renlalix.wrappers.ResizeWrapper;

/**
 * A FrameLayout whose only child is the inflated reservation layout; all movement is done by
 * changing wrapper geometry step by step.
 */
@SuppressWarnings({"SuspiciousNameCombination", "unused"})
public class ReservationControl extends FrameLayout {

	/**
	 * Padding from the edge of the control (in dip)
	 */
	private static final float HALF_PADDING_DIP = 2.5f;

	/**
	 * Control state - 'Ride now' & 'Ride later'
	 */
	private static final int CONTROL_ENABLED = 0;

	/**
	 * Control state - Only 'Ride later'
	 */
	private static final int ONLY_RIDE_LATER_ENABLED = 1;

	/**
	 * Control state - error message is visible
	 */
	private static final int ERROR_MESSAGE_VISIBLE = 2;

	/**
	 * Control state - only 'Ride now' 
	 */
	private static final int ONLY_RIDE_NOW_ENABLED = 3;

	/**
	 * Control state - 'Ride later' - disabled | 'Ride now' - disabled | error message
	 */
	private static final int CANT_DO_ANYTHING_ERROR_VISIBLE = 4;

	/**
	 * Base view
	 */
	private View mainView;

	// Geometry of the left half, the right half and the full row, all null until the runnable
	// posted by initBasePosition runs; every animation takes its start and end points from these.
	private Position mHalfLeft;
	private Position mHalfRight;
	private Position mFull;

	// Gap in pixels kept at the edges and between the halves, set once in initControl.
	private int mPadding;

	// When true, button clicks are dropped; it does not stop animations or state changes.
	private boolean mLocked;

	// Layout currently showing, one of the constants above; it starts at 0, CONTROL_ENABLED, and
	// is only read and written inside actions passed to invokeAction.
	private int mState;

	// One deferred action, run when the current animation finishes; a newer one replaces any still
	// waiting, so only the last survives.
	private Runnable mNextAction;
	// Worker thread of the running animation, null when idle; set by startAnimation and cleared in
	// its finish callback, and used as the animation-running test by clicks and invokeAction.
	private Thread mThread;

	private ResizeWrapper mWrapperRideLater;
	private ResizeWrapper mWrapperRideNow;
	private ResizeWrapper mWrapperErrorMessage;

	private Button mButtonRideNow;
	private Button mButtonRideLater;
	private TextView mTextErrorMessage;

	private int mControlWidth;
	private int mControlHeight;

	// Whether the ride-now half is on screen, which picks how disabledControl slides the buttons
	// away.
	private boolean mIsRideNowVisible;

	// The setters only store these flags; disableRideLater and disabledRideNow read them to fall
	// back to the error message once neither service is left.
	private boolean rideLaterEnabled = true;
	private boolean rideNowEnabled = true;

	public boolean isRideNowEnabled() {
		return rideNowEnabled;
	}

	public void setRideNowEnabled(boolean rideNowEnabled) {
		this.rideNowEnabled = rideNowEnabled;
	}

	public boolean isRideLaterEnabled() {
		return rideLaterEnabled;
	}

	public void setRideLaterEnabled(boolean rideLaterEnabled) {
		this.rideLaterEnabled = rideLaterEnabled;
	}

	/**
	 * View Constructor
	 *
	 * @param context Application context
	 */
	public ReservationControl(Context context) {
		super(context);
        Console.wtf("ReservationControl", "ReservationControl Constructor 1");
		initControl(context);
	}

	/**
	 * XML constructor
	 *
	 * @param context Application context
	 * @param attrs Attributes
	 */
	public ReservationControl(Context context, AttributeSet attrs) {
		super(context, attrs);
        Console.wtf("ReservationControl", "ReservationControl Constructor 2");
		initControl(context);
	}

	/**
	 * Lock control.
	 *
	 */
	public void lock() {
		mLocked = true;
	}

	/**
	 * Unlock control.
	 */
	public void unlock() {
		mLocked = false;
	}

	/**
	 * Initialization component
	 *
	 * @param context Application context
	 */
	private void initControl(Context context) {
        Console.d("ReservationControl", "initControl");

		mIsRideNowVisible = true;

		// The cast applies to the rounded-up value before doubling: 2.5 dip at density 2 is 5 px,
		// so mPadding is 10.
		mPadding = (int) Math.ceil(Utils.dipToPixels(context, HALF_PADDING_DIP)) * 2;

		// Inflated without a parent, so the root's XML layout parameters are not applied and
		// addView below attaches it with default parameters.
		mainView = LayoutInflater.from(context).inflate(R.layout.reservation_control_layout, null);

		TypefaceCollection collection = new TypefaceCollection.Builder()
				.set(Typeface.NORMAL, Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf"))
				.set(Typeface.BOLD, Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.ttf"))
				.create();
		// Registers the Lato faces and applies them to the whole inflated tree; the buttons get
		// the semibold face afterwards, so theirs wins.
		TypefaceHelper.init(collection);
		TypefaceHelper.typeface(mainView);


		if (mainView != null) {
			mWrapperRideNow = (ResizeWrapper) mainView.findViewById(R.id.wrapper_ride_now);
			mWrapperRideLater = (ResizeWrapper) mainView.findViewById(R.id.wrapper_ride_later);
			mWrapperErrorMessage = (ResizeWrapper) mainView.findViewById(R.id.wrapper_error_message);

			mButtonRideNow = (Button) mainView.findViewById(R.id.button_ride_now);
			mButtonRideLater = (Button) mainView.findViewById(R.id.button_ride_later);
			mTextErrorMessage = (TextView) mainView.findViewById(R.id.text_error_message);

            Typeface typefaceText = Typeface.createFromAsset(context.getAssets(), "fonts/Open-Sans-Semibold.ttf");

            mButtonRideLater.setTypeface(typefaceText);
            mButtonRideNow.setTypeface(typefaceText);

			// initBasePosition only schedules the measuring, so it does not matter that the view
			// is added just after.
			initBasePosition();
			addView(mainView);
		}
	}

	/**
	 * Initialization of the start position elements
	 *
	 */
	private void initBasePosition() {
        Console.d("ReservationControl", "initBasePosition");

		// The error message starts fully transparent, so only the buttons show until
		// disabledControl fades it in.
		mWrapperErrorMessage.setAlphaValue(0);
		// Deferred with post because width and height are still zero while the constructor runs.
		post(new Runnable() {
			@Override
			public void run() {
				mControlWidth = getWidth();
				mControlHeight = getHeight();

				// Base view
				mHalfLeft = new Position();
				mHalfLeft.left = mPadding;
				mHalfLeft.top = mPadding;
				// Three gaps share the row: left edge, middle and right edge. Example: width 1000
				// and padding 10 give (1000 - 30) / 2 = 485 per half.
				mHalfLeft.width = (mControlWidth - mPadding * 3) / 2;
				mHalfLeft.height = mControlHeight - mPadding * 2;

				mWrapperRideLater.setViewLeft(mHalfLeft.left);
				mWrapperRideLater.setViewTop(mHalfLeft.top);
				mWrapperRideLater.setViewWidth(mHalfLeft.width);
				mWrapperRideLater.setViewHeight(mHalfLeft.height);

				// The right half view
				mHalfRight = new Position();
				// The right half starts after the left half plus two gaps, 485 + 20 = 505, so it
				// ends at 990 and leaves one gap at the right edge.
				mHalfRight.left = mHalfLeft.width + mPadding * 2;
				mHalfRight.top = mPadding;
				mHalfRight.width = mHalfLeft.width;
				mHalfRight.height = mHalfLeft.height;

				mWrapperRideNow.setViewLeft(mHalfRight.left);
				mWrapperRideNow.setViewTop(mHalfRight.top);
				mWrapperRideNow.setViewWidth(mHalfRight.width);
				mWrapperRideNow.setViewHeight(mHalfRight.height);

				// Full view
				mFull = new Position();
				mFull.left = mPadding;
				mFull.top = mPadding;
				// The full row keeps only the two edge gaps, 1000 - 20 = 980; these numbers are
				// stored only and no wrapper is moved to them here.
				mFull.width = mControlWidth - mPadding * 2;
				mFull.height = mControlHeight - mPadding * 2;
			}
		});
	}

	/**
	 * Course of the event "Ride Now"
	 */
	private void onlyRideNowEnabled() {

	}

	/**
	 * Course of the event "Ride Later"
	 */
	private void onlyRideLaterEnabled() {

	}

	/**
	 * Course of the event "Ride Now & Ride Later"
	 */
	private void rideNowAndLaterEnabled() {

	}

	/**
	 * Course of the event "None"
	 */
	private void nothingEnabled() {

	}

	/**
	 * Set the callback - Ride Now
	 *
	 * @param clickListener Callback
	 */
	public void setRideNowClick(final OnClickListener clickListener) {
        Console.d("ReservationControl", "setRideNowClick");

		mButtonRideNow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Clicks made while locked or during an animation are logged and dropped, not
				// queued.
				if (!mLocked && mThread == null) {
					clickListener.onClick(view);
				} else {
                    Console.wtf("reservationControl", "mLocked or thread !null 188");
				}
			}
		});
	}

	/**
	 * Set the callback - Ride Later
	 *
	 * @param clickListener Callback
	 */
	public void setRideLaterClick(final OnClickListener clickListener) {
        Console.d("ReservationControl", "setRideLaterClick");

		mButtonRideLater.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Same gate as the ride-now button.
				if (!mLocked && mThread == null) {
					clickListener.onClick(view);
				} else {
                    Console.wtf("reservationControl", "mLocked or thread !null 203");
				}
			}
		});
	}

	/**
	 * Disable ride later block
	 *
	 */
	public void disableRideLater() {

		Console.d("ReservationControl", "disableRideLater");

		// Hides ride later at once, without animation and without changing mState.
		rideLaterEnabled = false;

		mWrapperRideLater.setVisibility(GONE);

		// Looks the wrapper up again if the field is unset, so the posted runnable has a view to
		// move.
		if (mWrapperRideNow == null) {
			mWrapperRideNow = (ResizeWrapper) mainView.findViewById(R.id.wrapper_ride_now);
		}

		// The new place and width are the full row's, which the runnable posted by initBasePosition
		// has computed from the layout (and given the right half) by the time this posted one runs.
		post(new Runnable() {
			@Override
			public void run() {
				mWrapperRideNow.setViewLeft(mPadding);
				mWrapperRideNow.setViewWidth(mFull.width);
				mButtonRideNow.setWidth(mFull.width);
			}
		});

		// With ride now also off there is nothing left to offer, so the error message takes the
		// place of the remaining button.
		if (!rideNowEnabled) {
			disabledControl(getContext().getString(R.string.no_services_available));
		}
	}

	/**
	 * Enabled control
	 */
	public void enabledControl(final boolean onlyRideLater) {
        Console.d("ReservationControl", "enabledControl");

		// Only the ERROR_MESSAGE_VISIBLE case changes anything; in every other state the call
		// leaves layout and state as they are.
		invokeAction(new Runnable() {
			@Override
			public void run() {
				switch (mState) {
					case CANT_DO_ANYTHING_ERROR_VISIBLE:
						break;
					case ONLY_RIDE_LATER_ENABLED:
						break;
					case CONTROL_ENABLED:
						break;
					case ONLY_RIDE_NOW_ENABLED:
						break;
					case ERROR_MESSAGE_VISIBLE:
						// Ride later alone slides in from beyond the left edge at full width.
						// Example with full 980 and padding 10: it starts at -990, moves 1000 and
						// stops at 10, fading in as the error fades out.
						if (onlyRideLater) {

							mWrapperRideLater.setViewLeft(-(mFull.width + mPadding));
							mWrapperRideLater.setViewWidth(mFull.width);

							Console.d("ReservationControl", "enabledControl 1");

							startAnimation(new AnimationCallback() {
								int mRideLaterLeft = -(mFull.width + mPadding);

								@Override
								public void onRepeat(int current, int steps) {
									// alpha falls from 1 to 0 as current reaches steps, so the
									// button's 1 - alpha rises while the error fades out in step.
									float alpha = 1 - (current * 1.f) / steps;
									mWrapperRideLater.setViewLeft(mRideLaterLeft + current);
									mWrapperRideLater.setAlphaValue(1 - alpha);
									mWrapperErrorMessage.setAlphaValue(alpha);
								}
							}, mFull.width + mPadding * 2);

							mState = ONLY_RIDE_LATER_ENABLED;

						} else if (AssemblyConfig.isCarSupportsRideLater()) {
							mWrapperRideLater.setViewLeft(-(mFull.width + mPadding));
							mWrapperRideLater.setViewWidth(mFull.width);

							Console.d("ReservationControl", "enabledControl 2");

							startAnimation(new AnimationCallback() {
								int mRideLaterLeft = -(mFull.width + mPadding);

								@Override
								public void onRepeat(int current, int steps) {
									float alpha = 1 - (current * 1.f) / steps;
									mWrapperRideLater.setViewLeft(mRideLaterLeft + current);
									mWrapperRideLater.setAlphaValue(1 - alpha);
									mWrapperRideLater.setViewWidth(mFull.width / 2);
									mWrapperRideNow.setViewLeft(mRideLaterLeft + mHalfLeft.width + mPadding + current);
									mWrapperRideNow.setAlphaValue(1 - alpha);
									mWrapperErrorMessage.setAlphaValue(alpha);
								}
							}, mFull.width + mPadding * 2);

							mIsRideNowVisible = true;

							mState = CONTROL_ENABLED;
						} else {

							mWrapperRideLater.setViewLeft(mHalfLeft.left - (mHalfLeft.width + mPadding + mPadding / 2));
							mWrapperRideLater.setViewWidth(mHalfLeft.width);

							mWrapperRideNow.setViewLeft(mHalfRight.left + (mHalfLeft.width + mPadding + mPadding / 2));
							mWrapperRideNow.setViewWidth(mHalfRight.width);

							Console.d("ReservationControl", "enabledControl 3");

							startAnimation(new AnimationCallback() {
								int mRideLaterLeft = mHalfLeft.left - (mHalfLeft.width + mPadding + mPadding / 2);
								int mRideNowLeft = mHalfRight.left + (mHalfLeft.width + mPadding + mPadding / 2);

								@Override
								public void onRepeat(int current, int steps) {
									float alpha = 1 - (current * 1.f) / steps;

									mWrapperRideNow.setViewLeft(mRideNowLeft - current);
									mWrapperRideNow.setAlphaValue(1 - alpha);
									mWrapperRideLater.setViewLeft(mRideLaterLeft + current);
									mWrapperRideLater.setAlphaValue(1 - alpha);
									mWrapperErrorMessage.setAlphaValue(alpha);
								}
							}, mHalfLeft.width + mPadding + mPadding / 2);

							mIsRideNowVisible = true;

							mState = CONTROL_ENABLED;

							Console.d("ReservationControl", "enabledControl 4");
						}
						break;
				}
			}
		});
	}

	/**
	 * Disabled control & show error message
	 * @param message Error message
	 */
	public void disabledControl(final String message) {
        Console.w("ReservationControl", "disabledControl with " + message);
        try {
            invokeAction(new Runnable() {
                @Override
                public void run() {
                    // With an error already showing, only the text changes, with no animation;
                    // while an animation runs the change waits in mNextAction.
                    if (mState == ERROR_MESSAGE_VISIBLE) {
                        if (mThread != null) {
                            mNextAction = new Runnable() {
                                @Override
                                public void run() {
                                    mTextErrorMessage.setText(message);
                                }
                            };
                        } else {
                            mTextErrorMessage.setText(message);
                        }
                    } else {

                        mTextErrorMessage.setText(message);
                        mWrapperErrorMessage.setAlphaValue(0.8f);

                        // Both halves leave in opposite directions by 500 in the example, ride now
                        // from 505 to 1005 and ride later from 10 to -490, fading out as the error
                        // fades in.
                        if (mIsRideNowVisible) {
                            startAnimation(new AnimationCallback() {
                                int mRideLaterLeft = mPadding;
                                int mRideNowLeft = mHalfLeft.width + mPadding * 2;
                                @Override
                                public void onRepeat(int current, int steps) {
                                    float alpha = 1 - (current * 1.f) / steps;
                                    mWrapperRideNow.setViewLeft(mRideNowLeft + current);
                                    mWrapperRideNow.setAlphaValue(alpha);
                                    mWrapperRideLater.setViewLeft(mRideLaterLeft - current);
                                    mWrapperRideLater.setAlphaValue(alpha);
                                    mWrapperErrorMessage.setAlphaValue(1 - alpha);
                                }
                            }, mHalfLeft.width + mPadding + mPadding / 2);
                        } else {
                            // Only ride later is on screen, at full width, so it alone slides left
                            // by the full width plus two gaps, from 10 to -990.
                            startAnimation(new AnimationCallback() {
                                int mRideLaterLeft = mPadding;

                                @Override
                                public void onRepeat(int current, int steps) {
                                    float alpha = 1 - (current * 1.f) / steps;
                                    mWrapperRideLater.setViewLeft(mRideLaterLeft - current);
                                    mWrapperRideLater.setAlphaValue(alpha);
                                    mWrapperErrorMessage.setAlphaValue(1 - alpha);
                                }
                            }, mFull.width + mPadding * 2);
                        }

                        // Set at once while the animation still runs, so actions queued meanwhile
                        // already see the new state.
                        mState = ERROR_MESSAGE_VISIBLE;
                    }
                }
            });
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }

	}

	/**
	 * Enabled "Ride Now" button
	 */
	public void enabledRideNow() {

		Console.d("ReservationControl", "enabledRideNow");

		// The flag is set at once even when the state check below leads to no animation.
		rideNowEnabled = true;

		invokeAction(new Runnable() {
			@Override
			public void run() {
				// Only from the ride-later-only layout: ride now slides in from the right as ride
				// later shrinks back to a half. Example: ride now starts at 20 + 980 = 1000 and
				// moves 495 to 505, while ride later's width goes from 980 to 485.
				if (mState == ONLY_RIDE_LATER_ENABLED) {
					startAnimation(new AnimationCallback() {
						int mWidth = mFull.width;

						@Override
						public void onRepeat(int current, int steps) {
							mWrapperRideNow.setViewLeft(mPadding * 2 + (mWidth - current));
							mWrapperRideNow.setAlphaValue((current * 1.f) / steps);
							mWrapperRideLater.setViewWidth(mWidth - current);
						}
					}, mHalfLeft.width + mPadding);

					mIsRideNowVisible = true;
					mState = CONTROL_ENABLED;
				}
			}
		});
	}

	/**
	 * Disable "Ride Now" button
	 */
	public void disabledRideNow() {

		Console.d("ReservationControl", "disabledRideNow");

		// The flag is set at once, so a later disableRideLater sees ride now as off even when no
		// animation runs.
		rideNowEnabled = false;

		invokeAction(new Runnable() {
			@Override
			public void run() {
				// Only from the two-button layout, and only once the geometry exists: the reverse
				// of enabledRideNow, with ride now moving from 505 to 1000 and fading out as ride
				// later widens from 485 to 980.
				if (mState == CONTROL_ENABLED) {
					if (mHalfRight != null) {
						startAnimation(new AnimationCallback() {
							int mWidth = mHalfRight.width;

							@Override
							public void onRepeat(int current, int steps) {
								mWrapperRideNow.setViewLeft(mPadding * 2 + (mWidth + current));
								mWrapperRideNow.setAlphaValue(1 - (current * 1.f) / steps);
								mWrapperRideLater.setViewWidth(mWidth + current);
							}
						}, mHalfRight.width + mPadding);

						mIsRideNowVisible = false;

						// Goes through invokeAction, so while this animation holds mThread the
						// error slide waits in mNextAction; mIsRideNowVisible is already false, so
						// it takes the ride-later-only slide.
						if (!rideLaterEnabled) {
							disabledControl(getContext().getString(R.string.no_vehicles_for_service_type));
						}

						mState = ONLY_RIDE_LATER_ENABLED;
					}
				}
			}
		});
	}

	/**
	 * Runs the action on the UI thread, or queues it if an animation is running
	 */
	private void invokeAction(final Runnable action) {
        Console.d("ReservationControl", "invokeAction");

		// Every action is posted first and the running check happens when it runs, so an action
		// posted just before an animation starts can still end up queued.
		UIThread.postAction(new Runnable() {
			@Override
			public void run() {
				if (mThread != null) {
					mNextAction = action;
				} else {
					action.run();
				}
			}
		});
	}

	/**
	 * Start animation
	 *
	 * @param distance Distance
	 */
	private void startAnimation(final AnimationCallback animationCallback, final int distance) {
        Console.d("ReservationControl", "startAnimation");

		// Moves the remaining distance toward zero on a worker thread, covering ceil(remaining /
		// 5) each tick, so steps shrink near the end. Example for 100: 20, 16, 13, 11, 8, 7, 5, 4,
		// 4, 3, 2, 2, then 1 five times.
		mThread = new Thread() {
			private static final double FACTOR = 5;

			private int mValue = distance;

			@Override
			public void run() {
				// onStart is posted as well, so every callback runs through UIThread and not on
				// the worker.
				UIThread.postAction(new Runnable() {
					@Override
					public void run() {
						animationCallback.onStart();
					}
				});

				while (true) {
					int currentStep = (int) Math.ceil(mValue / FACTOR);

					// Reaches zero only when the remaining distance is zero, since the ceiling of
					// any positive share is at least 1; a distance of 0 finishes at once with no
					// onRepeat.
					if (currentStep == 0) {
						UIThread.postAction(new Runnable() {
							@Override
							public void run() {
								animationCallback.onFinish();

								// Cleared before the queued action runs, so that action runs
								// directly instead of being queued again.
								mThread = null;

								if (mNextAction != null) {
									Runnable action = mNextAction;
									mNextAction = null;
									action.run();
								}
							}
						});
						interrupt();
						return;
					}

					mValue -= currentStep;

					UIThread.postAction(new Runnable() {
						@Override
						public void run() {
							// distance - mValue is read when the posted runnable runs, so it is
							// the progress reached by then; the last call passes current equal to
							// steps.
							animationCallback.onRepeat(distance - mValue, distance);
						}
					});

					try {
						// Sets the pace at one step about every 25 ms.
						Thread.sleep(25);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		mThread.start();
	}

	/**
	 * Position in the parent ViewGroup
	 */
	private static class Position {
        /**
         * Position from the left edge
         */
        @SuppressWarnings("unused")
        public int left;
        /**
         * Position from the top edge
         */
        public int top;
        /**
         * View width
         */
        public int width;
        /**
         * View height
         */
        public int height;
    }

	/**
	 * Callback for animation
	 */
	private static class AnimationCallback {
		/**
		 * Some event occurs when animation starts
		 */
		public void onStart() {}

		/**
		 * Some event occurs during animation action
		 *
		 * @param step Passed step
		 * @param steps All steps
		 */
		public void onRepeat(@SuppressWarnings("UnusedParameters") int step, @SuppressWarnings("UnusedParameters") int steps) {}

		/**
		 * Some event occurs when the animation is completed
		 */
		public void onFinish() {}
	}
}
