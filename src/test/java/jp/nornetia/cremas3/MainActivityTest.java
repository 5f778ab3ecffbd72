/*
 * Tests MainActivity after a successful login check with a chosen user type. It covers how the
 * main WebView's client routes each kind of link. It checks how Back walks the page history or the
 * registration panes before asking to quit. It checks how the jsiX bridge keeps the light, sound
 * and vibration settings. start sets the checklogin reply and waits until the activity holds that
 * user type and an areaId, so each test begins after the asynchronous start is done.
 */
package jp.nornetia.cremas3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 5, 6 and 7: the main WebView's routing, the Back key and the jsiX settings bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTestBase {

    private MainActivity start(String usertype) throws Exception {
        reply("checklogin", "{\"status\":\"SUCCESS\",\"usertype\":\"" + usertype + "\",\"ssid\":\"S1\"}");
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.s_usertype.equals(usertype) && a.areaId != null);
        return a;
    }

    /**
     * Only the down event is sent, and the tests expect the activity to act on it.
     */
    private static void back(MainActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linksAreRoutedByHost() throws Exception {
        MainActivity a = start("0");
        WebViewClient c = shadowOf(a.mWV).getWebViewClient();
        String q = "m=ap&l=" + Locale.getDefault().getLanguage();
        String uuid = a.puid.getUUID();

        // An own-server link without a query gets ?m=ap&l=<language>&uuid=<uuid> and is loaded by
        // the activity.
        assertTrue(c.shouldOverrideUrlLoading(a.mWV, "https://localhost:8443/news.php"));
        assertEquals("https://localhost:8443/news.php?" + q + "&uuid=" + uuid, shadowOf(a.mWV).getLastLoadedUrl());
        // A link that already has uuid keeps its value x; only m and l are added, after an &.
        assertTrue(c.shouldOverrideUrlLoading(a.mWV, "https://localhost:8443/news.php?uuid=x&p=2"));
        assertEquals("https://localhost:8443/news.php?uuid=x&p=2&" + q, shadowOf(a.mWV).getLastLoadedUrl());
        String loaded = shadowOf(a.mWV).getLastLoadedUrl();
        // A link that already carries m=ap is left to the WebView (false), and nothing new is
        // loaded.
        assertFalse(c.shouldOverrideUrlLoading(a.mWV, "https://localhost:8443/a.php?m=ap&uuid=x"));

        String[][] plays = {{"play.php", "0"}, {"play2.php", "1"}};
        for (String[] p : plays) {
            // play.php and play2.php open CranePanel with camver 0 and 1 and pass the ssid, the
            // link's crid and the user type. The assert after the loop shows the main WebView's
            // URL is unchanged.
            assertTrue(c.shouldOverrideUrlLoading(a.mWV, "https://localhost:8443/" + p[0] + "?crid=42"));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(CranePanel.class.getName(), i.getComponent().getClassName());
            assertEquals(Integer.parseInt(p[1]), i.getIntExtra("camver", -1));
            assertEquals("S1", i.getStringExtra("ssid"));
            assertEquals("42", i.getStringExtra("crid"));
            assertEquals("0", i.getStringExtra("usertype"));
        }
        assertEquals(loaded, shadowOf(a.mWV).getLastLoadedUrl());

        // A payment host loads in the main WebView and starts no other activity.
        assertTrue(c.shouldOverrideUrlLoading(a.mWV, "https://pay.paypal.com/checkout"));
        assertEquals("https://pay.paypal.com/checkout", shadowOf(a.mWV).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());

        assertTrue(c.shouldOverrideUrlLoading(a.mWV, "https://example.com/page"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.com/page", out.getDataString());

        assertTrue(c.shouldOverrideUrlLoading(a.mWV, "mailto:info@example.com"));
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        // Sending the mail intent leaves the WebView on the payment page.
        assertEquals("https://pay.paypal.com/checkout", shadowOf(a.mWV).getLastLoadedUrl());

        // A finished page load switches to the WebView pane.
        c.onPageFinished(a.mWV, "https://localhost:8443/index.php");
        assertEquals(R.id.p_webview, (int) a.curPane);
    }

    @Test
    public void backGoesThroughHistoryThenAsksToQuit() throws Exception {
        MainActivity a = start("1");
        String first = shadowOf(a.mWV).getLastLoadedUrl();
        // Two history entries let the first Back step back one page without any dialog.
        shadowOf(a.mWV).pushEntryToHistory(first);
        shadowOf(a.mWV).pushEntryToHistory("https://localhost:8443/news.php");
        back(a);
        assertEquals(first, a.mWV.getUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // On the first page Back asks to quit, and the negative button keeps the activity running.
        back(a);
        assertEquals(a.getString(R.string.am_finishapplication), dialogMessage());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());

        // With index2.php as the current page, Back asks to quit right away. Quitting also stores
        // userrecognition as true.
        shadowOf(a.mWV).pushEntryToHistory("https://localhost:8443/index2.php");
        ShadowAlertDialog.reset();
        back(a);
        assertEquals(a.getString(R.string.am_finishapplication), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("userrecognition", false));
    }

    @Test
    public void backOfUnregisteredUserReturnsToRegistration() throws Exception {
        // An unregistered user starts on p_reg0. The first Back moves to p_reg1, and the second
        // asks to quit.
        MainActivity a = start("0");
        assertEquals(R.id.p_reg0, (int) a.curPane);
        back(a);
        assertEquals(R.id.p_reg1, (int) a.curPane);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        back(a);
        assertEquals(a.getString(R.string.am_finishapplication), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void jsiXKeepsPageSettings() throws Exception {
        MainActivity a = start("1");
        MainActivity.jsiX js = (MainActivity.jsiX) shadowOf(a.mWV).getJavascriptInterface("jsiX");
        assertEquals(1, js.getLight());
        assertEquals(1, js.getSound());
        assertEquals(1, js.getVibe());
        // The tests expect values bounded to 0..1: -1 reads back as 0 and 2 as 1. The light value
        // of 0 is saved as false in the default shared preferences.
        js.setLight(0);
        js.setSound(-1);
        js.setVibe(2);
        assertEquals(0, js.getLight());
        assertEquals(0, js.getSound());
        assertEquals(1, js.getVibe());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(a.getString(R.string.apprefs_light_key), true));
    }
}
