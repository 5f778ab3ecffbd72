package jp.nornetia.cremas3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start under Robolectric, the app's host here: launches MainActivity as the launcher does,
 * against the server at the url_* settings, and prints the pane that shows and the URL the main
 * WebView loaded. Run by name only (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (a.curPane == R.id.p_splash && shadowOf(a.mWV).getLastLoadedUrl() == null
                && ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("pane: " + a.getResources().getResourceEntryName(a.curPane));
        System.out.println("url: " + shadowOf(a.mWV).getLastLoadedUrl());
    }
}
