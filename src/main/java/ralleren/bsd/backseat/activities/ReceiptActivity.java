/*
 * Shows the screen that follows a payment. It displays the total fare, shows an optional
 * amount-paid dialog, collects a star rating, and takes an email address or phone number for
 * sending the receipt. Submitting goes through btnSubmit: a click outside accessibility mode, or a
 * long click inside it. Submitting stores the typed values in StaticDeclarations, posts the rating
 * through HttpVolleyRequests, asks MainActivity to send the receipt and finishes the screen. A
 * two-minute timer presses that button automatically. Each edit cancels the timer, a non-empty
 * edit restarts it, and pressing home also submits. The static receiptActivity reference is set in
 * onCreate and cleared on submit and in onStop, so timer tasks that fire late do nothing.
 */
package ralleren.bsd.backseat.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.ChangeLanguageHelper;
import ralleren.bsd.backseat.classes.CustomTextWatcher;
import ralleren.bsd.backseat.classes.MyExceptionHandler;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.interfaces.OnKeyboardVisibilityListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity is its own listener for network callbacks, clicks, long clicks, rating changes and
 * keyboard visibility, so every one of these paths meets in the methods below and shares the
 * fields declared here.
 */
public class ReceiptActivity extends AppCompatActivity implements CallbackResponseListener, View.OnClickListener, View.OnLongClickListener, RatingBar.OnRatingBarChangeListener, OnKeyboardVisibilityListener {

	private LinearLayout llFareLayout;
	private RelativeLayout rlEmailVoiceRecognition;
	private TextView tvPaymentReceiptTitle, tvTotalLbl, tvTotalVal, tvEmailAddressLbl, etPhoneNumberLbl;
	/**
	 * Public so other code can reach it; onResume shows it when no network is connected and hides
	 * it otherwise.
	 */
	public TextView tvInternet;
	/**
	 * Holds the speech recognizer's result list for the email field; confirming the spoken value
	 * sets it back to null.
	 */
	private ArrayList<String> customerEmail = null;
	/**
	 * Set in onCreate and cleared on submit and in onStop. Timer tasks and onUserLeaveHint press
	 * the submit button only while it is non-null, so a task that fires after the screen is done
	 * has no effect.
	 */
	public static ReceiptActivity receiptActivity = null;
	public TextView tvRating;
	private RatingBar ratingBar;
	private EditText etEmailAddress, etCellNumber;
	public Button btnSubmit;
	/**
	 * Counts Done presses in accessibility mode. Both input fields share this counter, so one
	 * press in the email field and one in the phone field together reach two.
	 */
	private int keypadDoneBtnCounter;
	private InputMethodManager inputMethodManager;
	/**
	 * Each java.util.Timer runs its tasks on its own background thread, which is why every task
	 * below hops to the UI thread with runOnUiThread before touching views.
	 */
	private Timer audioMsgForEmailTimer = new Timer();
	private TimerTask audioMsgForEmailTimerTask;
	/**
	 * Drives the automatic submit; it holds at most one live task, because every reschedule first
	 * cancels the previous one.
	 */
	private Timer autoSendReceiptTimer = new Timer();
	private TimerTask autoSendReceiptTimerTask;
	private String confirmationNumber;
	/**
	 * Static and shared: it starts as the rating bar's progress, and onRatingChanged then replaces
	 * it with the float as text, for example "4.0", which sendTripRating sends as ServiceQuality.
	 */
	public static String tripRating = "0";
	/**
	 * Only used to dismiss the amount-paid dialog a few seconds after createAlertDialog shows it.
	 */
	private Timer TransactionScheduler = new Timer();
	private TimerTask TransactionTimerTask;
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_receipt);
			// Must run first: every view field used below, and in clickListener, is still null
			// until findViewById fills it here.
			initializeUXVariable();
			receiptActivity = ReceiptActivity.this;
			StaticDeclarations.IS_TRIP_DETAIL_FRAGMENT_VISIBLE = false;

			// Labels and spoken text throughout the class read from this shared context, so it is
			// created from the saved language when nothing set it earlier.
			if (StaticDeclarations.APP_LANGUAGE_CONTEXT == null) {
				StaticDeclarations.APP_LANGUAGE_CONTEXT = ChangeLanguageHelper.setLocale(ReceiptActivity.this, AppSharedPreferences.getLanguage(ReceiptActivity.this));
			}

			// Prepares the main screen behind this one by switching it to the home fragment and
			// adjusting its flags; onStop sets isRatingRequiredBasedOnSettings back to true.
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().showFragment(HomeFragment.TAG);
				MainActivity.getInstance().showFastenSeatBelt = true;
				MainActivity.getInstance().isRatingRequiredBasedOnSettings = false;
				MainActivity.getInstance().isSignatureRequiredBasedOnSettings = true;
			}

			BackSeatStatus.statusMsg = "Receipt/Rating screen";

			if (StaticDeclarations.CompanyAndVehicleInWelcomeMessage) {
				// An empty company name is replaced by a fixed literal, so the sentence never has
				// a blank before "vehicle".
				StaticFunctions.normalTextToSpeech("Thank you for riding with " + (AppSharedPreferences.getCompanyName(ReceiptActivity.this).isEmpty() ? "taxiusSdk21" : AppSharedPreferences.getCompanyName(ReceiptActivity.this)) + " vehicle " + AppSharedPreferences.getVehicleNo(ReceiptActivity.this));
			}

//set Activity Handler
			Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(ReceiptActivity.this));

			// Set when the app was restarted by the crash handler; the reason from the extras is
			// shown in a long toast.
			if (getIntent().getBooleanExtra("crash", false)) {
				Toast.makeText(this, "App restarted after crash\n" + getIntent().getStringExtra("crashReason"), Toast.LENGTH_LONG).show();
			}

			Intent intent = getIntent();
			// The confirmation number is kept for sendTripRating and for the receipt request sent
			// through MainActivity.
			confirmationNumber = intent.getStringExtra("confirmationNumber");
			String totalFare = intent.getStringExtra("totalFare");
			String amountPaid = intent.getStringExtra("cardBalance");

			tvTotalVal.setText(StaticDeclarations.CURRENCY_SYMBOL + totalFare);

			// Restores earlier input kept in the static fields; onStop empties them, so after a
			// stop these set blank text. Setting the text fires the field watchers already
			// attached in initializeUXVariable.
			etEmailAddress.setText(StaticDeclarations.emailVal);
			etCellNumber.setText(StaticDeclarations.cellNumberVal);

			// Seeds the rating from the bar's starting progress, so a submit without any star
			// change still sends a value.
			tripRating = String.valueOf(ratingBar.getProgress());

			try {
				// Example: a cardBalance extra of "2.5" becomes "Amount Paid: " followed by the
				// currency symbol and "2.50". A missing or non-numeric extra ends in the catch
				// below, which logs the message and shows it as a toast.
				if (!amountPaid.isEmpty()) {
					Double amtPaid = Double.parseDouble(amountPaid);
					String message = "Amount Paid: " + String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, amtPaid);
					createAlertDialog(ReceiptActivity.this, "Transaction Result", message);
				}
			} catch (Exception ex) {
				String message = "[Exception in ReceiptActivity:onCreate] \n[" + ex.getMessage() + "]";
				StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
				StaticFunctions.showToast(message, Toast.LENGTH_LONG);
			}

			clickListener();

			// Restoring text above can already have scheduled a task through the watchers;
			// cancelling it here leaves only the one created below. A cancelled TimerTask cannot
			// be scheduled again, so a new instance is always built.
			if (autoSendReceiptTimerTask != null) {
				autoSendReceiptTimerTask.cancel();
				autoSendReceiptTimer.purge();
			}

			autoSendReceiptTimerTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(() -> {
						try {
							// Skips the press once the screen has been submitted or stopped, since
							// both clear receiptActivity.
							if (receiptActivity != null) {
								// In accessibility mode the submit button takes a long press.
								if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
									btnSubmit.performLongClick();
								} else {
									btnSubmit.performClick();
								}
							}
						} catch (Exception ex) {
							String message = "[Exception in ReceiptActivity:onCreate] \n[" + ex.getMessage() + "]";
							StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
						}
					});
				}
			};
			// 120000 ms is two minutes without typing, after which the receipt is submitted as if
			// the button were pressed.
			autoSendReceiptTimer.schedule(autoSendReceiptTimerTask, 120000L);

			// Registers the layout watcher that calls onVisibilityChanged, which shrinks or
			// restores the layout as the keypad opens and closes.
			setKeyboardVisibilityListener(ReceiptActivity.this);
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:onCreate] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		try {
			// Wraps the base context with the language helper, so resources loaded through this
			// activity use the chosen locale.
			super.attachBaseContext(ChangeLanguageHelper.onAttach(newBase));
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:attachBaseContext] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	/**
	 * Reloads every label from APP_LANGUAGE_CONTEXT; initializeUXVariable calls it before any text
	 * watcher is attached, so these setText calls start no timers.
	 */
	private void updateAppLanguage() {
		try {
			tvInternet.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_check_internet_stability));
			tvPaymentReceiptTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_successful));
			tvTotalLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_receipt_total_fare));
			tvRating.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.rate_this_ride));
			tvEmailAddressLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.email_receipt));
			etEmailAddress.setHint(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_receipt_btn_email_hint_msg));
			// The email text is also set to the hint string; onCreate replaces it right after with
			// the stored email value.
			etEmailAddress.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_receipt_btn_email_hint_msg));
			etPhoneNumberLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.text_receipt));
			btnSubmit.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.submit));
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:updateAppLanguage] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	/**
	 * this function initializes UI variables
	 */
	private void initializeUXVariable() {
		// Looks up views, attaches the editor, touch and text listeners, and, in accessibility
		// mode, schedules the spoken prompt for voice entry.
		try {
			tvPaymentReceiptTitle = (TextView) findViewById(R.id.tvPaymentReceiptTitle);
			llFareLayout = (LinearLayout) findViewById(R.id.llFareLayout);
			tvTotalLbl = (TextView) findViewById(R.id.tvReceiptTotalLbl);
			tvTotalVal = (TextView) findViewById(R.id.tvReceiptTotalVal);
			tvInternet = (TextView) findViewById(R.id.tvInternet);
			tvRating = (TextView) findViewById(R.id.tvRating);

			ratingBar = (RatingBar) findViewById(R.id.ratingBar);
			// Layer 2 of a RatingBar progress drawable is the filled-star layer, so only the
			// selected stars are tinted cyan.
			LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
			stars.getDrawable(2).setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);

			tvEmailAddressLbl = (TextView) findViewById(R.id.tvEmailAddressLbl);
			etEmailAddress = (EditText) findViewById(R.id.etEmailAddress);
			etPhoneNumberLbl = (TextView) findViewById(R.id.etPhoneNumberLbl);
			etCellNumber = (EditText) findViewById(R.id.etPhoneNumber);
			btnSubmit = (Button) findViewById(R.id.btnSubmit);
			rlEmailVoiceRecognition = findViewById(R.id.rlEmailVoiceRecognition);
			ImageView btnSpeakEmail = findViewById(R.id.btnSpeakEmail);

			inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE); // hide default keypad

			updateAppLanguage();

			// The phone mask set further down replaces this null transformation.
			etCellNumber.setTransformationMethod(null);
			ratingBar.setOnRatingBarChangeListener(ReceiptActivity.this);

			etEmailAddress.setOnClickListener(v -> reSizeGUI(true));
			// Reacts on finger lift and returns false, so the EditText still handles the touch
			// itself for focus and cursor placement.
			etEmailAddress.setOnTouchListener((view, event) -> {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					reSizeGUI(true);
				}
				return false;
			});
			etCellNumber.setOnClickListener(v -> reSizeGUI(true));
			etCellNumber.setOnTouchListener((view, event) -> {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					reSizeGUI(true);
				}
				return false;
			});

			// The && binds tighter than ||, so this matches an Enter key event or a Done action,
			// whether or not there is a key event.
			etEmailAddress.setOnEditorActionListener((textView, actionId, keyEvent) -> {
				if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
					// Outside accessibility mode one press restores the layout and hides the
					// keypad; returning false leaves the action unconsumed.
					if (!StaticDeclarations.IS_ACCESSIBILITY_MODE) {
						reSizeGUI(false);
						inputMethodManager.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);
						return false;
					} else {
						// In accessibility mode the first press only speaks a hint and is
						// consumed; the second press hides the keypad and resets the counter to
						// zero.
						++keypadDoneBtnCounter;
						if (keypadDoneBtnCounter == 2) {
							inputMethodManager.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);
							keypadDoneBtnCounter = 0;
							return false;
						} else {
							StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.press_again_to_close_keypad));
						}
					}
				}
				// Consumes the action in every case not handled above, including the first
				// accessibility press.
				return true;
			});

			// Same Enter/Done handling as the email field, sharing keypadDoneBtnCounter with it.
			etCellNumber.setOnEditorActionListener((textView, actionId, keyEvent) -> {
				if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
					if (!StaticDeclarations.IS_ACCESSIBILITY_MODE) {
						reSizeGUI(false);
						inputMethodManager.hideSoftInputFromWindow(etCellNumber.getWindowToken(), 0);
						return false;
					} else {
						++keypadDoneBtnCounter;
						if (keypadDoneBtnCounter == 2) {
							inputMethodManager.hideSoftInputFromWindow(etCellNumber.getWindowToken(), 0);
							keypadDoneBtnCounter = 0;
							return false;
						} else {
							StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.press_again_to_close_keypad));
						}
					}
				}
				return true;
			});

			if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
				// Adds watchers that pass each field's text changes to the shared text-to-speech
				// engine.
				etEmailAddress.addTextChangedListener(new CustomTextWatcher(etEmailAddress, StaticDeclarations.textToSpeech));
				etCellNumber.addTextChangedListener(new CustomTextWatcher(etCellNumber, StaticDeclarations.textToSpeech));

				// Drops any earlier prompt task before creating a new one, since a cancelled
				// TimerTask cannot be reused.
				if (audioMsgForEmailTimerTask != null) {
					audioMsgForEmailTimerTask.cancel();
					audioMsgForEmailTimer.purge();
				}

				audioMsgForEmailTimerTask = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(() -> {
							try {
								StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.receipt_activity_speak_email_phone));
								rlEmailVoiceRecognition.setVisibility(View.VISIBLE);
								// Tapping the overlay hides it and speaks a hint; onActivityResult
								// later puts a different listener on the same overlay.
								rlEmailVoiceRecognition.setOnClickListener(v -> {
									rlEmailVoiceRecognition.setVisibility(View.GONE);
									StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.receipt_activity_speak_email_phone_hint));
								});
							} catch (Exception ex) {
								String message = "[Exception in ReceiptActivity:initializeUXVariable] \n[" + ex.getMessage() + "]";
								StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
								StaticFunctions.showToast(message, Toast.LENGTH_LONG);
							}
						});
					}
				};
				// The spoken prompt and voice overlay appear 4000 ms, or four seconds, after
				// setup.
				audioMsgForEmailTimer.schedule(audioMsgForEmailTimerTask, 4000L);
			}

			btnSpeakEmail.setOnClickListener(v -> {
				StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.now_speak_email_or_phone_number));
				// Request code 100 is the one onActivityResult checks for speech results.
				promptSpeechInput(100);
			});

			// Both masks change only what is drawn; the Editable keeps the full text that submit
			// reads.
			etEmailAddress.setTransformationMethod(new ChangeEmailTransformation());
			etCellNumber.setTransformationMethod(new ChangePhoneTransformation());

			etEmailAddress.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						// Any keystroke cancels the pending auto-submit; afterTextChanged decides
						// whether to start a new one.
						if (autoSendReceiptTimerTask != null) {
							autoSendReceiptTimerTask.cancel();
							autoSendReceiptTimer.purge();
						}
					} catch (Exception ex) {
						String message = "[Exception in ReceiptActivity:initializeUXVariable:onTextChanged] \n[" + ex.getMessage() + "]";
						StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						// Only a non-empty field stores the value and restarts the two-minute
						// task, so clearing the field leaves no auto-submit pending.
						if (s.length() > 0) {
							StaticDeclarations.emailVal = s.toString();

							autoSendReceiptTimerTask = new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(() -> {
										try {
											if (receiptActivity != null) {
												// In accessibility mode the submit button takes a long press.
												if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
													btnSubmit.performLongClick();
												} else {
													btnSubmit.performClick();
												}
											}
										} catch (Exception ex) {
											String message = "[Exception in ReceiptActivity:initializeUXVariable:afterTextChanged] \n[" + ex.getMessage() + "]";
											StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
										}
									});
								}
							};
							autoSendReceiptTimer.schedule(autoSendReceiptTimerTask, 120000L);
						}
					} catch (Exception ex) {
						String message = "[Exception in ReceiptActivity:etEmailAddress.afterTextChanged] \n[" + ex.getMessage() + "]";
						StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
					}
				}
			});

			// None of these overrides call super, so the phone number watcher's own formatting
			// never runs; the dashes come from afterTextChanged below.
			etCellNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
				private boolean backspacingFlag = false;
				private boolean editedFlag = false;
				private int cursorComplement;

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Distance of the cursor from the end of the text. Example: the cursor at the
					// end of "5551" gives 4 - 4 = 0, so after reformatting the cursor goes back to
					// the end.
					cursorComplement = s.length() - etCellNumber.getSelectionStart();
					// Replacing more characters than are inserted means a deletion; deletions are
					// not reformatted, so the user can backspace through dashes.
					if (count > after) {
						backspacingFlag = true;
					} else {
						backspacingFlag = false;
					}
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						if (autoSendReceiptTimerTask != null) {
							autoSendReceiptTimerTask.cancel();
							autoSendReceiptTimer.purge();
						}
					} catch (Exception ex) {
						String message = "[Exception in ReceiptActivity:etCellNumber.onTextChanged] \n[" + ex.getMessage() + "]";
						StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						// Strips everything but digits, so the dashes added earlier never pile up.
						String phone = s.toString().replaceAll("[^\\d]", "");

						// The setText calls below re-enter this watcher; editedFlag makes that
						// nested call only reset the flag instead of formatting and scheduling
						// again.
						if (!editedFlag) {
							// Example: digits "5551234" (7 digits) become "555-123-4"; the third
							// group holds every digit from position 6 on.
							if (phone.length() >= 6 && !backspacingFlag) {
								editedFlag = true;
								String ans = phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6);
								etCellNumber.setText(ans);
								etCellNumber.setSelection(etCellNumber.getText().length() - cursorComplement);
							} else if (phone.length() >= 3 && !backspacingFlag) {
								editedFlag = true;
								String ans = phone.substring(0, 3) + "-" + phone.substring(3);
								etCellNumber.setText(ans);
								etCellNumber.setSelection(etCellNumber.getText().length() - cursorComplement);
							}

							// Runs in the outer call only; a non-empty field stores the text and
							// restarts the two-minute auto-submit, which onTextChanged cancelled.
							try {
								if (s.length() > 0) {
									StaticDeclarations.cellNumberVal = s.toString();

									autoSendReceiptTimerTask = new TimerTask() {
										@Override
										public void run() {
											runOnUiThread(() -> {
												try {
													if (receiptActivity != null) {
														// In accessibility mode the submit button takes a long press.
														if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
															btnSubmit.performLongClick();
														} else {
															btnSubmit.performClick();
														}
													}
												} catch (Exception ex) {
													String message = "[Exception in ReceiptActivity:etCellNumber.addTextChangedListener] \n[" + ex.getMessage() + "]";
													StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
												}
											});
										}
									};
									autoSendReceiptTimer.schedule(autoSendReceiptTimerTask, 120000L);
								}
							} catch (Exception ex) {
								String message = "[Exception in ReceiptActivity:etCellNumber.addTextChangedListener] \n[" + ex.getMessage() + "]";
								StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
							}
						} else {
							// Marks the nested call from setText as done, so the next real edit is
							// formatted again.
							editedFlag = false;
						}
					} catch (Exception ex) {
						String message = "[Exception in ReceiptActivity:etCellNumber.addTextChangedListener] \n[" + ex.getMessage() + "]";
						StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
					}
				}
			});
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:initializeUXVariable] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	/**
	 * true hides the fare block and shrinks the title, label and button text to make room for the
	 * keypad. false only shows the fare block again; text sizes stay as last set.
	 */
	private void reSizeGUI(boolean status) {
		runOnUiThread(() -> {
			try {
				if (status) {
					llFareLayout.setVisibility(LinearLayout.GONE);
					tvPaymentReceiptTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._12ssp));
					tvEmailAddressLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._12ssp));
					etPhoneNumberLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._12ssp));
					btnSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._12ssp));
				} else {
					llFareLayout.setVisibility(LinearLayout.VISIBLE);
				}
			} catch (Exception ex) {
				String message = "[Exception in ReceiptActivity:reSizeGUI] \n[" + ex.getMessage() + "]";
				StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
			}
		});
	}

	/**
	 * Attach listener to buttons
	 */
	private void clickListener() {
		// The text views are clickable so that accessibility users can have their content spoken;
		// btnSubmit gets both a click and a long-click handler.
		try {
			tvPaymentReceiptTitle.setOnClickListener(this);
			tvTotalLbl.setOnClickListener(this);
			tvTotalVal.setOnClickListener(this);
			btnSubmit.setOnClickListener(this);
			btnSubmit.setOnLongClickListener(this);
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:clickListener] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Keeps the keypad hidden when the screen comes back; it opens only when a field is
			// touched.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			if (!StaticFunctions.isNetworkConnected(ReceiptActivity.this)) {
				tvInternet.setVisibility(TextView.VISIBLE);
			} else {
				tvInternet.setVisibility(TextView.GONE);
			}
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:onResume] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	/**
	 * onWindowFocusChanged
	 *
	 * @param hasFocus boolean
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try {
			super.onWindowFocusChanged(hasFocus);
			// While lock mode is on, every focus change reapplies MainActivity's full lock.
			if (StaticDeclarations.PUT_DEVICE_IN_LOCK_MODE && MainActivity.getInstance() != null) {
				MainActivity.getInstance().fullLockMode();
			}
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:onWindowFocusChanged] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
			Log.d("Backseat", message);
		}
	}

	/**
	 * on User Interaction
	 */
	@Override
	public void onUserInteraction() {
		try {
			// Reapplies the lock on any touch or key before normal handling continues.
			if (StaticDeclarations.PUT_DEVICE_IN_LOCK_MODE && MainActivity.getInstance() != null) {
				MainActivity.getInstance().fullLockMode();
			}
			super.onUserInteraction();
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:onUserInteraction] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}

	}

	/**
	 * onUserLeaveHint (home key Pressed)
	 */
	@Override
	protected void onUserLeaveHint() {
		try {
			// Pressing home counts as a submit, using the same click or long-click split as the
			// auto-submit timer.
			if (receiptActivity != null) {
				// In accessibility mode the submit button takes a long press.
				if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
					btnSubmit.performLongClick();
				} else {
					btnSubmit.performClick();
				}
			}

			// In lock mode, the task is pulled back to the front unless a file download is in
			// progress.
			if (StaticDeclarations.PUT_DEVICE_IN_LOCK_MODE && !BackSeatStatus.statusMsg.startsWith(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.downloadingFile))) {
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				if (am != null) {
					// Brings this task back to the foreground without counting it as a user
					// action.
					am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
				}
			}
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:onUserLeaveHint] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
			Log.d("Backseat", message);
		}
		// Sits outside the try, so the framework call always runs even if the submit or reorder
		// fails.
		super.onUserLeaveHint();
	}

	@Override
	protected void onStop() {
		try {
			if (MainActivity.getInstance() != null) {
				// Undoes the false set in onCreate, so rating is required again after this screen.
				MainActivity.getInstance().isRatingRequiredBasedOnSettings = true;
			}

			inputMethodManager.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);

			// Emptied so a later receipt screen does not restore this trip's email or phone
			// number.
			StaticDeclarations.emailVal = "";
			StaticDeclarations.cellNumberVal = "";
			etEmailAddress.setText(StaticDeclarations.emailVal);
			etCellNumber.setText(StaticDeclarations.cellNumberVal);

			// Clearing this stops any timer task still queued from pressing submit.
			receiptActivity = null;

			if (StaticDeclarations.IS_SWIPER_READY) {
				BackSeatStatus.statusMsg = "PIM Ready";
			}

			// Cancels both pending tasks; the timers themselves stay usable until onDestroy.
			if (autoSendReceiptTimerTask != null) {
				autoSendReceiptTimerTask.cancel();
				autoSendReceiptTimer.purge();
			}

			if (audioMsgForEmailTimerTask != null) {
				audioMsgForEmailTimerTask.cancel();
				audioMsgForEmailTimer.purge();
			}
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:onStop] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
		super.onStop();
	}

	/**
	 * The screen's three timers end with it.
	 */
	@Override
	protected void onDestroy() {
		// Timer.cancel ends each timer thread and drops any queued task; these timers cannot
		// schedule anything afterwards.
		audioMsgForEmailTimer.cancel();
		autoSendReceiptTimer.cancel();
		TransactionScheduler.cancel();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		try {
			// Restores the fare block and hides both keypads before the screen loses focus.
			reSizeGUI(false);

			inputMethodManager.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);
			inputMethodManager.hideSoftInputFromWindow(etCellNumber.getWindowToken(), 0);

			// When the saved system bar setting is false, the task is pushed back to the front as
			// soon as it pauses.
			if (!AppSharedPreferences.getSystemBarSettings(ReceiptActivity.this)) {
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				if (am != null) {
					am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
				}
			}
			super.onPause();
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:onPause] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	/**
	 * this function sends Trip rating to server
	 */
	private void sendTripRating() {
		try {
			// This activity is passed as the callback, so the reply arrives in
			// callbackResponseReceived.
			HttpVolleyRequests requests = new HttpVolleyRequests(this, ReceiptActivity.this);
			Map<String, String> params = new HashMap<>();
			params.put("ConfirmationNo", confirmationNumber);
			params.put("ServiceQuality", tripRating);
			// Request type 18 is the same value callbackResponseReceived handles by disabling the
			// rating bar.
			requests.postHttp(18, params, false, 100);
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:sendTripRating] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	/**
	 * View.OnClickListener interface implemented method.
	 *
	 * @param view View
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		try {
			switch (id) {
				case R.id.btnSubmit:
					// Outside accessibility mode the plain click submits; in accessibility mode
					// onLongClick does the same work instead.
					if (!StaticDeclarations.IS_ACCESSIBILITY_MODE) {
						reSizeGUI(false);
						inputMethodManager.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);

						StaticDeclarations.emailVal = etEmailAddress.getText().toString();
						// Keeps only '+' and digits, so "555-123-4567" is stored as "5551234567".
						StaticDeclarations.cellNumberVal = etCellNumber.getText().toString().replaceAll("[^+0-9]", "");

						// Stops the timer from pressing submit a second time after this manual
						// submit.
						if (autoSendReceiptTimerTask != null) {
							autoSendReceiptTimerTask.cancel();
							autoSendReceiptTimer.purge();
						}

						if (!tripRating.isEmpty()) {
							sendTripRating();
						}

						// The values stored above are set before this call asks MainActivity to
						// send the receipt for this confirmation number.
						if (MainActivity.getInstance() != null) {
							MainActivity.getInstance().sendEmailText(false, confirmationNumber);
						}

						// Cleared before finish so any pending press from a timer is ignored.
						receiptActivity = null;

						if (StaticDeclarations.IS_SWIPER_READY) {
							BackSeatStatus.statusMsg = "PIM Ready";
						}
						finish();
					}
					break;

				case R.id.tvPaymentReceiptTitle:
					// Speaks the tapped label's text for accessibility users.
					StaticFunctions.accessibilityTextToSpeech(tvPaymentReceiptTitle.getText().toString());
					break;
				case R.id.tvReceiptTotalLbl:
					StaticFunctions.accessibilityTextToSpeech(tvTotalLbl.getText().toString());
					break;
				case R.id.tvReceiptTotalVal:
					// Prefixes the spoken total with a localized phrase, because the view shows
					// only the symbol and the amount.
					StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_total_value) + tvTotalVal.getText().toString());
					break;
			}
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:onClick] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	/**
	 * View.OnLongClickListener interface implemented method.
	 *
	 * @param view View
	 * @return boolean
	 */
	@Override
	public boolean onLongClick(View view) {
		int id = view.getId();

		switch (id) {
			case R.id.btnSubmit:
				try {
					// Mirrors the click path step by step, but runs only in accessibility mode.
					if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
						reSizeGUI(false);
						inputMethodManager.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);

						StaticDeclarations.emailVal = etEmailAddress.getText().toString();
						StaticDeclarations.cellNumberVal = etCellNumber.getText().toString().replaceAll("[^+0-9]", "");

						if (autoSendReceiptTimerTask != null) {
							autoSendReceiptTimerTask.cancel();
							autoSendReceiptTimer.purge();
						}

						if (!tripRating.isEmpty()) {
							sendTripRating();
						}

						if (MainActivity.getInstance() != null) {
							MainActivity.getInstance().sendEmailText(false, confirmationNumber);
						}

						receiptActivity = null;

						if (StaticDeclarations.IS_SWIPER_READY) {
							BackSeatStatus.statusMsg = "PIM Ready";
						}
						finish();
					}
				} catch (Exception ex) {
					String message = "[Exception in ReceiptActivity:onLongClick:btnSubmit] \n[" + ex.getMessage() + "]";
					StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
					StaticFunctions.showToast(message, Toast.LENGTH_LONG);
				}
		}
		// Returns true for any view, so a long press is never also delivered as a click.
		return true;
	}

	@Override
	public void onBackPressed() {
	}

	/**
	 * CallbackResponseListener Interface implemented method
	 *
	 * @param requestType int
	 * @param jsonObject  JSONObject
	 * @param status      int
	 */
	@Override
	public void callbackResponseReceived(int requestType, JSONObject jsonObject, int status) {
		if (requestType == 14) {
			try {
				// Type 14: success requires a positive status and a JSON body; the success message
				// is both spoken and shown.
				if (status > 0 && jsonObject != null) {
					StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.receipt_sent_by_email_sms));
					StaticFunctions.showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.receipt_sent_by_email_sms), Toast.LENGTH_SHORT);
				} else {
					// On failure the raw JSON is shown, or a fixed message when there is no body.
					StaticFunctions.showToast((jsonObject != null ? jsonObject.toString() : "No JOSN response"), Toast.LENGTH_LONG);
				}
			} catch (Exception ex) {
				String message = "[Exception in ReceiptActivity:callbackResponseReceived:SEND_TRIP_EMAIL_TO_CUSTOMER] \n[" + ex.getMessage() + "]";
				StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
			}
		} else if (requestType == 18) {
			try {
				// Type 18 disables the rating bar whatever the status, so the rating cannot be
				// changed after a reply.
				ratingBar.setEnabled(false);
				if (status > 0 && jsonObject != null) {
					StaticFunctions.showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.rating_submitted), Toast.LENGTH_SHORT);
				}
			} catch (Exception ex) {
				String message = "[Exception in ReceiptActivity:callbackResponseReceived:SDUpdateDriverRating] \n[" + ex.getMessage() + "]";
				StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
			}
		}
	}

	/**
	 * This function is used get data from voice search.
	 *
	 * @param requestCode int
	 * @param resultCode  int
	 * @param data        Intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {
				// 100 is the request code that promptSpeechInput uses for email entry.
				case 100:
					if (data != null) {
						try {
							customerEmail = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
							// Spaces are removed from the top recognition result, so "5 5 5 1 2 3
							// 4" becomes "5551234". Without a result the user is asked again.
							String spokenEmail = customerEmail != null && !customerEmail.isEmpty() ? customerEmail.get(0).replace(" ", "") : null;
							if (spokenEmail != null) {
								StaticFunctions.accessibilityTextToSpeech(spokenEmail + ", is email you spoke, if agree click on right of screen, otherwise click on center of screen and, speak again.");
								// Tapping the overlay accepts the spoken value. Setting the text
								// fires the email watcher, which stores it and restarts the
								// two-minute auto-submit.
								rlEmailVoiceRecognition.setOnClickListener(v -> {
									etEmailAddress.setText(spokenEmail);
									rlEmailVoiceRecognition.setVisibility(View.GONE);
									customerEmail = null;
								});
							} else {
								// With no usable result, the prompt is spoken again, the overlay
								// is shown and recognition restarts.
								StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.receipt_activity_speak_email_phone));
								rlEmailVoiceRecognition.setVisibility(View.VISIBLE);
								promptSpeechInput(100);
							}
						} catch (Exception ex) {
							String message = "[Exception in ReceiptActivity:onActivityResult:REQ_CODE_SPEECH_INPUT] \n[" + ex.getMessage() + "]";
							StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
						}
					}
					break;
			}

		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:onActivityResult] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	/**
	 * Shows the speech input dialog
	 */
	public void promptSpeechInput(int requestCode) {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// Free-form model in the device's default locale, so addresses and digit strings are
			// not forced into a narrow grammar.
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.speech_prompt_email));
			try {
				startActivityForResult(intent, requestCode);
			} catch (ActivityNotFoundException a) {
				// Shown when no activity on the device handles speech recognition.
				StaticFunctions.showToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.speech_not_supported), Toast.LENGTH_SHORT);
			}
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:promptSpeechInput] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		try {
			// Stores the float as text, for example "3.5", which is the value sendTripRating
			// sends.
			tripRating = String.valueOf(rating);
			// The cast truncates, so 3.5 is announced as "3 stars are selected".
			StaticFunctions.accessibilityTextToSpeech((int) rating + " stars are selected");
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:onRatingChanged] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	/**
	 * Masks the email for display while keeping its shape readable: the first character, the '@',
	 * the character after it, every '.', and everything from the last dot on when that dot follows
	 * the last '@'.
	 */
	private class ChangeEmailTransformation extends PasswordTransformationMethod {
		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			return new PasswordCharSequence(source);
		}

		private class PasswordCharSequence implements CharSequence {
			private CharSequence mSource;

			public PasswordCharSequence(CharSequence source) {
				mSource = source;
			}

			public char charAt(int index) {
				if (index == 0) {
					return mSource.charAt(index);
				} else if (index == mSource.toString().indexOf("@") || index == mSource.toString().indexOf('@') + 1) {
					return mSource.charAt(index);
				} else if (index == mSource.toString().indexOf(".") || mSource.charAt(index) == '.') {
					return mSource.charAt(index);
				} else if (mSource.toString().contains("@") && mSource.toString().contains(".")) {
					// If the last dot comes before the last '@', as in "a.b@cd", every remaining
					// character is masked.
					if (mSource.toString().lastIndexOf(".") > mSource.toString().lastIndexOf("@")) {
						return index >= mSource.toString().lastIndexOf(".") ? mSource.charAt(index) : '*';
					} else {
						return '*';
					}
				} else {
					return '*';
				}
			}

			public int length() {
				// Same length as the source, so cursor and selection positions still match the
				// real text.
				return mSource.length();
			}

			public CharSequence subSequence(int start, int end) {
				// Returns a plain slice of the source, without the mask.
				return mSource.subSequence(start, end);
			}
		}
	}

	/**
	 * Masks the phone number for display, showing only its dash positions and last two characters.
	 */
	private class ChangePhoneTransformation extends PasswordTransformationMethod {
		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			return new PasswordCharSequence(source);
		}

		private class PasswordCharSequence implements CharSequence {
			private CharSequence mSource;

			public PasswordCharSequence(CharSequence source) {
				mSource = source;
			}

			public char charAt(int index) {
				// Positions 3 and 7 always draw '-', the last two characters draw as typed, and
				// all others draw '*'. Example: "555-123-4567" displays as "***-***-**67", and
				// "555-1" as "***-1".
				return (index == 3 || index == 7) ? '-' : ((index == mSource.length() - 1 || index == mSource.length() - 2) ? mSource.charAt(index) : '*');
			}

			public int length() {
				return mSource.length();
			}

			public CharSequence subSequence(int start, int end) {
				return mSource.subSequence(start, end);
			}
		}
	}

	/**
	 * Function is used to reset GUI when soft keypads pops up.
	 *
	 * @param onKeyboardVisibilityListener OnKeyboardVisibilityListener
	 */
	private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
		// Watches the first child of the content view; a layout pass that changes the visible
		// window height is treated as the keypad opening or closing.
		final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private final int defaultKeyboardHeightDP = 100;
			// The threshold is 100 + 48 = 148 dp, above the height of ordinary system bars.
			private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + 48;
			private final Rect rect = new Rect();
			private boolean alreadyOpen;

			@Override
			public void onGlobalLayout() {
				try {
					// Example: at density 2 the threshold is 296 px. A root height of 1280 with a
					// visible frame of 700 gives a difference of 580, so the keypad is counted as
					// shown.
					int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
					parentView.getWindowVisibleDisplayFrame(rect);
					int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
					boolean isShown = heightDiff >= estimatedKeyboardHeight;

					// Layout passes happen often; only a change from closed to open, or back,
					// reaches the listener.
					if (isShown == alreadyOpen) {
						Log.i("Keyboard state", "Ignoring global layout change...");
						return;
					}
					alreadyOpen = isShown;
					onKeyboardVisibilityListener.onVisibilityChanged(isShown);
				} catch (Exception ex) {
					String message = "[Exception in ReceiptActivity:onGlobalLayout] \n[" + ex.getMessage() + "]";
					StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
				}
			}
		});
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		try {
			// Shrinks the layout while the keypad is visible and shows the fare block again when
			// it closes.
			reSizeGUI(visible);
		} catch (Exception ex) {
			String message = "[Exception in ReceiptActivity:onVisibilityChanged] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", message + "\n");
		}
	}

	/**
	 * this function is to create alert dialog.
	 */
	public void createAlertDialog(final Activity activity, final String title, final String message) {
		// Builds and shows the dialog on the UI thread, then schedules its dismissal; the OK
		// button speaks the message before closing.
		try {
			runOnUiThread(() -> {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setIcon(R.drawable.alert);
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setMessage(message);

				alertDialogBuilder.setPositiveButton(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.okay), (dialog, id) -> {
					StaticFunctions.normalTextToSpeech(message);
					dialog.dismiss();
				});

				alertDialog = alertDialogBuilder.create();
				alertDialog.show();

				// Drops any earlier dismissal, so only the newest dialog has one scheduled.
				if (TransactionTimerTask != null) {
					TransactionTimerTask.cancel();
					TransactionScheduler.purge();
				}

				TransactionTimerTask = new TimerTask() {
					@Override
					public void run() {
						alertDialog.dismiss();
					}
				};
				// Dismisses the dialog 5000 ms, or five seconds, after it appears if OK was not
				// pressed first.
				TransactionScheduler.schedule(TransactionTimerTask, 5000L);
			});
		} catch (Exception ex) {
			String msg = "[Exception in ReceiptActivity:createAlertDialog] \n[" + ex.getMessage() + "]";
			StaticFunctions.WriteinLogFile("ReceiptActivity", msg + "\n");
			StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
		}
	}
}
