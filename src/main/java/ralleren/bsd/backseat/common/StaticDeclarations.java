package ralleren.bsd.backseat.common;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.roam.roamreaderunifiedapi.data.Device;

import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ralleren.bsd.backseat.IngenicoSdk;
import ralleren.bsd.backseat.classes.TriPosReader;
import ralleren.bsd.backseat.classes.TripData;

/**
 * State shared by the activities, fragments and the reader code. The behaviour flags start from
 * these defaults; AppConstants.init overrides the ones present in the settings.
 */
public class StaticDeclarations {

    //region Trip
    // A trip object with its defaults ("-1" confirmation number) stands for "no trip yet".
    public static TripData tripData = new TripData();
    public static TripData oldTripData = new TripData();
    // Trip data received from an iCabbi bridge (null while none has arrived).
    public static JSONObject icabbiData = null;
    public static String FARE_UPDATE = "0.00";
    public static String EXTRA_UPDATE = "0.00";
    public static double TIP = 0.0;
    public static double PAID_AMOUNT = 0.0;
    public static double DUE_AMOUNT = 0.0;
    public static double AMOUNT_TO_CHARGE = 0.0;
    public static double TOTAL_FARE = 0.0;
    public static double AMOUNT_PAID_WITH_CARD = 0.0;
    public static double DISCOUNT = 0.0;
    public static double BALANCE_DUE_FOR_ICABBI = 0.0;
    public static String INQUIRY_RESPONSE = "";
    public static String InquirySuccessCardType = "";
    public static String cardType = "";
    public static String selectedPaymentMethod = "";
    public static String transactionID = "";
    public static String emailVal = "";
    public static String cellNumberVal = "";
    public static String DRIVER_ID = "";
    public static String vehicleAffiliate = "";
    public static String PREPAID_CARD_SALE_ICON_LINK = "";
    public static boolean isUserSelectedTip = false;
    public static boolean isSpecialCardRequest = false;
    //endregion

    //region Android objects
    public static Context APP_LANGUAGE_CONTEXT;
    public static Activity GLOBAL_CONTEXT;
    public static AudioManager audioManager;
    public static TextToSpeech textToSpeech;
    public static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
    public static String fragmentInView = "";
    public static ArrayList<String> mediaStatsArrayList;
    public static boolean isMuteVolume = false;
    public static boolean IS_VIDEO_DOWNLOADING = false;
    public static boolean IS_TRIP_DETAIL_FRAGMENT_VISIBLE = false;
    public static boolean PUT_DEVICE_IN_LOCK_MODE = false;
    //endregion

    //region Card readers
    public static IngenicoSdk ingenicoSdk;
    public static TriPosReader triPosSdk;
    // USB vendor ids of the card readers that may be attached by USB (0x0B00 Ingenico).
    public static List<Integer> SupportedSwipers = Arrays.asList(0x0B00);
    public static Device selectedIngenicoDevice;
    public static ArrayList<Device> allIngenicoDevices = new ArrayList<>();
    public static boolean isBatteryCheckCall = false;
    public static boolean isSetupRoamSDKCalled = false;
    public static boolean isSessionRenewed = false;
    public static boolean IS_SWIPE_CALL_IN_PROGRESS = false;
    public static boolean IS_SWIPER_READY = false;
    public static boolean IS_SWIPER_CONNECTED = false;
    public static boolean IS_SWIPER_SETUP_CALL = false;
    public static boolean IS_CREDIT_CARD_REQUEST = false;
    public static boolean IS_PREPAID_CARD_REQUEST = false;
    //endregion

    //region Behaviour settings (overridden by AppConstants.init from the settings)
    public static String SDSwiperType = "Ingenico";
    public static String CURRENCY_SYMBOL = "$";
    public static String tip1 = "15%";
    public static String tip2 = "20%";
    public static String tip3 = "25%";
    public static String SDUrlForTripPaymentPIM = "";
    public static boolean AllowWebLinksBanner = true;
    public static boolean PIMShowMediaFullScreen = false;
    public static boolean CalculateTipByFareOnly = false;
    public static boolean SDShowLanguageChangeOption = true;
    public static boolean ALLOW_CHECK_BALANCE = true;
    public static boolean bUSBMeter = false;
    public static boolean IS_ACCESSIBILITY_MODE = false;
    public static boolean CompanyAndVehicleInWelcomeMessage = false;
    //endregion
}
