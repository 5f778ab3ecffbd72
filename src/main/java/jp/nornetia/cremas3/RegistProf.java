/*
 * Runs the sign-up screens: the buttons switch between panes, check the nickname and the delivery
 * area and country, show the terms page in a WebView and, once the user agrees, post a new
 * registration. A second path posts a mail address and password to take over an existing account
 * instead. loadAreaCountry fetches the area and country tables, parses them into arrays on
 * MainActivity and fills the area spinner. Each area choice then calls changeAreaCountry, which
 * rebuilds curCId and curCList for the country spinner. OkHttp callbacks run off the UI thread, so
 * every dialog, spinner and WebView change is posted through handler.
 */
package jp.nornetia.cremas3;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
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

public class RegistProf {


    /**
     * Bound to the Looper of the thread that constructs this object. Every network callback posts
     * its dialog, spinner or WebView work through it, so that work runs on that thread.
     */
    private Handler handler = new Handler();
    private MainActivity activity = null;
    /**
     * The default locale is captured once, at construction. Its language goes into the terms URL
     * and the area request, and its country code goes into the registration body.
     */
    Locale loc = Locale.getDefault();

    RegistProf(MainActivity act){
        activity = act;
    }



    //初期設定
    @SuppressLint("WrongConstant")
    public void setup() {

        // setup wires every registration button, hides the keyboard when the nickname field loses
        // focus, and starts the area and country download. It must run before any of these
        // controls is used, because the country spinner only gets content from loadAreaCountry and
        // changeAreaCountry.
        Button btn;

        //新規登録ボタン
        btn = activity.findViewById(R.id.reg_newregist);
        // Starts the new-account path on the input pane p_reg1 (nickname, area, country).
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //ペイン切り替え
                (new SwitchPane(activity)).switchPane(R.id.p_reg1);
            }
        });

        //メールログインからの設定ボタン
        btn = activity.findViewById(R.id.reg_maillogin);
        // Starts the takeover path on pane p_reg3, where the mail address and password fields are.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //ペイン切り替え
                (new SwitchPane(activity)).switchPane(R.id.p_reg3);
            }
        });

        //利用規約（ひとつ前で入力したデータを入手）
        btn = activity.findViewById(R.id.reg_next);
        // Validation comes first. The terms pane, and the agree button on it, are only reached
        // with a valid nickname and a delivery country.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //ひとつ前のペインで入力したデータが正しいかチェック
                if (dataCheck() == false) {
                    // dataCheck has already shown the reason in a dialog, so the handler just
                    // stays on the current pane.
                    return;
                }
                //利用規約を表示
                //ペイン切り替え
                (new SwitchPane(activity)).switchPane(R.id.p_reg2);
                //ペインのWebView準備
                activity.mWVreg = activity.findViewById(R.id.kiyaku_web);
                // The settings make the terms page load fresh each time, run its scripts and fit
                // its width to the screen. Users can zoom with the built-in controls.
                WebSettings webSettings = activity.mWVreg.getSettings();
                //ズームボタン表示
                webSettings.setBuiltInZoomControls(true);
                // JavaScript有効化
                webSettings.setJavaScriptEnabled(true);
                //コンテンツが画面に収まるようにする
                webSettings.setLoadWithOverviewMode(true);
                //widthの設定
                webSettings.setUseWideViewPort(true);
                webSettings.setDomStorageEnabled(true);
                //キャッシュを読み込まない
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                //縁の空き部分を消す
                activity.mWVreg.setInitialScale(1);
                activity.mWVreg.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                // This client only forwards progress to the default handling; it adds no
                // behaviour.
                activity.mWVreg.setWebChromeClient(new WebChromeClient() {
                    public void onProgressChanged(WebView view, int progress) {
                        super.onProgressChanged(view, progress);
                    }
                });
                // The agree button reg_ok is made visible only when the page finishes loading, so
                // the user cannot agree before the terms are shown. Returning true from
                // shouldOverrideUrlLoading keeps the WebView from following links that leave the
                // terms page.
                activity.mWVreg.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        activity.findViewById(R.id.reg_ok).setVisibility(View.VISIBLE);
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return true;
                    }
                });
                Spinner spCountry = activity.findViewById(R.id.reg_country);
                // The selected position is safe to use as an index here because dataCheck just
                // passed, which needs a position of at least 0 mapping to a country id above 0.
                // Example: language "ja" and country id 10 give the query
                // "?m=ap&l=ja&uuid=…&ssid=…&delivery_country=10".
                int iCountryId = activity.curCId[spCountry.getSelectedItemPosition()];
                String urlstr = activity.getString(R.string.url_kiyaku) + "?m=ap&"+"l="+loc.getLanguage()+"&uuid=" + activity.puid.getUUID() + "&ssid=" + activity.ssid+"&delivery_country="+iCountryId;
                // WebView表示
                activity.mWVreg.clearCache(true);
                // clearCache(true), together with LOAD_NO_CACHE, means every visit to this pane
                // downloads the terms again.
                activity.mWVreg.loadUrl(urlstr);
            }
        });

        //引き継ぎ？　メールアドレスとパスワードからサーバーに引き取りに行く
        btn = activity.findViewById(R.id.reg_frommail);
        // Both fields are trimmed before they are checked and sent, so leading and trailing spaces
        // in the password are dropped. An empty field shows a dialog the user cannot cancel and
        // stops the handler; only when both fields are filled does the request go out.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //メールアドレス？
                CharSequence seq;
                String mailStr;
                String passStr;
                seq = ((EditText)activity.findViewById(R.id.reg_mailaddress)).getText();
                mailStr = seq.toString().trim();
                if(mailStr.length()<=0){
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.regerr_mailaddress)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }
                // パスワード？
                seq = ((EditText)activity.findViewById(R.id.reg_password)).getText();
                passStr = seq.toString().trim();
                if(passStr.length()<=0){
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.regerr_password)
                            .setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }
                //サーバーに引き取りに行く、アドレスとパスワードを含んで
                execFrommail(mailStr,passStr);
            }
        });

        //前のペインへ（メールアドレス等の入力ペイン）
        btn = activity.findViewById(R.id.reg_prev);
        // Returns to the input pane. The entered values stay in place, so Next validates them
        // again.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //ペイン切り替え：
                (new SwitchPane(activity)).switchPane(R.id.p_reg1);
            }
        });

        //同意しない（終了）
        btn = activity.findViewById(R.id.reg_ng);
        // Declining the terms ends the activity outright.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        });

        //---------------------------------利用規約　同意
        btn = activity.findViewById(R.id.reg_ok);
        // execNewreg checks the input again before it posts anything.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                execNewreg();
            }
        });

        //ニックネーム、フォーカスチェンジ
        EditText et;
        // When the nickname field loses focus, the soft keyboard for that window is hidden.
        et = activity.findViewById(R.id.reg_nickname);
        //フォーカス離れたらキーボードを隠す
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == false) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        //配達国を選択：　AreaListの取得（サーバーから）デフォルト端末言語
        loadAreaCountry();

        //-----------------------------REGION変更　（国のリストもコンボボックスも変更）
        Spinner spArea = activity.findViewById(R.id.reg_regn) ;
        // The area spinner drives the country spinner. Setting an adapter on it, as
        // loadAreaCountry does, normally fires this listener for position 0 too, so the country
        // list is built before the user touches anything.
        spArea.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // アイテムが選択された時
                    @Override
                    public void onItemSelected(AdapterView parent, View view, int position, long id) {
                        changeAreaCountry(position);   //選択肢が変わったらコンボボックス内容も変わる
                    }
                    // アイテムが選択されなかった
                    @Override
                    public void onNothingSelected(AdapterView parent) {
                    }
                });

        //--------------------------配達国を選択の変更
        Spinner spCountry = activity.findViewById(R.id.reg_country) ;
        // No action is taken on a country choice; its position is only read later, through curCId,
        // by dataCheck, the terms URL and execNewreg.
        spCountry.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // アイテムが選択された時
                    @Override
                    public void onItemSelected(AdapterView parent, View view, int position, long id) {
                    }
                    // アイテムが選択されなかった
                    @Override
                    public void onNothingSelected(AdapterView parent) {
                    }
                });


    }



    //同意後の登録　サーバーに登録に行く
    public void execNewreg(){
        // Looks up this app's own package. If that throws, an error dialog appears whose OK button
        // finishes the activity.
        PackageManager packageManager = activity.getPackageManager();
        try {
            packageManager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.am_applicationerror))
                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }).show();
        }
        // データチェック
        if (dataCheck() == false) {
            // The check runs again because this method is reached from the agree button. Passing
            // it also guarantees that both spinner positions below are valid indexes.
            return;
        }


        //  ニックネーム、国選択情報収集
        String szNickname;
        // This is the device locale's country code, sent as "country". It is separate from the
        // delivery country the user picked.
        String szCountry = loc.getCountry();
        int iDeliveryArea;
        int iDeliveryCountry;

        //ニックネーム
        EditText et = activity.findViewById(R.id.reg_nickname);
        szNickname = et.getText().toString().trim();
        //配達国・地域
        Spinner spArea = activity.findViewById(R.id.reg_regn);
        // areaId and curCId line up position for position with their spinners' adapters, so a
        // selected position maps straight to a server id.
        iDeliveryArea = activity.areaId[spArea.getSelectedItemPosition()];
        Spinner spCountry = activity.findViewById(R.id.reg_country);
        iDeliveryCountry = activity.curCId[spCountry.getSelectedItemPosition()];

        //"更新中"ダイアログ
        activity.pgDlg.setMessage(activity.getText(R.string.ul_undersave));
        // The progress dialog is hidden on network failure and on a duplicate-user reply. On
        // success it stays up while mWV loads the start page.
        activity.pgDlg.show();

        //サーバー登録
        PmUUID puid = new PmUUID(activity);
        // Example body:
        // {"uuid":"…","nickname":"abc","country":"JP","delivery_area":3,"delivery_country":10}.
        JSONObject jo = new JSONObject();
        try {
            jo.put("uuid", puid.getUUID());
            jo.put("nickname", szNickname);
            jo.put("country", szCountry);
            jo.put("delivery_area", iDeliveryArea);
            jo.put("delivery_country", iDeliveryCountry);
        } catch (JSONException e) {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.am_applicationerror))
                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }).show();
        }
        // The registration is a JSON POST to url_regist, sent with the client from OkTool.
        OkHttpClient client = OkTool.getOkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .url(activity.getString(R.string.url_regist))
                .post(RequestBody.create(JSON, jo.toString()))
                .build();
        //ダイアログ表示
        activity.pgDlg.setTitle(R.string.ul_undersave);
        // The same dialog also gets a title and is shown again; it is one shared dialog on the
        // activity.
        activity.pgDlg.show();

        //リクェスト発行
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // When no response arrives, the progress dialog is hidden and the OK button ends
                // the activity.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.pgDlg.hide();
                        new AlertDialog.Builder(activity)
                                .setMessage(activity.getString(R.string.am_servernoresponse))
                                .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                })
                                .show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as text. Only the JSON "status" field decides the
                // outcome; the HTTP status code is never looked at.
                final String res = response.body().string();
                Log.i("registprof",res);

                String status=null;
                //Jsonデータの解析
                try {
                    JSONObject jObj = new JSONObject(res);
                    // If the body is not JSON or has no "status", status stays null: an error
                    // dialog is posted and the method returns at the null check below.
                    status = jObj.getString("status");
                } catch (JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.am_servererr))
                                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                if(status==null){
                    return;
                }
                // Status strings are compared without regard to case, so "success" and "SUCCESS"
                // are handled alike.
                if (status.equalsIgnoreCase("SUCCESS")) {
                    //登録されたのでサーバーから値を読み直す
                    //ユーザータイプを1
                    activity.s_usertype="1";
                    //Adjustにイベントを記録
                    Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));
                    //UIスレッドへ移行
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //サーバーから値を取得
                            String query;
                            // Hands control back to the main WebView mWV. It loads url_start with
                            // the query "?m=ap&uuid=…&ssid=…", so the server can send back the new
                            // user's data.
                            query = "?m=ap&uuid=" + activity.puid.getUUID() + "&ssid=" + activity.ssid;
                            activity.mWV.loadUrl(activity.getString(R.string.url_start) + query);

                        }
                    });

                } else if (status.equalsIgnoreCase("DUPLICATEUSER")) {
                    //登録済みです！
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A duplicate registration only hides the progress dialog and informs
                            // the user; the activity stays open so they can take another path.
                            activity.pgDlg.hide();
                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.regerr_duplicateuser))
                                    .setPositiveButton(activity.getString(R.string.btn_check),new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    });
                }else {
                    //エラー発生
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any other status shows a server error, and its OK button finishes
                            // the activity.
                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.am_servererr))
                                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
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
        });
        return;
    }





    //メールアドレスとパスワードでデータ引き継ぎ
    public void execFrommail(final String mailStr,final String passStr){
        // The takeover follows the same pattern as execNewreg, but it posts to url_takeover and
        // does no nickname or country check; setup has already made sure both fields are
        // non-empty.
        PackageManager packageManager = activity.getPackageManager();
        try {
            packageManager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.am_applicationerror))
                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }).show();
        }

        // ダイアログ表示
        activity.pgDlg.setMessage(activity.getText(R.string.ul_undersave));
        activity.pgDlg.show();

        // 端末識別子
        String sAndroidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        //サーバー登録
        PmUUID puid = new PmUUID(activity);
        // The body carries the stored uuid, the device's ANDROID_ID as "adid", and the trimmed
        // mail address and password.
        JSONObject jo = new JSONObject();
        try {
            jo.put("uuid", puid.getUUID());
            jo.put("adid", sAndroidId);
            jo.put("mailtext", mailStr);
            jo.put("passtext", passStr);

        } catch (JSONException e) {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.am_applicationerror))
                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }).show();
        }
        OkHttpClient client = OkTool.getOkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .url(activity.getString(R.string.url_takeover))
                .post(RequestBody.create(JSON, jo.toString()))
                .build();
        //ダイアログ表示
        activity.pgDlg.setTitle(R.string.ul_undersave);
        activity.pgDlg.show();

        //リクェスト発行
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.pgDlg.hide();
                        new AlertDialog.Builder(activity)
                                .setMessage(activity.getString(R.string.am_servernoresponse))
                                .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                })
                                .show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // As in execNewreg, only the parsed "status" matters; the raw reply is logged
                // after parsing.
                final String res = response.body().string();
                String status=null;
                try {
                    JSONObject jObj = new JSONObject(res);
                    status = jObj.getString("status");
                } catch (JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.am_servererr))
                                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                Log.i("regist","maillogin:"+res);
                if(status==null){
                    return;
                }
                // On success the user type is set to "1", the same as after a new registration,
                // and the start page is loaded in mWV.
                if (status.equalsIgnoreCase("SUCCESS")) {
                    //サーバーのマスターデータを読み込み、ユーザ情報が読み込まれる

                    activity.s_usertype="1";
                    //AppsFlyerにイベントを記録
                    Map<String, Object> eventValues = new HashMap<String, Object>();
                    eventValues.put("af_registration_method", "regist");
                    AppsFlyerLib.getInstance().trackEvent(activity,"af_complete_registration", eventValues);

                    //UI Threadに設定
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            //サーバーから値を取得
                            String query;
                            query = "?m=ap&uuid=" + activity.puid.getUUID() + "&ssid=" + activity.ssid;
                            activity.mWV.loadUrl(activity.getString(R.string.url_start) + query);

                        }
                    });

                } else if (status.equalsIgnoreCase("DUPLICATEUSER")) {
                    //登録済みです！
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The duplicate case is handled exactly as in execNewreg: the progress
                            // dialog is hidden and the activity stays open.
                            activity.pgDlg.hide();
                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.regerr_duplicateuser))
                                    .setPositiveButton(activity.getString(R.string.btn_check),new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                            //すでにどれかの端末から登録済み
                        }
                    });

                }else {
                    //エラー発生
                    // データとパスワードが一致しない
                    handler.post(new Runnable() {
                        // Every status other than SUCCESS and DUPLICATEUSER is treated as a
                        // mismatch of mail address and password. The progress dialog stays up
                        // until the user presses the dialog's button, and the activity is not
                        // finished.
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.regerr_nomatch))
                                    .setPositiveButton(activity.getString(R.string.btn_check),new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.pgDlg.hide();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }
        });
        return;
    }

    //配達地域と国のリストを取得
    private void loadAreaCountry(){
        //データをJsonで封入
        JSONObject jo = new JSONObject();
        // Only the locale language is sent; areaid and countryid go as empty strings, and the
        // reply carries the full tables for that language.
        try {
            jo.put("l", loc.getLanguage());
            jo.put("areaid","");
            jo.put("countryid", "");
        } catch (JSONException e) {
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.am_applicationerror))
                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }).show();
        }
        OkHttpClient client;
        // No progress dialog is shown for this download; the spinners stay empty until the reply
        // has been handled.
        client = OkTool.getOkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .url(activity.getString(R.string.url_areainfo))
                .post(RequestBody.create(JSON, jo.toString()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setMessage(activity.getString(R.string.am_servernoresponse))
                                .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                })
                                .show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String res = response.body().string();
                //Jsonデータの解析
                String status=null;
                try {
                    // The parsed reply is kept on the activity because the UI-thread runnable
                    // below reads the "area", "deli_area_id" and "country" objects from it later.
                    activity.joDeliCountry = new JSONObject(res);
                    status = activity.joDeliCountry.getString("status");
                } catch (JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.am_servererr))
                                    .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                if(status==null){
                    return;
                }
                // On SUCCESS, parsing and filling the spinner happen inside the posted runnable,
                // so the arrays and the adapter change on the UI thread.
                if(status.equalsIgnoreCase("SUCCESS")==true){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //エリア情報の分解
                            boolean failFlag = false;
                            // nSize first holds the key count, then serves as the write index,
                            // which starts at 1 because slot 0 holds the blank entry.
                            Integer nSize;
                            try {
                                JSONObject jArea = activity.joDeliCountry.getJSONObject("area");
                                // The first pass only counts keys to size the arrays. The second
                                // pass fills them, and both passes use keys(), so names and ids
                                // stay on the same index. For example, area {"3":"A","5":"B"}
                                // gives areaList = ["", "A", "B"] and areaId = [0, 3, 5].
                                Iterator<String> iter =jArea.keys();
                                nSize = 0;
                                while(iter.hasNext()){
                                    iter.next();
                                    nSize++;
                                }
                                String[] areaList = new String[nSize+1];
                                activity.areaId = new Integer[nSize+1];
                                areaList[0] = "";
                                activity.areaId[0] = 0;
                                nSize=1;
                                iter =jArea.keys();
                                while(iter.hasNext()){
                                    String rkey = iter.next();
                                    // Each area key must be a decimal integer string. parseInt
                                    // throws NumberFormatException, which the JSONException
                                    // handler here does not catch.
                                    activity.areaId[nSize] = Integer.parseInt(rkey);
                                    areaList[nSize] = jArea.getString(rkey);
                                    nSize++;
                                }
                                Spinner sp = activity.findViewById(R.id.reg_regn);
                                //adapterの生成と設定
                                ArrayAdapter<String> arrayadp = new ArrayAdapter<String>(activity,
                                        android.R.layout.simple_list_item_1, areaList);
                                arrayadp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                //リストの変更
                                sp.setAdapter(arrayadp);
                            } catch (JSONException e) {
                                // A missing "area" or "deli_area_id" only sets failFlag, so
                                // country parsing still runs and a single error dialog at the end
                                // reports it.
                                failFlag = true;
                            }

                            //表示と国IDとの対応、国と地域の対応
                            JSONObject jDeliAreaId = null;
                            try {
                                // deli_area_id maps each country id key to its area id as a
                                // string. The country loop uses it to tag every country with an
                                // area.
                                jDeliAreaId = activity.joDeliCountry.getJSONObject("deli_area_id");
                            } catch (JSONException e) {
                                failFlag = true;
                            }
                            //表示とIDの対応
                            try {
                                // The same two-pass scheme as for areas. Example: country
                                // {"10":"X","20":"Y"} with deli_area_id {"10":"3","20":"5"} gives
                                // countryList ["", "X", "Y"], countryId [0, 10, 20] and
                                // countryAreaId [0, 3, 5].
                                JSONObject jCountry = activity.joDeliCountry.getJSONObject("country");
                                Iterator<String> iter =jCountry.keys();
                                nSize = 0;
                                while(iter.hasNext()){
                                    iter.next();
                                    nSize++;
                                }
                                //0番目はぬるセットで予備とする
                                activity.countryList = new String[nSize+1];
                                activity.countryId = new Integer[nSize+1];
                                activity.countryAreaId = new Integer[nSize+1];
                                activity.countryList[0] = "";
                                activity.countryId[0] = 0;
                                activity.countryAreaId[0] = 0;
                                nSize=1;
                                iter =jCountry.keys();
                                while(iter.hasNext()){
                                    String rkey = iter.next();
                                    activity.countryId[nSize] = Integer.parseInt(rkey);
                                    activity.countryList[nSize] = jCountry.getString(rkey);
                                    if (jDeliAreaId != null) {
                                        // getString throws if deli_area_id has no entry for this
                                        // country id; the catch below then shows the server error
                                        // and ends the activity.
                                        String sj = jDeliAreaId.getString(rkey);
                                        activity.countryAreaId[nSize] = Integer.parseInt(sj);
                                    }else{
                                        // Without a deli_area_id table every country gets area 0,
                                        // the same id as the blank area slot, so none matches a
                                        // real area.
                                        activity.countryAreaId[nSize] = 0;
                                    }
                                    nSize++;
                                }
                            } catch (JSONException e) {
                                //エラーの場合終了
                                new AlertDialog.Builder(activity)
                                        .setMessage(activity.getString(R.string.am_servererr))
                                        .setPositiveButton(activity.getString(R.string.btn_end), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                activity.finish();
                                            }
                                        })
                                        .show();
                            }

                            // Reached after both parsing blocks; its OK button ends the activity.
                            if(failFlag == true){
                                //エラーの場合終了
                                new AlertDialog.Builder(activity)
                                        .setMessage(activity.getString(R.string.am_servererr))
                                        .setPositiveButton(activity.getString(R.string.btn_end), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                activity.finish();
                                            }
                                        })
                                        .show();
                            }
                        }
                    });
                }else {
                    // A non-SUCCESS status leaves the spinners empty, and its button ends the
                    // activity.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.am_servererr))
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
        });
    }

    //地域変更に応じて国の表示を変える
    private void changeAreaCountry(int curpos){
        // Rebuilds the country choices for the area at position curpos. The first pass counts the
        // countries whose area id matches, the second copies their ids and names in table order,
        // and slot 0 stays blank with id 0. Example: countryId [0,10,20,30] and countryAreaId
        // [0,3,5,3] with area id 3 give curCId [0,10,30].
        int curAreaId,nsize,nwork;
        curAreaId = activity.areaId[curpos];
        nsize = 0;
        // For area position 0 (id 0) the blank slot of the country table also matches. The list
        // then starts with two blank entries, both id 0, which dataCheck treats as not chosen.
        for (int i = 0; i < activity.countryAreaId.length; i++) {
            if (activity.countryAreaId[i] == curAreaId) {
                nsize++;
            }
        }
        //地域IDが同じ国の数分だけの配列を取得（受け側は0初期値を1つめから付加）＋１は先頭のブランクを設定
        activity.curCId = new Integer[nsize+1];
        activity.curCList = new String[nsize+1];
        activity.curCId[0] = 0;
        activity.curCList[0] = "";
        nwork = 0;
        for (int i = 0; i < activity.countryAreaId.length; i++) {
            if (activity.countryAreaId[i] == curAreaId) {
                nwork++;
                activity.curCId[nwork] = activity.countryId[i];
                activity.curCList[nwork] = activity.countryList[i];
            }
        }

        // Setting a new adapter replaces the country list, so any earlier country choice is lost
        // whenever the area changes.
        Spinner sp = activity.findViewById(R.id.reg_country);
        //adapterの生成と設定
        ArrayAdapter<String> arrayadp = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1,activity.curCList);
        //リストの変更
        arrayadp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(arrayadp);
    }

    /**
     * Returns true only when the trimmed nickname is non-empty, no longer than the nickname_max
     * resource (counted in UTF-16 chars), and both the area and country ids are above 0. Otherwise
     * it shows one dialog the user cannot cancel and returns false.
     */
    private boolean dataCheck(){
        //ニックネーム
        String szNickname;
        CharSequence seq;
        //ニックネーム
        seq = ((EditText)activity.findViewById(R.id.reg_nickname)).getText();
        szNickname = seq.toString().trim();
        if(szNickname.length()<=0){
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.regerr_nickname)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(false)
                    .show();
            return false;
        }
        if(szNickname.length()>activity.getResources().getInteger(R.integer.nickname_max)){
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.regerr_nicktoolong)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(false)
                    .show();
            return false;
        }
        //配達国・地域
        int iDeliveryArea,iDeliveryCountry;
        Spinner spArea = activity.findViewById(R.id.reg_regn);
        // Until the area reply has been handled and an area chosen, a spinner has no list and its
        // position is -1, which counts as not chosen.
        int pos = spArea.getSelectedItemPosition();
        // Slot 0 of both id arrays is 0, so leaving either spinner on its blank first entry fails
        // the check below, just like having no list at all.
        iDeliveryArea = (pos < 0) ? 0 : activity.areaId[pos];
        Spinner spCountry = activity.findViewById(R.id.reg_country);
        pos = spCountry.getSelectedItemPosition();
        iDeliveryCountry = (pos < 0) ? 0 : activity.curCId[pos];
        if(iDeliveryArea<=0 || iDeliveryCountry<=0){
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.regerr_deliverycountry)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(false)
                    .show();
            return false;

        }
        return true;
    }

}
