package ralleren.bsd.backseat.network;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.TripData;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;

/**
 * The link to the front seat (the driver's device, the DIM): a TCP connection carrying one JSON
 * object per line in each direction. What the backseat sends is built by its callers (MessageType
 * 3001 tip, 3002 payment method, 3003 promo code, 3004 payment processing, 3013 prepay sale, ...).
 * The front seat sends these, told apart by "MessageType"; every value may be a JSON string or a
 * number/boolean, and a field that is absent leaves the current value as it is:
 * <ul>
 * <li>2001 trip: "confirmationNumber" (a number different from the current trip's starts a new
 * TripData), "serviceID", "tripState" (e.g. "PICKEDUP"), "isMeterON" (0 off, 1 on, 2 stopped),
 * "fare", "extras", "total" (fare + extras - discount when absent), "discount", "minPrice",
 * "fixedPrice", "tipApplicable", "maxTip", "maxTipInPercentage", "signatureRequired",
 * "announcementON", "paymentSurcharge", "paymentMethod", "tripPayStatus", "prePaySaleAmount",
 * "personName", "dropOffAddress", "distance", "driverID", "vehicleAffiliate", and the prepaid ride
 * card answers "cardBalance", "inquiryResponse", "inquiryCardType", "finalSaleResponse",
 * "paidAmount". The fare summary is then refreshed.</li>
 * <li>2002 pre-authorisation: "preAuthAmount" in dollars, e.g. "25.00"; kept in cents in
 * MainActivity.amountToPreAuth and asked of the reader.</li>
 * <li>2003 payment request: opens the payment screen.</li>
 * <li>2004 end of trip: optional "tripState"; the trip is cleared and home is shown.</li>
 * </ul>
 */
public class MeterTunnel {

    public static final int TRIP = 2001;
    public static final int PRE_AUTH = 2002;
    public static final int PAY = 2003;
    public static final int END_OF_TRIP = 2004;

    public volatile boolean isConnectionAlive;

    private final String host;
    private final int port;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MeterTunnelSender");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Socket socket;
    private volatile Writer writer;

    public MeterTunnel(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Connects on a background thread and reads the front seat's lines until the link drops; each
     * message is applied on the main looper.
     */
    public void start() {
        Thread readerThread = new Thread(() -> {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 5000);
                socket = s;
                writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                isConnectionAlive = true;
                BackSeatStatus.isTunnelConnected = 1;
                StaticFunctions.WriteinLogFile("MeterTunnel", "Connected to " + host + ":" + port + "\n");
                mainHandler.post(() -> {
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().tunnelCounter = 0;
                    }
                });
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    try {
                        final JSONObject message = new JSONObject(line);
                        mainHandler.post(() -> handleMessage(message));
                    } catch (JSONException e) {
                        StaticFunctions.WriteinLogFile("MeterTunnel", "[Not a JSON object: " + line + "]\n");
                    }
                }
            } catch (IOException e) {
                StaticFunctions.WriteinLogFile("MeterTunnel", "[Exception in MeterTunnel:start] \n[" + e.getLocalizedMessage() + "]\n");
            } finally {
                writer = null;
                socket = null;
                isConnectionAlive = false;
                BackSeatStatus.isTunnelConnected = 0;
            }
        }, "MeterTunnel");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * Writes one JSON line to the front seat, off the main thread. It is dropped, with a log line,
     * while the link is down.
     */
    public void send(final String json) {
        try {
            sender.execute(() -> {
                Writer out = writer;
                if (out == null) {
                    StaticFunctions.WriteinLogFile("MeterTunnel", "[Not connected, dropped: " + json + "]\n");
                    return;
                }
                try {
                    out.write(json + "\n");
                    out.flush();
                } catch (IOException e) {
                    StaticFunctions.WriteinLogFile("MeterTunnel", "[Exception in MeterTunnel:send] \n[" + e.getLocalizedMessage() + "]\n");
                    stop();
                }
            });
        } catch (RejectedExecutionException e) {
            StaticFunctions.WriteinLogFile("MeterTunnel", "[Stopped, dropped: " + json + "]\n");
        }
    }

    public void stop() {
        isConnectionAlive = false;
        sender.shutdown();
        try {
            Socket s = socket;
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            StaticFunctions.WriteinLogFile("MeterTunnel", "[Exception in MeterTunnel:stop] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /**
     * Applies one front-seat message to the app (runs on the main looper), then hands it to the
     * listeners registered with MainActivity's messenger.
     */
    public void handleMessage(JSONObject message) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            return;
        }
        try {
            int messageType = message.getInt("MessageType");
            switch (messageType) {
                case TRIP:
                    applyTrip(mainActivity, message);
                    break;
                case PRE_AUTH:
                    if (StaticDeclarations.tripData == null) {
                        StaticDeclarations.tripData = new TripData();
                    }
                    mainActivity.amountToPreAuth = (int) Math.round(message.getDouble("preAuthAmount") * 100);
                    mainActivity.preAuthRequest(mainActivity.amountToPreAuth);
                    break;
                case PAY:
                    mainActivity.showFragment(TripPaymentFragment.TAG);
                    break;
                case END_OF_TRIP:
                    StaticDeclarations.oldTripData = StaticDeclarations.tripData;
                    StaticDeclarations.tripData = new TripData();
                    clearTripAmounts(mainActivity);
                    mainActivity.tripState = message.optString("tripState", "");
                    mainActivity.isMeterON = 0;
                    mainActivity.showFragment(HomeFragment.TAG);
                    if (mainActivity.tripdetailFragment != null) {
                        mainActivity.tripdetailFragment.updateTripDetail();
                    }
                    break;
                default:
                    StaticFunctions.WriteinLogFile("MeterTunnel", "[Unknown MessageType: " + message + "]\n");
            }
            for (CallbackResponseListener listener : new ArrayList<>(mainActivity.tunnelListeners)) {
                listener.callbackResponseReceived(messageType, message, 1);
            }
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("MeterTunnel", "[Exception in MeterTunnel:handleMessage] \n[" + e + "]\n");
        }
    }

    private void applyTrip(MainActivity mainActivity, JSONObject message) throws JSONException {
        String confirmationNumber = message.optString("confirmationNumber", "");
        if (StaticDeclarations.tripData == null || (!confirmationNumber.isEmpty() && !confirmationNumber.equals(StaticDeclarations.tripData.getConfirmationNumber()))) {
            StaticDeclarations.oldTripData = StaticDeclarations.tripData;
            StaticDeclarations.tripData = new TripData();
            clearTripAmounts(mainActivity);
            if (!confirmationNumber.isEmpty()) {
                StaticDeclarations.tripData.setConfirmationNumber(confirmationNumber);
            }
        }
        TripData trip = StaticDeclarations.tripData;
        String oldTripState = mainActivity.tripState;

        if (message.has("tripState")) mainActivity.tripState = message.getString("tripState");
        if (message.has("isMeterON")) mainActivity.isMeterON = message.getInt("isMeterON");
        if (message.has("serviceID")) trip.setServiceID(message.getString("serviceID"));
        if (message.has("fare")) {
            trip.setCurrentFare(message.getDouble("fare"));
            StaticDeclarations.FARE_UPDATE = String.format(Locale.US, "%.2f", trip.getCurrentFare());
        }
        if (message.has("extras")) {
            trip.setCurrentExtra(message.getDouble("extras"));
            StaticDeclarations.EXTRA_UPDATE = String.format(Locale.US, "%.2f", trip.getCurrentExtra());
        }
        if (message.has("discount")) StaticDeclarations.DISCOUNT = message.getDouble("discount");
        trip.setTotal(message.has("total") ? message.getDouble("total") : trip.getCurrentFare() + trip.getCurrentExtra() - StaticDeclarations.DISCOUNT);
        if (message.has("minPrice")) trip.setMinPrice(message.getDouble("minPrice"));
        if (message.has("fixedPrice")) trip.setFixedPrice(message.getDouble("fixedPrice"));
        if (message.has("tipApplicable")) trip.setTipApplicable(message.getBoolean("tipApplicable"));
        if (message.has("maxTip")) trip.setMaxTip(message.getDouble("maxTip"));
        if (message.has("maxTipInPercentage")) trip.setMaxTipInPercentage(message.getBoolean("maxTipInPercentage"));
        if (message.has("signatureRequired")) trip.setSignatureRequired(message.getBoolean("signatureRequired"));
        if (message.has("announcementON")) trip.setAnnouncementON(message.getBoolean("announcementON"));
        if (message.has("paymentSurcharge")) trip.setPaymentSurcharge(message.getDouble("paymentSurcharge"));
        if (message.has("paymentMethod")) trip.setPaymentMethod(message.getString("paymentMethod"));
        if (message.has("tripPayStatus")) trip.setTripPayStatus(message.getString("tripPayStatus"));
        if (message.has("prePaySaleAmount")) trip.setPrePaySaleAmount(message.getDouble("prePaySaleAmount"));
        if (message.has("personName")) trip.setPersonName(message.getString("personName"));
        if (message.has("dropOffAddress")) trip.setDropOffAddress(message.getString("dropOffAddress"));
        if (message.has("distance")) trip.setDistance(message.getString("distance"));
        if (message.has("driverID")) StaticDeclarations.DRIVER_ID = message.getString("driverID");
        if (message.has("vehicleAffiliate")) StaticDeclarations.vehicleAffiliate = message.getString("vehicleAffiliate");
        if (message.has("cardBalance")) trip.setCardBalance(message.getDouble("cardBalance"));
        if (message.has("inquiryResponse")) StaticDeclarations.INQUIRY_RESPONSE = message.getString("inquiryResponse");
        if (message.has("inquiryCardType")) StaticDeclarations.InquirySuccessCardType = message.getString("inquiryCardType");
        if (message.has("finalSaleResponse")) trip.setFinalSaleResponse(message.getString("finalSaleResponse"));
        if (message.has("paidAmount")) {
            StaticDeclarations.PAID_AMOUNT = message.getDouble("paidAmount");
            trip.setPaidAmount(StaticDeclarations.PAID_AMOUNT);
        }

        if (mainActivity.tripdetailFragment != null) {
            mainActivity.tripdetailFragment.updateTripDetail();
        }
        // Home applies the trip state (full screen or fare summary) when it resumes, so a change
        // while it is in view shows it again.
        if (!mainActivity.tripState.equals(oldTripState) && StaticDeclarations.fragmentInView.equals(HomeFragment.TAG)) {
            mainActivity.showFragment(HomeFragment.TAG);
        }
    }

    /**
     * The amounts of the trip that is over are not carried into the next one.
     */
    private void clearTripAmounts(MainActivity mainActivity) {
        StaticDeclarations.FARE_UPDATE = "0.00";
        StaticDeclarations.EXTRA_UPDATE = "0.00";
        StaticDeclarations.TIP = 0;
        StaticDeclarations.DISCOUNT = 0;
        StaticDeclarations.PAID_AMOUNT = 0;
        StaticDeclarations.DUE_AMOUNT = 0;
        StaticDeclarations.AMOUNT_TO_CHARGE = 0;
        StaticDeclarations.TOTAL_FARE = 0;
        StaticDeclarations.INQUIRY_RESPONSE = "";
        StaticDeclarations.InquirySuccessCardType = "";
        mainActivity.amountToPreAuth = 0;
        if (mainActivity.tripPaymentFragment != null) {
            mainActivity.tripPaymentFragment.paidSurcharge = 0;
        }
    }
}
