/*
 * Tests the coin purchase path through MainActivity. A jsiX chargeCoin call starts a billing flow,
 * the purchase becomes a consumelog row and a debugdump body is posted. A googlepurchase report
 * then goes to the server, and the row is deleted and the purchase consumed once the server
 * confirms it. Other cases cover cancelled and failed flows, server errors that keep or drop the
 * row, a timed retry, and leftovers handled when billing connects. rows counts the table through a
 * new CLogDB so it sees what the activity wrote.
 */
package jp.nornetia.cremas3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: coins bought through the app store, logged in consumelog and reported to the server. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends ServerTestBase {

    /**
     * Both replies are set before launch because a purchase posts a debugdump body; the helper
     * returns once the start page has loaded.
     */
    private MainActivity start() throws Exception {
        reply("checklogin", "{\"status\":\"SUCCESS\",\"usertype\":\"1\",\"ssid\":\"S1\"}");
        reply("debugdump", "{}");
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(a.mWV).getLastLoadedUrl() != null);
        return a;
    }

    private static MainActivity.jsiX jsiX(MainActivity a) {
        return (MainActivity.jsiX) shadowOf(a.mWV).getJavascriptInterface("jsiX");
    }

    private static long rows(MainActivity a) {
        SQLiteDatabase db = new CLogDB(a).getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, "consumelog");
        db.close();
        return n;
    }

    /**
     * Queues a sale of the given product at 120 JPY (120000000 micros), then asks the page bridge
     * to buy it.
     */
    private static void buy(MainActivity a, String sku) {
        BillingClient.sellNext(sku, 120000000L, "JPY", "100 coins");
        jsiX(a).chargeCoin(sku);
    }

    @Test
    public void boughtCoinIsConsumedAndReported() throws Exception {
        // A SUCCESS answer with payload "1" is what the test expects to end the row: it is deleted
        // and the purchase consumed.
        reply("googlepurchase", "{\"status\":\"SUCCESS\",\"payload\":\"1\"}");
        final MainActivity a = start();
        buy(a, "coin100");
        JSONObject log = posted("debugdump");
        assertEquals("coin100", log.getString("productid"));
        JSONObject report = posted("googlepurchase");
        assertEquals(a.puid.getUUID(), report.getString("serial"));
        // The price is sent as JSON: 120000000 micros and JPY here.
        assertEquals("{\"price_amount_micros\":120000000,\"price_currency_code\":\"JPY\"}", report.getString("itemdetail"));
        assertEquals("coin100", new JSONObject(report.getString("itempurchase")).getString("productId"));
        // googleappstatus carries the billing response code, which is 0 for a successful flow.
        assertEquals("0", report.getString("googleappstatus"));
        assertEquals("1", report.getString("payload"));
        assertEquals(log.getString("signature"), report.getString("signature"));
        waitFor(() -> rows(a) == 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(a.mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    @Test
    public void cancelledAndUnavailableFlows() throws Exception {
        MainActivity a = start();
        // No sale is queued, so the flow is cancelled: a toast shows and no row is written.
        jsiX(a).chargeCoin("coin100");
        waitFor(() -> a.getString(R.string.am_billingcancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(a));

        // The listener is private, so reflection is used to feed response codes straight in. Code
        // 3 gives the service-unavailable dialog, and code 6 the billing-error text with the code
        // appended.
        Field f = MainActivity.class.getDeclaredField("purchasesUpdatedListener");
        f.setAccessible(true);
        PurchasesUpdatedListener l = (PurchasesUpdatedListener) f.get(a);
        l.onPurchasesUpdated(3, null);
        assertEquals(a.getString(R.string.am_billngserviceunavailable), dialogMessage());
        l.onPurchasesUpdated(6, null);
        assertEquals(a.getString(R.string.am_billingerror) + "6", dialogMessage());

        ShadowAlertDialog.reset();
        a.mBillingClient.endConnection();
        jsiX(a).chargeCoin("coin100");
        assertEquals(a.getString(R.string.am_billngserviceunavailable), dialogMessage());
    }

    @Test
    public void serverErrorsShowDialogs() throws Exception {
        final MainActivity a = start();
        // An ERROR status shows the billing error and still deletes the row. No answer keeps the
        // row, so the second purchase leaves one row.
        reply("googlepurchase", "{\"status\":\"ERROR\",\"payload\":\"1\"}");
        buy(a, "coin100");
        posted("googlepurchase");
        waitFor(() -> a.getString(R.string.am_billingerror).equals(dialogMessage()));
        assertEquals(0, rows(a));

        noReply("googlepurchase");
        buy(a, "coin200");
        waitFor(() -> a.getString(R.string.am_servernoresponse).equals(dialogMessage()));
        assertEquals(1, rows(a));
    }

    @Test
    public void rowWithoutAnswerIsRetried() throws Exception {
        final MainActivity a = start();
        // A SUCCESS answer without payload neither deletes the row nor shows a dialog; a retry is
        // scheduled instead.
        reply("googlepurchase", "{\"status\":\"SUCCESS\"}");
        buy(a, "coin100");
        posted("googlepurchase");
        // The answer is in when no call runs: the retry is then scheduled.
        waitFor(() -> OkTool.getOkHttpClient().dispatcher().runningCallsCount() == 0);
        assertEquals(1, rows(a));

        reply("googlepurchase", "{\"status\":\"SUCCESS\",\"payload\":\"1\"}");
        // The looper advances in two steps to pin the retry delay. The row is still there after
        // 2900 ms, and the resent report is posted after 100 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, rows(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1", posted("googlepurchase").getString("payload"));
        waitFor(() -> rows(a) == 0);
    }

    @Test
    public void leftoversAreConsumedAndResentAtConnect() throws Exception {
        // Before the activity starts, a purchase is made through another client and left
        // unconsumed, and a row with rstate 3 is inserted by hand.
        BillingClient.sellNext("coin300", 360000000L, "JPY", "300 coins");
        BillingClient other = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((code, purchases) -> { }).build();
        other.launchBillingFlow(null, BillingFlowParams.newBuilder().setSku("coin300").build());
        SQLiteDatabase db = new CLogDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("productid", "coin50");
        cv.put("itempurchase", "{}");
        cv.put("ptoken", "t50");
        cv.put("rescode", 0);
        cv.put("rstate", 3);
        cv.put("pricemicro", 60000000L);
        cv.put("currency", "JPY");
        db.insert("consumelog", null, cv);
        db.close();
        reply("googlepurchase", "{\"status\":\"SUCCESS\",\"payload\":\"1\"}");

        // The test expects the stored row to be resent at connect with its own price (60000000
        // micros, JPY), and the other client's purchase to be consumed.
        final MainActivity a = start();
        JSONObject report = posted("googlepurchase");
        assertEquals("1", report.getString("payload"));
        assertEquals("{\"price_amount_micros\":60000000,\"price_currency_code\":\"JPY\"}", report.getString("itemdetail"));
        waitFor(() -> rows(a) == 0);
        assertTrue(other.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }
}
