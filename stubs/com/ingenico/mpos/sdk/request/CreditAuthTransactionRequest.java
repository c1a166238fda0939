// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.request;

import com.ingenico.mpos.sdk.constants.UCIFormat;
import com.ingenico.mpos.sdk.data.Amount;
import com.ingenico.mpos.sdk.data.Product;

import java.util.List;

/**
 * A card authorisation read on the reader; completed later with
 * CreditAuthCompleteTransactionRequest.
 */
public class CreditAuthTransactionRequest {
    private final Amount amount;
    private final List<Product> products;
    private final String clerkId;
    private final String longitude;
    private final String latitude;
    private final String transactionGroupId;
    private final String transactionNotes;
    private final String merchantInvoiceId;
    private final boolean showNotesAndInvoiceOnReceipt;
    private final String customReference;
    private final String orderNumber;
    private final boolean isCardVerificationOnly;
    private final UCIFormat uciFormat;

    public CreditAuthTransactionRequest(Amount amount, List<Product> products, String clerkId, String longitude, String latitude, String transactionGroupId, String transactionNotes, String merchantInvoiceId, boolean showNotesAndInvoiceOnReceipt, String customReference, String orderNumber, boolean isCardVerificationOnly, UCIFormat uciFormat) {
        this.amount = amount;
        this.products = products;
        this.clerkId = clerkId;
        this.longitude = longitude;
        this.latitude = latitude;
        this.transactionGroupId = transactionGroupId;
        this.transactionNotes = transactionNotes;
        this.merchantInvoiceId = merchantInvoiceId;
        this.showNotesAndInvoiceOnReceipt = showNotesAndInvoiceOnReceipt;
        this.customReference = customReference;
        this.orderNumber = orderNumber;
        this.isCardVerificationOnly = isCardVerificationOnly;
        this.uciFormat = uciFormat;
    }

    public Amount getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "Auth " + amount + " " + products + " clerk " + clerkId + " at " + latitude + "," + longitude + " group " + transactionGroupId
                + " notes '" + transactionNotes + "' invoice '" + merchantInvoiceId + "' onReceipt " + showNotesAndInvoiceOnReceipt
                + " reference " + customReference + " order '" + orderNumber + "' verifyOnly " + isCardVerificationOnly + " uci " + uciFormat;
    }
}
