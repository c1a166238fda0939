package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.TripPaymentFragment;

/**
 * Tip, cash, voucher and the tip / split keypad rules, through the front-seat stand-in.
 * Each method plays its own trip (its own confirmation number), so the trip state of another method is not reused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TipAndCashTest {

    private final BackseatHost host = new BackseatHost();
    private BackseatHost.StandIn back, front;
    private MainActivity app;

    /** Starts the stand-ins and the app, sends the trip and the payment request; the payment screen is shown. */
    private void pay(String trip) throws Exception {
        back = new BackseatHost.StandIn("stubs/BackOfficeServer.java");
        front = new BackseatHost.StandIn("stubs/FrontSeat.java");
        app = host.start(back.port, front.port, new HashMap<>());
        assertTrue(host.until(() -> app.meter_tunnel != null && app.meter_tunnel.isConnectionAlive, 30000));
        String number = trip.replaceAll(".*confirmationNumber=(\\S+).*", "$1");
        front.send("trip " + trip);
        assertTrue(host.until(() -> StaticDeclarations.tripData != null && number.equals(StaticDeclarations.tripData.getConfirmationNumber()), 20000));
        front.send("pay");
        assertTrue(host.until(() -> StaticDeclarations.fragmentInView.equals(TripPaymentFragment.TAG) && app.tripPaymentFragment.isResumed(), 20000));
        host.run(300);
    }

    private boolean sent(String json) {
        return host.until(() -> !front.lines("<- " + json).isEmpty(), 15000);
    }

    private boolean shown(String id) {
        try {
            return host.find(id).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void keys(String... ids) {
        for (String id : ids) host.tap(id);
    }

    private String lastCustomToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToast)).getText().toString();
    }

    @After
    public void stop() {
        StaticDeclarations.CalculateTipByFareOnly = false;
        if (back != null) back.stop();
        if (front != null) front.stop();
    }

    // The preset tiles are worked out from the fare, a tapped tile's tip reaches the front seat.
    @Test
    public void presetTipReachesFrontSeat() throws Exception {
        pay("confirmationNumber=71201 fare=12.50 extras=2.00");
        assertEquals("$2.17", host.text("tvBtnTip1"));
        assertEquals("$2.90", host.text("tvBtnTip2"));
        assertEquals("$3.62", host.text("tvBtnTip3"));
        host.tap("llbtnTip2");
        assertTrue(sent("{\"tip\":\"2.90\",\"MessageType\":3001}"));
        assertTrue(shown("rlPaymentTypesLayout"));
        assertEquals("$17.40", host.text("tvTotalVal2"));
        assertEquals("20%", StaticDeclarations.tripData.getTipState());
    }

    // Rule: the presets are taken of the fare less discount (CalculateTipByFareOnly) or of the total without tip.
    @Test
    public void presetsFollowCalculateTipByFareOnly() throws Exception {
        pay("confirmationNumber=71202 fare=20.00 extras=5.00 discount=2.00");
        assertEquals("$3.45", host.text("tvBtnTip1"));
        assertEquals("$5.75", host.text("tvBtnTip3"));
        StaticDeclarations.CalculateTipByFareOnly = true;
        app.tripdetailFragment.updateTripDetail();
        host.run(200);
        assertEquals("$2.70", host.text("tvBtnTip1"));
        assertEquals("$4.50", host.text("tvBtnTip3"));
        host.tap("llBtnTip3");
        assertTrue(sent("{\"tip\":\"4.50\",\"MessageType\":3001}"));
    }

    // Rules: digits typed on the tip keypad shift in as cents; a tip over the maximum (percent of the fare or of the
    // total without tip, or an amount) is refused with the maximum shown, nothing sent and the tip left as it was;
    // one within it is sent and the dialog closes.
    @Test
    public void tipKeypadAndMaximumTip() throws Exception {
        pay("confirmationNumber=71203 fare=40.00 maxTip=25 maxTipInPercentage=true");
        host.tap("rlBtnTipOther");
        assertEquals("$0.00", host.text("etTipDialogVal"));
        assertEquals("Skip", host.text("btnEnter"));
        host.tap("btn1");
        assertEquals("$0.01", host.text("etTipDialogVal"));
        keys("btn2", "btnZero", "btnZero");
        assertEquals("$12.00", host.text("etTipDialogVal"));
        assertEquals("Done", host.text("btnEnter"));
        host.tap("btnClear");
        assertEquals("$1.20", host.text("etTipDialogVal"));
        host.tap("btnZero");

        host.tap("btnEnter");
        assertTrue(lastCustomToast(), lastCustomToast().endsWith("$10.00"));
        assertTrue(app.tripPaymentFragment.tipDialog.isShowing());
        assertEquals(0.0, StaticDeclarations.TIP, 0);

        StaticDeclarations.CalculateTipByFareOnly = true;
        host.tap("btnEnter");
        assertTrue(lastCustomToast().endsWith("$10.00"));
        assertTrue(app.tripPaymentFragment.tipDialog.isShowing());
        StaticDeclarations.CalculateTipByFareOnly = false;

        StaticDeclarations.tripData.setMaxTipInPercentage(false);
        StaticDeclarations.tripData.setMaxTip(5);
        keys("btnClear", "btnClear", "btnClear", "btnClear", "btn5", "btnZero", "btn1");
        assertEquals("$5.01", host.text("etTipDialogVal"));
        host.tap("btnEnter");
        assertTrue(lastCustomToast().endsWith("$5.00"));
        host.run(500);
        assertTrue(front.lines("\"MessageType\":3001").isEmpty());

        host.tap("btnClear");
        host.tap("btnZero");
        host.tap("btnEnter");
        assertTrue(sent("{\"tip\":\"5.00\",\"MessageType\":3001}"));
        assertEquals(null, app.tripPaymentFragment.tipDialog);
        assertEquals("Other", StaticDeclarations.tripData.getTipState());
        assertEquals("$45.00", host.text("tvTotalVal2"));
    }

    // Rule: no tip — after a preset, Skip on the keypad cleared to zero sends a tip of 0.00, clears the tip state and
    // goes on to payment; the tip stays cleared, also on a trip whose total comes without a metered fare and when the
    // screen comes back.
    @Test
    public void noTip() throws Exception {
        pay("confirmationNumber=71204 fare=0 total=12.50");
        host.tap("llbtnTip2");
        assertTrue(sent("{\"tip\":\"2.50\",\"MessageType\":3001}"));
        host.activities.get(0).pause().resume();
        host.tap("rlBtnTipOther");
        keys("btnClear", "btnClear", "btnClear");
        assertEquals("$0.00", host.text("etTipDialogVal"));
        host.tap("btnEnter");
        assertTrue(sent("{\"tip\":\"0.00\",\"MessageType\":3001}"));
        assertEquals("", StaticDeclarations.tripData.getTipState());
        assertEquals(0.0, StaticDeclarations.TIP, 0);
        assertTrue(shown("rlPaymentTypesLayout"));
        assertEquals("$12.50", host.text("tvTotalVal2"));
        host.activities.get(0).pause().resume();
        assertEquals(0.0, StaticDeclarations.TIP, 0);
    }

    // Cash — the front seat gets the payment method and a completed cash payment of the balance; the
    // screen asks for cash, Done returns to the payment choice.
    @Test
    public void cashPayment() throws Exception {
        pay("confirmationNumber=71301 fare=12.50 extras=1.50 tipApplicable=false");
        host.tap("llCashButtonLayout");
        assertTrue(sent("{\"paymentMethod\":\"Cash\",\"MessageType\":3002}"));
        assertTrue(sent("{\"isCardPayment\":false,\"isPaymentComplete\":true,\"amountPaid\":0,\"owedAmount\":14,"));
        assertTrue(front.lines("<- ").stream().anyMatch(l -> l.contains("\"cardType\":\"Cash\"") && l.contains("\"MessageType\":3004")));
        assertEquals("$14.00", host.text("tvTotalVal1"));
        assertEquals("Please pay your driver in cash", host.text("tvCashTitle"));
        host.tap("btnDone2");
        assertTrue(shown("rlPaymentTypesLayout"));
        assertFalse(shown("rlCashLayout"));
    }

    // A voucher trip offers no payment, tells the front seat "Voucher" and asks for the voucher; a method
    // ending in "R-V" is not a voucher.
    @Test
    public void voucherTrip() throws Exception {
        pay("confirmationNumber=71701 fare=18.00 tipApplicable=false paymentMethod=ACME-V");
        assertTrue(sent("{\"paymentMethod\":\"Voucher\",\"MessageType\":3002}"));
        assertEquals("Please hand the voucher to your driver", host.text("tvVoucher"));
        assertFalse(shown("rlPaymentTypesLayout"));
        assertFalse(shown("rlTipLayout"));

        front.send("end");
        assertTrue(host.until(() -> !app.tripPaymentFragment.isAdded(), 15000));
        front.send("trip confirmationNumber=71702 fare=18.00 tipApplicable=false paymentMethod=ACME-R-V");
        front.send("pay");
        assertTrue(host.until(() -> "71702".equals(StaticDeclarations.tripData.getConfirmationNumber()) && shown("rlPaymentTypesLayout"), 20000));
        assertFalse(shown("tvVoucher"));
    }

    // Rule: the split amount field shifts typed digits in as cents, refills an emptied field with 0.00, and an
    // amount over the balance is refused and not charged.
    @Test
    public void splitKeypadCentsAndLimit() throws Exception {
        pay("confirmationNumber=71501 fare=30.00 tipApplicable=false");
        host.tap("btnSplitPayment");
        EditText field = (EditText) host.find("et_amount_to_charge");
        assertEquals("30.00", field.getText().toString());
        field.append("5");
        assertEquals("300.05", field.getText().toString());
        field.setText("");
        assertEquals("0.00", field.getText().toString());
        for (String digit : new String[]{"3", "5", "0", "0"}) field.append(digit);
        assertEquals("35.00", field.getText().toString());
        host.tap("charge_amount_btn_ok_dialog");
        assertEquals("You cannot charge more than the amount due", lastCustomToast());
        assertEquals(0.0, StaticDeclarations.AMOUNT_TO_CHARGE, 0);
        assertFalse(app.tripPaymentFragment.postSplitPaymentDialog.isShowing());
        assertTrue(shown("rlPaymentTypesLayout"));
        assertEquals(View.GONE, app.swipeOverlay.getVisibility());
    }
}
