/*
 * Runs a credit sale on the TriPOS reader wrapper and sends its result to the trip payment screen
 * of the running MainActivity, in the same argument order the Square path uses.
 */
package ralleren.bsd.backseat.classes;

import android.content.Context;
import android.widget.Toast;

import java.math.BigDecimal;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticFunctions;
import readers.TriPosReaderStandIn;

/**
 * Card payments on the TriPOS reader. The result goes to tripPaymentFragment.swiperResponse with
 * the amount in currency units; 0 is approved, 4940 declined.
 */
public class TriPosReader {
    private final TriPosReaderStandIn triPosReader;

    public TriPosReader(Context context) {
        triPosReader = new TriPosReaderStandIn(context);
    }

    /**
     * amount and tip are decimal strings; amount already includes the tip.
     */
    public void creditSale(String confirmation, String serviceID, String driverID, String vehicleNo, String amount, String tip) {
        try {
            // new BigDecimal throws on a null or non-numeric string such as "12,50". The outer
            // catch then logs the error and shows a toast, so no sale starts and swiperResponse is
            // never called.
            triPosReader.creditSale(new BigDecimal(amount), new BigDecimal(tip), confirmation, serviceID, driverID, vehicleNo, result -> {
                try {
                    // This path has no client transaction id, so an empty string is passed.
                    // toPlainString writes the amount without exponent notation.
                    MainActivity.getInstance().tripPaymentFragment.swiperResponse(result.approved ? 0 : 4940, result.transactionId, "", result.entryMode, result.accountNumber, result.approvalNumber, result.cardLogo, result.expirationDate, result.approvedAmount.toPlainString(), result.statusMessage, result.approved ? "Approved" : "Declined", result.toString(), "triPos");
                } catch (Exception e) {
                    String cause = "[Exception in TriPosReader:creditSale:result] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("TriPosReader", cause + "\n");
                }
            });
        } catch (Exception e) {
            // Logged and shown as a long toast, unlike failures in the callback, which are only
            // logged.
            String cause = "[Exception in TriPosReader:creditSale] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("TriPosReader", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }
}
