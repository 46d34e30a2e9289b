/*
 * Stand-in for the app store's billing service, which cannot be reached here. No store means
 * nothing can be bought: it answers unpaid. Only a test's own call to setPurchasedForTest makes a
 * product owned.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingStandIn {
    private static final Set<String> owned = new HashSet<>();

    public static boolean isPurchased(Context context, String productId) {
        return owned.contains(productId);
    }

    /**
     * The purchase flow: returns whether the product is owned once it ends.
     */
    public static boolean purchase(Activity activity, String productId) {
        return owned.contains(productId);
    }

    public static void setPurchasedForTest(String productId, boolean purchased) {
        if (purchased)
            owned.add(productId);
        else
            owned.remove(productId);
    }
}
