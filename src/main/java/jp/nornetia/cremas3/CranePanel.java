/*
 * Runs a full-screen WebView panel for one crane, identified by the session, crane and user-type
 * extras of the launching intent, and reloads the play page on every resume. Navigation is routed
 * in shouldOverrideUrlLoading: links on the app host get app-mode, language and device UUID
 * parameters, links to a fixed list of outside hosts load inside the panel and clear isPlay, and
 * other links, including mailto links, go to outside apps. Page script reaches the activity
 * through the jsiX bridge, which starts purchases via startBilling and reads or writes the light,
 * sound and vibration preferences. Purchase results come back to purchasesUpdatedListener, which
 * posts each one to a logging endpoint through sendLog.
 */
package jp.nornetia.cremas3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CranePanel extends Activity {

    // BG handler
    public Handler handler = new Handler();

    // Current Locale
    Locale loc = Locale.getDefault();

    // variables to activity
    public String ssid = "";
    /**
     * Like ssid, filled from the launching intent and echoed into the play URL; a missing extra
     * leaves null, which string concatenation writes as the text null.
     */
    String crid = null;
    public String s_userid="";
    public String s_usertype = "";
    public String svrmsg="";

    // web view of the panel
    public WebView mWV = null;

    // true while the play page is shown
    public Boolean isPlay = true;
    /**
     * Selects the play page: 1 picks url_play2, any other value picks url_play; set from the
     * camver extra, with 0 as the default.
     */
    int camver = 0;

    /**
     * Spinner dialog configured in onCreate; the purchase listener cancels it whenever a billing
     * result arrives.
     */
    public ProgressDialog pgDlg = null;
    /**
     * Built in a field initializer before onCreate; the constructor only keeps the context, and
     * preferences are first read when getUUID is called.
     */
    public PmUUID puid = new PmUUID(this);
    final CranePanel mact = this;

    public BillingClient mBillingClient;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private Integer resendInterval = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cranepanel);

        pgDlg = new ProgressDialog( this );
        pgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pgDlg.setCanceledOnTouchOutside(false);

        // extract intent variables
        Intent intent = getIntent();
        ssid = intent.getStringExtra("ssid");
        crid = intent.getStringExtra("crid");
        s_usertype = intent.getStringExtra("usertype");

        // initialize billing manager
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                // Cancelled for every response code, so a failed or cancelled purchase also closes
                // the dialog.
                pgDlg.cancel();
                // Only a successful result with a non-null list is logged, with one sendLog
                // request per purchase.
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    for (Purchase purchase : purchases) sendLog(purchase);
                }
            }
        };

        // The listener set here receives the outcome of each launchBillingFlow call made in
        // startBilling.
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .build();

        // Both callbacks are empty, so nothing reacts to setup or disconnection; startBilling
        // checks isReady instead and shows the unavailable dialog when the connection is not up.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode) {
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        WebView.setWebContentsDebuggingEnabled(true);
        mWV = findViewById(R.id.WebViewId);

        WebSettings settings = mWV.getSettings();
        settings.setBuiltInZoomControls(false);
            settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An HTTPS page may not load HTTP subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Requests the smallest initial scale; with the wide viewport and overview mode set above,
        // the page starts zoomed out to fit the screen width.
        mWV.setInitialScale(1);
        mWV.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWV.setNetworkAvailable(true);
        mWV.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
            }
        });
        mWV.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Boolean urloverride=false;

                // mailto links go to a mail app via ACTION_SENDTO; true is returned even if no app
                // handles them, so the WebView never tries to load them.
                if ( url.substring(0,7).equals("mailto:") ) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.i("urlreplCP",e.getLocalizedMessage());
                    }
                    return true;
                }

                Boolean doReplace = true;
                if (url.matches("https://"+getString(R.string.app_host)+".*")) {
                    // A link to index2.php on the app host closes this panel instead of loading
                    // anything.
                    if (url.matches("https://" + getString(R.string.app_host) + "/index2.php.*")) {
                        CranePanel.this.finish();
                        return true;
                    }
                    //confirm App parameters.(Request)
                    if ( ! url.matches(".*m=ap.*")) {
                        // The separator depends on whether the URL already has a query: & if a ?
                        // is present, ? otherwise.
                        if ( url.matches(".*\\?.*") ) url += "&m=ap&l="+loc.getLanguage();
                        else url += "?m=ap&l="+loc.getLanguage();

                        urloverride = true;
                    }
                    Log.i("urlreplCP",url);
                    // When uuid is already present, the URL is replaced only if m=ap was just
                    // added; a URL that already carries both parameters is left to the WebView's
                    // own navigation.
                    if ( ! url.matches(".*uuid=.*") ) {
                        if ( url.matches(".*\\?.*") ) url +="&uuid="+puid.getUUID();
                        else url +="?uuid="+puid.getUUID();
                    } else {
                        // reload only when a parameter was added
                        doReplace = urloverride;
                    }
                } else {
                    // Check Charged pages...
                    Log.i("urlreplCP","Not CREMAS URL");
                    // Outside hosts not in the isChargeRelated list open in an external app via
                    // ACTION_VIEW and are not loaded here.
                    if ( ! isChargeRelated(url)) {
                        // open external browser.(Google Chrome etc.)
                        Log.i("urlreplCP","Found Outer URL:"+url);

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.i("urlreplCP",e.getLocalizedMessage());
                        }

                        return true;
                    } else {
                        Log.i("urlreplCP", "But Charge related URL:" + url);
                        // but will load on here...
                        urloverride = false;
                        // Records that the panel has left the play page, so the back key reloads
                        // the play page instead of leaving.
                        CranePanel.this.isPlay = false;
                    }
                }
                // load here
                Log.i("urlreplCP","confirm url:"+url);
                // The rewritten URL must be loaded explicitly, because changing the local string
                // alone does not change the navigation. The original navigation is cancelled.
                if ( doReplace ) {
                    // Reached for rewritten app-host URLs and for in-panel outside URLs; loading
                    // here replaces the original navigation, which returning true cancels.
                    view.loadUrl(url);
                    return true;
                }
                // Reached only for app-host URLs that already had both parameters; the default
                // returns false, so the WebView loads the link itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels the load, so no page with an invalid certificate
                // is shown.
                sslErrorHandler.cancel();
            }
        } );
        // Page script calls the bridge methods as jsiX.<method>; on Android 4.2 and later, only
        // methods annotated with JavascriptInterface are reachable.
        mWV.addJavascriptInterface(new jsiX(this),"jsiX");
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lets pages inside the panel, including pages from outside hosts, keep cookies
                // set by other domains.
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWV,true);
            }
        }

        // enable hardware acceleration for this window
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        // onResume, which follows onCreate, needs this value to choose the play URL.
        camver = getIntent().getIntExtra("camver", 0);

    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        // Back on the play page gets the default handling; on any other page, such as one reached
        // through a charge-related link, it reloads the play page with the same parameters as
        // onResume and sets isPlay.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if ( isPlay ) {
                super.onKeyDown(keyCode,event);
            } else {
                //  再生画面に戻る
                mWV.loadUrl(
                        getString((camver==1)?R.string.url_play2:R.string.url_play) +
                                "?m=ap&l=" + loc.getLanguage() + "&crid=" + crid
                                + "&uuid=" +puid.getUUID()
                                + "&ssid=" + ssid
                );
                isPlay = true;
            }
            return true;
        } else {
            // Other keys return false without calling super.onKeyDown.
            return false;
        }
    }
    @Override
    public void onResume() {
        // Also runs right after onCreate, so this is what first loads the play page; every return
        // to the activity reloads it and sets isPlay, replacing any other page that was open.
        // Example: camver 0 and language en give
        // url_play?m=ap&l=en&crid=<crid>&uuid=<uuid>&ssid=<ssid>.
        super.onResume();
        if ( mWV != null ) {
            mWV.onResume();
            mWV.resumeTimers();
        }
        //  再生画面に戻る
        mWV.loadUrl(
                getString((camver==1)?R.string.url_play2:R.string.url_play) +
                        "?m=ap&l=" + loc.getLanguage() + "&crid=" + crid + "&uuid=" + puid.getUUID()
                        + "&ssid=" + ssid
        );
        isPlay = true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( mWV != null ) {
            mWV.onPause();
            // pauseTimers pauses JavaScript timers for every WebView in the process; onResume
            // resumes them.
            mWV.pauseTimers();
            mWV.stopLoading();
        }
    }
    @Override
    protected void onDestroy() {
        // The clients are detached before destroy so no callback reaches this activity during
        // teardown; mWV is then nulled so the null check in onPause skips it.
        if (mWV != null) {
            mWV.stopLoading();
            mWV.setWebChromeClient(null);
            mWV.setWebViewClient(null);
            unregisterForContextMenu(mWV);
            mWV.destroy();
            mWV=null;
        }
        super.onDestroy();
    }

    private boolean isChargeRelated(String url) {

        if ( url.matches("https://.*\\.sps-system\\.com/.*") ) {
            return true;
        }

        if ( url.matches("https://.*\\.mydocomo\\.com/.*") ) {
            return true;
        }
        if ( url.matches("https://.*\\.docomo\\.ne\\.jp/.*") ) {
            return true;
        }
        if ( url.matches("https://.*\\.auone\\.jp/.*") ) {
            return true;
        }
        if ( url.matches("https://.*\\.wow-s\\.jp/.*") ) {
            return true;
        }
        if ( url.matches("https://.*\\.softbank\\.jp/.*") ) {
            return true;
        }
        if ( url.matches("https://.*\\.webmoney\\.ne\\.jp/.*") ) {
            return true;
        }
        if ( url.matches("https://.*\\.paypal\\.com/.*") ) {
            return true;
        }
        return false;
    }

    /* Run from jsiX( JavascriptInterface ) */
    public void startBilling(String chargesku)
    {
        int ecode = 0;
        // This local PmUUID shadows the field; both read the same stored UUID from preferences.
        PmUUID puid = new PmUUID(this);

        if ( mBillingClient.isReady()) {
            // The account id is the SHA-256 hash of the device UUID and package name from
            // getHashID, not the raw UUID.
            BillingFlowParams.Builder bfp = BillingFlowParams.newBuilder()
                    .setSku(chargesku)
                    .setType(BillingClient.SkuType.INAPP)
                    .setAccountId(puid.getHashID());
            // Opens the purchase screen; the final result is delivered later to
            // purchasesUpdatedListener, not here.
            ecode = mBillingClient.launchBillingFlow(this, bfp.build());
        } else {
            // A client that is not connected yet is treated as unavailable.
            ecode = BillingClient.BillingResponse.BILLING_UNAVAILABLE;
        }

        // Only a launch result other than OK shows this alert; its OK button just closes it.
        if (ecode!= BillingClient.BillingResponse.OK) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
            dialogBuilder.setMessage( getString(R.string.am_billngserviceunavailable) )
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            dialogBuilder.show();
        }
    }

    /**
     * JavaScript bridge added to the panel's WebView under the name jsiX; it holds the activity
     * and forwards page calls to it. The three flags are stored as booleans in the default
     * preferences and passed to the page as 1 or 0; FCMMessage reads the same keys when building
     * notifications.
     */
    public static class jsiX {
        CranePanel cp;

        // jsiX creator
        jsiX(final CranePanel cranePanel) {
            cp = cranePanel;
        }

        @JavascriptInterface
        public void chargeCoin(String sku) {
            // The SKU is passed from the page unchanged.
            cp.startBilling(sku);
        }

        @JavascriptInterface
        public int getLight() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cp);
            // An unset key counts as on, so a fresh install reports 1; the sound and vibration
            // getters below follow the same rule.
            return (prefs.getBoolean(cp.getString(R.string.apprefs_light_key), true)) ? 1 : 0;
        }
        @JavascriptInterface
        public int getSound() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cp);
            return (prefs.getBoolean(cp.getString(R.string.apprefs_sound_key), true)) ? 1 : 0;
        }
        @JavascriptInterface
        public int getVibe() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cp);
            return (prefs.getBoolean(cp.getString(R.string.apprefs_vibe_key), true)) ? 1 : 0;
        }
        @JavascriptInterface
        public void setLight(int flag) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cp);
            // Any positive flag stores true, and zero or a negative flag stores false; commit
            // writes synchronously before returning.
            prefs.edit().putBoolean(cp.getString(R.string.apprefs_light_key), flag > 0).commit();
        }
        @JavascriptInterface
        public void setSound(int flag) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cp);
            prefs.edit().putBoolean(cp.getString(R.string.apprefs_sound_key), flag > 0).commit();
        }
        @JavascriptInterface
        public void setVibe(int flag) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cp);
            prefs.edit().putBoolean(cp.getString(R.string.apprefs_vibe_key), flag > 0).commit();
        }
    }

    // SendLog to Server for debugging.
    public void sendLog(Purchase p)
    {
        // Posts the purchase fields, including the token and signature, together with the device
        // UUID, as one JSON object to url_debugdump.
        JSONObject jsob = new JSONObject();

        // pack to JSON
        try {
            jsob.put("serial", puid.getUUID());
            jsob.put("pgm", "CranePanel.java");
            jsob.put("orderid",p.getOrderId());
            jsob.put("productid",p.getSku());
            jsob.put("itempurchase",p.getOriginalJson());
            jsob.put("ptoken",p.getPurchaseToken());
            jsob.put("signature",p.getSignature());
        } catch ( JSONException e) {
            // If packing fails, nothing is sent.
            return;
        }

        OkHttpClient cl = OkTool.getOkHttpClient();

        // JSON post
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // enqueue sends on OkHttp's own threads, so the caller returns at once; a failure is
        // ignored.
        cl.newCall(
                new Request.Builder().url(getString(R.string.url_debugdump))
                        .post(RequestBody.create(JSON,jsob.toString()))
                        .build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Do nothing...
                return;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The reply is not read, only closed.
                response.close();
                return;
            }
        });
        return;
    }
}
