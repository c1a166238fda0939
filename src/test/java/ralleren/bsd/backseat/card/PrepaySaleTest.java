package ralleren.bsd.backseat.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.common.StaticDeclarations;

/** The front seat asks for a prepay sale; the card is charged at once and the answer is 3013. */
@RunWith(RobolectricTestRunner.class)
public class PrepaySaleTest extends CardFlow {

    @Test
    public void prepaySaleIsChargedAndAnswered() throws Exception {
        start(Map.of());
        tripAndTip("fare=0 prePaySaleAmount=20.00"); // the tip choice opens the card sale by itself
        assertTrue(host.until(() -> host.top() instanceof CaptureSignature, 60000));
        assertTrue(seen(front, 10000, "\"MessageType\":3013", "\"isSuccess\":true", "\"responseMessage\":\"Success\"", "\"paidAmount\":24,", "\"cardType\":\"VISA\""));
        assertTrue(seen(back, 10000, "SavePIMPaymentRecord", "Amount=24.00", "TransactionType=SALE"));
        assertEquals("2", StaticDeclarations.tripData.getTripPayStatus());
        assertEquals(0, count(front, "3004"));
    }
}
