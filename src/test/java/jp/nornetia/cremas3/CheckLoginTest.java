package jp.nornetia.cremas3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckLoginTest extends ServerTestBase {

    @Test
    public void unregisteredDeviceSeesRegistrationChoice() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(a.puid.getUUID(), posted("checklogin").getString("uuid"));
        waitFor(() -> a.curPane == R.id.p_reg0);
        assertEquals("0", a.s_usertype);
    }
}
