/*
 * Drives the launcher activity under Robolectric and checks how it ties the platform SDK, the
 * WebView and the page's window.android bridge together. launch stores the controller, activity
 * and WebView that every other helper reads, so each test starts with launch, directly or through
 * login. login answers the SDK's sign-in dialog, and bridge calls a bridge method off the UI
 * thread. Both clear the log first and drain the main looper after, so lastPageCall and sdkLog
 * then show only what that one action made the app run in the page or hand to the SDK.
 */
package com.dradevel.mysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SDKActivityTest {
    /**
     * Set by launch and replaced on each call, so after a test's second login they refer to the
     * new activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;

    // Starts the activity that the manifest's launcher intent names, as a phone's launcher does.
    private void launch() throws Exception {
        // Gives null when the manifest has no launcher activity for the package, and the next
        // statement then throws.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dradevel.mysdk");
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume before returning, so whatever the activity does in
        // those callbacks has already happened.
        controller = Robolectric.buildActivity(activityClass, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.root_web_view);
    }

    // Waits for the SDK's login dialog, types the name and presses the given button.
    private void login(String name, int button) throws Exception {
        launch();
        // Runs main-looper tasks due within two seconds, covering delayed posts; if the login
        // dialog is not up by then, getLatestAlertDialog returns an earlier dialog or null.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        // Clearing here drops init and the launch-time showFloatView, so sdkLog then holds only
        // what the answer triggered, such as the single showFloatView after a sign-in.
        ShadowLog.clear();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Calls a method of window.android as the page does, on a thread other than the UI thread.
    private void bridge(final String method, final String data) throws Exception {
        final Object android = shadowOf(webView).getJavascriptInterface("android");
        ShadowLog.clear();
        // A separate thread mirrors a real WebView, which calls interface methods off the UI
        // thread, so work the app posts to the UI thread only shows up once the looper is drained.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (data == null) {
                        android.getClass().getMethod(method).invoke(android);
                    } else {
                        android.getClass().getMethod(method, String.class).invoke(android, data);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        thread.start();
        // join waits for the call itself, and the idle after it runs whatever the call posted to
        // the main looper.
        thread.join();
        ShadowLooper.idleMainLooper();
    }

    // The single argument of the page's function that the app last called.
    private String lastPageCall(String function) throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // For js = javascript:g2bLogin("{...}"); the argument is the text after the prefix, up to
        // the last two characters ");".
        String prefix = "javascript:" + function + "(";
        assertTrue(js, js.startsWith(prefix) && js.endsWith(");"));
        // nextValue unquotes and unescapes a JSON string literal; an unquoted argument such as an
        // object or a number makes the String cast fail.
        return (String) new JSONTokener(js.substring(prefix.length(), js.length() - 2)).nextValue();
    }

    private List<String> sdkLog() {
        List<String> messages = new ArrayList<>();
        // MaiySDK is the stub's log tag, so this lists only the calls into the SDK, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MaiySDK")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launcherStartsGameScreen() throws Exception {
        launch();
        assertNotNull(((SDKActivity) activity).sdkmanager);
        ImageView background = activity.findViewById(R.id.gameBg);
        assertEquals(R.mipmap.v_bg, shadowOf(background.getDrawable()).getCreatedFromResId());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("android"));
    }

    @Test
    public void signInLoadsGameAndShowsFloatView() throws Exception {
        login("player1", DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.gameBg).getVisibility());
        assertEquals(activity.getString(R.string.zy_app_url), shadowOf(webView).getLastLoadedUrl());
        // The log was cleared before the click, so exactly one showFloatView means that sign-in
        // calls nothing else in the SDK.
        assertEquals(List.of("showFloatView"), sdkLog());
    }

    @Test
    public void emptyNameOrCancelLoadsNothing() throws Exception {
        login("", DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.gameBg).getVisibility());
        assertNull(shadowOf(webView).getLastLoadedUrl());

        login("player1", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameBg).getVisibility());
        assertNull(shadowOf(webView).getLastLoadedUrl());
        // The second login cleared the log, so this checks only the cancel path.
        assertEquals(List.of(), sdkLog());
    }

    @Test
    public void pageLoadCallsCheckanLoginWithSignedAddress() throws Exception {
        // A model with a space checks URL encoding, and the query must carry Pixel%209.
        ShadowBuild.setModel("Pixel 9");
        login("player1", DialogInterface.BUTTON_POSITIVE);
        // Robolectric does not run page loads, so the test calls the client's onPageFinished
        // itself with the last loaded URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();

        String address = lastPageCall("checkanLogin");
        String[] parts = address.split("\\?");
        assertEquals("http://localhost:8080/login", parts[0]);
        String[] pairs = parts[1].split("&");
        // The keys must appear in exactly this order, and sdk_sign signs the first five.
        String[] keys = {"device_id", "phone_model", "system_version", "time", "username", "sdk_sign"};
        StringBuilder signed = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            assertTrue(pairs[i], pairs[i].startsWith(keys[i] + "="));
            if (i < keys.length - 1) {
                // Decoded pairs are joined with no separator, for example
                // device_id=...phone_model=Pixel 9system_version=...time=...username=player1, and
                // sign_key is appended before hashing.
                signed.append(URLDecoder.decode(pairs[i], "UTF-8"));
            }
        }
        assertEquals("phone_model=Pixel%209", pairs[1]);
        assertEquals("username=player1", pairs[4]);
        signed.append(activity.getString(R.string.sign_key));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes("UTF-8"));
        // %032x keeps leading zeros, giving the same 32 lower-case hex digits as Md5.getMD5.
        assertEquals("sdk_sign=" + String.format("%032x", new BigInteger(1, md5)), pairs[5]);
    }

    @Test
    public void loginAnswerCallsG2bLoginOrShowsMessage() throws Exception {
        login("player1", DialogInterface.BUTTON_POSITIVE);
        // c 0 is success: openId op42 goes into the g2bLogin JSON as data and as the game URL's
        // query, with platform wd.
        bridge("checkanLoginCallback", "{\"c\":0,\"d\":{\"openId\":\"op42\"}}");
        JSONObject game = new JSONObject(lastPageCall("g2bLogin"));
        assertEquals("http://localhost:8080/game?openId=op42", game.getString("url"));
        assertEquals("op42", game.getString("data"));
        assertEquals("wd", game.getString("platform"));

        // c 1 shows an alert whose message is the answer's m field.
        bridge("checkanLoginCallback", "{\"c\":1,\"m\":\"account banned\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        assertEquals("account banned", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void floatViewFollowsLifecycle() throws Exception {
        launch();
        controller.pause().stop();
        controller.restart().resume();
        controller.pause().stop().destroy();
        // The expected log is init once, then one showFloatView per resume, one removeFloatView
        // per pause and stop, and recycle on destroy. state=1 is the value the activity passed,
        // which is what getStateType reports after showFloatView.
        assertEquals(List.of("init", "showFloatView", "removeFloatView state=1", "showFloatView",
                "removeFloatView state=1", "recycle"), sdkLog());
    }

    @Test
    public void payHandsOrderToSdk() throws Exception {
        login("player1", DialogInterface.BUTTON_POSITIVE);
        bridge("pay", "{\"c\":0,\"d\":{\"amount\":1999,\"orderId\":\"ord1\",\"data\":"
                + "{\"ext\":3,\"srvidname\":\"S3\",\"cproleid\":\"r7\",\"subject\":\"Gems\"}}}");
        // 1999 yields money=19, so the amount is divided by 100 and truncated, not rounded.
        // serverid comes from ext rather than srvidname, roleid from cproleid and productname from
        // subject.
        assertEquals(List.of("showPay roleid=r7 money=19 serverid=3 productname=Gems orderId=ord1"), sdkLog());

        bridge("pay", "{\"c\":1,\"d\":{}}");
        bridge("pay", "not json");
        // Each bridge call clears the log first, so this assertion covers only the last call,
        // whose input is not JSON.
        assertEquals(List.of(), sdkLog());
    }

    @Test
    public void uploadHandsRoleToSdkOnlyWithAllKeys() throws Exception {
        login("player1", DialogInterface.BUTTON_POSITIVE);
        JSONObject role = new JSONObject("{\"power\":\"10\",\"currency\":\"5\",\"vip\":\"1\","
                + "\"action\":\"enterGame\",\"pfid\":\"p\",\"srvid\":\"3\",\"srvidname\":\"S3\","
                + "\"rolename\":\"Hero\",\"cproleid\":\"r7\",\"rolelevel\":\"12\"}");
        bridge("upload", role.toString());
        // roleid comes from cproleid, serverid from srvid and servername from srvidname.
        assertEquals(List.of("setRoleDate roleid=r7 rolename=Hero rolelevel=12 serverid=3 servername=S3"), sdkLog());

        role.remove("vip");
        bridge("upload", role.toString());
        assertEquals(List.of(), sdkLog());
    }

    @Test
    public void logoutIsLogged() throws Exception {
        login("player1", DialogInterface.BUTTON_POSITIVE);
        bridge("logout", null);
        // This message goes to the SDKActivity tag, not to the stub's, so sdkLog would not see it.
        assertEquals("logout--------------->", ShadowLog.getLogsForTag("SDKActivity").get(0).msg);
    }

    @Test
    public void backKeyAsksBeforeLeaving() throws Exception {
        launch();
        // A result of true means the back key is consumed, so the activity stays until the dialog
        // is answered.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", shadowOf(dialog).getTitle().toString());
        assertEquals("是否退出游戏?", shadowOf(dialog).getMessage().toString());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!dialog.isShowing() && !activity.isFinishing());
    }
}
