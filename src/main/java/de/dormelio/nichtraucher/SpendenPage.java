/*
 * Runs a donation screen that sells in-app products through the anjlab BillingProcessor. When no
 * session exists, onCreate sends the user to MainActivity. Otherwise it hides the donation
 * buttons, shows a spinner and starts billing. The processor then calls onBillingInitialized,
 * which runs SkuLoader to fetch the product listing off the main thread; its onPostExecute hands
 * the result to updatePriceButtons, which turns prices into button labels and click handlers that
 * start purchases. A completed purchase is consumed at once and a thanks dialog is shown, and
 * tapping the background closes the page.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.dormelio.nichtraucher.tools.ClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpendenPage extends AppCompatActivity implements com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler {

    private RelativeLayout rootLayout;
    private com.anjlab.android.iab.v3.BillingProcessor billingClient;
    private AlertDialog thanksDialog;

    private Button spende2Button;
    private Button spende3Button;
    private Button spende4Button;
    private Button spende5Button;
    private Button spende6Button;
    private LinearLayout nothingToClickLayout;

    /**
     * SkuLoader fills this on its worker thread and it is read on the main thread in
     * onPostExecute. It stays null until a listing has loaded.
     */
    private List<com.anjlab.android.iab.v3.SkuDetails> skuDetails;
    /**
     * Rebuilt on each updatePriceButtons call. It maps each product id to a JSON string that holds
     * that product's price.
     */
    private JSONObject skuPrices;

    private Context appContext;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spende_page);

        // Without a session the method starts MainActivity with CLEAR_TOP and returns early, so
        // billing is never set up and billingClient stays null. The null check in onDestroy covers
        // this case.
        if (MainActivity.userSession == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        this.activity = this;

        appContext = getApplicationContext();

        findViewById(android.R.id.content);
        nothingToClickLayout = (LinearLayout) findViewById(R.id.nothingToClick);
        rootLayout = (RelativeLayout) findViewById(R.id.spendePageRoot);
        spende2Button = (Button) findViewById(R.id.buttonSpende2);
        spende3Button = (Button) findViewById(R.id.buttonSpende3);
        spende4Button = (Button) findViewById(R.id.buttonSpende4);
        spende5Button = (Button) findViewById(R.id.buttonSpende5);
        spende6Button = (Button) findViewById(R.id.buttonSpende6);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        // The spinner runs until updatePriceButtons has at least one product. If the listing is
        // null or empty, it keeps spinning and the buttons stay hidden.
        progressBar.setVisibility(ProgressBar.VISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        spende2Button.setVisibility(Button.GONE);
        spende3Button.setVisibility(Button.GONE);
        spende3Button.setVisibility(Button.GONE);
        spende4Button.setVisibility(Button.GONE);
        spende5Button.setVisibility(Button.GONE);
        spende6Button.setVisibility(Button.GONE);

        // This empty handler makes the inner layout consume taps, so they don't reach rootLayout,
        // whose handler closes the page.
        nothingToClickLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // A tap on the background outside the inner layout closes the page.
        rootLayout.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        String base64EncodedPublicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

        // Passing this as the handler makes this activity receive onBillingInitialized,
        // onProductPurchased and onBillingError.
        billingClient = new com.anjlab.android.iab.v3.BillingProcessor(this, base64EncodedPublicKey, this);
        // Products are queried only from onBillingInitialized, not here.
        billingClient.initialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(SpendenPage.class.getSimpleName(), "onResume");
    }

    /**
     * Fetches the listing on a worker thread; the buttons are then updated on the main thread in
     * onPostExecute.
     */
    private class SkuLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add("spende_2");
            skuList.add("spende_3");
            skuList.add("spende_4");
            skuList.add("spende_5");
            skuList.add("spende_6");
            // premium_1 is fetched along with the donations, but updatePriceButtons gives it no
            // button.
            skuList.add("premium_1");

            skuDetails = billingClient.getPurchaseListingDetails(skuList);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            String s = "SkuLoader mSkuDetails " + skuDetails;

            updatePriceButtons();
        }
    }

    private SkuLoader skuLoader;

    /**
     * Each call to this method creates and starts a new loader.
     */
    @Override
    public void onBillingInitialized() {

        skuLoader = new SkuLoader();
        skuLoader.execute();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        String s = "onBillingError" +
                " errorCode " + errorCode +
                " error " + error;
    }

    /**
     * Purchase flows return their results here. The processor sees each result first, and only
     * results it does not handle go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onProductPurchased(String productId, com.anjlab.android.iab.v3.TransactionDetails details) {

        String s = "onProductPurchased" +
                " productId " + productId +
                " details " + details;

        // The purchase is consumed right away, so the same donation can be bought again.
        billingClient.consumePurchase(productId);

        thanksDialog = new AlertDialog.Builder(this).create();
        thanksDialog.setMessage(appContext.getResources().getString(R.string.wirdanken));
        thanksDialog.show();
    }

    @Override
    public void onDestroy() {

        if (billingClient != null)
            billingClient.release();

        super.onDestroy();
    }

    private ProgressBar progressBar;

    public void updatePriceButtons() {

        // Nothing changes until the listing arrives with at least one product, so the spinner
        // keeps running until then.
        if (skuDetails == null) return;

        if (skuDetails.size() == 0) return;

        if (skuPrices == null) {
            skuPrices = new JSONObject();
        } else {
            skuPrices = new JSONObject();
        }

        int len = skuDetails.size();

        for (int i = 0; i < len; i++) {

            // Each product id maps to a string such as {"price": priceText}, which is stored as
            // text and parsed again below.
            com.anjlab.android.iab.v3.SkuDetails sku = skuDetails.get(i);

            JSONObject skuInfo = new JSONObject();
            try {
                skuInfo.put("price", sku.priceText);

                skuPrices.put(sku.productId, skuInfo.toString());
            } catch (JSONException e) {
            }
        }

        // The spinner is hidden once at least one product is known, even if some of the five
        // donation ids are missing from the listing.
        progressBar.setVisibility(ProgressBar.GONE);

		String buttonText = "";
		try {
            // The stored string is parsed back to read the price. Example: a price text of "1,99
            // €" yields "1,99 € " followed by the spenden string. A missing id throws
            // JSONException here, which leaves the label empty, but the button is still shown.
            buttonText = (new JSONObject(skuPrices.get("spende_2").toString())).get("price").toString() + " " + getResources().getString(R.string.spenden);
        } catch (JSONException e) {
        }

        spende2Button.setText(buttonText);
        spende2Button.setVisibility(Button.VISIBLE);
        spende2Button.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {

            	// The third argument is the developer payload sent with the purchase request. A
            	// result that completes a purchase comes back through onActivityResult and then
            	// onProductPurchased.
            	billingClient.purchase(activity, "spende_2", "spende_2_true");
            }
        });

        buttonText = "";
		try {
            buttonText = (new JSONObject(skuPrices.get("spende_3").toString())).get("price").toString() + " " + getResources().getString(R.string.spenden);
        } catch (JSONException e) {
        }

        spende3Button.setText(buttonText);
        spende3Button.setVisibility(Button.VISIBLE);
        spende3Button.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {

            	billingClient.purchase(activity, "spende_3", "spende_3_true");
            }
        });

		buttonText = "";
        try {
            buttonText = (new JSONObject(skuPrices.get("spende_4").toString())).get("price").toString() + " " + getResources().getString(R.string.spenden);
        } catch (JSONException e) {
        }

        spende4Button.setText(buttonText);
        spende4Button.setVisibility(Button.VISIBLE);
        spende4Button.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {

                billingClient.purchase(activity, "spende_4", "spende_4_true");
            }
        });

        buttonText = "";
        try {
            buttonText = (new JSONObject(skuPrices.get("spende_5").toString())).get("price").toString() + " " + getResources().getString(R.string.spenden);
        } catch (JSONException e) {
        }

        spende5Button.setText(buttonText);
        spende5Button.setVisibility(Button.VISIBLE);
        spende5Button.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {

                billingClient.purchase(activity, "spende_5", "spende_5_true");
            }
        });

		buttonText = "";
		try {
            buttonText = (new JSONObject(skuPrices.get("spende_6").toString())).get("price").toString() + " " + getResources().getString(R.string.spenden);
        } catch (JSONException e) {
        }

        spende6Button.setText(buttonText);
        spende6Button.setVisibility(Button.VISIBLE);
        spende6Button.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {

            	billingClient.purchase(activity, "spende_6", "spende_6_true");
            }
        });



    }



}
