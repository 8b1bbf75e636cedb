/*
 * Stand-in for Google Play's billing service (a host service that isn't here): the AIDL v3
 * IInAppBillingService that anjlab iab v3 1.0.44 binds to, connected to Robolectric's bind of the
 * Play billing intent by connect(Application). It lists the products AboPage and SpendenPage ask
 * for, with prices from its own table, and answers unpaid: nothing is owned, and every purchase or
 * subscription ends as cancelled by the user. No licence key is made; the library's signature
 * check stays in force.
 */
package de.dormelio.nichtraucher.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_NOT_OWNED = 8;

    /** productId, type ("subs" or "inapp"), price in micros of EUR, title. */
    static final Object[][] PRODUCTS = {
            {"adfree", "subs", 1_990_000L, "Werbefrei (Nichtraucher)"},
            {"spende_2", "inapp", 2_000_000L, "Spende 2 € (Nichtraucher)"},
            {"spende_3", "inapp", 3_000_000L, "Spende 3 € (Nichtraucher)"},
            {"spende_4", "inapp", 4_000_000L, "Spende 4 € (Nichtraucher)"},
            {"spende_5", "inapp", 5_000_000L, "Spende 5 € (Nichtraucher)"},
            {"spende_6", "inapp", 6_000_000L, "Spende 6 € (Nichtraucher)"},
            {"premium_1", "inapp", 4_990_000L, "Premium (Nichtraucher)"},
    };

    /** Answers the library's bind of the Play billing intent with a new stand-in, and lets it be resolved. */
    public static PlayBillingStandIn connect(Application app) {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        PlayBillingStandIn service = new PlayBillingStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(billing, info);
        return service;
    }

    private static boolean knownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return knownType(type) ? RESULT_OK : 3;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            for (Object[] p : PRODUCTS) {
                if (!p[0].equals(id) || !p[1].equals(type)) continue;
                long micros = (Long) p[2];
                details.add("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\""
                        + String.format(Locale.GERMANY, "%.2f €", micros / 1e6) + "\",\"price_amount_micros\":" + micros
                        + ",\"price_currency_code\":\"EUR\",\"title\":\"" + p[3] + "\",\"description\":\"" + p[3] + "\""
                        + ("subs".equals(type) ? ",\"subscriptionPeriod\":\"P1M\"" : "") + "}");
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    /** Unpaid: nothing is owned. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return b;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Every token is refused as not owned in this stub, unlike Play, which consumes an owned
        // purchase and answers 0.
        return RESULT_ITEM_NOT_OWNED;
    }

    /** Every purchase ends as cancelled by the user. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        // Gives the cancel code at once and no BUY_INTENT, unlike Play, which answers 0 with a
        // BUY_INTENT PendingIntent for a product it sells.
        b.putInt("RESPONSE_CODE", known(sku, type) ? RESULT_USER_CANCELED : RESULT_ITEM_UNAVAILABLE);
        return b;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    private static boolean known(String sku, String type) {
        for (Object[] p : PRODUCTS) if (p[0].equals(sku) && p[1].equals(type)) return true;
        return false;
    }
}
