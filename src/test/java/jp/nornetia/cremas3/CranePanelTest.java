/*
 * Tests the crane play screen, CranePanel, and covers four things. It checks which play page the
 * screen loads and how its WebView routes links. It checks what Back does on and off a payment
 * page. It checks the coin purchase through the jsiX bridge. open builds the activity with fixed
 * camver, ssid, crid and usertype extras, and playUrl rebuilds the URL the panel is expected to
 * load.
 */
package jp.nornetia.cremas3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9: the crane play screen, opened as MainActivity opens it for a play link. */
@RunWith(RobolectricTestRunner.class)
public class CranePanelTest extends ServerTestBase {

    /**
     * camver picks the page: the tests expect 1 to load play2.php and 0 to load play.php.
     */
    private ActivityController<CranePanel> open(int camver) {
        Intent i = new Intent().putExtra("camver", camver).putExtra("ssid", "S9").putExtra("crid", "42")
                .putExtra("usertype", "1");
        return Robolectric.buildActivity(CranePanel.class, i).setup();
    }

    /**
     * The query order is m, l (device language), crid, uuid, ssid; the equality checks depend on
     * that exact order.
     */
    private String playUrl(CranePanel cp, String page) {
        return "https://localhost:8443/" + page + "?m=ap&l=" + Locale.getDefault().getLanguage() + "&crid=42&uuid="
                + cp.puid.getUUID() + "&ssid=S9";
    }

    /**
     * Sends a full press, down then up, as a device would.
     */
    private static void back(CranePanel cp) {
        cp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        cp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void everyResumeLoadsThePlayPage() {
        ActivityController<CranePanel> ctl = open(1);
        CranePanel cp = ctl.get();
        assertEquals(playUrl(cp, "play2.php"), shadowOf(cp.mWV).getLastLoadedUrl());
        // Loading another page first lets the next assert prove that resuming reloads the play
        // page instead of keeping the last URL.
        cp.mWV.loadUrl("https://localhost:8443/other.php");
        ctl.pause().resume();
        assertEquals(playUrl(cp, "play2.php"), shadowOf(cp.mWV).getLastLoadedUrl());
        CranePanel cp0 = open(0).get();
        assertEquals(playUrl(cp0, "play.php"), shadowOf(cp0.mWV).getLastLoadedUrl());
    }

    @Test
    public void linksAreRoutedAndBackReturnsFromPayment() {
        CranePanel cp = open(0).get();
        WebViewClient c = shadowOf(cp.mWV).getWebViewClient();

        // A link to the app's own server loads in place with m, l and uuid appended, but with no
        // crid or ssid.
        assertTrue(c.shouldOverrideUrlLoading(cp.mWV, "https://localhost:8443/rank.php?p=1"));
        assertEquals("https://localhost:8443/rank.php?p=1&m=ap&l=" + Locale.getDefault().getLanguage() + "&uuid="
                + cp.puid.getUUID(), shadowOf(cp.mWV).getLastLoadedUrl());

        // Other hosts go to a VIEW intent and mailto links to a SENDTO intent. Each returns true
        // so the WebView doesn't load them itself.
        assertTrue(c.shouldOverrideUrlLoading(cp.mWV, "https://example.com/x"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(cp).getNextStartedActivity().getAction());
        assertTrue(c.shouldOverrideUrlLoading(cp.mWV, "mailto:info@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(cp).getNextStartedActivity().getAction());

        // With no payment page shown, Back finishes the panel.
        back(cp);
        assertTrue(cp.isFinishing());

        cp = open(0).get();
        c = shadowOf(cp.mWV).getWebViewClient();
        // A payment host loads inside the WebView, and Back then reloads the play page instead of
        // finishing.
        assertTrue(c.shouldOverrideUrlLoading(cp.mWV, "https://pay.softbank.jp/buy"));
        assertEquals("https://pay.softbank.jp/buy", shadowOf(cp.mWV).getLastLoadedUrl());
        back(cp);
        assertEquals(playUrl(cp, "play.php"), shadowOf(cp.mWV).getLastLoadedUrl());
        assertFalse(cp.isFinishing());

        // Following the server's index2.php link also closes the panel.
        assertTrue(c.shouldOverrideUrlLoading(cp.mWV, "https://localhost:8443/index2.php?m=ap"));
        assertTrue(cp.isFinishing());
    }

    @Test
    public void chargeCoinLogsThePurchaseAndNeedsAReadyBillingClient() throws Exception {
        reply("debugdump", "{}");
        CranePanel cp = open(0).get();
        CranePanel.jsiX js = (CranePanel.jsiX) shadowOf(cp.mWV).getJavascriptInterface("jsiX");
        // No sale is queued, so this flow ends without a purchase; the test expects no dialog and,
        // further on, no request from it.
        js.chargeCoin("coin100");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Queues what the next billing flow sells: product, price in micros (120000000 for 120
        // JPY), currency and title.
        BillingClient.sellNext("coin100", 120000000L, "JPY", "100 coins");
        js.chargeCoin("coin100");
        JSONObject log = posted("debugdump");
        // Only the purchase posted: the cancelled flow sent nothing.
        assertEquals(1, server.getRequestCount());
        Purchase bought = cp.mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().get(0);
        cp.mBillingClient.consumeAsync(bought.getPurchaseToken(), (code, token) -> { });
        assertEquals("CranePanel.java", log.getString("pgm"));
        assertEquals("coin100", log.getString("productid"));
        assertEquals(bought.getPurchaseToken(), log.getString("ptoken"));

        // Once the connection ends, chargeCoin shows the service-unavailable dialog instead of
        // starting a flow.
        cp.mBillingClient.endConnection();
        js.chargeCoin("coin100");
        assertEquals(cp.getString(R.string.am_billngserviceunavailable),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The sound setting reads back as set, and the light setting keeps its starting value of
        // 1.
        js.setSound(0);
        assertEquals(0, js.getSound());
        assertEquals(1, js.getLight());
    }
}
