/*
 * Checks the premium page and the donation page. No store is involved: purchases are delivered by
 * calling the page's onProductPurchased directly with purchase objects. The premium tests show the
 * monthly price and use the achievements page as a probe for ads. Only a subscription purchase
 * with the right payload and a non-empty token closes the premium page and removes ads for the
 * session. The donation test checks the five price labels and the thank-you text, which appears
 * only after a delivered purchase.
 */
package de.dormelio.nichtraucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The premium page and the donations page with the billing stand-in (unpaid). */
public class PurchaseTest extends AppTest {

    /**
     * Leaves the achievements page on top. It waits 300 ms so the ad has time to be placed before
     * the screen text is searched.
     */
    private boolean adOnAchievementsPage() {
        host.menu("menuErfolge");
        host.settle(300);
        return screen().contains("Anzeige");
    }

    @Test
    public void premiumPageShowsMonthlyPriceAndAdsStay() {
        register("carla_d");
        host.menu("menuPremium");
        assertTrue(host.top() instanceof AboPage);
        waitFor(() -> host.find("buttonPremium").isShown());
        // The price label must match exactly, including the comma decimal and the euro sign.
        assertEquals("1,99 € / monatlich", text("buttonPremium"));
        host.back();
        assertTrue(adOnAchievementsPage());
    }

    @Test
    public void subscriptionMakesSessionAdFreeOtherPurchasesDoNot() throws Exception {
        register("dana_e");
        host.menu("menuPremium");
        AboPage page = (AboPage) host.top();
        waitFor(() -> host.find("buttonPremium").isShown());

        // a purchase that isn't the subscription (other payload, or no token) is ignored
        page.onProductPurchased("adfree", purchase("adfree", "spende_2_true", "tok"));
        // Same payload as the real subscription, but with an empty token, and it is still ignored.
        page.onProductPurchased("adfree", purchase("adfree", "adfree_true", ""));
        host.pump();
        // After the pump, AboPage still being on top proves that neither of the two purchases
        // above had an effect.
        assertTrue(host.top() instanceof AboPage);

        // Product "adfree", payload "adfree_true" and a token together close the page back to
        // MainActivity.
        page.onProductPurchased("adfree", purchase("adfree", "adfree_true", "tok"));
        host.pump();
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(adOnAchievementsPage());
    }

    @Test
    public void donationPageShowsFivePricesAndThanksAfterPurchase() throws Exception {
        register("emil_f");
        host.menu("menuSpenden");
        SpendenPage page = (SpendenPage) host.top();
        waitFor(() -> host.find("buttonSpende6").isShown());
        // Covers buttonSpende2 through buttonSpende6, for example euro 4 expects "4,00 € spenden".
        for (int euro = 2; euro <= 6; euro++) {
            assertEquals(euro + ",00 € spenden", text("buttonSpende" + euro));
        }

        // A click alone completes no purchase: the page stays and no thanks appear until
        // onProductPurchased delivers one.
        host.click("buttonSpende3");
        host.settle(300);
        assertTrue(host.top() instanceof SpendenPage);
        assertFalse(screen().contains("Vielen Dank für deine Spende!"));

        // The payload follows the product id with "_true", like the subscription's "adfree_true".
        page.onProductPurchased("spende_3", purchase("spende_3", "spende_3_true", "tok"));
        host.pump();
        assertTrue(screen().contains("Vielen Dank für deine Spende!"));
    }
}
