// Stand-in for the Ingenico mPOS SDK (com.ingenico.mpos.sdk): only what the app calls; the simulated reader and gateway live in Ingenico.java.
package com.ingenico.mpos.sdk.data;

/**
 * A line item sent with a transaction; price in cents.
 */
public class Product {
    private final String name;
    private final Integer price;
    private final String description;
    private final String imageUrl;
    private final int quantity;

    public Product(String name, Integer price, String description, String imageUrl, int quantity) {
        this.name = name;
        this.price = price;
        this.description = description;
        this.imageUrl = imageUrl;
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return quantity + " x " + name + " (" + description + ") " + price + (imageUrl.isEmpty() ? "" : " " + imageUrl);
    }
}
