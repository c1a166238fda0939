/*
 * Plays one trip with a 46.00 balance through two partial card charges and a final cash choice.
 * After each step it checks the front seat's 3004 payment message, the static due amount and the
 * total on screen. Each card charge is followed by the signature screen, and its Done must bring
 * the payment choices back before the next step. Both StandIns are stopped in finally, so a failed
 * assertion does not leave them running.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

/**
 * Part of the balance is charged on the card through the reader stand-in, then another part, each with its
 * card surcharge, which is not counted against the fare; the rest stays due and is paid in cash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SplitCardPaymentTest {

    @Test
    public void splitCardThenCash() throws Exception {
        BackseatHost host = new BackseatHost();
        BackseatHost.StandIn back = new BackseatHost.StandIn("stubs/BackOfficeServer.java");
        BackseatHost.StandIn front = new BackseatHost.StandIn("stubs/FrontSeat.java");
        try {
            MainActivity app = host.start(back.port, front.port, new HashMap<>());
            // Both the reader and the meter tunnel must be up before the trip is sent.
            assertTrue(host.until(() -> StaticDeclarations.IS_SWIPER_READY && app.meter_tunnel.isConnectionAlive, 60000));
            front.send("trip confirmationNumber=71502 fare=40.00 extras=6.00 tipApplicable=false paymentSurcharge=10");
            front.send("pay");
            assertTrue(host.until(() -> StaticDeclarations.fragmentInView.equals(TripPaymentFragment.TAG) && app.tripPaymentFragment.rlPaymentTypesLayout.isShown(), 30000));

            host.tap("btnSplitPayment");
            // The amount dialog opens at the balance: fare 40.00 plus extras 6.00.
            assertEquals("46.00", host.text("et_amount_to_charge"));
            // "2000" is charged as 20.00, with the digits entering as cents.
            host.type("et_amount_to_charge", "2000");
            host.tap("charge_amount_btn_ok_dialog");
            assertTrue(host.until(() -> !front.lines("\"MessageType\":3004").isEmpty(), 60000));
            String paid = front.lines("\"MessageType\":3004").get(0);
            // paymentSurcharge=10 acts as 10 percent here. 20.00 plus a 2.00 surcharge gives
            // amountPaid 22, while owedAmount 26 is 46.00 less only the 20.00, so the surcharge
            // does not reduce the amount due.
            assertTrue(paid, paid.contains("\"isCardPayment\":true,\"isPaymentComplete\":false,\"amountPaid\":22,\"owedAmount\":26,"));
            assertTrue(paid, paid.contains("\"cardNumber\":\"411111******1111\"") && paid.contains("\"resultCode\":\"Success\""));
            assertEquals(26.0, StaticDeclarations.DUE_AMOUNT, 0);

            assertTrue(host.until(() -> host.top() instanceof CaptureSignature, 15000));
            host.tap("btnDoneSignature");
            assertTrue(host.until(() -> host.top() == app && app.tripPaymentFragment.rlPaymentTypesLayout.isShown(), 15000));
            assertEquals("$26.00", host.text("tvTotalVal2"));

            host.tap("btnSplitPayment");
            host.type("et_amount_to_charge", "1000");
            host.tap("charge_amount_btn_ok_dialog");
            assertTrue(host.until(() -> front.lines("\"MessageType\":3004").size() == 2, 60000));
            paid = front.lines("\"MessageType\":3004").get(1);
            // 10.00 plus a 1.00 surcharge gives amountPaid 11, and the amount owed drops from 26
            // to 16.
            assertTrue(paid, paid.contains("\"isPaymentComplete\":false,\"amountPaid\":11,\"owedAmount\":16,"));
            assertTrue(host.until(() -> host.top() instanceof CaptureSignature, 15000));
            host.tap("btnDoneSignature");
            assertTrue(host.until(() -> host.top() == app && app.tripPaymentFragment.rlPaymentTypesLayout.isShown(), 15000));
            assertEquals("$16.00", host.text("tvTotalVal2"));
            host.tap("llCashButtonLayout");
            assertTrue(host.until(() -> front.lines("\"MessageType\":3004").size() == 3, 15000));
            // Cash completes the payment with amountPaid 0, leaving the 16 still owed to be paid
            // to the driver.
            assertTrue(front.lines("\"MessageType\":3004").get(2).contains("\"isPaymentComplete\":true,\"amountPaid\":0,\"owedAmount\":16,"));
        } finally {
            back.stop();
            front.stop();
        }
    }
}
