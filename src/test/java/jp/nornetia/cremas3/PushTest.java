/*
 * Tests the two Firebase services. FCMIID posts the refreshed push token to the server, and
 * FCMMessage turns data messages into a notification. receive builds a RemoteMessage from
 * alternating keys and values and hands it to a newly created FCMMessage. The tests then read the
 * posted notification's defaults, flags and the intent it opens.
 */
package jp.nornetia.cremas3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 10 and 11: the push token sent to the server, and notifications from data messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notices = shadowOf(manager);

    /**
     * Arguments must come in key, value pairs; the loop reads two at a time.
     */
    private void receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(FCMMessage.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void refreshedTokenIsPosted() throws Exception {
        // The token goes to the checklogin URL with the device UUID, the token as devid, and
        // nossid "1".
        reply("checklogin", "{\"status\":\"SUCCESS\"}");
        Robolectric.buildService(FCMIID.class).create().get().onTokenRefresh();
        JSONObject req = posted("checklogin");
        assertEquals(new PmUUID(app).getUUID(), req.getString("uuid"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), req.getString("devid"));
        assertEquals("1", req.getString("nossid"));
    }

    @Test
    public void systemMessagePostsNotificationThatOpensTheApp() {
        // For action "system" with a uri, the notification opens MainActivity with URI, title and
        // msg extras. It is posted under the app_name id on the default channel, with all three
        // defaults and auto-cancel.
        receive("action", "system", "title", "Hello", "message", "New crane", "uri", "news/7");
        Notification n = notices.getNotification(R.string.app_name);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New crane", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertTrue(manager.getNotificationChannel(n.getChannelId()) != null);
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        assertEquals(Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL,
                n.flags & (Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("news/7", open.getStringExtra("URI"));
        assertEquals("Hello", open.getStringExtra("title"));
        assertEquals("New crane", open.getStringExtra("msg"));
        // The pending intent's request code is the character 'n'.
        assertEquals((int) 'n', shadowOf(n.contentIntent).getRequestCode());

        // The action matches in any case, and a url key makes the notification open a VIEW intent
        // instead. Posting under the same id replaces the first notification, so only one remains.
        receive("action", "SYSTEM", "title", "Sale", "message", "Today", "url", "https://example.com/sale");
        Intent view = shadowOf(notices.getNotification(R.string.app_name).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/sale", view.getDataString());
        assertEquals(1, notices.size());
    }

    @Test
    public void otherMessagesPostNothing() {
        // An action other than system, an empty message, or a message with no action posts
        // nothing.
        receive("action", "promo", "title", "x", "message", "y");
        receive();
        receive("title", "x");
        assertEquals(0, notices.size());
    }

    @Test
    public void settingsTakeTheirDefaultsAway() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With online_activity true, only the lights default remains. With it false and light,
        // sound and vibration turned off, defaults is 0 and the show-lights flag is cleared.
        prefs.edit().putBoolean("online_activity", true).commit();
        receive("action", "system", "title", "a", "message", "b");
        assertEquals(Notification.DEFAULT_LIGHTS, notices.getNotification(R.string.app_name).defaults);

        prefs.edit().putBoolean("online_activity", false).putBoolean(app.getString(R.string.apprefs_light_key), false)
                .putBoolean(app.getString(R.string.apprefs_sound_key), false)
                .putBoolean(app.getString(R.string.apprefs_vibe_key), false).commit();
        receive("action", "system", "title", "a", "message", "b");
        Notification n = notices.getNotification(R.string.app_name);
        assertEquals(0, n.defaults);
        assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
    }
}
