/*
 * Wraps the card-reader SDK for the app. It finds and picks a reader, initializes the SDK, logs
 * the merchant user in, runs reader setup and firmware checks, and then drives pre-auth,
 * post-auth, sale and magnetic-track reads. Control moves through callbacks: ingenicoConnectivity
 * picks a device and calls onDeviceSelected, which calls setupRoamSDK; onConnected schedules
 * doLogin; a good login reaches loginSuccess, which either runs doDeviceSetup or resumes a waiting
 * payment request. Most shared state lives in StaticDeclarations flags that MainActivity also
 * reads. Many SDK calls switch the loud speaker off before they start and back on in their
 * callback, unless a battery check or swipe is running.
 */
package ralleren.bsd.backseat;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ingenico.mpos.sdk.Ingenico;
import com.ingenico.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.ingenico.mpos.sdk.callbacks.LoginCallback;
import com.ingenico.mpos.sdk.callbacks.LogoffCallback;
import com.ingenico.mpos.sdk.callbacks.TransactionCallback;
import com.ingenico.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.ingenico.mpos.sdk.constants.CardType;
import com.ingenico.mpos.sdk.constants.FirmwareUpdateAction;
import com.ingenico.mpos.sdk.constants.POSEntryMode;
import com.ingenico.mpos.sdk.constants.UCIFormat;
import com.ingenico.mpos.sdk.data.Amount;
import com.ingenico.mpos.sdk.data.PendingTransaction;
import com.ingenico.mpos.sdk.data.Product;
import com.ingenico.mpos.sdk.data.UserProfile;
import com.ingenico.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.ingenico.mpos.sdk.request.CreditAuthTransactionRequest;
import com.ingenico.mpos.sdk.request.CreditSaleTransactionRequest;
import com.ingenico.mpos.sdk.response.TransactionResponse;
import com.roam.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.roam.roamreaderunifiedapi.callback.SearchListener;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.roam.roamreaderunifiedapi.data.Device;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.BluetoothDeviceInfo;
import ralleren.bsd.backseat.classes.CreditCardType;
import ralleren.bsd.backseat.classes.PrefHelper;
import ralleren.bsd.backseat.classes.Utils;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.CardTypeFragment;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;
import ralleren.bsd.backseat.interfaces.BluetoothDeviceInteractionListener;
import ralleren.bsd.backseat.services.UsbService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class is its own connection-status, audio-jack pairing, device-search and device-picker
 * listener, so the SDK reports those events back to this same instance. The nested callback
 * classes read and change its fields.
 */
public class IngenicoSdk implements DeviceStatusHandler, DeviceStatusHandlerWithAudioJackDetection, AudioJackPairingListenerWithDevice, SearchListener, BluetoothDeviceInteractionListener {
    /**
     * Delayed retries for device setup, login and the firmware check. Each runnable first removes
     * itself from its handler, which drops any other queued post of the same runnable before it
     * acts.
     */
    private Runnable retryDeviceSetupRunnable, retryLoginRunnable, checkFirmwareUpdateRunnable;
    /**
     * Set true only by LoginCallbackImpl on response 0. Cleared on a failed login or a successful
     * logoff. doDeviceSetup and doFirmwareUpdate do nothing useful while it is false.
     */
    public boolean isIngenicoLogin = false;
    /**
     * Connection type from the last setupRoamSDK call. Only AudioJack changes what setup does: the
     * speaker goes off and the audio-jack type list is applied.
     */
    private CommunicationType commType = CommunicationType.AudioJack;
    private ProgressDialog progressDialog;
    /**
     * Created lazily by registerConnectionStatus. Most paths that unregister it also null it, so
     * the next registration builds a fresh handler.
     */
    private AudioJackPairingConnectionStatusHandler mAudiojackPairingDeviceStatusHandler = null;
    /**
     * Copy of the SDK's pending list made in clearPendingTransactions. It is emptied again after
     * each entry has been ignored.
     */
    private List<PendingTransaction> pendingTransactions = new ArrayList<>();
    /**
     * Collects the string form of each pending transaction seen by clearPendingTransactions. The
     * shown code only ever adds to it.
     */
    private final ArrayList<String> txnList = new ArrayList<>();
    /**
     * Written in BaseCardReaderTransactionCallbackImpl.done just before the overlay is hidden.
     * logResult shows its failure dialog only when this is true.
     */
    private boolean swipeOverlayShown;

    /**
     * Server, key, client version and credentials read by ingenicoConnectivity and doLogin. They
     * are static and stay empty until other code assigns them. loginSuccess overwrites userName
     * with the name it receives.
     */
    public static String HOSTNAME = "";
    public static String API_KEY = "";
    public static String CLIENT_VERSION = "";
    public static String userName = "";
    public static String userPassword = "";
    /**
     * Device type handed to the SDK before each search. onDeviceDiscovered also filters device
     * names by the first four characters of this enum's name.
     */
    private DeviceType deviceType = DeviceType.RP450c;
    /**
     * Reader types the SDK may try over the audio jack. Filled once in the constructor and passed
     * to setDeviceTypes in setupRoamSDK.
     */
    private final List<DeviceType> audioJackDeviceTypes = new ArrayList<>();
    /**
     * A no-argument Handler binds to the looper of the thread that builds this object, so the
     * delayed retries run on that thread. Construction therefore needs a thread with a looper.
     */
    private final Handler retryDeviceSetupHandler = new Handler();
    private final Handler retryLoginHandler = new Handler();
    private final Handler checkFirmwareUpdateHandler = new Handler();
    /**
     * The login task is cancelled and its timer purged before a replacement is scheduled. The
     * prepaid retry task cancels itself when it runs.
     */
    private TimerTask ingenicoLoginTimerTask, prepaidCardAutoClickTimerTask;
    /**
     * java.util.Timer runs its tasks on its own background thread. This is why the login task
     * switches back with runOnUiThread before calling doLogin.
     */
    private final Timer ingenicoLoginScheduler = new Timer();
    private final Timer prepaidCardAutoClickTimer = new Timer();

    /**
     * One shared callback serves both pre-auth and post-auth requests. Credit sales get a new
     * IngenicoCreditSaleTransactionCallbackImpl each time.
     */
    private final CreditSaleTransactionCallbackImpl creditSaleTransactionCallback;

    /**
     * Registers the two audio-jack reader types and builds the shared auth callback. No SDK call
     * happens here.
     */
    public IngenicoSdk() {
        audioJackDeviceTypes.add(DeviceType.RP450c);
        audioJackDeviceTypes.add(DeviceType.RP350x);
        creditSaleTransactionCallback = new CreditSaleTransactionCallbackImpl();
    }

    /**
     * Configures the SDK device layer for one reader and starts connecting. It sets the type,
     * narrows the audio-jack types, selects the given device if there is one, then calls
     * initialize. Results come back through this class's DeviceStatusHandler methods.
     */
    public void setupRoamSDK(CommunicationType type, DeviceType deviceType, Device ingdevice) {
        try {
            StaticFunctions.WriteinLogFile("SwiperStatus", "Setup RoamSDK call " + type + "\n");
            this.commType = type;
            // All four runtime permissions must already be granted. If any is missing, nothing is
            // configured and a toast asks for a restart.
            if (ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(StaticDeclarations.GLOBAL_CONTEXT, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // Set before initialize, so ingenicoConnectivity will not start a second setup
                // while this one is pending. Several connection and detection callbacks clear it
                // again.
                StaticDeclarations.isSetupRoamSDKCalled = true;
                Ingenico.getInstance().device().setDeviceType(deviceType);
                // Audio jack: the speaker goes off and the SDK is limited to the two registered
                // audio-jack types.
                if (this.commType == CommunicationType.AudioJack) {
                    StaticFunctions.setLoudSpeaker(false);
                    Ingenico.getInstance().device().setDeviceTypes(audioJackDeviceTypes);
                }
                // A null device skips explicit selection, and only the type settings above apply.
                if (ingdevice != null) {
                    Ingenico.getInstance().device().select(ingdevice);
                }
                // Connection results arrive later in onConnected, onError or onDisconnected, not
                // as a return value.
                Ingenico.getInstance().device().initialize(StaticDeclarations.GLOBAL_CONTEXT);
            } else {
                StaticFunctions.WriteinLogFile("IngenicoSdk", "setupRoamSDK: Permissions not granted");
                StaticFunctions.showToast("Audio Permission Required, Please restart app", Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:setupRoamSDK] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Periodic connectivity step that depends on MainActivity.swiperCounter. On 4 it searches if
     * fewer than two devices are known. Past 8 it resets. When no setup is active, it initializes
     * the SDK and picks a reader from allIngenicoDevices. A saved non-audio-jack device is used
     * directly. Otherwise the scan prefers a supported USB device, then a name starting with RP4,
     * then an audio-jack entry.
     */
    public void ingenicoConnectivity() {
        try {
            // Example: swiperCounter 4 with one known device (size 1 < 2) starts another search,
            // so more readers can join the list.
            if (MainActivity.getInstance().swiperCounter == 4 && StaticDeclarations.allIngenicoDevices.size() < 2) {
                startIngenicoDevicesSearch();
            }
            // Once the counter passes 8, it returns to 0 and the setup guard is cleared. This
            // forces a fresh initialize below even if an earlier setup never reported back.
            if (MainActivity.getInstance().swiperCounter > 8) {
                MainActivity.getInstance().swiperCounter = 0;
                StaticDeclarations.isSetupRoamSDKCalled = false;
            }
            // Guard against overlapping setups. It is set here before any SDK work, and the
            // callbacks reset it.
            if (!StaticDeclarations.isSetupRoamSDKCalled) {
                StaticDeclarations.isSetupRoamSDKCalled = true;
                // The host name is persisted before initialize. The user name is persisted later
                // in loginSuccess.
                PrefHelper.set(StaticDeclarations.GLOBAL_CONTEXT, "HOST_NAME", HOSTNAME);
                Ingenico.getInstance().initialize(StaticDeclarations.GLOBAL_CONTEXT, HOSTNAME, API_KEY, CLIENT_VERSION);
                // Registers this object, so onConnected, onError and onDisconnected are delivered
                // here.
                Ingenico.getInstance().device().registerConnectionStatusUpdates(this);
                StaticFunctions.setLoudSpeaker(false); // Swiper Setup Call
                if (!StaticDeclarations.allIngenicoDevices.isEmpty()) {
                    Device deviceToUse = AppSharedPreferences.getSwiperBluetoothDeviceInfo(MainActivity.getInstance());
                    // A saved reader is used as-is unless it is absent or an audio-jack entry. In
                    // those cases every known device is scanned, and the collected names are shown
                    // and logged.
                    if (deviceToUse == null || deviceToUse.getName().contains("AUDIOJACK")) {
                        StringBuilder listAvailableDevices = new StringBuilder();
                        for (int i = 0; i < StaticDeclarations.allIngenicoDevices.size(); i++) {
                            String deviceName = StaticDeclarations.allIngenicoDevices.get(i).getName();
                            if (deviceName != null) {
                                // A USB path replaces anything picked earlier, but only while
                                // UsbService holds a device whose vendor id is in
                                // SupportedSwipers. Example: known [AUDIOJACK, RP450-a,
                                // /dev/bus/usb/001] with no USB device in UsbService ends on
                                // RP450-a, because the RP4 name replaces the audio-jack pick.
                                if (deviceName.startsWith("/dev/bus/usb") && UsbService.usbDevice != null &&
                                        StaticDeclarations.SupportedSwipers.contains(UsbService.usbDevice.getVendorId())) {
                                    deviceToUse = StaticDeclarations.allIngenicoDevices.get(i);
                                } else if ((deviceToUse == null || deviceToUse.getName().contains("AUDIOJACK")) && deviceName.startsWith("RP4")) {
                                    deviceToUse = StaticDeclarations.allIngenicoDevices.get(i);
                                } else if (deviceToUse == null && deviceName.contains("AUDIOJACK")) {
                                    deviceToUse = StaticDeclarations.allIngenicoDevices.get(i);
                                }
                                listAvailableDevices.append("\n").append(deviceName);
                            }
                        }
                        StaticFunctions.showToast("Available Devices" + listAvailableDevices, Toast.LENGTH_LONG);
                        StaticFunctions.WriteinLogFile("IngenicoSdk", "Available Devices" + listAvailableDevices);
                    }
                    // USB serial readers go straight to onDeviceSelected, and the counter is reset
                    // to 0.
                    if (deviceToUse != null && deviceToUse.getName().startsWith("/dev/bus/usb")) { // Serial Device
                        onDeviceSelected(deviceToUse);
                        StaticFunctions.showToast("Swiper call - " + deviceToUse.getName(), Toast.LENGTH_SHORT);
                        StaticFunctions.WriteinLogFile("IngenicoSdk", "Swiper call - " + deviceToUse.getName() + " - " + deviceToUse.getIdentifier() + " - " + deviceToUse.getConnectionType());
                        MainActivity.getInstance().swiperCounter = 0;
                    } else if (deviceToUse != null && (deviceToUse.getName().startsWith("RP4") || deviceToUse.getName().startsWith("MOBY"))) { // Bluetooth Device
                        Ingenico.getInstance().device().stopSearch();
                        StaticDeclarations.selectedIngenicoDevice = deviceToUse;
                        // A bonded reader connects directly. An unbonded one is initialized over
                        // the audio jack with the Bluetooth device selected, so that onConnected
                        // can request pairing for RP4 names.
                        if (isPaired(deviceToUse)) {
                            onDeviceSelected(deviceToUse);
                        } else {
                            setupRoamSDK(CommunicationType.AudioJack, deviceToUse.getDeviceType(), StaticDeclarations.selectedIngenicoDevice);
                        }
                        StaticFunctions.showToast("Swiper call - " + deviceToUse.getName(), Toast.LENGTH_SHORT);
                        StaticFunctions.WriteinLogFile("IngenicoSdk", "Swiper call - " + deviceToUse.getName() + " - " + deviceToUse.getIdentifier() + " - " + deviceToUse.getConnectionType() + " - isPaired: " + isPaired(deviceToUse));
                        MainActivity.getInstance().swiperCounter = 0;
                    } else if (deviceToUse != null && deviceToUse.getName().contains("AUDIOJACK")) {  // Audiojack Device
                        onDeviceSelected(deviceToUse);
                        // When the audio-jack entry is the only known device, Bluetooth is turned
                        // off, the entry becomes the selection, and the counter is set to 3, one
                        // below the value at which a new search starts.
                        if (StaticDeclarations.allIngenicoDevices.size() == 1) {
                            MainActivity.getInstance().setBluetooth(false);
                            MainActivity.getInstance().swiperCounter = 3;
                            StaticDeclarations.selectedIngenicoDevice = deviceToUse;
                        }
                        StaticFunctions.showToast("Swiper call - " + deviceToUse.getName(), Toast.LENGTH_SHORT);
                        StaticFunctions.WriteinLogFile("IngenicoSdk", "Swiper call - " + deviceToUse.getName() + " - " + deviceToUse.getIdentifier() + " - " + deviceToUse.getConnectionType());
                    }
                } else {
                    // No device is known yet, so the counter resets and a search starts. The guard
                    // stays true until onDiscoveryComplete clears it, so no setup begins during
                    // the search.
                    MainActivity.getInstance().swiperCounter = 0;
                    startIngenicoDevicesSearch();
                }
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:ingenicoConnectivity] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Makes sure one pairing handler exists and registers it. The next connection event then
     * starts pairing through AudioJackPairingConnectionStatusHandler.onConnected.
     */
    public void registerConnectionStatus() {
        try {
            if (mAudiojackPairingDeviceStatusHandler == null) {
                mAudiojackPairingDeviceStatusHandler = new AudioJackPairingConnectionStatusHandler();
            }
            Ingenico.getInstance().device().registerConnectionStatusUpdates(mAudiojackPairingDeviceStatusHandler);
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:registerConnectionStatus] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Logs the user off. LogoffCallbackImpl releases the SDK and, on success, clears
     * isIngenicoLogin.
     */
    public void ingenicoLogOut() { // Swiper Logout
        try {
            // The speaker goes off only when a wired headset is plugged in, the same guard used
            // before login and the other SDK calls.
            if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                StaticFunctions.setLoudSpeaker(false); // Swiper Logout
            }
            Ingenico.getInstance().user().logOff(new LogoffCallbackImpl());
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:ingenicoLogOut] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Removes both connection listeners: this object and the pairing handler. The handler
     * reference is dropped, so registerConnectionStatus will build a new one.
     */
    public void unregisterEvents() {
        try {
            Ingenico.getInstance().device().unregisterConnectionStatusUpdates(this);
            if (mAudiojackPairingDeviceStatusHandler != null) {
                Ingenico.getInstance().device().unregisterConnectionStatusUpdates(mAudiojackPairingDeviceStatusHandler);
                mAudiojackPairingDeviceStatusHandler = null;
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:unregisterEvents] \n[" + e + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Starts login with the static credentials. The result arrives in LoginCallbackImpl.done,
     * which moves it to the UI thread.
     */
    public void doLogin() {
        try {
            if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                StaticFunctions.setLoudSpeaker(false); // Swiper do Login
            }
            Ingenico.getInstance().user().login(userName, userPassword, new LoginCallbackImpl());
        } catch (Exception e) {
            // If the call itself throws, the setup flag is cleared, so a later loginSuccess will
            // not run device setup.
            StaticDeclarations.IS_SWIPER_SETUP_CALL = false;
            String cause = "[Exception in IngenicoSdk:doLogin] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Runs after a good login or a refreshed session. With IS_SWIPER_SETUP_CALL set, it continues
     * to device setup. Otherwise it marks the session renewed and resumes the first waiting
     * request in this order: an owed pre-auth, an automatic post-auth, a card payment on the
     * payment screen, then a prepaid track read. The casts require GLOBAL_CONTEXT to be the
     * MainActivity.
     */
    public void loginSuccess(String user_name) {
        try {
            StaticFunctions.showToast("Login loginSuccess Call", Toast.LENGTH_LONG);
            userName = user_name;
            PrefHelper.set(StaticDeclarations.GLOBAL_CONTEXT, "USER_NAME", user_name);
            onLoadingFinish();
            // onConnected sets this flag before scheduling the login, so the first login after a
            // connection leads here.
            if (StaticDeclarations.IS_SWIPER_SETUP_CALL) {
                StaticFunctions.finishCustomDialog();
                doDeviceSetup();
            } else {
                // The speaker comes back on only when no battery check or swipe is running.
                if (!StaticDeclarations.isBatteryCheckCall && !StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                    StaticFunctions.setLoudSpeaker(true); // loginSuccess
                }
                // getDecryptedTrackData clears this again when a prepaid read fails.
                StaticDeclarations.isSessionRenewed = true;
                if (StaticDeclarations.tripData != null && StaticDeclarations.GLOBAL_CONTEXT != null) {
                    // Pay status "0" with a positive amountToPreAuth means a pre-auth is still
                    // owed. Status "1" with isAutoPostAuthRequest means the fare is to be
                    // completed against the cached pre-auth; logResult sets both after a pre-auth
                    // succeeds.
                    if (((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).amountToPreAuth > 0 && StaticDeclarations.tripData.getTripPayStatus().equals("0")) {
                        ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).preAuthRequest(((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).amountToPreAuth);
                    } else if (StaticDeclarations.tripData.getTripPayStatus().equals("1") && ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).tripPaymentFragment.isAutoPostAuthRequest) {
                        ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).tripPaymentFragment.postAuthRequest();
                    } else if (StaticDeclarations.IS_CREDIT_CARD_REQUEST && StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)) {
                        ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).tripPaymentFragment.payWithCard();
                    } else if (StaticDeclarations.IS_PREPAID_CARD_REQUEST && (StaticDeclarations.fragmentInView.equalsIgnoreCase(CardTypeFragment.TAG) || StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG))) {
                        ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).decryptedTrackDataRequest(StaticDeclarations.tripData.getCardType());
                    } else {
                        // No waiting request matched, so the dialog closes and a notice toast is
                        // shown.
                        StaticFunctions.finishCustomDialog();
                        StaticFunctions.showToast("Fused request", Toast.LENGTH_LONG);
                    }
                }
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:loginSuccess] \n[" + e + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Runs reader setup only when the user is logged in and the reader is connected; otherwise it
     * does nothing. On response 0 it marks the reader ready, starts battery polling and schedules
     * a firmware check 4 s later. Any other code schedules a retry through MainActivity after 4 s.
     * While a battery check runs, setup is postponed by 2 s instead.
     */
    private void doDeviceSetup() { // Swiper doDeviceSetup
        try {
            StaticFunctions.showToast("doDeviceSetup  Call", Toast.LENGTH_LONG);
            if (isIngenicoLogin && Ingenico.getInstance().device().connected()) {
                if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                    StaticFunctions.setLoudSpeaker(false); // Swiper doDeviceSetup
                }
                // A running battery check uses the reader, so setup waits in the else branch
                // below.
                if (!StaticDeclarations.isBatteryCheckCall) {
                    BackSeatStatus.statusMsg = "Swiper connected";
                    StaticDeclarations.IS_SWIPER_SETUP_CALL = true;
                    StaticFunctions.WriteinLogFile("SwiperStatus", "Setting up card reader\n");
                    // The SDK answers through this lambda. Its body is wrapped so that a thrown
                    // exception still schedules a retry, in that case through doLogin.
                    Ingenico.getInstance().device().setup(responseCode -> {
                        try {
                            if (!StaticDeclarations.isBatteryCheckCall && !StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                                StaticFunctions.setLoudSpeaker(true); // Swiper doDeviceSetup
                            }
                            onLoadingFinish();
                            StaticFunctions.finishCustomDialog();
                            // Response 0 is the SDK's success code; getResponseCodeString maps it
                            // to "Success".
                            if (responseCode == 0) {  //OK Response code of the call
                                // The tunnel counter is reset only when the tunnel flag equals 1.
                                if (BackSeatStatus.isTunnelConnected.equals(1)) {
                                    MainActivity.getInstance().tunnelCounter = 0;
                                }
                                MainActivity.getInstance().updateSwiperReadyStatus();
                                MainActivity.getInstance().swiperReadyListener.onSwiperReadyChanged(true);
                                // Battery polling starts here, so it begins only after a
                                // successful setup.
                                getIngenicoBatteryLevel();
                                // The firmware check runs 4 s after setup succeeds. The runnable
                                // clears any other queued copy of itself first.
                                checkFirmwareUpdateRunnable = () -> {
                                    checkFirmwareUpdateHandler.removeCallbacks(checkFirmwareUpdateRunnable);
                                    checkFirmwareUpdate();
                                };
                                checkFirmwareUpdateHandler.postDelayed(checkFirmwareUpdateRunnable, 4000);
                            } else {
                                // Example: responseCode 4939 gives "Retrying swiper initialization
                                // Error: Device Setup Error" through getResponseCodeString.
                                BackSeatStatus.statusMsg = "Retrying swiper initialization Error: " + getResponseCodeString(responseCode.toString());
                                StaticFunctions.WriteinLogFile("SwiperStatus", BackSeatStatus.statusMsg);
                                MainActivity.getInstance().showCustomToast("Retrying swiper initialization.\nError: " + getResponseCodeString(responseCode.toString()), -1, true);
                                // Spoken only when there is no trip or the trip's confirmation
                                // number is "-1".
                                if (StaticDeclarations.tripData == null || StaticDeclarations.tripData.getConfirmationNumber().equals("-1")) {
                                    StaticFunctions.normalTextToSpeech("retrying swiper initialization");
                                }
                                // The retry marks the reader not ready and tells the ready
                                // listener before handing over to
                                // MainActivity.ingenicoConnectionOrLoginIssue.
                                retryDeviceSetupRunnable = () -> {
                                    StaticDeclarations.IS_SWIPER_SETUP_CALL = true;
                                    StaticDeclarations.IS_SWIPER_READY = false;
                                    MainActivity.getInstance().swiperReadyListener.onSwiperReadyChanged(false);
                                    retryDeviceSetupHandler.removeCallbacks(retryDeviceSetupRunnable);
                                    // Codes 6001 (Payment Device Not Available) and 4939 (Device
                                    // Setup Error) also mark the reader disconnected.
                                    if (responseCode == 6001 || responseCode == 4939) {
                                        StaticDeclarations.IS_SWIPER_CONNECTED = false;
                                    }
                                    if (StaticDeclarations.GLOBAL_CONTEXT != null) {
                                        ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).ingenicoConnectionOrLoginIssue();
                                    }
                                };
                                // The retry is delayed 4000 ms after the failed setup answer.
                                retryDeviceSetupHandler.postDelayed(retryDeviceSetupRunnable, 4000);
                            }
                        } catch (Exception e) {
                            // If handling the answer throws, the retry goes through doLogin
                            // instead. Setup then reruns from loginSuccess, because the runnable
                            // sets IS_SWIPER_SETUP_CALL again.
                            BackSeatStatus.statusMsg = "Retrying swiper initialization";
                            MainActivity.getInstance().showCustomToast(BackSeatStatus.statusMsg, -1, true);
                            if (StaticDeclarations.tripData == null || StaticDeclarations.tripData.getConfirmationNumber().equals("-1")) {
                                StaticFunctions.normalTextToSpeech("retrying swiper initialization");
                            }
                            retryDeviceSetupRunnable = () -> {
                                StaticDeclarations.IS_SWIPER_SETUP_CALL = true;
                                StaticDeclarations.IS_SWIPER_READY = false;
                                MainActivity.getInstance().swiperReadyListener.onSwiperReadyChanged(false);
                                retryDeviceSetupHandler.removeCallbacks(retryDeviceSetupRunnable);
                                doLogin();
                            };
                            retryDeviceSetupHandler.postDelayed(retryDeviceSetupRunnable, 4000);
                            String cause = "[Exception in IngenicoSdk:doDeviceSetup] \n[" + e.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
                        }
                    });
                } else {
                    // During a battery check, doDeviceSetup is tried again every 2 s behind a
                    // cancelable wait dialog, as long as login and connection still hold.
                    retryDeviceSetupRunnable = () -> {
                        StaticDeclarations.IS_SWIPER_SETUP_CALL = true;
                        retryDeviceSetupHandler.removeCallbacks(retryDeviceSetupRunnable);
                        doDeviceSetup(); //Retry Device SetUp
                    };
                    onLoadingStart("Please wait", true);
                    retryDeviceSetupHandler.postDelayed(retryDeviceSetupRunnable, 2000);
                }
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:doDeviceSetup] \n[" + e + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Asks the SDK whether the connected reader needs setup. On response 0 with shouldSetup true
     * it runs doDeviceSetup; on a nonzero code it only toasts the error. It is reached from
     * checkFirmwareUpdate when no update is offered.
     */
    private void checkDeviceSetup() {
        try {
            if (Ingenico.getInstance().device().connected()) {
                if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                    StaticFunctions.setLoudSpeaker(false); // Swiper checkDeviceSetup
                }
                // The callback switches the speaker back on under the usual guard and closes any
                // dialog before it looks at the answer.
                Ingenico.getInstance().device().checkDeviceSetup((responseCode, shouldSetup) -> {
                    if (!StaticDeclarations.isBatteryCheckCall && !StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                        StaticFunctions.setLoudSpeaker(true); // Swiper checkDeviceSetup
                    }
                    onLoadingFinish();
                    if (responseCode == 0) {
                        if (shouldSetup) {
                            doDeviceSetup();
                        }
                    } else {
                        StaticFunctions.showToast("Error,Check device setup failed with" + getResponseCodeString(responseCode.toString()), Toast.LENGTH_LONG);
                    }
                });
            } else {
                StaticFunctions.showToast("Device is not connected", Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:checkDeviceSetup] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * Refreshes the SDK session. Codes 4901, 2012 and 4995 (Network Error, Invalid Session Token,
     * Invalid Session) force a full doLogin. Every other code, including other failures, is passed
     * on to loginSuccess.
     */
    public void updateUserSession() {
        try {
            Ingenico.getInstance().user().refreshUserSession((responseCode, userProfile) -> {
                if (!StaticDeclarations.isBatteryCheckCall && !StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                    StaticFunctions.setLoudSpeaker(true); // Swiper updateUserSession
                }
                if (responseCode == 4901 || responseCode == 2012 || responseCode == 4995) {
                    // Login again by username and password.
                    doLogin();
                } else {
                    loginSuccess(userName);
                }
            });
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:updateUserSession] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Chooses a DeviceType from the USB product-name prefix, and unmatched names fall back to
     * RP450c. requireNonNull throws if the device reports no product name.
     */
    public static DeviceType determineDeviceType(UsbDevice usbDevice) {
        if (Objects.requireNonNull(usbDevice.getProductName()).startsWith("RPxx")) return DeviceType.RP450c;
        if (Objects.requireNonNull(usbDevice.getProductName()).startsWith("Series")) return DeviceType.MOBY5500;
        return DeviceType.RP450c;
    }

    /**
     * Runs from the delayed runnable after setup. A required or optional update goes to
     * doFirmwareUpdate, no update goes to checkDeviceSetup, and a nonzero response only sets the
     * status text and a toast.
     */
    private void checkFirmwareUpdate() {
        try {
            if (Ingenico.getInstance().device().connected()) {
                if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                    StaticFunctions.setLoudSpeaker(false); // Swiper checkFirmwareUpdate
                }
                Ingenico.getInstance().device().checkFirmwareUpdate((responseCode, firmwareUpdateAction, firmwareInfo) -> {
                    if (!StaticDeclarations.isBatteryCheckCall && !StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                        StaticFunctions.setLoudSpeaker(true); // Swiper checkFirmwareUpdate
                    }
                    onLoadingFinish();
                    if (responseCode == 0) {
                        if (firmwareUpdateAction == FirmwareUpdateAction.Required || firmwareUpdateAction == FirmwareUpdateAction.Optional) {
                            doFirmwareUpdate();
                        } else {
                            checkDeviceSetup();
                        }
                    } else {
                        BackSeatStatus.statusMsg = "Checking Firmware Update failed with error: " + getResponseCodeString(responseCode.toString());
                        StaticFunctions.showToast(BackSeatStatus.statusMsg, Toast.LENGTH_LONG);
                    }
                });
            } else {
                // The guard checks only the connection, although the message also mentions login.
                StaticFunctions.showToast("User not logged in or Device is not connected", Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:checkFirmwareUpdate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * Applies a firmware update only after four checks pass in order: logged in, connected, a
     * device type other than G4x or RP350x, and a selected device that is not on the audio jack.
     * Download and step progress keep one dialog updated until done.
     */
    private void doFirmwareUpdate() {
        try {
            if (!isIngenicoLogin) {
                StaticFunctions.showToast("User not logged in", Toast.LENGTH_LONG);
            } else if (!Ingenico.getInstance().device().connected()) {
                StaticFunctions.showToast("Device is not connected.", Toast.LENGTH_LONG);
            } else if (DeviceType.G4x == Ingenico.getInstance().device().getType() || DeviceType.RP350x == Ingenico.getInstance().device().getType()) {
                StaticFunctions.showToast("Firmware update for the selected device type is not supported.", Toast.LENGTH_LONG);
            } else if (StaticDeclarations.selectedIngenicoDevice == null || CommunicationType.AudioJack == StaticDeclarations.selectedIngenicoDevice.getConnectionType()) {
                StaticFunctions.showToast("Firmware update is not supported via Audiojack.", Toast.LENGTH_LONG);
                BackSeatStatus.statusMsg = "Firmware update is not supported via Audiojack.";
            } else {
                onLoadingStart("Starting firmware update", false);
                if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                    StaticFunctions.setLoudSpeaker(false); // Swiper doFirmwareUpdate
                }
                Ingenico.getInstance().device().updateFirmware(new UpdateFirmwareCallback() {
                    @Override
                    public void downloadProgress(Long downloadedBytes, Long totalBytes) {
                        // Example: 51200 of 204800 bytes shows "Downloading firmware 51200/204800
                        // bytes". Locale.US keeps the digits in ASCII form.
                        onLoadingStart(String.format(Locale.US, "Downloading firmware %d/%d bytes", downloadedBytes, totalBytes), false);
                    }

                    @Override
                    public void updateProgress(Integer step, Integer totalSteps) {
                        onLoadingStart(String.format(Locale.US, "Updating Swiper firmware %d/%d", step, totalSteps), false);
                        // The same step text is copied to the status message, so the update
                        // progress is visible outside the dialog.
                        BackSeatStatus.statusMsg = String.format(Locale.US, "Updating Swiper firmware %d/%d", step, totalSteps);
                    }

                    @Override
                    public void done(Integer responseCode) {
                        // On completion the speaker rule is applied and the dialog closes. Only a
                        // toast reports success or the failing code.
                        if (!StaticDeclarations.isBatteryCheckCall && !StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                            StaticFunctions.setLoudSpeaker(true); // Swiper doFirmwareUpdate
                        }
                        onLoadingFinish();
                        StaticFunctions.showToast(responseCode == 0 ? "Firmware update successful" : "Firmware update failed with error " + responseCode, Toast.LENGTH_LONG);
                    }
                });
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:doFirmwareUpdate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }


    /**
     * Shows or updates the single progress dialog on the UI thread. If a dialog is already
     * showing, only its text changes, so cancelable applies only when a new dialog is built. Empty
     * text becomes "Loading.." when a new dialog is built.
     */
    public void onLoadingStart(String message, boolean cancelable) {
        try {
            // Without GLOBAL_CONTEXT there is no activity to run on, so the request is silently
            // dropped.
            if (StaticDeclarations.GLOBAL_CONTEXT != null) {
                StaticDeclarations.GLOBAL_CONTEXT.runOnUiThread(() -> {
                    String msgToDisplay = TextUtils.isEmpty(message) ? "Loading.." : message;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(message);
                    } else {
                        progressDialog = new ProgressDialog(StaticDeclarations.GLOBAL_CONTEXT, R.style.dialog);
                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        progressDialog.setMessage(msgToDisplay);
                        progressDialog.setCancelable(cancelable);
                        progressDialog.show();
                    }
                });
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:onLoadingStart] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Dismisses the last dialog built by onLoadingStart, if there is one. The reference is kept,
     * and a later onLoadingStart then sees it as not showing and builds a new dialog.
     */
    public void onLoadingFinish() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk: onLoadingFinish] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * Compares the device identifier with each bonded Bluetooth address. A null device or no
     * matching bond returns false.
     */
    public boolean isPaired(Device device) {
        for (BluetoothDevice bd : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (device != null && bd.getAddress().equals(device.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any bonded device name starts with RP45, whichever reader is selected.
     */
    public boolean isIngenicoPaired() {
        for (BluetoothDevice bd : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (bd.getName().startsWith("RP45")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always one line item with quantity 1, carrying the subtotal of the given amount.
     */
    private List<Product> getProductList(Amount amount) {
        List<Product> listProducts = new ArrayList<>();
        listProducts.add(new Product("Taxi Trip", amount.getSubtotal(), "Pick Up and drop-off address", "", 1));
        return listProducts;
    }

    /**
     * Maps SDK progress codes to the text used in dialogs, status and accessibility speech.
     * Unlisted codes read "Progress Message:" plus the number; for example, 1014 gives "Progress
     * Message:1014".
     */
    public String getProgressMessage(int value) {
        String progMessage;
        switch (value) {
            case 1000:
                progMessage = "Swipe, Insert, or Tap to Pay";
                break;
            case 1001:
                progMessage = "Card Inserted";
                break;
            case 1002:
                progMessage = "ICC Error Swipe Card";
                break;
            case 1003:
                progMessage = "Application Selection Started";
                break;
            case 1004:
                progMessage = "Application Selection Completed";
                break;
            case 1005:
                progMessage = "First Pin Entry Prompt";
                break;
            case 1006:
                progMessage = "Last Pin Entry Prompt";
                break;
            case 1007:
                progMessage = "Pin Entry Failed";
                break;
            case 1008:
                progMessage = "Pin Entry In Progress";
                break;
            case 1009:
                progMessage = "Pin Entry Successful";
                break;
            case 1010:
                progMessage = "Retry Pin Entry";
                break;
            case 1011:
                progMessage = "Please Remove Card";
                break;
            case 1012:
                progMessage = "Present Card Again";
                break;
            case 1013:
                progMessage = "Card Removed";
                break;
            case 1016:
                progMessage = "Please Insert Card.";
                break;
            case 1100:
                progMessage = "Waiting for Card Swipe";
                break;
            case 1101:
                progMessage = "Processing transaction..";
                break;
            case 1102:
                progMessage = "Swipe Error Re-swipe MagStripe";
                break;
            case 1200:
                progMessage = "Tap Detected";
                break;
            case 1201:
                progMessage = "Use Contact Interface Instead Of Contactless";
                break;
            case 1202:
                progMessage = "Error Reading Contactless Card";
                break;
            case 1203:
                progMessage = "Restarting Contactless Interface";
                break;
            case 1204:
                progMessage = "Try Contact Interface";
                break;
            case 1205:
                progMessage = "Please See Phone";
                break;
            case 1206:
                progMessage = "Multiple Contactless Cards Detected";
                break;
            case 1300:
                progMessage = "Device Busy";
                break;
            case 1301:
                progMessage = "Card Holder Pressed Cancel Key";
                break;
            case 1400:
                progMessage = "Recording Transaction";
                break;
            case 1401:
                progMessage = "Updating Transaction";
                break;
            case 1402:
                progMessage = "Getting Payment Authorization";
                break;
            case 1403:
                progMessage = "Sending Reversal";
                break;
            case 1404:
                progMessage = "Getting Card Verification";
                break;
            case 1405:
                progMessage = "Fetching Secure Card Entry Content";
                break;
            case 1406:
                progMessage = "Loading Secure Card Entry Content";
                break;
            default:
                progMessage = "Progress Message:" + String.valueOf(value);
        }
        return progMessage;
    }

    /**
     * Accepts anything Double.parseDouble accepts, so "12.5" and "1e3" pass. null returns false
     * because the thrown exception is caught.
     */
    public static boolean isNumeric(String text) {
        try {
            Double.parseDouble(text);
        } catch (Exception nfe) {
            return false;
        }
        return true;
    }

    /**
     * Turns a numeric response-code string into readable text. Non-numeric text and unlisted
     * numbers come back unchanged, so callers can log either form.
     */
    public String getResponseCodeString(String text) {
        String compareValue;
        if (isNumeric(text)) {
            int value = Utils.tryParseInt(text, 4999);
            switch (value) {
                case 4901:
                    compareValue = "Network Error";
                    break;
                case 4050:
                    compareValue = "Unsupported SDK Version";
                    break;
                case 4051:
                    compareValue = "Unsupported Firmware Version";
                    break;
                case 4911:
                    compareValue = "Firmware Update ConnectionError";
                    break;
                case 4912:
                    compareValue = "Firmware Update Interrupted";
                    break;
                case 4983:
                    compareValue = "Invalid Card Application";
                    break;
                case 4984:
                    compareValue = "Missing Client Version";
                    break;
                case 4990:
                    compareValue = "Invalid Amount";
                    break;
                case 4991:
                    compareValue = "Invalid Card";
                    break;
                case 4993:
                    compareValue = "Invalid Transaction Request";
                    break;
                case 4999:
                    compareValue = "Unknown Error";
                    break;
                case 1000:
                    compareValue = "System Error";
                    break;
                case 1001:
                    compareValue = "Unknown System Error";
                    break;
                case 1002:
                    compareValue = "Connection Error";
                    break;
                case 1003:
                    compareValue = "Database Error";
                    break;
                case 2100:
                    compareValue = "Missing Parameter";
                    break;
                case 2200:
                    compareValue = "Parameter Format Error";
                    break;
                case 2300:
                    compareValue = "Validation Error";
                    break;
                case 2305:
                    compareValue = "UserName Validation Error";
                    break;
                case 2400:
                    compareValue = "Entity Not Found";
                    break;
                case 3000:
                    compareValue = "Internal Administrative Error";
                    break;
                case 3040:
                    compareValue = "Entity Locked";
                    break;
                case 3051:
                    compareValue = "Account Not Setup";
                    break;
                case 4000:
                    compareValue = "Transaction Error";
                    break;
                case 2001:
                    compareValue = "Request Failure";
                    break;
                case 2002:
                    compareValue = "Unknown Request Error";
                    break;
                case 2003:
                    compareValue = "IP Locked";
                    break;
                case 2004:
                    compareValue = "Permission Error";
                    break;
                case 2005:
                    compareValue = "Invalid Request Format";
                    break;
                case 2006:
                    compareValue = "Account Locked ";
                    break;
                case 2010:
                    compareValue = "Invalid Api Version ";
                    break;
                case 2011:
                    compareValue = "Invalid App Token ";
                    break;
                case 2012:
                    compareValue = "Invalid Session Token ";
                    break;
                case 2013:
                    compareValue = "Invalid Credentials";
                    break;
                case 4932:
                    compareValue = "Transaction Reversal Card Removed Failed";
                    break;
                case 4933:
                    compareValue = "Transaction Reversal Card Removed Success";
                    break;
                case 4938:
                    compareValue = "Missing Signature";
                    break;
                case 4903:
                    compareValue = "Read Magnetic Card Data Failed";
                    break;
                case 4916:
                    compareValue = "Invalid MerchantId";
                    break;
                case 4917:
                    compareValue = "Firmware Update Not Allowed";
                    break;
                case 4918:
                    compareValue = "Firmware Download Failed";
                    break;
                case 4919:
                    compareValue = "Firmware Update Error";
                    break;
                case 4920:
                    compareValue = "Check For Device Setup Failed";
                    break;
                case 4921:
                    compareValue = "Transaction Cancel Failed";
                    break;
                case 4922:
                    compareValue = "Check For Firmware Update Failed";
                    break;
                case 4926:
                    compareValue = "Transaction Refused Because Of Transaction With Pending Signature";
                    break;
                case 4927:
                    compareValue = "Invalid ClerkID";
                    break;
                case 4936:
                    compareValue = "Transaction Reversal Chip Decline  Failed";
                    break;
                case 4937:
                    compareValue = "Transaction Reversal Chip Decline Success";
                    break;
                case 4939:
                    compareValue = "Device Setup Error";
                    break;
                case 4940:
                    compareValue = "Transaction Declined";
                    break;
                case 4944:
                    compareValue = "Login Failed";
                    break;
                case 4945:
                    compareValue = "Transaction Cancelled";
                    break;
                case 4946:
                    compareValue = "Network Malformed URL";
                    break;
                case 4962:
                    compareValue = "Transaction Reversal Failed";
                    break;
                case 4963:
                    compareValue = "Transaction Reversal Success";
                    break;
                case 4967:
                    compareValue = "Missing TransactionID";
                    break;
                case 4981:
                    compareValue = "Initialization Required";
                    break;
                case 5100:
                    compareValue = "Decryption Error";
                    break;
                case 4995:
                    compareValue = "Invalid Session";
                    break;
                case 4996:
                    compareValue = "Missing Password";
                    break;
                case 4997:
                    compareValue = "Missing User Name";
                    break;
                case 4998:
                    compareValue = "Missing API Key ";
                    break;
                case 6001: // Payment Device Not Available
                    compareValue = "Payment Device Not Available";
                    break;
                case 6002: // Payment Device Timeouts
                    compareValue = "Payment Device Timeouts";
                    break;
                case 6003: // Not Supported by Payment Device
                    compareValue = "Not Supported by Payment Device";
                    break;
                case 6004: // Payment Device Not Error
                    compareValue = "Payment Device Not Error";
                    break;
                case 6005: // Card Blocked
                    compareValue = "Card Blocked";
                    break;
                case 6006: //Card Reader General Error
                    compareValue = "Card Reader General Error";
                    break;
                case 6007: //Bad Card Swipe
                    compareValue = "Bad Card Swipe";
                    break;
                case 6008: //Application Blocked
                    compareValue = "Application Blocked";
                    break;
                case 6009: //Card Not Accepted
                    compareValue = "Card Not Accepted";
                    break;
                case 6010: //Battery Too Low
                    compareValue = "Battery Too Low ";
                    break;
                case 6011: //P2P EEncrypt Error
                    compareValue = "P2P EEncrypt Error";
                    break;
                // Code 0 is the success value that the callers above test with responseCode == 0.
                case 0:
                    compareValue = "Success";
                    break;
                // Unlisted numbers come back as given; for example, "1024" stays "1024".
                // IngenicoCreditSaleTransactionCallbackImpl.done relies on this when it compares
                // the result with "1024".
                default:
                    compareValue = text;
            }
        } else {
            compareValue = text;
        }
        return compareValue;
    }

    /**
     * Prefers the transaction id, then the client transaction id. Returns null when the response
     * is null or both ids are empty.
     */
    public String getTransactionIdFromResponse(TransactionResponse response) {
        if (response != null) {
            if (!TextUtils.isEmpty(response.getTransactionId())) {
                return response.getTransactionId();
            } else if (!TextUtils.isEmpty(response.getClientTransactionId())) {
                return response.getClientTransactionId();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Reads a magnetic card for a prepaid request. The callback first clears the prepaid, swipe
     * and special-card flags. On 0 it stamps the card type onto the trip and passes the track data
     * to MainActivity. On failure it beeps, and while the card-type or payment screen is shown it
     * either retries a timeout, reports a validation or session error, or sends a decryption error
     * to the front seat.
     */
    public void getDecryptedTrackData() {
        Ingenico.getInstance().device().readMagneticCardData((responseCode, decryptedTrackData) -> {
            try {
                onLoadingFinish();
                StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
                StaticDeclarations.isSpecialCardRequest = false;
                // The speaker comes back on only when neither setup nor a battery check is
                // running.
                if (!StaticDeclarations.IS_SWIPER_SETUP_CALL && !StaticDeclarations.isBatteryCheckCall) {
                    StaticFunctions.setLoudSpeaker(true); // Swiper getDecryptedTrackData
                }
                if (responseCode == 0) {
                    StaticDeclarations.tripData.setCardType(StaticDeclarations.cardType);
                    MainActivity.getInstance().handleIngenicoSwiperData(decryptedTrackData, true);
                } else {
                    // The previous player is released before a new one is created, so only one
                    // MediaPlayer is held.
                    if (MainActivity.getInstance().mediaPlayer != null) {
                        MainActivity.getInstance().mediaPlayer.release();
                    }
                    MainActivity.getInstance().mediaPlayer = MediaPlayer.create(MainActivity.getInstance(), R.raw.error_beep);
                    MainActivity.getInstance().mediaPlayer.start();
                    StaticDeclarations.isSessionRenewed = false;
                    MainActivity.getInstance().tripPaymentFragment.isAutoPrePaidCardRequest = false;
                    MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                    if (StaticDeclarations.fragmentInView.equalsIgnoreCase(CardTypeFragment.TAG) || StaticDeclarations.fragmentInView.equalsIgnoreCase(TripPaymentFragment.TAG)) {
                        // Code 6002 (Payment Device Timeouts) schedules the same prepaid read
                        // again after 3000 ms, through decryptedTrackDataRequest.
                        if (responseCode == 6002) {
                            prepaidCardAutoClickTimerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (prepaidCardAutoClickTimerTask != null) { //If Timer Schedule is initiated then it'll be automatically stopped and de-allocated.
                                        prepaidCardAutoClickTimerTask.cancel();
                                        prepaidCardAutoClickTimer.purge();
                                    }
                                    MainActivity.getInstance().decryptedTrackDataRequest(StaticDeclarations.cardType);
                                }
                            };
                            prepaidCardAutoClickTimer.schedule(prepaidCardAutoClickTimerTask, 3000);
                        } else if (responseCode == 2300) {
                            MainActivity.getInstance().showCustomToast(getResponseCodeString(responseCode.toString()), -1, true);
                        } else {
                            // Codes 2012 and 4995 are the session errors, and
                            // MainActivity.maintainIngenicoSession is asked to restore the
                            // session.
                            if (responseCode == 2012 || responseCode == 4995) {
                                MainActivity.getInstance().showCustomToast(getResponseCodeString(responseCode.toString()), -1, true);
                                MainActivity.getInstance().maintainIngenicoSession();
                            } else {
                                BackSeatStatus.statusMsg = "Decryption Error: " + getResponseCodeString(responseCode.toString());
                                StaticFunctions.WriteinLogFile("IngenicoSdk", BackSeatStatus.statusMsg + "\n");
                                StaticFunctions.showToast("Decryption Error:" + getResponseCodeString(responseCode.toString()), Toast.LENGTH_SHORT);
                                // The front seat receives the trip auth code (empty text when no
                                // trip is loaded) together with the error text.
                                StaticFunctions.sendDecryptedTrackResponseMessageToFrontSeat(StaticDeclarations.cardType, (StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getAuthCode() : ""), "Decryption Error: " + getResponseCodeString(responseCode.toString()), 0.00, "250", false);
                            }
                        }
                    }
                }
                //logging for swiper results
                StaticFunctions.WriteinLogFile("SwiperTransactions", "Swipe Result:\nresponseCode: " + responseCode + "\n");
            } catch (Exception e) {
                String cause = "[Exception in IngenicoSdk:getDecryptedTrackData] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
                StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Starts a card-reader pre-auth for amountCents with the discount, passing the amount as the
     * total as well. Longitude is passed before latitude, matching the builder's parameter order.
     * Results arrive in creditSaleTransactionCallback.
     */
    public void processPreAuthTransaction(double latitude, double longitude, int amountCents, int discountCents) {
        try {
            Ingenico.getInstance().payment().processCreditAuthTransactionWithCardReader(getCardAuthTransactionRequest(String.valueOf(longitude), String.valueOf(latitude), amountCents, amountCents, discountCents, 0), creditSaleTransactionCallback);
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:processPreAuthTransaction] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Completes the pre-auth whose id is cached on the trip, using the final amount and
     * MainActivity's current position. Results also go to creditSaleTransactionCallback.
     */
    public void processPostAuthTransaction(int amount, int discount) {
        try {
            Ingenico.getInstance().payment().processCreditAuthCompleteTransaction(getCreditAuthCompleteTransactionRequest(StaticDeclarations.tripData.getCachedTransactionId(), String.valueOf(MainActivity.getInstance().currentLongitude), String.valueOf(MainActivity.getInstance().currentLatitude), amount, amount, discount, 0), creditSaleTransactionCallback);
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:processPostAuthTransaction] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Card-reader sale in the currency of the app's currency format. Results go to a new
     * IngenicoCreditSaleTransactionCallbackImpl, which forwards them to the payment fragment
     * rather than to logResult.
     */
    public void processCreditSale(int amount, int discount) {
        try {
            Ingenico.getInstance().payment().processCreditSaleTransactionWithCardReader(getCardSaleTransactionRequest(StaticDeclarations.currencyFormat.getCurrency().getCurrencyCode(), amount, amount, discount, "", 0), new IngenicoCreditSaleTransactionCallbackImpl());
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:processCreditSale] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Builds a pre-auth request in USD, with amount and total in cents and a single product line
     * from getProductList.
     */
    public CreditAuthTransactionRequest getCardAuthTransactionRequest(String longitude, String latitude, int amount, int total, int discountAmount, int discountPercentage) {
        String clerkId = StaticDeclarations.DRIVER_ID;
        // Example: driver id 1234567 becomes clerk id 4567. Ids of four or fewer characters are
        // used whole.
        if (StaticDeclarations.DRIVER_ID.length() > 4) {
            clerkId = StaticDeclarations.DRIVER_ID.substring((StaticDeclarations.DRIVER_ID.length() - 4));
        }
        Amount amt = new Amount("USD", amount, total, 0, 0, "IT Curves Discount", discountAmount, discountPercentage);
        List<Product> products = getProductList(amt);
        return new CreditAuthTransactionRequest(amt, products, clerkId, longitude, latitude, null, "", "", true, null, "", false, UCIFormat.Ingenico);
    }

    /**
     * Uses the same amount and clerk-id rules as the pre-auth request, plus the cached transaction
     * id that ties the completion to its pre-auth.
     */
    public CreditAuthCompleteTransactionRequest getCreditAuthCompleteTransactionRequest(String cachedTransactionId, String longitude, String latitude, int amount, int total, int discountAmount, int discountPercentage) {
        String clerkId = StaticDeclarations.DRIVER_ID;
        if (StaticDeclarations.DRIVER_ID.length() > 4) {
            clerkId = StaticDeclarations.DRIVER_ID.substring((StaticDeclarations.DRIVER_ID.length() - 4));
        }
        Amount amt = new Amount("USD", amount, total, 0, 0, "IT Curves Discount", discountAmount, discountPercentage);
        List<Product> listProducts = getProductList(amt);
        return new CreditAuthCompleteTransactionRequest(cachedTransactionId, amt, listProducts, clerkId, longitude, latitude, null, null);
    }

    /**
     * Unlike the auth builders, this uses the caller's currency and a seven-argument Amount. The
     * clerk id follows the same four-character rule.
     */
    public CreditSaleTransactionRequest getCardSaleTransactionRequest(String currencyCode, Integer amount, Integer total, Integer discountAmount, String discountName, Integer discountPercentage) {
        Amount amt = new Amount(currencyCode, amount, total, 0, discountAmount, discountName, discountPercentage);
        List<Product> listProducts = getProductList(amt);
        String clerkId = StaticDeclarations.DRIVER_ID;
        if (StaticDeclarations.DRIVER_ID.length() > 4)
            clerkId = StaticDeclarations.DRIVER_ID.substring((StaticDeclarations.DRIVER_ID.length() - 4));
        return new CreditSaleTransactionRequest(amt, listProducts, clerkId, "0.00", "0.00", null);
    }

    /**
     * Attaches the confirmation number to a transaction behind a wait dialog. Whatever the update
     * result, it then asks for an email receipt for the same id and toasts that outcome.
     */
    public void updateTransaction(String transactionId, String confirmationNumber) {
        try {
            onLoadingStart("updating transaction ...", false);
            if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                StaticFunctions.setLoudSpeaker(false); // Swiper updateTransaction
            }
            // The responseCode of the update itself is not checked; only the receipt result is
            // shown.
            Ingenico.getInstance().user().updateTransaction(transactionId, null, confirmationNumber, true, true, responseCode -> {
                if (!StaticDeclarations.isBatteryCheckCall && !StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                    StaticFunctions.setLoudSpeaker(true); // Swiper updateTransaction end
                }
                onLoadingFinish();
                Ingenico.getInstance().user().sendEmailReceipt(null, transactionId, responseCodeEmail -> StaticFunctions.showToast("updateTransaction:sendEmailReceipt" + getResponseCodeString(responseCodeEmail.toString()), Toast.LENGTH_LONG));
            });
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:updateTransaction] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * Handles a transaction that is waiting for a signature. It marks the signature as captured
     * elsewhere, updates the transaction with the trip confirmation number, asks the SDK to
     * reverse all pending transactions, and ignores each pending transaction the SDK lists.
     * Nothing happens when the SDK returns no reference. logResult calls this after a successful
     * post-auth.
     */
    public void clearPendingTransactions() {
        try {
            // The id is stored globally, and logResult passes it to the front seat right after
            // this call.
            StaticDeclarations.transactionID = Ingenico.getInstance().payment().getReferenceForTransactionWithPendingSignature();
            if (StaticDeclarations.transactionID != null && !StaticDeclarations.transactionID.isEmpty()) {
                Ingenico.getInstance().payment().signatureCapturedElseWhere(StaticDeclarations.transactionID);
                // Without a loaded trip, "-1" is sent as the confirmation number.
                updateTransaction(StaticDeclarations.transactionID, StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1");
                // The reversal result is only toasted; the pending-list query below runs without
                // waiting for it.
                Ingenico.getInstance().payment().reverseAllPendingTransactions(1, responseCode -> {
                    StaticFunctions.showToast("reverseAllPendingTransactions" + getResponseCodeString(responseCode.toString()), Toast.LENGTH_SHORT);
                });
                // On response 0, each listed transaction is ignored by its client id and recorded
                // in txnList. Other codes leave the lists unchanged.
                Ingenico.getInstance().payment().getPendingTransactions((pendingTransactionList, responseCode) -> {
                    if (responseCode == 0) {
                        try {
                            pendingTransactions = new ArrayList<>(pendingTransactionList);
                            if (!pendingTransactionList.isEmpty()) {
                                for (PendingTransaction transaction : pendingTransactions) {
                                    Ingenico.getInstance().payment().ignorePendingTransaction(transaction.getClientTransactionId());
                                }
                                pendingTransactions.clear();
                            }
                            for (PendingTransaction transaction : pendingTransactionList) {
                                txnList.add(transaction.toString());
                            }
                        } catch (Exception e1) {
                            String cause = "[Exception in IngenicoSdk:clearPendingTransactions:getPendingTransactions] \n[" + e1.getLocalizedMessage() + "]";
                            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
                            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
                        }
                    }
                });
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:clearPendingTransactions:getPendingTransactions] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * Cancels whichever read is running: the magnetic read for a prepaid request, otherwise the
     * transaction for a credit request. With neither flag set it does nothing.
     */
    public void abortTransaction() { //Swipe Abort Call
        try {
            if (StaticDeclarations.IS_PREPAID_CARD_REQUEST) {
                Ingenico.getInstance().device().abortReadMagneticCardData();
            } else if (StaticDeclarations.IS_CREDIT_CARD_REQUEST) {
                Ingenico.getInstance().payment().abortTransaction();
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:abortTransaction] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Callback for pre-auth and post-auth. After the shared result handling, it caches the
     * transaction id as refundable whenever the trip status is not "0".
     */
    public class CreditSaleTransactionCallbackImpl extends BaseCardReaderTransactionCallbackImpl {
        @Override
        public void updateProgress(final Integer progress, final String message) {
            super.updateProgress(progress, message);
        }

        /**
         * Empty override: no application is chosen from this code.
         */
        @Override
        public void applicationSelection(List<ApplicationIdentifier> applicationList, ApplicationSelectionCallback applicationSelectionCallback) {
        }

        @Override
        public void done(final Integer responseCode, final TransactionResponse response) {
            try {
                // The shared handling posts logResult to the UI thread instead of running it
                // inline.
                super.done(responseCode, response);
                if (StaticDeclarations.tripData != null && !StaticDeclarations.tripData.getTripPayStatus().equals("0")) {
                    StaticDeclarations.tripData.setCacheCreditRefundableTransactionId(getTransactionIdFromResponse(response));
                }
            } catch (Exception e) {
                String cause = "[Exception in IngenicoSdk:CreditSaleTransactionCallbackImpl:done] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
                StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Applies a pre-auth or post-auth result to the trip and the UI, and does nothing for a null
     * response. On success, status "0" becomes "1" and arms auto post-auth, while any other status
     * becomes "2" (paid); MainActivity is then told of the payment and a result dialog appears. On
     * failure, an unknown card type is inferred from the number, the failure is reported, and a
     * dialog may follow.
     */
    private void logResult(final Integer responseCode, TransactionResponse response) {
        if (response != null) {
            try {
                // The request flags are cleared first, so the next request starts clean whichever
                // branch follows.
                StaticDeclarations.IS_CREDIT_CARD_REQUEST = false;
                StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS = false;
                StaticDeclarations.IS_PREPAID_CARD_REQUEST = false;
                MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                // For a chip read with the card still inserted, a prompt runs 700 ms later: it
                // switches the speaker on and asks for the card to be removed. It is skipped
                // during a battery check.
                if (response.getPosEntryMode() == POSEntryMode.ContactEMV && MainActivity.getInstance().isCardInserted) { // Card Insert
                    final Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        if (!StaticDeclarations.isBatteryCheckCall) {
                            StaticFunctions.setLoudSpeaker(true); // Card Insert call
                            StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_remove_card));
                            MainActivity.getInstance().isCardInserted = false;
                        }
                    }, 700);
                }
                if (responseCode == 0) {
                    // Card type, auth code, number and expiry are taken from the response before
                    // the status branch, so both branches see them.
                    StaticDeclarations.tripData.setCardType(response.getCardType().toString());
                    StaticDeclarations.cardType = StaticDeclarations.tripData.getCardType();
                    StaticDeclarations.tripData.setAuthCode(response.getAuthCode());
                    StaticDeclarations.tripData.setCardNumber(response.getRedactedCardNumber());
                    StaticDeclarations.tripData.setCardExpiry(response.getCardExpirationDate());
                    String description;
                    double totalAmountDetails;
                    // Status "0" means this result answers a pre-auth.
                    if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("0")) { // Pre Auth Trip status check
                        MainActivity.getInstance().amountToPreAuth = 0;
                        MainActivity.getInstance().tripPaymentFragment.isAutoPostAuthRequest = true;
                        description = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.pre_auth_complete);  // Pre Auth
                        StaticDeclarations.tripData.setTripPayStatus("1");
                        // Amounts come in cents; for example, an authorized amount of 2500 gives
                        // 25.0.
                        totalAmountDetails = response.getAuthorizedAmount().intValue() / 100.00;
                        StaticDeclarations.PAID_AMOUNT = 0;
                        StaticDeclarations.tripData.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
                        MainActivity.getInstance().tripPaymentFragment.setPaymentAmount();
                        MainActivity.getInstance().tripdetailFragment.binding.btnCheckCardBalance.setVisibility(View.INVISIBLE);
                        StaticDeclarations.tripData.setPreAuthAmount(response.getAuthorizedAmount().intValue() / 100.00);
                        // The cached id is what getCreditAuthCompleteTransactionRequest later uses
                        // to complete this pre-auth.
                        StaticDeclarations.tripData.setCachedTransactionId(getTransactionIdFromResponse(response));
                        MainActivity.getInstance().showFragment(HomeFragment.TAG);
                        MainActivity.getInstance().sendPreAuthResponseToFrontSeat(response.getAuthorizedAmount().intValue() / 100.00, response.getAuthCode(), getResponseCodeString(String.valueOf(response.getResponseCode())), getTransactionIdFromResponse(response), true);
                    } else { // Post Auth Trip Status Check
                        totalAmountDetails = response.getSubmittedAmount().getTotal().intValue() / 100.00;
                        // Example: a total of 1234 cents gives 12.34, rounded to two places by the
                        // format and parse. It is then added to PAID_AMOUNT with the same
                        // rounding.
                        StaticDeclarations.AMOUNT_PAID_WITH_CARD = Double.parseDouble(String.format(Locale.US, "%.2f", response.getSubmittedAmount().getTotal() / 100.00));
                        StaticFunctions.WriteinLogFile("SwiperTransactions", "Paid Amount: " + StaticDeclarations.AMOUNT_PAID_WITH_CARD + "\n");
                        StaticDeclarations.PAID_AMOUNT = Double.parseDouble(String.format(Locale.US, "%.2f", StaticDeclarations.PAID_AMOUNT + StaticDeclarations.AMOUNT_PAID_WITH_CARD));
                        StaticDeclarations.tripData.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
                        MainActivity.getInstance().tripPaymentFragment.setPaymentAmount();
                        MainActivity.getInstance().tripPaymentFragment.isAutoPostAuthRequest = false;
                        description = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.post_auth_complete);
                        StaticDeclarations.tripData.setTripPayStatus("2");
                        StaticDeclarations.tripData.setPreAuthAmount(0.00);
                        // The available balance is parsed from its string form into the trip's
                        // card balance.
                        StaticDeclarations.tripData.setCardBalance(Double.parseDouble(response.getAvailableBalance().toString()));
                        StaticDeclarations.tripData.setAuthCode(response.getAuthCode());
                        StaticDeclarations.tripData.setPaymentMethod("Credit");
                        StaticFunctions.WriteinLogFile("PaymentType", "logResult:Credit\n");
                        // Pending-signature cleanup runs before the front seat is told, so
                        // transactionID is already set when it is passed on.
                        clearPendingTransactions();
                        MainActivity.getInstance().tripPaymentFragment.sendPaymentProcessingToFrontSeat(true, StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE, StaticDeclarations.tripData.getCardBalance(), StaticDeclarations.AMOUNT_PAID_WITH_CARD, StaticDeclarations.DUE_AMOUNT, StaticDeclarations.tripData.getCardNumber(), StaticDeclarations.tripData.getCardExpiry(), StaticDeclarations.tripData.getPaymentMethod(), StaticDeclarations.tripData.getCardType(), StaticDeclarations.transactionID, StaticDeclarations.tripData.getAuthCode(), "Success", "logResult: ");
                        // A signature screen follows for any signature-required trip or any of the
                        // listed card brands. Otherwise the receipt appears only once the paid
                        // total reaches TOTAL_FARE.
                        if (StaticDeclarations.tripData.isSignatureRequired() || StaticDeclarations.cardType.equals("AMEX") || StaticDeclarations.cardType.equals("Discover") || StaticDeclarations.cardType.equals("MasterCard") || StaticDeclarations.cardType.equals("VISA") || StaticDeclarations.cardType.equals("JCB") || StaticDeclarations.cardType.equals("Diners") || StaticDeclarations.cardType.equals("Maestro")) { // Signature Required
                            MainActivity.getInstance().tripPaymentFragment.showSignatureScreen();
                        } else {
                            if (StaticDeclarations.PAID_AMOUNT >= StaticDeclarations.TOTAL_FARE) {
                                MainActivity.getInstance().tripPaymentFragment.showPaymentReceipt(StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1", "");
                            }
                        }
                    }
                    // oldTripData now refers to the same object as tripData, so the status read
                    // below is the one just set.
                    StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                    // Status "2" reports the payment as FORCE, and anything else as PREAUTH.
                    MainActivity.getInstance().performPaymentReq(StaticDeclarations.tripData.getCardType(), "CREDIT", StaticDeclarations.tripData.getCardNumber(), StaticDeclarations.tripData.getAuthCode(), totalAmountDetails, "Ingenico", StaticDeclarations.oldTripData.getTripPayStatus().equals("2") ? "FORCE" : "PREAUTH", "Transaction successful", 0f);
                    MainActivity.getInstance().tripPaymentFragment.ingenicoResponseDialog(description, getResponseCodeString(responseCode.toString()), response.getAuthCode(), String.valueOf(totalAmountDetails), StaticDeclarations.oldTripData.getTripPayStatus().equals("2") ? "Paid Amount:" : "Auth Amount:");
                } else {
                    String cardType = response.getCardType().toString();
                    // An unknown card type is inferred from the redacted number when it has at
                    // least four characters, and the trip gets both the number and the inferred
                    // type.
                    if (cardType.equals(CardType.Unknown.toString()) && response.getRedactedCardNumber().length() >= 4) {
                        cardType = CreditCardType.determineCreditCardType(response.getRedactedCardNumber()).getFullName();
                        StaticDeclarations.tripData.setCardNumber(response.getRedactedCardNumber());
                        StaticDeclarations.tripData.setCardType(cardType);
                    }
                    StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                    MainActivity.getInstance().performPaymentReq(cardType, "CREDIT", StaticDeclarations.tripData.getCardNumber(), StaticDeclarations.tripData.getAuthCode(), 0, "Ingenico", StaticDeclarations.oldTripData.getTripPayStatus().equals("2") ? "FORCE" : "PREAUTH", "Transaction failed: " + response.f, 0f);
                    MainActivity.getInstance().showCustomToast(getResponseCodeString(responseCode.toString()), -1, true);
                    String description;
                    // A failed pre-auth reports to the front seat with success false and resets
                    // the pending pre-auth amount to 0.
                    if (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getTripPayStatus().equals("0")) { // Pre Auth Trip Status
                        description = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.pre_auth_failed); // Pre Auth
                        StaticFunctions.WriteinLogFile("SwiperTransactions", description + ": " + getResponseCodeString(responseCode.toString()) + "\n");
                        MainActivity.getInstance().sendPreAuthResponseToFrontSeat(response.getAuthorizedAmount().intValue() / 100.00, response.getAuthCode(), getResponseCodeString(responseCode.toString()), getTransactionIdFromResponse(response), false);
                        MainActivity.getInstance().amountToPreAuth = 0;
                        StaticDeclarations.tripData.setPreAuthAmount(MainActivity.getInstance().amountToPreAuth);
                    } else { // Post Auth Trip status
                        // Code 4504 turns off auto post-auth and clicks the first payment-type
                        // button.
                        if (4504 == responseCode) {
                            MainActivity.getInstance().tripPaymentFragment.isAutoPostAuthRequest = false;
                            MainActivity.getInstance().tripPaymentFragment.btnPaymentType1.performClick();
                        }
                        description = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.post_auth_failed);
                        StaticFunctions.WriteinLogFile("SwiperTransactions", description + ": " + getResponseCodeString(responseCode.toString()) + "\n");
                    }
                    // Codes 6002 (Payment Device Timeouts) and 4945 (Transaction Cancelled) get no
                    // dialog. Other failures show one only if the swipe overlay was visible when
                    // the result arrived.
                    if (responseCode != 6002 && responseCode != 4945) {
                        if (swipeOverlayShown) {
                            MainActivity.getInstance().tripPaymentFragment.ingenicoResponseDialog(description, getResponseCodeString(responseCode.toString()), response.getAuthCode(), String.valueOf(StaticDeclarations.tripData.getTripPayStatus().equals("1") ? response.getSubmittedAmount().getTotal().intValue() / 100 : response.getAuthorizedAmount().intValue() / 100), StaticDeclarations.tripData.getTripPayStatus().equals("0") ? "Auth Amount:" : "Paid Amount:");
                        }
                    }
                }
            } catch (Exception e) {
                String cause = "[Exception in IngenicoSdk:BaseCardReaderTransactionCallbackImpl:logResult] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
                StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Sets the device type, then starts a search with 15000 as the duration argument. Each find
     * arrives in onDeviceDiscovered and the end in onDiscoveryComplete.
     */
    public void startIngenicoDevicesSearch() {
        try {
            Ingenico.getInstance().device().setDeviceType(deviceType);
            Ingenico.getInstance().device().search(MainActivity.getInstance(), true, 15000, this);
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:startIngenicoDevicesSearch] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Adds a discovered device to allIngenicoDevices unless one with the same name, ignoring case,
     * is already known. The name must also start with the first four letters of deviceType's name,
     * a USB path, or AUDIOJACK. Example: with RP450c the prefix is "RP45".
     */
    @Override
    public void onDeviceDiscovered(Device device) {
        if (device != null) {
            try {
                BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo(device.getName(), device.getConnectionType(), device.getIdentifier());
                // Returning from inside the loop stops the whole method, so a duplicate is never
                // added.
                for (Device knownDevice : StaticDeclarations.allIngenicoDevices) {
                    try {
                        if (knownDevice.getName().equalsIgnoreCase(deviceInfo.getDeviceName())) {
                            return;
                        }
                    } catch (Exception e) {
                        String cause = "[Exception in IngenicoSdk:onDeviceDiscovered For loop :] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
                    }
                }
                if (device.getName() != null && (device.getName().startsWith(deviceType.name().substring(0, 4)) || device.getName().startsWith("/dev/bus/usb") || device.getName().startsWith("AUDIOJACK"))) {
                    StaticDeclarations.allIngenicoDevices.add(device);
                }
            } catch (Exception e) {
                String cause = "[Exception in IngenicoSdk:onDeviceDiscovered] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            }
        }
    }

    /**
     * Clears the setup guard, so the next ingenicoConnectivity pass can initialize with the
     * devices found.
     */
    @Override
    public void onDiscoveryComplete() {
        StaticDeclarations.isSetupRoamSDKCalled = false;
    }

    /**
     * Handles a connection. If the selected device has an RP4 name and is not bonded, Bluetooth
     * pairing starts. With any other selected device, non-audio-jack devices are saved, the setup
     * flag is set and doLogin is scheduled 1 s later; for a USB meter whose tunnel is down, the
     * meter tunnel is restarted 1 s later. Without a selection it only reports an audio-jack
     * connection and clears the setup guard.
     */
    @Override
    public void onConnected() {
        try {
            onLoadingFinish();
            StaticFunctions.finishCustomDialog();
            BackSeatStatus.statusMsg = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.swiper_connected);
            BackSeatStatus.ingenicoConnectivityStatus = "1";
            StaticDeclarations.IS_SWIPER_CONNECTED = true;
            if (StaticDeclarations.selectedIngenicoDevice != null) {
                if (StaticDeclarations.selectedIngenicoDevice.getName().startsWith("RP4") && !isPaired(StaticDeclarations.selectedIngenicoDevice)) { // Check and do pairing for Bluetooth devices.
                    StaticFunctions.showToast("Swiper Audio-jack Connected, Pairing Bluetooth ...", Toast.LENGTH_SHORT);
                    StaticFunctions.WriteinLogFile("SwiperStatus", "Swiper Audio-jack Connected, Pairing Bluetooth ...");
                    // This object is registered again before pairing starts, so later connection
                    // events still arrive here.
                    Ingenico.getInstance().device().registerConnectionStatusUpdates(this);
                    pairWithDevice();
                } else {
                    StaticFunctions.showToast("Swiper Connected - " + StaticDeclarations.selectedIngenicoDevice.getConnectionType(), Toast.LENGTH_SHORT);
                    StaticFunctions.WriteinLogFile("SwiperStatus", "Swiper Connected - " + StaticDeclarations.selectedIngenicoDevice.getConnectionType());
                    // Audio-jack devices are not saved, so ingenicoConnectivity rescans next time
                    // instead of reusing them.
                    if (!StaticDeclarations.selectedIngenicoDevice.getName().contains("AUDIOJACK")) {
                        AppSharedPreferences.saveSwiperBluetoothDeviceInfo(MainActivity.getInstance(), StaticDeclarations.selectedIngenicoDevice);
                    }
                    // Makes the coming loginSuccess run doDeviceSetup.
                    StaticDeclarations.IS_SWIPER_SETUP_CALL = true;
                    if (ingenicoLoginTimerTask != null) {  //If Timer Schedule is initiated then it'll be automatically stopped and de-allocated.
                        ingenicoLoginTimerTask.cancel();
                        ingenicoLoginScheduler.purge();
                    }
                    ingenicoLoginTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            MainActivity.getInstance().runOnUiThread(() -> doLogin());
                        }
                    };
                    // doLogin runs 1000 ms after the connection.
                    ingenicoLoginScheduler.schedule(ingenicoLoginTimerTask, 1000);
                    // The meter tunnel is restarted only for a USB meter whose tunnel is missing
                    // or not alive.
                    if (StaticDeclarations.bUSBMeter && (MainActivity.getInstance().meter_tunnel == null || !MainActivity.getInstance().meter_tunnel.isConnectionAlive)) {
                        if (MainActivity.getInstance().blueToothTimerTask != null) {  //If Timer Schedule is initiated then it'll be automatically stopped and de-allocated.
                            MainActivity.getInstance().blueToothTimerTask.cancel();
                            MainActivity.getInstance().bluetoothScheduler.purge();
                        }
                        MainActivity.getInstance().blueToothTimerTask = new TimerTask() {
                            public void run() {
                                MainActivity.getInstance().startMeterTunnel();
                            }
                        };
                        MainActivity.getInstance().bluetoothScheduler.schedule(MainActivity.getInstance().blueToothTimerTask, 1000);
                    }
                }
            } else { // AudioJack setup done
                // With no selected device the reader is marked not ready and the guard is cleared,
                // so ingenicoConnectivity can run setup again.
                StaticDeclarations.isSetupRoamSDKCalled = false;
                StaticDeclarations.IS_SWIPER_READY = false;
                MainActivity.getInstance().onSwiperReadyChanged(false);
                StaticFunctions.showToast("Swiper Audio-jack Connected", Toast.LENGTH_SHORT);
                StaticFunctions.WriteinLogFile("SwiperStatus", "Swiper Audio-jack Connected");
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:onConnected] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * Delegates to MainActivity.swiperDisconnected with true.
     */
    @Override
    public void onDisconnected() {
        MainActivity.getInstance().swiperDisconnected(true);
    }

    /**
     * Handles a connection failure. It marks the reader disconnected and not ready, clears the
     * setup guard, reports to the front seat, and always starts a new search at the end. If the
     * message starts with OPEN_DEVICE_FAILED while the charging flag is "1", it also forgets the
     * saved device and releases the SDK device, and restarts when an RP45 reader is bonded.
     */
    @Override
    public void onError(String message) {
        try {
            onLoadingFinish();
            StaticFunctions.finishCustomDialog();
            StaticDeclarations.IS_SWIPER_CONNECTED = false;
            StaticDeclarations.IS_SWIPER_READY = false;
            MainActivity.getInstance().onSwiperReadyChanged(false);
            StaticDeclarations.isSetupRoamSDKCalled = false;
            // Uses the saved device first, else the selected one. It only feeds the status text
            // and the log.
            Device deviceToUse = AppSharedPreferences.getSwiperBluetoothDeviceInfo(MainActivity.getInstance()) != null ? AppSharedPreferences.getSwiperBluetoothDeviceInfo(MainActivity.getInstance()) : StaticDeclarations.selectedIngenicoDevice;
            MainActivity.getInstance().showCustomToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.swiper_connection_error) + "\n" + message, -1, true);
            StaticFunctions.WriteinLogFile("IngenicoSdk", StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.swiper_connection_error) + "\n" + message + "\n");
            BackSeatStatus.statusMsg = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.swiper_connection_error) + " " + message + (deviceToUse != null ? " " + deviceToUse.getName() : "");
            BackSeatStatus.ingenicoConnectivityStatus = "0";
            MainActivity.getInstance().sendSwiperConnectivityStatusToFrontSeat(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.swiper_connection_error));
            if (message.startsWith("OPEN_DEVICE_FAILED") && BackSeatStatus.pimBatteryCharging.equalsIgnoreCase("1")) {
                AppSharedPreferences.clearSwiperBluetoothDeviceInfo(StaticDeclarations.GLOBAL_CONTEXT);
                if (deviceToUse != null && !deviceToUse.getName().isEmpty() && (deviceToUse.getName().contains("usb") || isPaired(deviceToUse) || isIngenicoPaired())) {
                    StaticFunctions.WriteinLogFile("SwiperStatus", "onError() - Paired Device: " + deviceToUse.getName() + "\n" + message + "\n");
                }
                Ingenico.getInstance().device().release();
                // A restart is requested only if a bonded device name starts with RP45.
                if (isIngenicoPaired()) {
                    MainActivity.getInstance().restartDevice();
                }
            }
            startIngenicoDevicesSearch();
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:onError] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * Detection start marks the reader disconnected and creates the global IngenicoSdk if none
     * exists yet.
     */
    @Override
    public void onDetectionStarted() {
        try {
            StaticFunctions.setLoudSpeaker(false);
            StaticDeclarations.IS_SWIPER_CONNECTED = false;
            if (StaticDeclarations.ingenicoSdk == null) {
                StaticDeclarations.ingenicoSdk = new IngenicoSdk();
            }
            BackSeatStatus.statusMsg = "Swiper Detection Started";
            BackSeatStatus.ingenicoConnectivityStatus = "0";
            MainActivity.getInstance().sendSwiperConnectivityStatusToFrontSeat("Swiper Detection Started");
            StaticFunctions.showToast("Swiper Detection Started", Toast.LENGTH_SHORT);
            StaticFunctions.WriteinLogFile("SwiperStatus", "onDetectionStarted\n");
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:onDetectionStarted] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onDetectionStopped() {
        try {
            // Acts only if the reader was connected. It hides the overlay and dialogs, resets the
            // ready and connected flags and the setup guard, cancels battery polling and drops the
            // pairing handler.
            if (StaticDeclarations.IS_SWIPER_CONNECTED) {
                MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                onLoadingFinish();
                StaticFunctions.finishCustomDialog();
                StaticDeclarations.IS_SWIPER_CONNECTED = false;
                StaticDeclarations.IS_SWIPER_READY = false;
                MainActivity.getInstance().onSwiperReadyChanged(false);
                StaticDeclarations.isSetupRoamSDKCalled = false;
                StaticFunctions.WriteinLogFile("SwiperStatus", "Swiper Detection Stopped\n");
                StaticFunctions.showToast(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.swiper_detection_stopped), Toast.LENGTH_SHORT);
                BackSeatStatus.statusMsg = StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.swiper_detection_stopped);
                BackSeatStatus.ingenicoConnectivityStatus = "0";
                if (MainActivity.getInstance().ingenicoBatteryTimerTask != null) {
                    MainActivity.getInstance().ingenicoBatteryTimerTask.cancel();
                    MainActivity.getInstance().ingenicoBatteryTimer.purge();
                }
                if (mAudiojackPairingDeviceStatusHandler != null) {
                    Ingenico.getInstance().device().unregisterConnectionStatusUpdates(mAudiojackPairingDeviceStatusHandler);
                    mAudiojackPairingDeviceStatusHandler = null;
                }
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:onDetectionStopped] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * Confirms pairing only when the two codes are equal, and sends a rejection otherwise. In both
     * cases a finishing dialog is shown.
     */
    @Override
    public void onPairConfirmation(String localCode, String remoteCode, Device device) {
        try {
            boolean confirm = localCode.equals(remoteCode);
            Ingenico.getInstance().device().confirmPairing(confirm);
            onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.finishing_pairing), false);
            StaticFunctions.WriteinLogFile("SwiperStatus", "Confirm pairing ...");
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:onPairConfirmation] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onPairSucceeded(Device device) {
        try {
            onLoadingFinish();
            StaticFunctions.showToast("Paired", Toast.LENGTH_SHORT);
            StaticFunctions.WriteinLogFile("SwiperStatus", "Pairing successful.");
            // The paired device is selected again, so setupRoamSDK reconnects it, now as a bonded
            // device.
            onDeviceSelected(device);
            if (mAudiojackPairingDeviceStatusHandler != null) { // Pairing done
                Ingenico.getInstance().device().unregisterConnectionStatusUpdates(mAudiojackPairingDeviceStatusHandler);
                mAudiojackPairingDeviceStatusHandler = null;
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:onPairSucceeded] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * Pairing is not supported: the selection is cleared and the pairing handler is dropped.
     */
    @Override
    public void onPairNotSupported() {
        try {
            onLoadingFinish();
            StaticDeclarations.selectedIngenicoDevice = null;
            StaticFunctions.showToast("Ingenico pairing not supported by this device.", Toast.LENGTH_SHORT);
            StaticFunctions.WriteinLogFile("SwiperStatus", "Ingenico pairing not supported by this device.");
            if (mAudiojackPairingDeviceStatusHandler != null) {
                Ingenico.getInstance().device().unregisterConnectionStatusUpdates(mAudiojackPairingDeviceStatusHandler);
                mAudiojackPairingDeviceStatusHandler = null;
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:onPairNotSupported] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * A failed pairing clears the selection. The pairing handler stays registered here.
     */
    @Override
    public void onPairFailed() {
        try {
            onLoadingFinish();
            StaticDeclarations.selectedIngenicoDevice = null;
            StaticFunctions.showToast("Ingenico Pairing failed.", Toast.LENGTH_SHORT);
            StaticFunctions.WriteinLogFile("SwiperStatus", "Ingenico Pairing failed.");
            // Only while the charging flag is "1" does it call quitAppTimerCall with 1000.
            if (BackSeatStatus.pimBatteryCharging.equalsIgnoreCase("1")) {
                MainActivity.getInstance().quitAppTimerCall(1000);
            }
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:onPairFailed] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
        }
    }

    /**
     * Shows and speaks the pairing prompt, then asks the SDK to pair with this object as the
     * listener. onPairConfirmation and the pair-result methods are therefore called here.
     */
    public void pairWithDevice() {
        try {
            onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.ingenico_pairing_request), false);
            StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.ingenico_pairing_request));
            Ingenico.getInstance().device().requestPairing(this);
            StaticFunctions.WriteinLogFile("SwiperStatus", "Pairing initiated ...");
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:pairWithDevice] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * Non-audio-jack devices become selectedIngenicoDevice, and audio-jack devices leave the
     * previous selection in place. Each device is then set up with its own connection type and
     * device type.
     */
    @Override
    public void onDeviceSelected(Device device) {
        try {
            if (device.getConnectionType() != CommunicationType.AudioJack) {
                StaticDeclarations.selectedIngenicoDevice = device;
            }
            setupRoamSDK(device.getConnectionType(), device.getDeviceType(), device);
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:onDeviceSelected] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            Log.d("Backseat", cause);
        }
    }

    /**
     * The pair button uses the same path as the pairing started by onConnected.
     */
    @Override
    public void onPairButtonClicked() {
        try {
            pairWithDevice();
        } catch (Exception e) {
            String cause = "[Exception in IngenicoSdk:onPairButtonClicked] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }

    /**
     * Replaces any running battery poll with a task that first runs after 5000 ms and then every
     * 180000 ms. Each run checks the battery only when the reader is ready and idle, and sets
     * isBatteryCheckCall during the check. On success it stores the level and schedules the
     * speaker to come back on 15000 ms later if the reader is still idle.
     */
    public void getIngenicoBatteryLevel() {
        if (MainActivity.getInstance().ingenicoBatteryTimerTask != null) { // If Timer Schedule is initiated then it'll be automatically stopped and de-allocated.
            MainActivity.getInstance().ingenicoBatteryTimerTask.cancel();
            MainActivity.getInstance().ingenicoBatteryTimer.purge();
        }
        MainActivity.getInstance().ingenicoBatteryTimerTask = new TimerTask() {
            // Perform this task each 3 minutes if Swiper is connected.
            public void run() {
                try {
                    if (StaticDeclarations.IS_SWIPER_READY && !StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS && !StaticDeclarations.isBatteryCheckCall) {
                        if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                            StaticFunctions.setLoudSpeaker(false); // getIngenicoBatteryLevel
                        }
                        // Set before the call. It is cleared on response 0, by the skip branch or
                        // by an exception. After a failed response, the next run takes the skip
                        // branch and clears it, so the run after that checks again.
                        StaticDeclarations.isBatteryCheckCall = true;
                        Ingenico.getInstance().device().getBatteryLevel((responseCode, batteryLevel) -> {
                            if (responseCode == 0) {
                                StaticDeclarations.isBatteryCheckCall = false;
                                BackSeatStatus.ingenicoBatteryLevel = batteryLevel;
                                // The charging flag is set to "1" on every successful read.
                                BackSeatStatus.ingenicoBatteryCharging = "1";
                                if (MainActivity.getInstance().speakerONTimerIngenicoBatteryTimerTask != null) { // If Timer Schedule is initiated then it'll be automatically stopped and de-allocated.
                                    MainActivity.getInstance().speakerONTimerIngenicoBatteryTimerTask.cancel();
                                    MainActivity.getInstance().speakerONTimerIngenicoBatteryTimerTask = null;
                                    MainActivity.getInstance().speakerONTimerIngenicoBatteryScheduler.purge();
                                }
                                // The speaker comes back on only if the reader is still ready, no
                                // swipe is running and the overlay is hidden.
                                MainActivity.getInstance().speakerONTimerIngenicoBatteryTimerTask = new TimerTask() {
                                    public void run() {
                                        if (StaticDeclarations.IS_SWIPER_READY && !StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS && MainActivity.getInstance().swipeOverlay.getVisibility() == View.GONE) {
                                            StaticFunctions.setLoudSpeaker(true); // Swiper - getIngenicoBatteryLevel
                                        }
                                    }
                                };
                                MainActivity.getInstance().speakerONTimerIngenicoBatteryScheduler.schedule(MainActivity.getInstance().speakerONTimerIngenicoBatteryTimerTask, 15000);
                                StaticFunctions.showToast("Swiper Battery Level : " + String.valueOf(batteryLevel), Toast.LENGTH_SHORT);
                                StaticFunctions.WriteinLogFile("BatteryStatus", "Swiper Battery Level: " + BackSeatStatus.ingenicoBatteryLevel + "\nPIM Battery Level: " + BackSeatStatus.pimBatteryLevel + "\n");
                            } else {
                                StaticFunctions.showToast("Error checking swiper battery level\n" + getResponseCodeString(responseCode.toString()), Toast.LENGTH_LONG);
                                StaticFunctions.WriteinLogFile("BatteryStatus", "getIngenicoBatteryLevel Error: " + getResponseCodeString(responseCode.toString()) + "\n");
                            }
                        });
                    } else {
                        StaticDeclarations.isBatteryCheckCall = false;
                    }
                } catch (Exception e) {
                    StaticDeclarations.isBatteryCheckCall = false;
                    String cause = "[Exception during getIngenicoBatteryLevel] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("BatteryStatus", cause + "\n");
                    StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
                }
            }
        };
        MainActivity.getInstance().ingenicoBatteryTimer.scheduleAtFixedRate(MainActivity.getInstance().ingenicoBatteryTimerTask, 5000, 180000);
    }

    /**
     * Handles the logoff result. It releases the whole SDK whatever the result, then clears
     * isIngenicoLogin only on 0. Both branches apply the same speaker rule.
     */
    public class LogoffCallbackImpl implements LogoffCallback {
        @Override
        public void done(Integer responseCode) {
            try {
                if (StaticDeclarations.audioManager.isWiredHeadsetOn()) {
                    StaticFunctions.setLoudSpeaker(false); // Swiper LogoffCallbackImpl
                }
                Ingenico.getInstance().release();
                if (responseCode == 0) {
                    if (!StaticDeclarations.isBatteryCheckCall && !StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                        StaticFunctions.setLoudSpeaker(true); // Swiper LogoffCallbackImpl
                    }
                    isIngenicoLogin = false;
                    StaticFunctions.showToast("Ingenico Logged off Successfully", Toast.LENGTH_LONG);
                } else {
                    if (!StaticDeclarations.isBatteryCheckCall && !StaticDeclarations.IS_SWIPE_CALL_IN_PROGRESS) {
                        StaticFunctions.setLoudSpeaker(true); // Swiper LogoffCallbackImpl
                    }
                    StaticFunctions.showToast("Ingenico Logged off failed.", Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                String cause = "[Exception in IngenicoSdk:LogoffCallbackImpl] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            }
        }
    }

    /**
     * Listener used while pairing over the audio jack. A connection starts pairing; a disconnect
     * or an error clears the setup guard and reports failure. Each event unregisters the handler.
     */
    private class AudioJackPairingConnectionStatusHandler implements DeviceStatusHandler {
        @Override
        public void onConnected() {
            // It unregisters itself but leaves mAudiojackPairingDeviceStatusHandler set.
            // onPairSucceeded or onPairNotSupported nulls the field later.
            pairWithDevice();
            Ingenico.getInstance().device().unregisterConnectionStatusUpdates(this);
            StaticFunctions.WriteinLogFile("IngenicoSdk", "AudioJackPairingConnectionStatusHandler:DeviceStatusHandler: onConnected\n");
        }

        /**
         * The setup guard is cleared, so a later ingenicoConnectivity pass can try again.
         */
        @Override
        public void onDisconnected() {
            try {
                StaticDeclarations.isSetupRoamSDKCalled = false;
                onLoadingFinish();
                StaticFunctions.showToast("Could not detect Ingenico via Audiojack. Try again.", Toast.LENGTH_SHORT);
                StaticFunctions.WriteinLogFile("IngenicoSdk", "AudioJackPairingConnectionStatusHandler:DeviceStatusHandler: onDisconnected\n");
                Ingenico.getInstance().device().unregisterConnectionStatusUpdates(this);
                mAudiojackPairingDeviceStatusHandler = null;
            } catch (Exception e) {
                String cause = "[Exception in IngenicoSdk:AudioJackPairingConnectionStatusHandlerImpl:onDisconnected] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            }
        }

        @Override
        public void onError(String s) {
            try {
                StaticDeclarations.isSetupRoamSDKCalled = false;
                onLoadingFinish();
                StaticFunctions.showToast("Couldn't detect Ingenico via Audiojack. Try again.", Toast.LENGTH_SHORT);
                StaticFunctions.WriteinLogFile("IngenicoSdk", "AudioJackPairingConnectionStatusHandlerImpl:onError\n");
                Ingenico.getInstance().device().unregisterConnectionStatusUpdates(this);
                mAudiojackPairingDeviceStatusHandler = null;
            } catch (Exception e) {
                String cause = "[Exception in IngenicoSdk:AudioJackPairingConnectionStatusHandlerImpl:onError] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
            }
        }
    }

    /**
     * Login result, moved to the UI thread and skipped entirely when GLOBAL_CONTEXT is null.
     * Success sets isIngenicoLogin and continues in loginSuccess. Failure clears the flag and then
     * branches: 4901 (Network Error) retries after 4 s, codes starting with "2" open a
     * contact-back-office dialog, and anything else goes to ingenicoConnectionOrLoginIssue.
     */
    private class LoginCallbackImpl implements LoginCallback {

        @Override
        public void done(Integer responseCode, UserProfile userProfile) {
            if (StaticDeclarations.GLOBAL_CONTEXT != null) {
                StaticDeclarations.GLOBAL_CONTEXT.runOnUiThread(() -> {
                    try {
                        // A pending login retry is cancelled first, so an earlier scheduled
                        // doLogin does not fire after this result.
                        retryLoginHandler.removeCallbacks(retryLoginRunnable);
                        if (responseCode == 0) {
                            isIngenicoLogin = true;
                            String msg = "Ingenico logged-in as " + userName;
                            StaticFunctions.showToast(msg, Toast.LENGTH_LONG);
                            BackSeatStatus.statusMsg = "Swiper logged-in successfully";
                            StaticFunctions.WriteinLogFile("SwiperStatus", msg + "\n");
                            loginSuccess(userName);
                        } else {
                            isIngenicoLogin = false;
                            String msg = "Swiper login failed as " + userName + " - " + getResponseCodeString(responseCode.toString());
                            StaticFunctions.WriteinLogFile("SwiperStatus", msg + "\n");
                            BackSeatStatus.statusMsg = msg;
                            onLoadingFinish();
                            StaticFunctions.finishCustomDialog();
                            MainActivity.getInstance().showCustomToast(msg, -1, true);
                            if (responseCode == 4901) {
                                retryLoginRunnable = () -> {
                                    retryLoginHandler.removeCallbacks(retryLoginRunnable);
                                    doLogin();
                                };
                                retryLoginHandler.postDelayed(retryLoginRunnable, 4000);
                            } else if (responseCode.toString().startsWith("2")) {
                                if (StaticDeclarations.GLOBAL_CONTEXT != null) {
                                    ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).customDialog("Ingenico Error", getResponseCodeString(responseCode.toString()) + ".\n Contact back Office", false, false, true);
                                }
                            } else {
                                // Remaining codes show a short toast and leave recovery to
                                // MainActivity.
                                StaticFunctions.showCustomToast(msg, Toast.LENGTH_SHORT);
                                if (StaticDeclarations.GLOBAL_CONTEXT != null) {
                                    ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).ingenicoConnectionOrLoginIssue();
                                }
                            }
                        }
                    } catch (Exception e) {
                        String cause = "[Exception in IngenicoSdk LoginCallback \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
                    }
                });
            }
        }
    }

    /**
     * Shared handling for card-reader auth transactions. Progress codes drive the dialogs, status
     * text and speech, and the final result is moved to the UI thread and passed to logResult.
     */
    private abstract class BaseCardReaderTransactionCallbackImpl implements TransactionCallback {
        @Override
        public void updateProgress(final Integer progress, final String message) {
            try {
                // The cancel button appears for code 1000 whatever the message is.
                if (1000 == progress) {  // SWIPE, INSERT OR TAP TO PAY, show the cancel Button
                    MainActivity.getInstance().btnSwipeCancel.setVisibility(View.VISIBLE);
                }
                // Only the exact message C00C with code 1000 switches to the insert-card prompt.
                if (1000 == progress && message.equals("C00C")) { // SWIPE, INSERT OR TAP TO PAY
                    BackSeatStatus.statusMsg = "Please insert CARD instead of swiping";
                    onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_insert_card_instead_of_swiping), true);
                } else if (1102 == progress && !StaticDeclarations.IS_ACCESSIBILITY_MODE) {   //SWIPE ERROR RE-SWIPE MAGSTRIPE
                    BackSeatStatus.statusMsg = (StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_type_credit_card_failure)); // SWIPE ERROR RE-SWIPE MAGSTRIPE
                    StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_type_credit_card_failure));
                } else if (1001 == progress) { // CARD INSERTED
                    MainActivity.getInstance().isCardInserted = true;
                    BackSeatStatus.statusMsg = "Do not remove CARD";
                    onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.do_not_remove_card), true);
                    StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.do_not_remove_card));
                } else if (1011 == progress) { // PLEASE REMOVE CARD
                    BackSeatStatus.statusMsg = "Please remove CARD";
                    onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_remove_card), true);
                    StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_remove_card));
                } else if (1013 == progress) { // CARD REMOVED
                    MainActivity.getInstance().isCardInserted = false;
                    onLoadingFinish();
                } else if (progress != 1000 && progress != 1403) { // Except SWIPE, INSERT OR TAP TO PAY & SENDING REVERSAL
                    if (MainActivity.getInstance().isCardInserted) {
                        BackSeatStatus.statusMsg = "Do not remove CARD \n" + getProgressMessage(progress);
                        onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.do_not_remove_card) + " \n" + getProgressMessage(progress), true);
                    } else {
                        BackSeatStatus.statusMsg = getProgressMessage(progress);
                        onLoadingStart(getProgressMessage(progress), true);
                    }
                }
                // Accessibility speech receives the text for every code, including the ones
                // handled above.
                StaticFunctions.accessibilityTextToSpeech(getProgressMessage(progress));
            } catch (Exception e) {
                String cause = "[Exception in IngenicoSdk:BaseCardReaderTransactionCallbackImpl:updateProgress] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
                StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void applicationSelection(List<ApplicationIdentifier> applicationList, ApplicationSelectionCallback applicationSelectionCallback) {
        }

        /**
         * Closes the dialog and hides the overlay first. logResult then runs only when a pre-auth
         * amount is pending or the trip holds one; otherwise the result stops here.
         */
        @Override
        public void done(final Integer responseCode, final TransactionResponse response) {
            MainActivity.getInstance().runOnUiThread(() -> {
                try {
                    onLoadingFinish();
                    // Whether the swipe overlay was up is kept for logResult's failure dialog.
                    swipeOverlayShown = MainActivity.getInstance().swipeOverlay.getVisibility() == View.VISIBLE;
                    MainActivity.getInstance().swipeOverlay.setVisibility(View.GONE);
                    if (MainActivity.getInstance().amountToPreAuth > 0 || (StaticDeclarations.tripData != null && StaticDeclarations.tripData.getPreAuthAmount() > 0)) {
                        logResult(responseCode, response);
                    }
                } catch (Exception e) {
                    String cause = "[Exception in IngenicoSdk:BaseCardReaderTransactionCallbackImpl:logResult] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
                    StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Callback for processCreditSale. Progress is handled as in the base class but guarded against
     * a missing MainActivity, and the result goes to the payment fragment's swiperResponse instead
     * of logResult.
     */
    private class IngenicoCreditSaleTransactionCallbackImpl implements TransactionCallback {
        @Override
        public void updateProgress(final Integer progress, final String message) {
            // Without a MainActivity, nothing is shown; the event is only logged and toasted.
            if (MainActivity.getInstance() != null) {
                try {
                    if (1000 == progress) {  // SWIPE, INSERT OR TAP TO PAY, show the cancel Button
                        MainActivity.getInstance().btnSwipeCancel.setVisibility(View.VISIBLE);
                    }
                    if (1000 == progress && message.equals("C00C")) { // SWIPE, INSERT OR TAP TO PAY
                        BackSeatStatus.statusMsg = "Please insert CARD instead of swiping";
                        onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_insert_card_instead_of_swiping), true);
                    } else if (1102 == progress && !StaticDeclarations.IS_ACCESSIBILITY_MODE) {   //SWIPE ERROR RE-SWIPE MAGSTRIPE
                        BackSeatStatus.statusMsg = (StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_type_credit_card_failure)); // SWIPE ERROR RE-SWIPE MAGSTRIPE
                        StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.payment_type_credit_card_failure));
                    } else if (1001 == progress) { // CARD INSERTED
                        MainActivity.getInstance().isCardInserted = true;
                        BackSeatStatus.statusMsg = "Do not remove CARD";
                        onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.do_not_remove_card), true);
                        StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.do_not_remove_card));
                    } else if (1011 == progress) { // PLEASE REMOVE CARD
                        BackSeatStatus.statusMsg = "Please remove CARD";
                        onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_remove_card), true);
                        StaticFunctions.normalTextToSpeech(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.please_remove_card));
                    } else if (1013 == progress) { // CARD REMOVED
                        MainActivity.getInstance().isCardInserted = false;
                        onLoadingFinish();
                    } else if (progress != 1000 && progress != 1403) { // Except SWIPE, INSERT OR TAP TO PAY & SENDING REVERSAL
                        if (MainActivity.getInstance().isCardInserted) {
                            BackSeatStatus.statusMsg = "Do not remove CARD \n" + getProgressMessage(progress);
                            onLoadingStart(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getString(R.string.do_not_remove_card) + " \n" + getProgressMessage(progress), true);
                        } else {
                            BackSeatStatus.statusMsg = getProgressMessage(progress);
                            onLoadingStart(getProgressMessage(progress), true);
                        }
                    }
                    StaticFunctions.accessibilityTextToSpeech(getProgressMessage(progress));
                } catch (Exception e) {
                    String cause = "[Exception in IngenicoSdk:IngenicoCreditSaleTransactionCallbackImpl:updateProgress] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
                }
            } else {
                StaticFunctions.WriteinLogFile("IngenicoSdk", "Orphan Fragment\n");
                StaticFunctions.showToast("IngenicoSdk Orphan Fragment", Toast.LENGTH_LONG);
            }
        }

        @Override
        public void applicationSelection(List<ApplicationIdentifier> applicationList, ApplicationSelectionCallback applicationSelectionCallback) {
        }

        @Override
        public void done(final Integer responseCode, final TransactionResponse response) {
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().runOnUiThread(() -> {
                    try {
                        onLoadingFinish();
                        // getResponseCodeString returns unlisted codes unchanged, so this compares
                        // the raw code 1024 and sends that case to ingenicoConnectionOrLoginIssue.
                        if (getResponseCodeString(responseCode.toString()).equals("1024")) {
                            MainActivity.getInstance().ingenicoConnectionOrLoginIssue();
                        } else {
                            // All other results, success or failure, are forwarded unchanged with
                            // the card fields and the full response text.
                            MainActivity.getInstance().tripPaymentFragment.swiperResponse(responseCode, response.getTransactionId(), response.getClientTransactionId(), response.getPosEntryMode().toString(), response.getRedactedCardNumber(), response.getAuthCode(), response.getCardType().toString(), response.getCardExpirationDate(), response.getAuthorizedAmount().toString(), response.f, response.getTransactionResponseCode().toString(), response.toString(), "Ingenico");
                        }
                    } catch (Exception e) {
                        String cause = "[Exception in IngenicoSdk:IngenicoCreditSaleTransactionCallbackImpl:done] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("IngenicoSdk", cause + "\n");
                        StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
                    }
                });
            } else {
                StaticFunctions.WriteinLogFile("IngenicoSdk", "Orphan Fragment\n");
                StaticFunctions.showToast("IngenicoSdk Orphan Fragment", Toast.LENGTH_LONG);
            }
        }
    }
}
