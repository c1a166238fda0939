/*
 * Charges one surcharged sale on the reader selected by SDSwiperType "Moby5500", checking the
 * swipe screen, signature capture, the SALE record marked triPos at the back office and the
 * completion at the front side. The amounts are as in the Square flow: a 20.00 fare, a 4.00 tip
 * and a 3 % surcharge of 0.72, for 24.72 in total.
 */
package ralleren.bsd.backseat.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.common.StaticDeclarations;

/** The TriPOS reader, picked by a swiper type ending in 5500; amounts in currency units. */
@RunWith(RobolectricTestRunner.class)
public class TriPosReaderTest extends CardFlow {

    @Test
    public void triPosChargesWithSurcharge() throws Exception {
        start(Map.of("SDSwiperType", "Moby5500"));
        tripAndTip("fare=20.00 paymentSurcharge=3");
        host.tap("llCreditCardLayout");
        assertTrue(host.until(() -> shown("tvSwipeTitle"), 10000));
        assertTrue(host.until(() -> host.top() instanceof CaptureSignature, 20000));
        assertTrue(seen(back, 10000, "SavePIMPaymentRecord", "TransactionType=SALE", "Reader=triPos", "Amount=24.72", "Surcharge=0.72"));
        assertTrue(seen(front, 10000, "\"MessageType\":3004", "\"isPaymentComplete\":true", "\"amountPaid\":24.72,", "\"owedAmount\":0,"));
        assertEquals(24.72, StaticDeclarations.PAID_AMOUNT, 0.001);
        assertEquals(0.0, StaticDeclarations.DUE_AMOUNT, 0.001);
    }
}
