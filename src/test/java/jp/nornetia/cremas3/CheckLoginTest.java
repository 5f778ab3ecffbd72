/*
 * Launches MainActivity against the test server and checks where the login check leads: the
 * registration pane, the start-page URL, or the no-response and server-error dialogs. Each case
 * sets the checklogin reply, launches a fresh activity and waits for the asynchronous answer
 * before asserting.
 */
package jp.nornetia.cremas3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckLoginTest extends ServerTestBase {

    /**
     * The tests expect the checklogin request to be posted during this setup, since they read it
     * right after launch.
     */
    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startShowsRegistrationOrStartPageOrNoResponse() throws Exception {
        final MainActivity a = launch(null);
        // No reply is set for this first launch, and the test expects that answer to make the user
        // unregistered (usertype "0").
        assertEquals(a.puid.getUUID(), posted("checklogin").getString("uuid"));
        waitFor(() -> a.curPane == R.id.p_reg0);
        assertEquals("0", a.s_usertype);

        reply("checklogin", "{\"status\":\"SUCCESS\",\"usertype\":\"1\",\"ssid\":\"S2\"}");
        final MainActivity b = launch(null);
        waitFor(() -> shadowOf(b.mWV).getLastLoadedUrl() != null);
        // With a null launch intent there is no notification URI, so the start URL ends at ssid.
        assertEquals("https://localhost:8443/index.php?m=ap&uuid=" + b.puid.getUUID() + "&ssid=S2",
                shadowOf(b.mWV).getLastLoadedUrl());
        assertEquals("1", b.s_usertype);
        assertEquals("S2", b.ssid);

        noReply("checklogin");
        final MainActivity c = launch(null);
        // With no answer the activity stays on the splash pane, and the dialog is the only visible
        // result.
        waitFor(() -> c.getString(R.string.am_servernoresponse).equals(dialogMessage()));
        assertEquals(R.id.p_splash, (int) c.curPane);
    }

    @Test
    public void badRepliesShowServerError() throws Exception {
        // Covers both error branches: a body that isn't JSON, and valid JSON whose status isn't
        // SUCCESS.
        for (String body : new String[]{"not json", "{\"status\":\"ERROR\"}"}) {
            reply("checklogin", body);
            final MainActivity a = launch(null);
            waitFor(() -> a.getString(R.string.am_servererr).equals(dialogMessage()));
            clickDialog(AlertDialog.BUTTON_POSITIVE);
            assertTrue(a.isFinishing());
            // Dropping the last dialog keeps the next round from matching this round's message.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void notificationUriGoesToStartPage() throws Exception {
        reply("checklogin", "{\"status\":\"SUCCESS\",\"usertype\":\"1\",\"ssid\":\"S3\"}");
        final MainActivity a = launch(new Intent().putExtra("URI", "news/7?x=1"));
        waitFor(() -> shadowOf(a.mWV).getLastLoadedUrl() != null);
        assertEquals("https://localhost:8443/index.php?m=ap&uuid=" + a.puid.getUUID() + "&ssid=S3&uri=news%2F7%3Fx%3D1",
                shadowOf(a.mWV).getLastLoadedUrl());
    }
}
