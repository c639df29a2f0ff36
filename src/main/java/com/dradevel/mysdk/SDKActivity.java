/*
 * Wraps a web game in a WebView and connects it to the MaiySDK for login, payment and role
 * reporting. onCreate sets up the SDK and the page, then posts an SDK login two seconds later. A
 * successful login stores username, builds a signed query with sign(), and initGameEngine loads
 * the base game URL and derives a re-signed login_url. When the page finishes loading, login_url
 * is passed to the page's checkanLogin. The page then calls back through the "android" bridge
 * (checkanLoginCallback, pay, upload), and replies go back to the page through evaluateJS on the
 * UI thread.
 */
package com.dradevel.mysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.maiy.sdk.MaiySDKManager;
import com.maiy.sdk.domain.LoginErrorMsg;
import com.maiy.sdk.domain.LogincallBack;
import com.maiy.sdk.domain.OnLoginListener;
import com.maiy.sdk.domain.OnPaymentListener;
import com.maiy.sdk.domain.PaymentCallbackInfo;
import com.maiy.sdk.domain.PaymentErrorMsg;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class SDKActivity extends Activity {
    public MaiySDKManager sdkmanager;
    /**
     * Kept as an explicit reference so anonymous listeners and runnables can pass the activity as
     * a Context without writing SDKActivity.this.
     */
    private SDKActivity mainActivity = this;
    private String TAG = "SDKActivity";
    private WebView webView;
    /**
     * srvid, cproleid and project are overwritten by each sdk_pay call and then read later inside
     * a UI-thread runnable, so a second pay call before that runnable runs would change the values
     * it sends.
     */
    private String srvid;
    private String cproleid;
    private String project;
    private ImageView gameBgImageView;
    /**
     * Set in initGameEngine and read in onPageFinished, so it stays null if a page finishes
     * loading before a successful login.
     */
    private String login_url;
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before getInstance, and both run before any view code calls
        // sdkmanager.
        MaiySDKManager.init(this);
        sdkmanager = MaiySDKManager.getInstance(this);
        setContentView(R.layout.my_activity_main);
        initView();
        initSdk();
    }

    private void initView() {
        gameBgImageView = findViewById(R.id.gameBg);
        // The orientation resource must hold an integer string, or parseInt throws and onCreate
        // fails; 0 selects the vertical background and any other value the horizontal one.
        int direction = Integer.parseInt(getString(R.string.zy_app_orientation));
        if (direction == 0) {
            gameBgImageView.setImageResource(R.mipmap.v_bg);
        } else {
            gameBgImageView.setImageResource(R.mipmap.h_bg);
        }
        webView = findViewById(R.id.root_web_view);
        WebSettings webSettings = webView.getSettings();
        //设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        configWebViewClient(webView);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setEnableSmoothTransition(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        //将图片调整到适合webView的大小
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Every bridge method is called on a WebView background thread rather than the UI thread,
        // which is why the handlers they reach post SDK and dialog work through runOnUiThread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void pay(String data) {
                SDKActivity.this.sdk_pay(data);
            }

            @JavascriptInterface
            public void upload(String data) {
                SDKActivity.this.sdk_upload(data);
            }

            @JavascriptInterface
            public void logout() {
                Log.w(TAG, "logout--------------->");

            }

            @JavascriptInterface
            public void checkanLoginCallback(String data) {
                Log.w(TAG, "------checkanLoginCallback--------->" + data);
                SDKActivity.this.g2bLoginGame(data);
            }

        }, "android");
    }

    private void initSdk() {
        //2秒后拉起sdk登录
        new Handler().postDelayed(new Runnable() {
            public void run() {
                sdkLogin(true);
            }
        }, 2000);
    }

    private void sdkLogin(boolean smartlogin) {
        sdkmanager.showLogin(mainActivity, smartlogin, new OnLoginListener() {
            @Override
            public void loginSuccess(LogincallBack logincallBack) {
                // loadGame reads this field, so it must be assigned first.
                username = logincallBack.username;
                loadGame();
                sdkmanager.showFloatView();
            }

            @Override
            public void loginError(LoginErrorMsg loginErrorMsg) {
            }
        });
    }

    private void loadGame() {
        gameBgImageView.setVisibility(View.GONE);
        // The splash image is hidden even when username is empty, and in that case no URL is
        // loaded.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        String play_url = getString(R.string.zy_app_url);
        // sign() returns a string that already starts with "&", so the result is e.g.
        // base?username=u&time=100&device_id=...
        play_url += "?username=" + username + sign();
        initGameEngine(webView, play_url);
    }

    private void sdkLogout() {
        // finish() alone would leave the process and the SDK running, so System.exit(0) then ends
        // the process.
        finish();
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed by returning true; the app exits only if the user picks the
        // positive button, and the negative button just closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(mainActivity).setTitle("退出").setMessage("是否退出游戏?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            sdkLogout();
                        }
                    }).setNegativeButton("取消", null).show();
           return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The SDK is released before the superclass teardown, while the activity is still usable
        // as its context.
        sdkmanager.recycle();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The float view is removed when the activity stops and shown again in onResume, so it
        // appears only while the game is in the foreground.
        sdkmanager.removeFloatView(sdkmanager.getStateType());
        super.onStop();
    }

    @Override
    protected void onResume() {
        sdkmanager.showFloatView();
        super.onResume();
    }

    private String sign() {
        // A null ID becomes "", so the sign input and the device_id value stay strings, e.g.
        // device_id= with nothing after it.
        String android_id = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        android_id = android_id == null ? "" : android_id;
        // Unix time in seconds, e.g. 100500 ms gives "100".
        String timestamp = System.currentTimeMillis() / 1000 + "";
        String sign_key = getString(R.string.sign_key);
        String sdk_sign = "";
        try {
            // initGameEngine skips this sdk_sign and computes its own, so only the play query
            // carries this value.
            sdk_sign = Md5.getMD5(sign_key + android_id + timestamp);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        String model = SystemUtil.getSystemModel();
        model = model == null ? "" : model;
        String encodedModel = "";
        try {
            // For model "Pixel 7", URLEncoder gives "Pixel+7" and the replace turns it into
            // "Pixel%207".
            encodedModel = URLEncoder.encode(new String(model.getBytes(), "UTF-8"), "UTF-8").replaceAll("\\+", "%20");//java中的URLEncoder对空格保留为+，所以替换掉
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.out.println("model---" + encodedModel);
        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("&time=").append(timestamp).append("&device_id=").append(android_id).append("&sdk_sign=").append(sdk_sign).append("&system_version=").append(SystemUtil.getSystemVersion()).append("&phone_model=").append(encodedModel);
        return sbQuery.toString();
    }

    private void configWebViewClient(final WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                System.out.println("----加载完毕");
                // Fires on every finished page load, so the page's checkanLogin receives the
                // current login_url each time.
                evaluateJS("checkanLogin", login_url);
            }
        });

    }

    private void initGameEngine(final WebView webView, final String play_url) {
        String baseUrl = getString(R.string.zy_app_url);
        // Only the "/play" path segment changes, e.g. host/play becomes host/login; the signed
        // query is added below.
        login_url = baseUrl.replace("/play", "/login");
        Log.w("play_url", baseUrl);
        gameBgImageView.setVisibility(View.GONE);
        // The base URL is loaded without the play query; that query is only parsed here to build
        // login_url.
        webView.loadUrl(baseUrl);
        String sign_key = getString(R.string.sign_key);
        // With no "?", indexOf returns -1 and the whole string is parsed as the query.
        String query = play_url.substring(play_url.indexOf("?") + 1);
        String[] pairs = query.split("&");
        String sdk_sign = "";
        TreeMap<String, String> treeMap = new TreeMap<>();
        int index_phone_model = 0;
        String phone_model = "";
        for (int i = 0; i < pairs.length; i++) {
            // limit -1 keeps empty values such as "device_id="
            String[] pair = pairs[i].split("=", -1);
            System.out.println(pair);
            // The old signature is dropped so it is not part of the data being signed.
            if (pair[0].equals("sdk_sign")) {
                continue;
            }
            if (pair[0].equals("phone_model")) {
                String encodedModel = pair[1];
                // The URL-encoded form is kept for the final URL, while the decoded value goes
                // into the map that is signed.
                phone_model = "phone_model=" + encodedModel;
                String decodeModel = "";
                try {
                    decodeModel = URLDecoder.decode(encodedModel, "UTF-8").replaceAll("%20", "\\+");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                treeMap.put(pair[0], decodeModel);
            } else {
                treeMap.put(pair[0], pair[1]);
            }
            Log.e("GTA", pair[1]);
        }

        // TreeMap iterates keys in ascending order, e.g. device_id, phone_model, system_version,
        // time, username, so the signature does not depend on the order of the query.
        Iterator<String> iterator = treeMap.keySet().iterator();
        List<String> list = new ArrayList<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            list.add(key + "=" + treeMap.get(key));
            if (key.equals("phone_model")) {
                // Records where phone_model lands in the sorted list so its entry can be swapped
                // for the encoded form after signing.
                index_phone_model = list.size() - 1;
                System.out.println("phone_model_index--->" + index_phone_model);
            }
        }
        // Pairs are joined with no separator and the key is appended, e.g.
        // "device_id=abcphone_model=Pixel 7...username=ukey".
        String device_sort_info = TextUtils.join("", list) + sign_key;
        System.out.println("device_sort_info--->" + device_sort_info);
        try {
            sdk_sign = Md5.getMD5(device_sort_info);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Swapping in the encoded model after hashing means the signature covers the decoded text
        // while the URL carries "Pixel%207".
        list.set(index_phone_model, phone_model);
        list.add("sdk_sign=" + sdk_sign);
        String join = TextUtils.join("&", list);
        login_url = login_url + "?" + join;
        System.out.println("login_url--->" + login_url);
    }


    private void sdk_pay(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int c = jsonObject.getInt("c");
            if (c == 0) {
                JSONObject d = jsonObject.getJSONObject("d");
                int amount = d.getInt("amount");
                // Integer division to whole units drops any remainder, e.g. amount 650 gives money
                // 6.
                int money = amount / 100;
                String orderId = d.getString("orderId");
                srvid = "";
                cproleid = "";
                JSONObject inf = d.getJSONObject("data");
                // Appending the integer ext to "" turns it into a string, e.g. 12 becomes "12".
                srvid += inf.getInt("ext");
                String srvidname = inf.getString("srvidname");
                cproleid = inf.getString("cproleid");
                project = inf.getString("subject");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // project is passed as both of the two description arguments.
                        sdkmanager.showPay(mainActivity, cproleid, String.valueOf(money), srvid, project, project, orderId, new OnPaymentListener() {
                            @Override
                            public void paymentSuccess(PaymentCallbackInfo paymentCallbackInfo) {
                            }

                            @Override
                            public void paymentError(PaymentErrorMsg maiyPaymentErrorMsg) {

                            }
                        });

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void sdk_upload(String data) {
        Log.w(TAG, "upload-->" + data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String power = jsonObject.getString("power");
            String currency = jsonObject.getString("currency");
            String vip = jsonObject.getString("vip");
            // These four values are read but not used; a missing one still throws and skips
            // setRoleDate.
            String pfid = jsonObject.getString("pfid");

            String action_type = jsonObject.getString("action");
            final String srvid = jsonObject.getString("srvid");
            final String srvidname = jsonObject.getString("srvidname");
            final String rolename = jsonObject.getString("rolename");
            final String cproleid = jsonObject.getString("cproleid");
            final String rolelevel = jsonObject.getString("rolelevel");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The role data is sent to the SDK for every action value, before the action
                    // is checked.
                    sdkmanager.setRoleDate(mainActivity, cproleid, rolename, rolelevel, srvid, srvidname, null);
                }
            });
            // None of the cases does anything extra, so an unknown action behaves the same as a
            // listed one.
            switch (action_type) {
                case "enterGame": //enterGame - 点击 开始游戏(进入)
                    break;
                case "create_role": //create_role - 创建角色
                    break;
                case "level_up":   //level_up - 升级
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void g2bLoginGame(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int c = jsonObject.getInt("c");
            if (c == 0) {
                JSONObject d = jsonObject.getJSONObject("d");
                String openId = d.getString("openId");
                String play_url = getString(R.string.zy_app_url);
                // The game URL swaps "/play" for "/game" and adds the openId, e.g.
                // host/game?openId=abc.
                String url = play_url.replace("/play", "/game") + "?openId=" + openId;
                JSONObject loginData = new JSONObject();
                loginData.put("url", url);
                loginData.put("data", openId);
                loginData.put("platform", "wd");
                // The page's g2bLogin receives one JSON string holding url, data (the openId) and
                // platform "wd".
                evaluateJS("g2bLogin", loginData.toString());
            } else {
                // Read before posting, so a reply without "m" throws here and no dialog is shown.
                final String m = jsonObject.getString("m");
                // Called from the bridge's background thread, so the dialog is built on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(mainActivity).setTitle("温馨提示").setMessage(m)
                                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void evaluateJS(final String method, final String data) {
        // Posted to the UI thread because bridge callbacks arrive on a background thread and
        // WebView calls must run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote escapes data into a quoted string literal, so quotes or
                // newlines in it cannot end the call early, e.g. checkanLogin("a\"b").
                String js_str = "javascript:" + method + "(" + JSONObject.quote(data) + ");";
                // evaluateJavascript needs KITKAT or later; below that nothing is sent to the
                // page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    System.out.println("js_str--->" + js_str);
                    webView.evaluateJavascript(js_str, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            System.out.println("value---" + value);
                        }
                    });
                }
            }
        });
    }


}
