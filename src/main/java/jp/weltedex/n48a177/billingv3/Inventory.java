/*
 * List of purchases that only code in this package can fill; getAllPurchases returns a copy, so
 * changes made by callers don't reach the stored list.
 */
package jp.weltedex.n48a177.billingv3;

import java.util.ArrayList;
import java.util.List;

/**
 * ストアで所有している購入の一覧
 */
public class Inventory {

    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
