// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.data;

/**
 * Amounts of a transaction in cents. The gateway charges the total; the other parts are carried
 * as the request gives them.
 */
public class Amount {
    private final String currency;
    private final Integer subtotal;
    private final Integer total;
    private final Integer tax;
    private final Integer tip;
    private final String discountDescription;
    private final Integer discountAmount;
    private final Integer discountPercentage;

    public Amount(String currency, Integer subtotal, Integer total, Integer tax, Integer tip, String discountDescription, Integer discountAmount, Integer discountPercentage) {
        this.currency = currency;
        this.subtotal = subtotal;
        this.total = total;
        this.tax = tax;
        this.tip = tip;
        this.discountDescription = discountDescription;
        this.discountAmount = discountAmount;
        this.discountPercentage = discountPercentage;
    }

    public Amount(String currency, Integer subtotal, Integer total, Integer tax, Integer discountAmount, String discountDescription, Integer discountPercentage) {
        this(currency, subtotal, total, tax, 0, discountDescription, discountAmount, discountPercentage);
    }

    public Integer getSubtotal() {
        return subtotal;
    }

    public Integer getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return currency + " total " + total + " (subtotal " + subtotal + ", tax " + tax + ", tip " + tip + ", " + discountDescription + " " + discountAmount + " / " + discountPercentage + "%)";
    }
}
