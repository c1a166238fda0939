/*
 * Checks one approved Ingenico sale from end to end and, separately, the IngenicoSdk text lookups.
 * The sale test follows the amount from the tapped card option through the reader log, the swipe
 * screen's progress text and signature capture, then to the completion message at the front side
 * and the SALE record at the back office. It ends by confirming that no 3013 line was sent.
 */
package ralleren.bsd.backseat.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import ralleren.bsd.backseat.IngenicoSdk;
import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.common.StaticDeclarations;

/** A card sale on the Ingenico reader. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends CardFlow {

    @Test
    public void cardSaleIsToldRecordedAndSigned() throws Exception {
        start(Map.of());
        tripAndTip("fare=12.50");
        host.tap("llCreditCardLayout");
        assertTrue(seen(front, 10000, "\"paymentMethod\":\"Credit\"", "3002"));
        // The sale asks the reader for the total, the tip in the discount amount and no discount percentage.
        assertTrue(host.until(() -> ShadowLog.getLogsForTag("IngenicoStandIn").stream().anyMatch(l -> l.msg.startsWith("Sale USD total 1500 ") && l.msg.contains(" 250 / 0%)")), 20000));
        assertTrue(host.until(() -> shown("tvSwipeTitle") && host.describe().contains("Getting Payment Authorization"), 30000));
        assertTrue(host.until(() -> host.top() instanceof CaptureSignature, 30000));
        // amountPaid 15 with owedAmount 0 means the whole total was paid. The back-office record
        // masks the card number apart from its first six and last four digits.
        assertTrue(seen(front, 10000, "\"MessageType\":3004", "\"isPaymentComplete\":true", "\"amountPaid\":15,", "\"owedAmount\":0,", "\"cardType\":\"VISA\""));
        assertTrue(seen(back, 10000, "SavePIMPaymentRecord", "Amount=15.00", "Reader=Ingenico", "TransactionType=SALE", "Tip=2.50", "CardNumber=411111******1111"));
        assertEquals(15.0, StaticDeclarations.PAID_AMOUNT, 0.001);
        // An approved sale is answered with 3004 only, and zero 3013 lines shows that no failure
        // answer was sent.
        assertEquals(0, count(front, "3013"));
    }

    @Test
    public void responseCodeAndProgressTexts() {
        // The lookups run on a bare instance, with no app started.
        IngenicoSdk sdk = new IngenicoSdk();
        assertEquals("Success", sdk.getResponseCodeString("0"));
        assertEquals("Transaction Declined", sdk.getResponseCodeString("4940"));
        assertEquals("Payment Device Timeouts", sdk.getResponseCodeString("6002"));
        // unknown codes and other text come back as given; a decimal is not a whole code
        assertEquals("1024", sdk.getResponseCodeString("1024"));
        assertEquals("APPROVED", sdk.getResponseCodeString("APPROVED"));
        // "12.5" is not a whole number, so it gives "Unknown Error" rather than being echoed back
        // the way "1024" and "APPROVED" are.
        assertEquals("Unknown Error", sdk.getResponseCodeString("12.5"));
        assertNull(sdk.getResponseCodeString(null));
        assertEquals("Card Inserted", sdk.getProgressMessage(1001));
        assertEquals("Getting Payment Authorization", sdk.getProgressMessage(1402));
        // A progress code with no text of its own falls back to "Progress Message:" followed by
        // the code.
        assertEquals("Progress Message:1014", sdk.getProgressMessage(1014));
    }
}
