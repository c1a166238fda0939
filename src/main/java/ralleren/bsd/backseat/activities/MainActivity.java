/*
 * Starts the back-seat app and stays its hub: onCreate loads settings, the language context and
 * speech, installs the crash handler, binds the overlays and fragments, creates the card reader
 * object for the configured SDSwiperType, opens the front-seat and icabbi tunnels, shows home and
 * sends a first status heartbeat. A 5-second tick on the main looper then retries the ingenicoSdk
 * reader until it is ready, reconnects a dropped front-seat tunnel and repeats the heartbeat. Card
 * requests (pre-auth and prepaid track reads) pass the same gate: reader connected and ready, no
 * battery check running, session renewed, and only then the swipe overlay and the reader call.
 * State is shared with the fragments and reader classes through StaticDeclarations and
 * BackSeatStatus statics and through getInstance. Back-office answers return in
 * callbackResponseReceived, and front-seat messages leave as JSON strings through
 * backseatServiceMessenger.
 */
package ralleren.bsd.backseat.activities;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ralleren.bsd.backseat.Backseat;
import ralleren.bsd.backseat.IngenicoSdk;
import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.ChangeLanguageHelper;
import ralleren.bsd.backseat.classes.HeartBeatInfo;
import ralleren.bsd.backseat.classes.MyExceptionHandler;
import ralleren.bsd.backseat.classes.SquareReader;
import ralleren.bsd.backseat.classes.TriPosReader;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.CardTypeFragment;
import ralleren.bsd.backseat.fragments.DriverInfoFragment;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.TripDetailFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.interfaces.SwiperReadyListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;
import ralleren.bsd.backseat.network.IcabbiTunnel;
import ralleren.bsd.backseat.network.MeterTunnel;
import ralleren.bsd.backseat.services.UsbService;

/**
 * The launcher and the hub of the app. It holds the trip panel (TripDetailFragment) beside the main
 * container (home, payment, card type, driver info), the swipe and QR overlays, and the links to
 * the card reader, the back office and the front seat.
 */
public class MainActivity extends AppCompatActivity implements CallbackResponseListener, SwiperReadyListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance; null
     * before creation and after destruction, so callers of getInstance must check it.
     */
    private static MainActivity mainActivity;
    /**
     * The tick runs every 5 s: the reader connectivity until it is ready, the front-seat link when
     * it is down, and the PIM status heartbeat every 12th tick (60 s).
     */
    private static final int TICK_MS = 5000, HEARTBEAT_TICKS = 12, TUNNEL_RETRY_TICKS = 3;
    /**
     * Counts ticks since start; the heartbeat fires when it is a multiple of HEARTBEAT_TICKS, so
     * on ticks 12, 24, 36 and so on.
     */
    private int tickCounter = 0;
    /**
     * Three separate main-looper handlers let showSwipeCancelButton clear its own pending reveal
     * without dropping ticks or retries; onDestroy clears all three.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    private final Runnable tickRunnable = this::tick;
    private final Handler swipeCancelHandler = new Handler(Looper.getMainLooper());
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * The confirmation number the media links were last loaded for; null forces the first load in
     * homeScreenStatus.
     */
    private String lastMediaRefreshConfirmation = null;
    /**
     * The trip state home was last started with; a change while home is in view starts it again.
     */
    private String homeTripState = null;
    /**
     * The one dialog kept by customDialog, which dismisses it before building the next.
     */
    private Dialog customDialog;
    private View tripDetailPanel;

    public TripDetailFragment tripdetailFragment;
    public TripPaymentFragment tripPaymentFragment;
    public CardTypeFragment cardTypeFragment;
    public DriverInfoFragment driverInfoFragment;
    public HomeFragment homeFragment;

    public View swipeOverlay, qrcOverlay, fastenSeatBeltImg;
    public Button btnSwipeCancel;
    public TextView tvSwipeTitle, tvPaymentAmountLbl, tvPaymentAmountVal, tvInternet;
    public LinearLayout llSwipeScreenPaymentLayout;
    public ImageView ivZoomedQRC;

    /**
     * A local messenger whose handler runs on the main looper: it registers and removes tunnel
     * listeners and forwards string payloads to meter_tunnel.
     */
    public Messenger backseatServiceMessenger;
    /**
     * Filled and emptied only through messenger messages 200002 and 200003; a listener already in
     * the list is not added twice.
     */
    public final ArrayList<CallbackResponseListener> tunnelListeners = new ArrayList<>();
    public HttpVolleyRequests mHttpRequest;
    public InputMethodManager inputMethodManager;
    public MediaPlayer mediaPlayer;
    /**
     * Defaults to this activity, so readiness changes sent through it land in onSwiperReadyChanged
     * unless another listener is assigned.
     */
    public SwiperReadyListener swiperReadyListener = this;
    public MeterTunnel meter_tunnel;
    public IcabbiTunnel icabbi;

    /**
     * swiperCounter counts tick reconnect attempts for the ingenicoSdk reader and is reset to 0 on
     * readiness, disconnect or a login issue; tunnelCounter counts ticks with the front-seat
     * tunnel down.
     */
    public int swiperCounter = 0, tunnelCounter = 0;
    /**
     * 0 meter off, 1 meter on, 2 trip ended and waiting for payment.
     */
    public int isMeterON = 0;
    /**
     * Compared case-insensitively with "PICKEDUP" to choose the home layout and the seat-belt
     * reminder; starts empty.
     */
    public String tripState = "";
    /**
     * Cents to pre-authorise, set by the front seat; 0 when no pre-auth is waiting.
     */
    public int amountToPreAuth = 0;
    /**
     * showFastenSeatBelt starts true and is cleared by the first reminder, so the reminder plays
     * once until the flag is set true again.
     */
    public boolean isCardInserted = false, initialInquiryNeeded = false, showFastenSeatBelt = true;
    public boolean isRatingRequiredBasedOnSettings = true, isSignatureRequiredBasedOnSettings = true;
    /**
     * Stay at 0.0 and an empty address until updateLocation finds a last known fix.
     */
    public double currentLatitude = 0.0, currentLongitude = 0.0;
    public String currentAddress = "";

    /**
     * All three timers are cancelled in onDestroy; a cancelled java.util.Timer cannot schedule
     * again.
     */
    public Timer ingenicoBatteryTimer = new Timer(), speakerONTimerIngenicoBatteryScheduler = new Timer(), bluetoothScheduler = new Timer();
    public TimerTask ingenicoBatteryTimerTask, speakerONTimerIngenicoBatteryTimerTask, blueToothTimerTask;

    public static MainActivity getInstance() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception ends the rest of setup and is only logged, so a failure early leaves every
        // later step undone.
        try {
            // AppConstants and APP_LANGUAGE_CONTEXT come first because setMainTexts reads language
            // strings and the reader and tunnel setup read AppConstants.
            AppConstants.init(this);
            mainActivity = this;
            StaticDeclarations.GLOBAL_CONTEXT = this;
            // All user-facing strings in this class are read from this locale-wrapped context, so
            // they follow the saved language, not the device locale.
            StaticDeclarations.APP_LANGUAGE_CONTEXT = ChangeLanguageHelper.setLocale(this, AppSharedPreferences.getLanguage(this));
            StaticDeclarations.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The speech engine starts asynchronously; its language is set only when the init
            // callback reports SUCCESS.
            StaticDeclarations.textToSpeech = new TextToSpeech(this, status -> {
                if (status == TextToSpeech.SUCCESS) {
                    StaticDeclarations.textToSpeech.setLanguage(new Locale(AppSharedPreferences.getLanguage(this)));
                }
            });
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
            // A launch intent carrying the boolean extra "crash" is treated as a restart after a
            // crash, and its "crashReason" extra is logged and toasted.
            if (getIntent().getBooleanExtra("crash", false)) {
                StaticFunctions.WriteinLogFile("MainActivity", "App restarted after crash: " + getIntent().getStringExtra("crashReason") + "\n");
                Toast.makeText(this, "App restarted after crash\n" + getIntent().getStringExtra("crashReason"), Toast.LENGTH_LONG).show();
            }
            // requestPermissions returns at once with request code 1, so the updateLocation call
            // below runs whether or not the grant has arrived; a refusal ends in its catch and
            // log.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO}, 1);

            setContentView(R.layout.activity_main);
            initializeUXVariables();
            updateLocation();

            mHttpRequest = new HttpVolleyRequests(this, this);
            // what 200002 adds obj as a tunnel listener, 200003 removes it, and any other message
            // with a String obj is written to meter_tunnel, which is the branch sendToFrontSeat
            // uses; returning true marks each message handled.
            backseatServiceMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
                if (msg.what == 200002) {
                    if (msg.obj instanceof CallbackResponseListener && !tunnelListeners.contains(msg.obj)) {
                        tunnelListeners.add((CallbackResponseListener) msg.obj);
                    }
                } else if (msg.what == 200003) {
                    tunnelListeners.remove(msg.obj);
                } else if (msg.obj instanceof String && meter_tunnel != null) {
                    meter_tunnel.send((String) msg.obj);
                }
                return true;
            }));

            // The Ingenico object always exists: the payment screen reads its response texts for
            // every reader type. Only the chosen reader is connected.
            StaticDeclarations.ingenicoSdk = new IngenicoSdk();
            // The static connection settings are copied right after construction, before the first
            // tick can call ingenicoConnectivity.
            IngenicoSdk.HOSTNAME = AppConstants.READER_HOSTNAME;
            IngenicoSdk.API_KEY = AppConstants.READER_API_KEY;
            IngenicoSdk.CLIENT_VERSION = AppConstants.READER_CLIENT_VERSION;
            IngenicoSdk.userName = AppConstants.READER_USER_NAME;
            IngenicoSdk.userPassword = AppConstants.READER_PASSWORD;
            // The reader attached by USB, if any, is the attached device with a supported vendor id.
            UsbService.usbDevice = null;
            // If several supported devices are attached, the last one iterated wins; the device
            // map has no defined order.
            for (UsbDevice device : ((UsbManager) getSystemService(Context.USB_SERVICE)).getDeviceList().values()) {
                if (StaticDeclarations.SupportedSwipers.contains(device.getVendorId())) {
                    UsbService.usbDevice = device;
                }
            }
            // "Square" is matched ignoring case but "5500" with a case-sensitive endsWith; any
            // other value leaves both reader objects null, and tick brings up the ingenicoSdk
            // reader instead.
            if (StaticDeclarations.SDSwiperType.equalsIgnoreCase("Square")) {
                Backseat.squareSdk = new SquareReader(this);
            } else if (StaticDeclarations.SDSwiperType.endsWith("5500")) {
                // TriPOS: payWithCard takes its path for a swiper type ending in "5500" (e.g. "Moby5500").
                StaticDeclarations.triPosSdk = new TriPosReader(this);
            }
            // The Square and TriPOS readers are reached per sale; they are ready once created.
            if (Backseat.squareSdk != null || StaticDeclarations.triPosSdk != null) {
                // Goes through swiperReadyListener, which is this activity, so IS_SWIPER_READY and
                // IS_SWIPER_CONNECTED become true and the connectivity status "1".
                swiperReadyListener.onSwiperReadyChanged(true);
                BackSeatStatus.statusMsg = "PIM Ready";
            }

            // Does nothing without ITC_DIM_ADDRESS; when it is set but the link is down, tick
            // keeps retrying.
            startMeterTunnel();
            if (AppConstants.ICABBI_ADDRESS != null) {
                icabbi = new IcabbiTunnel(AppConstants.ICABBI_ADDRESS, AppConstants.ICABBI_PORT);
                icabbi.start();
            }

            // showFragment posts its work to the UI thread; the heartbeat goes out now rather than
            // after 60 s, and the first tick follows 5 s later.
            showFragment(HomeFragment.TAG);
            pimStatusUpdate();
            tickHandler.postDelayed(tickRunnable, TICK_MS);
        } catch (Exception e) {
            String err = "[Exception in MainActivity:onCreate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Must run after setContentView; most later methods use these views without null checks.
     */
    private void initializeUXVariables() {
        swipeOverlay = findViewById(R.id.swipeOverlay);
        tvSwipeTitle = findViewById(R.id.tvSwipeTitle);
        llSwipeScreenPaymentLayout = findViewById(R.id.llSwipeScreenPaymentLayout);
        tvPaymentAmountLbl = findViewById(R.id.tvPaymentAmountLbl);
        tvPaymentAmountVal = findViewById(R.id.tvPaymentAmountVal);
        btnSwipeCancel = findViewById(R.id.btnSwipeCancel);
        qrcOverlay = findViewById(R.id.qrcOverlay);
        ivZoomedQRC = findViewById(R.id.ivZoomedQRC);
        fastenSeatBeltImg = findViewById(R.id.fastenSeatBeltImg);
        tvInternet = findViewById(R.id.tvInternet);
        tripDetailPanel = findViewById(R.id.flTripDetailPanel);

        // Any tap on the zoomed QR closes it; taps on the swipe overlay stay on it.
        qrcOverlay.setOnClickListener(v -> qrcOverlay.setVisibility(View.GONE));
        swipeOverlay.setOnClickListener(v -> hideChangeLanguageDialog());
        btnSwipeCancel.setOnClickListener(v -> {
            // The reader is asked to abort only while a card request is marked running; the
            // overlay closes in either case.
            if (StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS || StaticDeclarations.IS_CREDIT_CARD_REQUEST || StaticDeclarations.IS_PREPAID_CARD_REQUEST) {
                cancelCreditCardInprogressTransaction();
            }
            swipeOverlay.setVisibility(View.GONE);
        });
        setMainTexts();

        // All fragments are created once and reused by showFragment; only the trip panel is
        // attached here, and commitNow attaches it synchronously before the main container is
        // filled.
        tripdetailFragment = new TripDetailFragment();
        tripPaymentFragment = new TripPaymentFragment();
        cardTypeFragment = new CardTypeFragment();
        driverInfoFragment = new DriverInfoFragment();
        homeFragment = new HomeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.flTripDetailPanel, tripdetailFragment, TripDetailFragment.TAG).commitNow();
    }

    /**
     * Relabels the views no fragment owns; called during setup and again by changeAppLanguage.
     */
    private void setMainTexts() {
        btnSwipeCancel.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.btn_cancel));
        tvInternet.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_no_internet));
        ((TextView) findViewById(R.id.tvFastenSeatBelt)).setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_fasten_seat_belt));
    }

    /**
     * fragmentInView is set before the transaction runs, because HomeFragment and
     * TripPaymentFragment only act in onResume when they are the fragment recorded as in view.
     * TripDetailFragment.TAG shows the trip panel beside the home screen; HomeFragment.TAG keeps the
     * panel only while it is wanted (fare summary chosen, or no trip picked up); the other screens
     * always show it.
     */
    public void showFragment(String tag) {
        runOnUiThread(() -> {
            try {
                Fragment fragment;
                // Every screen except home keeps the trip panel; only the home branch below can
                // hide it.
                boolean showPanel = true;
                if (tag.equalsIgnoreCase(TripPaymentFragment.TAG)) {
                    fragment = tripPaymentFragment;
                } else if (tag.equalsIgnoreCase(CardTypeFragment.TAG)) {
                    fragment = cardTypeFragment;
                } else if (tag.equalsIgnoreCase(DriverInfoFragment.TAG)) {
                    fragment = driverInfoFragment;
                } else {
                    fragment = homeFragment;
                    // Example: tag HomeFragment.TAG, summary not chosen and tripState "PICKEDUP"
                    // hides the panel and shows home full screen; any other trip state shows the
                    // panel. Unknown tags also land here and show home.
                    showPanel = tag.equalsIgnoreCase(TripDetailFragment.TAG) || StaticDeclarations.IS_TRIP_DETAIL_FRAGMENT_VISIBLE || !tripState.equalsIgnoreCase("PICKEDUP");
                }
                // TripDetailFragment.TAG and any unknown tag record HomeFragment.TAG as in view,
                // since home is what fills the container.
                String inView = fragment == homeFragment ? HomeFragment.TAG : tag;
                tripDetailPanel.setVisibility(showPanel ? View.VISIBLE : View.GONE);
                // The container is replaced only when the screen changes or the fragment is not
                // yet added; a repeated call for the screen in view leaves it alone.
                // commitAllowingStateLoss lets the switch run even after the activity saved its
                // state, as calls also come from reader callbacks.
                if (!inView.equalsIgnoreCase(StaticDeclarations.fragmentInView) || !fragment.isAdded()) {
                    StaticDeclarations.fragmentInView = inView;
                    if (fragment == homeFragment) {
                        homeTripState = tripState;
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.flMainContainer, fragment, inView).commitAllowingStateLoss();
                } else if (fragment == homeFragment && !tripState.equals(homeTripState)) {
                    // Home applies the trip state (full screen or fare summary) when it starts.
                    homeTripState = tripState;
                    // Posted so the pair runs after the current callback; detach then attach
                    // rebuilds home's view and replays its start, which makes home apply the new
                    // trip state.
                    retryHandler.post(() -> {
                        getSupportFragmentManager().beginTransaction().detach(homeFragment).commitNowAllowingStateLoss();
                        getSupportFragmentManager().beginTransaction().attach(homeFragment).commitNowAllowingStateLoss();
                    });
                }
                StaticFunctions.WriteinLogFile("MainActivity", "showFragment: " + tag + "\n");
            } catch (Exception e) {
                String err = "[Exception in MainActivity:showFragment] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        });
    }

    /**
     * Called by HomeFragment.onResume while it is in view: the status, the seat-belt reminder at the
     * start of a trip, and the media and payment icons from the back office (again for each trip).
     */
    public void homeScreenStatus() {
        try {
            // The status reads "PIM Ready" only while IS_SWIPER_READY holds; otherwise home
            // reports "Home Screen".
            BackSeatStatus.statusMsg = StaticDeclarations.IS_SWIPER_READY ? "PIM Ready" : "Home Screen";
            hideChangeLanguageDialog();
            String confirmation = StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1";
            // Media links reload when the list is empty or the confirmation number has changed
            // since the last load; "-1" with no trip and then a real number after pickup means two
            // loads.
            if (homeFragment.mediaInfoList.isEmpty() || !confirmation.equals(lastMediaRefreshConfirmation)) {
                lastMediaRefreshConfirmation = confirmation;
                homeFragment.refreshMediaLinks();
            }
            // Payment icons load only while the list is empty; unlike media they are not reloaded
            // per trip.
            if (homeFragment.paymentIconInfoList.isEmpty()) {
                homeFragment.loadPaymentTypeIcons();
            }
            // The flag is cleared before anything else so the reminder shows once; the image hides
            // 8 s later through retryHandler, whose pending work onDestroy drops.
            if (showFastenSeatBelt && tripState.equalsIgnoreCase("PICKEDUP")) {
                showFastenSeatBelt = false;
                fastenSeatBeltImg.setVisibility(View.VISIBLE);
                StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_fasten_seat_belt));
                retryHandler.postDelayed(() -> fastenSeatBeltImg.setVisibility(View.GONE), 8000);
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:homeScreenStatus] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Closes the language panel of the trip detail and puts the fare summary back under the driver
     * (under the closed panel while paying, where the driver row is hidden).
     */
    public void hideChangeLanguageDialog() {
        try {
            // Does nothing until the trip panel's binding exists, or while the language picker is
            // already hidden.
            if (tripdetailFragment != null && tripdetailFragment.binding != null && tripdetailFragment.binding.selectLanguages.rlChangeLanguage.getVisibility() == View.VISIBLE) {
                tripdetailFragment.binding.selectLanguages.rlChangeLanguage.setVisibility(View.GONE);
                // Fresh WRAP_CONTENT params carry only the one BELOW rule, replacing any other
                // rules or margins rltripSummary had.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG) ? R.id.rlChangeLanguage : R.id.rlTripDetailDriverLayout);
                tripdetailFragment.binding.rltripSummary.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:hideChangeLanguageDialog] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Rebuilds APP_LANGUAGE_CONTEXT from the saved language and relabels this activity's own views
     * and the speech. The fragments relabel themselves (TripDetailFragment calls the one in view).
     */
    public void changeAppLanguage() {
        try {
            // The language is read again from preferences, so the caller must save the new choice
            // before calling.
            String language = AppSharedPreferences.getLanguage(this);
            StaticDeclarations.APP_LANGUAGE_CONTEXT = ChangeLanguageHelper.setLocale(this, language);
            if (StaticDeclarations.textToSpeech != null) {
                StaticDeclarations.textToSpeech.setLanguage(new Locale(language));
            }
            // A null btnSwipeCancel means the views are not bound yet, and setMainTexts would fail
            // on them.
            if (btnSwipeCancel != null) {
                setMainTexts();
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:changeAppLanguage] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * A toast in the app's own layout. duration is a Toast length (-1 or LENGTH_LONG long,
     * LENGTH_SHORT short); isError adds the alert icon.
     */
    public void showCustomToast(String message, int duration, boolean isError) {
        runOnUiThread(() -> {
            try {
                View layout = LayoutInflater.from(this).inflate(R.layout.layout_custom_toast, null);
                ((TextView) layout.findViewById(R.id.tvCustomToast)).setText(message);
                layout.findViewById(R.id.ivCustomToast).setVisibility(isError ? View.VISIBLE : View.GONE);
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
                // Only error toasts are logged.
                if (isError) {
                    StaticFunctions.WriteinLogFile("MainActivity", "showCustomToast: " + message + "\n");
                }
            } catch (Exception e) {
                String err = "[Exception in MainActivity:showCustomToast] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        });
    }

    /**
     * A message dialog in the app's own layout; a new one replaces one still showing.
     */
    public void customDialog(String title, String message, boolean cancelable, boolean showCancelButton, boolean showOkButton) {
        runOnUiThread(() -> {
            try {
                if (customDialog != null && customDialog.isShowing()) {
                    customDialog.dismiss();
                }
                customDialog = new Dialog(this);
                customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                customDialog.setContentView(R.layout.dialog_custom);
                // With both buttons hidden and cancelable false, the dialog stays until another
                // customDialog call replaces it.
                customDialog.setCancelable(cancelable);
                ((TextView) customDialog.findViewById(R.id.tvCustomDialogTitle)).setText(title);
                ((TextView) customDialog.findViewById(R.id.tvCustomDialogMessage)).setText(message);
                Button ok = customDialog.findViewById(R.id.btnCustomDialogOk);
                Button cancel = customDialog.findViewById(R.id.btnCustomDialogCancel);
                ok.setVisibility(showOkButton ? View.VISIBLE : View.GONE);
                cancel.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);
                cancel.setText(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.btn_cancel));
                // Both buttons only dismiss; the dialog returns no result to its caller.
                ok.setOnClickListener(v -> customDialog.dismiss());
                cancel.setOnClickListener(v -> customDialog.dismiss());
                customDialog.show();
                StaticFunctions.WriteinLogFile("MainActivity", "customDialog: " + title + " - " + message + "\n");
            } catch (Exception e) {
                String err = "[Exception in MainActivity:customDialog] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        });
    }

    /**
     * Keeps the passenger in the app: system bars hidden and the notification shade closed.
     */
    public void fullLockMode() {
        runOnUiThread(() -> {
            try {
                // With IMMERSIVE_STICKY, a swipe from the edge shows the bars briefly and they
                // hide again by themselves.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade and other system
                // panels.
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } catch (Exception e) {
                String err = "[Exception in MainActivity:fullLockMode] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        });
    }

    /**
     * Closes the app after ms milliseconds.
     */
    public void quitAppTimerCall(int ms) {
        // Posted on retryHandler, so an onDestroy before ms elapse cancels it; finishAffinity
        // closes the task's activities and killProcess then ends the process, so static state does
        // not carry into the next launch.
        retryHandler.postDelayed(() -> {
            StaticFunctions.WriteinLogFile("MainActivity", "Quit app\n");
            finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
        }, ms);
    }

    /**
     * Restarts the tablet (the reader's Bluetooth link is bonded but cannot be opened).
     */
    public void restartDevice() {
        try {
            StaticFunctions.WriteinLogFile("MainActivity", "Restarting device\n");
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // PowerManager.reboot needs a system-level permission; without it the call throws and
            // only the log entry remains.
            powerManager.reboot(null);
        } catch (Exception e) {
            String err = "[Exception in MainActivity:restartDevice] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    public void setBluetooth(boolean enable) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter means no Bluetooth hardware and nothing happens; the adapter is only
            // switched when its state differs from the request.
            if (bluetoothAdapter != null) {
                if (enable && !bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                } else if (!enable && bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                }
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:setBluetooth] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    private void updateLocation() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            // Takes the newest last-known fix across the GPS, network and passive providers; no
            // fresh fix is requested.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
            if (location != null) {
                currentLatitude = location.getLatitude();
                currentLongitude = location.getLongitude();
                // Locale.US keeps the decimal dot, e.g. "12.500000,-3.250000"; these coordinates
                // stay as the address when no geocoder is present or it returns no first line.
                currentAddress = String.format(Locale.US, "%.6f,%.6f", currentLatitude, currentLongitude);
                if (Geocoder.isPresent()) {
                    // Asks for at most one address, and its first line replaces the coordinate
                    // text.
                    List<Address> addresses = new Geocoder(this, Locale.US).getFromLocation(currentLatitude, currentLongitude, 1);
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                        currentAddress = addresses.get(0).getAddressLine(0);
                    }
                }
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:updateLocation] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    private void tick() {
        try {
            tickCounter++;
            // Any swiper type not matched as "Square" or ending in "5500" counts as the
            // ingenicoSdk reader, the same split onCreate makes.
            boolean ingenicoReader = !StaticDeclarations.SDSwiperType.equalsIgnoreCase("Square") && !StaticDeclarations.SDSwiperType.endsWith("5500");
            if (ingenicoReader && !StaticDeclarations.IS_SWIPER_READY) {
                swiperCounter++;
                // Every tick retries until the reader is ready; the readiness and failure handlers
                // reset swiperCounter.
                StaticDeclarations.ingenicoSdk.ingenicoConnectivity();
            }
            // With an address set and the tunnel missing or not alive, every third such tick
            // reconnects, so about every 15 s.
            if (AppConstants.ITC_DIM_ADDRESS != null && (meter_tunnel == null || !meter_tunnel.isConnectionAlive)) {
                tunnelCounter++;
                if (tunnelCounter >= TUNNEL_RETRY_TICKS) {
                    tunnelCounter = 0;
                    startMeterTunnel();
                }
            }
            if (tickCounter % HEARTBEAT_TICKS == 0) {
                pimStatusUpdate();
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:tick] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
        // Rescheduled outside the try, so an exception in one tick does not stop the loop;
        // onDestroy removes the pending run.
        tickHandler.postDelayed(tickRunnable, TICK_MS);
    }

    //region Front seat

    /**
     * (Re)connects the front-seat link when a DIM address is configured. May run on a timer thread.
     */
    public void startMeterTunnel() {
        try {
            if (AppConstants.ITC_DIM_ADDRESS != null) {
                // The old tunnel is stopped before its replacement is made, so this class holds at
                // most one.
                if (meter_tunnel != null) {
                    meter_tunnel.stop();
                }
                meter_tunnel = new MeterTunnel(AppConstants.ITC_DIM_ADDRESS, AppConstants.ITC_DIM_PORT);
                meter_tunnel.start();
                StaticFunctions.WriteinLogFile("MainActivity", "startMeterTunnel " + AppConstants.ITC_DIM_ADDRESS + ":" + AppConstants.ITC_DIM_PORT + "\n");
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:startMeterTunnel] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Adds MessageType to note, so the caller's object gains it too, then sends the JSON text
     * through backseatServiceMessenger, whose String branch writes it to meter_tunnel when one
     * exists. Messenger.send can throw RemoteException, which the callers catch and log.
     */
    private void sendToFrontSeat(int messageType, JSONObject note) throws Exception {
        note.put("MessageType", messageType);
        if (backseatServiceMessenger != null) {
            Message msg = Message.obtain();
            msg.what = messageType;
            msg.obj = note.toString();
            backseatServiceMessenger.send(msg);
        }
    }

    /**
     * The pre-auth result under message type 3005. amount is in currency units.
     */
    public void sendPreAuthResponseToFrontSeat(double amount, String authCode, String responseMessage, String transactionId, boolean isSuccess) {
        try {
            JSONObject note = new JSONObject();
            note.put("isSuccess", isSuccess);
            // Example: amount 12.5 is sent as "12.50"; Locale.US keeps the dot separator.
            note.put("preAuthAmount", String.format(Locale.US, "%.2f", amount));
            note.put("authCode", authCode == null ? "" : authCode);
            note.put("responseMessage", responseMessage);
            note.put("transactionId", transactionId == null ? "" : transactionId);
            // With no trip, serviceID falls back to "-1" and the card fields to empty strings.
            note.put("serviceID", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getServiceID() : "-1");
            note.put("cardNo", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCardNumber() : "");
            note.put("cardType", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCardType() : "");
            note.put("cardExpiry", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCardExpiry() : "");
            sendToFrontSeat(3005, note);
            StaticFunctions.WriteinLogFile("PaymentRequestToDIM", "sendPreAuthResponseToFrontSeat: " + note + "\n");
        } catch (Exception e) {
            String err = "[Exception in MainActivity:sendPreAuthResponseToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * The reader's state under message type 3006.
     */
    public void sendSwiperConnectivityStatusToFrontSeat(String status) {
        try {
            JSONObject note = new JSONObject();
            note.put("swiperStatus", status);
            // Both flags are read at send time, so the front seat sees the state as it is after
            // the caller's changes.
            note.put("isSwiperConnected", StaticDeclarations.IS_SWIPER_CONNECTED);
            note.put("isSwiperReady", StaticDeclarations.IS_SWIPER_READY);
            sendToFrontSeat(3006, note);
        } catch (Exception e) {
            String err = "[Exception in MainActivity:sendSwiperConnectivityStatusToFrontSeat] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }
    //endregion

    //region Back office

    /**
     * isShareMyLocation false sends the trip receipt (14), true shares the ride's location (35), to
     * the e-mail address and/or cell number the passenger entered. Nothing is sent without either.
     */
    public void sendEmailText(boolean isShareMyLocation, String confirmationNumber) {
        try {
            // Example: an e-mail with an empty cell number sends with PhoneNo empty; both empty
            // sends nothing and gives no toast.
            if (StaticDeclarations.emailVal.isEmpty() && StaticDeclarations.cellNumberVal.isEmpty()) {
                return;
            }
            Map<String, String> params = new HashMap<>();
            params.put("ConfirmationNo", confirmationNumber);
            params.put("Email", StaticDeclarations.emailVal);
            // Keeps only digits and "+", e.g. "+1 (234) 567-890" becomes "+1234567890".
            params.put("PhoneNo", StaticDeclarations.cellNumberVal.replaceAll("[^+0-9]", ""));
            // The answer arrives in callbackResponseReceived under the same request type, 35 or
            // 14.
            mHttpRequest.postHttp(isShareMyLocation ? 35 : 14, params, false, 1);
        } catch (Exception e) {
            String err = "[Exception in MainActivity:sendEmailText] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * Records a card transaction (successful or not) with the back office (36).
     */
    public void performPaymentReq(String cardType, String paymentType, String cardNumber, String authCode, double amount, String reader, String transactionType, String message, float surcharge) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("ConfirmationNo", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1");
            params.put("CardType", cardType == null ? "" : cardType);
            params.put("PaymentType", paymentType);
            params.put("CardNumber", cardNumber == null ? "" : cardNumber);
            params.put("AuthCode", authCode == null ? "" : authCode);
            // Money values go out with two decimals in Locale.US, e.g. amount 18.5 as "18.50" and
            // surcharge 0.3f as "0.30".
            params.put("Amount", String.format(Locale.US, "%.2f", amount));
            params.put("Surcharge", String.format(Locale.US, "%.2f", surcharge));
            params.put("Tip", String.format(Locale.US, "%.2f", StaticDeclarations.TIP));
            // The current StaticDeclarations.transactionID when it is set and non-empty, otherwise
            // the trip's cached id, otherwise empty.
            params.put("TransactionID", StaticDeclarations.transactionID != null && !StaticDeclarations.transactionID.isEmpty() ? StaticDeclarations.transactionID : (StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getCachedTransactionId() : ""));
            params.put("Reader", reader);
            params.put("TransactionType", transactionType);
            params.put("Message", message == null ? "" : message);
            params.put("DeviceIMEI", StaticFunctions.getDeviceID(this));
            params.put("DriverID", AppSharedPreferences.getDriverID(this));
            params.put("VehicleNo", AppSharedPreferences.getVehicleNo(this));
            mHttpRequest.postHttp(36, params, false, 1);
            StaticFunctions.WriteinLogFile("SwiperTransactions", "Payment record: " + params + "\n");
        } catch (Exception e) {
            String err = "[Exception in MainActivity:performPaymentReq] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * The PIM status heartbeat (37). The answer carries the driver's name and picture.
     */
    public void pimStatusUpdate() {
        try {
            // Location is refreshed first so the heartbeat carries the newest known fix.
            updateLocation();
            // Registering a null receiver for the sticky battery intent returns the last broadcast
            // without subscribing to later ones.
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Percent from level and scale with integer division, e.g. 45 of 50 gives 90; a
                // missing level or a scale of 0 gives 0.
                BackSeatStatus.pimBatteryLevel = scale > 0 && level >= 0 ? level * 100 / scale : 0;
                // Any nonzero plugged value, whatever the power source, reports "1".
                BackSeatStatus.pimBatteryCharging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? "1" : "0";
            }
            Map<String, String> params = new HashMap<>();
            params.put("DeviceIMEI", StaticFunctions.getDeviceID(this));
            params.put("ConfirmationNo", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1");
            params.put("StatusMsg", BackSeatStatus.statusMsg);
            params.put("SwiperConnectivity", String.valueOf(BackSeatStatus.ingenicoConnectivityStatus));
            params.put("SwiperBatteryLevel", String.valueOf(BackSeatStatus.ingenicoBatteryLevel));
            params.put("SwiperBatteryCharging", String.valueOf(BackSeatStatus.ingenicoBatteryCharging));
            params.put("PIMBatteryLevel", String.valueOf(BackSeatStatus.pimBatteryLevel));
            params.put("PIMBatteryCharging", String.valueOf(BackSeatStatus.pimBatteryCharging));
            params.put("TunnelConnected", String.valueOf(BackSeatStatus.isTunnelConnected));
            params.put("SwiperType", StaticDeclarations.SDSwiperType);
            params.put("Language", AppSharedPreferences.getLanguage(this));
            params.put("Latitude", String.valueOf(currentLatitude));
            params.put("Longitude", String.valueOf(currentLongitude));
            params.put("DriverID", AppSharedPreferences.getDriverID(this));
            params.put("VehicleNo", AppSharedPreferences.getVehicleNo(this));
            mHttpRequest.postHttp(37, params, false, 1);
        } catch (Exception e) {
            String err = "[Exception in MainActivity:pimStatusUpdate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * A balance inquiry is possible once the back office has named payment (card) types. The trip
     * panel's check-balance button follows, for an unpaid trip with no known card balance.
     */
    public void inquiryRequired() {
        try {
            // Recomputed on each call from whether the payment icon list is loaded.
            initialInquiryNeeded = !homeFragment.paymentIconInfoList.isEmpty();
            // The button is left as it is while the payment screen is in view.
            if (tripdetailFragment != null && tripdetailFragment.binding != null && !StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)) {
                // Example: icons loaded, ALLOW_CHECK_BALANCE on, trip pay status "0" and card
                // balance 0 shows the button; any other pay status or a known balance hides it.
                // With no trip at all it also shows.
                boolean canCheck = initialInquiryNeeded && StaticDeclarations.ALLOW_CHECK_BALANCE
                        && (StaticDeclarations.tripData == null || (StaticDeclarations.tripData.getTripPayStatus().equals("0") && StaticDeclarations.tripData.getCardBalance() == 0));
                tripdetailFragment.binding.btnCheckCardBalance.setVisibility(canCheck ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:inquiryRequired] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    @Override
    public void callbackResponseReceived(int requestType, JSONObject jsonObject, int status) {
        try {
            if (requestType == 14 || requestType == 35) {
                // Success needs a status above 0 and a body; the confirmation is spoken through
                // the accessibility speech and shown as a short toast.
                if (status > 0 && jsonObject != null) {
                    String message = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(requestType == 14 ? R.string.receipt_sent_by_email_sms : R.string.main_location_shared);
                    StaticFunctions.accessibilityTextToSpeech(message);
                    showCustomToast(message, Toast.LENGTH_SHORT, false);
                } else {
                    // The failure text is the body's ResponseMessage, else the raw JSON, else a
                    // fixed text when no body came back; -1 makes it a long toast.
                    showCustomToast(jsonObject != null ? jsonObject.optString("ResponseMessage", jsonObject.toString()) : "No JSON response", -1, true);
                }
            } else if (requestType == 36) {
                // The payment record's answer is only logged, whatever its status.
                StaticFunctions.WriteinLogFile("SwiperTransactions", "Payment record answer: " + status + " " + jsonObject + "\n");
            } else if (requestType == 37 && status > 0 && jsonObject != null) {
                // Missing keys are saved as empty strings; the trip panel and driver screen
                // refresh only when attached. A failed heartbeat changes nothing.
                AppSharedPreferences.saveHeartBeatInfo(this, new HeartBeatInfo(jsonObject.optString("DriverName", ""), jsonObject.optString("DriverPicture", "")));
                if (tripdetailFragment != null && tripdetailFragment.isAdded()) {
                    tripdetailFragment.updateTripDetail();
                }
                if (driverInfoFragment != null && driverInfoFragment.isAdded()) {
                    driverInfoFragment.updateAppLanguage();
                }
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }
    //endregion

    //region Card reader

    @Override
    public void onSwiperReadyChanged(boolean ready) {
        try {
            StaticDeclarations.IS_SWIPER_READY = ready;
            // Square and TriPOS report connection and readiness together.
            if (!StaticDeclarations.SDSwiperType.equalsIgnoreCase("Ingenico") && (Backseat.squareSdk != null || StaticDeclarations.triPosSdk != null)) {
                StaticDeclarations.IS_SWIPER_CONNECTED = ready;
            }
            // This is the SwiperConnectivity value the heartbeat reports: "1" when ready, "0"
            // otherwise.
            BackSeatStatus.ingenicoConnectivityStatus = ready ? "1" : "0";
            // Losing readiness closes any swipe prompt still showing.
            if (!ready) {
                swipeOverlay.setVisibility(View.GONE);
            }
            StaticFunctions.WriteinLogFile("SwiperStatus", "Swiper ready: " + ready + "\n");
        } catch (Exception e) {
            String err = "[Exception in MainActivity:onSwiperReadyChanged] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * The reader finished its setup: it is ready, and a pre-auth that waited for it is sent.
     */
    public void updateSwiperReadyStatus() {
        try {
            StaticDeclarations.IS_SWIPER_READY = true;
            StaticDeclarations.IS_SWIPER_CONNECTED = true;
            StaticDeclarations.IS_SWIPER_SETUP_CALL = false;
            // Resets the tick's reconnect count so a later loss starts counting from 0.
            swiperCounter = 0;
            BackSeatStatus.statusMsg = "PIM Ready";
            BackSeatStatus.ingenicoConnectivityStatus = "1";
            StaticFunctions.WriteinLogFile("SwiperStatus", "Swiper ready\n");
            sendSwiperConnectivityStatusToFrontSeat(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_swiper_ready));
            // The pre-auth saved by preAuthRequest is sent again only while the trip is still
            // unpaid (pay status "0").
            if (amountToPreAuth > 0 && StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("0")) {
                preAuthRequest(amountToPreAuth);
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:updateSwiperReadyStatus] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * The reader went away: everything waits for the connectivity tick to find it again.
     * notify shows and reports the loss.
     */
    public void swiperDisconnected(boolean notify) {
        // Runs on the UI thread because it touches views and may be called from reader threads.
        runOnUiThread(() -> {
            try {
                StaticDeclarations.IS_SWIPER_CONNECTED = false;
                StaticDeclarations.IS_SWIPER_READY = false;
                StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
                StaticDeclarations.isSetupRoamSDKCalled = false;
                swiperCounter = 0;
                swipeOverlay.setVisibility(View.GONE);
                // Battery polling stops with the reader; purge removes the cancelled task from the
                // timer's queue but leaves the timer usable.
                if (ingenicoBatteryTimerTask != null) {
                    ingenicoBatteryTimerTask.cancel();
                    ingenicoBatteryTimer.purge();
                }
                // Goes through the listener, which also sets the connectivity status to "0" and,
                // for the squareSdk or triPosSdk reader, IS_SWIPER_CONNECTED.
                swiperReadyListener.onSwiperReadyChanged(false);
                String message = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_swiper_disconnected);
                BackSeatStatus.statusMsg = message;
                StaticFunctions.WriteinLogFile("SwiperStatus", message + "\n");
                if (notify) {
                    showCustomToast(message, -1, true);
                    sendSwiperConnectivityStatusToFrontSeat(message);
                }
            } catch (Exception e) {
                String err = "[Exception in MainActivity:swiperDisconnected] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        });
    }

    /**
     * A request found the reader not ready, or its login or setup failed. The reader is marked not
     * ready and the connectivity tick starts it over (connect, log in, set up) on its next run.
     */
    public void ingenicoConnectionOrLoginIssue() {
        runOnUiThread(() -> {
            try {
                // Unlike swiperDisconnected, IS_SWIPER_CONNECTED is left as it is; only readiness
                // is redone by the tick.
                StaticDeclarations.IS_SWIPER_READY = false;
                StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
                swipeOverlay.setVisibility(View.GONE);
                String message = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_swiper_not_ready);
                BackSeatStatus.statusMsg = message;
                showCustomToast(message, -1, true);
                sendSwiperConnectivityStatusToFrontSeat(message);
                StaticDeclarations.isSetupRoamSDKCalled = false;
                swiperCounter = 0;
            } catch (Exception e) {
                String err = "[Exception in MainActivity:ingenicoConnectionOrLoginIssue] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        });
    }

    /**
     * Renews the reader's session before a request; loginSuccess then resumes the waiting request.
     */
    public void maintainIngenicoSession() {
        runOnUiThread(() -> {
            try {
                StaticDeclarations.IS_SWIPER_SETUP_CALL = false;
                StaticDeclarations.ingenicoSdk.onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_wait), true);
                // Renews with updateUserSession when already logged in, otherwise logs in from
                // scratch; the loading indicator starts before either call.
                if (StaticDeclarations.ingenicoSdk.isIngenicoLogin) {
                    StaticDeclarations.ingenicoSdk.updateUserSession();
                } else {
                    StaticDeclarations.ingenicoSdk.doLogin();
                }
            } catch (Exception e) {
                String err = "[Exception in MainActivity:maintainIngenicoSession] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        });
    }

    /**
     * Pre-authorises amount (cents) on the reader at pickup. Waits for a battery check,
     * renews the session first, and is sent again by updateSwiperReadyStatus when the reader was
     * not ready.
     */
    public void preAuthRequest(int amount) {
        runOnUiThread(() -> {
            try {
                // Stored first so the battery-check retry and updateSwiperReadyStatus resend the
                // same amount.
                amountToPreAuth = amount;
                // A blank TripData is created so the reader call and the log line have a trip
                // object to read.
                if (StaticDeclarations.tripData == null) {
                    StaticDeclarations.tripData = new TripData();
                }
                // A reader not connected or not ready gets the error beep and the not-ready path,
                // which hands recovery to the tick.
                if (!StaticDeclarations.IS_SWIPER_CONNECTED || !StaticDeclarations.IS_SWIPER_READY) {
                    errorBeep();
                    ingenicoConnectionOrLoginIssue();
                } else if (StaticDeclarations.isBatteryCheckCall) {
                    // Retries every 2 s for as long as a battery check holds the reader.
                    retryHandler.postDelayed(() -> preAuthRequest(amountToPreAuth), 2000);
                } else if (!StaticDeclarations.isSessionRenewed) {
                    // A request goes ahead only when isSessionRenewed is true and then consumes
                    // it, so each request needs its own renewal.
                    maintainIngenicoSession();
                } else {
                    StaticDeclarations.isSessionRenewed = false;
                    StaticDeclarations.IS_CREDIT_CARD_REQUEST = true;
                    StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                    StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = true;
                    showSwipeOverlay(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_swipe_to_pre_auth),
                            StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_pre_auth_amount), String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, amount / 100.0));
                    BackSeatStatus.statusMsg = "Pre-authorisation requested";
                    StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_swipe_to_pre_auth));
                    StaticDeclarations.ingenicoSdk.processPreAuthTransaction(currentLatitude, currentLongitude, amount, 0);
                    StaticFunctions.WriteinLogFile("SwiperTransactions", "Confirmation No: " + StaticDeclarations.tripData.getConfirmationNumber() + "    Pre-Auth request: " + amount / 100.0 + "\n");
                }
            } catch (Exception e) {
                String err = "[Exception in MainActivity:preAuthRequest] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        });
    }

    /**
     * Reads a prepaid ride card of cardType on the reader (magnetic stripe). The track data goes to
     * the front seat in handleIngenicoSwiperData. May run on a timer thread.
     */
    public void decryptedTrackDataRequest(String cardType) {
        runOnUiThread(() -> {
            try {
                // The flags are set before the gate, so the cancel button already treats this as a
                // card request while the session is renewed.
                StaticDeclarations.cardType = cardType;
                StaticDeclarations.IS_PREPAID_CARD_REQUEST = true;
                StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                if (StaticDeclarations.tripData == null) {
                    StaticDeclarations.tripData = new TripData();
                }
                StaticDeclarations.tripData.setCardType(cardType);
                if (!StaticDeclarations.IS_SWIPER_CONNECTED || !StaticDeclarations.IS_SWIPER_READY) {
                    errorBeep();
                    ingenicoConnectionOrLoginIssue();
                } else if (StaticDeclarations.isBatteryCheckCall) {
                    // Retries every 2 s with the same cardType while a battery check holds the
                    // reader.
                    retryHandler.postDelayed(() -> decryptedTrackDataRequest(cardType), 2000);
                } else if (!StaticDeclarations.isSessionRenewed) {
                    maintainIngenicoSession();
                } else {
                    StaticDeclarations.isSessionRenewed = false;
                    StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = true;
                    String title = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.main_swipe_prepaid_card, cardType);
                    // A null amount label hides the amount row, since a prepaid read has no fare
                    // shown.
                    showSwipeOverlay(title, null, null);
                    BackSeatStatus.statusMsg = "Swipe " + cardType;
                    StaticFunctions.normalTextToSpeech(title);
                    StaticDeclarations.ingenicoSdk.getDecryptedTrackData();
                }
            } catch (Exception e) {
                String err = "[Exception in MainActivity:decryptedTrackDataRequest] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        });
    }

    private void errorBeep() {
        // The previous player is released before a new one is made, so at most one is held; create
        // returns null when the sound cannot be prepared.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(this, R.raw.error_beep);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private void showSwipeOverlay(String title, String amountLbl, String amountVal) {
        // The title is parsed as HTML, so it may carry markup such as bold text.
        tvSwipeTitle.setText(Html.fromHtml(title));
        if (amountLbl != null) {
            tvPaymentAmountLbl.setText(amountLbl);
            tvPaymentAmountVal.setText(amountVal);
            llSwipeScreenPaymentLayout.setVisibility(View.VISIBLE);
        } else {
            llSwipeScreenPaymentLayout.setVisibility(View.GONE);
        }
        // INVISIBLE keeps the button's space in the layout; showSwipeCancelButton reveals it after
        // 10 s.
        btnSwipeCancel.setVisibility(View.INVISIBLE);
        swipeOverlay.setVisibility(View.VISIBLE);
        showSwipeCancelButton();
    }

    /**
     * The decrypted track of a prepaid ride card goes to the front seat, which runs the inquiry or
     * the sale and answers with a trip message. From the card type screen the app returns home.
     */
    public void handleIngenicoSwiperData(String decryptedTrackData, boolean isSuccess) {
        runOnUiThread(() -> {
            try {
                swipeOverlay.setVisibility(View.GONE);
                // The due amount is sent only from the payment screen; a read started elsewhere,
                // such as the card type screen, sends 0.00.
                double amount = StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG) ? StaticDeclarations.DUE_AMOUNT : 0.00;
                StaticFunctions.sendDecryptedTrackResponseMessageToFrontSeat(StaticDeclarations.cardType, StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getAuthCode() : "",
                        decryptedTrackData, amount, isSuccess ? "200" : "250", isSuccess);
                BackSeatStatus.statusMsg = StaticDeclarations.cardType + " read, waiting for the front seat";
                StaticFunctions.WriteinLogFile("SwiperTransactions", "Prepaid card read: " + StaticDeclarations.cardType + " amount: " + amount + "\n");
                // Only the card type screen returns home; the payment screen stays in view.
                if (StaticDeclarations.fragmentInView.equalsIgnoreCase(CardTypeFragment.TAG)) {
                    showFragment(HomeFragment.TAG);
                }
            } catch (Exception e) {
                String err = "[Exception in MainActivity:handleIngenicoSwiperData] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
            }
        });
    }

    /**
     * Aborts the running card request on the reader and closes the swipe overlay.
     */
    public void cancelCreditCardInprogressTransaction() {
        try {
            // Touches swipeOverlay directly without runOnUiThread, so it must be called on the UI
            // thread, as the cancel button's listener does.
            StaticDeclarations.ingenicoSdk.abortTransaction();
            StaticDeclarations.ingenicoSdk.onLoadingFinish();
            StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
            StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
            StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
            swipeOverlay.setVisibility(View.GONE);
            BackSeatStatus.statusMsg = "Card request cancelled";
            StaticFunctions.WriteinLogFile("SwiperTransactions", "Card request cancelled\n");
        } catch (Exception e) {
            String err = "[Exception in MainActivity:cancelCreditCardInprogressTransaction] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
    }

    /**
     * The reader shows the cancel button once it waits for the card; this shows it anyway after
     * 10 s so the passenger is never held by the overlay.
     */
    public void showSwipeCancelButton() {
        // Drops any earlier pending reveal, so each new overlay restarts the 10 s count.
        swipeCancelHandler.removeCallbacksAndMessages(null);
        swipeCancelHandler.postDelayed(() -> {
            // Skipped when the overlay has closed in the meantime.
            if (swipeOverlay.getVisibility() == View.VISIBLE) {
                btnSwipeCancel.setVisibility(View.VISIBLE);
            }
        }, 10000);
    }
    //endregion

    @Override
    protected void onDestroy() {
        try {
            // Pending ticks, retries, seat-belt hides, button reveals and a scheduled quit are all
            // dropped here.
            tickHandler.removeCallbacksAndMessages(null);
            retryHandler.removeCallbacksAndMessages(null);
            swipeCancelHandler.removeCallbacksAndMessages(null);
            ingenicoBatteryTimer.cancel();
            speakerONTimerIngenicoBatteryScheduler.cancel();
            bluetoothScheduler.cancel();
            // The reader's session ends with the app (the Ingenico reader only, when it is the one in use).
            if (!StaticDeclarations.SDSwiperType.equalsIgnoreCase("Square") && !StaticDeclarations.SDSwiperType.endsWith("5500")) {
                StaticDeclarations.ingenicoSdk.unregisterEvents();
                StaticDeclarations.ingenicoSdk.ingenicoLogOut();
            }
            if (meter_tunnel != null) {
                meter_tunnel.stop();
            }
            if (icabbi != null) {
                icabbi.stop();
            }
            // The static speech engine is unusable after shutdown until onCreate builds a new one.
            if (StaticDeclarations.textToSpeech != null) {
                StaticDeclarations.textToSpeech.shutdown();
            }
            // Cleared only when it still points at this instance, so a newer MainActivity keeps
            // its reference.
            if (mainActivity == this) {
                mainActivity = null;
            }
        } catch (Exception e) {
            String err = "[Exception in MainActivity:onDestroy] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("MainActivity", err + "\n");
        }
        // Called outside the try, so the platform's own teardown runs even when cleanup throws.
        super.onDestroy();
    }
}
