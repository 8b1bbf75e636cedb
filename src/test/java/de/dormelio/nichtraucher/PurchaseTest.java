package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 16 and 17: the premium page and the donations page with the billing stand-in (unpaid). */
public class PurchaseTest extends AppTest {

    /** A purchase as Play reports it, handed to the page behind the library's licence check. */
    private static TransactionDetails purchase(String productId, String payload, String token) throws Exception {
        JSONObject data = new JSONObject().put("orderId", "GPA.1234-5678").put("packageName", "de.dormelio.nichtraucher")
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).put("autoRenewing", true);
        return new TransactionDetails(new PurchaseInfo(data.toString(), "signature"));
    }

    private String buttonText(String id) {
        return ((Button) host.find(id)).getText().toString();
    }

    /** The premium gate of the feed: the favourites button opens the favourites feed or the premium page. */
    private boolean favouritesOpen() {
        host.menu("menuCommunity");
        host.click("footerButton4Button");
        if (host.top() instanceof AboPage) {
            host.back();
            return false;
        }
        assertEquals("Favoriten", ((MainActivity) host.top()).getSupportActionBar().getTitle().toString());
        return true;
    }

    private boolean adOnAchievementsPage() {
        host.menu("menuErfolge");
        host.settle(300);
        return PushTest.screen(this).contains("Anzeige");
    }

    @Test
    public void premiumPageShowsMonthlyPriceAndCancelledPurchaseChangesNothing() {
        PushTest.register(this, "carla_d");
        host.menu("menuPremium");
        assertTrue(host.top() instanceof AboPage);
        waitFor(() -> host.find("buttonPremium").isShown());
        assertEquals("1,99 € / monatlich", buttonText("buttonPremium"));

        host.click("buttonPremium");
        host.settle(300);
        assertTrue(host.top() instanceof AboPage);
        host.back();
        assertFalse(favouritesOpen());
        assertTrue(adOnAchievementsPage());
    }

    @Test
    public void subscriptionMakesSessionAdFreeAndPremium() throws Exception {
        PushTest.register(this, "dana_e");
        host.menu("menuPremium");
        AboPage page = (AboPage) host.top();
        waitFor(() -> host.find("buttonPremium").isShown());

        // a purchase that isn't the subscription (other payload, or no token) is ignored
        page.onProductPurchased("adfree", purchase("adfree", "spende_2_true", "tok"));
        page.onProductPurchased("adfree", purchase("adfree", "adfree_true", ""));
        host.pump();
        assertTrue(host.top() instanceof AboPage);

        page.onProductPurchased("adfree", purchase("adfree", "adfree_true", "tok"));
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(adOnAchievementsPage());
        assertTrue(favouritesOpen());
    }

    @Test
    public void donationPageShowsFivePricesAndThanksAfterPurchase() throws Exception {
        PushTest.register(this, "emil_f");
        host.menu("menuSpenden");
        SpendenPage page = (SpendenPage) host.top();
        waitFor(() -> host.find("buttonSpende6").isShown());
        for (int euro = 2; euro <= 6; euro++) {
            assertEquals(euro + ",00 € spenden", buttonText("buttonSpende" + euro));
        }

        host.click("buttonSpende3");
        host.settle(300);
        assertTrue(host.top() instanceof SpendenPage);
        assertFalse(PushTest.screen(this).contains("Vielen Dank für deine Spende!"));

        page.onProductPurchased("spende_3", purchase("spende_3", "spende_3_true", "tok"));
        host.pump();
        assertTrue(PushTest.screen(this).contains("Vielen Dank für deine Spende!"));
    }
}
