// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.request;

import com.ingenico.mpos.sdk.data.Amount;
import com.ingenico.mpos.sdk.data.Product;

import java.util.List;

/**
 * Captures an earlier authorisation, named by its transaction id, for the given amount. No card is
 * read.
 */
public class CreditAuthCompleteTransactionRequest {
    private final String originalTransactionId;
    private final Amount amount;
    private final List<Product> products;
    private final String clerkId;
    private final String longitude;
    private final String latitude;
    private final String transactionGroupId;
    private final String customReference;

    public CreditAuthCompleteTransactionRequest(String originalTransactionId, Amount amount, List<Product> products, String clerkId, String longitude, String latitude, String transactionGroupId, String customReference) {
        this.originalTransactionId = originalTransactionId;
        this.amount = amount;
        this.products = products;
        this.clerkId = clerkId;
        this.longitude = longitude;
        this.latitude = latitude;
        this.transactionGroupId = transactionGroupId;
        this.customReference = customReference;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
    }

    public Amount getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "AuthComplete of " + originalTransactionId + " " + amount + " " + products + " clerk " + clerkId + " at " + latitude + "," + longitude + " group " + transactionGroupId + " reference " + customReference;
    }
}
