/*
 * Robolectric tests of the app's first-run registration, run against the HTTPS mock server from
 * ServerTestBase. Each test builds MainActivity and uses start() to wait for the registration
 * choice pane and the area list. It then drives the panes by clicking views and setting spinners
 * and text, running the main looper after each step. Server answers are set per page with reply or
 * noReply before the click that sends the request. posted then reads back the JSON the app sent,
 * and dialogMessage checks the dialog that each bad input or reply must raise.
 */
package jp.nornetia.cremas3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistProfTest extends ServerTestBase {

    /** Starts as a new device and waits for the registration choice and the area list. */
    private MainActivity start() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // areaId stays null until the area list has been read, so waiting on it keeps later
        // spinner steps from running on empty lists.
        waitFor(() -> a.curPane == R.id.p_reg0 && a.areaId != null);
        return a;
    }

    private void click(MainActivity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // A condition that already holds makes waitFor idle the main looper once and return, so
        // the handlers the click posted have run before the test goes on.
        waitFor(() -> true);
    }

    private void select(MainActivity a, int spinner, int position) throws Exception {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        waitFor(() -> true);
    }

    /** New registration up to the terms pane: nickname, area Asia, country Korea. */
    private void fillIn(MainActivity a, String nickname, int area, int country) throws Exception {
        click(a, R.id.reg_newregist);
        ((EditText) a.findViewById(R.id.reg_nickname)).setText(nickname);
        // Positions count the blank first entry, so area 1 is Asia (id 3) and country 2 is the
        // second country of the chosen area.
        select(a, R.id.reg_regn, area);
        select(a, R.id.reg_country, country);
        click(a, R.id.reg_next);
    }

    @Test
    public void areaListsFillSpinnersAndAreaChoosesCountries() throws Exception {
        MainActivity a = start();
        // posted skips the checklogin request and returns the first areainfo body, whose "l" field
        // must carry the device language.
        JSONObject req = posted("areainfo");
        assertEquals(Locale.getDefault().getLanguage(), req.getString("l"));
        // A 0 id comes ahead of the AREAS keys 3 and 5, matching a blank first spinner entry, so
        // the area spinner holds 3 items.
        assertArrayEquals(new Integer[]{0, 3, 5}, a.areaId);
        assertEquals(3, ((Spinner) a.findViewById(R.id.reg_regn)).getAdapter().getCount());
        click(a, R.id.reg_newregist);
        // Position 1 is Asia (id 3), and the countries whose deli_area_id is 3 are Japan (10) and
        // Korea (12), again behind a 0 id and an empty name.
        select(a, R.id.reg_regn, 1);
        assertArrayEquals(new Integer[]{0, 10, 12}, a.curCId);
        assertArrayEquals(new String[]{"", "Japan", "Korea"}, a.curCList);
        // Position 2 is Europe (id 5), to which only France (11) maps, so the country spinner
        // shrinks to 2 entries.
        select(a, R.id.reg_regn, 2);
        assertArrayEquals(new Integer[]{0, 11}, a.curCId);
        assertEquals(2, ((Spinner) a.findViewById(R.id.reg_country)).getAdapter().getCount());
    }

    @Test
    public void badAreaRepliesEndInServerError() throws Exception {
        // Each body breaks the area reply in one way: one of the three lists renamed away, a
        // status other than SUCCESS, or text that is not JSON. Each must end in the server error
        // dialog, whose OK button finishes the activity.
        String[] bodies = {
                AREAS.replace("\"area\"", "\"x\""), AREAS.replace("\"country\"", "\"x\""),
                AREAS.replace("\"deli_area_id\"", "\"x\""), "{\"status\":\"ERROR\"}", "<html>"};
        for (String body : bodies) {
            reply("areainfo", body);
            final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> a.getString(R.string.am_servererr).equals(dialogMessage()));
            clickDialog(android.app.AlertDialog.BUTTON_POSITIVE);
            assertTrue(body, a.isFinishing());
            // Clearing the recorded dialogs keeps the next round's waitFor from matching the
            // dialog this round left behind.
            ShadowAlertDialog.reset();
        }
        // The server now drops the connection after reading the request, which must give the
        // no-response message instead.
        noReply("areainfo");
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.getString(R.string.am_servernoresponse).equals(dialogMessage()));
    }

    @Test
    public void newRegistrationThroughTermsPage() throws Exception {
        final MainActivity a = start();
        fillIn(a, " Taro ", 1, 2);
        assertEquals(R.id.p_reg2, (int) a.curPane);
        // ssid S1 comes from ServerTestBase's checklogin reply, and 12 is Korea's id, picked as
        // position 2 of Asia's list {0, 10, 12}.
        String terms = "https://localhost:8443/kiyaku.php?m=ap&l=" + Locale.getDefault().getLanguage()
                + "&uuid=" + a.puid.getUUID() + "&ssid=S1&delivery_country=12";
        assertEquals(terms, shadowOf(a.mWVreg).getLastLoadedUrl());
        View ok = a.findViewById(R.id.reg_ok);
        // The agree button stays hidden until the terms page has loaded, so the test calls the web
        // view client's onPageFinished by hand.
        assertTrue(ok.getVisibility() != View.VISIBLE);
        shadowOf(a.mWVreg).getWebViewClient().onPageFinished(a.mWVreg, terms);
        assertEquals(View.VISIBLE, ok.getVisibility());

        // Going back to the form and forward again must land on the terms pane once more.
        click(a, R.id.reg_prev);
        assertEquals(R.id.p_reg1, (int) a.curPane);
        click(a, R.id.reg_next);
        assertEquals(R.id.p_reg2, (int) a.curPane);

        reply("regist", "{\"status\":\"SUCCESS\"}");
        click(a, R.id.reg_ok);
        JSONObject req = posted("regist");
        assertEquals(a.puid.getUUID(), req.getString("uuid"));
        // The nickname goes out trimmed. "country" is the device locale's country, not the chosen
        // Korea, which is sent as delivery_country 12 with its area 3.
        assertEquals("Taro", req.getString("nickname"));
        assertEquals(Locale.getDefault().getCountry(), req.getString("country"));
        assertEquals(3, req.getInt("delivery_area"));
        assertEquals(12, req.getInt("delivery_country"));
        waitFor(() -> shadowOf(a.mWV).getLastLoadedUrl() != null);
        assertEquals("https://localhost:8443/index.php?m=ap&uuid=" + a.puid.getUUID() + "&ssid=S1",
                shadowOf(a.mWV).getLastLoadedUrl());
        // checklogin gave usertype 0, and a successful registration must switch it to 1.
        assertEquals("1", a.s_usertype);

        click(a, R.id.reg_ng);
        assertTrue(a.isFinishing());
    }

    @Test
    public void dataCheckStopsBadInput() throws Exception {
        MainActivity a = start();
        String tooLong = "abcdefghijklmnopqrstu";
        // Each row holds a nickname, an area position, a country position and the expected
        // message. Blanks count as no nickname after trimming, 21 characters are too long, and a
        // zero area or country position means no delivery country.
        Object[][] cases = {
                {"", 1, 1, R.string.regerr_nickname}, {"   ", 1, 1, R.string.regerr_nickname},
                {tooLong, 1, 1, R.string.regerr_nicktoolong}, {"Taro", 0, 0, R.string.regerr_deliverycountry},
                {"Taro", 1, 0, R.string.regerr_deliverycountry}};
        for (Object[] c : cases) {
            fillIn(a, (String) c[0], (int) c[1], (int) c[2]);
            assertEquals(a.getString((int) c[3]), dialogMessage());
            // After each failed check the form pane must stay.
            assertEquals(R.id.p_reg1, (int) a.curPane);
            ShadowAlertDialog.reset();
        }
        // The 20-character nickname passes, so the limit lies between 20 and 21 characters.
        fillIn(a, tooLong.substring(1), 1, 1);
        assertEquals(R.id.p_reg2, (int) a.curPane);

        // Next before the area list has come: no area or country is chosen yet.
        replies.put("/areainfo.php", new MockResponse().setBody(AREAS).setBodyDelay(3, TimeUnit.SECONDS));
        MainActivity early = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After this clear, the message read below can only come from the Next click.
        ShadowAlertDialog.reset();
        click(early, R.id.reg_newregist);
        ((EditText) early.findViewById(R.id.reg_nickname)).setText("Taro");
        click(early, R.id.reg_next);
        assertEquals(null, early.areaId);
        assertEquals(early.getString(R.string.regerr_deliverycountry), dialogMessage());
        assertEquals(R.id.p_reg1, (int) early.curPane);
    }

    @Test
    public void registrationRepliesShowDialogs() throws Exception {
        MainActivity a = start();
        fillIn(a, "Taro", 1, 1);
        // Both failures reuse the same activity on the terms pane. The two messages differ, so
        // waiting for each needs no reset between them.
        String[][] cases = {{"DUPLICATEUSER", a.getString(R.string.regerr_duplicateuser)},
                {"ERROR", a.getString(R.string.am_servererr)}};
        for (String[] c : cases) {
            reply("regist", "{\"status\":\"" + c[0] + "\"}");
            click(a, R.id.reg_ok);
            waitFor(() -> c[1].equals(dialogMessage()));
            // A failed registration must not open the main page, so the main web view has loaded
            // nothing.
            assertEquals(null, shadowOf(a.mWV).getLastLoadedUrl());
        }
    }

    @Test
    public void takeoverByMailAndPassword() throws Exception {
        final MainActivity a = start();
        click(a, R.id.reg_maillogin);
        assertEquals(R.id.p_reg3, (int) a.curPane);
        EditText mail = a.findViewById(R.id.reg_mailaddress);
        EditText pass = a.findViewById(R.id.reg_password);
        // A whitespace-only mail address or password counts as empty.
        mail.setText("  ");
        click(a, R.id.reg_frommail);
        assertEquals(a.getString(R.string.regerr_mailaddress), dialogMessage());
        mail.setText("taro@example.com");
        pass.setText(" ");
        click(a, R.id.reg_frommail);
        assertEquals(a.getString(R.string.regerr_password), dialogMessage());

        pass.setText("crane123");
        android.provider.Settings.Secure.putString(a.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "ad1");
        String[][] cases = {{"DUPLICATEUSER", a.getString(R.string.regerr_duplicateuser)},
                {"NOMATCH", a.getString(R.string.regerr_nomatch)}};
        for (String[] c : cases) {
            reply("takeover", "{\"status\":\"" + c[0] + "\"}");
            click(a, R.id.reg_frommail);
            waitFor(() -> c[1].equals(dialogMessage()));
        }
        // posted returns the first takeover request, the DUPLICATEUSER one, because requests to
        // other pages are taken and dropped. Both attempts carry the same fields.
        JSONObject req = posted("takeover");
        assertEquals(a.puid.getUUID(), req.getString("uuid"));
        assertEquals("ad1", req.getString("adid"));
        assertEquals("taro@example.com", req.getString("mailtext"));
        assertEquals("crane123", req.getString("passtext"));
        // Failed takeovers leave the usertype that checklogin gave.
        assertEquals("0", a.s_usertype);

        reply("takeover", "{\"status\":\"SUCCESS\"}");
        click(a, R.id.reg_frommail);
        waitFor(() -> shadowOf(a.mWV).getLastLoadedUrl() != null);
        assertEquals("https://localhost:8443/index.php?m=ap&uuid=" + a.puid.getUUID() + "&ssid=S1",
                shadowOf(a.mWV).getLastLoadedUrl());
        assertEquals("1", a.s_usertype);
    }
}
