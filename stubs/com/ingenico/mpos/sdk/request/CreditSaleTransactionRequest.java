// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.request;

import com.ingenico.mpos.sdk.data.Amount;
import com.ingenico.mpos.sdk.data.Product;

import java.util.List;

/**
 * A card sale read on the reader.
 */
public class CreditSaleTransactionRequest {
    private final Amount amount;
    private final List<Product> products;
    private final String clerkId;
    private final String longitude;
    private final String latitude;
    private final String transactionGroupId;

    public CreditSaleTransactionRequest(Amount amount, List<Product> products, String clerkId, String longitude, String latitude, String transactionGroupId) {
        this.amount = amount;
        this.products = products;
        this.clerkId = clerkId;
        this.longitude = longitude;
        this.latitude = latitude;
        this.transactionGroupId = transactionGroupId;
    }

    public Amount getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "Sale " + amount + " " + products + " clerk " + clerkId + " at " + latitude + "," + longitude + " group " + transactionGroupId;
    }
}
