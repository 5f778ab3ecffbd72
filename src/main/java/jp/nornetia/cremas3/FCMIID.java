/*
 * Sends the device's current messaging token to the server whenever Firebase reports a refresh.
 * The token is packed into JSON with the stored device UUID and a nossid value of 1, and posted to
 * url_checklogin; the call is asynchronous and its outcome is ignored.
 */
package jp.nornetia.cremas3;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMIID extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh()
    {
        // onTokenRefresh is the only caller of the private sendRegistrationToServer.
        String token = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token)
    {
        // Uses the application context, so the UUID comes from the same default preferences that
        // CranePanel reads.
        PmUUID puid = new PmUUID(getApplicationContext());

        JSONObject jsob = new JSONObject();

        // pack to JSON
        try {
            jsob.put( "uuid", puid.getUUID() );
            jsob.put( "devid", token );
            jsob.put( "nossid", "1" );
        } catch (JSONException e)  {
            // A packing failure drops this registration without sending anything.
            return;
        }

        OkHttpClient cl = OkTool.getOkHttpClient();

        // Json with post
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        cl.newCall(
                new okhttp3.Request.Builder().url( getString(R.string.url_checklogin) )
                        .post(RequestBody.create(JSON,jsob.toString()))
                        .build()
        ).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Do nothing...
                return;
            }

            @Override
            public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                // The reply is not read, only closed.
                response.close();
                return;
            }
        });

    }
}
