// Stand-in for the Square reader SDK: checks out an amount on the simulated card of readers.ReaderSettings
// (approved up to the card limit, declined over it) and answers on the main looper. Used only by the app's
// wrapper ralleren.bsd.backseat.classes.SquareReader.
package readers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

public class SquareReaderStandIn {
    public interface CheckoutCallback {
        void onCheckoutResult(CheckoutResult result);
    }

    /**
     * Amounts in cents; the tip is the part of the amount the customer added.
     */
    public static final class CheckoutResult {
        public final boolean approved;
        public final String transactionId;
        public final String clientTransactionId;
        public final String entryMode;
        public final String cardNumber;
        public final String cardBrand;
        public final String cardExpiry;
        public final String authorizationCode;
        public final long amountCents;
        public final long tipCents;
        public final String note;
        public final String message;

        CheckoutResult(boolean approved, String transactionId, String clientTransactionId, ReaderSettings card, String authorizationCode, long amountCents, long tipCents, String note, String message) {
            this.approved = approved;
            this.transactionId = transactionId;
            this.clientTransactionId = clientTransactionId;
            this.entryMode = card.entryMode;
            this.cardNumber = card.redactedNumber();
            this.cardBrand = card.cardType;
            this.cardExpiry = card.cardExpiry;
            this.authorizationCode = authorizationCode;
            this.amountCents = amountCents;
            this.tipCents = tipCents;
            this.note = note;
            this.message = message;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "Square checkout %s: %s %s %s exp %s via %s, amount %d (tip %d) cents, auth %s, transaction %s / %s, note '%s'",
                    approved ? "approved" : "declined", message, cardBrand, cardNumber, cardExpiry, entryMode, amountCents, tipCents, authorizationCode, transactionId, clientTransactionId, note);
        }
    }

    private final Handler handler;

    public SquareReaderStandIn(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * The card is presented about 2.5 s later; the result then arrives on the main looper.
     */
    public void startCheckout(long amountCents, long tipCents, String note, CheckoutCallback callback) {
        ReaderSettings card = ReaderSettings.load();
        String clientTransactionId = UUID.randomUUID().toString();
        handler.postDelayed(() -> {
            boolean approved = card.approves(amountCents);
            String transactionId = "SQ" + System.currentTimeMillis();
            CheckoutResult result = new CheckoutResult(approved, transactionId, clientTransactionId, card,
                    approved ? card.authCode(transactionId) : "", approved ? amountCents : 0, tipCents, note,
                    approved ? "Approved" : "Card declined: amount over the card limit");
            Log.i("SquareReaderStandIn", result.toString());
            callback.onCheckoutResult(result);
        }, 2500);
    }
}
