/*
 * Shows the current trip's fare, extras, tip and total on the backseat screen, with the driver's
 * name and picture, a payment QR code, and buttons for driver details, card balance, sharing
 * location and sending details by email or text. The amounts live in shared static fields of
 * StaticDeclarations. updateTripDetail reconciles FARE_UPDATE, EXTRA_UPDATE, TIP and tripData,
 * recomputes TOTAL_FARE, writes the views and calls showQRCAndLocation, which rebuilds the QR
 * through generateQRC. Text watchers on the amount views speak each changed value when
 * announcements are on. Every tap and long press wired in clickListener goes to guiEvents, which
 * either runs the action or speaks its label; accessibility mode swaps which gesture does which. A
 * language picker stores the chosen code in preferences and relabels this fragment and the
 * fragment named by fragmentInView.
 */
package ralleren.bsd.backseat.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.HeartBeatInfo;
import ralleren.bsd.backseat.classes.Utils;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.databinding.FragmentTripdetailBinding;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is its own click and long-click listener, so every view wired in clickListener
 * reaches onClick or onLongClick. Both of those hand the view to guiEvents with opposite values of
 * the performAction flag.
 */
public class TripDetailFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    //region Global variables and object declaration
    public static String TAG = "Trip Detail Screen";
    /**
     * Assigned in onCreateView. All view access in this class goes through it, so every method
     * here assumes the layout has already been inflated.
     */
    public FragmentTripdetailBinding binding;
    /**
     * Holds the last QR bitmap built by generateQRC. It is shown inline and also handed to
     * MainActivity's zoomed image view when the pay area is tapped, and stays null until the first
     * successful generation.
     */
    private Bitmap bitmapQRC;
    /**
     * Fetched in onResume and used only to hide the keyboard when the email/text dialog closes, so
     * that dialog relies on onResume having run first.
     */
    private InputMethodManager imm;
    /**
     * Set to true by the share-location button and to false by the email/text button, because both
     * open the same dialog. The dialog's OK handler posts a request only while it is true, then
     * clears it.
     */
    private boolean isShareMyLocation = false;
    /**
     * Either "es" or "en", taken from the label of the chosen radio button. If the label matches
     * neither, the previous value is kept.
     */
    private String languageToChange;
    /**
     * True when the picked language differs from the stored one. It triggers the relabelling in
     * changeLanguageClickEvent and is reset to false afterwards.
     */
    private boolean restartApp = false;
    //endregion

    //region Override methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager attaches the returned root view
        // itself.
        binding = FragmentTripdetailBinding.inflate(inflater, container, false);
        View rootView = binding.getRoot();
        return rootView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // Without a host activity nothing is wired; the fragment only logs and toasts "Orphan
            // Fragment", the same fallback used by most methods below.
            if (getActivity() != null) {
                try {
                    // Tapping the pay area shows MainActivity's QR overlay with the same bitmap,
                    // enlarged. The static instance and its overlay are null-checked first, so
                    // nothing happens when either is missing.
                    binding.llClickToPay.setOnClickListener(v ->
                    {
                        if (MainActivity.getInstance() != null && MainActivity.getInstance().qrcOverlay != null) {
                            MainActivity.getInstance().qrcOverlay.setVisibility(View.VISIBLE);
                            MainActivity.getInstance().ivZoomedQRC.setImageBitmap(bitmapQRC);
                        }
                    });

                    // Runs once here so the pay area, the share button and the QR match the
                    // payment URL setting before any refresh. updateTripDetail calls it again
                    // whenever tripData exists.
                    showQRCAndLocation();
                    clickListener();
                    // Speaks the fare when the view's text changes. The spoken amount comes from
                    // FARE_UPDATE rather than the view; updateTripDetail writes the same value to
                    // both. Example: FARE_UPDATE "12.5" with symbol "$" is spoken as "Fare
                    // $12.50".
                    binding.tvTripDetailFareValue.addTextChangedListener(new TextWatcher() {
                        // Holds the text from just before the edit, so afterTextChanged can ignore
                        // setText calls that write back the same amount on each refresh.
                        String beforeChange = "";

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            beforeChange = charSequence.toString();
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Speech needs three things at once: the text really changed, tripData
                            // exists and announcements are on. A redraw of an unchanged fare stays
                            // silent.
                            if (!editable.toString().equals(beforeChange) && StaticDeclarations.tripData != null && StaticDeclarations.tripData.isAnnouncementON()) {
                                // Double.parseDouble needs FARE_UPDATE to hold a number. Locale.US
                                // keeps the decimal point as "." whatever the device locale.
                                StaticFunctions.normalTextToSpeech("Fare " + String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Double.parseDouble(StaticDeclarations.FARE_UPDATE)));
                            }
                        }
                    });
                    // Works like the fare watcher, but speaks EXTRA_UPDATE with an "Extras" prefix
                    // whenever the extras text changes.
                    binding.tvTripDetailExtrasValue.addTextChangedListener(new TextWatcher() {
                        String beforeChange = "";

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            beforeChange = charSequence.toString();
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if (!editable.toString().equals(beforeChange) && StaticDeclarations.tripData != null && StaticDeclarations.tripData.isAnnouncementON()) {
                                // EXTRA_UPDATE is stored as a string, so it is parsed here.
                                // Example: "2" with "$" is spoken as "Extras $2.00".
                                StaticFunctions.normalTextToSpeech("Extras " + String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Double.parseDouble(StaticDeclarations.EXTRA_UPDATE)));
                            }
                        }
                    });
                    // Works like the fare watcher for the tip view. TIP is already a double, so no
                    // parsing is needed before formatting.
                    binding.tvTripDetailTipValue.addTextChangedListener(new TextWatcher() {
                        String beforeChange = "";

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            beforeChange = charSequence.toString();
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            if (!editable.toString().equals(beforeChange) && StaticDeclarations.tripData != null && StaticDeclarations.tripData.isAnnouncementON()) {
                                StaticFunctions.normalTextToSpeech("Tip " + String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.TIP));
                            }
                        }
                    });
                    // The language icon toggles the picker. When the picker is hidden, it shows
                    // it, moves the fare summary below it and prepares the radio buttons;
                    // otherwise it asks MainActivity to hide the picker.
                    binding.ivLanguageConverter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (binding.selectLanguages.rlChangeLanguage.getVisibility() == View.GONE) {
                                    binding.selectLanguages.rlChangeLanguage.setVisibility(View.VISIBLE);
                                    // Replaces the summary's layout params with fresh WRAP_CONTENT
                                    // params anchored below the picker. onResume anchors the
                                    // summary below the driver layout again when the payment
                                    // screen is not in view.
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.addRule(RelativeLayout.BELOW, R.id.rlChangeLanguage);
                                    binding.rltripSummary.setLayoutParams(layoutParams);
                                    // Preselects the stored language and attaches the change
                                    // listener each time the picker opens.
                                    changeLanguageDialog();
                                } else {
                                    ((MainActivity) getActivity()).hideChangeLanguageDialog();
                                }
                            } catch (Exception e) {
                                String exceptionMessage = "[Exception in TripDetailFragment:initializeUXVariables:setOnClickListener] "
                                        + "\n[" + e.getMessage() + "]";
                                StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
                            }
                        }
                    });
                    // Tapping the picker background closes it through MainActivity.
                    binding.selectLanguages.rlChangeLanguage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        }
                    });
                    // A tap on the radio group itself also closes the picker; choosing a language
                    // is handled separately by the checked-change listener.
                    binding.selectLanguages.radioGroupLanguage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        }
                    });


                } catch (Exception e) {
                    // Failures while wiring views are logged and also toasted with the full
                    // message, so the screen may come up partly wired.
                    String exceptionMessage = "[Exception in TripDetailFragment:initializeUXVariables] "
                            + "\n[" + e.getMessage() + "]";
                    StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
                    StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
                }
            } else {
                StaticFunctions.WriteinLogFile("TripDetailFragment", "Orphan Fragment\n");
                StaticFunctions.showToast("TripDetailFragment Orphan Fragment", Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            String exceptionMessage = "[Exception in TripDetailFragment:onViewCreated] "
                    + "\n[" + e + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
            StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * Refreshes labels and amounts on each return to the screen. It then sets the audio route,
     * hides the keyboard and shows or hides rows according to the meter state and the fragment in
     * view.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            if (getActivity() != null) {
                // Runs first, and through updateTripDetail it also refreshes all amounts; the
                // inquiry-response logic below may then overwrite the text it set.
                updateAppLanguage();
                // The loudspeaker is forced on when no wired headset is connected, or when
                // IS_SWIPER_READY is set and isBatteryCheckCall is not. With a headset and neither
                // condition met, the audio route is left alone.
                if (!StaticDeclarations.audioManager.isWiredHeadsetOn() || (StaticDeclarations.IS_SWIPER_READY && !StaticDeclarations.isBatteryCheckCall)) {
                    StaticFunctions.setLoudSpeaker(true);
                }
                // Keeps the soft keyboard hidden whenever the screen appears.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Publishes this activity as the shared context in StaticDeclarations.
                StaticDeclarations.GLOBAL_CONTEXT = getActivity();
                binding.ivLanguageConverter.setVisibility(StaticDeclarations.SDShowLanguageChangeOption ? View.VISIBLE : View.GONE);
                // The two row groups are exclusive. When isMeterON equals 2 the inquiry text is
                // hidden; for any other value the balance-due and amount-paid rows are hidden.
                if (((MainActivity) getActivity()).isMeterON == 2) {
                    binding.tvTripDetailInquiryResponse.setVisibility(View.GONE);
                } else {
                    binding.tvTripDetailBalDueLbl.setVisibility(View.GONE);
                    binding.tvTripDetailBalDueValue.setVisibility(View.GONE);
                    binding.tvTripDetailAmountPaidLbl.setVisibility(View.GONE);
                    binding.tvTripDetailAmountPaidValue.setVisibility(View.GONE);
                }

                // Outside the payment screen, the driver row is shown and the summary is anchored
                // below it. This also undoes the placement made when the language picker opened.
                if (!StaticDeclarations.fragmentInView.equals(TripPaymentFragment.TAG)) {
                    binding.rlTripDetailDriverLayout.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.rlTripDetailDriverLayout);
                    binding.rltripSummary.setLayoutParams(layoutParams);
                }

                if (StaticDeclarations.tripData != null) {
                    // Pulls the tip stored on the trip into the shared TIP before anything reads
                    // it.
                    StaticDeclarations.TIP = StaticDeclarations.tripData.getCurrentTip();
                }

                if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardBalance() > 0) {
                    // INVISIBLE rather than GONE, so the button keeps its space and the layout
                    // does not shift once a card balance is known.
                    binding.btnCheckCardBalance.setVisibility(View.INVISIBLE);
                }

                // Lets the payment fragment recompute its amount whenever this screen resumes.
                if (getActivity() != null && ((MainActivity) getActivity()).tripPaymentFragment != null) {
                    ((MainActivity) getActivity()).tripPaymentFragment.setPaymentAmount();
                }

                if (!StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)
                        && ((MainActivity) getActivity()).isMeterON != 2) {
                    // Shown only for responses longer than two characters. Example: "OK" hides the
                    // row, while "Approved 25.00" shows it.
                    binding.tvTripDetailInquiryResponse.setVisibility(StaticDeclarations.INQUIRY_RESPONSE.length() <= 2 ? View.GONE : View.VISIBLE);
                    if (StaticDeclarations.tripData != null && StaticDeclarations.INQUIRY_RESPONSE.length() > 2) {
                        // Without tripData the row keeps the max_card_charge label that
                        // updateAppLanguage wrote just before.
                        binding.tvTripDetailInquiryResponse.setText(StaticDeclarations.INQUIRY_RESPONSE);
                    }
                }
            } else {
                StaticFunctions.WriteinLogFile("TripDetailFragment", "Orphan Fragment\n");
                StaticFunctions.showToast("TripDetailFragment Orphan Fragment", Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            String exceptionMessage = "[Exception in TripDetailFragment:onResume] "
                    + "\n[" + e.getMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
            StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Applies the app language as soon as the fragment attaches, before any view exists. The cast
     * assumes the host is MainActivity; any exception is only logged.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        try {
            super.onAttach(context);
            ((MainActivity) context).changeAppLanguage();
        } catch (Exception e) {
            String exceptionMessage = "[Exception in TripDetailFragment:onAttach] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    //endregion

    private void generateQRC() {
        try {
            String fare = "";
            // getSize reports the display size in pixels, which becomes the QR dimension.
            Display display = ((WindowManager) requireActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int smallerDimension = Math.min(size.x, size.y);
            smallerDimension = smallerDimension * 3 / 4;
            if (StaticDeclarations.tripData != null) {
                // With a fixed price, extras are subtracted so the encoded fare is the fixed price
                // net of extras. Example: fixed price 30.00 and EXTRA_UPDATE "5" give "25.00".
                // tryParseDouble is given 0 as its fallback.
                if (StaticDeclarations.tripData.getFixedPrice() > 0) {
                    fare = String.format(Locale.US,"%.2f", StaticDeclarations.tripData.getFixedPrice() - Utils.tryParseDouble(StaticDeclarations.EXTRA_UPDATE, 0));
                } else if (StaticDeclarations.tripData.getMinPrice() > Utils.tryParseDouble(StaticDeclarations.FARE_UPDATE, 0)) {
                    // A minimum price above the current fare replaces it. Example: minimum 15 and
                    // FARE_UPDATE "12" give "15.00".
                    fare = String.format(Locale.US,"%.2f", StaticDeclarations.tripData.getMinPrice());
                } else {
                    // Otherwise FARE_UPDATE is used unformatted, so "12.5" is encoded as "12.5",
                    // not "12.50".
                    fare = StaticDeclarations.FARE_UPDATE;
                }
            } else {
                fare = StaticDeclarations.FARE_UPDATE;
            }

            // Only a value of 1 encodes "ON"; 0, 2 and any other value encode "OFF".
            String meter = MainActivity.getInstance().isMeterON == 1 ? "ON" : "OFF";
            // Each amount is Base64 of its UTF-8 bytes, and NO_WRAP keeps line breaks out of the
            // link. Tip and total are formatted to two decimals first, while extras and distance
            // are sent as stored, and distance becomes an empty value without tripData.
            String param = "&F=" + Base64.encodeToString(fare.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                    + "&E=" + Base64.encodeToString(StaticDeclarations.EXTRA_UPDATE.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                    + "&T=" + Base64.encodeToString(String.format(Locale.US,"%.2f", StaticDeclarations.TIP).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                    + "&Tt=" + Base64.encodeToString(String.format(Locale.US,"%.2f", StaticDeclarations.TOTAL_FARE).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                    + "&mi=" + Base64.encodeToString((StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getDistance() : "").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                    + "&Meter=" + meter;

            // The base URL is joined directly to "ConfirmationNo=", so it must already end where a
            // query key can start. Without tripData the confirmation number becomes "-1".
            String qrContent = StaticDeclarations.SDUrlForTripPaymentPIM + "ConfirmationNo=" + (StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1") + "&TSPID=" + StaticDeclarations.vehicleAffiliate + "&src=qrc" + param;

            // QRGEncoder takes the content, a null bundle, the "TEXT_TYPE" type and the square
            // size computed above.
            QRGEncoder qrgEncoder = new QRGEncoder(qrContent, null, "TEXT_TYPE", smallerDimension);
            bitmapQRC = qrgEncoder.encodeAsBitmap();
            // The field keeps the bitmap so the zoom overlay shows the same code that is displayed
            // inline.
            binding.ivQRC.setImageBitmap(bitmapQRC);
        } catch (Exception e) {
            // On failure the error is only logged, so bitmapQRC and the image view keep the
            // previous code.
            String exceptionMessage = "[Exception in TripDetailFragment:generateQRC] "
                    + "\n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
        }
    }

    //region Custom methods and event handlers

    private void updateAppLanguage(){
        // Each label is read from APP_LANGUAGE_CONTEXT, so the text follows the language that
        // context carries rather than the device locale.
        try {

            binding.btnSeeMore.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_see_driver_detail));
            binding.tvTripSummaryLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.fare_summary));
            binding.tvTripDetailFareLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_fare));
            binding.tvTripDetailExtrasLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_trip_extra));
            binding.tvTripDetailTipLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_receipt_trip_tip));
            binding.tvTripDetailTotalLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_trip_fare_total));
            binding.tvTripDetailAmountPaidLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_amount_paid));
            binding.btnCheckCardBalance.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_btn_check_card_balance));
            binding.tvTripDetailInquiryResponse.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.max_card_charge));
            binding.tvTripDetailBalDueLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_balance_due));
            binding.tvTripDetailMinFlatFareLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_minimum_fare));

            // After relabelling, updateTripDetail rewrites the amounts and the labels it owns,
            // such as flat versus minimum fare and the inquiry text.
            if (binding.btnSeeMore != null) {
                binding.btnSeeMore.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_see_driver_detail));
                binding.tvTripSummaryLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.fare_summary));
                binding.tvTripDetailFareLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_fare));
                binding.tvTripDetailExtrasLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_trip_extra));
                binding.tvTripDetailTipLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_receipt_trip_tip));
                binding.tvTripDetailTotalLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_trip_fare_total));
                binding.tvTripDetailAmountPaidLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_amount_paid));
                binding.btnCheckCardBalance.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_btn_check_card_balance));
                binding.tvTripDetailInquiryResponse.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.max_card_charge));
                binding.tvTripDetailBalDueLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_balance_due));
                binding.tvTripDetailMinFlatFareLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_minimum_fare));
                // Called last so the labels that updateTripDetail picks replace the defaults set
                // above. When called on the UI thread, runOnUiThread runs the update at once,
                // which keeps this order.
                updateTripDetail();
            }
        } catch (Exception e) {
            String exceptionMessage = "[Exception in TripDetailFragment:updateAppLanguage] "
                    + "\n[" + e.getMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
            StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * Checks the radio button that matches the stored language code, then installs the listener
     * that handles a new choice.
     */
    private void changeLanguageDialog() {
        if (getActivity() != null) {
            try {

                // Codes other than "es" and "en" leave the radio state as it is.
                if (AppSharedPreferences.getLanguage(getActivity()).equalsIgnoreCase("es")) {
                    binding.selectLanguages.rbSpanish.setChecked(true);
                } else if (AppSharedPreferences.getLanguage(getActivity()).equalsIgnoreCase("en")) {
                    binding.selectLanguages.rbEnglish.setChecked(true);
                }

                // The listener is attached only after the preselection, so checking the stored
                // language is not handled as a user choice.
                binding.selectLanguages.radioGroupLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        changeLanguageClickEvent(checkedId);
                    }
                });
            } catch (Exception e) {
                String exceptionMessage = "[Exception in TripDetailFragment:changeLanguageDialog] "
                        + "\n[" + e.getMessage() + "]";
                StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
                StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripDetailFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripDetailFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Closes the picker, turns the chosen label into a language code and stores it. When the
     * language really changed, it applies it app-wide and relabels this fragment and the fragment
     * currently in view.
     */
    private void changeLanguageClickEvent(int checkedId) {
        try {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideChangeLanguageDialog();
            }
            // The id comes from the checked-change callback, so it names the button that was just
            // selected.
            RadioButton rb = binding.selectLanguages.radioGroupLanguage.findViewById(checkedId);
            // Matches on the button's visible text, ignoring case, so a choice only registers when
            // the radio labels read Spanish or English.
            if(rb.getText().toString().equalsIgnoreCase("Spanish")){
                languageToChange = "es";
            } else if (rb.getText().toString().equalsIgnoreCase("English")){
                languageToChange = "en";
            }
            if (getActivity() != null) {
                // The comparison has to run before setLanguage; comparing after the write would
                // always find the codes equal.
                restartApp = !languageToChange.equalsIgnoreCase(AppSharedPreferences.getLanguage(getActivity()));
                // The code is stored, and pimStatusUpdate is called, even when the language did
                // not change.
                AppSharedPreferences.setLanguage(getActivity(), languageToChange);
                ((MainActivity) getActivity()).pimStatusUpdate();
            }
            // MainActivity.changeAppLanguage is called before this fragment relabels itself. Then
            // only the fragment named by fragmentInView is refreshed; other fragments are left as
            // they are.
            if (restartApp) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).changeAppLanguage();
                }
                updateAppLanguage();
                if (StaticDeclarations.fragmentInView.equalsIgnoreCase(DriverInfoFragment.TAG)) {
                    ((MainActivity) getActivity()).driverInfoFragment.updateAppLanguage();
                }else if (StaticDeclarations.fragmentInView.equalsIgnoreCase(CardTypeFragment.TAG)) {
                    ((MainActivity) getActivity()).cardTypeFragment.updateAppLanguage();
                } else if (StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)) {
                    ((MainActivity) getActivity()).tripPaymentFragment.updateAppLanguage();
                } else if (StaticDeclarations.fragmentInView.equalsIgnoreCase(NavigationFragment.TAG)) {
                    // Unlike the other branches, NavigationFragment is reached through its own
                    // static instance rather than a MainActivity field.
                    NavigationFragment.navigationFragment.updateAppLanguage();
                }

                // Cleared so a later selection of the same language does not relabel again.
                restartApp = false;
            }
        } catch (Exception e) {
            String exceptionMessage = "[Exception in TripDetailFragment:changeLanguageClickEvent] "
                    + "\n[" + e.getMessage() + "]";
            StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
            StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
        }
    }

    /**
     * Wires each view to both listeners of this fragment. Views without a case in guiEvents, such
     * as the summary and the amount values, have their taps and long presses consumed without any
     * action.
     */
    private void clickListener() {
        if (getActivity() != null) {
            try {
                binding.ivDriverSnap.setOnClickListener(this);
                binding.rltripSummary.setOnClickListener(this);
                binding.tvTripDetailDriverName.setOnClickListener(this);
                binding.btnSeeMore.setOnClickListener(this);
                binding.btnCheckCardBalance.setOnClickListener(this);
                binding.btnShareLocation.setOnClickListener(this);
                binding.btnEmailText.setOnClickListener(this);
                binding.tvTripDetailFareValue.setOnClickListener(this);
                binding.tvTripDetailExtrasValue.setOnClickListener(this);
                binding.tvTripDetailTipValue.setOnClickListener(this);
                binding.tvTripDetailTotalValue.setOnClickListener(this);
                binding.ivDriverSnap.setOnLongClickListener(this);
                binding.rltripSummary.setOnLongClickListener(this);
                binding.tvTripDetailDriverName.setOnLongClickListener(this);
                binding.btnSeeMore.setOnLongClickListener(this);
                binding.btnCheckCardBalance.setOnLongClickListener(this);
                binding.btnShareLocation.setOnLongClickListener(this);
                binding.btnEmailText.setOnLongClickListener(this);
                binding.tvTripDetailFareValue.setOnLongClickListener(this);
                binding.tvTripDetailExtrasValue.setOnLongClickListener(this);
                binding.tvTripDetailTipValue.setOnLongClickListener(this);
                binding.tvTripDetailTotalValue.setOnLongClickListener(this);
            } catch (Exception e) {
                String exceptionMessage = "[Exception in TripDetailFragment:clickListener] "
                        + "\n[" + e + "]";
                StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
                StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripDetailFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripDetailFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * A tap performs the action in normal mode and only speaks the label in accessibility mode.
     * Example: with IS_ACCESSIBILITY_MODE true, a tap on the driver-info button reads its name
     * aloud.
     */
    @Override
    public void onClick(View view) {
        if (getActivity() != null) {
            try {
                guiEvents(view, !StaticDeclarations.IS_ACCESSIBILITY_MODE);
            } catch (Exception e) {
                String exceptionMessage = "[Exception in TripDetailFragment:onClick] "
                        + "\n[" + e.getMessage() + "]";
                StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
                StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripDetailFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripDetailFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * The reverse of onClick. In accessibility mode a long press performs the action; otherwise it
     * only speaks the label.
     */
    @Override
    public boolean onLongClick(View view) {
        if (getActivity() != null) {
            // Returning true below consumes the long press, so the view does not also deliver a
            // normal click on release.
            guiEvents(view, StaticDeclarations.IS_ACCESSIBILITY_MODE);
        } else {
            StaticFunctions.WriteinLogFile("TripDetailFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripDetailFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
        return true;
    }

    // performAction: true runs the button's action, false only speaks its label
    private void guiEvents(View view, boolean performAction) {
        // Dispatches on view id. The picture and driver-layout cases only close the language
        // picker and ignore performAction; the button cases either act or call
        // accessibilityTextToSpeech with a localized label.
        if (getActivity() != null) {
            try {
                switch (view.getId()) {

                    case R.id.iv_driver_snap:
                    case R.id.rlTripDetailDriverLayout:
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).hideChangeLanguageDialog();
                        }
                        break;

                    case R.id.btnSeeMore:
                        if (performAction) {
                            // The button shows, while ALLOW_CHECK_BALANCE is set, for a null
                            // tripData or an unpaid trip with zero card balance.
                            if ((StaticDeclarations.tripData == null || (StaticDeclarations.tripData.getTripPayStatus().equals("0") && StaticDeclarations.tripData.getCardBalance() == 0)) && StaticDeclarations.ALLOW_CHECK_BALANCE)
                                binding.btnCheckCardBalance.setVisibility(View.VISIBLE);
                            // The button toggles: from DriverInfoFragment it goes back to
                            // HomeFragment, and from any other screen it opens DriverInfoFragment.
                            if (StaticDeclarations.fragmentInView.equalsIgnoreCase(DriverInfoFragment.TAG)) {
                                ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                            } else {
                                ((MainActivity) getActivity()).showFragment(DriverInfoFragment.TAG);
                            }
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            // In the speak-only mode the screen does not change; the driver-info
                            // label is read aloud.
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_btn_driver_info));
                        }
                        break;

                    // Starts or cancels a balance check depending on whether CardTypeFragment is
                    // already in view.
                    case R.id.btn_check_card_balance:
                        if (performAction) {
                            if (!StaticDeclarations.fragmentInView.equalsIgnoreCase(CardTypeFragment.TAG)) {
                                binding.btnCheckCardBalance.setVisibility(View.INVISIBLE);
                                // Vouchers are payment methods containing "Voucher", or ending in
                                // "-V" but not "R-V". Example: "P-V" counts as a voucher and
                                // "PR-V" does not. For vouchers the swipe overlay is hidden,
                                // onLoadingFinish is called on the SDK object and the home screen
                                // returns.
                                if (StaticDeclarations.tripData != null && (StaticDeclarations.tripData.getPaymentMethod().contains("Voucher")
                                        || (StaticDeclarations.tripData.getPaymentMethod().endsWith("-V") && !StaticDeclarations.tripData.getPaymentMethod().endsWith("R-V")))) {
                                    ((MainActivity) getActivity()).swipeOverlay.setVisibility(View.GONE);
                                    // StaticDeclarations.ingenicoSdk must be set here, because the
                                    // call is made without a null check.
                                    StaticDeclarations.ingenicoSdk.onLoadingFinish();
                                    ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                                } else if (MainActivity.getInstance().initialInquiryNeeded && (StaticDeclarations.tripData == null || (StaticDeclarations.tripData.getTripPayStatus().equals("0") && StaticDeclarations.tripData.getCardBalance() == 0))) {
                                    ((MainActivity) getActivity()).showFragment(CardTypeFragment.TAG);
                                } else if (!MainActivity.getInstance().initialInquiryNeeded) {
                                    // With no inquiry needed, the button is removed entirely
                                    // (GONE); when an inquiry is needed but the trip condition
                                    // fails, it stays INVISIBLE.
                                    binding.btnCheckCardBalance.setVisibility(View.GONE);
                                }
                            } else {
                                // A second press while CardTypeFragment is showing cancels the
                                // check: the button reappears and the home screen returns.
                                binding.btnCheckCardBalance.setVisibility(View.VISIBLE);
                                ((MainActivity) getActivity()).showFragment(HomeFragment.TAG);
                            }
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.nav_btn_check_balance));
                        }
                        break;

                    case R.id.btn_share_location:
                        if (performAction) {
                            // Set before the shared dialog opens, so its OK handler knows to post
                            // the location request.
                            isShareMyLocation = true;
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                            showEmailTextDialog();
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_share_my_location_btn));
                        }
                        break;

                    case R.id.btn_email_text:
                        if (performAction) {
                            // Cleared so the same dialog only saves and validates the contact
                            // details without posting.
                            isShareMyLocation = false;
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideChangeLanguageDialog();
                            }
                            showEmailTextDialog();
                        } else {
                            StaticFunctions.accessibilityTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_email_text_btn));
                        }
                        break;
                }
            } catch (Exception e) {
                String exceptionMessage = "[Exception in TripDetailFragment:guiEvents] "
                        + "\n[" + e.getMessage() + "]";
                StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
                StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripDetailFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripDetailFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Loads the driver picture with Glide, tying the request to this fragment's lifecycle.
     * DiskCacheStrategy.ALL caches both the original and the resized image on disk.
     */
    private void getDriverSnap(String driverPictureUrl, ImageView driverSnap) {
        if (getActivity() != null) {
            try {
                Glide.with(this)
                        .load(driverPictureUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(driverSnap);
            } catch (Exception e) {
                String exceptionMessage = "[Exception in TripDetailFragment:getDriverSnap] "
                        + "\n[" + e.getMessage() + "]";
                StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
                StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripDetailFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripDetailFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Recomputes the amounts from shared state and redraws the whole trip summary. The work is
     * posted with runOnUiThread, so the method may be called from any thread.
     */
    public void updateTripDetail(){
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    // Driver details come from the last heartbeat saved in preferences. When there
                    // is none, the name and picture keep their current state.
                    HeartBeatInfo heartBeatInfo = AppSharedPreferences.getHeartBeatInfo(getActivity());
                    if (heartBeatInfo != null) {
                        // An empty name leaves the previous name on screen.
                        if (!heartBeatInfo.getDriverName().isEmpty()) {
                            binding.tvTripDetailDriverName.setText(heartBeatInfo.getDriverName());
                        }

                        // The picture loads only for URLs ending in .png or .jpg, checked
                        // case-insensitively. Example: "PHOTO.JPG" loads, "photo.webp" does not.
                        if (!heartBeatInfo.getDriverPicture().isEmpty() &&
                                (heartBeatInfo.getDriverPicture().toLowerCase().endsWith(".png") || heartBeatInfo.getDriverPicture().toLowerCase().endsWith(".jpg"))) {
                            getDriverSnap(heartBeatInfo.getDriverPicture(), binding.ivDriverSnap);
                        }
                    }

                    Double fare, extra;
                    // Both shared strings must parse as numbers. An empty or non-numeric value
                    // throws here, and the catch below logs it and skips the rest of the refresh.
                    fare = Double.parseDouble(StaticDeclarations.FARE_UPDATE);
                    extra = Double.parseDouble(StaticDeclarations.EXTRA_UPDATE);
                    if (StaticDeclarations.tripData != null) {
                        // A zero fare counts as no live update: the trip's stored fare, extras,
                        // paid amount and tip are copied into the shared fields. Example:
                        // FARE_UPDATE "0" with a stored fare of 18.4 becomes FARE_UPDATE "18.4".
                        if (fare == 0) {
                            fare = StaticDeclarations.tripData.getCurrentFare();
                            extra = StaticDeclarations.tripData.getCurrentExtra();
                            StaticDeclarations.FARE_UPDATE = String.valueOf(fare);
                            StaticDeclarations.EXTRA_UPDATE = String.valueOf(extra);
                            // Rounded to two decimals by formatting and parsing again. Example:
                            // 7.499 becomes 7.5.
                            StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US,"%.2f", StaticDeclarations.tripData.getPaidAmount()));
                            StaticDeclarations.TIP = StaticDeclarations.tripData.getCurrentTip();
                        } else {
                            // A nonzero fare flows the other way: the shared values are written
                            // into tripData, so the trip object follows the latest update.
                            StaticDeclarations.tripData.setCurrentFare(fare);
                            StaticDeclarations.tripData.setCurrentExtra(extra);
                            StaticDeclarations.tripData.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
                            StaticDeclarations.tripData.setCurrentTip(StaticDeclarations.TIP);
                        }
                    }

                    // When both icabbiData and ITC_DIM_ADDRESS are null, the total is fare plus
                    // extras plus tip, with empty strings read as 0.00. Example: "20.00", "2.50"
                    // and a tip of 3 give 25.50.
                    if (StaticDeclarations.icabbiData == null && AppConstants.ITC_DIM_ADDRESS == null) {
                        StaticDeclarations.TOTAL_FARE = Double.parseDouble(StaticDeclarations.FARE_UPDATE.isEmpty() ? "0.00" : StaticDeclarations.FARE_UPDATE)
                            + Double.parseDouble(StaticDeclarations.EXTRA_UPDATE.isEmpty() ? "0.00" : StaticDeclarations.EXTRA_UPDATE) + StaticDeclarations.TIP;
                    } else {
                        // Otherwise the trip's own total plus TIP is used. Without tripData,
                        // TOTAL_FARE keeps its previous value.
                        if (StaticDeclarations.tripData != null) {
                            StaticDeclarations.TOTAL_FARE = StaticDeclarations.tripData.getTotal() + StaticDeclarations.TIP;
                        }
                    }

                    // Rounds the total to two decimals. Example: 25.499 becomes 25.5.
                    StaticDeclarations.TOTAL_FARE = Double.parseDouble(String.format(Locale.US,"%.2f", StaticDeclarations.TOTAL_FARE));

                    // The payment fragment recomputes its amount and tip only after TOTAL_FARE has
                    // its final value.
                    if(getActivity() != null && ((MainActivity) getActivity()).tripPaymentFragment != null) {
                        ((MainActivity) getActivity()).tripPaymentFragment.setPaymentAmount();
                        ((MainActivity) getActivity()).tripPaymentFragment.calculateTip();
                    }

                    // Setting these texts fires the watchers from onViewCreated, which speak only
                    // the amounts whose text changed.
                    String totalFare = String.format(Locale.US,"%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.TOTAL_FARE);
                    binding.tvTripDetailFareValue.setText(String.format(Locale.US,"%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, fare));
                    binding.tvTripDetailExtrasValue.setText(String.format(Locale.US,"%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, extra));
                    binding.tvTripDetailTipValue.setText(String.format(Locale.US,"%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.TIP));
                    binding.tvTripDetailTotalValue.setText(totalFare);

                    if (StaticDeclarations.tripData != null) {
                        // Regenerating here keeps the QR link in step with the amounts just
                        // computed.
                        showQRCAndLocation();
                    }

                    if (StaticDeclarations.tripData != null) {
                        // The surcharge row appears only when the trip has a surcharge above zero
                        // and the payment screen is in view.
                        binding.paymentRelative.setVisibility(StaticDeclarations.tripData.getPaymentSurcharge() > 0
                                && StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG) ? View.VISIBLE : View.GONE);
                    }

                    // The tip rows are hidden only when tripData exists and says tip is not
                    // applicable; without tripData they stay visible.
                    binding.tvTripDetailTipLbl.setVisibility(StaticDeclarations.tripData != null && (!StaticDeclarations.tripData.isTipApplicable()) ? View.GONE : View.VISIBLE);
                    binding.tvTripDetailTipValue.setVisibility(StaticDeclarations.tripData != null && (!StaticDeclarations.tripData.isTipApplicable()) ? View.GONE : View.VISIBLE);

                    if (StaticDeclarations.tripData != null && (StaticDeclarations.tripData.getMinPrice() > 0 || StaticDeclarations.tripData.getFixedPrice() > 0)) {
                        binding.tvTripDetailMinFlatFareLbl.setVisibility(View.VISIBLE);
                        binding.tvTripDetailMinFlatFareValue.setVisibility(View.VISIBLE);
                        // A fixed price that differs from the minimum is shown under the flat-fare
                        // label. When the two are equal, the minimum-fare branch below handles it
                        // instead.
                        if (StaticDeclarations.tripData.getFixedPrice() > 0 && (StaticDeclarations.tripData.getFixedPrice() != StaticDeclarations.tripData.getMinPrice())) {
                            binding.tvTripDetailMinFlatFareLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_flat_fare));
                            binding.tvTripDetailMinFlatFareValue.setText(String.format(Locale.US,"%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.tripData.getFixedPrice()));
                        } else if (StaticDeclarations.tripData.getMinPrice() > 0) {
                            // The minimum row is hidden once the fare exceeds the minimum.
                            // Example: minimum 10 with fare 12 hides the row, while fare 8 shows
                            // "$10.00".
                            if (fare > StaticDeclarations.tripData.getMinPrice()) {
                                binding.tvTripDetailMinFlatFareLbl.setVisibility(View.GONE);
                                binding.tvTripDetailMinFlatFareValue.setVisibility(View.GONE);
                            } else {
                                binding.tvTripDetailMinFlatFareLbl.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.trip_detail_fragment_minimum_fare));
                                binding.tvTripDetailMinFlatFareValue.setText(String.format(Locale.US,"%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, StaticDeclarations.tripData.getMinPrice()));
                            }
                        }
                    } else {
                        binding.tvTripDetailMinFlatFareLbl.setVisibility(View.GONE);
                        binding.tvTripDetailMinFlatFareValue.setVisibility(View.GONE);
                    }

                    if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardBalance() > 0) {
                        // INVISIBLE keeps the button's space once a balance is known, as in
                        // onResume.
                        binding.btnCheckCardBalance.setVisibility(View.INVISIBLE);
                    }

                    // Same inquiry-response rule as in onResume, applied again after each refresh.
                    if (!StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)
                            && ((MainActivity) getActivity()).isMeterON != 2) {
                        binding.tvTripDetailInquiryResponse.setVisibility(StaticDeclarations.INQUIRY_RESPONSE.length() <= 2 ? View.GONE : View.VISIBLE);
                        if (StaticDeclarations.tripData != null && StaticDeclarations.INQUIRY_RESPONSE.length() > 2) {
                            binding.tvTripDetailInquiryResponse.setText(StaticDeclarations.INQUIRY_RESPONSE);
                        }
                    }

                    // Writes a debug log entry with the confirmation number, or "trip data null".
                    Log.d("Backseat:", "updateTripDetail:saveTripData: " + (StaticDeclarations.tripData == null ? "trip data null" : StaticDeclarations.tripData.getConfirmationNumber()));
                } catch (Exception e) {
                    String exceptionMessage = "[Exception in TripDetailFragment:updateTripDetail] "
                            + "\n[" + e + "]";
                    StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
                    StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
                }
            });
        } else {
            StaticFunctions.WriteinLogFile("TripDetailFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripDetailFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * An empty payment URL turns the QR path off. The pay area, the share-location button and
     * MainActivity's QR overlay are all hidden.
     */
    public void showQRCAndLocation(){
        if (StaticDeclarations.SDUrlForTripPaymentPIM.isEmpty()) {
            binding.llClickToPay.setVisibility(View.GONE);
            binding.btnShareLocation.setVisibility(View.GONE);
            if (MainActivity.getInstance() != null && MainActivity.getInstance().qrcOverlay != null) {
                MainActivity.getInstance().qrcOverlay.setVisibility(View.GONE);
            }
        } else {
            // The share button is only made visible when isMeterON is below 2; otherwise it keeps
            // whatever visibility it already has.
            if(MainActivity.getInstance().isMeterON < 2){
                binding.btnShareLocation.setVisibility(View.VISIBLE);
            }
            binding.llClickToPay.setVisibility(View.VISIBLE);
            // A non-empty URL always rebuilds the QR, so the code reflects the current shared
            // amounts.
            generateQRC();
        }
    }

    /**
     * Opens a dialog for an email address and a phone number, prefilled from the shared values.
     * Both fields are masked on screen, and the phone number is hyphenated while typing. OK
     * validates the input and may post the share-location request.
     */
    private void showEmailTextDialog() {
        if (getActivity() != null) {
            try {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated with a null parent because the dialog supplies its own window.
                View layoutView = inflater.inflate(R.layout.dialog_email_text, null);

                final Dialog dialog = new Dialog(getActivity());

                // Must come before setContentView, since window features cannot be requested after
                // content is set.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(layoutView);

                final EditText etEmail = layoutView.findViewById(R.id.etEmail);
                final EditText etPhoneNumber = layoutView.findViewById(R.id.etPhoneNumber);

                Button btnOk = layoutView.findViewById(R.id.btnOk);
                Button btnCancel = layoutView.findViewById(R.id.btnCancel);

                etEmail.setText(StaticDeclarations.emailVal);
                etPhoneNumber.setText(StaticDeclarations.cellNumberVal);
                etPhoneNumber.setTransformationMethod(null);
                // The masking only changes what is displayed; getText still returns the real
                // digits, which the OK handler reads.
                etPhoneNumber.setTransformationMethod(new ChangePhoneTransformation());

                etEmail.setTransformationMethod(new ChangeEmailTransformation());

                // All three callbacks are overridden without calling super, so the base class's
                // own formatting does not run. The custom afterTextChanged below inserts hyphens
                // after the third and sixth digits.
                etPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
                    // True while the user is deleting; set in beforeTextChanged so
                    // afterTextChanged skips reformatting.
                    private boolean backspacingFlag = false;
                    // Marks that the next afterTextChanged call comes from this watcher's own
                    // setText.
                    private boolean editedFlag = false;
                    // Distance of the cursor from the end of the text, used to put the cursor back
                    // in the same place after reformatting.
                    private int cursorComplement;

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        // Measured before the edit, so after setText the cursor is restored at the
                        // same distance from the end.
                        cursorComplement = charSequence.length() - etPhoneNumber.getSelectionStart();
                        // count counts removed characters and after counts inserted ones, so more
                        // removed than inserted means a deletion. Formatting is skipped while
                        // deleting, so the user can erase hyphens.
                        backspacingFlag = count > after;
                    }


                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Strips everything but digits, so the hyphens are rebuilt from scratch on
                        // every pass.
                        String phone = editable.toString().replaceAll("[^\\d]", "");

                        // setText below calls this watcher again. The flag turns that nested call
                        // into a reset, which prevents endless recursion.
                        if (!editedFlag) {
                            // Six or more digits are grouped 3-3-rest. Example: "5551234" becomes
                            // "555-123-4".
                            if (phone.length() >= 6 && !backspacingFlag) {
                                editedFlag = true;
                                String ans = phone.substring(0, 3) + "-" +
                                        phone.substring(3, 6) + "-" +
                                        phone.substring(6);
                                etPhoneNumber.setText(ans);
                                etPhoneNumber.setSelection(etPhoneNumber.getText().length() - cursorComplement);
                            } else if (phone.length() >= 3 && !backspacingFlag) {
                                editedFlag = true;
                                String ans = phone.substring(0, 3) + "-" +
                                        phone.substring(3);
                                etPhoneNumber.setText(ans);
                                etPhoneNumber.setSelection(etPhoneNumber.getText().length() - cursorComplement);
                            }
                        } else {
                            editedFlag = false;
                        }
                    }
                });

                // The entered values are saved to the shared fields before validation, so they
                // reappear the next time the dialog opens, even when rejected.
                btnOk.setOnClickListener(view ->
                {
                    StaticDeclarations.emailVal = etEmail.getText().toString();
                    StaticDeclarations.cellNumberVal = etPhoneNumber.getText().toString();

                    // Checks run in order: both fields empty, then an invalid email, then an
                    // invalid phone number. Each failure shows a toast and returns, leaving the
                    // dialog open.
                    if (StaticDeclarations.emailVal.isEmpty() && StaticDeclarations.cellNumberVal.isEmpty()) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.enter_email_or_phone_number), -1, true);
                        }
                        return;
                    } else if (!StaticDeclarations.emailVal.isEmpty() && !StaticFunctions.isEmailValid(StaticDeclarations.emailVal)) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_enter_valid_email), -1, true);
                        }
                        return;
                    } else if (!StaticDeclarations.cellNumberVal.isEmpty() && !StaticFunctions.isCellNumberValid(StaticDeclarations.cellNumberVal)) {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_enter_valid_phone_number), -1, true);
                        }
                        return;
                    } else if (isShareMyLocation) {
                        isShareMyLocation = false;
                        Map<String, String> params = new HashMap<>();
                        // Without tripData the confirmation number is sent as "-1", as in the QR
                        // link.
                        params.put("confirmationno", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1");
                        params.put("email", StaticDeclarations.emailVal);
                        params.put("phoneno", StaticDeclarations.cellNumberVal);

                        MainActivity.getInstance().mHttpRequest.postHttp(35, params, false, 1);
                    }

                    // Uses the input method manager fetched in onResume. Clearing the fields does
                    // not affect the saved shared values.
                    imm.hideSoftInputFromWindow(btnOk.getWindowToken(), 0);
                    etEmail.setText("");
                    etPhoneNumber.setText("");
                    dialog.dismiss();
                });//===== On Accept
                // Cancel closes without saving, so the shared email and phone values keep their
                // previous contents.
                btnCancel.setOnClickListener(view ->
                {
                    imm.hideSoftInputFromWindow(btnCancel.getWindowToken(), 0);
                    dialog.dismiss();
                });//===== On Cancel
                dialog.show();
            } catch (Exception e) {
                String exceptionMessage = "[Exception in TripDetailFragment:showEmailTextDialog] "
                        + "\n[" + e + "]";
                StaticFunctions.WriteinLogFile("TripDetailFragment", exceptionMessage + "\n");
                StaticFunctions.showToast(exceptionMessage, Toast.LENGTH_LONG);
            }
        } else {
            StaticFunctions.WriteinLogFile("TripDetailFragment", "Orphan Fragment\n");
            StaticFunctions.showToast("TripDetailFragment Orphan Fragment", Toast.LENGTH_LONG);
        }
    }

    /**
     * Masks a phone number on screen. Positions 3 and 7 always show a hyphen, the last two
     * characters show as typed and the rest show as '*'. Example: "555-123-4567" is displayed as
     * "***-***-**67".
     */
    public class ChangePhoneTransformation extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // A new wrapper is made for each call and reads the source live, so the mask follows
            // every edit.
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            /**
             * Holds the field's text without copying it, so length and characters are read fresh
             * each time.
             */
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            public char charAt(int index) {
                char character;
                // The position checks come before the last-two check. Example: in a four-character
                // text, index 3 shows '-' even though it is one of the last two.
                if (index == 3)
                    character = '-';
                else if (index == 7)
                    character = '-';
                else if (index == mSource.length() - 1 || index == mSource.length() - 2) {
                    character = mSource.charAt(index);
                } else {
                    character = '*'; // Mask everything but the separators and the last two digits
                }
                return (character); // Return character
            }

            public int length() {
                return mSource.length(); // Return default
            }

            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }

    public class ChangeEmailTransformation extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            /**
             * Holds the field's text without copying it; every charAt call searches it again for
             * '@' and '.'.
             */
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            public char charAt(int index) {
                char character;
                if (index == 0) {
                    character = mSource.charAt(index);
                } else if (index == mSource.toString().indexOf("@")) {
                    character = mSource.charAt(index);
                } else if (index == mSource.toString().indexOf("@") + 1) {
                    character = mSource.charAt(index);
                } else if (index == mSource.toString().indexOf(".")) {
                    character = mSource.charAt(index);
                } else if (mSource.charAt(index) == '.') {
                    character = mSource.charAt(index);
                } else if (mSource.toString().contains("@") && mSource.toString().contains(".") && mSource.toString().lastIndexOf(".") > mSource.toString().lastIndexOf("@")) {
                    if (index >= mSource.toString().lastIndexOf(".")) {
                        character = mSource.charAt(index);
                    } else {
                        character = '*'; // Mask the rest of the address before the domain suffix
                    }
                } else {
                    character = '*';
                }
                return (character); // Return character
            }

            public int length() {
                return mSource.length(); // Return default
            }

            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }
}
