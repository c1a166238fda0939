/*
 * Runs the passenger's payment screen for a trip: the tip tiles and tip keypad, the choice between
 * cash, credit card, prepaid card and a split card amount, and the card sale and its result. The
 * money state is shared through static fields on StaticDeclarations, chiefly TOTAL_FARE,
 * PAID_AMOUNT, DUE_AMOUNT, AMOUNT_TO_CHARGE and TIP, and setPaymentAmount derives the balance from
 * them and writes it here and into the trip detail fragment. onResume picks the signature, tip or
 * payment view. Tip choices and payment tiles flow through guiEvents into showPaymentSelection or
 * payWithCard, which schedules the swiper call on a Handler. swiperResponse then folds the result
 * into the totals, reports to the front seat through JSON Messages on MainActivity's messenger,
 * and opens the signature or receipt screen.
 */
package ralleren.bsd.backseat.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ralleren.bsd.backseat.Backseat;
import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.CreditCardType;
import ralleren.bsd.backseat.classes.TLV;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.classes.Utils;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.CardType;
import ralleren.bsd.backseat.common.POSEntryMode;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements both the click and long-click listener interfaces so the fragment itself receives the
 * taps and long presses on the views it registers. Both go to guiEvents with opposite onClick
 * flags.
 */
public class TripPaymentFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * TAG is both the log tag and the key compared, ignoring case, with
     * StaticDeclarations.fragmentInView. onResume and the failed-sale path of swiperResponse act
     * only while that key matches, so changing this text changes when the fragment treats itself
     * as the visible screen.
     */
    public static String TAG = "Select payment method";
    public Dialog pclCardResponseDialog;
    /**
     * Holds the sale-response dialog so a new call to ingenicoResponseDialog can dismiss one still
     * showing. The dialog's OK button sets it back to null.
     */
    public Dialog cardResponseDialog;
    /**
     * The change-payment-method button sets this just before it calls showPaymentSelection, so
     * that pass skips the spoken select-payment-method prompt. showPaymentSelection clears it only
     * in the branch where it would otherwise speak, so it stays set when another branch runs.
     */
    private boolean isAutoClickPaymentMethodCall = false;
    /**
     * isAutoPostAuthRequest lets showPaymentSelection click the credit card tile by itself for a
     * trip with pay status "1" and a cached transaction id. isAutoPrePaidCardRequest is public and
     * armed from outside this class. showPaymentSelection consumes it the next time it shows the
     * prepaid tile.
     */
    public boolean isAutoPostAuthRequest = true, isAutoPrePaidCardRequest = false;
    /**
     * Points at the amount field of the split-payment dialog. showPostSplitPaymentDialog rebinds
     * it each time it builds the dialog.
     */
    public EditText etAmountToCharge;
    /**
     * surchargeAmount is the surcharge, in currency units, for the amount being charged.
     * paidSurcharge adds up the surcharges of the trip's successful card charges and is excluded
     * from the paid amount in the balance.
     */
    private float surchargeAmount = 0;
    public float paidSurcharge = 0;
    /**
     * Each runnable is kept in a field so the matching handler's removeCallbacks can drop a
     * pending post before a new one is scheduled. payWithCard and postAuthRequest both reassign
     * these, including to themselves for a delayed retry.
     */
    private Runnable payWithCardRunnable, postAuthRequestRunnable;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs the
     * fragment, so the delayed runnables run on that thread.
     */
    private final Handler payWithCardHandler = new Handler(), postAuthRequestHandler = new Handler();
    /**
     * The charge amount plus surcharge. setPaymentAmount sets it, and it is shown in parentheses
     * on the credit amount view and on the swipe overlay.
     */
    private double calculatedFare = 0;
    /**
     * The timer task presses the OK button of the sale-response dialog after 60 seconds. Timer
     * runs its tasks on its own background thread, which is why the task hands the click to the UI
     * thread.
     */
    public TimerTask ingenicoResponseDialogTimerTask;
    public Timer ingenicoResponseDialogScheduler = new Timer();
    private ConstraintLayout clPaymentLayout;
    public RelativeLayout rlPaymentTypesLayout, rlCashLayout, rlTipLayout;
    public LinearLayout llCashButtonLayout, ivCreditCardLayout, ivPrepaidCardLayout;
    private TextView tvPaymentSelectionTitle, tvCashLbl,
            tvPrepaidCardLbl, tvCardLbl, tvTotalLbl2, tvDiscountTitle, tvOtherTip, tvCashTitle, tvTotalLbl1, tvCreditAmount;
    private TextView tvTotalVal1, tvTotalVal2, tvCashAmount;
    public Button btnPaymentType1, btnDone2, btnSplitPayment, btnOther, btnNoTip;
    private TextView tvBtnTip1, tvBtnTip2, tvBtnTip3, tvVoucher;
    private ImageView ivPrepaidCard;
    public Dialog tipDialog, postSplitPaymentDialog;
    private LinearLayout llBtnTip1, llBtnTip2, llBtnTip3, llBtnTipOther;
    public EditText etTipDialogVal;
    private Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnClear, btnEnter, btnDot, btnZero;
    private Button btnTip1, btnTip2, btnTip3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragmnet_trip_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // Binds views and listeners. An exception here is logged and shown as a toast, and any
            // field not yet bound stays null, so later methods that touch it end in their own
            // catch blocks.
            initializeUXVariables(view);
        } catch (Exception e) {
            String text = "[Exception in TripPaymentFragment:onViewCreated] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
            StaticFunctions.showToast(text, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the labels from APP_LANGUAGE_CONTEXT each time the fragment resumes, so the
        // text follows a language chosen while the fragment was in the background.
        updateAppLanguage();
        if (getActivity() != null) {
            // The resume work below runs only while fragmentInView names this fragment. Otherwise
            // onResume only refreshes the language.
            if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                if (getActivity() != null) {
                    if (((MainActivity) getActivity()).tripdetailFragment != null) {
                        if (((MainActivity) getActivity()).tripdetailFragment.binding.rlTripDetailDriverLayout != null) {
                            ((MainActivity) getActivity()).tripdetailFragment.binding.rlTripDetailDriverLayout.setVisibility(View.GONE);
                        }
                        // Hides the driver section of the trip detail fragment, pins its trip
                        // summary below rlChangeLanguage at wrap-content size, and hides the card
                        // balance button, so the payment screen gets that space.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.rlChangeLanguage);
                        ((MainActivity) getActivity()).tripdetailFragment.binding.rltripSummary.setLayoutParams(layoutParams);
                        if (((MainActivity) getActivity()).tripdetailFragment.binding.btnCheckCardBalance != null) {
                            ((MainActivity) getActivity()).tripdetailFragment.binding.btnCheckCardBalance.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // The loud speaker is turned on when no wired headset is plugged in, or when the
                // swiper is ready and no battery check is running.
                if (!StaticDeclarations.audioManager.isWiredHeadsetOn() || (StaticDeclarations.IS_SWIPER_READY && !StaticDeclarations.isBatteryCheckCall)) {
                    StaticFunctions.setLoudSpeaker(true);
                }
                try {
                    // While the signature or receipt activity is open, its static reference is set
                    // and resume stops here. Returning from those screens therefore does not
                    // restart the tip or payment flow beneath them.
                    if (CaptureSignature.captureSignatureActivity != null || ReceiptActivity.receiptActivity != null) {
                        return;
                    }
                    StaticDeclarations.GLOBAL_CONTEXT = getActivity();
                    // Clearing isSessionRenewed sends the next sale on the default swiper branch
                    // of payWithCard to maintainIngenicoSession before any sale starts.
                    StaticDeclarations.isSessionRenewed = false;
                    // A fresh TripData is created when none exists, so the getters below have an
                    // object to read.
                    if (StaticDeclarations.tripData == null) {
                        StaticDeclarations.tripData = new TripData();
                    }
                    // TIP is restored from the trip's stored tip, so a tip chosen before the
                    // fragment was left is still charged.
                    StaticDeclarations.TIP = StaticDeclarations.tripData.getCurrentTip();
                    ((MainActivity) getActivity()).tripdetailFragment.updateTripDetail();
                    ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                    // The cash view is closed and the payment types reopened first. The branch
                    // below then decides what to hide.
                    rlCashLayout.setVisibility(View.GONE);
                    rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                    // The preset percentage strings must be on the tip buttons before calculateTip
                    // runs, because it parses the number before "%" from these button texts to
                    // price each tile.
                    btnTip1.setText(StaticDeclarations.tip1);
                    btnTip2.setText(StaticDeclarations.tip2);
                    btnTip3.setText(StaticDeclarations.tip3);
                    setPaymentAmount();
                    // For signature-first trips without ITC_DIM_ADDRESS, the balance is added to
                    // the amount paid (rounded to cents) and the amounts are recomputed before the
                    // signature screen opens. onResume runs on the main thread, so the second
                    // setPaymentAmount already sees the new PAID_AMOUNT.
                    if (AppConstants.ITC_DIM_ADDRESS == null && StaticDeclarations.tripData != null && StaticDeclarations.tripData.isSignatureRequired()) { //if signature is required
                        rlPaymentTypesLayout.setVisibility(View.GONE);
                        StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.PAID_AMOUNT + StaticDeclarations.DUE_AMOUNT));
                        setPaymentAmount();
                        showSignatureScreen();
                    } else if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.isTipApplicable()) {
                        // A trip that allows a tip goes through the tip screen first. That screen
                        // falls through to payment selection as soon as anything has been paid.
                        showTipORPaymentSelection();
                    } else {
                        // A trip with no tip goes straight to the payment choices.
                        showPaymentSelection();
                    }
                    // Once the payment view is chosen, the trip detail fragment hides its inquiry
                    // response and shows the paid and balance-due rows that setPaymentAmount
                    // fills.
                    if (((MainActivity) getActivity()).tripdetailFragment != null && ((MainActivity) getActivity()).tripdetailFragment.binding.tvTripDetailInquiryResponse != null) {
                        ((MainActivity) getActivity()).tripdetailFragment.binding.tvTripDetailInquiryResponse.setVisibility(View.GONE);
                        ((MainActivity) getActivity()).tripdetailFragment.binding.tvTripDetailAmountPaidLbl.setVisibility(View.VISIBLE);
                        ((MainActivity) getActivity()).tripdetailFragment.binding.tvTripDetailAmountPaidValue.setVisibility(View.VISIBLE);
                        ((MainActivity) getActivity()).tripdetailFragment.binding.tvTripDetailBalDueLbl.setVisibility(View.VISIBLE);
                        ((MainActivity) getActivity()).tripdetailFragment.binding.tvTripDetailBalDueValue.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    String text = "[Exception in TripPaymentFragment:onResume] \n" +
                            "[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                    StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                }
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends the completion of an earlier card authorization for the balance due and the tip. The
     * work is posted to the UI thread. With the swiper connected and ready, it shows a processing
     * indicator and sends the request 100 ms later. During a battery check it shows "please wait"
     * and calls itself again after 2 seconds. If the swiper is not connected or not ready,
     * MainActivity.ingenicoConnectionOrLoginIssue handles it.
     */
    public void postAuthRequest() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    if (getActivity() != null) {
                        if (StaticDeclarations.IS_SWIPER_CONNECTED && StaticDeclarations.IS_SWIPER_READY) {
                            if (!StaticDeclarations.isBatteryCheckCall) {
                                Log.v(TAG, "AUTH COMPLETE");
                                // The earlier loading indicator and any custom dialog are closed
                                // before the processing indicator opens, so only one shows.
                                StaticDeclarations.ingenicoSdk.onLoadingFinish();
                                StaticFunctions.finishCustomDialog();
                                StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.processing_auth_complete), true);
                                // Dropping any pending post first keeps repeated calls from
                                // queuing two completion requests.
                                postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);
                                postAuthRequestRunnable = () -> {
                                    postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);
                                    if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                                        StaticFunctions.setLoudSpeaker(false);
                                    }
                                    // The completion charges the current DUE_AMOUNT, and
                                    // AMOUNT_TO_CHARGE is overwritten to match, so a split amount
                                    // entered earlier is discarded here.
                                    StaticDeclarations.AMOUNT_TO_CHARGE = StaticDeclarations.DUE_AMOUNT;
                                    // Amounts go to the swiper as whole cents. Math.round is used
                                    // instead of a plain cast because in double arithmetic 1.15 *
                                    // 100 is 114.99999999999999; rounding gives 115 where the cast
                                    // would give 114.
                                    int amount = (int) Math.round(StaticDeclarations.AMOUNT_TO_CHARGE * 100);
                                    int tip = (int) Math.round(StaticDeclarations.TIP * 100);
                                    if (StaticDeclarations.ingenicoSdk != null) {
                                        StaticDeclarations.ingenicoSdk.processPostAuthTransaction(amount, tip);
                                        // The log shows the cent amount converted back to currency
                                        // units, so 2340 is written as 23.4.
                                        StaticFunctions.WriteinLogFile("SwiperTransactions", StaticDeclarations.tripData == null ? "" : "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Post-Auth request: " + (float) amount / 100 + "\n");
                                        Log.v(TAG, "auth complete request sent");
                                    } else {
                                        StaticFunctions.showToast("Implement post-Auth for new Swiper", Toast.LENGTH_LONG);
                                    }
                                };
                                // The 100 ms delay lets the loading indicator appear before the
                                // SDK call.
                                postAuthRequestHandler.postDelayed(postAuthRequestRunnable, 100);
                            } else {
                                postAuthRequestHandler.removeCallbacks(postAuthRequestRunnable);
                                // While a battery check holds the swiper, the whole method is
                                // retried every 2 seconds until the check has ended.
                                postAuthRequestRunnable = this::postAuthRequest;
                                StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_wait), true);
                                postAuthRequestHandler.postDelayed(postAuthRequestRunnable, 2000);
                            }
                            return;
                        }
                        ((MainActivity) getActivity()).ingenicoConnectionOrLoginIssue();
                    }
                } catch (Exception e) {
                    String text = "[Exception in TripPaymentFragment:postAuthRequest] \n" +
                            "[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                    StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Called from onResume when the trip allows tips, and posted through runOnUiThread. The tip
     * tiles appear only while PAID_AMOUNT is exactly 0.0, so a trip with a partial payment goes
     * straight to payment selection. In both cases calculateTip then reprices the tiles.
     */
    private void showTipORPaymentSelection() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    rlCashLayout.setVisibility(View.GONE);
                    if (StaticDeclarations.PAID_AMOUNT == 0.0) {
                        rlPaymentTypesLayout.setVisibility(View.GONE);
                        rlTipLayout.setVisibility(View.VISIBLE);
                        // The no-tip button stays hidden on this screen. A zero tip can still be
                        // entered in the keypad dialog, whose Enter button then reads skip.
                        btnNoTip.setVisibility(View.GONE);
                        BackSeatStatus.statusMsg = "Tip Selection Screen";
                        if (StaticDeclarations.tripData != null) {
                            // The tile whose percentage string equals the trip's stored tip state
                            // turns green. The tip state holds tip1, tip2 or tip3 for a preset,
                            // "Other" for a keypad tip, and "" after a zero tip, which leaves
                            // every tile yellow.
                            if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip1)) {
                                tipButtonDrawable(R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                            } else if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip2)) {
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow);
                            } else if (StaticDeclarations.tripData.getTipState().equals(StaticDeclarations.tip3)) {
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow);
                            } else if (StaticDeclarations.tripData.getTipState().equalsIgnoreCase("Other")) {
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green);
                            } else {
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                            }
                        }
                        // The spoken tip prompt is held back while the signature or receipt
                        // activity is in front.
                        if (ReceiptActivity.receiptActivity == null && CaptureSignature.captureSignatureActivity == null) {
                            StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_enter_tip_amount));
                        }
                    } else {
                        showPaymentSelection();
                    }
                    calculateTip();
                } catch (Exception e) {
                    String text = "[Exception in TripPaymentFragment:showTipORPaymentSelection] \n" +
                            "[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                    StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Chooses what the payment area shows from the trip's payment method, pay status, prepay
     * amount and card balance, and can start a payment by itself by calling performClick on a
     * tile. performClick goes through onClick, which passes !IS_ACCESSIBILITY_MODE, so these
     * automatic clicks start a payment only when accessibility mode is off. It is reached from
     * onResume, the tip screens, the keypad dialog, the Done and change-method buttons, and after
     * a partial card payment.
     */
    public void showPaymentSelection() {
        if (getActivity() != null) {
            try {
                // A voucher trip is one whose payment method contains "Voucher", or ends in "-V"
                // but not "R-V". For example "ABC-V" is a voucher and "ABR-V" is not. Such a trip
                // shows only the voucher notice, tells the front seat "Voucher" and cancels a card
                // read already in progress.
                if (StaticDeclarations.tripData != null && (StaticDeclarations.tripData.getPaymentMethod().contains("Voucher") || (StaticDeclarations.tripData.getPaymentMethod().endsWith("-V") && !StaticDeclarations.tripData.getPaymentMethod().endsWith("R-V")))) {
                    tvVoucher.setVisibility(View.VISIBLE);
                    sendPaymentMethodToFrontSeat("Voucher");
                    rlPaymentTypesLayout.setVisibility(View.GONE);
                    rlCashLayout.setVisibility(View.GONE);
                    if (StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                        ((MainActivity) getActivity()).cancelCreditCardInprogressTransaction();
                    }
                    ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                    rlTipLayout.setVisibility(View.GONE);
                    btnNoTip.setVisibility(View.GONE);
                } else {
                    tvVoucher.setVisibility(View.GONE);
                    // swiperResponse sets pay status "2" after a successful prepay sale, so such a
                    // trip leaves for the home fragment instead of offering payment again.
                    if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("2")) {
                        ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                    } else {
                        // A prepay sale charges the prepay amount plus the current tip. For
                        // example, prepay 30.00 with a tip of 4.50 sets AMOUNT_TO_CHARGE to 34.50.
                        // The credit tile is then clicked automatically unless a credit request is
                        // already open.
                        if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                            StaticDeclarations.AMOUNT_TO_CHARGE = StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.TIP;
                            setPaymentAmount();
                            if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST) {
                                ivCreditCardLayout.performClick();
                            }
                        }

                        // A trip with pay status "1" and a cached transaction id hides the prepaid
                        // tile. The credit tile is clicked automatically while
                        // isAutoPostAuthRequest is true and no credit request is open.
                        if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("1") && !StaticDeclarations.tripData.getCachedTransactionId().isEmpty()) {
                            ivPrepaidCardLayout.setVisibility(View.GONE);
                            if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST && isAutoPostAuthRequest) {
                                ivCreditCardLayout.performClick();
                            }
                        } else if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardBalance() > 0 && StaticDeclarations.PAID_AMOUNT == 0) {
                            if (!StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK.isEmpty()) {
                                Glide.with(this).load(StaticDeclarations.PREPAID_CARD_SALE_ICON_LINK).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivPrepaidCard);
                            } else {
                                ivPrepaidCard.setImageResource(R.drawable.prepaid);
                            }
                            ivPrepaidCardLayout.setVisibility(View.VISIBLE);
                            // The automatic prepaid charge runs once per arming of
                            // isAutoPrePaidCardRequest. The flag is cleared before the click, so
                            // re-entry from that click does not repeat it. The failure toast is
                            // shown only for an armed charge that cannot run.
                            if (StaticDeclarations.tripData.getFinalSaleResponse().isEmpty() && isAutoPrePaidCardRequest) {
                                isAutoPrePaidCardRequest = false;
                                ivPrepaidCardLayout.performClick();
                            } else if (isAutoPrePaidCardRequest) {
                                StaticFunctions.showToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.auto_perform_failed), Toast.LENGTH_LONG);
                            }
                        } else {
                            // Only a balance of exactly 0 hides the prepaid tile here. In other
                            // cases the tile keeps its current visibility.
                            if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardBalance() == 0) {
                                ivPrepaidCardLayout.setVisibility(View.GONE);
                            }
                            rlCashLayout.setVisibility(View.GONE);
                            BackSeatStatus.statusMsg = "Payment Selection";
                            // The spoken prompt is skipped once after the change-payment-method
                            // button, and the flag is cleared so the next pass speaks again.
                            if (!isAutoClickPaymentMethodCall) {
                                StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_select_payment_method));
                            } else {
                                isAutoClickPaymentMethodCall = false;
                            }
                        }
                        // Each non-voucher path that does not leave for the home fragment ends
                        // with the tip area hidden and the payment choices visible.
                        rlTipLayout.setVisibility(View.GONE);
                        btnNoTip.setVisibility(View.GONE);
                        rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                    }

                }
            } catch (Exception e) {
                String text = "[Exception in TripPaymentFragment:showPaymentSelection] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Prices the three preset tip tiles and the Other tile from one base amount. With a prepay
     * sale the base is the prepay amount plus the current extra. Otherwise it is the fare alone
     * when CalculateTipByFareOnly is set, or else the total without the current tip. Each tile
     * shows the base times its button percentage over 100, passed through
     * Utils.roundDownDecimalFormatter; a base of 42.50 at "20%" gives 8.50. guiEvents later parses
     * these tile texts to set TIP, so the tile text is what gets charged.
     */
    void calculateTip() {
        try {
            // A first preset of "0%" turns preset tips off. The buttons are relabeled 15%, 20% and
            // 25% so the tiles still show amounts, but all three tiles are disabled and made
            // unclickable, leaving only the Other tile.
            if (StaticDeclarations.tip1.equalsIgnoreCase("0%")) {
                btnTip1.setText("15%");
                btnTip2.setText("20%");
                btnTip3.setText("25%");

                llBtnTip1.setEnabled(false);
                llBtnTip1.setClickable(false);
                llBtnTip2.setEnabled(false);
                llBtnTip2.setClickable(false);
                llBtnTip3.setEnabled(false);
                llBtnTip3.setClickable(false);
            } else {
                llBtnTip1.setEnabled(true);
                llBtnTip2.setEnabled(true);
                llBtnTip3.setEnabled(true);
            }
            // Pricing runs only once the tile text views are bound.
            if (tvBtnTip1 != null && tvBtnTip2 != null && tvBtnTip3 != null && tvOtherTip != null) {
                // fare is the fare alone: FARE_UPDATE, read as 0.0 if it does not parse, minus
                // DISCOUNT. finalTotal takes the current TIP out of TOTAL_FARE, so a tip already
                // chosen does not raise the next one. Both are rounded to cents through a
                // US-locale format and parse, and a prepay sale replaces both with prepay plus
                // extra.
                double fare = Double.parseDouble(String.format(Locale.US, "%.2f", (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) ? StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.tripData.getCurrentExtra() : Utils.tryParseDouble(StaticDeclarations.FARE_UPDATE, 0.0) - (StaticDeclarations.DISCOUNT)));
                double finalTotal = Double.parseDouble(String.format(Locale.US, "%.2f", (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) ? StaticDeclarations.tripData.getPrePaySaleAmount() + StaticDeclarations.tripData.getCurrentExtra() : StaticDeclarations.TOTAL_FARE - StaticDeclarations.TIP));
                // The percentage is the text before "%" on the matching button, so "20%" yields
                // 20.
                tvBtnTip1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(((StaticDeclarations.CalculateTipByFareOnly ? fare : finalTotal) * Float.parseFloat(btnTip1.getText().toString().split("%")[0])) / 100)));
                tvBtnTip2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(((StaticDeclarations.CalculateTipByFareOnly ? fare : finalTotal) * Float.parseFloat(btnTip2.getText().toString().split("%")[0])) / 100)));
                tvBtnTip3.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(((StaticDeclarations.CalculateTipByFareOnly ? fare : finalTotal) * Float.parseFloat(btnTip3.getText().toString().split("%")[0])) / 100)));
                // The Other tile shows the current TIP only for a keypad tip. Otherwise it shows
                // "$$$" when the symbol is "$", or else the bare symbol.
                if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTipState().equalsIgnoreCase("Other")) {
                    tvOtherTip.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Utils.roundDownDecimalFormatter(StaticDeclarations.TIP)));
                } else if(StaticDeclarations.CURRENCY_SYMBOL.equals("$")) {
                        tvOtherTip.setText("$$$");
                }else {
                    tvOtherTip.setText(StaticDeclarations.CURRENCY_SYMBOL);
                }
            }
        } catch (Exception e) {
            String text = "[Exception in TripPaymentFragment:calculateTip] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
            StaticFunctions.showToast(text, Toast.LENGTH_LONG);
        }
    }

    /**
     * Sets the four tip tile backgrounds in the order tip1, tip2, tip3, Other. Callers pass the
     * green drawable for the chosen tile and yellow for the rest.
     */
    private void tipButtonDrawable(int tip1Background, int tip2Background, int tip3Background, int otherTipBackground) {
        if (getActivity() != null) {
            try {
                llBtnTip1.setBackground(ContextCompat.getDrawable(getActivity(), tip1Background));
                llBtnTip2.setBackground(ContextCompat.getDrawable(getActivity(), tip2Background));
                llBtnTip3.setBackground(ContextCompat.getDrawable(getActivity(), tip3Background));
                llBtnTipOther.setBackground(ContextCompat.getDrawable(getActivity(), otherTipBackground));
            } catch (Exception e) {
                String text = "[Exception in TripPaymentFragment:tipButtonDrawable] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onAttach(Context context) {
        try {
            // The cast assumes the host is MainActivity. Any other host throws ClassCastException,
            // which is caught and only logged.
            super.onAttach(context);
            ((MainActivity) context).changeAppLanguage();
        } catch (Exception e) {
            String errorMessage = "[Exception in TripPaymentFragment:onAttach] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", errorMessage + "\n");
        }
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
        } catch (Exception e) {
            String errorMessage = "[Exception in TripPaymentFragment:onDetach] \n" +
                    "[" + e + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", errorMessage + "\n");
            StaticFunctions.showToast(errorMessage, Toast.LENGTH_LONG);
        }
    }

    void updateAppLanguage() {
        try {
            // A non-null btnPaymentType1 shows that the views are bound. initializeUXVariables
            // binds them just before calling here, and onResume calls again later.
            if (btnPaymentType1 != null) {
                // Text comes from APP_LANGUAGE_CONTEXT resources rather than the fragment's own
                // context, so labels use whichever language context that field holds.
                tvPaymentSelectionTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.select_payment_method));
                tvCashLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_methods_cash));
                tvPrepaidCardLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_methods_prepaid_card));
                tvCardLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_methods_credit_card));
                tvTotalLbl2.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_receipt_total_fare));
                tvDiscountTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_enter_tip_amount));

                btnOther.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.other));
                btnNoTip.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.no_tip));
                btnPaymentType1.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.change_payment_method));

                tvCashTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_please_provide_cash_payment_to_your_driver));
                tvTotalLbl1.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_receipt_total_fare));
                btnDone2.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.done));
                tvVoucher.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_handover_voucher_to_driver));
                btnSplitPayment.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.split_credit_card_payment_with_friend));
                // The swipe overlay's cancel button lives on MainActivity and is relabeled here
                // too.
                if (getActivity() != null) {
                    if (((MainActivity) getActivity()).btnSwipeCancel != null) {
                        ((MainActivity) getActivity()).btnSwipeCancel.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.btn_cancel));
                    }
                }
            }
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "TripPaymentFragment:updateAppLanguage\n");
            StaticFunctions.showToast("TripPaymentFragment updateAppLanguage", Toast.LENGTH_LONG);
        }
    }

    /**
     * Binds view fields by id, then registers listeners and applies the language. Several fields
     * are named unlike their ids, and guiEvents switches on the ids. ivCreditCardLayout is
     * llCreditCardLayout, ivPrepaidCardLayout is llPrepaidCreditCardLayout, llBtnTipOther is
     * rlBtnTipOther and tvCashAmount is tvCashAMount.
     */
    private void initializeUXVariables(View view) {
        try {
            clPaymentLayout = view.findViewById(R.id.clPaymentLayout);
            rlPaymentTypesLayout = view.findViewById(R.id.rlPaymentTypesLayout);
            rlCashLayout = view.findViewById(R.id.rlCashLayout);
            rlTipLayout = view.findViewById(R.id.rlTipLayout);

            tvPaymentSelectionTitle = view.findViewById(R.id.tvPaymentSelectionTitle);
            tvCashLbl = view.findViewById(R.id.tvCashLbl);
            tvPrepaidCardLbl = view.findViewById(R.id.tvPrepaidCardLbl);
            tvCardLbl = view.findViewById(R.id.tvCardLbl);
            tvTotalLbl2 = view.findViewById(R.id.tvTotalLbl2);
            tvDiscountTitle = view.findViewById(R.id.tvDiscountTitle);

            btnOther = view.findViewById(R.id.btnOther);
            btnNoTip = view.findViewById(R.id.btnNoTip);

            llCashButtonLayout = view.findViewById(R.id.llCashButtonLayout);
            ivCreditCardLayout = view.findViewById(R.id.llCreditCardLayout);
            ivPrepaidCardLayout = view.findViewById(R.id.llPrepaidCreditCardLayout);
            ivPrepaidCard = view.findViewById(R.id.ivPrepaidCard);
            btnPaymentType1 = view.findViewById(R.id.btnPaymentType1);
            btnDone2 = view.findViewById(R.id.btnDone2);
            btnSplitPayment = view.findViewById(R.id.btnSplitPayment);

            tvCashTitle = view.findViewById(R.id.tvCashTitle);
            tvTotalLbl1 = view.findViewById(R.id.tvTotalLbl1);
            tvTotalVal1 = view.findViewById(R.id.tvTotalVal1);
            tvTotalVal2 = view.findViewById(R.id.tvTotalVal2);
            tvCashAmount = view.findViewById(R.id.tvCashAMount);
            tvCreditAmount = view.findViewById(R.id.tvCreditAmount);

            llBtnTip1 = view.findViewById(R.id.llBtnTip1);
            llBtnTip2 = view.findViewById(R.id.llbtnTip2);
            llBtnTip3 = view.findViewById(R.id.llBtnTip3);
            llBtnTipOther = view.findViewById(R.id.rlBtnTipOther);
            btnTip1 = view.findViewById(R.id.btnTip1);
            btnTip2 = view.findViewById(R.id.btnTip2);
            btnTip3 = view.findViewById(R.id.btnTip3);
            tvBtnTip1 = view.findViewById(R.id.tvBtnTip1);
            tvBtnTip2 = view.findViewById(R.id.tvBtnTip2);
            tvBtnTip3 = view.findViewById(R.id.tvBtnTip3);
            tvOtherTip = view.findViewById(R.id.tvOtherTip);
            tvVoucher = view.findViewById(R.id.tvVoucher);
            // Listeners are set only after every view above is bound, since clickListener
            // dereferences them.
            clickListener();
            updateAppLanguage();
        } catch (Exception e) {
            String text = "[Exception in TripPaymentFragment:initializeUXVariables] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
            StaticFunctions.showToast(text, Toast.LENGTH_LONG);
        }
    }

    /**
     * Registers this fragment for both clicks and long clicks on the payment tiles, buttons and
     * tip tiles. It also registers the container layouts and the voucher text, whose only action
     * in guiEvents is to close the language dialog.
     */
    private void clickListener() {
        try {
            clPaymentLayout.setOnClickListener(this);
            llCashButtonLayout.setOnClickListener(this);
            ivCreditCardLayout.setOnClickListener(this);
            ivPrepaidCardLayout.setOnClickListener(this);
            btnPaymentType1.setOnClickListener(this);
            btnDone2.setOnClickListener(this);
            btnSplitPayment.setOnClickListener(this);

            rlCashLayout.setOnClickListener(this);
            rlPaymentTypesLayout.setOnClickListener(this);
            tvVoucher.setOnClickListener(this);
            rlTipLayout.setOnClickListener(this);
            llBtnTip1.setOnClickListener(this);
            llBtnTip2.setOnClickListener(this);
            llBtnTip3.setOnClickListener(this);
            llBtnTipOther.setOnClickListener(this);

            clPaymentLayout.setOnLongClickListener(this);
            llCashButtonLayout.setOnLongClickListener(this);
            ivCreditCardLayout.setOnLongClickListener(this);
            ivPrepaidCardLayout.setOnLongClickListener(this);
            btnPaymentType1.setOnLongClickListener(this);
            btnDone2.setOnLongClickListener(this);
            btnSplitPayment.setOnLongClickListener(this);

            rlCashLayout.setOnLongClickListener(this);
            rlPaymentTypesLayout.setOnLongClickListener(this);
            tvVoucher.setOnLongClickListener(this);
            rlTipLayout.setOnLongClickListener(this);
            llBtnTip1.setOnLongClickListener(this);
            llBtnTip2.setOnLongClickListener(this);
            llBtnTip3.setOnLongClickListener(this);
            llBtnTipOther.setOnLongClickListener(this);
        } catch (Exception e) {
            String text = "[Exception in TripPaymentFragment:clickListener] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
            StaticFunctions.showToast(text, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Outside accessibility mode a tap acts and a long press speaks a hint. In
            // accessibility mode the roles swap, so a tap speaks and a long press acts.
            guiEvents(v, !StaticDeclarations.IS_ACCESSIBILITY_MODE);
        } catch (Exception e) {
            String text = "[Exception in TripPaymentFragment:onClick] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
            StaticFunctions.showToast(text, Toast.LENGTH_LONG);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press passes IS_ACCESSIBILITY_MODE unchanged, the opposite of what onClick
        // passes.
        guiEvents(v, StaticDeclarations.IS_ACCESSIBILITY_MODE);
        // Returning true consumes the long press, so the view's click does not also fire on
        // release.
        return true;
    }

    /**
     * Dispatches on view id for both listeners. With onClick true each case performs its action;
     * with false it speaks a hint through accessibilityTextToSpeech instead. The keypad ids belong
     * to the tip dialog, whose buttons showCustomTipDialog also registers to this fragment. Most
     * actions end by hiding the activity's language dialog.
     */
    private void guiEvents(View v, boolean onClick) {
        if (getActivity() != null) {
            try {
                switch (v.getId()) {
                    case R.id.llCashButtonLayout:
                        if (onClick) {
                            // A prepay sale trip cannot be paid in cash; the cash tile returns to
                            // the home fragment instead.
                            if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                                ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                            } else {
                                cashButtonClicked();
                                // selectedPaymentMethod is "Cash" at this point, set by
                                // cashButtonClicked just before.
                                sendPaymentMethodToFrontSeat(StaticDeclarations.selectedPaymentMethod);
                                // With a USB meter and no ITC_DIM_ADDRESS, the receipt opens at
                                // once with the confirmation number, or "-1" without a trip.
                                // Otherwise the front seat receives a completed cash payment for
                                // the full DUE_AMOUNT.
                                if (StaticDeclarations.bUSBMeter && AppConstants.ITC_DIM_ADDRESS == null) {
                                    String confirmationNumber = "";
                                    if (StaticDeclarations.tripData != null) {
                                        confirmationNumber = StaticDeclarations.tripData.getConfirmationNumber();
                                    } else {
                                        confirmationNumber = "-1";
                                    }
                                    showPaymentReceipt(confirmationNumber, "");
                                } else {
                                    sendPaymentProcessingToFrontSeat(false, true, 0, 0, StaticDeclarations.DUE_AMOUNT, "", StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(), "Cash", "0", "", "", "Cash Button Click: ");
                                }
                            }
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.cash_button_long_click_to_activate));
                        }
                        break;
                    case R.id.llCreditCardLayout:
                        if (onClick) {
                            // A new credit request starts when none is open, or when the swipe
                            // overlay has been closed. This lets a passenger retry after a swipe
                            // was cancelled.
                            if (!StaticDeclarations.IS_CREDIT_CARD_REQUEST || ((MainActivity) getActivity()).swipeOverlay.getVisibility() == View.GONE) {
                                // With the swiper not connected or not ready, only a "please wait"
                                // progress dialog is shown, and nothing else starts here.
                                if ((StaticDeclarations.IS_SWIPER_CONNECTED && StaticDeclarations.IS_SWIPER_READY)) {
                                    StaticFunctions.finishCustomDialog();
                                    rlPaymentTypesLayout.setVisibility(View.GONE);
                                    ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                                    // The cash layout is reused as the credit amount view, with
                                    // its title and label swapped.
                                    rlCashLayout.setVisibility(View.VISIBLE);
                                    tvCashTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.amount_to_pay_with_credit_card));
                                    tvTotalLbl1.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.dialog_charge_credit_amount_title));
                                    // val shows the amount without surcharge: AMOUNT_TO_CHARGE
                                    // when a split or prepay amount is set, and DUE_AMOUNT
                                    // otherwise. tvTotalVal1 shows calculatedFare, which includes
                                    // the surcharge. For example, 20.00 due at 3% shows 20.00 and
                                    // (20.60).
                                    String val = String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.AMOUNT_TO_CHARGE > 0.0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT);
                                    tvTotalVal1.setText("(" + StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", calculatedFare) + ")");
                                    tvTotalVal2.setText(val);
                                    // The two request flags exclude each other.
                                    // IS_CREDIT_CARD_REQUEST set here keeps a second tap from
                                    // starting another sale while the overlay is up.
                                    StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                                    StaticDeclarations.IS_CREDIT_CARD_REQUEST = true;
                                    // Clearing isSessionRenewed here sends the default swiper
                                    // branch of payWithCard to maintainIngenicoSession rather than
                                    // straight into a sale.
                                    StaticDeclarations.isSessionRenewed = false;
                                    StaticDeclarations.cardType = "Credit";
                                    StaticDeclarations.selectedPaymentMethod = "Credit";
                                    StaticFunctions.WriteinLogFile("PaymentType", "llCreditCardLayout:" + StaticDeclarations.selectedPaymentMethod + "\n");
                                    sendPaymentMethodToFrontSeat(StaticDeclarations.selectedPaymentMethod);
                                    BackSeatStatus.statusMsg = "Credit Card selected";
                                    payWithCard();
                                } else {
                                    StaticFunctions.showCustomProgress(getActivity(), StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_wait), true);
                                }
                            }
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.credit_debit_button_long_click_to_activate));
                        }
                        break;
                    case R.id.btnPaymentType1:
                        if (onClick) {
                            // Returns to the payment choices and drops a prepaid request.
                            // swiperResponse presses this button in code after a partial card
                            // payment, to show the choices for the remainder.
                            rlCashLayout.setVisibility(View.GONE);
                            StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                            ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                            isAutoClickPaymentMethodCall = true;
                            showPaymentSelection();
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_method_button_long_click_to_activate));
                        }
                        break;
                    case R.id.btnDone2:
                        if (onClick) {
                            showPaymentSelection();
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.done_button_long_click_to_activate));
                        }
                        break;
                    case R.id.llPrepaidCreditCardLayout:
                        if (onClick) {
                            // Same guard as the credit tile: a prepaid request restarts only when
                            // none is open or the swipe overlay has been closed.
                            if (!StaticDeclarations.IS_PREPAID_CARD_REQUEST || ((MainActivity) getActivity()).swipeOverlay.getVisibility() == View.GONE) {
                                rlCashLayout.setVisibility(View.GONE);
                                rlPaymentTypesLayout.setVisibility(View.VISIBLE);
                                rlTipLayout.setVisibility(View.GONE);
                                btnNoTip.setVisibility(View.GONE);
                                StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                                StaticDeclarations.IS_PREPAID_CARD_REQUEST = true;
                                StaticDeclarations.isSessionRenewed = false;
                                // The card type comes from the earlier successful balance inquiry,
                                // and that type is passed to
                                // MainActivity.decryptedTrackDataRequest to run the charge.
                                // selectedPaymentMethod is still "Credit". Unlike the credit tile,
                                // this path leaves the payment choices visible.
                                StaticDeclarations.cardType = StaticDeclarations.InquirySuccessCardType;
                                StaticDeclarations.selectedPaymentMethod = "Credit";
                                StaticFunctions.WriteinLogFile("PaymentType", "llPrepaidCreditCardLayout:" + StaticDeclarations.selectedPaymentMethod + "\n");
                                // The front seat receives the trip's own payment method string
                                // rather than "Credit".
                                sendPaymentMethodToFrontSeat(StaticDeclarations.tripData.getPaymentMethod());
                                BackSeatStatus.statusMsg = StaticDeclarations.InquirySuccessCardType + " used for initial swipe";
                                ((MainActivity) getActivity()).decryptedTrackDataRequest(StaticDeclarations.InquirySuccessCardType);
                            }
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.prepaid_ride_card_button_long_click_to_activate));
                        }
                        break;
                    case R.id.btnSplitPayment:
                        if (onClick) {
                            showPostSplitPaymentDialog();
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.split_payment_button_long_click_to_activate));
                        }
                        break;
                    // Taps on the background containers and the voucher text only close the
                    // language dialog. A long press does the same, since this case does not check
                    // onClick.
                    case R.id.rlCashLayout:
                    case R.id.rlPaymentTypesLayout:
                    case R.id.clPaymentLayout:
                    case R.id.rlTipLayout:
                    case R.id.tvVoucher:
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        }
                        break;
                    case R.id.llBtnTip1:
                        if (onClick) {
                            try {
                                StaticFunctions.WriteinLogFile("TipChanged", "Btn1 pressed from PIM\n");
                                tipButtonDrawable(R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow);
                                // The tile text is the symbol followed by an amount, as written by
                                // calculateTip. The symbol is cut off by its length and the rest
                                // is rounded to cents. "$8.50" scales to 850, and the cast to
                                // double before dividing by 100 makes the result 8.5 rather than
                                // an integer.
                                StaticDeclarations.TIP = (double) Math.round(Double.parseDouble(tvBtnTip1.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length())) * 100) / 100;
                                // The tip state stores the preset percentage string so
                                // showTipORPaymentSelection can highlight this tile again. The
                                // current tip is stored so onResume can restore TIP.
                                StaticDeclarations.tripData.setTipState(StaticDeclarations.tip1);
                                StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                StaticDeclarations.isUserSelectedTip = true;
                                // The front seat is told the new tip before the trip detail and
                                // payment amounts are refreshed.
                                sendTipUpdateToFrontSeat();
                                ((MainActivity) getActivity()).tripdetailFragment.updateTripDetail();
                                showPaymentSelection();
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                }
                            } catch (Exception e) {
                                String text = "[Exception in TripPaymentFragment:btnTip1] \n" +
                                        "[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip1 + StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip1_value));
                        }
                        break;
                    case R.id.llbtnTip2:
                        if (onClick) {
                            try {
                                StaticFunctions.WriteinLogFile("TipChanged", "Btn2 pressed from PIM\n");
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow, R.drawable.button_yellow);
                                // Same steps as the first tile, using the second tile's text and
                                // the tip2 preset.
                                StaticDeclarations.TIP = (double) Math.round(Double.parseDouble(tvBtnTip2.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length())) * 100) / 100;
                                StaticDeclarations.tripData.setTipState(StaticDeclarations.tip2);
                                StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                StaticDeclarations.isUserSelectedTip = true;
                                sendTipUpdateToFrontSeat();
                                ((MainActivity) getActivity()).tripdetailFragment.updateTripDetail();
                                showPaymentSelection();
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                }
                            } catch (Exception e) {
                                String text = "[Exception in TripPaymentFragment:btnTip2] \n" +
                                        "[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip2 + StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip1_value));
                        }
                        break;
                    case R.id.llBtnTip3:
                        if (onClick) {
                            try {
                                StaticFunctions.WriteinLogFile("TipChanged", "Btn3 pressed from PIM\n");
                                tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green, R.drawable.button_yellow);
                                // Same steps as the first tile, using the third tile's text and
                                // the tip3 preset.
                                StaticDeclarations.TIP = (double) Math.round(Double.parseDouble(tvBtnTip3.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length())) * 100) / 100;
                                StaticDeclarations.tripData.setTipState(StaticDeclarations.tip3);
                                StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                StaticDeclarations.isUserSelectedTip = true;
                                sendTipUpdateToFrontSeat();
                                ((MainActivity) getActivity()).tripdetailFragment.updateTripDetail();
                                showPaymentSelection();
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                }
                            } catch (Exception e) {
                                String text = "[Exception in TripPaymentFragment:btnTip3] \n" +
                                        "[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.tip3 + StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip1_value));
                        }
                        break;
                    case R.id.rlBtnTipOther:
                        if (onClick) {
                            // The Other tile turns green as soon as the dialog opens, before any
                            // amount is accepted.
                            tipButtonDrawable(R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_yellow, R.drawable.button_green);
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_dialog));
                            showCustomTipDialog();
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.other_button_long_click_to_edit_tip));
                        }
                        break;
                    case R.id.btnEnter:
                        if (onClick) {
                            try {
                                if (!etTipDialogVal.getText().toString().isEmpty()) {
                                    StaticFunctions.WriteinLogFile("TipChanged", "Manual Tip Change from PIM\n");
                                    // A text of length 1 holds only a one-character symbol, so TIP
                                    // keeps its earlier value for the checks below. "$12.00" gives
                                    // 12.0.
                                    if (etTipDialogVal.getText().toString().length() > 1) {

                                        StaticDeclarations.TIP = (double) Math.round(Double.parseDouble(etTipDialogVal.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length())) * 100) / 100;
                                    }
                                    if (StaticDeclarations.TIP > 0) { //Only a manual tip above 0 is validated against the allowed tip; otherwise the tip is cleared
                                        boolean isTipAllowed = true;
                                        // A percentage cap is taken of one of two bases, chosen by
                                        // CalculateTipByFareOnly. The first is the fare alone:
                                        // FARE_UPDATE minus DISCOUNT, with FARE_UPDATE read as 0.0
                                        // if it does not parse. The second is TOTAL_FARE less the
                                        // trip's current tip, the one TOTAL_FARE holds, not the
                                        // newly entered TIP. The cap is rounded to cents. With a
                                        // base of 40.00 and getMaxTip() of 25, the cap is 10.00
                                        // and 12.00 is refused. When the cap is not a percentage,
                                        // getMaxTip() is compared as a plain amount.
                                        if (StaticDeclarations.tripData.isMaxTipInPercentage()) {
                                            if (StaticDeclarations.TIP > Double.parseDouble(String.format(Locale.US, "%.2f", (((StaticDeclarations.CalculateTipByFareOnly ? (Utils.tryParseDouble(StaticDeclarations.FARE_UPDATE, 0.0) - (StaticDeclarations.DISCOUNT)) : (StaticDeclarations.TOTAL_FARE - StaticDeclarations.tripData.getCurrentTip())) * StaticDeclarations.tripData.getMaxTip()) / 100)))) {
                                                ((MainActivity) getActivity()).showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.entered_tip_amount_greater_than_allowed_tip) + StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", Double.parseDouble(String.format(Locale.US, "%.2f", (((StaticDeclarations.CalculateTipByFareOnly ? (Utils.tryParseDouble(StaticDeclarations.FARE_UPDATE, 0.0) - (StaticDeclarations.DISCOUNT)) : (StaticDeclarations.TOTAL_FARE - StaticDeclarations.tripData.getCurrentTip())) * StaticDeclarations.tripData.getMaxTip()) / 100)))), -1, true);
                                                isTipAllowed = false;
                                            }
                                        } else if (StaticDeclarations.TIP > StaticDeclarations.tripData.getMaxTip()) {
                                            ((MainActivity) getActivity()).showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.entered_tip_amount_greater_than_allowed_tip) + StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", StaticDeclarations.tripData.getMaxTip()), -1, true);
                                            isTipAllowed = false;
                                        }
                                        // A refused tip leaves the dialog open, nothing is sent
                                        // to the front seat, and TIP goes back to the trip's
                                        // current tip.
                                        if (isTipAllowed) {
                                            StaticDeclarations.tripData.setTipState("Other");
                                            StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                            StaticDeclarations.isUserSelectedTip = true;
                                            sendTipUpdateToFrontSeat();
                                            etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                                            // tipDialog is set to null after dismissing, so
                                            // showCustomTipDialog builds a fresh dialog with fresh
                                            // keypad bindings the next time.
                                            tipDialog.dismiss();
                                            tipDialog = null;
                                            showPaymentSelection();
                                        } else {
                                            StaticDeclarations.TIP = StaticDeclarations.tripData.getCurrentTip();
                                        }
                                    } else {
                                        // A zero tip clears the tip state to "", so no preset tile
                                        // is highlighted later, and the trip's current tip, so
                                        // onResume does not bring the old tip back. The front seat
                                        // receives a tip of 0.00.
                                        tipDialog.dismiss();
                                        tipDialog = null;
                                        StaticDeclarations.TIP = 0.0;
                                        StaticDeclarations.tripData.setTipState("");
                                        StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                                        sendTipUpdateToFrontSeat();
                                        etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                                        showPaymentSelection();
                                    }
                                    ((MainActivity) getActivity()).tripdetailFragment.updateTripDetail();
                                }
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                }
                            } catch (Exception e) {
                                // Keypad errors are only printed as a stack trace, with no log
                                // file entry or toast.
                                e.printStackTrace();
                            }

                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_done));
                        }
                        break;
                    case R.id.iv_close:
                        if (onClick) {
                            // Closing with the close icon leaves TIP and the trip's tip state
                            // unchanged; only the field text is reset. The Other tile stays green
                            // from when the dialog opened.
                            tipDialog.dismiss();
                            tipDialog = null;
                            etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + "0.00");
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_cancel));
                        }
                        break;
                    case R.id.btnClear:
                        if (onClick) {
                            String tipVal = etTipDialogVal.getText().toString();
                            // Only the last character is removed, so the one-character symbol is
                            // kept. The field's watcher then re-spaces the digits: "$8.50" becomes
                            // "$8.5", which is reformatted to "$0.85".
                            if (tipVal.length() > 1) {
                                StaticFunctions.accessibilityTextToSpeech(tipVal.substring(tipVal.length() - 1) + ", removed,");
                                tipVal = tipVal.substring(0, tipVal.length() - 1);
                                etTipDialogVal.setText(tipVal);
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_clear));
                        }
                        break;
                    case R.id.btnZero:
                        if (onClick) {
                            // Digits are appended after the cents, and the field's watcher shifts
                            // the decimal point. "$0.00" plus "5" becomes "$0.05", then "3" gives
                            // "$0.53" and "7" gives "$5.37".
                            etTipDialogVal.append(btnZero.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val0));
                        }
                        break;
                    case R.id.btn1:
                        if (onClick) {
                            etTipDialogVal.append(btn1.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val1));
                        }
                        break;
                    case R.id.btn2:
                        if (onClick) {
                            etTipDialogVal.append(btn2.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val2));
                        }
                        break;
                    case R.id.btn3:
                        if (onClick) {
                            etTipDialogVal.append(btn3.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val3));
                        }
                        break;
                    case R.id.btn4:
                        if (onClick) {
                            etTipDialogVal.append(btn4.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val4));
                        }
                        break;
                    case R.id.btn5:
                        if (onClick) {
                            etTipDialogVal.append(btn5.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val5));
                        }
                        break;
                    case R.id.btn6:
                        if (onClick) {
                            etTipDialogVal.append(btn6.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val6));
                        }
                        break;
                    case R.id.btn7:
                        if (onClick) {
                            etTipDialogVal.append(btn7.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val7));
                        }
                        break;
                    case R.id.btn8:
                        if (onClick) {
                            etTipDialogVal.append(btn8.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val8));
                        }
                        break;
                    case R.id.btn9:
                        if (onClick) {
                            etTipDialogVal.append(btn9.getText().toString());
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_val9));
                        }
                        break;
                    case R.id.btnDot:
                        if (onClick) {
                            // A dot is appended only when the text holds none; otherwise a toast
                            // refuses a second decimal point.
                            if (etTipDialogVal.getText().toString().contains(".")) {
                                StaticFunctions.showToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.second_decimal_not_allowed), Toast.LENGTH_LONG);
                            } else {
                                etTipDialogVal.append(btnDot.getText().toString());
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_tip_dot));
                        }
                        break;
                }
            } catch (Exception e) {
                String text = "[Exception in TripPaymentFragment:guiEvents] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Switches the payment area to the cash view. A card read in progress is cancelled through
     * MainActivity; otherwise the credit and prepaid request flags are cleared directly. Both
     * totals first show DUE_AMOUNT with no surcharge. The closing setPaymentAmount then rewrites
     * them with AMOUNT_TO_CHARGE whenever that is above 0, for example after a split amount was
     * entered.
     */
    public void cashButtonClicked() {
        if (getActivity() != null) {
            try {
                if (StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                    ((MainActivity) getActivity()).cancelCreditCardInprogressTransaction();
                } else {
                    StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                    StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                }
                rlPaymentTypesLayout.setVisibility(View.GONE);
                ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                rlCashLayout.setVisibility(View.VISIBLE);
                tvCashTitle.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_please_provide_cash_payment_to_your_driver));
                tvTotalLbl1.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_receipt_total_fare));
                tvTotalVal1.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));// cash amount without fee
                tvTotalVal2.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
                StaticDeclarations.BALANCE_DUE_FOR_ICABBI = StaticDeclarations.DUE_AMOUNT;
                StaticDeclarations.cardType = "Cash";
                StaticDeclarations.selectedPaymentMethod = "Cash";
                StaticFunctions.WriteinLogFile("PaymentType", "cashButtonClicked:" + StaticDeclarations.selectedPaymentMethod + "\n");
                BackSeatStatus.statusMsg = "Cash selected";
                setPaymentAmount();
            } catch (Exception e) {
                String text = "[Exception in TripPaymentFragment:cashButtonClicked] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Opens a dialog for charging part of the balance by card, with the field starting at
     * DUE_AMOUNT. OK accepts any amount up to DUE_AMOUNT, or any amount for a prepay sale trip; it
     * stores the amount in AMOUNT_TO_CHARGE and clicks the credit tile. Cancel clears
     * AMOUNT_TO_CHARGE. The dialog is rebuilt on each call, after any earlier one still showing is
     * dismissed.
     */
    private void showPostSplitPaymentDialog() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.dialog_charge_credit_amount, null);
                    if (postSplitPaymentDialog != null && postSplitPaymentDialog.isShowing()) {
                        postSplitPaymentDialog.dismiss();
                    }
                    postSplitPaymentDialog = new Dialog(getActivity());
                    postSplitPaymentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    postSplitPaymentDialog.setContentView(view);
                    etAmountToCharge = view.findViewById(R.id.et_amount_to_charge);
                    TextView tvAmountLabel = view.findViewById(R.id.tvAmountLbl);
                    tvAmountLabel.setText(StaticDeclarations.CURRENCY_SYMBOL);
                    etAmountToCharge.addTextChangedListener(new TextWatcher() {
                        // setText inside afterTextChanged calls the watcher again. This flag makes
                        // that nested call skip its own setText, so each edit is reformatted once
                        // instead of recursing.
                        private boolean isAmountTextChanging = true;

                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable editable) {
                            try {
                                if (editable.length() > 0) {
                                    String tempVal = editable.toString();
                                    if (tempVal.contains(".")) {
                                        // The amount is handled as a run of digits. The last dot
                                        // is removed, one leading zero is dropped, and a dot is
                                        // put back before the last two digits. Typing "7" after
                                        // "25.00" gives "25.007", then "25007", then "250.07".
                                        tempVal = tempVal.substring(0, tempVal.lastIndexOf('.')) + tempVal.substring(tempVal.lastIndexOf('.') + 1);
                                    }
                                    if (!tempVal.isEmpty() && tempVal.charAt(0) == '0') {
                                        String temp = "";
                                        for (int i = 1; i < tempVal.length(); i++) {
                                            temp += tempVal.charAt(i);
                                        }
                                        tempVal = temp;
                                    }
                                    if (tempVal.length() == 1) {
                                        tempVal = "0.0" + tempVal;
                                    } else if (tempVal.length() == 2) {
                                        tempVal = "0." + tempVal;
                                    } else if (tempVal.length() > 2) {
                                        tempVal = tempVal.substring(0, tempVal.length() - 2) + "." + tempVal.substring(tempVal.length() - 2);
                                    } else {
                                        // Empty after stripping means the text was only "0" or
                                        // ".", which is shown as "0.00".
                                        tempVal = "0.00";
                                    }
                                    if (isAmountTextChanging) {
                                        isAmountTextChanging = false;
                                        etAmountToCharge.setText(tempVal);
                                        etAmountToCharge.setSelection(tempVal.length());
                                    } else {
                                        isAmountTextChanging = true;
                                    }
                                } else {
                                    // An empty field is filled with "0.00", which calls the
                                    // watcher again to format it.
                                    editable.append("0.00");
                                }
                            } catch (NumberFormatException e) {
                                String text = "[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n" +
                                        "[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                            }
                        }
                    });
                    Button okButton = view.findViewById(R.id.charge_amount_btn_ok_dialog);
                    Button cancelButton = view.findViewById(R.id.charge_amount_btn_cancel_dialog);
                    // The starting text is the balance in US format, so 23.4 becomes "23.40",
                    // which the watcher leaves as "23.40".
                    etAmountToCharge.setText(String.format(Locale.US, "%.2f", StaticDeclarations.DUE_AMOUNT));
                    // Removing the transformation method shows the characters as typed, without
                    // masking set by the layout.
                    etAmountToCharge.setTransformationMethod(null);
                    etAmountToCharge.selectAll();
                    // The cursor ends after the last digit, where the watcher expects new digits
                    // to arrive.
                    etAmountToCharge.setSelection(etAmountToCharge.getText().length());
                    etAmountToCharge.setOnClickListener(v -> {
                        etAmountToCharge.requestFocus();
                        etAmountToCharge.clearFocus();
                        // A tap selects the text from its end back to its start.
                        etAmountToCharge.setSelection(etAmountToCharge.getText().length(), 0);
                    });
                    okButton.setOnClickListener(v -> {
                        try {
                            double amount;
                            // The watcher writes a bare number; a leading "$" is cut off by the
                            // symbol's length before parsing.
                            if (etAmountToCharge.getText().toString().startsWith("$")) {
                                amount = Double.parseDouble(etAmountToCharge.getText().toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length()));
                            } else {
                                amount = Double.parseDouble(etAmountToCharge.getText().toString());
                            }
                            // For example, with 40.00 due, 25.00 is stored as AMOUNT_TO_CHARGE and
                            // charged by clicking the credit tile, while 45.00 is refused with a
                            // toast. A prepay sale trip skips this limit.
                            if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0.0 || amount <= StaticDeclarations.DUE_AMOUNT) {
                                StaticDeclarations.AMOUNT_TO_CHARGE = amount;
                                setPaymentAmount();
                                ((MainActivity) getActivity()).inputMethodManager.hideSoftInputFromWindow(okButton.getWindowToken(), 0);
                                ivCreditCardLayout.performClick();
                            } else {
                                ((MainActivity) getActivity()).showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.you_can_not_charge_more_than_due_amount), -1, true);
                            }
                            // The dialog is dismissed on both outcomes, so a refused amount has to
                            // be entered again through the split button.
                            postSplitPaymentDialog.dismiss();
                        } catch (Exception e) {
                            String text = "[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n" +
                                    "[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                            StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                            postSplitPaymentDialog.dismiss();
                        }
                    });
                    cancelButton.setOnClickListener(v -> {
                        // Clearing AMOUNT_TO_CHARGE makes setPaymentAmount and the card flow fall
                        // back to DUE_AMOUNT.
                        StaticDeclarations.AMOUNT_TO_CHARGE = 0.0;
                        // Cancelling a prepay sale drops the prepay amount. The home fragment is
                        // then shown unless MainActivity.isMeterON is 2.
                        if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                            StaticDeclarations.tripData.setPrePaySaleAmount(0.0);
                            if (((MainActivity) getActivity()).isMeterON != 2) {
                                ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                            }
                        }
                        ((MainActivity) getActivity()).inputMethodManager.hideSoftInputFromWindow(cancelButton.getWindowToken(), 0);
                        postSplitPaymentDialog.dismiss();
                    });
                    postSplitPaymentDialog.show();
                } catch (Exception e) {
                    String text = "[Exception in TripPaymentFragment:showPostSplitPaymentDialog] \n" +
                            "[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                    StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Opens the keypad dialog for a custom tip. The dialog and its buttons are built only while
     * tipDialog is null. An accepted or zero tip on btnEnter and the close icon set it back to
     * null after dismissing, so the next opening binds fresh views. Each opening writes the
     * current TIP into the field, so 3.5 appears as "$3.50".
     */
    private void showCustomTipDialog() {
        if (getActivity() != null) {
            try {
                if (tipDialog == null) {
                    tipDialog = new Dialog(getActivity());
                    tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    tipDialog.setContentView(R.layout.dialog_tip);
                    // The dialog is not cancelable, so back and outside taps leave it open. It
                    // closes through the close icon or an accepted or zero tip on btnEnter.
                    tipDialog.setCancelable(false);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The dialog takes 90% of the screen in each direction, truncated by the int
                    // cast; a 1280 by 800 display gives 1152 by 720 pixels.
                    int width = (int) (metrics.widthPixels * 0.9);
                    int height = (int) (metrics.heightPixels * 0.9);
                    if (tipDialog.getWindow() != null) {
                        tipDialog.getWindow().setLayout(width, height);
                    }
                    etTipDialogVal = tipDialog.findViewById(R.id.etTipDialogVal);
                    btn1 = tipDialog.findViewById(R.id.btn1);
                    btn2 = tipDialog.findViewById(R.id.btn2);
                    btn3 = tipDialog.findViewById(R.id.btn3);
                    btn4 = tipDialog.findViewById(R.id.btn4);
                    btn5 = tipDialog.findViewById(R.id.btn5);
                    btn6 = tipDialog.findViewById(R.id.btn6);
                    btn7 = tipDialog.findViewById(R.id.btn7);
                    btn8 = tipDialog.findViewById(R.id.btn8);
                    btn9 = tipDialog.findViewById(R.id.btn9);
                    btnZero = tipDialog.findViewById(R.id.btnZero);
                    btnDot = tipDialog.findViewById(R.id.btnDot);
                    btnClear = tipDialog.findViewById(R.id.btnClear);
                    ImageView ivClose = tipDialog.findViewById(R.id.iv_close);
                    btnEnter = tipDialog.findViewById(R.id.btnEnter);
                    btnClear.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.clear_tip));
                    // Every keypad view uses this fragment for both listeners, so the keypad runs
                    // through guiEvents with the same accessibility swap as the payment tiles.
                    etTipDialogVal.setOnClickListener(this);
                    btn1.setOnClickListener(this);
                    btn2.setOnClickListener(this);
                    btn3.setOnClickListener(this);
                    btn4.setOnClickListener(this);
                    btn5.setOnClickListener(this);
                    btn6.setOnClickListener(this);
                    btn7.setOnClickListener(this);
                    btn8.setOnClickListener(this);
                    btn9.setOnClickListener(this);
                    btnZero.setOnClickListener(this);
                    btnDot.setOnClickListener(this);
                    btnClear.setOnClickListener(this);
                    ivClose.setOnClickListener(this);
                    btnEnter.setOnClickListener(this);

                    etTipDialogVal.setOnLongClickListener(this);
                    btn1.setOnLongClickListener(this);
                    btn2.setOnLongClickListener(this);
                    btn3.setOnLongClickListener(this);
                    btn4.setOnLongClickListener(this);
                    btn5.setOnLongClickListener(this);
                    btn6.setOnLongClickListener(this);
                    btn7.setOnLongClickListener(this);
                    btn8.setOnLongClickListener(this);
                    btn9.setOnLongClickListener(this);
                    btnZero.setOnLongClickListener(this);
                    btnDot.setOnLongClickListener(this);
                    btnClear.setOnLongClickListener(this);
                    ivClose.setOnLongClickListener(this);
                    btnEnter.setOnLongClickListener(this);

                    etTipDialogVal.addTextChangedListener(new TextWatcher() {
                        // Same guard as in the split dialog: the flag lets the setText made inside
                        // afterTextChanged pass through once without reformatting again.
                        private boolean isTipTxtChange = true;

                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            try {
                                // Enter reads done for an amount above zero and skip otherwise,
                                // matching btnEnter's zero-tip path. Text that does not parse
                                // after the symbol is reported by a toast and leaves the label
                                // unchanged.
                                if (Double.parseDouble(s.toString().substring(StaticDeclarations.CURRENCY_SYMBOL.length())) > 0.0) {
                                    btnEnter.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.done));
                                } else {
                                    btnEnter.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.skip));
                                }
                            } catch (Exception e) {
                                String text = "[Exception in TripPaymentFragment:showCustomTipDialog:onTextChanged:Parsing Error] \n" +
                                        "[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            try {
                                if (editable.length() > 0) {
                                    String temp, amount = editable.toString();
                                    if (amount.contains(".")) {
                                        // Unlike the split dialog, the symbol is cut off here
                                        // together with the dot. The same digit rules then apply:
                                        // "$0.05" plus "3" becomes "0053", then "053", then
                                        // "0.53".
                                        amount = amount.substring(StaticDeclarations.CURRENCY_SYMBOL.length(), amount.lastIndexOf('.')) + amount.substring(amount.lastIndexOf('.') + 1);
                                    }
                                    if (!amount.isEmpty() && amount.charAt(0) == '0') {
                                        String temp2 = "";
                                        for (int i = 1; i < amount.length(); i++) {
                                            temp2 += amount.charAt(i);
                                        }
                                        amount = temp2;
                                    }
                                    if (amount.length() == 1) {
                                        temp = "0.0" + amount;
                                    } else if (amount.length() == 2) {
                                        temp = "0." + amount;
                                    } else if (amount.length() > 2) {
                                        temp = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2, amount.length());
                                    } else {
                                        temp = "0.00";
                                    }

                                    if (isTipTxtChange) {
                                        isTipTxtChange = false;
                                        etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + temp);
                                        // The cursor goes after temp plus one character, the
                                        // length of a one-character symbol.
                                        etTipDialogVal.setSelection(temp.length() + 1);
                                    } else {
                                        isTipTxtChange = true;
                                    }

                                } else {
                                    // An emptied field gets the symbol followed by the double
                                    // 0.00, which Java prints as "0.0". The watcher then turns
                                    // "$0.0" into "$0.00".
                                    editable.append(StaticDeclarations.CURRENCY_SYMBOL + 0.00);
                                }
                            } catch (NumberFormatException e) {
                                String text = "[Exception in TripPaymentFragment:showCustomTipDialog] \n" +
                                        "[" + e.getLocalizedMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                            }
                        }
                    });
                }
                // show is skipped when the dialog is already on screen.
                if (tipDialog != null && !tipDialog.isShowing()) {
                    tipDialog.show();
                }
                etTipDialogVal.setText(StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", StaticDeclarations.TIP));
            } catch (Exception e) {
                String text = "[Exception in TripPaymentFragment:showCustomTipDialog] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Recomputes the balance and writes it to the amount displays here and in the trip detail
     * fragment. Display is skipped until the trip detail fragment and its binding exist, though
     * DUE_AMOUNT is still updated when a trip exists.
     */
    public void setPaymentAmount() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    if (StaticDeclarations.tripData != null) {
                        // DUE_AMOUNT is TOTAL_FARE less what has been paid toward the fare; on a
                        // credit trip the surcharges in paidSurcharge are taken back out of
                        // PAID_AMOUNT. For example, a total of 50.00 with 25.75 paid by card,
                        // including a 0.75 surcharge, leaves 50.00 minus 25.00, which is 25.00,
                        // rounded to cents.
                        StaticDeclarations.DUE_AMOUNT = Math.round((StaticDeclarations.TOTAL_FARE - (StaticDeclarations.PAID_AMOUNT - (StaticDeclarations.tripData.getPaymentMethod().equalsIgnoreCase("credit") ? paidSurcharge : 0))) * 100) / 100.0;
                    }
                    if (((MainActivity) getActivity()).tripdetailFragment != null && ((MainActivity) getActivity()).tripdetailFragment.binding.tvTripDetailAmountPaidLbl != null) {
                        ((MainActivity) getActivity()).tripdetailFragment.binding.tvTripDetailAmountPaidValue.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.PAID_AMOUNT));
                        ((MainActivity) getActivity()).tripdetailFragment.binding.tvTripDetailBalDueValue.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
                        double dueAmount;
                        // A split or prepay amount in AMOUNT_TO_CHARGE is shown instead of the
                        // full balance.
                        if (StaticDeclarations.AMOUNT_TO_CHARGE > 0) {
                            dueAmount = StaticDeclarations.AMOUNT_TO_CHARGE;
                        } else {
                            dueAmount = StaticDeclarations.DUE_AMOUNT;
                        }
                        String val = String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, dueAmount);
                        tvTotalVal1.setText(val);
                        tvTotalVal2.setText(val);
                        tvCashAmount.setText("(" + val + ")");
                        MainActivity.getInstance().tripdetailFragment.binding.tvPayCashAmount.setText(val);
                        if (StaticDeclarations.tripData != null && dueAmount > 0) {
                            // The surcharge is the trip's percentage of dueAmount: 3 on 20.00
                            // gives 0.60, so calculatedFare is 20.60. With no trip, or a dueAmount
                            // of 0, both keep their last values.
                            surchargeAmount = (float) ((StaticDeclarations.tripData.getPaymentSurcharge() / 100.0f) * dueAmount);
                            calculatedFare = dueAmount + (StaticDeclarations.tripData != null ? surchargeAmount : 0.0f);
                            tvCreditAmount.setText("(" + StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", calculatedFare) + ")");
                            MainActivity.getInstance().tripdetailFragment.binding.tvPayCreditAmount.setText(StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", calculatedFare));
                        }
                    }
                } catch (Exception e) {
                    String text = "[Exception in TripPaymentFragment:setPaymentAmount] \n" +
                            "[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                    StaticFunctions.showToast(text, Toast.LENGTH_LONG);
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Starts a card sale on the swiper named by SDSwiperType. "Square" with
     * AppSharedPreferences.getSquareSetting on charges directly through squareSdk. A type ending
     * in "5500" goes to handleCreditPayment(true). Any other type uses ingenicoSdk, which needs a
     * renewed session, shows the swipe overlay at once and starts the sale 6 seconds later.
     */
    public void payWithCard() {
        if (getActivity() != null) {
            try {
                if (StaticDeclarations.SDSwiperType.equalsIgnoreCase("Square") && AppSharedPreferences.getSquareSetting(getActivity())) {

                    if (StaticDeclarations.IS_SWIPER_CONNECTED && StaticDeclarations.IS_SWIPER_READY) {
                        // Amount and tip go in cents, with the surcharge added to the amount; the
                        // long cast drops any fraction of a cent.
                        long amount = (long) (((StaticDeclarations.AMOUNT_TO_CHARGE > 0.0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT) + surchargeAmount) * 100);
                        long tip = (long) (StaticDeclarations.TIP * 100);
                        // A total under 100 cents is refused with a toast. For example, 0.50 with
                        // no surcharge is 50 cents and is refused, while 1.00 is 100 cents and is
                        // sent.
                        if (amount >= 100) {
                            Backseat.squareSdk.performPaymentViaSquare(amount, tip, StaticDeclarations.tripData.getConfirmationNumber(), AppSharedPreferences.getCompanyName(getActivity()), StaticDeclarations.tripData.getPersonName());
                        } else {
                            StaticFunctions.showToast("Payment must be greater or equal to $1", Toast.LENGTH_LONG);
                        }
                    }
                } else if (StaticDeclarations.SDSwiperType.endsWith("5500")) {
                    handleCreditPayment(true);
                } else {
                    if (StaticDeclarations.IS_SWIPER_CONNECTED && StaticDeclarations.IS_SWIPER_READY) {
                        if (!StaticDeclarations.isBatteryCheckCall) {
                            StaticDeclarations.ingenicoSdk.onLoadingFinish();
                            // This class only clears isSessionRenewed, so this branch runs once
                            // the flag has been set elsewhere; until then maintainIngenicoSession
                            // is called.
                            if (StaticDeclarations.isSessionRenewed) {
                                StaticFunctions.setLoudSpeaker(true);
                                // The overlay and prompts are shown first through
                                // handleCreditPayment(false), which sends no sale for this swiper.
                                // The sale itself follows 6 seconds later.
                                handleCreditPayment(false);
                                payWithCardHandler.removeCallbacks(payWithCardRunnable);
                                payWithCardRunnable = () -> {
                                    payWithCardHandler.removeCallbacks(payWithCardRunnable);
                                    if (!StaticDeclarations.isBatteryCheckCall) {
                                        if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                                            StaticFunctions.setLoudSpeaker(false);
                                        }
                                        // The surcharge is recomputed from the amount actually
                                        // charged. A split charge of 25.00 at 3% carries 0.75 and
                                        // goes out as 2575 cents, and swiperResponse later adds
                                        // this surchargeAmount to paidSurcharge.
                                        surchargeAmount = (float) ((StaticDeclarations.AMOUNT_TO_CHARGE > 0.0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT) * (StaticDeclarations.tripData.getPaymentSurcharge() / 100.0f));
                                        int amount = (int) Math.round(((StaticDeclarations.AMOUNT_TO_CHARGE > 0.0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT) + surchargeAmount) * 100);
                                        int tip = (int) Math.round(StaticDeclarations.TIP * 100);
                                        if (StaticDeclarations.ingenicoSdk != null) {
                                            StaticDeclarations.ingenicoSdk.processCreditSale(amount, tip);
                                        }
                                    } else {
                                        // If a battery check began during the 6-second wait, the
                                        // whole method runs again 2 seconds later.
                                        payWithCardRunnable = this::payWithCard;
                                        payWithCardHandler.postDelayed(payWithCardRunnable, 2000);
                                    }
                                };
                                payWithCardHandler.postDelayed(payWithCardRunnable, 6000);
                            } else {
                                ((MainActivity) getActivity()).maintainIngenicoSession();
                            }
                        } else {
                            payWithCardHandler.removeCallbacks(payWithCardRunnable);
                            payWithCardRunnable = () -> {
                                // After a battery check the session is treated as stale, so the
                                // retried call goes through maintainIngenicoSession again.
                                StaticDeclarations.isSessionRenewed = false;
                                payWithCard();
                            };
                            StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_wait), true);
                            payWithCardHandler.postDelayed(payWithCardRunnable, 2000);
                        }
                    } else {
                        ((MainActivity) getActivity()).ingenicoConnectionOrLoginIssue();
                    }
                }
            } catch (Exception e) {
                String text = "[Exception in TripPaymentFragment:payWithCard] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Shows the swipe overlay with the amount including surcharge, speaks the insert, swipe or tap
     * prompt, and marks a swipe in progress. IS_SWIPE_CALL_IN_PROGRESS stays set until
     * swiperResponse clears it. Only the triPosSdk path sends a sale from here; with triPosPayment
     * false, only the log label is set and payWithCard sends the sale later. Nothing happens
     * unless the swiper is connected and ready.
     */
    private void handleCreditPayment(boolean triPosPayment) {
        try {
            if (StaticDeclarations.IS_SWIPER_CONNECTED && StaticDeclarations.IS_SWIPER_READY) {
                StaticFunctions.finishCustomDialog();
                StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = true;
                MainActivity.getInstance().tvSwipeTitle.setText(Html.fromHtml(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_swipe_card_to_pay_for_trip, StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.insert_tap), StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.to_Pay))));
                // The cancel button is hidden here and then left to
                // MainActivity.showSwipeCancelButton.
                MainActivity.getInstance().btnSwipeCancel.setVisibility(View.INVISIBLE);
                MainActivity.getInstance().swipeOverlay.setVisibility(View.VISIBLE);
                MainActivity.getInstance().showSwipeCancelButton();
                StaticFunctions.finishCustomDialog();
                MainActivity.getInstance().tvPaymentAmountLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.dialog_charge_credit_amount_title));
                MainActivity.getInstance().tvPaymentAmountVal.setText("(" + StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", calculatedFare) + ")");
                MainActivity.getInstance().llSwipeScreenPaymentLayout.setVisibility(View.VISIBLE);
                BackSeatStatus.statusMsg = "Ask PAX to Insert, Swipe or Tap to Pay";
                StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.swipe_insert_tap_to_pay_after_beep));
                int tip = (int) Math.round(StaticDeclarations.TIP * 100);
                // The charged amount is AMOUNT_TO_CHARGE when above 0, otherwise DUE_AMOUNT, plus
                // surchargeAmount as last computed.
                double amount = (StaticDeclarations.AMOUNT_TO_CHARGE > 0 ? StaticDeclarations.AMOUNT_TO_CHARGE : StaticDeclarations.DUE_AMOUNT) + surchargeAmount;
                String logMsg = "";
                if (triPosPayment && StaticDeclarations.triPosSdk != null) {
                    logMsg = "TriPOS ";
                    // triPosSdk receives amounts as decimal strings in currency units rather than
                    // cents. When a split amount is being charged, the tip is sent as "0.00".
                    StaticDeclarations.triPosSdk.creditSale(StaticDeclarations.tripData.getConfirmationNumber(), StaticDeclarations.tripData.getServiceID(), AppSharedPreferences.getDriverID(getActivity()), AppSharedPreferences.getVehicleNo(getActivity()), String.valueOf(amount), StaticDeclarations.AMOUNT_TO_CHARGE > 0.0 ? "0.00" : String.valueOf(StaticDeclarations.TIP));
                } else if (!triPosPayment && StaticDeclarations.ingenicoSdk != null) {
                    logMsg = "Ingenico ";
                }
                StaticFunctions.WriteinLogFile("SwiperTransactions", StaticDeclarations.tripData != null ? "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    " + logMsg + "Credit Payment request: Total:" + (float) amount + " Tip:" + (float) tip / 100 + "\n" : "");
            }
        } catch (Exception e) {
            String text = "[Exception in TripPaymentFragment:handleCreditPayment] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
            StaticFunctions.showToast(text, Toast.LENGTH_LONG);
        }

    }

    /**
     * Applies a swiper result, and does nothing unless errorMsg is non-null. On response code 0
     * with a transaction id, it records the card and adds the charge to PAID_AMOUNT and
     * paidSurcharge. It then recomputes the balance, reports to the front seat or the icabbi link
     * and to MainActivity.performPaymentReq, and opens the signature or receipt screen. A failure
     * is handled only while this fragment is in view: it is reported, code 6002 is retried, and
     * any other code shows the response dialog.
     */
    public void swiperResponse(Integer responseCode, String vendorTransactionID, String apiTransactionID, String entryMode, String accountNumber, String authCode, String cardType, String cardExpiry, String amount, String responseMessage, String responseMsg, String errorMsg, String swiperType) {
        if (getActivity() != null) {
            if (errorMsg != null) {
                try {
                    // A trip object is created if none exists, so the setters below have a target.
                    if (StaticDeclarations.tripData == null) {
                        StaticDeclarations.tripData = new TripData();
                    }
                    // The vendor id wins over the API id. When both are empty, transactionID keeps
                    // its earlier value.
                    if (!TextUtils.isEmpty(vendorTransactionID)) {
                        StaticDeclarations.transactionID = vendorTransactionID;
                    } else if (!TextUtils.isEmpty(apiTransactionID)) {
                        StaticDeclarations.transactionID = apiTransactionID;
                    }
                    // For an inserted chip card, the passenger is asked to remove it 700 ms later,
                    // unless a battery check has started by then.
                    if (entryMode != null && entryMode.equalsIgnoreCase(POSEntryMode.ContactEMV.toString()) && ((MainActivity) getActivity()).isCardInserted) {
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            if (!StaticDeclarations.isBatteryCheckCall) {
                                StaticFunctions.setLoudSpeaker(true);
                                StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_remove_card));
                                if (getActivity() != null) ((MainActivity) getActivity()).isCardInserted = false;
                            }
                        }, 700);
                    }
                    // The request flags, the in-progress flag and the overlay are cleared for
                    // every result, so the tiles accept a new request afterwards.
                    StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                    StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
                    StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                    MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);

                    StaticFunctions.WriteinLogFile("SwiperTransactions", "Swipe Result: responseCode: " + StaticDeclarations.ingenicoSdk.getResponseCodeString(String.valueOf(responseCode)) + "\nResponse Message: " + errorMsg + "\n");
                    // Success needs both response code 0 and a non-empty transactionID.
                    if (responseCode == 0 && !TextUtils.isEmpty(StaticDeclarations.transactionID)) {
                        StaticDeclarations.tripData.setCardType(cardType);
                        StaticDeclarations.tripData.setAuthCode(authCode);
                        StaticDeclarations.tripData.setCardNumber(accountNumber);
                        StaticDeclarations.tripData.setCardExpiry(cardExpiry);

                        StaticDeclarations.cardType = StaticDeclarations.tripData.getCardType();
                        StaticDeclarations.tripData.setPaymentMethod("Credit");
                        StaticFunctions.WriteinLogFile("PaymentType", "swiperResponse:Credit\n");

                        // triPos reports amounts in currency units and the other swipers in cents.
                        // So "2575" becomes 25.75 while a triPos "25.75" stays 25.75, and both are
                        // rounded to cents.
                        StaticDeclarations.AMOUNT_PAID_WITH_CARD = Double.parseDouble(String.format(Locale.US, "%.2f", Double.parseDouble(amount) / (swiperType.equalsIgnoreCase("triPos") ? 1 : 100)));
                        StaticFunctions.WriteinLogFile("SwiperTransactions", "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Paid Amount: " + StaticDeclarations.AMOUNT_PAID_WITH_CARD + "\n");
                        // PAID_AMOUNT accumulates across split charges and includes each charge's
                        // surcharge.
                        StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.PAID_AMOUNT + StaticDeclarations.AMOUNT_PAID_WITH_CARD));
                        StaticDeclarations.tripData.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
                        // This charge's surcharge is added to those of the trip's earlier charges.
                        float chargeSurcharge = surchargeAmount;
                        paidSurcharge += chargeSurcharge;
                        // AMOUNT_TO_CHARGE is cleared before the balance is recomputed, so the
                        // displays show the new DUE_AMOUNT rather than the split amount just paid.
                        StaticDeclarations.AMOUNT_TO_CHARGE = 0.0;
                        // Same formula as setPaymentAmount. A total of 30.00 charged in full at 2%
                        // gives a payment of 30.60 with a 0.60 surcharge, so 0.00 is due.
                        StaticDeclarations.DUE_AMOUNT = Math.round((StaticDeclarations.TOTAL_FARE - (StaticDeclarations.PAID_AMOUNT - (StaticDeclarations.tripData.getPaymentMethod().equalsIgnoreCase("credit") ? paidSurcharge : 0))) * 100) / 100.0;
                        // setPaymentAmount recomputes surchargeAmount for the new balance. That is
                        // why this charge's surcharge was copied into chargeSurcharge before this
                        // call.
                        setPaymentAmount();
                        if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                            // Pay status "2" is what makes showPaymentSelection send a finished
                            // prepay trip to the home fragment.
                            StaticDeclarations.tripData.setTripPayStatus("2");
                            ((MainActivity) getActivity()).tripdetailFragment.binding.btnCheckCardBalance.setVisibility(View.INVISIBLE);
                            ((MainActivity) getActivity()).tripdetailFragment.binding.tvTripDetailBalDueValue.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.DUE_AMOUNT));
                            sendPrePaySaleResponseToFrontSeat(StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode.toString()), true);
                        } else {
                            // The remainder becomes the proposed next charge, so the next credit
                            // tile shows it.
                            StaticDeclarations.AMOUNT_TO_CHARGE = StaticDeclarations.DUE_AMOUNT;
                            // With no ITC_DIM_ADDRESS and a live icabbi connection, the payment
                            // goes to icabbi. Otherwise the front seat gets message 3004, marked
                            // complete once PAID_AMOUNT reaches TOTAL_FARE.
                            if (AppConstants.ITC_DIM_ADDRESS == null && ((MainActivity) getActivity()).icabbi != null && ((MainActivity) getActivity()).icabbi.isConnectionAlive()) {
                                ((MainActivity) getActivity()).icabbi.sendPaymentData(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getPaymentMethod() : "", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getAuthCode() : "", StaticDeclarations.TIP, StaticDeclarations.AMOUNT_PAID_WITH_CARD, StaticDeclarations.emailVal);
                            } else {
                                sendPaymentProcessingToFrontSeat(true, StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE, StaticDeclarations.tripData.getCardBalance(), StaticDeclarations.AMOUNT_PAID_WITH_CARD, StaticDeclarations.DUE_AMOUNT, StaticDeclarations.tripData.getCardNumber(), StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(), StaticDeclarations.tripData.getCardType(), StaticDeclarations.transactionID, StaticDeclarations.tripData.getAuthCode(), "Success", "swiperResponse: ");
                            }
                            // Payment selection reopens while the paid amount is below the total.
                            // Paid 50.60 against a total of 50.00, with surcharge included in the
                            // paid amount, does not reopen it.
                            if (StaticDeclarations.PAID_AMOUNT < StaticDeclarations.TOTAL_FARE) {
                                btnPaymentType1.performClick();
                            }
                        }
                        // Keeps a reference to the trip object as oldTripData; the assignment
                        // makes no copy.
                        StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                        ((MainActivity) getActivity()).performPaymentReq(cardType, "CREDIT", accountNumber, authCode, StaticDeclarations.AMOUNT_PAID_WITH_CARD, swiperType, "SALE", "Transaction successful", chargeSurcharge);
                        if (StaticDeclarations.ingenicoSdk != null) {
                            StaticDeclarations.ingenicoSdk.clearPendingTransactions();
                        }
                        // A signature is taken when the trip requires one or the card type is one
                        // of the listed names, compared with exact case. Otherwise the receipt
                        // opens only once the fare is covered. A partial payment with an unlisted
                        // card type therefore leaves the passenger on payment selection.
                        if (StaticDeclarations.tripData.isSignatureRequired() || StaticDeclarations.cardType.equals("AMEX") || StaticDeclarations.cardType.equals("Discover") || StaticDeclarations.cardType.equals("MasterCard") || StaticDeclarations.cardType.equals("VISA") || StaticDeclarations.cardType.equals("JCB") || StaticDeclarations.cardType.equals("Diners") || StaticDeclarations.cardType.equals("Maestro")) {
                            showSignatureScreen();
                        } else if (StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE) {
                            showPaymentReceipt(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1", "");
                        }
                    } else {
                        if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TAG)) {
                            // An unknown card type is replaced by the type determined from the
                            // account number when at least four characters are present.
                            if (cardType.equals(CardType.Unknown.toString()) && accountNumber.length() >= 4) {
                                CreditCardType cardTypeEnum = CreditCardType.determineCreditCardType(accountNumber);
                                cardType = cardTypeEnum.getFullName();
                                StaticDeclarations.tripData.setCardNumber(accountNumber);
                                StaticDeclarations.tripData.setCardType(cardType);
                            }
                            StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                            ((MainActivity) getActivity()).performPaymentReq(cardType, "CREDIT", accountNumber, "", 0.00, swiperType, "FAILED", responseMessage == null ? responseMsg : responseMessage.trim(), 0.0f);
                            // Response code 6002 restarts the sale with the session marked stale,
                            // so payWithCard renews it first, and no failure dialog is shown.
                            if (responseCode == 6002) {
                                StaticDeclarations.isSessionRenewed = false;
                                StaticDeclarations.IS_CREDIT_CARD_REQUEST = true;
                                payWithCard();
                            } else {
                                Log.e("ingenicoSdk: ", "Error Response Code: " + responseCode);
                                String failedSaleTag = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.card_sale_failed);
                                StaticFunctions.WriteinLogFile("SwiperTransactions", StaticDeclarations.tripData == null ? "" : "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    " + failedSaleTag + ": " + StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode.toString()) + "\n");
                                StaticFunctions.accessibilityTextToSpeech(failedSaleTag);
                                BackSeatStatus.statusMsg = failedSaleTag + ": " + (swiperType.equalsIgnoreCase("Square") ? responseMessage : StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode.toString()));
                                // A failed prepay sale drops the prepay amount and returns to the
                                // home fragment.
                                if (StaticDeclarations.tripData.getPrePaySaleAmount() > 0) {
                                    StaticDeclarations.tripData.setPrePaySaleAmount(0.0);
                                    ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                                }

                                // The failure is sent to the front seat as message 3013 for each
                                // failure other than 6002, not only for prepay trips.
                                sendPrePaySaleResponseToFrontSeat(swiperType.equalsIgnoreCase("Square") ? responseMessage : StaticDeclarations.ingenicoSdk.getResponseCodeString(responseCode.toString()), false);
                                // The dialog shows the failure title, swiper message, auth code
                                // and amount, and presses its own OK button after 60 seconds.
                                ingenicoResponseDialog(failedSaleTag, responseMessage, authCode, amount, "Paid Amount:");
                            }
                        }
                    }
                    // After a magnetic stripe read, the loud speaker is turned back on 700 ms
                    // later unless setup or a battery check is running.
                    if (entryMode != null && entryMode.equalsIgnoreCase(POSEntryMode.MagStripe.toString())) {
                        if (!StaticDeclarations.IS_SWIPER_SETUP_CALL && !StaticDeclarations.isBatteryCheckCall) {
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                if (!StaticDeclarations.IS_SWIPER_SETUP_CALL && !StaticDeclarations.isBatteryCheckCall)
                                    StaticFunctions.setLoudSpeaker(true);
                            }, 700);
                        }
                    }
                } catch (Exception e) {
                    // Errors here are only logged, with no toast.
                    String text = "[Exception in TripPaymentFragment:swiperResponse] \n" +
                            "[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                }
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends the prepay sale outcome to the front seat as JSON with message type 3013, carried both
     * in the body and in Message.what. The trip's paid amount, service id, auth code, card details
     * and cached transaction id go with it. Nothing is sent while MainActivity has no
     * backseatServiceMessenger.
     */
    private void sendPrePaySaleResponseToFrontSeat(String resposneMessage, boolean isSuccess) {
        if (getActivity() != null) {
            try {
                JSONObject note = new JSONObject();
                note.put("isSuccess", isSuccess);
                note.put("responseMessage", resposneMessage);
                note.put("paidAmount", StaticDeclarations.tripData.getPaidAmount());
                note.put("serviceID", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getServiceID() : "-1");
                note.put("authCode", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getAuthCode() : "");
                note.put("cardNo", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCardNumber() : "");
                note.put("cardType", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCardType() : "");
                note.put("transactionId", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCachedTransactionId() : "");
                note.put("MessageType", 3013);
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 3013;
                    msg.obj = note.toString();
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (Exception e) {
                String text = "[Exception in TripPaymentFragment:sendPrePaySaleResponseToFrontSeat] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Shows the card response dialog, replacing one still on screen. It is not cancelable. Its OK
     * button dismisses it, hides the swipe overlay, presses MainActivity's swipe cancel button and
     * cancels the timeout. A Timer task presses OK by itself after 60 seconds.
     */
    public void ingenicoResponseDialog(String title, String responseText, String approvalCode, String amount, String amountLabel) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (getActivity() != null) {
                    try {
                        if (cardResponseDialog != null && cardResponseDialog.isShowing()) {
                            cardResponseDialog.dismiss();
                        }
                        cardResponseDialog = new Dialog(getActivity());
                        cardResponseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        cardResponseDialog.setContentView(R.layout.dialog_ingenico_sale_response);
                        cardResponseDialog.setCancelable(false);
                        TextView ingenicoResponseTitle = cardResponseDialog.findViewById(R.id.tvIngenicoResponseTitle);
                        TextView ingenicoResponseValue = cardResponseDialog.findViewById(R.id.tvIngenicoResponseValue);
                        TextView tvApprovalCodeValue = cardResponseDialog.findViewById(R.id.ApprovalCodeValue);
                        TextView ingenicoAmountLbl = cardResponseDialog.findViewById(R.id.tvIngenicoAuthAmntLbl);
                        TextView ingenicoAmountValue = cardResponseDialog.findViewById(R.id.tvIngenicoAuthAmntValue);
                        Button ingenicoOk = cardResponseDialog.findViewById(R.id.btnIngenicoOk);
                        ingenicoAmountLbl.setText(amountLabel);
                        ingenicoResponseTitle.setText(title);
                        ingenicoResponseValue.setText(responseText);
                        tvApprovalCodeValue.setText(approvalCode);
                        // amount must parse as a double. If it does not, the exception is logged and
                        // the dialog is not shown.
                        ingenicoAmountValue.setText(String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Double.parseDouble(amount)));
                        ingenicoOk.setOnClickListener(view -> {
                            if (cardResponseDialog != null) {
                                cardResponseDialog.dismiss();
                                cardResponseDialog = null;
                            }
                            ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).btnSwipeCancel.performClick();
                            // The timeout task is cancelled, and purge removes it from the timer's
                            // queue, leaving the Timer usable for later dialogs.
                            if (ingenicoResponseDialogTimerTask != null) {
                                ingenicoResponseDialogTimerTask.cancel();
                                ingenicoResponseDialogScheduler.purge();
                            }
                        });
                        // A timeout left from an earlier dialog is cancelled first, so the timer
                        // presses only the newest dialog's OK button.
                        if (ingenicoResponseDialogTimerTask != null) {
                            ingenicoResponseDialogTimerTask.cancel();
                            ingenicoResponseDialogScheduler.purge();
                        }
                        ingenicoResponseDialogTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // The task runs on the Timer's thread, so the click is posted to
                                // the UI thread through MainActivity.getInstance(), which does not
                                // depend on this fragment still being attached.
                                MainActivity.getInstance().runOnUiThread(ingenicoOk::performClick);
                            }
                        };
                        ingenicoResponseDialogScheduler.schedule(ingenicoResponseDialogTimerTask, 60000);
                        if (cardResponseDialog != null && !cardResponseDialog.isShowing()) {
                            cardResponseDialog.show();
                        }
                    } catch (Exception e) {
                        String text = "[Exception in TripPaymentFragment:ingenicoResponseDialog] \n" +
                                "[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                    }
                } else {
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
                    StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends the current tip to the front seat as message 3001, with the amount as a two-decimal
     * string, so 3.5 is sent as "3.50".
     */
    private void sendTipUpdateToFrontSeat() {
        if (getActivity() != null) {
            try {
                JSONObject note = new JSONObject();
                note.put("tip", String.format(Locale.US, "%.2f", StaticDeclarations.TIP));
                note.put("MessageType", 3001);
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 3001;
                    msg.obj = note.toString();
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (Exception e) {
                String text = "[Exception in TripPaymentFragment:sendTipUpdateToFrontSeat] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends a promo code to the front seat as message 3003, in the same JSON-in-Message form as
     * the other senders.
     */
    private void sendPromoCodeToFrontSeat(String val) {
        if (getActivity() != null) {
            try {
                JSONObject note = new JSONObject();
                note.put("PromoCode", val);
                note.put("MessageType", 3003);
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 3003;
                    msg.obj = note.toString();
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (Exception e) {
                String text = "[Exception in TripPaymentFragment:sendPromoCodeToFrontSeat] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
                StaticFunctions.showToast(text, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends the selected payment method as message 3002. Failures are only logged.
     */
    private void sendPaymentMethodToFrontSeat(String val) {
        if (getActivity() != null) {
            try {
                JSONObject note = new JSONObject();
                note.put("paymentMethod", val);
                note.put("MessageType", 3002);
                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 3002;
                    msg.obj = note.toString();
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }
            } catch (Exception e) {
                String text = "[Exception in TripPaymentFragment:sendPaymentMethodToFrontSeat] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Reports a payment to the front seat as message 3004 and logs the JSON, with the caller's
     * functionName, under PaymentRequestToDIM. The log entry is written even when no messenger
     * exists. Cash clicks send it with isCardPayment false and the due amount as owed, and
     * swiperResponse sends it after a card charge.
     */
    public void sendPaymentProcessingToFrontSeat(boolean isCardPayment, boolean isPaymentCompleted, double card_balance, double amount_paid, double amount_owed, String card_number, String card_expiry, String payment_method, String card_type, String vendorTransactionId, String authnet_trans_id, String responseCode, String functionName) {
        if (getActivity() != null) {
            try {
                // The accessibility announcement is spoken before the message is built, whether or
                // not a messenger exists.
                StaticFunctions.accessibilityTextToSpeech("Payment request send to front seat device");
                JSONObject note = new JSONObject();
                note.put("isCardPayment", isCardPayment);
                note.put("isPaymentComplete", isPaymentCompleted);
                note.put("amountPaid", amount_paid);
                note.put("owedAmount", amount_owed);
                note.put("cardBalance", card_balance);
                note.put("cardNumber", card_number);
                note.put("cardExpiry", card_expiry);
                note.put("paymentMethod", payment_method);
                note.put("cardType", card_type);
                note.put("transactionID", vendorTransactionId);
                note.put("authCode", authnet_trans_id);
                note.put("resultCode", responseCode);
                note.put("MessageType", 3004);

                if (((MainActivity) getActivity()).backseatServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 3004;
                    msg.obj = note.toString();
                    ((MainActivity) getActivity()).backseatServiceMessenger.send(msg);
                }

                StaticFunctions.WriteinLogFile("PaymentRequestToDIM", "called form: " + functionName + note.toString() + "\n");
            } catch (Exception e) {
                String text = "[Exception in PaymentActivity:sendPaymentProcessingToFrontSeat] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Starts ReceiptActivity with the confirmation number, the total fare formatted like "50.00",
     * and the balance string. It does so only when neither the receipt nor the signature activity
     * is open and MainActivity.isRatingRequiredBasedOnSettings is true; otherwise a toast and a
     * log entry report it. The voucher notice is hidden either way.
     */
    public void showPaymentReceipt(String confirmationNumber, String balance) {
        if (getActivity() != null) {
            try {
                if (ReceiptActivity.receiptActivity == null && CaptureSignature.captureSignatureActivity == null && ((MainActivity) getActivity()).isRatingRequiredBasedOnSettings) {
                    StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.receipt_activity));
                    Intent intent = new Intent(getActivity(), ReceiptActivity.class);
                    intent.putExtra("confirmationNumber", confirmationNumber);
                    intent.putExtra("totalFare", String.format(Locale.US, "%.2f", StaticDeclarations.TOTAL_FARE));
                    intent.putExtra("cardBalance", balance);
                    startActivity(intent);
                } else {
                    StaticFunctions.showToast("showPaymentReceipt has problem", Toast.LENGTH_LONG);
                    StaticFunctions.WriteinLogFile("TripPaymentFragment", "showPaymentReceipt has problem:isRatingRequiredBasedOnSettings " + ((MainActivity) getActivity()).isRatingRequiredBasedOnSettings + "\n");
                }
                tvVoucher.setVisibility(View.GONE);
            } catch (Exception e) {
                String text = "[Exception in TripPaymentFragment:showPaymentReceipt] \n" +
                        "[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
            }
        } else {
            StaticFunctions.WriteinLogFile("TripPaymentFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripPaymentFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Opens CaptureSignature unless its static reference shows it is already open, and hides the
     * voucher notice.
     */
    public void showSignatureScreen() {
        try {
            if (CaptureSignature.captureSignatureActivity == null) {
                startActivity(new Intent(getActivity(), CaptureSignature.class));
            }
            tvVoucher.setVisibility(View.GONE);
        } catch (Exception e) {
            String text = "[Exception in TripPaymentFragment:showSignatureScreen] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripPaymentFragment", text + "\n");
        }
    }

    public void handlePclSwipeResponse(JSONObject pclResponse, TLV tlv) {
        // PCL swipe responses are not handled here
    }
}
