/*
 * Test base that runs the app against a local HTTPS mock server on port 8443. Before each test it
 * loads a localhost certificate, sets default answers for checklogin and areainfo, and installs a
 * dispatcher that answers each request from the replies map by path. After each test the server
 * shuts down. Tests change answers with reply and noReply, read what the app sent with posted, and
 * step the Robolectric main looper with waitFor and clickDialog while the app's network work runs
 * on other threads.
 */
package jp.nornetia.cremas3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

/** Serves https://localhost:8443, where the url_* settings point, with a reply per page. */
public abstract class ServerTestBase {
    /**
     * Two areas, Asia 3 and Europe 5. deli_area_id maps each country to its area, putting Japan 10
     * and Korea 12 in Asia and France 11 in Europe.
     */
    static final String AREAS = "{\"status\":\"SUCCESS\",\"area\":{\"3\":\"Asia\",\"5\":\"Europe\"},"
            + "\"country\":{\"10\":\"Japan\",\"11\":\"France\",\"12\":\"Korea\"},"
            + "\"deli_area_id\":{\"10\":\"3\",\"11\":\"5\",\"12\":\"3\"}}";

    protected MockWebServer server = new MockWebServer();
    protected final Map<String, MockResponse> replies = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "changeit".toCharArray();
        // The server presents the key and certificate from this PKCS12 store, which is opened with
        // its password.
        ks.load(new FileInputStream("stubs/localhost.p12"), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.useHttps(ssl.getSocketFactory(), false);
        // HTTP/1.1, so that a reply can cut its connection.
        server.setProtocols(java.util.Collections.singletonList(okhttp3.Protocol.HTTP_1_1));
        // ssid S1 and usertype 0 are the values the tests expect to see in URLs and on the
        // activity.
        reply("checklogin", "{\"status\":\"SUCCESS\",\"usertype\":\"0\",\"ssid\":\"S1\"}");
        reply("areainfo", AREAS);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // One response object answers every request for its path until a test replaces it.
                // Unknown paths get 404.
                MockResponse r = replies.get(request.getPath());
                return r != null ? r : new MockResponse().setResponseCode(404);
            }
        });
        // The port is fixed because the app's URLs name 8443.
        server.start(8443);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected void reply(String page, String body) {
        replies.put("/" + page + ".php", new MockResponse().setBody(body));
    }

    protected void noReply(String page) {
        replies.put("/" + page + ".php", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
    }

    /** The next request to a page, as JSON; the main looper runs meanwhile. */
    protected JSONObject posted(String page) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Requests for other pages are taken off the queue and dropped, so a later posted call
            // for them will not find them.
            RecordedRequest r = server.takeRequest(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (r != null && r.getPath().equals("/" + page + ".php")) return new JSONObject(r.getBody().readUtf8());
        }
        throw new AssertionError("nothing posted to " + page);
    }

    /** Runs the main looper until the condition holds, as the app's answers come on other threads. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked right after an idle pass, so one that already holds returns
            // without sleeping.
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the latest dialog. */
    protected static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest dialog, or null. */
    protected static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a dialog without a message into the text "null", not null.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }
}
