/*
 * Drives the purchase screens under Robolectric on a 400 by 900 dp screen, where no store price
 * ever arrives. ChoosePurchase lists three products in two lists. Each product screen reached from
 * a row must show its name without a price, answer its buy button with a toast, store no purchase
 * flag in the shared preferences and lead back to ChoosePurchase. Screens are reached through Info
 * with helpers from the calendar tests. The last test checks SignatureVerifier against an RSA key
 * pair made on the spot and against malformed or null inputs.
 */
package de.pelvalia.roster;

import static de.pelvalia.roster.CalendarViewTest.follow;
import static de.pelvalia.roster.CalendarViewTest.openFromInfo;
import static de.pelvalia.roster.DeviceCalendarSyncTest.pick;
import static de.pelvalia.roster.DeviceCalendarSyncTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import security.SignatureVerifier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class PurchasesTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE. The flag check in assertUnpaid only sees values stored under
     * this same file name.
     */
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0);

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the id is not in the screen's layout.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The screen shows its product with no price; its enabled buy button gives the message and
     * stores no flag; its back button leads to ChoosePurchase.
     */
    void assertUnpaid(Activity screen, int label, String product, int buyButton, String message, String flag, int back) {
        assertEquals(product, text(screen, label));
        Button buy = screen.findViewById(buyButton);
        assertTrue(buy.isEnabled());
        buy.performClick();
        // ShadowToast keeps only the latest toast, so this compares the toast shown by the click,
        // or an older one if the click showed none.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A presence check rather than a value check: any stored value under the key fails, even
        // false.
        assertFalse(prefs.contains(flag));
        screen.findViewById(back).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so a later check on the
        // same screen would not see it again.
        assertEquals(ChoosePurchase.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The purchase screen behind the row of ChoosePurchase's list. */
    static <T extends Activity> T choose(int list, int position, Class<T> screen) {
        ChoosePurchase choose = openFromInfo(R.id.info_purchase, ChoosePurchase.class);
        // The list is R.id.List for the two in-app products and R.id.ListCode for the
        // subscription; position counts from 0 within that list.
        pick((ListView) choose.findViewById(list), position);
        return follow(choose, screen);
    }

    @Test
    public void choosePurchaseOffersTheProductsAndGoesBackToInfo() {
        ChoosePurchase choose = openFromInfo(R.id.info_purchase, ChoosePurchase.class);
        ListView products = choose.findViewById(R.id.List);
        assertEquals("All extras", row(products, 0));
        assertEquals("No ads", row(products, 1));
        // The subscription sits alone in the second list, at position 0.
        assertEquals("Your roster on the website (subscription)", row((ListView) choose.findViewById(R.id.ListCode), 0));
        // no price came from the store
        assertEquals("", text(choose, R.id.besorole));
        Spanned agree = (Spanned) ((TextView) choose.findViewById(R.id.agree)).getText();
        assertTrue(agree.toString().contains("privacy policy"));
        // Exactly two links in the agreement text; only the policy wording is checked, not where
        // the links point.
        assertEquals(2, agree.getSpans(0, agree.length(), URLSpan.class).length);

        choose.findViewById(R.id.button_chosenInApp).performClick();
        assertEquals(Info.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        // Going back also finishes ChoosePurchase, so it does not stay beneath Info.
        assertTrue(choose.isFinishing());
    }

    @Test
    public void allExtrasShowsUnpaidAndCannotBeBought() {
        InAppBillling extras = choose(R.id.List, 0, InAppBillling.class);
        // The description only has to contain the phrase, not equal it.
        assertTrue(text(extras, R.id.tvText).contains("many rosters"));
        assertUnpaid(extras, R.id.tvPrice, "All extras", R.id.btBuy, "Error", "de.pelvalia.roster.allExtras", R.id.btBack);
    }

    @Test
    public void noAdsShowsUnpaidAndCannotBeBought() {
        assertUnpaid(choose(R.id.List, 1, InAppBilllingNoAds.class), R.id.tvPrice, "No ads", R.id.btBuy, "Error", "de.pelvalia.roster.ads", R.id.btBack);
    }

    @Test
    public void websiteSubscriptionShowsUnpaidAndCannotBeBought() {
        // The subscription screen uses its own view ids, a different message and a different flag
        // key than the two in-app screens.
        assertUnpaid(choose(R.id.ListCode, 0, AboWebsite.class), R.id.textView6, "Your roster on the website", R.id.button17,
                "Purchase not possible", "de.example.roster.website", R.id.button15);
    }

    @Test
    public void moreOpensItsPageAndGoesBackToInfo() {
        More more = openFromInfo(R.id.info_more, More.class);
        // ShadowWebView records the address passed to the last load call; no page is fetched in
        // the test.
        assertEquals("http://www.ads.example/myads/en/android.html", shadowOf((WebView) more.findViewById(R.id.web)).getLastLoadedUrl());
        more.findViewById(R.id.bttnext).performClick();
        assertEquals(Info.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signatureVerifierAcceptsOnlyWhatTheKeyHasSigned() throws Exception {
        // A new pair on each run, at the provider's default RSA size; the verifier gets the public
        // key as Base64 of its X.509 encoding.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String data = "{\"productId\":\"de.pelvalia.roster.allextras\",\"purchaseState\":0}";
        // The signature covers the UTF-8 bytes of data with SHA1withRSA, so the true result below
        // holds only if the verifier checks with the same algorithm and bytes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        byte[] signed = signer.sign();
        String signature = Base64.getEncoder().encodeToString(signed);

        assertTrue(SignatureVerifier.verify(key, data, signature));
        // Same signature over changed data: swapping one product id for another must fail.
        assertFalse(SignatureVerifier.verify(key, data.replace("allextras", "ads"), signature));
        // Flips the lowest bit of the eighth byte; the array changes in place, while signature
        // still holds the Base64 of the unchanged bytes.
        signed[7] ^= 1;
        assertFalse(SignatureVerifier.verify(key, data, Base64.getEncoder().encodeToString(signed)));
        // the app's own key: no signature made here passes it
        String appKey = "MIIBIjANBgkqhkiG9w0TGLMVYLPULJ1PBAQKCoPMQAYAzZRx4MxEVdZQhQw2Qa+opDkXZwYJOHHOrsgKmOGmcBUAf1wu97//JlkegD4r8g/kur46C61LG8Trt3EoZ1s1nkF6DH/tPgORqqkADhCvH9JHL9w650GpzzwLo0aVAsnbMWy9mTTHo4xYV6L4/Z8pKrYOumD5z8oE7u5cLDqeixYSRkQMxdTqVVnpnyieNZbMnvBIZd+PzXRtr/0mahmlvvNs2sxThfiVtZd9olXBJbQ1IUrTGkorbK1YyIDYmIAWZT4PUNc9X90PSu60/eP14qazYwv0Jb8owLWr5Kv4sd4NSEEDJfRuZeLERjumse4mQsGrnCbUt6Yj+jiq2TSscmGIGGYD";
        assertFalse(SignatureVerifier.verify(appKey, data, signature));

        // Empty, non-Base64 and null values for each argument must give false; because an
        // exception would fail the test, these also show that verify reports bad input as false
        // instead of throwing.
        assertFalse(SignatureVerifier.verify(key, data, ""));
        assertFalse(SignatureVerifier.verify(key, data, "not base64 %%"));
        assertFalse(SignatureVerifier.verify(key, data, null));
        assertFalse(SignatureVerifier.verify(key, null, signature));
        assertFalse(SignatureVerifier.verify("", data, signature));
        assertFalse(SignatureVerifier.verify("bm8ga2V5", data, signature));
        assertFalse(SignatureVerifier.verify(null, data, signature));
    }
}
