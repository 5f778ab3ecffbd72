/*
 * Hosts the app's main screen: a WebView that shows the service's pages, plus the Google Play
 * Billing purchase flow behind it. Navigation in the WebView is routed by URL: pages on the app
 * host get the m=ap, language and uuid parameters appended, play URLs open CranePanel,
 * payment-provider pages stay inside the WebView, and any other URL goes to an outside app. A
 * purchase moves through the local "consumelog" table by its rstate: onPurchasesUpdated inserts it
 * as 0, fetchItemInfo adds item details and sets 1, doPurchase consumes it and sets 3, and
 * sendBuyResult posts it to the server and deletes it, retrying with a growing delay while rows
 * remain. Page JavaScript reaches light, sound and vibration settings and starts purchases through
 * the jsiX bridge.
 */
package jp.nornetia.cremas3;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
 * Every billing, database and network callback below runs against this one activity, reached
 * through the mact alias and the shared fields.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Holds the Bundle last passed to onCreate; being static, it is shared by every instance of
     * the activity.
     */
    static private Bundle sis = null;
    /**
     * Built in onCreate with purchasesUpdatedListener and disconnected in onDestroy; startBilling
     * checks isReady() before using it.
     */
    public BillingClient mBillingClient;
    private PurchasesUpdatedListener purchasesUpdatedListener;

    public Handler handler = new Handler();

    Locale loc = Locale.getDefault();
    /**
     * The session id, passed to CranePanel as the "ssid" extra.
     */
    public String ssid = "";
    public String s_userid = "";
    /**
     * User type; "0" marks a user who is still registering, which changes the back-key handling
     * and skips the login check in onResume.
     */
    public String s_usertype = "";
    public String svrmsg = "";

    /**
     * The second WebView, shown in the kiyaku_web pane; it is set up in onCreate and destroyed in
     * onDestroy.
     */
    public WebView mWVreg = null;
    public JSONObject joDeliCountry = null;
    public Integer[] areaId = null;
    public Integer[] countryId = null;
    public String[] countryList = null;
    public Integer[] countryAreaId = null;
    public Integer[] curCId = null;
    public String[] curCList = null;

    /**
     * Id of the pane currently shown, starting at the splash pane; dlgQuitApl compares it with
     * p_reg1.
     */
    public Integer curPane = R.id.p_splash;

    public WebView mWV = null;
    /**
     * The "URI" extra of the launching intent, or null when the intent has none.
     */
    public String onnewUrlStr = null;
    /**
     * When not null, this is added as a crid parameter to the query built after a purchase result,
     * and it is reset to null once that result has been handled.
     */
    String crid = null;

    /**
     * Spinner dialog covering purchase processing; it is cancelled when a purchase update arrives
     * and hidden when a page finishes loading or the server answers.
     */
    public ProgressDialog pgDlg = null;

    /**
     * Supplies the device id added to URLs and to the JSON sent to the server.
     */
    public PmUUID puid = new PmUUID(this);

    /**
     * Alias of this for the anonymous listeners below, where a bare this would mean the listener
     * itself.
     */
    final MainActivity mact = this;

    /**
     * Retry delay in milliseconds for sendBuyResult. It is 0 when idle, becomes 3000 on the first
     * retry and grows by 3/2 after each scheduled run (3000, 4500, 6750, 10125, ...). No new retry
     * is scheduled once it reaches 60000, and it goes back to 0 when the table is empty.
     */
    private Integer resendInterval = 0;


    /**
     * Sets up, in order, the notification channel, the progress dialog, the purchase listener and
     * billing connection, both WebViews and the launch URI, then hands control to RegistProf to
     * start the profile registration flow.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Notification Channelの用意
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            NotificationChannel mChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }

        pgDlg = new ProgressDialog(this);       //プログレスダイアログ(PlayStoreの購入処理用)
        pgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A tap outside the dialog must not dismiss it while a purchase is being processed.
        pgDlg.setCanceledOnTouchOutside(false);

        //課金イベントへのリスナーを設定
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                pgDlg.cancel();
                // On success, each purchase that belongs to this package is sent to the debug log
                // and stored as an rstate 0 row, and fetchItemInfo then starts the fetch, consume
                // and report chain. Purchases of other packages are counted in purchasecount but
                // never stored.
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    int purchasecount = 0;
                    SQLiteDatabase cldb = new CLogDB(mact).getWritableDatabase();
                    for (Purchase purchase : purchases) {
                        if (purchase.getPackageName().equalsIgnoreCase(mact.getPackageName())) {
                            sendLog(purchase);
                            ContentValues cv = new ContentValues();
                            cv.put("orderid", purchase.getOrderId());
                            cv.put("productid", purchase.getSku());
                            // Left empty here; fetchItemInfo writes the description into this
                            // column later.
                            cv.put("itemdetail", "");
                            cv.put("itempurchase", purchase.getOriginalJson());
                            cv.put("ptoken", purchase.getPurchaseToken());
                            cv.put("signature", purchase.getSignature());
                            cv.put("rescode", responseCode);
                            // rstate 0 means the purchase is recorded and still waits for its item
                            // details.
                            cv.put("rstate", 0);
                            cldb.insert("consumelog", null, cv);
                        }
                        purchasecount++;
                    }
                    Log.i("cmlogs", "1st buycount:" + Integer.toString(purchasecount));
                    cldb.close();
                    // Runs once after all rows are inserted, so one item query covers every
                    // purchase in this update.
                    fetchItemInfo();
                    //コンシューム処理はdoPurchase()の中で行う
                } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED || (responseCode == BillingClient.BillingResponse.OK && purchases == null)) {
                    // ユーザによるキャンセル
                    Toast.makeText(mact, mact.getText(R.string.am_billingcancelled), Toast.LENGTH_SHORT).show();
                } else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
                    // 課金サービス利用不可
                    new AlertDialog.Builder(mact).setMessage(mact.getString(R.string.am_billngserviceunavailable)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();
                } else {
                    // Any other code is shown after the error text, e.g. code 6 gives the message
                    // followed by "6".
                    new AlertDialog.Builder(mact).setMessage(mact.getString(R.string.am_billingerror) + Integer.toString(responseCode)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            }
        };

        // The listener has to be attached when the client is built, because purchase results are
        // delivered only to it.
        mBillingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).build();

        // Leftover purchases are handled only once setup reports OK, because queryPurchases and
        // consumeAsync need a live connection.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    consumeRestItem();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted; while the client is not ready, startBilling reports
                // billing as unavailable.
                ;
            }
        });

        WebView.setWebContentsDebuggingEnabled(true);

        //WebView作成と動作上のオプション設定
        mWV = findViewById(R.id.WebViewId);
        WebSettings webSettings = mWV.getSettings();
        webSettings.setBuiltInZoomControls(false);
        // JavaScript is needed by the pages and by the jsiX bridge added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pages loaded over https may not pull in http resources; the setting exists only from
            // Lollipop.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // The initial scale of 1 percent works together with the overview mode and wide viewport
        // set above.
        mWV.setInitialScale(1);             //初期の表示倍率
        mWV.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWV.setNetworkAvailable(true);

        WebChromeClient mWChromeClient = new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                return;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 権限要求には応じない
            }
        };
        mWV.setWebChromeClient(mWChromeClient);

        WebViewClient mWVClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // mailto links go to a mail app; when none is installed the error is only logged
                // and the WebView still does not navigate.
                if( url.substring(0,7).equals("mailto:")) {
                    try {
                        startActivity(new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.i("urlrepl",e.getLocalizedMessage());
                    }
                    return true;
                }

                // Set whenever the URL is changed or is a payment page, so that it gets loaded
                // explicitly below.
                Boolean ftLoadURL = false;

                // app_host is used as part of a regular expression, so any dots in it match any
                // character.
                if( url.matches("https://" + getString(R.string.app_host) + ".*") ) {
                    // The separator depends on whether a query exists: "?" starts one and "&"
                    // extends it, e.g. "/a?x=1" becomes "/a?x=1&m=ap&l=ja".
                    if( !url.matches(".*m=ap.*")) {
                        ftLoadURL = true;
                        if(url.matches(".*\\?.*")) url += "&m=ap&l=" + loc.getLanguage();
                        else url += "?m=ap&l=" + loc.getLanguage();
                    }
                    Log.i("urlrepl",url);
                    // Checked separately from m=ap, so a URL that already has m=ap but lacks uuid
                    // still gets the device id.
                    if( !url.matches(".*uuid=.*")) {
                        ftLoadURL = true;
                        if(url.matches(".*\\?.*")) url += "&uuid=" + puid.getUUID();
                        else url += "?uuid=" + puid.getUUID();
                    }
                    // Play URLs are matched after the parameters are added and never load in the
                    // WebView; they open CranePanel with camver 1 for url_play2 and 0 for
                    // url_play, along with the crid query parameter, the session id and the user
                    // type.
                    if( url.matches(getString(R.string.url_play) + ".*") || url.matches(getString(R.string.url_play2) + ".*")) {
                        Log.i("urlrepl","Play URL found.");
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent();
                        if( url.matches(getString(R.string.url_play2) + ".*")) {
                            intent.putExtra("camver",1);
                        } else {
                            intent.putExtra("camver",0);
                        }
                        intent.putExtra("ssid", ssid);
                        intent.putExtra("crid", uri.getQueryParameter("crid"));
                        intent.putExtra("usertype", s_usertype);
                        intent.setClass(getBaseContext(), CranePanel.class);
                        startActivity(intent);
                        return true;
                    }
                } else {
                    // Off-host URLs are loaded inside the WebView only when they are payment
                    // pages, so the payment can finish in the app; all others are opened by
                    // whatever app handles ACTION_VIEW.
                    ftLoadURL = true;
                    Log.i("urlrepl","Not CREMAS URL");
                    if( isChargeRelated(url) ) {
                        Log.i("urlrepl","But Charge related URL:" + url);
                    } else {
                        Log.i("urlrepl","Found Outer URL:" + url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.i("urlrepl",e.getLocalizedMessage());
                        }
                        return true;
                    }
                }

                //confirm.....
                Log.i("urlrepl", "confirm url:" + url);
                if( ftLoadURL ) {
                    // The original navigation is cancelled, so only this load runs.
                    view.loadUrl(url);
                    return true;
                } else {
                    // URLs on the app host that already carry m=ap and uuid need no change and
                    // load normally.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished load, including loads of payment pages, brings the web pane to the
                // front and removes the spinner.
                new SwitchPane(mact).switchPane(R.id.p_webview);
                pgDlg.hide();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error stops the load instead of going on.
                handler.cancel();
            }
        };
        mWV.setWebViewClient(mWVClient);

        // Page scripts call the bridge methods as window.jsiX.
        mWV.addJavascriptInterface(new jsiX(this), "jsiX");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager cm = CookieManager.getInstance();
                // Third-party cookies are allowed only in mWV, and only on Lollipop and later,
                // where this setting exists.
                cm.setAcceptThirdPartyCookies(mWV, true);
            }
        }

        // The terms WebView keeps default settings apart from mixed content, so JavaScript stays
        // off in it, and it also cancels on SSL errors.
        mWVreg = findViewById(R.id.kiyaku_web);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWVreg.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        mWVreg.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        //ハードウェアアクセラレーションを有効にする
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The saved state is kept in the static field before registration setup begins.
        sis = savedInstanceState;
        // A notification names the page to open; CheckLogin passes it on to url_start.
        onnewUrlStr = getIntent().getStringExtra("URI");

        //初期化(プロファイル設定のプロファイル登録処理に入る)
        new RegistProf(this).setup();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if( mWV.canGoBack() && !mWV.getUrl().matches(".*index2.*")) {
                Log.i("goback", "simple goback");
                mWV.goBack();
                Log.i("goback", mWV.getOriginalUrl());
                return true;
            } else {
                dlgQuitApl(s_usertype);
            }
        }
        return false;
    }

    /**
     * For a user still registering (type "0"), back on the terms pane p_reg1 asks whether to quit,
     * and back on any other pane returns to p_reg1. All other users get the quit question
     * directly. Choosing yes stores userrecognition = true and finishes the activity.
     */
    private boolean dlgQuitApl(String usertype) {
        boolean ftUserRegist = usertype.equalsIgnoreCase("0");
        if( ftUserRegist ) {
            if(curPane == R.id.p_reg1) {
                //サービス加入規約面表示中に「戻る」が押されたらアプリ終了の確認
                new AlertDialog.Builder(this).setMessage(R.string.am_finishapplication).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        // commit() writes synchronously, so the flag is saved before finish()
                        // runs.
                        prefs.edit().putBoolean("userrecognition", true).commit();
                        finish();
                        return;
                    }
                }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                }).show();
                return false;
            } else {
                //サービス加入規約面表示中以外の「戻る」は加入規約面(p_reg1)に戻す
                SwitchPane sp = new SwitchPane(this);
                sp.switchPane(R.id.p_reg1);
                return true;
            }
        }

        new AlertDialog.Builder(this).setMessage(R.string.am_finishapplication).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                prefs.edit().putBoolean("userrecognition", true).commit();
                finish();
                return;
            }
        }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        }).show();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWV != null) {
            mWV.onResume();
            // resumeTimers acts on every WebView in the process, which covers mWVreg as well.
            mWV.resumeTimers();
        }
        if( s_usertype.equalsIgnoreCase("0") ) {
            ;
        } else {
            //ユーザ・プロファイルのチェック
            new CheckLogin(this).exec();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWV != null) {
            mWV.onPause();
            mWV.pauseTimers();
            mWV.stopLoading();
        }
    }

    @Override
    protected void onDestroy() {
        mBillingClient.endConnection();
        if (mWV != null) {
            mWV.stopLoading();
            mWV.setWebChromeClient(null);
            mWV.setWebViewClient(null);
            unregisterForContextMenu(mWV);
            mWV.destroy();
            mWV = null;
        }
        if (mWVreg != null) {
            mWVreg.stopLoading();
            mWVreg.setWebChromeClient(null);
            mWVreg.setWebViewClient(null);
            unregisterForContextMenu(mWVreg);
            mWVreg.destroy();
            mWVreg = null;
        }
        super.onDestroy();
    }

    private boolean isChargeRelated(String url) {

        if( url.matches("https://.*\\.sps-system\\.com/.*") ) return true;      //ソフトバンク・キャリア決済用
        if( url.matches("https://.*\\.mydocomo\\.com/.*") ) return true;        //ドコモ・キャリア決済用
        if( url.matches("https://.*\\.docomo\\.ne\\.jp/.*") ) return true;      //ドコモ・キャリア決済用
        if( url.matches("https://.*\\.auone\\.jp/.*") ) return true;            //KDDIキャリア決済用
        if( url.matches("https://.*\\.wow-s\\.jp/.*") ) return true;            //KDDIキャリア決済用
        if( url.matches("https://.*\\.softbank\\.jp/.*") ) return true;         //ソフトバンク・キャリア決済用
        if( url.matches("https://.*\\.webmoney\\.ne\\.jp/.*") ) return true;    //WebMoney決済用
        if( url.matches("https://.*\\.paypal\\.com/.*") ) return true;          //PayPal決済用

        return false;
    }

    /**
     * Starts Play's purchase screen for one item; the outcome reaches purchasesUpdatedListener,
     * not this method.
     */
    public void startBilling(String sItemID) {

        // Starting from BILLING_UNAVAILABLE makes a client that is not ready produce the same
        // dialog as a failed launch.
        int billingResponseCode = BillingClient.BillingResponse.BILLING_UNAVAILABLE;   // 未接続時は課金サービス利用不可扱い
        PmUUID puid = new PmUUID(this);

        if( mBillingClient.isReady() ) {
            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                    .setSku(sItemID)
                    .setType(BillingClient.SkuType.INAPP)
                    .setAccountId(puid.getHashID());
            billingResponseCode = mBillingClient.launchBillingFlow(this,billingFlowParamsBuilder.build());
        }
        // Any code other than OK shows the unavailable message, whatever the actual code was.
        if( billingResponseCode != BillingClient.BillingResponse.OK) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.am_billngserviceunavailable)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    /**
     * Collects the product ids of all rstate 0 rows and asks Play for their details. On OK, each
     * returned item updates every row with that product id to rstate 1 with description, price in
     * micros and currency. Rows still at 0, meaning items Play did not return, are deleted, and
     * doPurchase continues the chain. On any other code the rows stay at 0 for a later retry. With
     * no rstate 0 rows nothing is queried.
     */
    public void fetchItemInfo() {
        SQLiteDatabase cldb = new CLogDB(this).getWritableDatabase();
        Cursor cur = cldb.query("consumelog",null,"rstate = ?", new String[]{ "0"},null,null,"_id");
        if( cur.getCount() > 0 ) {
            Log.i("cmlogs", "count:" + cur.getCount());
            // A product bought twice appears twice in this list; the update by product id covers
            // both rows either way.
            List<String> skuList = new ArrayList<String>();
            int aidx = cur.getColumnIndex("productid");
            while (cur.moveToNext()) {
                skuList.add(cur.getString(aidx));
            }
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    // The callback runs after the outer method has closed its own handle, so it
                    // opens a new one.
                    SQLiteDatabase cldb = new CLogDB(mact).getWritableDatabase();
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            ContentValues cv = new ContentValues();
                            cv.put("itemdetail", skuDetails.getDescription());
                            cv.put("pricemicro", skuDetails.getPriceAmountMicros());
                            cv.put("currency", skuDetails.getPriceCurrencyCode());
                            cv.put("rstate", 1);
                            cldb.update("consumelog", cv, "productid = ?", new String[]{skuDetails.getSku()});
                        }
                        cldb.delete("consumelog", "rstate = ?", new String[]{"0"});
                        doPurchase();
                    }
                    cldb.close();
                }
            });
        }
        cur.close();
        cldb.close();
    }

    /**
     * Starts one consume call per rstate 1 row. Each callback marks the row with that token as
     * rstate 3 and records the response code, whether or not the consume succeeded, then calls
     * sendBuyResult, so a batch of n rows leads to n calls of it.
     */
    public void doPurchase() {
        SQLiteDatabase cldb = new CLogDB(this).getWritableDatabase();
        Cursor cur = cldb.query("consumelog",null,"rstate = ?", new String[]{ "1"},null,null,"_id");
        Log.i("cmlogs", "doPurchase.conlog[1].count:"+Integer.toString(cur.getCount()));
        int a_token = cur.getColumnIndex("ptoken");
        // Rows stay at rstate 1 until their callback runs, so a second call made before then
        // consumes the same tokens again.
        if( cur.getCount() > 0 ) {
            while (cur.moveToNext()) {
                mBillingClient.consumeAsync(cur.getString(a_token), new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        SQLiteDatabase cldb = new CLogDB(mact).getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put("rstate", 3);
                        cv.put("rescode", responseCode);
                        cldb.update("consumelog", cv, "ptoken = ?", new String[]{purchaseToken});
                        cldb.close();
                        sendBuyResult();
                    }
                });
            }
        }
        cur.close();
        cldb.close();
    }

    /**
     * Posts every rstate 3 row to url_googlepurchase as JSON, one request per row. The row's _id
     * travels as "payload", and the server echoes it back so the response can find and delete that
     * row.
     */
    public void sendBuyResult() {
        SQLiteDatabase cldb = new CLogDB(this).getWritableDatabase();
        Cursor cur = cldb.query("consumelog",null,"rstate = ?", new String[]{ "3"},null,null,"_id");
        if( cur.getCount() > 0 ) {
            while (cur.moveToNext()) {
                int a_rowid   = cur.getColumnIndex("_id");
                int a_itmprc  = cur.getColumnIndex("itempurchase");
                int a_rescode = cur.getColumnIndex("rescode");
                int a_price = cur.getColumnIndex("pricemicro");
                int a_ccy = cur.getColumnIndex("currency");
                int a_sgn = cur.getColumnIndex("signature");
                PmUUID puid = new PmUUID(this);
                // Built as text, e.g. 120000000 micros in JPY becomes
                // {"price_amount_micros":120000000,"price_currency_code":"JPY"}.
                String s_dump = "{\"price_amount_micros\":"+Long.toString(cur.getLong(a_price))+",\"price_currency_code\":\""+cur.getString(a_ccy)+"\"}";
                JSONObject jo = new JSONObject();
                try {
                    jo.put("serial", puid.getUUID());
                    jo.put("itemdetail", s_dump);
                    jo.put("itempurchase", cur.getString(a_itmprc));
                    jo.put("googleappstatus", cur.getString(a_rescode));
                    jo.put("payload", cur.getString(a_rowid));
                    jo.put("signature", cur.getString(a_sgn));
                } catch (JSONException e) {
                    // A failed put leaves that field out, and the object is still sent.
                    ;
                }

                OkHttpClient okc = OkTool.getOkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                Request okreq = new Request.Builder().url(getString(R.string.url_googlepurchase)).post(RequestBody.create(JSON, jo.toString())).build();
                okc.newCall(okreq).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mact.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pgDlg.hide();
                                new AlertDialog.Builder(mact).setMessage(mact.getString(R.string.am_servernoresponse)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ;
                                    }
                                }).show();
                            }
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String res = response.body().string();
                        JSONObject svrjo = null;
                        String googst = null;
                        String prid = null;
                        try {
                            svrjo = new JSONObject(res);
                            googst = svrjo.getString("status");
                            prid = svrjo.getString("payload");
                        } catch (JSONException e) {
                            ;
                        }
                        // Defaults used for tracking when no row matches the payload.
                        Float bamt = 0.0F;
                        String bccy = "JPY";
                        SQLiteDatabase cldb = new CLogDB(mact).getWritableDatabase();
                        if( prid != null ) {
                            Cursor cur = cldb.query("consumelog", null, "_id = ?", new String[]{prid}, null, null, "_id");
                            if (cur.moveToNext()) {
                                int a_price = cur.getColumnIndex("pricemicro");
                                int a_ccy = cur.getColumnIndex("currency");
                                // Micros are divided by one million, e.g. 120000000 gives 120.0.
                                bamt = cur.getFloat(a_price) / 1000000.0F;
                                bccy = cur.getString(a_ccy);
                            }
                            cur.close();
                            // Besides the reported row, rows whose consume returned 8
                            // (ITEM_NOT_OWNED in this billing library) are dropped as well.
                            cldb.delete("consumelog", "_id = ? or rescode = 8", new String[]{prid});
                            Log.i("cmlogs", "delete _id:" + prid);
                        }
                        // Retrying if there is a purchase history....
                        Cursor cur = cldb.query("consumelog", null, null, null, null, null, "_id");
                        // Any row left, whatever its rstate, schedules the whole chain again after
                        // resendInterval; handler was created on the UI thread, so the retry runs
                        // there. Each response with rows left schedules its own run.
                        if( cur.getCount() > 0 ) {
                            Log.i("cmlogs", "retry.dbcount:" + Integer.toString(cur.getCount()));
                            if( resendInterval < 60000 ) {
                                if(resendInterval <= 0) resendInterval = 3000;   // 3sec.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchItemInfo();
                                        doPurchase();
                                        sendBuyResult();
                                        resendInterval = resendInterval * 3 / 2;
                                    }
                                }, resendInterval);
                            }
                        } else {
                            resendInterval = 0;
                        }
                        cur.close();
                        // Only a reply that carries a status leads to tracking or an error dialog.
                        if( googst != null ) {
                            final String fstatus = googst;
                            final Float fprice = bamt;
                            final String fpcc = bccy;
                            mact.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pgDlg.hide();
                                    String frqstr = "?m=ap" + "&uuid=" + MainActivity.this.puid.getUUID() + "&ssid=" + ssid + (crid != null ? "&crid=" + crid : "");
                                    // A "SUCCESS" status (any case) reports the revenue to Adjust
                                    // and a purchase event with price and currency to AppsFlyer;
                                    // any other status shows the billing error.
                                    if( fstatus.equalsIgnoreCase("SUCCESS")) {
                                        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
                                        adjustEvent.setRevenue(fprice,fpcc);
                                        Adjust.trackEvent(adjustEvent);
                                        // Tracking for AppsFlyer
                                        Map<String, Object> eventValues = new HashMap<String, Object>();
                                        eventValues.put(AFInAppEventParameterName.REVENUE, fprice);
                                        eventValues.put(AFInAppEventParameterName.CURRENCY,  fpcc);
                                        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), AFInAppEventType.PURCHASE, eventValues);
                                    } else {
                                        new AlertDialog.Builder(mact).setMessage(mact.getString(R.string.am_billingerror)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ;
                                            }
                                        }).show();
                                    }
                                    crid = null;
                                }
                            });
                        }
                        cldb.close();
                    }
                });
            }
        }
        cur.close();
        cldb.close();
    }

    /**
     * Called once billing setup succeeds. It consumes every in-app purchase this package still
     * owns, ignoring the results, so those items can be bought again. If any consumelog rows
     * survive from an earlier run, it logs their _id, response code and rstate and runs the fetch,
     * consume and report chain for them.
     */
    private void consumeRestItem() {
        Purchase.PurchasesResult respurch = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> restpurchase = respurch.getPurchasesList();
        // The three calls below each read the table themselves and work only on rows in their own
        // rstate.
        for( Purchase purchase : restpurchase ) {
            if( purchase.getPackageName().equalsIgnoreCase(getPackageName())) {
                mBillingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        ;
                    }
                });
            }
        }
        SQLiteDatabase cldb = new CLogDB(this).getWritableDatabase();

        Cursor cur = cldb.query("consumelog",null,null,null,null,null,"_id");
        if( cur.getCount() > 0 ) {
            String mes = "";
            while (cur.moveToNext()) {
                int a_rowid = cur.getColumnIndex("_id");
                int a_rescode = cur.getColumnIndex("rescode");
                int a_rstate = cur.getColumnIndex("rstate");
                mes += "_id:" + cur.getLong(a_rowid) + ", rc:" + cur.getInt(a_rescode) + ", rs:" + cur.getInt(a_rstate) + "\n";
            }
            cur.close();
            Log.i("cmlogs", mes);

            fetchItemInfo();
            doPurchase();
            sendBuyResult();
        }
        cldb.close();
    }

    /**
     * Sends the raw purchase fields to url_debugdump without waiting for the result; failures are
     * ignored, the response is closed to free the connection, and a JSON error ends the method
     * before anything is sent.
     */
    public void sendLog(Purchase pch) {
        JSONObject sendlog = new JSONObject();
        try {
            sendlog.put("serial", puid.getUUID());
            sendlog.put("pgm", "MainActivity.java");
            sendlog.put("orderid", pch.getOrderId());
            sendlog.put("productid", pch.getSku());
            sendlog.put("itempurchase", pch.getOriginalJson());
            sendlog.put("ptoken", pch.getPurchaseToken());
            sendlog.put("signature", pch.getSignature());
        } catch (JSONException e) {
            return;
        }

        OkHttpClient okc = OkTool.getOkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Request okreq = new Request.Builder().url(getString(R.string.url_debugdump)).post(RequestBody.create(JSON, sendlog.toString())).build();
        okc.newCall(okreq).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * Methods exposed to page JavaScript as window.jsiX. The setters store flag > 0 as a boolean
     * in the default preferences, e.g. setSound(0) stores false. The getters return 1 or 0 and
     * give 1 when nothing has been stored yet.
     */
    public static class jsiX {
        MainActivity mact;
        jsiX(MainActivity mact) {
            this.mact = mact;
        }
        @JavascriptInterface
        public void setLight( int flag ) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mact);
            // commit() writes synchronously, so a getter called right after sees the new value.
            appPrefs.edit().putBoolean(mact.getString(R.string.apprefs_light_key), flag > 0 ).commit();
            return;
        }
        @JavascriptInterface
        public void setSound( int flag ) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mact);
            appPrefs.edit().putBoolean(mact.getString(R.string.apprefs_sound_key), flag > 0).commit();
            return;
        }
        @JavascriptInterface
        public void setVibe(int flag) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mact);
            appPrefs.edit().putBoolean(mact.getString(R.string.apprefs_vibe_key), flag > 0).commit();
            return;
        }
        @JavascriptInterface
        public int getLight() {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mact);
            return appPrefs.getBoolean(mact.getString(R.string.apprefs_light_key), true) ? 1 : 0;
        }
        @JavascriptInterface
        public int getSound() {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mact);
            return appPrefs.getBoolean(mact.getString(R.string.apprefs_sound_key), true) ? 1 : 0;
        }
        @JavascriptInterface
        public int getVibe() {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mact);
            return appPrefs.getBoolean(mact.getString(R.string.apprefs_vibe_key), true) ? 1 : 0;
        }
        @JavascriptInterface
        public void chargeCoin(String sku) {
            mact.startBilling(sku);
            return;
        }
    }

}
