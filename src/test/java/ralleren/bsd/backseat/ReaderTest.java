/*
 * Drives the card-reader flow under Robolectric, with each test first running start(). start()
 * releases the SDK, clears the static reader and trip state, starts one StandIn for FrontSeat and
 * one for BackOfficeServer, and then starts the app through BackseatHost. Tests then check the
 * JSON lines the front seat logged, the text the host describes and the static trip fields.
 * startReady() also waits until the reader reports ready. reader() points the app at another
 * settings file through a system property, which stop() clears.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.ingenico.mpos.sdk.Ingenico;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.CardTypeFragment;
import ralleren.bsd.backseat.services.UsbService;

/**
 * The card reader (the Ingenico / Roam stand-ins in stubs/) as the app drives it: balance inquiry, prepaid ride card,
 * pre-authorisation and its completion, the reader's life, the device choice and the login failures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReaderTest {
    /**
     * JUnit creates a new ReaderTest for each test method, so host, front, office and app never
     * carry over; only the statics need the reset in start().
     */
    private final BackseatHost host = new BackseatHost();
    private BackseatHost.StandIn front, office;
    private MainActivity app;

    /**
     * Settings are flat name/value pairs, e.g. start("ReaderPassword", "wrong") adds
     * ReaderPassword=wrong. An odd count throws ArrayIndexOutOfBoundsException at settings[i + 1].
     * ServiceProvider is put first, so a pair naming it overrides ITC.
     */
    private void start(String... settings) throws Exception {
        // The SDK object comes from a getInstance() singleton that outlives the previous test's
        // app, so it is released before the flags describing its state are cleared.
        Ingenico.getInstance().release();
        // All three flags start false, so the new app begins from an unconnected, unready,
        // not-set-up reader. A leftover true IS_SWIPER_READY would satisfy half of startReady()'s
        // condition at once.
        StaticDeclarations.IS_SWIPER_READY = StaticDeclarations.IS_SWIPER_CONNECTED = StaticDeclarations.isSetupRoamSDKCalled = false;
        StaticDeclarations.allIngenicoDevices.clear();
        StaticDeclarations.selectedIngenicoDevice = null;
        StaticDeclarations.tripData = null;
        front = new BackseatHost.StandIn("stubs/FrontSeat.java");
        office = new BackseatHost.StandIn("stubs/BackOfficeServer.java");
        Map<String, String> map = new HashMap<>();
        map.put("ServiceProvider", "ITC");
        for (int i = 0; i < settings.length; i += 2) map.put(settings[i], settings[i + 1]);
        app = host.start(office.port, front.port, map);
    }

    /**
     * Waits up to 90 s for the static flag and the front seat's "Card reader ready" line together,
     * so the front seat has also been told.
     */
    private void startReady() throws Exception {
        start();
        assertTrue("reader ready", host.until(() -> StaticDeclarations.IS_SWIPER_READY && front.lines("Card reader ready").size() > 0, 90000));
    }

    /**
     * Polls up to 30 s for any front-seat line containing text. It ignores order and count, so a
     * second matching message needs a size check, as with the 3005 lines below.
     */
    private boolean sent(String text) {
        return host.until(() -> !front.lines(text).isEmpty(), 30000);
    }

    /** The reader file with these lines over stubs/reader.properties. */
    private static void reader(String... lines) throws Exception {
        // Each call makes a new temp file, and the given lines are joined with newlines and
        // appended after the base file's text.
        Path file = Files.createTempFile("reader", ".properties");
        Files.writeString(file, Files.readString(Paths.get("stubs/reader.properties")) + String.join("\n", lines));
        // stop() clears this property, so the override does not reach a later test in the same
        // JVM.
        System.setProperty("backseat.reader.settings", file.toString());
    }

    @After
    public void stop() {
        System.clearProperty("backseat.reader.settings");
        // front and office stay null if start() failed before creating them.
        if (front != null) front.stop();
        if (office != null) office.stop();
    }

    /** The card types, a tap reads the card, its track goes to the front seat (3010), the answer shows. */
    @Test
    public void balanceInquiry() throws Exception {
        startReady();
        front.send("trip fare=30.00 serviceID=77");
        // The wait also requires the payment icons, because the first icon's name is read below as
        // the expected card type.
        assertTrue(host.until(() -> !app.homeFragment.paymentIconInfoList.isEmpty() && StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCurrentFare() == 30.0, 30000));
        host.tap("btn_check_card_balance");
        assertTrue(host.until(() -> CardTypeFragment.TAG.equals(StaticDeclarations.fragmentInView), 10000));
        String cardType = app.homeFragment.paymentIconInfoList.get(0).getIconName();
        // Grid item 0 is the same card type read above, which the 3010 message must echo along
        // with the test card track.
        host.tap("gvCardTypes", 0);
        assertTrue(sent("\"MessageType\":3010"));
        String track = front.lines("\"MessageType\":3010").get(0);
        assertTrue(track, track.contains("\"cardType\":\"" + cardType + "\"") && track.contains("\"status\":\"200\"") && track.contains(";4111111111111111="));
        front.send("trip cardBalance=40.00 inquiryResponse=\"Balance 40.00\" inquiryCardType=" + cardType);
        assertTrue(host.until(() -> host.describe().contains("tvTripDetailInquiryResponse: Balance 40.00"), 20000));
    }

    /** The prepaid ride card read for the amount due, its track to the front seat, the paid amount back. */
    @Test
    public void payWithPrepaidRideCard() throws Exception {
        startReady();
        front.send("trip fare=30.00 serviceID=78 cardBalance=40.00 inquiryResponse=\"Balance 40.00\" inquiryCardType=Prepaid");
        assertTrue(host.until(() -> StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCardBalance() == 40.0, 30000));
        // Set to false before "pay" is sent; the test then starts the prepaid read itself with the
        // tap below.
        app.tripPaymentFragment.isAutoPrePaidCardRequest = false;
        front.send("pay");
        assertTrue(host.until(() -> host.describe().contains("btnTip1"), 20000));
        host.tap("llBtnTip1");
        assertTrue(host.until(() -> app.findViewById(R.id.llPrepaidCreditCardLayout).isShown(), 10000));
        host.tap("llPrepaidCreditCardLayout");
        assertTrue(sent("\"MessageType\":3010"));
        String track = front.lines("\"MessageType\":3010").get(0);
        // 34.5 is the 30.00 fare plus the first preset tip of 4.50. The reply then leaves 40.00 -
        // 34.50 = 5.50 on the card and nothing due.
        assertTrue(track, track.contains("\"cardType\":\"Prepaid\"") && track.contains("\"amount\":34.5"));
        front.send("trip paidAmount=34.50 cardBalance=5.50 finalSaleResponse=APPROVED");
        assertTrue(host.until(() -> StaticDeclarations.DUE_AMOUNT == 0 && host.describe().contains("tvTripDetailAmountPaidValue: $34.50"), 20000));
    }

    /**
     * logResult: a declined pre-auth, asked while the payment screen is up, shows its failure and leaves status "0";
     * 25.00 approved moves it to "1"; at drop-off the auth complete for fare + tip moves it to "2".
     */
    @Test
    public void preAuthAtPickupCompleteAtDropOff() throws Exception {
        startReady();
        front.send("trip fare=20.00 serviceID=79");
        assertTrue(host.until(() -> StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCurrentFare() == 20.0, 30000));
        front.send("pay");
        assertTrue(host.until(() -> host.describe().contains("btnTip1"), 20000));
        // Sent while the tip screen is up. 600 is expected to be declined, so the 3005 answer has
        // isSuccess false, the status stays "0" and amountToPreAuth is 0.
        front.send("preauth 600");
        assertTrue(sent("\"MessageType\":3005"));
        assertTrue(front.lines("3005").get(0), front.lines("3005").get(0).contains("\"isSuccess\":false"));
        assertTrue(host.until(() -> host.describe().contains("tvIngenicoResponseTitle: Pre-authorization failed"), 10000));
        host.tap("btnIngenicoOk");
        assertEquals("0", StaticDeclarations.tripData.getTripPayStatus());
        assertEquals(0, app.amountToPreAuth);
        front.send("preauth 25");
        // Waits for a second 3005 line, because sent() would already match the first one.
        assertTrue(host.until(() -> front.lines("3005").size() == 2, 30000));
        String answer = front.lines("3005").get(1);
        assertTrue(answer, answer.contains("\"isSuccess\":true") && answer.contains("\"preAuthAmount\":\"25.00\""));
        assertEquals("1", StaticDeclarations.tripData.getTripPayStatus());
        assertEquals(25.0, StaticDeclarations.tripData.getPreAuthAmount(), 0.001);
        // A non-empty cached transaction id shows the approval was stored on the trip.
        assertFalse(StaticDeclarations.tripData.getCachedTransactionId().isEmpty());
        front.send("pay");
        assertTrue(host.until(() -> host.describe().contains("btnTip1"), 20000));
        // At drop-off the first tip brings the total to the 20.00 fare plus 3.00 tip. That gives
        // PAID_AMOUNT 23.0, the held 25.00 drops to 0, and the back office logs a FORCE
        // transaction for 23.00.
        host.tap("llBtnTip1");
        assertTrue(host.until(() -> "2".equals(StaticDeclarations.tripData.getTripPayStatus()), 30000));
        assertEquals(23.0, StaticDeclarations.PAID_AMOUNT, 0.001);
        assertEquals(0.0, StaticDeclarations.tripData.getPreAuthAmount(), 0.001);
        assertTrue(host.until(() -> !office.lines("TransactionType=FORCE").isEmpty(), 20000));
        assertTrue(office.lines("TransactionType=FORCE").get(0), office.lines("TransactionType=FORCE").get(0).contains("Amount=23.00"));
    }

    /** Found, logged in, set up, battery polled; a card request aborted; logged off, then found and set up again. */
    @Test
    public void readerLife() throws Exception {
        startReady();
        // The polled battery level must reach the 87 the reader reports.
        assertTrue(host.until(() -> BackSeatStatus.ingenicoBatteryLevel == 87, 20000));
        front.send("trip fare=20.00 serviceID=80");
        assertTrue(host.until(() -> StaticDeclarations.tripData != null && StaticDeclarations.tripData.getCurrentFare() == 20.0, 30000));
        front.send("preauth 25");
        // The cancel button appears once the pre-auth asks for a card. Cancelling must tell the
        // front seat, hide the overlay and leave the pay status at "0".
        assertTrue(host.until(() -> app.btnSwipeCancel.isShown(), 30000));
        host.tap("btnSwipeCancel");
        assertTrue(sent("Transaction Cancelled"));
        assertFalse(app.swipeOverlay.isShown());
        assertEquals("0", StaticDeclarations.tripData.getTripPayStatus());
        // After this direct logout the app must drop login and readiness and tell the front seat.
        // It then finds and sets up the reader again by itself, which the second "Card reader
        // ready" line shows.
        StaticDeclarations.ingenicoSdk.ingenicoLogOut();
        assertTrue(host.until(() -> !StaticDeclarations.ingenicoSdk.isIngenicoLogin && !StaticDeclarations.IS_SWIPER_READY, 20000));
        assertTrue(sent("Card reader disconnected"));
        assertTrue(host.until(() -> StaticDeclarations.IS_SWIPER_READY && StaticDeclarations.ingenicoSdk.isIngenicoLogin && front.lines("Card reader ready").size() == 2, 90000));
        // The app closes: the reader's session ends with it.
        host.finish();
        // Two seconds of main-looper time let the finish callbacks run, after which the login flag
        // must be false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(StaticDeclarations.ingenicoSdk.isIngenicoLogin);
    }

    /** Which reader ingenicoConnectivity takes: the saved one, else Bluetooth over audio jack, a supported USB reader over both. */
    @Test
    public void deviceChoice() throws Exception {
        startReady();
        Device jack = new Device(CommunicationType.AudioJack, DeviceType.RP450c, "AUDIOJACK RP450c", "AUDIOJACK");
        Device bt = new Device(CommunicationType.Bluetooth, DeviceType.RP450c, "RP450c-1234", "00:11:22:33:44:55");
        Device usb = new Device(CommunicationType.Usb, DeviceType.RP450c, "/dev/bus/usb/001/002", "/dev/bus/usb/001/002");
        Device saved = new Device(CommunicationType.Bluetooth, DeviceType.RP450c, "RP450c-9999", "00:11:22:33:44:99");
        // With nothing saved and USB vendor 0, Bluetooth wins over the audio jack.
        assertEquals(bt.getName(), choose(null, 0, jack, bt));
        assertEquals(jack.getName(), choose(null, 0, jack));
        // choose() resets swiperCounter to 1, so the audio-jack-only call raised it to 3.
        assertEquals(3, app.swiperCounter);
        assertEquals(saved.getName(), choose(saved, 0, jack, bt));
        // Vendor 0x0B00 is expected to count as supported, so USB beats Bluetooth; with 0x1234
        // Bluetooth is chosen again.
        assertEquals(usb.getName(), choose(null, 0x0B00, bt, usb));
        assertEquals(bt.getName(), choose(null, 0x1234, bt, usb));
    }

    /** A Bluetooth reader is paired once over the audio jack and bonded, then connects over Bluetooth, gets ready and updates its firmware. */
    @Test
    public void bluetoothReaderPairsOnceThenReady() throws Exception {
        // These lines go after the base reader file and describe a Bluetooth reader that requires
        // a firmware update.
        reader("reader.name=RP450c-1234", "reader.identifier=00:11:22:33:44:55", "reader.connectionType=Bluetooth", "reader.firmwareUpdate=Required");
        startReady();
        assertEquals(CommunicationType.Bluetooth, StaticDeclarations.selectedIngenicoDevice.getConnectionType());
        assertTrue(StaticDeclarations.ingenicoSdk.isPaired(StaticDeclarations.selectedIngenicoDevice));
        assertTrue(host.until(() -> ShadowToast.showedToast("Firmware update successful"), 30000));
    }

    /** The attached USB reader with a supported vendor id is taken and gets ready. */
    @Test
    public void usbReaderReady() throws Exception {
        reader("reader.name=/dev/bus/usb/001/002", "reader.identifier=/dev/bus/usb/001/002", "reader.connectionType=Usb");
        startReady();
        assertEquals(CommunicationType.Usb, StaticDeclarations.selectedIngenicoDevice.getConnectionType());
        // The USB device the app took carries the vendor id that deviceChoice treats as supported.
        assertEquals(0x0B00, UsbService.usbDevice.getVendorId());
    }

    /**
     * Rebuilds every input ingenicoConnectivity is given here: the found devices, the saved
     * Bluetooth device in preferences and the attached USB vendor id. It also clears the previous
     * selection and the setup flag so each call decides afresh. Returns the chosen name, or null
     * if nothing was selected.
     */
    private String choose(Device saved, int usbVendor, Device... found) {
        StaticDeclarations.allIngenicoDevices.clear();
        StaticDeclarations.allIngenicoDevices.addAll(Arrays.asList(found));
        AppSharedPreferences.clearSwiperBluetoothDeviceInfo(app);
        if (saved != null) AppSharedPreferences.saveSwiperBluetoothDeviceInfo(app, saved);
        // Shadow.newInstanceOf makes a UsbDevice without its normal constructor; the vendor id is
        // then written straight into mVendorId by reflection.
        UsbService.usbDevice = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(UsbService.usbDevice, "mVendorId", usbVendor);
        StaticDeclarations.selectedIngenicoDevice = null;
        StaticDeclarations.isSetupRoamSDKCalled = false;
        app.swiperCounter = 1;
        StaticDeclarations.ingenicoSdk.ingenicoConnectivity();
        return StaticDeclarations.selectedIngenicoDevice == null ? null : StaticDeclarations.selectedIngenicoDevice.getName();
    }

    /** Login failures: a missing password (4996) marks the reader not ready and starts over; wrong credentials (2013) ask for the back office. */
    @Test
    public void loginFailures() throws Exception {
        // With the wrong password the login ends in an error dialog, and the reader stays unready
        // and logged out.
        start("ReaderPassword", "wrong");
        assertTrue(host.until(() -> host.describe().contains("Ingenico Error"), 90000));
        assertFalse(StaticDeclarations.IS_SWIPER_READY);
        assertFalse(StaticDeclarations.ingenicoSdk.isIngenicoLogin);
        // With the static password emptied, a new login must tell the front seat the reader is not
        // ready.
        IngenicoSdk.userPassword = "";
        StaticDeclarations.ingenicoSdk.doLogin();
        assertTrue(sent("Card reader not ready"));
        assertFalse(StaticDeclarations.IS_SWIPER_READY);
    }
}
