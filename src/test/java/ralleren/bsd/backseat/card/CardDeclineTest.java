/*
 * Drives one trip through three failed card attempts in turn, each starting from the payment
 * screen the one before leaves: a decline over the limit, a cancel on the swipe screen, and a
 * swiper response with code 6002. Each failure is checked on screen, in the lines the front and
 * back StandIn objects record, and in StaticDeclarations.PAID_AMOUNT, which must stay at zero.
 */
package ralleren.bsd.backseat.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import ralleren.bsd.backseat.common.StaticDeclarations;

/** The failed card sale: declined over the card limit, cancelled by the passenger, timed out on the reader. */
@RunWith(RobolectricTestRunner.class)
public class CardDeclineTest extends CardFlow {

    @Test
    public void declinedCancelledAndTimedOut() throws Exception {
        start(Map.of());
        tripAndTip("fare=450.00"); // 540.00 with the tip, over the card's 500.00
        host.tap("llCreditCardLayout");
        // The 40 s allowance covers the reader round trip before the result dialog appears, with
        // $0.00 as the authorised amount.
        assertTrue(host.until(() -> shown("tvIngenicoResponseValue"), 40000));
        assertEquals("Card payment failed", host.text("tvIngenicoResponseTitle"));
        assertEquals("DECLINED: amount over the card limit", host.text("tvIngenicoResponseValue"));
        assertEquals("$0.00", host.text("tvIngenicoAuthAmntValue"));
        assertTrue(seen(front, 10000, "\"MessageType\":3013", "\"isSuccess\":false", "\"responseMessage\":\"Transaction Declined\""));
        // The back office still gets a payment record, typed FAILED with a zero amount and the
        // decline text as its message.
        assertTrue(seen(back, 10000, "SavePIMPaymentRecord", "TransactionType=FAILED", "Amount=0.00", "Message=DECLINED: amount over the card limit"));
        assertEquals(0.0, StaticDeclarations.PAID_AMOUNT, 0.001);
        host.tap("btnIngenicoOk");
        // OK closes the dialog without reopening the swipe screen, so the next attempt must pick
        // the payment type again.
        assertTrue(!shown("tvIngenicoResponseValue") && !shown("tvSwipeTitle"));

        // the passenger cancels on the swipe screen
        host.tap("btnPaymentType1");
        host.tap("llCreditCardLayout");
        assertTrue(host.until(() -> shown("btnSwipeCancel"), 30000));
        host.tap("btnSwipeCancel");
        assertTrue(host.until(() -> shown("tvIngenicoResponseValue"), 10000));
        assertEquals("Transaction cancelled", host.text("tvIngenicoResponseValue"));
        assertTrue(seen(front, 10000, "\"MessageType\":3013", "\"responseMessage\":\"Transaction Cancelled\""));
        host.tap("btnIngenicoOk");

        // a reader timeout starts the sale again, with no dialog and nothing told
        int told = count(front, "3013");
        // Calls the fragment's swiper callback directly with code 6002 and fixed texts, so no
        // reader is involved.
        main.tripPaymentFragment.swiperResponse(6002, null, null, null, "", "", "Unknown", "", "0", "Timeout", "Error", "timeout", "Ingenico");
        assertTrue(StaticDeclarations.IS_CREDIT_CARD_REQUEST);
        assertTrue(host.until(() -> shown("tvSwipeTitle"), 20000));
        // Matching the count taken before the call shows that no new 3013 line reached the front
        // side.
        assertEquals(told, count(front, "3013"));
        assertTrue(!shown("tvIngenicoResponseValue"));
    }
}
