/*
 * Shows a subscription offer and carries out its purchase. onCreate checks for a user session,
 * shows a red spinner, hides the buy button and starts a BillingProcessor. When billing reports
 * that it is initialized, SkuLoadTask fetches the "adfree" subscription details in the background.
 * updatePriceDisplay then turns them into a price label and reveals the button, and a click on the
 * button starts the subscribe flow. When a purchase arrives, onProductPurchased checks its payload
 * and token, consumes it, broadcasts it, hands the details to the session and closes the page.
 */
package de.dormelio.nichtraucher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.anjlab.android.iab.v3.SkuDetails;

import de.dormelio.nichtraucher.tools.ClickListener;

public class AboPage extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private BillingProcessor billingClient;
    private List<SkuDetails> skuList;
    /**
     * Maps each product id to a JSON string of the form {"price": priceText}. It is rebuilt from
     * scratch on every updatePriceDisplay call.
     */
    private JSONObject premiumPrices;
    private Context appContext;
    private RelativeLayout rootLayout;
    private LinearLayout nothingToClickLayout;
    private ProgressBar progressBar;
    private Button premiumButton;
    private SkuLoadTask skuLoadTask;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abo_page);
        activity = this;

        // With no session the page redirects with CLEAR_TOP and returns before any view or billing
        // setup. billingClient stays null in that case, which the null check in onDestroy allows
        // for.
        if (MainActivity.userSession == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        appContext = getApplicationContext();
        View rootView = findViewById(android.R.id.content);

        nothingToClickLayout = findViewById(R.id.nothingToClick);
        rootLayout = findViewById(R.id.spendePageRoot);
        premiumButton = findViewById(R.id.buttonPremium);
        progressBar = findViewById(R.id.progressPremium);
        // The spinner stays visible and the button stays hidden until updatePriceDisplay has a
        // non-empty SKU list.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        premiumButton.setVisibility(View.GONE);
        // This empty listener consumes taps on the inner panel, so those taps never reach
        // rootLayout, whose listener closes the page.
        nothingToClickLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        rootLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        billingClient = new BillingProcessor(this, "YOUR_PLAY_LICENSE_KEY", this);
        // Initialization completes through the onBillingInitialized callback, and that callback is
        // what starts the SKU load.
        billingClient.initialize();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library gets the first chance at each result. Only the results it does not
        // handle go to super.
        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (billingClient != null) {
            billingClient.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("PremiumPage", "onResume");

    }


    @Override
    public void onBillingError(int errorCode, Throwable error) {
        String s = "onBillingError errorCode " + errorCode + " error " + error;
    }

    @Override
    public void onBillingInitialized() {
        // A new task is created on each initialization, because an AsyncTask instance can be
        // executed only once.
        skuLoadTask = new SkuLoadTask();
        skuLoadTask.execute();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        String detailsString = "onProductPurchased details " + details;
        String developerPayload = details.purchaseInfo.purchaseData.developerPayload;
        String inAppPurchaseData = details.purchaseInfo.responseData;
        String purchaseToken = "";

        // If responseData is not JSON or has no purchaseToken, purchaseToken stays empty and the
        // purchase is ignored by the check below.
        try {
            JSONObject json = new JSONObject(inAppPurchaseData);
            purchaseToken = json.get("purchaseToken").toString();
        } catch (JSONException ignored) {
        }

        String tokenString = "onProductPurchased purchaseToken " + purchaseToken;

        // Ignore purchases whose payload does not belong to the ad-free subscription
        if (!developerPayload.contains("adfree_true")
                || purchaseToken.isEmpty()
        ) {
            return;
        }
        // The purchase is consumed only after both the payload check and the token check have
        // passed.
        billingClient.consumePurchase(productId);


        // The broadcast goes to receivers registered for the MAIN action. Its functionName is
        // "adfree", and it carries the payload and the order id.
        Intent broadcastIntent = new Intent("android.intent.action.MAIN");
        broadcastIntent.putExtra("functionName", "adfree");
        broadcastIntent.putExtra("developerPayload", details.purchaseInfo.purchaseData.developerPayload);
        broadcastIntent.putExtra("orderId", details.purchaseInfo.purchaseData.orderId);
        appContext.sendBroadcast(broadcastIntent);

        // This intent is never set as the activity result. It goes straight to the session's
        // handlePurchase and carries the token and the auto-renew flag along with the order data.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("developerPayload", details.purchaseInfo.purchaseData.developerPayload);
        returnIntent.putExtra("orderId", details.purchaseInfo.purchaseData.orderId);
        returnIntent.putExtra("token", purchaseToken);
        returnIntent.putExtra("autoRenewing", details.purchaseInfo.purchaseData.autoRenewing);

        MainActivity.userSession.handlePurchase(returnIntent);

        onBackPressed();

    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * The listing query runs off the main thread. The result is stored in the outer skuList field,
     * and onPostExecute renders it on the UI thread.
     */
    private class SkuLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            // This local list shadows the outer field, which is why the assignment below names
            // AboPage.this explicitly.
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add("adfree");
            AboPage.this.skuList = billingClient.getSubscriptionListingDetails(skuList);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String s = "SkuLoader mSkuDetails " + skuList;
            updatePriceDisplay();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Returns with the spinner still showing if no SKU details have arrived. Otherwise it builds
     * premiumPrices and reads the "adfree" entry back out. For example, priceText "€1.99" gives
     * {"adfree":"{\"price\":\"€1.99\"}"}, and the button text becomes "€1.99 / " followed by the
     * R.string.monatlich text.
     */
    public void updatePriceDisplay() {

        if (skuList == null) {
            return;
        }

        if (skuList.size() == 0) {
            return;
        }

        // Both branches assign a new empty object, so no entries are left over from an earlier
        // call.
        if (premiumPrices == null) {
            premiumPrices = new JSONObject();
        } else {
            premiumPrices = new JSONObject();
        }

        for (int i = 0; i < skuList.size(); i++) {
            SkuDetails detail = skuList.get(i);
            JSONObject priceInfos = new JSONObject();
            try {
                priceInfos.put("price", detail.priceText);
                premiumPrices.put(detail.productId, priceInfos.toString());
            } catch (JSONException ignored) {
            }
        }

        progressBar.setVisibility(View.GONE);

        // If there is no "adfree" entry, the price stays empty and the button shows only " / "
        // followed by the monthly text.
        String price = "";

        try {
            JSONObject priceInfo = new JSONObject(premiumPrices.get("adfree").toString());
            price = priceInfo.get("price").toString();
        } catch (JSONException ignored) {
        }

        String s = price + " / " + getText(R.string.monatlich);
        premiumButton.setText(s);
        premiumButton.setVisibility(View.VISIBLE);
        premiumButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // "adfree_true" is the developer payload that onProductPurchased requires before
                // it accepts a purchase.
                billingClient.subscribe(activity, "adfree", "adfree_true");
            }
        });
    }
}
