/*
 * Lets the user view, edit or delete a saved credit card passed in through the intent, or enter a
 * new card when none is passed. Whether mCreditCardModel is null picks the path: onCreate either
 * fills and locks the form from the model or hides the delete button. saveCreditCard checks
 * expiry, security code length and ZIP length before it sends an update or create request.
 * deleteCreditCard removes the card and clears the session default if it was that card. After a
 * card is created, if the session has no default card yet, the first card in the fetched list
 * becomes the default before the screen closes.
 */
package com.mivetix.iride.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.devmarvel.creditcardentry.internal.CreditCardUtil;
import com.devmarvel.creditcardentry.internal.CreditCardUtil.CardType;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.model.CreditCardModel;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This screen view and update a given credit card object or if no obj is given
 * add a new credit card
 * 
 */
public class CreditCardActivity extends SherlockActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "Credit Card Activity";
	/**
	 * Only the length is checked, so "1234" and "123456" are refused while any five characters
	 * pass.
	 */
	private static final int ZIP_CODE_VALID_LENGTH = 5;

	/**
	 * Intent extra key for a serializable CreditCardModel; when it is absent the screen works in
	 * add mode.
	 */
	public final static String CARD_OBJECT = "CreditCardActivity.CARD_OBJECT";

	private EditText mTextCardNumber, mTextMonthExpDate, mTextYearExpDate,
			mTextSecurityCode, mTextZipCode;

	private CreditCardModel mCreditCardModel;
	/**
	 * Holds the first day of the expiry month; set from the model in onCreate and set again from
	 * the form on every save.
	 */
	private Date mExpDate;
	private Context mContext;

	/**
	 * Maps the model's two-letter type code to the library's CardType, so "AE" gives AMEX. A null
	 * or unknown code returns null, and the save path then expects a 3-digit security code.
	 */
	private static CardType getCardType(CreditCardModel ccm) {
		String type = ccm.getCardType();
		if (type != null) {
			if (type.equals("AE")) {
				return CardType.AMEX;
			} else if (type.equals("DC")) {
				return CardType.DISCOVER;
			} else if (type.equals("MC")) {
				return CardType.MASTERCARD;
			} else if (type.equals("VS")) {
				return CardType.VISA;
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creditcard);

		Button btnDelete = (Button) findViewById(R.id.buttonDeleteCard);

		// Inflated without a parent; it becomes the action bar's custom view through setFormHeader
		// further down.
		View header = getLayoutInflater().inflate(R.layout.back_header, null);

		ImageButton backBtn = (ImageButton) header.findViewById(R.id.btn_list);

		btnDelete.setFocusable(true);
		btnDelete.requestFocus();

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton saveBtn = (ImageButton) header
				.findViewById(R.id.buttonExtra);
		// The shared back header can hold its extra button hidden, so it is made visible here and
		// used as the save button.
		if (saveBtn.getVisibility() == View.INVISIBLE) {
			saveBtn.setVisibility(View.VISIBLE);
		}

		saveBtn.setImageResource(R.drawable.ico_save);

		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveCreditCard();
			}

		});
		LinearLayout layoutButton = (LinearLayout) header
				.findViewById(R.id.layoutButton);
		layoutButton.setVisibility(View.VISIBLE);

		mContext = this;
		mTextCardNumber = (EditText) findViewById(R.id.text_cardnumber);
		mTextMonthExpDate = (EditText) findViewById(R.id.text_monthexpdate);
		mTextYearExpDate = (EditText) findViewById(R.id.text_yearexpdate);
		mTextSecurityCode = (EditText) findViewById(R.id.text_security);
		mTextZipCode = (EditText) findViewById(R.id.text_zip);

		// A null result means no card was passed, which selects add mode for the rest of onCreate
		// and for saveCreditCard.
		mCreditCardModel = (CreditCardModel) getIntent().getSerializableExtra(
				CARD_OBJECT);
		if (mCreditCardModel != null) {
			try {
				// The delete handler is attached only in edit mode, and deleteCreditCard runs only
				// after the user accepts the confirmation.
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FormHelper.confirmationAlert(mContext,
								"Are you sure want delete this credit card?",
								new Runnable() {
									@Override
									public void run() {
										deleteCreditCard();
									}
								});
					}
				});
				mTextCardNumber.setText(mCreditCardModel.getCardNumber());
				// The update request carries only the card ID, security code, expiry and ZIP, so
				// the number cannot be changed here.
				mTextCardNumber.setEnabled(false);
				// Simple date normalizer
				SimpleDateFormat sdf = new SimpleDateFormat("MM/yy");
				// With lenient parsing off, an out-of-range month such as 13 throws instead of
				// rolling into the next year.
				sdf.setLenient(false); // This is the magic statement
				// A parse failure jumps to the catch, so month, year and the ZIP code below all
				// stay empty.
				mExpDate = sdf.parse(mCreditCardModel.getExpDate());

				sdf = new SimpleDateFormat("MM");
				// Re-formatting gives two-digit fields, so a month parsed from "4" is shown as
				// "04".
				mTextMonthExpDate.setText(sdf.format(mExpDate));
				// exp month

				sdf = new SimpleDateFormat("yy");
				mTextYearExpDate.setText(sdf.format(mExpDate));
				// exp year

				mTextZipCode.setText(mCreditCardModel.getZipCode());
			} catch (ParseException e) {
				// Just leave exp month/year empty
			}
		} else {
			// In add mode there is nothing to delete.
			btnDelete.setVisibility(View.GONE);
		}
		FormHelper.setFormHeader(getSupportActionBar(), header);
		// Set Custom Font For This Activity
		ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
		// Runs after the header is installed, so the header's views get the custom font too.
		Utils.setFontForAllView(rootView);
	}

	/**
	 * Checks run in a fixed order: expiry first for both modes, then security code and ZIP. Add
	 * mode also checks the card number before those two. The first failure shows an alert and
	 * returns before any request is sent.
	 */
	private void saveCreditCard() {

		String securityCode = FormHelper.textFromEdit(mTextSecurityCode);
		String monthExpDate = FormHelper.textFromEdit(mTextMonthExpDate);
		String yearExpDate = FormHelper.textFromEdit(mTextYearExpDate);
		// This "MM/yy" string is both parsed here and sent to the server as typed.
		String expDate = monthExpDate + "/" + yearExpDate;
		String zipCode = FormHelper.textFromEdit(mTextZipCode);

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/yy");
			sdf.setLenient(false); // This is the magic statement
			// Parsing yields the first day of the month at midnight, so "04/27" means April 1st;
			// the check below therefore looks at the first day of the month after.
			mExpDate = sdf.parse(expDate);
		} catch (ParseException e) {
			// If expDate wasn't parse-able, we'll need a value to let the user
			// know.
			FormHelper.alert(mContext, "Expiration date not valid");
			return;
		}
		// If we got here and this is null, we were still unable to set it. Ask
		// user for valid input.
		if (mExpDate == null) {
			FormHelper.alert(mContext, "Expiration date not valid");
			return;
		}

		Date today = new Date();
		Calendar expiryEnd = Calendar.getInstance();
		expiryEnd.setTime(mExpDate);
		// Calendar.add carries the year over, so a card expiring in month 12 stays valid until the
		// first of January of the next year.
		expiryEnd.add(Calendar.MONTH, 1);

		// A card is good through its expiry month, so one whose month has ended is refused before
		// any network call is made.
		if (!expiryEnd.getTime().after(today)) {
			FormHelper.alert(mContext, "Expiration date not valid");
			return;
		}

		// Update card
		if (mCreditCardModel != null) { // Update credit card

			// The type comes from the stored model, because the card number field is disabled in
			// edit mode.
			CardType cardType = CreditCardActivity.getCardType(mCreditCardModel);
			// if securityCode was not changed
			if (securityCode == null) {
				securityCode = mTextSecurityCode.getText().toString();
			}
			// AMEX needs 4 digits, and every other type, including null, needs 3.
			int securityLength = cardType == CardType.AMEX ? 4 : 3;
			if (securityCode.length() != securityLength) {
				FormHelper.alert(mContext, "Security code not valid");
				return;
			}
			// ZIP code is invalid
			if (zipCode.length() != ZIP_CODE_VALID_LENGTH) {
				FormHelper.alert(mContext, "Zip code not valid");
				return;
			}

			// Card is valid for editing
			String creditCardID = mCreditCardModel.getCardID();
			ProgressService
					.showProgress(mContext, "Updating credit card...", false);
			// Unlike createCreditCard below, the security code comes before the expiry in this
			// argument list.
			TransportationJsonClientUsage
					.updateCreditCard(
							mContext,
							creditCardID,
							securityCode,
							expDate,
							zipCode,
							new TransportationJsonResponseHandler.TransportationCallback() {

								@Override
								public void onSuccess(JSONObject response) {
									// The progress dialog is dismissed first, and the screen
									// closes only after the user dismisses the success alert.
									ProgressService.dismissProgress("CCA3");
									FormHelper.alert(mContext, "Success",
											"Credit Card Updated",
											new Runnable() {
												@Override
												public void run() {
													finish();
												}
											});

								}

								@Override
								public void onFailure(String message) {
									// On failure the screen stays open with the user's input, so
									// the save can be tried again.
									FormHelper.alert(mContext,
											"Can't update credit card");
									ProgressService.dismissProgress("CCA4");
								}
							});

		} else { // Create new

			// The number is read only in add mode; in edit mode the field is disabled.
			String cardNumber = FormHelper.textFromEdit(mTextCardNumber);

			if (!CreditCardUtil.isValidNumber(cardNumber)) {
				FormHelper.alert(mContext, "Credit card number not valid");
				return;
			}

			// If security code not valid
			CardType cardType = CreditCardUtil.findCardType(cardNumber);
			// The required security code length follows the card type found from the number the
			// user entered.
			int securityLength = CreditCardUtil.securityCodeValid(cardType);
			if (securityCode.length() != securityLength) {
				FormHelper.alert(mContext, "Security code not valid");
				return;
			}
			// ZIP code is invalid
			if (zipCode.length() != ZIP_CODE_VALID_LENGTH) {
				FormHelper.alert(mContext, "Zip code not valid");
				return;
			}
			// Credit card model is null, were adding a new card
			ProgressService.showProgress(mContext, "Creating credit card...");
			// The argument order here is number, expiry, ZIP, then security code.
			TransportationJsonClientUsage
					.createCreditCard(
							mContext,
							cardNumber,
							expDate,
							zipCode,
							securityCode,
							new TransportationJsonResponseHandler.TransportationCallback() {
								@Override
								public void onSuccess(JSONObject response) {
									ProgressService.dismissProgress("CCA5");
									FormHelper.alert(
											mContext,
											"Success",
											"Credit Card Added",
											new Runnable() {
												@Override
												public void run() {
													// The card list is fetched only when the session has
													// no default card; otherwise the screen just closes.
													if (ConsumerSession
															.getDefaultCreditCardModel() == null) {
														TransportationJsonClientUsage
																.getCreditCards(
																		mContext,
																		new TransportationJsonResponseHandler.TransportationCallback() {
																			// The first card in the returned list becomes the
																			// session default.
																			private static final int DEFAULT_CREDIT_CARD_INDEX = 0;

																			@Override
																			public void onSuccess(
																					JSONObject response) {
																				// Object responses are handled here and array
																				// responses in the overload below.
																				if (response
																						.length() == 0) {
																					onFailure("Returned no data");
																				}
																				ProgressService
																						.dismissProgress("CCA6");
																				finish();
																			}

																			@Override
																			public void onSuccess(
																					JSONArray cards) {
																				if (cards
																						.length() > 0) {
																					try {
																						// A parse failure is swallowed, so the default stays
																						// unset but the screen still closes.
																						CreditCardModel defaultCreditCardModel = CreditCardModel
																								.fromJSON(cards
																										.getJSONObject(DEFAULT_CREDIT_CARD_INDEX));
																						ConsumerSession
																								.setDefaultCreditCard(defaultCreditCardModel);
																					} catch (Exception e) {
																					}
																				} else {
																					onFailure("Returned no data");
																				}
																				finish();
																			}

																			@Override
																			public void onFailure(
																					String reason) {
																				ProgressService
																						.dismissProgress("CCA7");
																				finish();
																				FormHelper
																						.showShortToast(
																								mContext,
																								"Can't load credit card, message: "
																										+ reason);
																			}
																		});
													} else {
														finish();
													}
												}
											});

								}

								@Override
								public void onFailure(String message) {
									FormHelper.alert(mContext,
											"Can't create credit card");
									ProgressService.dismissProgress("CCA8");
								}
							});

		}
	}

	/**
	 * Reachable only through the edit-mode delete button, so mCreditCardModel is non-null here.
	 */
	private void deleteCreditCard() {
		ProgressService.showProgress(mContext, "Deleting credit card...");
		String creditCardID = mCreditCardModel.getCardID();
		TransportationJsonClientUsage
				.removeCreditCard(
						mContext,
						creditCardID,
						new TransportationJsonResponseHandler.TransportationCallback() {

							@Override
							public void onSuccess(JSONObject response) {
								CreditCardModel ccm = ConsumerSession
										.getDefaultCreditCardModel();
								// The session default is cleared when compareTo reports it as the
								// deleted card, so the session does not keep a removed card as
								// default.
								if (ccm != null
										&& ccm.compareTo(mCreditCardModel) == 0) {
									ConsumerSession.removeDefaultCreditCard();
								}
								ProgressService.dismissProgress("CCA1");
								FormHelper.alert(mContext, "Success",
										"Credit Card Deleted", new Runnable() {
											@Override
											public void run() {
												finish();
											}
										});

							}

							@Override
							public void onFailure(String message) {
								// On failure the screen stays open and the card remains shown.
								ProgressService.dismissProgress("CCA2");
								FormHelper.alert(mContext,
										"Can't delete credit card");
							}
						});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hiding the keyboard is posted through UIThread with a 100 ms delay instead of being
		// called at once.
		UIThread.postActionDelayed(new Runnable() {
			@Override
			public void run() {
				Utils.hideKeyboard(mContext, mTextCardNumber);
			}
		}, 100);
	}
}
