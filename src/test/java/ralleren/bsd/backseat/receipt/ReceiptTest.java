/*
 * Runs the full app against back-office and front-side StandIn objects and opens three receipts
 * for one trip: one rated with an e-mail and a phone number, one left through Home with a
 * malformed e-mail, and one submitted with neither. Each submit is judged by the lines the back
 * office records, SEND_TRIP_EMAIL_TO_CUSTOMER for the receipt and SDUpdateDriverRating for the
 * rating. openReceipt sends "pay", waits for the payment method screen and then opens the receipt
 * through TripPaymentFragment.
 */
package ralleren.bsd.backseat.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import ralleren.bsd.backseat.BackseatHost;
import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;

/** The receipt screen rates the ride and sends the receipt through the back office; Home submits too. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReceiptTest {

    private BackseatHost.StandIn backOffice, frontSeat;
    private final BackseatHost host = new BackseatHost();

    @After
    public void stop() {
        // The null checks cover a test that failed before creating both objects.
        if (backOffice != null) backOffice.stop();
        if (frontSeat != null) frontSeat.stop();
    }

    private void openReceipt(String balance) {
        frontSeat.send("pay");
        // The receipt is opened only once MainActivity is on top with the payment method screen
        // shown.
        assertTrue(host.until(() -> "Select payment method".equals(StaticDeclarations.fragmentInView) && host.top() instanceof MainActivity, 30000));
        MainActivity.getInstance().tripPaymentFragment.showPaymentReceipt("100001", balance);
        assertTrue(host.until(() -> host.top() instanceof ReceiptActivity, 30000));
    }

    @Test
    public void rateAndSendReceiptThenHomeSubmits() throws Exception {
        backOffice = new BackseatHost.StandIn("stubs/BackOfficeServer.java");
        frontSeat = new BackseatHost.StandIn("stubs/FrontSeat.java");
        MainActivity main = host.start(backOffice.port, frontSeat.port, new HashMap<>());
        // Waits for the meter tunnel's connection before the trip is sent, rather than the swiper
        // readiness the card flow waits for.
        assertTrue(host.until(() -> main.meter_tunnel != null && main.meter_tunnel.isConnectionAlive, 60000));
        frontSeat.send("trip confirmationNumber=100001 fare=12.50");
        host.run(2000);
        openReceipt("12.5");
        // host.describe() doubles as the failure message, so a missing amount prints the screen.
        // The balance "12.5" is shown as $12.50.
        assertTrue(host.describe(), host.describe().contains("Amount Paid: $12.50"));
        // While a receipt is up the flag is false, and the second showPaymentReceipt call leaves
        // only two activities, MainActivity and one receipt.
        assertFalse("no rating screen while one is up", main.isRatingRequiredBasedOnSettings);
        main.tripPaymentFragment.showPaymentReceipt("100001", "");
        host.run(500);
        assertEquals(2, host.activities.size());

        ((RatingBar) host.top().findViewById(R.id.ratingBar)).setRating(4);
        host.type("etEmailAddress", "rider@example.com");
        host.type("etPhoneNumber", "5551234567");
        host.tap("btnSubmit");
        // One submit sends exactly one e-mail request and returns to MainActivity. The rating
        // follows with ServiceQuality 4.0 from the four stars.
        assertTrue(host.until(() -> backOffice.lines("SEND_TRIP_EMAIL_TO_CUSTOMER").size() == 1 && host.top() instanceof MainActivity, 30000));
        assertTrue(host.until(() -> !backOffice.lines("SDUpdateDriverRating {ConfirmationNo=100001, ServiceQuality=4.0} -> 200").isEmpty(), 30000));
        String sent = backOffice.lines("SEND_TRIP_EMAIL_TO_CUSTOMER").get(0);
        assertTrue(sent, sent.contains("Email=rider@example.com") && sent.contains("PhoneNo=5551234567") && sent.contains("-> 200"));
        // The flag is true again once the receipt has closed, so the next openReceipt can show a
        // receipt.
        assertTrue(main.isRatingRequiredBasedOnSettings);

        // Home submits; a bad e-mail address is refused by the back office and its answer shown.
        openReceipt("");
        host.type("etEmailAddress", "rider@example");
        // Leaving the top activity, as Home does, still sends the malformed address. The back
        // office's refusal then appears as a toast, and the rating count rises to 2.
        host.activities.get(host.activities.size() - 1).userLeaving();
        assertTrue(host.until(() -> backOffice.lines("SEND_TRIP_EMAIL_TO_CUSTOMER").size() == 2, 30000));
        assertTrue(host.until(() -> toastShown("Invalid Email: rider@example"), 30000));
        assertEquals(2, backOffice.lines("SDUpdateDriverRating").size());

        // Without an e-mail address or a phone number only the rating is sent.
        openReceipt("");
        // With both fields empty only a third rating is sent. The extra 2 s gives any late e-mail
        // request time to show up before the count of 2 is checked.
        host.tap("btnSubmit");
        assertTrue(host.until(() -> backOffice.lines("SDUpdateDriverRating").size() == 3, 30000));
        host.run(2000);
        assertEquals(2, backOffice.lines("SEND_TRIP_EMAIL_TO_CUSTOMER").size());
    }

    /** The rating's answer may toast after the e-mail's, so all shown toasts are searched. */
    private static boolean toastShown(String text) {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Each toast is read through its tvCustomToast view, and toasts without a view or
            // without that view are skipped.
            View view = toast.getView() == null ? null : toast.getView().findViewById(R.id.tvCustomToast);
            if (view != null && ((TextView) view).getText().toString().contains(text)) return true;
        }
        return false;
    }
}
