// Stand-in for the TriPOS card reader service: runs a credit sale on the simulated card of readers.ReaderSettings
// (approved up to the card limit, declined over it) and answers on the main looper. Amounts in currency units.
// Used only by the app's wrapper ralleren.bsd.backseat.classes.TriPosReader.
package readers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TriPosReaderStandIn {
    public interface SaleListener {
        void onSaleResult(SaleResult result);
    }

    public static final class SaleResult {
        public final boolean approved;
        public final String transactionId;
        public final String entryMode;
        public final String accountNumber;
        public final String cardLogo;
        public final String expirationDate;
        public final String approvalNumber;
        public final BigDecimal approvedAmount;
        public final BigDecimal tipAmount;
        public final String referenceNumber;
        public final String ticketNumber;
        public final String clerkNumber;
        public final String laneNumber;
        public final String statusMessage;

        SaleResult(boolean approved, String transactionId, ReaderSettings card, String approvalNumber, BigDecimal approvedAmount, BigDecimal tipAmount, String referenceNumber, String ticketNumber, String clerkNumber, String laneNumber, String statusMessage) {
            this.approved = approved;
            this.transactionId = transactionId;
            this.entryMode = card.entryMode;
            this.accountNumber = card.redactedNumber();
            this.cardLogo = card.cardType;
            this.expirationDate = card.cardExpiry;
            this.approvalNumber = approvalNumber;
            this.approvedAmount = approvedAmount;
            this.tipAmount = tipAmount;
            this.referenceNumber = referenceNumber;
            this.ticketNumber = ticketNumber;
            this.clerkNumber = clerkNumber;
            this.laneNumber = laneNumber;
            this.statusMessage = statusMessage;
        }

        @Override
        public String toString() {
            return "TriPOS sale " + (approved ? "approved" : "declined") + ": " + statusMessage + " " + cardLogo + " " + accountNumber + " exp " + expirationDate
                    + " via " + entryMode + ", approved " + approvedAmount.toPlainString() + " (tip " + tipAmount.toPlainString() + "), approval " + approvalNumber
                    + ", transaction " + transactionId + ", reference " + referenceNumber + ", ticket " + ticketNumber + ", clerk " + clerkNumber + ", lane " + laneNumber;
        }
    }

    private final Handler handler;

    public TriPosReaderStandIn(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * The transaction amount includes the tip. The card is presented about 3 s later; the result
     * then arrives on the main looper.
     */
    public void creditSale(BigDecimal transactionAmount, BigDecimal tipAmount, String referenceNumber, String ticketNumber, String clerkNumber, String laneNumber, SaleListener listener) {
        ReaderSettings card = ReaderSettings.load();
        BigDecimal amount = transactionAmount.setScale(2, RoundingMode.HALF_UP);
        BigDecimal tip = tipAmount.setScale(2, RoundingMode.HALF_UP);
        handler.postDelayed(() -> {
            // Approval here is settled locally by the simulated card's limit check on the amount
            // in cents (12.34 becomes 1234 after the two-place rounding), rather than by a payment
            // processor as in the real triPOS service; the tip is not checked separately.
            boolean approved = card.approves(amount.movePointRight(2).longValueExact());
            String transactionId = "TP" + System.currentTimeMillis();
            SaleResult result = new SaleResult(approved, transactionId, card, approved ? card.authCode(transactionId) : "",
                    approved ? amount : BigDecimal.ZERO.setScale(2), tip, referenceNumber, ticketNumber, clerkNumber, laneNumber,
                    approved ? "Approved" : "Declined: amount over the card limit");
            Log.i("TriPosReaderStandIn", result.toString());
            listener.onSaleResult(result);
        }, 3000);
    }
}
