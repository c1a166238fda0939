/*
 * Starts a checkout on the Square reader wrapper and sends its result to the trip payment screen
 * of the running MainActivity. Each instance creates its reader object once, from the given
 * context. Each payment call passes a description and a callback, and the callback maps the
 * reader's result fields onto the arguments of swiperResponse.
 */
package ralleren.bsd.backseat.classes;

import android.content.Context;
import android.widget.Toast;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticFunctions;
import readers.SquareReaderStandIn;

/**
 * Card payments on the Square reader (SDSwiperType "Square"). The result goes to
 * tripPaymentFragment.swiperResponse with amounts in cents; 0 is approved, 4940 declined.
 */
public class SquareReader {
    private final SquareReaderStandIn squareReader;

    public SquareReader(Context context) {
        squareReader = new SquareReaderStandIn(context);
    }

    /**
     * amount already includes the tip; tip is the part of it the passenger added.
     */
    public void performPaymentViaSquare(long amount, long tip, String confirmationNumber, String companyName, String personName) {
        try {
            // The description joins the trip details. For example, company "ABC", number "123" and
            // name "Ann" give "ABC trip 123 - Ann".
            squareReader.startCheckout(amount, tip, companyName + " trip " + confirmationNumber + " - " + personName, result -> {
                try {
                    MainActivity.getInstance().tripPaymentFragment.swiperResponse(result.approved ? 0 : 4940, result.transactionId, result.clientTransactionId, result.entryMode, result.cardNumber, result.authorizationCode, result.cardBrand, result.cardExpiry, String.valueOf(result.amountCents), result.message, result.approved ? "Approved" : "Declined", result.toString(), "Square");
                } catch (Exception e) {
                    // A failure inside the callback is only logged: no toast is shown and
                    // swiperResponse is not called again.
                    String cause = "[Exception in SquareReader:performPaymentViaSquare:result] \n[" + e.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("SquareReader", cause + "\n");
                }
            });
        } catch (Exception e) {
            // A failure while starting the checkout is logged and is also shown as a long toast.
            String cause = "[Exception in SquareReader:performPaymentViaSquare] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("SquareReader", cause + "\n");
            StaticFunctions.showToast(cause, Toast.LENGTH_LONG);
        }
    }
}
