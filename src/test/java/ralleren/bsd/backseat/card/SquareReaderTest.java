/*
 * Runs the Square reader, selected through SDSwiperType, twice on one trip. The first run uses a
 * reader settings file whose card limit is cut to 10.00, so the sale is declined. The second run
 * goes back to the default settings and is charged in full with the surcharge. The decline is
 * checked on screen, at the front side and as a FAILED record, and the charge is checked as a SALE
 * record, as a completion and in the static amounts.
 */
package ralleren.bsd.backseat.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.common.StaticDeclarations;

/** The Square reader picked by SDSwiperType; amounts in cents with the surcharge. */
@RunWith(RobolectricTestRunner.class)
public class SquareReaderTest extends CardFlow {

    @Test
    public void squareDeclinesOverLimitThenChargesWithSurcharge() throws Exception {
        start(Map.of("SDSwiperType", "Square"));
        tripAndTip("fare=20.00 paymentSurcharge=3"); // 24.00 due, 24.72 by card

        // The lowered copy goes to a temp file, and its path is handed over through the
        // backseat.reader.settings system property.
        Path lowLimit = Files.createTempFile("reader", ".properties");
        Files.writeString(lowLimit, Files.readString(Path.of("stubs/reader.properties")).replace("card.limit=500.00", "card.limit=10.00"));
        System.setProperty("backseat.reader.settings", lowLimit.toString());
        host.tap("llCreditCardLayout");
        assertTrue(host.until(() -> shown("tvIngenicoResponseValue"), 20000));
        assertEquals("Card declined: amount over the card limit", host.text("tvIngenicoResponseValue"));
        assertTrue(seen(front, 10000, "\"MessageType\":3013", "\"isSuccess\":false", "\"responseMessage\":\"Card declined: amount over the card limit\""));
        assertTrue(seen(back, 10000, "SavePIMPaymentRecord", "TransactionType=FAILED", "Reader=Square"));
        host.tap("btnIngenicoOk");
        // Clearing the property before the second attempt restores the 500.00 limit from
        // stubs/reader.properties.
        System.clearProperty("backseat.reader.settings");

        host.tap("btnPaymentType1");
        host.tap("llCreditCardLayout");
        assertTrue(host.until(() -> host.top() instanceof CaptureSignature, 20000));
        // A 20.00 fare plus the 4.00 tip is 24.00. The 3 % surcharge adds 0.72, giving 24.72, and
        // Surcharge and Tip are recorded separately.
        assertTrue(seen(back, 10000, "SavePIMPaymentRecord", "TransactionType=SALE", "Reader=Square", "Amount=24.72", "Surcharge=0.72", "Tip=4.00"));
        assertTrue(seen(front, 10000, "\"MessageType\":3004", "\"isPaymentComplete\":true", "\"amountPaid\":24.72,", "\"owedAmount\":0,"));
        assertEquals(24.72, StaticDeclarations.PAID_AMOUNT, 0.001);
        // DUE_AMOUNT of 0 confirms that the surcharged total cleared everything owed.
        assertEquals(0.0, StaticDeclarations.DUE_AMOUNT, 0.001);
    }
}
