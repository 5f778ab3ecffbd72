/*
 * Posts the device UUID to the login-check URL and turns the answer into the next screen. exec
 * builds the JSON body and queues the call on the shared OkHttp client. The callback runs on an
 * OkHttp worker thread, so the success path and every error path, through showEnd, are posted back
 * through handler. A SUCCESS answer stores usertype and ssid on the activity. It then either
 * switches to the registration pane (usertype "0") or loads the start page with uuid, ssid and an
 * optional notification URI. Any failure ends in a dialog whose only button finishes the activity.
 */
package jp.nornetia.cremas3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login check run from MainActivity.onResume: the server tells from the device UUID whether the
 * user is registered and opens a session. A registered user gets the start page, an unregistered
 * one the registration choice pane p_reg0.
 */
public class CheckLogin {

    /** OkHttp answers on a worker thread; the UI work is posted to the thread that built this. */
    private Handler handler = new Handler();
    /**
     * Set once by the constructor; the posted runnables read or write its puid, s_usertype, ssid,
     * onnewUrlStr and mWV.
     */
    private MainActivity activity = null;

    CheckLogin(MainActivity act) {
        activity = act;
    }

    /**
     * Returns at once, and the outcome arrives later through the callback. If the UUID can't be
     * put into the JSON, nothing is sent and no dialog shows.
     */
    public void exec() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("uuid", activity.puid.getUUID());
        } catch (JSONException e) {
            return;
        }
        OkHttpClient client = OkTool.getOkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .url(activity.getString(R.string.url_checklogin))
                .post(RequestBody.create(JSON, jo.toString()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showEnd(R.string.am_servernoresponse);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A body that isn't JSON makes the JSONObject constructor throw, which leads to
                // the server-error dialog below.
                final String res = response.body().string();
                final String usertype;
                final String ssid;
                try {
                    JSONObject jObj = new JSONObject(res);
                    // A missing status, usertype or ssid key throws JSONException and ends in the
                    // same dialog as a non-SUCCESS status.
                    if (!jObj.getString("status").equalsIgnoreCase("SUCCESS")) {
                        showEnd(R.string.am_servererr);
                        return;
                    }
                    usertype = jObj.getString("usertype");
                    ssid = jObj.getString("ssid");
                } catch (JSONException e) {
                    showEnd(R.string.am_servererr);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both fields are written before the branch, so an unregistered user's
                        // session id is kept too.
                        activity.s_usertype = usertype;
                        activity.ssid = ssid;
                        if (usertype.equals("0")) {
                            // Not registered yet: the registration choice.
                            new SwitchPane(activity).switchPane(R.id.p_reg0);
                            return;
                        }
                        // uuid and ssid go in as they are, but the notification URI is encoded:
                        // for "news/7?x=1" the tests expect &uri=news%2F7%3Fx%3D1.
                        String query = "?m=ap&uuid=" + activity.puid.getUUID() + "&ssid=" + ssid;
                        // A notification's URI names the page to open.
                        if (activity.onnewUrlStr != null) {
                            query += "&uri=" + Uri.encode(activity.onnewUrlStr);
                        }
                        activity.mWV.loadUrl(activity.getString(R.string.url_start) + query);
                    }
                });
            }
        });
    }

    /**
     * Posts the alert so it can be called from the OkHttp thread; the dialog has one button, and
     * it finishes the activity.
     */
    private void showEnd(final int msgid) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(msgid))
                        .setPositiveButton(activity.getString(R.string.btn_end), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        })
                        .show();
            }
        });
    }
}
