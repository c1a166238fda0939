/*
 * Exercises the trip detail panel under Robolectric with native graphics, so the QR bitmap can be
 * decoded with ZXing and the driver picture measured. setUp clears static trip fields that outlive
 * a test and starts a BackOfficeServer and a FrontSeat StandIn. It then starts the app with the QR
 * payment URL aimed at the back office and waits for the front seat to log the connection. Tests
 * push trip changes through front(), which sends a command and waits for the expected text, then
 * check views, spoken text, the decoded QR link, field masks and back-office lines.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.DriverInfoFragment;
import ralleren.bsd.backseat.fragments.HomeFragment;

/**
 * The trip panel (TripDetailFragment) with the back-office and front-seat stand-ins: fare summary and its speech,
 * QR payment link and zoom, e-mail/text and share-my-location dialog, language switch, driver info.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TripPanelTest {

    /**
     * Timeout in milliseconds for every poll in this class.
     */
    private static final long WAIT = 20000;
    private final BackseatHost host = new BackseatHost();
    private BackseatHost.StandIn backOffice, frontSeat;
    private MainActivity app;

    @Before
    public void setUp() throws Exception {
        // These fields are static, so values left by an earlier test in the same JVM would
        // otherwise appear in this test's panel.
        StaticDeclarations.tripData = null;
        StaticDeclarations.fragmentInView = "";
        StaticDeclarations.emailVal = "";
        StaticDeclarations.cellNumberVal = "";
        StaticDeclarations.FARE_UPDATE = "0.00";
        StaticDeclarations.EXTRA_UPDATE = "0.00";
        StaticDeclarations.TIP = 0;
        StaticDeclarations.PAID_AMOUNT = 0;
        StaticDeclarations.TOTAL_FARE = 0;
        backOffice = new BackseatHost.StandIn("stubs/BackOfficeServer.java");
        frontSeat = new BackseatHost.StandIn("stubs/FrontSeat.java");
        // The QR link prefix is the back office's /pay? address on its port, which
        // qrPaymentLinkZoomsAndCloses expects at the start of the decoded link.
        app = host.start(backOffice.port, frontSeat.port, Map.of("SDUrlForTripPaymentPIM", "http://127.0.0.1:" + backOffice.port + "/pay?"));
        assertTrue(host.until(() -> !frontSeat.lines("backseat connected").isEmpty(), WAIT));
    }

    @After
    public void tearDown() {
        // meter_tunnel can still be null if the app never created it, hence the check before
        // stopping it.
        if (app.meter_tunnel != null) app.meter_tunnel.stop();
        backOffice.stop();
        frontSeat.stop();
    }

    /** Sends a front-seat command and waits until the app shows the text in the view. */
    private void front(String command, String view, String expected) {
        frontSeat.send(command);
        // The view must be shown and hold the exact text. An expected value in a hidden view times
        // out after WAIT, and the failure message names the command, view and text.
        assertTrue(command + " -> " + view + " " + expected, host.until(() -> shown(view) && expected.equals(host.text(view)), WAIT));
    }

    private boolean shown(String view) {
        try {
            // host.find is expected to throw IllegalArgumentException for a view not in the
            // current layout, which counts as not shown.
            return host.find(view).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** What the field shows through its transformation (the mask). */
    private static String masked(EditText field) {
        // The transformation returns the masked text without changing the field's content; copying
        // it char by char gives a plain String to compare.
        CharSequence shown = field.getTransformationMethod().getTransformation(field.getText(), field);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shown.length(); i++) text.append(shown.charAt(i));
        return text.toString();
    }

    private static String string(String language, int id) {
        // Copies the application configuration and changes only the locale, so the expected string
        // comes from the named language whatever language the app is in.
        Configuration configuration = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return RuntimeEnvironment.getApplication().createConfigurationContext(configuration).getString(id);
    }

    /** The link the trip panel's QR code carries. */
    private String qrLink() {
        // Any exception, such as no drawable yet, a non-bitmap drawable or no QR code found,
        // yields "", so until() keeps polling until the panel has drawn the code.
        try {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) host.find("ivQRC")).getDrawable()).getBitmap();
            // getPixels fills a width*height ARGB array row by row, which is the layout
            // RGBLuminanceSource reads.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            return "";
        }
    }

    /** A Base64 parameter of the QR link, decoded. */
    private String qrParam(String name) {
        // Splits the decoded link on & and Base64-decodes the value of the first pair starting
        // with name=. Returns "" when no pair matches.
        for (String pair : qrLink().split("&"))
            if (pair.startsWith(name + "="))
                return new String(Base64.getDecoder().decode(pair.substring(name.length() + 1)), StandardCharsets.UTF_8);
        return "";
    }

    /** What the app said through TextToSpeech that starts with the pattern. */
    private static List<String> spoken(String start) {
        List<String> said = new ArrayList<>();
        // start is used as a regex alternation, so "Fare |Extras " keeps every spoken text
        // beginning with either word, in speaking order.
        for (String text : shadowOf(StaticDeclarations.textToSpeech).getSpokenTextList())
            if (text.matches("(" + start + ").*")) said.add(text);
        return said;
    }

    @Test
    public void fareSummaryShowsTheTripAndSpeaksChanges() {
        assertTrue(host.until(() -> "Maria Lopez".equals(host.text("tvTripDetailDriverName")), WAIT));
        // The total 14.50 is the fare 12.50 plus extras 2.00, and with announcementON=true each of
        // the two amounts is spoken.
        front("trip confirmationNumber=600001 fare=12.50 extras=2 announcementON=true", "tvTripDetailTotalValue", "$14.50");
        assertEquals("$12.50", host.text("tvTripDetailFareValue"));
        assertEquals("$2.00", host.text("tvTripDetailExtrasValue"));
        assertEquals("$0.00", host.text("tvTripDetailTipValue"));
        assertEquals(List.of("Fare $12.50", "Extras $2.00"), spoken("Fare |Extras "));

        // The same amount again is not spoken again; a new one is.
        front("extra 2", "tvTripDetailExtrasValue", "$2.00");
        front("fare 13", "tvTripDetailFareValue", "$13.00");
        assertEquals(List.of("Fare $12.50", "Extras $2.00", "Fare $13.00"), spoken("Fare |Extras "));

        // Paid and balance due once the payment screen is open.
        front("trip isMeterON=2 paidAmount=5", "tvTripDetailFareValue", "$13.00");
        front("pay", "tvTripDetailBalDueValue", "$10.00");
        assertEquals("$5.00", host.text("tvTripDetailAmountPaidValue"));
    }

    @Test
    public void minimumOrFlatFareRow() {
        // The expected labels come from the English resources rather than literal text.
        String minimum = string("en", R.string.trip_detail_fragment_minimum_fare), flat = string("en", R.string.trip_detail_fragment_flat_fare);
        // A metered 8 is below the minimum of 10, so the row shows 10.00 under the minimum label.
        front("trip confirmationNumber=600002 fare=8 minPrice=10", "tvTripDetailMinFlatFareValue", "$10.00");
        assertEquals(minimum, host.text("tvTripDetailMinFlatFareLbl"));
        // Above the minimum the row goes.
        front("fare 12", "tvTripDetailFareValue", "$12.00");
        assertFalse(shown("tvTripDetailMinFlatFareValue"));
        // A fixed price other than the minimum is the flat fare.
        front("trip fixedPrice=30", "tvTripDetailMinFlatFareValue", "$30.00");
        assertEquals(flat, host.text("tvTripDetailMinFlatFareLbl"));
        // A fixed price equal to the minimum counts as the minimum.
        front("trip fixedPrice=10 fare=8", "tvTripDetailMinFlatFareValue", "$10.00");
        assertEquals(minimum, host.text("tvTripDetailMinFlatFareLbl"));
    }

    @Test
    public void qrPaymentLinkZoomsAndCloses() {
        front("trip confirmationNumber=600003 fare=12.50 vehicleAffiliate=7", "tvTripDetailFareValue", "$12.50");
        // After the configured prefix the link carries the confirmation number, vehicleAffiliate
        // as TSPID, and src=qrc.
        assertTrue(host.until(() -> qrLink().startsWith("http://127.0.0.1:" + backOffice.port + "/pay?ConfirmationNo=600003&TSPID=7&src=qrc"), WAIT));
        Drawable qr = ((ImageView) host.find("ivQRC")).getDrawable();
        host.tap("llClickToPay");
        assertTrue(app.qrcOverlay.isShown());
        // The zoomed view shows the same Bitmap object as the panel.
        assertSame(((BitmapDrawable) qr).getBitmap(), ((BitmapDrawable) app.ivZoomedQRC.getDrawable()).getBitmap());
        host.tap("qrcOverlay");
        assertFalse(app.qrcOverlay.isShown());
    }

    @Test
    public void qrLinkCarriesTheFareToPay() {
        front("trip confirmationNumber=600004 fare=12.50 extras=2", "tvTripDetailTotalValue", "$14.50");
        // F starts at the metered fare 12.50, without the 2.00 extras.
        assertTrue(host.until(() -> qrParam("F").equals("12.50"), WAIT));
        // Removing everything up to the last &Meter= leaves the meter flag that ends the link.
        assertEquals("ON", qrLink().replaceAll(".*&Meter=", ""));
        // A minimum above the metered fare.
        front("trip minPrice=15", "tvTripDetailMinFlatFareValue", "$15.00");
        assertTrue(host.until(() -> qrParam("F").equals("15.00"), WAIT));
        // A fixed price wins, less the extras; a stopped meter is sent as OFF.
        front("trip fixedPrice=30 extras=5 isMeterON=2", "tvTripDetailMinFlatFareValue", "$30.00");
        // Fixed price 30.00 less extras 5.00 gives F 25.00, and E carries the 5.00.
        assertTrue(host.until(() -> qrParam("F").equals("25.00"), WAIT));
        assertEquals("5.00", qrParam("E"));
        assertEquals("OFF", qrLink().replaceAll(".*&Meter=", ""));
    }

    @Test
    public void emailTextAndShareMyLocationChecks() {
        // A long press does not open the dialog; with no trip yet, a share goes out under "-1".
        host.hold("btn_email_text", 0);
        assertFalse(shown("btnOk"));
        host.tap("btn_share_location");
        host.type("etEmail", "ann@mail.com");
        host.tap("btnOk");
        assertFalse(shown("btnOk"));
        // With no trip the share goes out with confirmationno=-1, and the back office logs a 200
        // answer.
        assertTrue(host.until(() -> backOffice.lines("ShareMyLocation").stream().anyMatch(l -> l.contains("confirmationno=-1") && l.contains("-> 200")), WAIT));

        front("trip confirmationNumber=600005 fare=10", "tvTripDetailFareValue", "$10.00");
        host.tap("btn_share_location");
        // An address without a top-level part, then a five-digit phone with the email cleared,
        // must both leave the dialog open; only the ten-digit number closes it.
        host.type("etEmail", "ann@mail");
        host.tap("btnOk");
        host.type("etEmail", "");
        host.type("etPhoneNumber", "55512");
        host.tap("btnOk");
        assertTrue("dialog kept open", shown("btnOk"));
        host.type("etPhoneNumber", "5551234567");
        host.tap("btnOk");
        assertFalse(shown("btnOk"));
        assertTrue(host.until(() -> backOffice.lines("ShareMyLocation").size() == 2, WAIT));
        assertTrue(backOffice.lines("ShareMyLocation").get(1), backOffice.lines("ShareMyLocation").get(1).contains("600005") && backOffice.lines("ShareMyLocation").get(1).contains("-> 200"));

        // E-mail / text keeps the contact for the receipt and posts nothing.
        host.tap("btn_email_text");
        // The phone typed for the share is kept and shown with hyphens.
        assertEquals("555-123-4567", host.text("etPhoneNumber"));
        host.type("etEmail", "ann@mail.com");
        host.tap("btnOk");
        host.run(1000);
        assertEquals("ann@mail.com", StaticDeclarations.emailVal);
        // Still two ShareMyLocation lines and no SEND_TRIP_EMAIL, so OK here only stores the
        // contact.
        assertEquals(2, backOffice.lines("ShareMyLocation").size());
        assertTrue(backOffice.lines("SEND_TRIP_EMAIL").isEmpty());
    }

    @Test
    public void dialogMasksAndPhoneHyphens() {
        front("trip confirmationNumber=600006 fare=10", "tvTripDetailFareValue", "$10.00");
        host.tap("btn_email_text");
        EditText phone = (EditText) host.find("etPhoneNumber"), email = (EditText) host.find("etEmail");
        // Typed key by key: hyphens after the third and sixth digit.
        List<String> typed = new ArrayList<>();
        for (char key : "555123".toCharArray()) {
            // Inserting at the cursor acts like a key press, so the formatting runs after each
            // digit.
            phone.getText().insert(phone.getSelectionStart(), String.valueOf(key));
            typed.add(phone.getText().toString());
        }
        assertEquals(List.of("5", "55", "555-", "555-1", "555-12", "555-123-"), typed);
        // All but the last two characters have their digits starred, and hyphens stay: 555-123-
        // gives ***-**3-, and 555-123 gives ***-*23.
        assertEquals("***-**3-", masked(phone));
        // A deletion is not reformatted, so a hyphen can be erased.
        phone.getText().delete(7, 8);
        assertEquals("555-123", phone.getText().toString());
        assertEquals("***-*23", masked(phone));
        for (char key : "4567".toCharArray()) phone.getText().insert(phone.getSelectionStart(), String.valueOf(key));
        assertEquals("555-123-4567", phone.getText().toString());
        assertEquals("***-***-**67", masked(phone));

        host.type("etEmail", "ann@mail.com");
        assertEquals("a**@m***.com", masked(email));
        host.type("etEmail", "ann@mail");
        assertEquals("a**@m***", masked(email));
        host.type("etEmail", "a.b@x.org");
        assertEquals("a.*@x.org", masked(email));
    }

    @Test
    public void languageSwitchesToSpanishAndBack() {
        assertEquals(string("en", R.string.payment_see_driver_detail), host.text("btnSeeMore"));
        host.tap("ivLanguageConverter");
        host.tap("rbSpanish");
        // The choice is saved in preferences, and the shown labels switch at once; they are
        // compared against the Spanish resources.
        assertEquals("es", AppSharedPreferences.getLanguage(app));
        assertEquals(string("es", R.string.payment_see_driver_detail), host.text("btnSeeMore"));
        assertEquals(string("es", R.string.fare_summary), host.text("tvTripSummaryLbl"));
        assertEquals(string("es", R.string.trip_detail_fragment_fare), host.text("tvTripDetailFareLbl"));
        // The language picker closes after a choice.
        assertFalse(shown("rbSpanish"));
        host.tap("ivLanguageConverter");
        host.tap("rbEnglish");
        assertEquals("en", AppSharedPreferences.getLanguage(app));
        assertEquals(string("en", R.string.fare_summary), host.text("tvTripSummaryLbl"));
    }

    @Test
    public void seeMoreShowsTheDriverAndAgainGoesHome() {
        assertTrue(host.until(() -> "Maria Lopez".equals(host.text("tvTripDetailDriverName")), WAIT));
        host.tap("btnSeeMore");
        assertTrue(host.until(() -> shown("tvDriverName"), WAIT));
        assertEquals(DriverInfoFragment.TAG, StaticDeclarations.fragmentInView);
        assertEquals("Maria Lopez", host.text("tvDriverName"));
        // The placeholder is 480x300; the back office's driver picture is square.
        ImageView picture = (ImageView) host.find("ivDriverPicture");
        // The drawable can be null or still the placeholder while the picture loads, so the check
        // polls.
        assertTrue(host.until(() -> picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() == picture.getDrawable().getIntrinsicHeight(), WAIT));
        // A second tap on the same button leaves the driver view and returns to the home fragment.
        host.tap("btnSeeMore");
        assertTrue(host.until(() -> !shown("tvDriverName"), WAIT));
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
    }
}
