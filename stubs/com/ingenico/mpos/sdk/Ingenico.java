// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): one simulated card reader and its payment gateway.
// The reader, the card presented on it and the gateway user come from the settings file (readers.ReaderSettings).
// Only the members the app calls. Every answer arrives later on the main looper, as from a real device.
package com.ingenico.mpos.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.ingenico.mpos.sdk.callbacks.BatteryLevelCallback;
import com.ingenico.mpos.sdk.callbacks.CheckDeviceSetupCallback;
import com.ingenico.mpos.sdk.callbacks.CheckFirmwareUpdateCallback;
import com.ingenico.mpos.sdk.callbacks.GetPendingTransactionsCallback;
import com.ingenico.mpos.sdk.callbacks.LoginCallback;
import com.ingenico.mpos.sdk.callbacks.LogoffCallback;
import com.ingenico.mpos.sdk.callbacks.ReadMagneticCardDataCallback;
import com.ingenico.mpos.sdk.callbacks.RefreshUserSessionCallback;
import com.ingenico.mpos.sdk.callbacks.ResponseCallback;
import com.ingenico.mpos.sdk.callbacks.TransactionCallback;
import com.ingenico.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.ingenico.mpos.sdk.constants.CardType;
import com.ingenico.mpos.sdk.constants.FirmwareUpdateAction;
import com.ingenico.mpos.sdk.constants.POSEntryMode;
import com.ingenico.mpos.sdk.constants.TransactionResponseCode;
import com.ingenico.mpos.sdk.data.Amount;
import com.ingenico.mpos.sdk.data.PendingTransaction;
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
import com.roam.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import readers.ReaderSettings;

/**
 * Response codes used: 0 success, 4940 declined (amount over the card limit), 4945 cancelled,
 * 6001 reader not connected, 4995 no session, 4926 a sale still waits for its signature,
 * 4990 invalid amount, 4967 / 2400 missing or unknown transaction, 2100 missing parameter,
 * 4917 no firmware update to install, login: 4981 not initialised, 4946 no host, 4998 no API key,
 * 4984 no client version, 4997 / 4996 no user name / password, 2013 wrong credentials.
 */
public class Ingenico {
    private static final String TAG = "IngenicoStandIn";
    private static final long FIRMWARE_BYTES = 262144;
    private static Ingenico instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DeviceApi device = new DeviceApi();
    private final UserApi user = new UserApi();
    private final PaymentApi payment = new PaymentApi();

    private boolean initialized;
    private String hostName, apiKey, clientVersion;
    private UserProfile session;
    private final Map<String, TransactionResponse> transactions = new HashMap<>();
    private final Map<String, TransactionResponse> openAuths = new HashMap<>();
    private final Map<String, String> receiptEmails = new HashMap<>();
    private final List<PendingTransaction> pendingTransactions = new ArrayList<>();
    private String pendingSignatureTransactionId;
    private int transactionCounter;

    public static synchronized Ingenico getInstance() {
        if (instance == null) {
            instance = new Ingenico();
        }
        return instance;
    }

    /**
     * Points the stand-in at its gateway. The values are checked at login.
     */
    public void initialize(Context context, String hostName, String apiKey, String clientVersion) {
        this.hostName = hostName;
        this.apiKey = apiKey;
        this.clientVersion = clientVersion;
        initialized = true;
        Log.i(TAG, "initialize " + hostName + " client " + clientVersion + " for " + context.getPackageName());
    }

    public DeviceApi device() {
        return device;
    }

    public UserApi user() {
        return user;
    }

    public PaymentApi payment() {
        return payment;
    }

    /**
     * Releases the reader and forgets the gateway settings and session; initialize is needed again.
     */
    public void release() {
        device.release();
        initialized = false;
        session = null;
    }

    private void post(Object token, Runnable runnable, long delayMs) {
        handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMs);
    }

    private void post(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    private String nextTransactionId() {
        transactionCounter++;
        return String.format(Locale.US, "%d%03d", System.currentTimeMillis(), transactionCounter % 1000);
    }

    private static Device simulatedDevice(ReaderSettings s) {
        return new Device(CommunicationType.valueOf(s.connectionType), DeviceType.valueOf(s.deviceType), s.deviceName, s.deviceIdentifier);
    }

    private static CardType cardTypeOf(ReaderSettings s) {
        for (CardType type : CardType.values()) {
            if (type.name().equalsIgnoreCase(s.cardType)) {
                return type;
            }
        }
        return CardType.Unknown;
    }

    /**
     * A result with no card read and no gateway verdict.
     */
    private static TransactionResponse refused(int responseCode, String message, String clientTransactionId, Amount amount) {
        return new TransactionResponse(responseCode, TransactionResponseCode.Error, message, null, clientTransactionId, POSEntryMode.Unknown, "", CardType.Unknown, "", "", 0, amount, 0.0);
    }

    /**
     * The reader: search, connection, pairing, setup, firmware, battery and magnetic reads.
     */
    public class DeviceApi {
        private final Object searchToken = new Object();
        private final Object connectToken = new Object();
        private final Object readToken = new Object();
        private final Set<DeviceStatusHandler> statusHandlers = new LinkedHashSet<>();
        private DeviceType deviceType = DeviceType.RP450c;
        private final List<DeviceType> deviceTypes = new ArrayList<>();
        private Device selected;
        private Device connectedDevice;
        private boolean setupDone;
        private boolean firmwareUpdated;
        private AudioJackPairingListenerWithDevice pairingListener;
        private ReadMagneticCardDataCallback readCallback;

        public void setDeviceType(DeviceType type) {
            deviceType = type;
        }

        /**
         * The types an audio jack reader may answer as.
         */
        public void setDeviceTypes(List<DeviceType> types) {
            deviceTypes.clear();
            deviceTypes.addAll(types);
        }

        public DeviceType getType() {
            return deviceType;
        }

        public void select(Device device) {
            selected = device;
        }

        public void registerConnectionStatusUpdates(DeviceStatusHandler statusHandler) {
            statusHandlers.add(statusHandler);
        }

        public void unregisterConnectionStatusUpdates(DeviceStatusHandler statusHandler) {
            statusHandlers.remove(statusHandler);
        }

        public boolean connected() {
            return connectedDevice != null;
        }

        /**
         * Finds the simulated reader when its type is the one set and, for an audio jack reader,
         * audio jack readers are included; then reports the end of the search (there is nothing
         * else to find). A timeout shorter than the discovery ends the search empty.
         */
        public void search(Context context, boolean includeAudioJack, long timeoutMs, SearchListener listener) {
            ReaderSettings s = ReaderSettings.load();
            Device found = simulatedDevice(s);
            handler.removeCallbacksAndMessages(searchToken);
            Log.i(TAG, "search " + deviceType + " in " + context.getPackageName() + " for " + timeoutMs + " ms");
            // Discovery compares the settings with the set type after a fixed 600 ms delay,
            // whereas the SDK searches for physical readers; with timeoutMs 500 nothing is
            // discovered and completion is posted at 500 ms, while with 5000 the reader (if it
            // matches) comes at 600 ms and completion at 900 ms.
            if (timeoutMs > 600 && found.getDeviceType() == deviceType && (includeAudioJack || found.getConnectionType() != CommunicationType.AudioJack)) {
                post(searchToken, () -> listener.onDeviceDiscovered(found), 600);
            }
            post(searchToken, listener::onDiscoveryComplete, Math.min(timeoutMs, 900));
        }

        /**
         * Ends a running search without reporting its completion.
         */
        public void stopSearch() {
            handler.removeCallbacksAndMessages(searchToken);
        }

        /**
         * Connects to the selected reader, or with no selection to the simulated reader when its
         * type is the type set or one of the audio jack types. Audio jack readers report detection
         * first. A reader that is not there gives onError("OPEN_DEVICE_FAILED ...").
         */
        public void initialize(Context context) {
            ReaderSettings s = ReaderSettings.load();
            Device reader = simulatedDevice(s);
            Device target = selected != null ? selected
                    : (reader.getDeviceType() == deviceType || deviceTypes.contains(reader.getDeviceType()) ? reader : null);
            handler.removeCallbacksAndMessages(connectToken);
            Log.i(TAG, "initialize reader " + (target != null ? target.getName() : deviceType) + " in " + context.getPackageName());
            if (target != null && reader.getIdentifier().equals(target.getIdentifier())) {
                if (reader.getConnectionType() == CommunicationType.AudioJack) {
                    post(connectToken, () -> {
                        for (DeviceStatusHandler h : new ArrayList<>(statusHandlers)) {
                            if (h instanceof DeviceStatusHandlerWithAudioJackDetection) {
                                ((DeviceStatusHandlerWithAudioJackDetection) h).onDetectionStarted();
                            }
                        }
                    }, 300);
                }
                // The connection never touches hardware: after a fixed 800 ms the settings reader
                // is simply marked connected. The SDK instead opens the physical reader over its
                // communication type.
                post(connectToken, () -> {
                    connectedDevice = reader;
                    for (DeviceStatusHandler h : new ArrayList<>(statusHandlers)) {
                        h.onConnected();
                    }
                }, 800);
            } else {
                String message = "OPEN_DEVICE_FAILED: " + (target != null ? target.getName() : deviceType.name()) + " not found";
                post(connectToken, () -> {
                    connectedDevice = null;
                    for (DeviceStatusHandler h : new ArrayList<>(statusHandlers)) {
                        h.onError(message);
                    }
                }, 800);
            }
        }

        /**
         * Disconnects the reader, tells the registered handlers and drops them and the selection.
         */
        public void release() {
            handler.removeCallbacksAndMessages(searchToken);
            handler.removeCallbacksAndMessages(connectToken);
            handler.removeCallbacksAndMessages(readToken);
            readCallback = null;
            pairingListener = null;
            Device wasConnected = connectedDevice;
            List<DeviceStatusHandler> handlers = new ArrayList<>(statusHandlers);
            statusHandlers.clear();
            connectedDevice = null;
            selected = null;
            setupDone = false;
            if (wasConnected != null) {
                post(() -> {
                    for (DeviceStatusHandler h : handlers) {
                        if (wasConnected.getConnectionType() == CommunicationType.AudioJack && h instanceof DeviceStatusHandlerWithAudioJackDetection) {
                            ((DeviceStatusHandlerWithAudioJackDetection) h).onDetectionStopped();
                        }
                        h.onDisconnected();
                    }
                }, 100);
            }
        }

        /**
         * A connected Bluetooth reader shows a pairing code, which the listener confirms with
         * confirmPairing; other readers cannot pair.
         */
        public void requestPairing(AudioJackPairingListenerWithDevice listener) {
            Device reader = connectedDevice;
            if (reader == null) {
                post(listener::onPairFailed, 300);
            } else if (reader.getConnectionType() != CommunicationType.Bluetooth) {
                post(listener::onPairNotSupported, 300);
            } else {
                pairingListener = listener;
                // The code shown here is the reader identifier's hash reduced modulo 1000000 and
                // zero-padded to six digits, so it is the same on every request for that reader; a
                // real Bluetooth pairing produces its code from the exchange with the device.
                String code = String.format(Locale.US, "%06d", Math.floorMod(reader.getIdentifier().hashCode(), 1000000));
                post(() -> listener.onPairConfirmation(code, code, reader), 1000);
            }
        }

        /**
         * A confirmed pairing bonds the reader's Bluetooth address with Android, as on a tablet.
         */
        public void confirmPairing(boolean confirm) {
            AudioJackPairingListenerWithDevice listener = pairingListener;
            Device reader = connectedDevice;
            pairingListener = null;
            if (listener != null) {
                if (confirm && reader != null) {
                    post(() -> {
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.getIdentifier()).createBond();
                        listener.onPairSucceeded(reader);
                    }, 1000);
                } else {
                    post(listener::onPairFailed, 300);
                }
            }
        }

        public void setup(ResponseCallback callback) {
            post(() -> {
                int code = connectedDevice == null ? 6001 : session == null ? 4995 : 0;
                if (code == 0) {
                    setupDone = true;
                }
                callback.done(code);
            }, 1500);
        }

        public void checkDeviceSetup(CheckDeviceSetupCallback callback) {
            post(() -> callback.done(connectedDevice == null ? 6001 : 0, connectedDevice != null && !setupDone), 300);
        }

        /**
         * The action comes from the settings until an update was installed in this run. The
         * firmware info is the version on offer.
         */
        public void checkFirmwareUpdate(CheckFirmwareUpdateCallback callback) {
            ReaderSettings s = ReaderSettings.load();
            FirmwareUpdateAction action = firmwareUpdated ? FirmwareUpdateAction.None : FirmwareUpdateAction.valueOf(s.firmwareUpdate);
            post(() -> {
                if (connectedDevice == null) {
                    callback.done(6001, FirmwareUpdateAction.None, "");
                } else {
                    callback.done(0, action, s.firmwareVersion);
                }
            }, 500);
        }

        /**
         * Downloads and installs the firmware on offer in steps; the reader then needs setup
         * again.
         */
        public void updateFirmware(UpdateFirmwareCallback callback) {
            ReaderSettings s = ReaderSettings.load();
            boolean available = !firmwareUpdated && FirmwareUpdateAction.valueOf(s.firmwareUpdate) != FirmwareUpdateAction.None;
            if (connectedDevice == null) {
                post(() -> callback.done(6001), 300);
            } else if (!available) {
                post(() -> callback.done(4917), 300);
            } else {
                long delay = 0;
                for (int i = 1; i <= 4; i++) {
                    long bytes = FIRMWARE_BYTES * i / 4;
                    post(() -> callback.downloadProgress(bytes, FIRMWARE_BYTES), delay += 500);
                }
                for (int i = 1; i <= 4; i++) {
                    int step = i;
                    post(() -> callback.updateProgress(step, 4), delay += 700);
                }
                post(() -> {
                    firmwareUpdated = true;
                    setupDone = false;
                    Log.i(TAG, "firmware " + s.firmwareVersion + " installed");
                    callback.done(0);
                }, delay + 500);
            }
        }

        public void getBatteryLevel(BatteryLevelCallback callback) {
            ReaderSettings s = ReaderSettings.load();
            post(() -> {
                if (connectedDevice == null) {
                    callback.done(6001, 0);
                } else {
                    callback.done(0, s.batteryLevel);
                }
            }, 400);
        }

        /**
         * Waits for the card to be swiped, then hands back its track data decrypted by the
         * gateway (which needs a session).
         */
        public void readMagneticCardData(ReadMagneticCardDataCallback callback) {
            ReaderSettings s = ReaderSettings.load();
            if (connectedDevice == null) {
                post(() -> callback.done(6001, null), 300);
            } else if (session == null) {
                post(() -> callback.done(4995, null), 300);
            } else {
                readCallback = callback;
                post(readToken, () -> {
                    readCallback = null;
                    // The track data comes from the settings file after a fixed 2.5 s wait and is
                    // not read from a swiped card or decrypted by a gateway, unlike the SDK.
                    callback.done(0, s.trackData());
                }, 2500);
            }
        }

        public void abortReadMagneticCardData() {
            ReadMagneticCardDataCallback callback = readCallback;
            if (callback != null) {
                readCallback = null;
                handler.removeCallbacksAndMessages(readToken);
                post(() -> callback.done(4945, null), 200);
            }
        }
    }

    /**
     * The gateway user: session, transaction updates and receipts.
     */
    public class UserApi {
        public void login(String userName, String password, LoginCallback callback) {
            ReaderSettings s = ReaderSettings.load();
            post(() -> {
                int code;
                if (!initialized) {
                    code = 4981;
                } else if (hostName == null || hostName.isEmpty()) {
                    code = 4946;
                } else if (apiKey == null || apiKey.isEmpty()) {
                    code = 4998;
                } else if (clientVersion == null || clientVersion.isEmpty()) {
                    code = 4984;
                } else if (userName == null || userName.isEmpty()) {
                    code = 4997;
                } else if (password == null || password.isEmpty()) {
                    code = 4996;
                } else if (!userName.equals(s.userName) || !password.equals(s.password)) {
                    code = 2013;
                } else {
                    code = 0;
                }
                session = code == 0 ? new UserProfile(userName) : null;
                Log.i(TAG, "login " + userName + " at " + hostName + ": " + code);
                callback.done(code, session);
            }, 700);
        }

        public void logOff(LogoffCallback callback) {
            post(() -> {
                int code = session == null ? 4995 : 0;
                session = null;
                callback.done(code);
            }, 500);
        }

        public void refreshUserSession(RefreshUserSessionCallback callback) {
            post(() -> callback.done(session == null ? 4995 : 0, session), 500);
        }

        /**
         * Records the customer e-mail and reference on a transaction the gateway knows.
         */
        public void updateTransaction(String transactionId, String customerEmail, String customReference, boolean isCompleted, boolean isSignatureCaptured, ResponseCallback callback) {
            post(() -> {
                int code;
                if (session == null) {
                    code = 4995;
                } else if (transactionId == null || !transactions.containsKey(transactionId)) {
                    code = 2400;
                } else {
                    if (customerEmail != null) {
                        receiptEmails.put(transactionId, customerEmail);
                    }
                    Log.i(TAG, "update " + transactionId + " reference " + customReference + " completed " + isCompleted + " signature " + isSignatureCaptured);
                    code = 0;
                }
                callback.done(code);
            }, 600);
        }

        /**
         * Sends the receipt to the given address, or with none to the one recorded on the
         * transaction.
         */
        public void sendEmailReceipt(String email, String transactionId, ResponseCallback callback) {
            post(() -> {
                String to = email != null ? email : receiptEmails.get(transactionId);
                int code = session == null ? 4995 : !transactions.containsKey(transactionId) ? 2400 : to == null ? 2100 : 0;
                if (code == 0) {
                    Log.i(TAG, "receipt of " + transactionId + " sent to " + to);
                }
                callback.done(code);
            }, 600);
        }
    }

    /**
     * Card transactions on the simulated card.
     */
    public class PaymentApi {
        private final Object transactionToken = new Object();
        private TransactionCallback activeCallback;
        private String activeClientTransactionId;
        private Amount activeAmount;
        private boolean activeAuthorizing;

        public void processCreditSaleTransactionWithCardReader(CreditSaleTransactionRequest request, TransactionCallback callback) {
            Log.i(TAG, request.toString());
            runCardTransaction(false, request.getAmount(), callback);
        }

        public void processCreditAuthTransactionWithCardReader(CreditAuthTransactionRequest request, TransactionCallback callback) {
            Log.i(TAG, request.toString());
            runCardTransaction(true, request.getAmount(), callback);
        }

        /**
         * Captures an open authorisation for the request's total; no card is read. Over the card
         * limit it is declined and the authorisation stays open.
         */
        public void processCreditAuthCompleteTransaction(CreditAuthCompleteTransactionRequest request, TransactionCallback callback) {
            Log.i(TAG, request.toString());
            ReaderSettings card = ReaderSettings.load();
            String clientId = UUID.randomUUID().toString();
            Amount amount = request.getAmount();
            String authId = request.getOriginalTransactionId();
            post(() -> callback.updateProgress(1401, "Updating transaction"), 300);
            post(() -> {
                TransactionResponse auth = authId == null ? null : openAuths.get(authId);
                if (session == null) {
                    callback.done(4995, refused(4995, "Invalid session", clientId, amount));
                } else if (authId == null || authId.isEmpty()) {
                    callback.done(4967, refused(4967, "Missing transaction id", clientId, amount));
                } else if (auth == null) {
                    callback.done(2400, refused(2400, "No open authorisation " + authId, clientId, amount));
                } else {
                    // Approval is decided locally by the settings card's limit instead of by the
                    // payment gateway the SDK contacts, and the auth code and available balance
                    // also come from the settings.
                    boolean approved = card.approves(amount.getTotal());
                    String transactionId = nextTransactionId();
                    TransactionResponse response = new TransactionResponse(approved ? 0 : 4940,
                            approved ? TransactionResponseCode.Approved : TransactionResponseCode.Declined,
                            approved ? "APPROVED" : "DECLINED: amount over the card limit",
                            transactionId, clientId, auth.getPosEntryMode(), auth.getRedactedCardNumber(), auth.getCardType(),
                            auth.getCardExpirationDate(), approved ? card.authCode(transactionId) : "", approved ? amount.getTotal() : 0,
                            amount, card.availableAfter(approved ? amount.getTotal() : 0));
                    transactions.put(transactionId, response);
                    if (approved) {
                        openAuths.remove(authId);
                        pendingSignatureTransactionId = transactionId;
                    }
                    callback.done(response.getResponseCode(), response);
                }
            }, 1500);
        }

        /**
         * The id of the approved sale or capture still waiting for its signature, else null.
         */
        public String getReferenceForTransactionWithPendingSignature() {
            return pendingSignatureTransactionId;
        }

        public void signatureCapturedElseWhere(String transactionId) {
            if (transactionId != null && transactionId.equals(pendingSignatureTransactionId)) {
                pendingSignatureTransactionId = null;
            }
        }

        /**
         * Reverses every pending transaction at the gateway, trying each up to the given number
         * of attempts (the simulated gateway answers the first).
         */
        public void reverseAllPendingTransactions(int attempts, ResponseCallback callback) {
            post(() -> {
                if (session == null || attempts < 1) {
                    callback.done(session == null ? 4995 : 2300);
                } else {
                    // Reversal here only logs and clears the list, and attempts is checked just
                    // for being below 1; the SDK sends each reversal to the gateway.
                    for (PendingTransaction transaction : pendingTransactions) {
                        Log.i(TAG, "reversed " + transaction);
                    }
                    pendingTransactions.clear();
                    callback.done(0);
                }
            }, 700);
        }

        public void getPendingTransactions(GetPendingTransactionsCallback callback) {
            post(() -> callback.done(new ArrayList<>(pendingTransactions), 0), 500);
        }

        public void ignorePendingTransaction(String clientTransactionId) {
            pendingTransactions.removeIf(transaction -> transaction.getClientTransactionId().equals(clientTransactionId));
        }

        /**
         * Cancels the transaction in progress. Once authorisation has begun it stays pending at
         * the gateway until reversed or ignored.
         */
        public void abortTransaction() {
            TransactionCallback callback = activeCallback;
            if (callback != null) {
                handler.removeCallbacksAndMessages(transactionToken);
                if (activeAuthorizing) {
                    pendingTransactions.add(new PendingTransaction(activeClientTransactionId, activeAmount));
                }
                TransactionResponse response = refused(4945, "Transaction cancelled", activeClientTransactionId, activeAmount);
                activeCallback = null;
                post(() -> callback.done(4945, response), 200);
            }
        }

        /**
         * Prompts for the card, reads it as its entry mode says (inserted chip or swipe), asks the
         * gateway, and answers approved up to the card limit, declined over it.
         */
        private void runCardTransaction(boolean isAuth, Amount amount, TransactionCallback callback) {
            ReaderSettings card = ReaderSettings.load();
            POSEntryMode entryMode = POSEntryMode.valueOf(card.entryMode);
            String clientId = UUID.randomUUID().toString();
            int refusal = device.connectedDevice == null ? 6001 : session == null ? 4995
                    : (!isAuth && pendingSignatureTransactionId != null) ? 4926 : amount.getTotal() <= 0 ? 4990 : 0;
            if (refusal != 0) {
                post(() -> callback.done(refusal, refused(refusal, "Transaction refused", null, amount)), 300);
                return;
            }
            activeCallback = callback;
            activeClientTransactionId = clientId;
            activeAmount = amount;
            activeAuthorizing = false;
            post(transactionToken, () -> callback.updateProgress(1000, "Swipe, insert or tap card"), 300);
            if (entryMode == POSEntryMode.ContactEMV) {
                post(transactionToken, () -> callback.updateProgress(1001, "Card inserted"), 1800);
            } else {
                post(transactionToken, () -> callback.updateProgress(1101, "Card swiped"), 1800);
            }
            post(transactionToken, () -> {
                activeAuthorizing = true;
                callback.updateProgress(1402, "Getting payment authorization");
            }, 2300);
            if (entryMode == POSEntryMode.ContactEMV) {
                post(transactionToken, () -> callback.updateProgress(1011, "Please remove card"), 3300);
            }
            post(transactionToken, () -> {
                activeCallback = null;
                // As in the capture, approval comes from card.approves on the settings card rather
                // than from a gateway reply, so a sale of the same amount always gets the same
                // verdict.
                boolean approved = card.approves(amount.getTotal());
                String transactionId = nextTransactionId();
                TransactionResponse response = new TransactionResponse(approved ? 0 : 4940,
                        approved ? TransactionResponseCode.Approved : TransactionResponseCode.Declined,
                        approved ? "APPROVED" : "DECLINED: amount over the card limit",
                        transactionId, clientId, entryMode, card.redactedNumber(), cardTypeOf(card), card.cardExpiry,
                        approved ? card.authCode(transactionId) : "", approved ? amount.getTotal() : 0, amount,
                        card.availableAfter(approved ? amount.getTotal() : 0));
                transactions.put(transactionId, response);
                if (approved && isAuth) {
                    openAuths.put(transactionId, response);
                } else if (approved) {
                    pendingSignatureTransactionId = transactionId;
                }
                callback.done(response.getResponseCode(), response);
            }, 3600);
        }
    }
}
