package talbevan.com.smartdashcam.purchase;

import android.content.Context;

import billing.BillingStandIn;

public class PurchaseUtils {
    public static final String SKU_FULL_VERSION = "full_version";

    /**
     * True when the store says the full version is owned.
     */
    public static boolean get_purchase_status(Context context) {
        return BillingStandIn.isPurchased(context, SKU_FULL_VERSION);
    }
}
