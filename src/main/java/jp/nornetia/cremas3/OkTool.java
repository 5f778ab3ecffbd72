package jp.nornetia.cremas3;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient that every request of the app shares.
 */
public class OkTool {

    private static OkHttpClient client = null;

    public static synchronized OkHttpClient getOkHttpClient() {
        if ( client == null ) {
            client = new OkHttpClient();
        }
        return client;
    }
}
