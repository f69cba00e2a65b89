/*
 * Builds a form of user-defined fields from the models in UDFStorage, drawing a checkbox, text box
 * or spinner for each field and keeping each field's current value in static maps keyed by field
 * id, mirrored as UDFOutput entries in Global.setUDFs. Pressing OK sends one validateUDFV2 request
 * per stored checkbox, spinner or text value. Each reply moves a shared tally forward. Once every
 * request sent by that press has been answered and none failed, the activity finishes with the
 * result code passed in the launching intent. The static maps are re-created in onCreate, so the
 * builders and the OK handler only work after that point.
 */
package com.mivetix.iride.activities.udf;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Global;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.UDFStorage;
import com.mivetix.iride.helper.UIThread;
import com.mivetix.iride.helper.UniversalModel;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.model.AccountUDFModel;
import com.mivetix.iride.model.UDFOutput;
import com.mivetix.iride.model.UDFv2Model;
import com.mivetix.iride.model.UDFv2Model.AttributeRuleModel.AttributeRuleOptions;
import com.mivetix.iride.res.ResourcesStorage;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler.TransportationCallback;
import com.mivetix.iride.view.Common;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;

public class AccountUDFActivity extends SherlockFragmentActivity {

	private static final String TAG = "Account UDF Activity";

	public static final int REQUEST_CHANGE_ACCOUNT_UDF = 100;
	/**
	 * Extras key for an int that becomes the result code once every field passes validation; if
	 * there are no extras the code stays 0.
	 */
	public static final String EXPECTED_RESULT = "AccountUDFActivity.EXPECTED_RESULT";

	public static final int RESULT_RIDE_NOW = 123;
	public static final int RESULT_RIDE_LATER = 150;

	private static UniversalModel mAccountUDFModel = new UniversalModel();
	
	private int mExpectedResult;
	private Context mContext;
	/**
	 * Count of failed validation replies for the current OK press; it is reset at the start of
	 * each press.
	 */
	private int mInvalidFields;
	/**
	 * Replies received so far for the current OK press, successes and failures alike, compared
	 * against the number of requests sent to decide when the press is complete.
	 */
	int checkedViews = 0;
	/**
	 * Field ids whose request failed on this press; a failure moves the id here from mGoodUDFs, so
	 * the two lists together always hold one entry per request sent.
	 */
	LinkedList<Integer> mBadUDFs;
	/**
	 * Field ids sent on this press that have not failed; it is the count that must equal
	 * mAllUDFViews.size() for the activity to finish.
	 */
	LinkedList<Integer> mGoodUDFs;


	/**
	 * Maps each local input kind to the type name the server uses; toString returns that server
	 * name.
	 */
	public static enum UDFtypes {
		EDITTEXT("Textfield"), CHECKBOX("Checkbox"), RADIOGROUP("RadioGroup");

		private String serverType;

		private UDFtypes(String serverType) {
			this.serverType = serverType;
		}

		@Override
		public String toString() {
			return this.serverType;
		}
	}

	/**
	 * Uses String.matches, so each server name acts as a regular expression that must match the
	 * whole type string. Any other value falls back to EDITTEXT. The call also appends the field
	 * id to keyIDs, so keyIDs must already exist, and the type string must be non-null or matches
	 * throws.
	 */
	public static UDFtypes figureOutUDFType(AccountUDFModel udfData) {
		String dataType = udfData.getmValueType();
		keyIDs.add(udfData.getID());
		if (dataType.matches(UDFtypes.CHECKBOX.serverType)) {
			return UDFtypes.CHECKBOX;
		} else if (dataType.matches(UDFtypes.EDITTEXT.serverType)) {
			return UDFtypes.EDITTEXT;
		} else if (dataType.matches(UDFtypes.RADIOGROUP.serverType)) {
			return UDFtypes.RADIOGROUP;
		}
		return UDFtypes.EDITTEXT;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras, mExpectedResult stays 0 and that is the code returned on success.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mExpectedResult = extras.getInt(AccountUDFActivity.EXPECTED_RESULT);
			Console.wtf(TAG, "udf extras = " + extras.toString());
		}
		Button okButton;

		// Get the custom action bar view.
		View view = LayoutInflater.from(this).inflate(R.layout.back_header, null);
		ImageButton listIcon = (ImageButton) view.findViewById(R.id.btn_list);
		// The back button finishes without calling setResult, so the caller receives the default
		// cancelled result.
		listIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(R.layout.activity_account_udf);
		// Starts a fresh output list for this screen; the field builders below append the initial
		// value of each field to it.
		Global.setUDFs = new LinkedList<UDFOutput>();
		mContext = this;
		// The static maps are replaced before the builders run because the builders fill them; any
		// earlier instance's maps are dropped here.
		mETInputs = new HashMap<Integer, String>();
		mSpinnerInputs = new HashMap<Integer, String>();
		mRadioInputs = new HashMap<Integer, String>();
		mAllRadioChoices = new HashMap<Integer, String>();
		mCheckOptions = new HashMap<Integer, Boolean>();
		mAllUDFModels = new HashMap<Integer, UDFv2Model>();
		keyIDs = new LinkedList<Integer>();
		mAllUDFViews = new HashMap<Integer, View>();

		okButton = (Button) findViewById(R.id.account_button_ok);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View finishButton) {

				// The progress dialog is dismissed by a success that answers last or by any
				// failure callback.
				ProgressService.showProgress(mContext, "Validating...");

				// Per-press state is reset so that replies from an earlier press are not mixed
				// into this one's tally.
				mInvalidFields = 0;
				checkedViews = 0;
				mBadUDFs = new LinkedList<Integer>();
				mGoodUDFs = new LinkedList<Integer>();

				// Walks the field ids in storage order. A field with no entry in any value map,
				// such as an empty spinner or an unknown display type, sends nothing and is not
				// counted.
				for (int i = 0; i < keyIDs.size(); i++) {
					final int keyID = keyIDs.get(i);

					if (mCheckOptions.containsKey(keyID)) {

						// Auto-unboxing of the stored Boolean; every checkbox id gets an entry
						// when its view is built, so the value is present here.
						boolean lastValue = mCheckOptions.get(keyID);

						String lastValueAsString = "false";
						if (lastValue) {
							lastValueAsString = "true";
						}

						Global.setUDFs.add(new UDFOutput(lastValueAsString, keyID + ""));

						try {
							// The id is added before the request goes out so that a failure reply
							// can move it to mBadUDFs with removeFirstOccurrence.
							mGoodUDFs.add(keyID);
							TransportationJsonClientUsage.validateUDFV2(mContext,
									new UDFOutput(lastValueAsString, keyID + ""),
									new TransportationCallback() {
										// For example, with three fields sent where the second
										// fails, the third reply leaves checkedViews at 3, good at
										// 2 and bad at 1. The check passes and the progress
										// closes, but the bad list keeps the activity open. With
										// all three good and three views built, it calls setResult
										// and finish.
										private void tryToFinish() {
											// The outcome is checked once every request this
											// press sent has been answered.
											if (checkedViews == mGoodUDFs.size() + mBadUDFs.size()) {
												ProgressService.dismissProgress("UDFAct ttf1");												

												if ((mBadUDFs.size() == 0)
														&& (mGoodUDFs.size() == mAllUDFViews.size())) {
													setResult(mExpectedResult);
													finish();
												} else {
													Console.wtf(TAG,
															"some udf was bad...not continuing. " + mBadUDFs.size()
																	+ " " + mGoodUDFs.size() + " "
																	+ mAllUDFViews.size());

													for (Integer badID : mBadUDFs) {
														Console.wtf(TAG, "UDF " + badID + " bad");
													}
												}
											}
										}

										@Override
										public void onSuccess(String response) {
											super.onSuccess(response);
											Console.wtf(TAG, "validate udf " + keyID
													+ " on success 1 " + response);

											checkedViews = checkedViews + 1;

											tryToFinish();

										}

										@Override
										public void onFailure(String error) {
											super.onFailure(error);
											Console.wtf(TAG, "validate udf " + keyID
													+ " onFailure " + error);
											mInvalidFields = mInvalidFields + 1;

											ProgressService.dismissProgress("UDFAct of1");

											// Shakes the field's registered view; for a checkbox
											// that is its label TextView, as returned by
											// addCheckField.
											YoYo.with(Techniques.Shake).duration(1250L)
													.playOn(mAllUDFViews.get(keyID));

											checkedViews = checkedViews + 1;

											mBadUDFs.add(keyID);
											// Moving the id keeps good plus bad equal to the
											// number of requests sent, which is what tryToFinish
											// compares against.
											mGoodUDFs.removeFirstOccurrence(keyID);

										}

									});
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Console.wtf(TAG, "write id: " + keyID + " value:"
								+ mCheckOptions.get(keyID).toString());
					}
					// Radio values are only logged; no request is sent for them and they take no
					// part in the tally.
					if (mRadioInputs.containsKey(keyID)) {

						Console.wtf(TAG, "write id: " + keyID + " value:" + mRadioInputs.get(keyID));
					}
					// A spinner has an entry here only after its selection listener has stored a
					// chosen option.
					if (mSpinnerInputs.containsKey(keyID)) {

						Console.wtf(TAG, "write id: " + keyID + " value:" + mSpinnerInputs.get(keyID));
						Global.setUDFs.add(new UDFOutput(mSpinnerInputs.get(keyID), keyID + ""));

						try {
							mGoodUDFs.add(keyID);
							TransportationJsonClientUsage.validateUDFV2(mContext, new UDFOutput(
									mSpinnerInputs.get(keyID), keyID + ""),
									new TransportationCallback() {
										private void tryToFinish() {
											// Same completion rule as the checkbox branch.
											if (checkedViews == mGoodUDFs.size() + mBadUDFs.size()) {
												ProgressService.dismissProgress("UDFAct ttf2");

												if ((mBadUDFs.size() == 0)
														&& (mGoodUDFs.size() == mAllUDFViews.size())) {
													setResult(mExpectedResult);
													finish();
												} else {
													Console.wtf(TAG,
															"some udf was bad...not continuing. " + mBadUDFs.size()
																	+ " " + mGoodUDFs.size() + " "
																	+ mAllUDFViews.size());

													for (Integer badID : mBadUDFs) {
														Console.wtf(TAG, "UDF " + badID + " bad");
													}
												}
											}
										}

										@Override
										public void onSuccess(String response) {
											super.onSuccess(response);
											Console.wtf(TAG, "validate udf " + keyID
													+ " on success 1 " + response);

											checkedViews = checkedViews + 1;

											tryToFinish();

										}

										@Override
										public void onFailure(String error) {
											super.onFailure(error);
											Console.wtf(TAG, "validate udf " + keyID
													+ " onFailure " + error);
											mInvalidFields = mInvalidFields + 1;

											ProgressService.dismissProgress("UDFAct of2");

											YoYo.with(Techniques.Shake).duration(1250L)
													.playOn(mAllUDFViews.get(keyID));

											checkedViews = checkedViews + 1;

											mBadUDFs.add(keyID);
											mGoodUDFs.removeFirstOccurrence(keyID);

										}

									});
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					// Every built text field gets an entry (empty at first) in addEditTextField,
					// so each sends a request even when nothing was typed.
					if (mETInputs.containsKey(keyID)) {

						Console.wtf(TAG, "write id: " + keyID + " value:" + mETInputs.get(keyID));
						Global.setUDFs.add(new UDFOutput(mETInputs.get(keyID), keyID + ""));

						try {
							mGoodUDFs.add(keyID);
							TransportationJsonClientUsage.validateUDFV2(mContext, new UDFOutput(mETInputs.get(keyID),
									keyID + ""), new TransportationCallback() {
								private void tryToFinish() {
									// Same completion rule as the other branches.
									if (checkedViews == mGoodUDFs.size() + mBadUDFs.size()) {
										ProgressService.dismissProgress("UDFAct ttf3");
										if ((mBadUDFs.size() == 0)
												&& (mGoodUDFs.size() == mAllUDFViews.size())) {
											setResult(mExpectedResult);
											finish();
										} else {
											Console.wtf(TAG,
													"some udf was bad...not continuing. " + mBadUDFs.size()
															+ " " + mGoodUDFs.size() + " "
															+ mAllUDFViews.size());

											for (Integer badID : mBadUDFs) {
												Console.wtf(TAG, "UDF " + badID + " bad");
											}
										}
									}
								}

								@Override
								public void onSuccess(String response) {
									super.onSuccess(response);
									Console.wtf(TAG, "validate udf " + keyID + " on success 1 " + response);

									checkedViews = checkedViews + 1;

									tryToFinish();

								}

								@Override
								public void onFailure(String error) {
									super.onFailure(error);
									Console.wtf(TAG, "validate udf " + keyID + " onFailure " + error);
									mInvalidFields = mInvalidFields + 1;

									ProgressService.dismissProgress("UDFAct of3");

									YoYo.with(Techniques.Shake).duration(1250L).playOn(mAllUDFViews.get(keyID));

									// The border change is posted through UIThread rather than
									// applied directly in the callback.
									UIThread.postAction(new Runnable() {
										public void run() {
											// For text fields the registered view is the wrapping
											// layout. The EditText inside carries the field id as
											// its view id, which is how this lookup finds it.
											View badView = mAllUDFViews.get(keyID).findViewById(keyID);

											// a field without a label is never shown, so it has no text to mark
											if (badView != null)
												changeDrawableGenericView(badView, R.drawable.ui_border_red);
										}
									});

									checkedViews = checkedViews + 1;

									mBadUDFs.add(keyID);
									mGoodUDFs.removeFirstOccurrence(keyID);
								}

							});
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
				// With no value to send no reply comes to decide, so the press decides here.
				if (mGoodUDFs.isEmpty() && mBadUDFs.isEmpty()) {
					ProgressService.dismissProgress("UDFAct none");
					setResult(mExpectedResult);
					finish();
				}
			}
		});

		// Builds one input per model in storage order; keyIDs keeps that order for validation.
		// Display types not listed in the switch, or unknown (null), get no view.
		UDFv2Model[] udfs = UDFStorage.getUdfModels();
		View udfInputView;
		if (udfs != null && udfs.length > 0) {
			for (UDFv2Model u : udfs) {
				// Every id is recorded, even when no view is built for it; the OK loop skips ids
				// with no stored value.
				keyIDs.add(u.getmID());
				mAllUDFModels.put(u.getmID(), u);

				if (u.getmDisplayTypeView() != null)
				switch (u.getmDisplayTypeView()) {

				case CHECKBOX:
					// Each builder adds its view to the screen and fills the value maps; the
					// returned view is what gets shaken on failure and what counts toward the
					// required good replies.
					udfInputView = addCheckField(u);
					mAllUDFViews.put(u.getmID(), udfInputView);
					break;

				case TEXTBOX:
					udfInputView = addEditTextField(u);
					mAllUDFViews.put(u.getmID(), udfInputView);
					break;

				case SPINNER:
					udfInputView = addSpinnerField(u);
					// A spinner without options never holds a value to validate, so no reply counts it.
					if (((Spinner) udfInputView).getAdapter() != null)
						mAllUDFViews.put(u.getmID(), udfInputView);
					break;

				}

			}
		}

		FormHelper.setFormHeader(getSupportActionBar(), view);

		// Called last so that the dynamically built field views are already inside the decor view
		// it receives.
		Utils.setFontForAllView((ViewGroup) getWindow().getDecorView());

	}

	/**
	 * Padding is set again after the background change so the field keeps the same dim_10 inset on
	 * all four sides whichever border drawable is in use.
	 */
	private void changeDrawable(EditText editText, int background) {
		Common.setBackgroundDrawable(editText, background);

		int padding = (int) ResourcesStorage.getDimension(this, R.dimen.dim_10);
		editText.setPadding(padding, padding, padding, padding);
	}

	/**
	 * Same as changeDrawable for any view type; it is used to mark a failed text field red from
	 * the posted runnable.
	 */
	private void changeDrawableGenericView(View view, int background) {
		Common.setBackgroundDrawable(view, background);

		int padding = (int) ResourcesStorage.getDimension(this, R.dimen.dim_10);
		view.setPadding(padding, padding, padding, padding);
	}

	/**
	 * True only for non-empty text; a missing text object, caught as NullPointerException, counts
	 * as empty.
	 */
	private static boolean validateET(EditText editText) {
		try {
			if (editText.getText().length() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Adds a label above a spinner inside a vertical container appended to the content area, and
	 * returns the Spinner itself rather than the container. onCreate checks the spinner's adapter
	 * to decide whether the field is registered. The spinner's view id is the field id.
	 */
	private View addSpinnerField(final UDFv2Model udfModel) {
		LinearLayout fullContent = new LinearLayout(this);
		fullContent.setOrientation(LinearLayout.VERTICAL);
		fullContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TextView tv = new TextView(this);
		tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tv.setTextColor(getResources().getColor(R.color.gt_primary_text_color));
		tv.setText("  " + udfModel.getmLabel());

		tv.setBackgroundColor(getResources().getColor(R.color.gt_header_background_color));
		tv.setTextColor(getResources().getColor(R.color.gt_header_text_color));

		Spinner mySpinner = new Spinner(this);
		mySpinner.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		final int udfID = udfModel.getmID();

		System.out.println();

		mySpinner.setId(udfID);

		// The field's attribute rule model must be non-null here; only its option list may be
		// null.
		AttributeRuleOptions[] spinnerOptions = udfModel.getmAttributeRuleModel().getmOptions();

		LinkedList<String> filteredOptions = new LinkedList<String>();
		// The options are null when the server sent none.
		for (AttributeRuleOptions option : spinnerOptions != null ? spinnerOptions : new AttributeRuleOptions[0]) {
			// An option is shown only if its value is non-empty and both its display and valid
			// flags are set. For example, options "A" (shown, valid), "" (shown, valid) and "B"
			// (hidden) yield just ["A"].
			if (Utils.notNullNotEmpty(option.getmValue()) && option.ismDisplayBool() && option.ismValidBool()) {
				filteredOptions.add(option.getmValue());
			}
		}
		final String[] stringOptions = new String[filteredOptions.size()];

		// With no usable options, no adapter or listener is set, so the spinner stays empty and
		// never records a value.
		if (filteredOptions.size() > 0) {
			for (int i = 0; i < filteredOptions.size(); i++) {
				stringOptions[i] = filteredOptions.get(i);
			}

			ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(AccountUDFActivity.this,
					android.R.layout.simple_spinner_item, stringOptions);
			myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mySpinner.setAdapter(myAdapter);

			mySpinner.setPrompt(udfModel.getmLabel());
			// Set a listener for spinner
			mySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				// On selecting a spinner item
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					if (mSpinnerInputs.containsKey(udfID)) {

						mSpinnerInputs.remove(udfID);
					}
					// The stored value is the option text at the selected position, replacing any
					// earlier choice for this field.
					mSpinnerInputs.put(udfID, stringOptions[position]);

					if (Global.setUDFs == null) {
						Global.setUDFs = new LinkedList<UDFOutput>();
					}

					UDFOutput outputInstance = new UDFOutput(stringOptions[position], udfID + "");
					// Whether an earlier entry for this field is found and removed depends on how
					// UDFOutput defines equality; the new entry always goes at the end of the
					// list.
					if (Global.setUDFs.contains(outputInstance)) {
						Global.setUDFs.remove(outputInstance);
					}
					Global.setUDFs.add(outputInstance);

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// The option equal to the default value is selected.
			for (int i = 0; i < stringOptions.length; i++) {
				if (stringOptions[i].equals(udfModel.getmDefaultValue())) {
					mySpinner.setSelection(i);
				}
			}
		}

		LinearLayout fullTextbox = (LinearLayout) findViewById(R.id.account_udf_content);

		// The label goes at index 0 and the spinner at index 1, so the label shows above the
		// spinner.
		fullContent.addView(tv, 0);
		fullContent.addView(mySpinner, 1);

		fullTextbox.addView(fullContent);

		return mySpinner;
	}

	/**
	 * Returns the vertical wrapper, not the EditText; the EditText takes the field id as its view
	 * id so the OK handler can find it inside the wrapper.
	 */
	private View addEditTextField(final UDFv2Model udfModel) {
		String name = udfModel.getmLabel();
		final int id = udfModel.getmID();

		LinearLayout fullTextbox = new LinearLayout(this);
		fullTextbox.setOrientation(LinearLayout.VERTICAL);
		fullTextbox.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TextView tv = new TextView(this);
		tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tv.setBackgroundColor(getResources().getColor(R.color.gt_header_background_color));
		tv.setTextColor(getResources().getColor(R.color.gt_header_text_color));

		final EditText editText = new EditText(this);
		editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		editText.setId(id);
		editText.setTextColor(getResources().getColor(R.color.gt_primary_text_color));
		changeDrawable(editText, R.drawable.gt_border);

		// The field is registered with an empty value before any input, so an OK press always has
		// a text entry to send for it.
		UDFOutput outputInstance = new UDFOutput("", id + "");
		if (Global.setUDFs == null) {
			Global.setUDFs = new LinkedList<UDFOutput>();
		}
		if (Global.setUDFs.contains(outputInstance)) {
			Global.setUDFs.remove(outputInstance);
		}
		Global.setUDFs.add(outputInstance);

		mETInputs.put(id, "");

		// Only a labelled field gets the change listener and its default or preset value, and only
		// a labelled field is added to the screen. An unlabelled field keeps its empty value.
		if (name != null && !name.isEmpty()) {
			tv.setText("  " + name);
			editText.setHint(name);

			Console.wtf(TAG, "ET REGEX = " + udfModel.getmAttributeRuleModel().getmRegularExpression());

			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Each edit first restores the normal border, clearing a red mark left by an
					// earlier failure.
					changeDrawable(editText, R.drawable.gt_border);
				}

				@Override
				public void afterTextChanged(Editable s) {

					if (mETInputs.containsKey(id)) {

						mETInputs.remove(id);
					}

					try {
						String currentContent = editText.getText().toString();
						final UDFOutput outputInstance = new UDFOutput(currentContent, id + "");

						String regex = udfModel.getmAttributeRuleModel().getmRegularExpression();
						// A field without a rule expression takes any text.
						if (!Utils.notNullNotEmpty(regex)) {
							regex = "/.*/";
						}

						// The server wraps the expression in delimiters; strip the first and last character.
						regex = regex.substring(1);
						regex = regex.substring(0, regex.length() - 1);

						Pattern pattern = Pattern.compile(regex);
						String servPattern = pattern.pattern();

						// Pattern.matches needs the whole text to match. With "[0-9]+", "123"
						// passes and "12a" fails.
						boolean doesItWork = Pattern.matches(servPattern, currentContent);

						// A local match keeps the normal border and stores the value at once, then
						// the server can remove it again by failing the request. A local mismatch
						// turns the border red and stores the value only if the server accepts it.
						if (doesItWork) {
							Console.wtf(TAG, "udf works with regex");

							changeDrawable(editText, R.drawable.gt_border);
							if (Global.setUDFs == null) {
								Global.setUDFs = new LinkedList<UDFOutput>();
							}
							if (Global.setUDFs.contains(outputInstance)) {
								Global.setUDFs.remove(outputInstance);
							}
							Global.setUDFs.add(outputInstance);

							try {
								// A request is sent on every text change, so each keystroke
								// triggers its own validation call.
								TransportationJsonClientUsage.validateUDFV2(mContext, outputInstance,
										new TransportationCallback() {
											@Override
											public void onSuccess(String response) {
												super.onSuccess(response);
												Console.wtf(TAG, "validate udf on success 1 " + response);
											}

											@Override
											public void onFailure(String error) {
												super.onFailure(error);
												Console.wtf(TAG, "validate udf onFailure " + error);
												Global.setUDFs.remove(outputInstance);
											}

										});
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							Console.wtf(TAG, "udf is bad says regex");

							changeDrawable(editText, R.drawable.ui_border_red);
							try {
								TransportationJsonClientUsage.validateUDFV2(mContext, outputInstance,
										new TransportationCallback() {
											@Override
											public void onSuccess(String response) {
												super.onSuccess(response);
												Console.wtf(TAG, "validate udf on success 1 " + response);

												if (Global.setUDFs == null) {
													Global.setUDFs = new LinkedList<UDFOutput>();
												}
												if (Global.setUDFs.contains(outputInstance)) {
													Global.setUDFs.remove(outputInstance);
												}
												Global.setUDFs.add(outputInstance);
											}

											@Override
											public void onFailure(String error) {
												super.onFailure(error);
												Console.wtf(TAG, "validate udf onFailure " + error);

											}

										});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// mETInputs keeps the text only when it is non-empty; otherwise it holds
						// "" for this field.
						if (validateET(editText)) {
							mETInputs.put(id, currentContent);
						} else {
							mETInputs.put(id, "");
						}
					} catch (NullPointerException e) {
						mETInputs.put(id, "");
					}
				}
			});

			// The listener is attached before this call, so setting the default text runs
			// afterTextChanged and validates and stores the default just as if it had been typed.
			if (Utils.notNullNotEmpty(udfModel.getmDefaultValue())) {
				System.out.println("UDF getmDefaultValue:");
				editText.setText(udfModel.getmDefaultValue());
			}
			if (Utils.notNullNotEmpty(udfModel.getmValue())) {
				System.out.println("UDF getmValue:" + udfModel.getmValue() + " / " + udfModel.ismReadonlyBoolean()
						+ " / " + udfModel.ismHiddenBoolean());

				// A preset value is written into the field only for a read-only field, which is
				// also made non-focusable so it cannot be edited; that write also goes through the
				// listener.
				if (udfModel.ismReadonlyBoolean() == true) {
					editText.setFocusable(false);
					editText.setText(udfModel.getmValue());
				}

				if (udfModel.ismHiddenBoolean() == true) {
					// Hiding removes only the input from the layout; its label stays visible.
					editText.setVisibility(EditText.GONE);
				}

			}

			LinearLayout fullTextbox2 = (LinearLayout) findViewById(R.id.account_udf_content);
			fullTextbox.addView(tv, 0);
			fullTextbox.addView(editText, 1);
			fullTextbox2.addView(fullTextbox);
		}

		return fullTextbox;

	}

	/**
	 * Draws a header label, then a row with the label text on the left and an image acting as the
	 * checkbox on the right. The checked state lives in mCheckOptions and each change replaces the
	 * field's entry in Global.setUDFs. It returns the row's label TextView, which the OK handler
	 * shakes on failure.
	 */
	private View addCheckField(final UDFv2Model udfModel) {

		Console.wtf(TAG, "model=" + udfModel.toString());

		String label = udfModel.getmLabel();
		final int id = udfModel.getmID();

		LinearLayout fullContent = new LinearLayout(this);

		RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		fullContent.setOrientation(LinearLayout.HORIZONTAL);
		fullContent.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView tv = new TextView(this);

		TextView tv2 = new TextView(this);
		tv2.setBackgroundColor(getResources().getColor(R.color.gt_header_background_color));
		tv2.setTextColor(getResources().getColor(R.color.gt_header_text_color));
		tv2.setText("  " + label);

		tv.setTextColor(getResources().getColor(R.color.gt_primary_text_color));

		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		labelParams.addRule(RelativeLayout.CENTER_VERTICAL);

		tv.setText(label);
		tv.setTextSize(18);
		tv.setPadding(20, 0, 30, 0);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setMaxLines(3);

		final ImageView checkboxImageView = new ImageView(this);
		checkboxImageView.setImageDrawable(getResources().getDrawable(R.drawable.cb_hover_white));
		checkboxImageView.setColorFilter(getResources().getColor(R.color.gt_header_background_color));
		if (mCheckOptions.containsKey(id)) {
			mCheckOptions.remove(id);
		}

		// Any default containing "false" in any letter case starts unchecked; everything else,
		// including an empty string, starts checked. For example, "FALSE" gives false and "0"
		// gives true. The default must be non-null.
		if (udfModel.getmDefaultValue().toLowerCase().contains("false")) {

			mCheckOptions.put(id, false);

			if (Global.setUDFs == null) {
				Global.setUDFs = new LinkedList<UDFOutput>();
			}

			UDFOutput outputInstance = new UDFOutput("false", id + "");
			if (Global.setUDFs.contains(outputInstance)) {
				Global.setUDFs.remove(outputInstance);
			}
			Global.setUDFs.add(outputInstance);

			checkboxImageView.setImageDrawable(getResources().getDrawable(R.drawable.cb_hover_white));
			checkboxImageView.setColorFilter(getResources().getColor(R.color.gt_header_background_color));
		} else {

			mCheckOptions.put(id, true);

			if (Global.setUDFs == null) {
				Global.setUDFs = new LinkedList<UDFOutput>();
			}
			UDFOutput outputInstance = new UDFOutput("true", id + "");
			if (Global.setUDFs.contains(outputInstance)) {
				Global.setUDFs.remove(outputInstance);
			}
			Global.setUDFs.add(outputInstance);

			checkboxImageView.setImageDrawable(getResources().getDrawable(R.drawable.cb_checked_white));
			checkboxImageView.setColorFilter(getResources().getColor(R.color.gt_header_background_color));
		}

		checkboxImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Each touch flips the stored state, writes the matching "true" or "false" entry,
				// and swaps the drawn image to match.
				if (mCheckOptions.get(id)) {
					mCheckOptions.remove(id);
					mCheckOptions.put(id, false);

					if (Global.setUDFs == null) {
						Global.setUDFs = new LinkedList<UDFOutput>();
					}

					UDFOutput outputInstance = new UDFOutput("false", id + "");
					if (Global.setUDFs.contains(outputInstance)) {
						Global.setUDFs.remove(outputInstance);
					}
					Global.setUDFs.add(outputInstance);

					checkboxImageView.setImageDrawable(getResources().getDrawable(R.drawable.cb_hover_white));
					checkboxImageView.setColorFilter(getResources()
							.getColor(R.color.gt_header_background_color));
				} else {
					mCheckOptions.remove(id);
					mCheckOptions.put(id, true);

					if (Global.setUDFs == null) {
						Global.setUDFs = new LinkedList<UDFOutput>();
					}
					UDFOutput outputInstance = new UDFOutput("true", id + "");
					if (Global.setUDFs.contains(outputInstance)) {
						Global.setUDFs.remove(outputInstance);
					}
					Global.setUDFs.add(outputInstance);

					checkboxImageView.setImageDrawable(getResources().getDrawable(R.drawable.cb_checked_white));
					checkboxImageView.setColorFilter(getResources()
							.getColor(R.color.gt_header_background_color));
				}

				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
		RelativeLayout.LayoutParams checkboxParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		checkboxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		checkboxParams.addRule(RelativeLayout.CENTER_VERTICAL);

		LinearLayout fullTextBox = (LinearLayout) findViewById(R.id.account_udf_content);

		relativeLayout.addView(tv, labelParams);
		relativeLayout.addView(checkboxImageView, checkboxParams);

		// The header label goes above the row, both appended directly to the content area.
		fullTextBox.addView(tv2);
		fullTextBox.addView(relativeLayout);

		return tv;

	}

	/**
	 * Builds a radio group with three fixed option labels under the field's name. mAllRadioChoices
	 * maps each button id to its label, and the change listener stores the chosen label in
	 * mRadioInputs by field id.
	 */
	private void addRadioGroupField(AccountUDFModel udfModel) {
		String name = udfModel.getName();
		final int id = udfModel.getID();

		LinearLayout radioAndText = new LinearLayout(AccountUDFActivity.this);

		radioAndText.setOrientation(LinearLayout.VERTICAL);
		radioAndText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView tv = new TextView(AccountUDFActivity.this);
		tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tv.setText(name);
		tv.setTextColor(getResources().getColor(R.color.gt_primary_text_color));

		RadioGroup radGroup = new RadioGroup(AccountUDFActivity.this);
		radGroup.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		radGroup.setId(id);

		String[] radioContent = { "option 1", "option 2", "option 3" };

		for (String s : radioContent) {
			RadioButton rdbtn = new RadioButton(AccountUDFActivity.this);
			rdbtn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			rdbtn.setText(s);
			rdbtn.setTextColor(getResources().getColor(R.color.gt_primary_text_color));
			rdbtn.setId(Integer.getInteger(s) + id);

			if (mAllRadioChoices.containsKey(rdbtn.getId())) {

				mAllRadioChoices.remove(rdbtn.getId());
			}
			mAllRadioChoices.put(rdbtn.getId(), s);

			radGroup.addView(rdbtn);
		}

		radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				if (mRadioInputs.containsKey(id)) {

					mRadioInputs.remove(id);
					mRadioInputs.put(id, mAllRadioChoices.get(checkedId));
				} else {
					mRadioInputs.put(id, mAllRadioChoices.get(checkedId));
				}

			}
		});
		if (radGroup.getChildCount() > 0) {
			radGroup.check(0);

		}
		LinearLayout fullTextbox = (LinearLayout) findViewById(R.id.account_udf_content);

		radioAndText.addView(radGroup);
		fullTextbox.addView(radioAndText);

	}

	/**
	 * The view registered for each field id. It is the target of the failure shake, and its size
	 * is the number of good replies an OK press needs.
	 */
	public static HashMap<Integer, View> mAllUDFViews;

	public static HashMap<Integer, UDFv2Model> mAllUDFModels;

	public static HashMap<Integer, String> mAllRadioChoices;

	/**
	 * Field ids in storage order; the OK handler iterates it to decide which values to send.
	 */
	public static List<Integer> keyIDs;

	/**
	 * Current text per field id; "" stands for empty or unreadable text.
	 */
	public static HashMap<Integer, String> mETInputs;

	public static HashMap<Integer, String> mSpinnerInputs;

	public static HashMap<Integer, String> mRadioInputs;

	/**
	 * Current checked state per checkbox field id, set when the view is built and flipped on
	 * touch.
	 */
	public static HashMap<Integer, Boolean> mCheckOptions;

	public class UDFValidationInformation {

	}

}
