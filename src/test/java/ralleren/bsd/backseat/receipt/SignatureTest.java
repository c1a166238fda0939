package ralleren.bsd.backseat.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import ralleren.bsd.backseat.BackseatHost;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticDeclarations;

/**
 * A card payment on a trip that needs a signature opens the signature screen; Done opens the receipt. A trip
 * from the iCabbi bridge that needs a signature opens it first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SignatureTest {

    private BackseatHost.StandIn backOffice, frontSeat;

    @After
    public void stop() {
        AppConstants.ICABBI_ADDRESS = null;
        StaticDeclarations.icabbiData = null;
        if (backOffice != null) backOffice.stop();
        if (frontSeat != null) frontSeat.stop();
    }

    @Test
    public void cardPaymentAsksSignatureThenOpensReceipt() throws Exception {
        backOffice = new BackseatHost.StandIn("stubs/BackOfficeServer.java");
        frontSeat = new BackseatHost.StandIn("stubs/FrontSeat.java");
        BackseatHost host = new BackseatHost();
        host.start(backOffice.port, frontSeat.port, new HashMap<>());
        assertTrue(host.until(() -> StaticDeclarations.IS_SWIPER_READY, 240000));
        frontSeat.send("trip fare=12.50 signatureRequired=true");
        host.run(2000);
        frontSeat.send("pay");
        assertTrue(host.until(() -> "Select payment method".equals(StaticDeclarations.fragmentInView), 30000));
        host.tap("llBtnTip1");
        host.tap("llCreditCardLayout");
        assertTrue(host.until(() -> host.top() instanceof CaptureSignature, 60000));

        FrameLayout pad = (FrameLayout) host.find("flSignaturePad");
        View signature = pad.getChildAt(0);
        stroke(signature);
        host.tap("btnClearSignature");
        stroke(signature);
        host.tap("btnDoneSignature");
        assertTrue(host.until(() -> host.top() instanceof ReceiptActivity, 30000));
        assertEquals("$14.37", host.text("tvReceiptTotalVal"));
        assertTrue(CaptureSignature.captureSignatureActivity == null);
        String log = new String(Files.readAllBytes(new File(host.top().getFilesDir(), "Logs/SwiperTransactions.txt").toPath()));
        assertTrue(log, log.contains("Signature captured for " + StaticDeclarations.tripData.getConfirmationNumber()));
    }

    /** No front-seat address, the trip from the iCabbi bridge, partly paid: the balance is added to what was paid. */
    @Test
    public void signatureFirstTripAddsTheBalanceToThePaidAmount() throws Exception {
        backOffice = new BackseatHost.StandIn("stubs/BackOfficeServer.java");
        frontSeat = new BackseatHost.StandIn("stubs/FrontSeat.java");
        BackseatHost host = new BackseatHost();
        host.start(backOffice.port, frontSeat.port, Map.of("DimAddress", "", "IcabbiAddress", "127.0.0.1", "IcabbiPort", String.valueOf(frontSeat.port)));
        assertTrue(host.until(() -> !frontSeat.lines("backseat connected").isEmpty(), 30000));
        frontSeat.send("trip confirmationNumber=200001 fare=20.00 signatureRequired=true paidAmount=5");
        assertTrue(host.until(() -> StaticDeclarations.PAID_AMOUNT == 5, 20000));
        frontSeat.send("pay");
        assertTrue(host.until(() -> host.top() instanceof CaptureSignature, 30000));
        assertEquals(20.0, StaticDeclarations.PAID_AMOUNT, 0.001);
        host.tap("btnDoneSignature");
        assertTrue(host.until(() -> host.top() instanceof ReceiptActivity, 30000));
        host.finish();
    }

    private static void stroke(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 30, 0));
    }
}
