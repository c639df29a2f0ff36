package com.dradevel.mysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SDKActivityTest {

    // Starts the activity that the manifest's launcher intent names, as a phone's launcher does.
    private ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dradevel.mysdk");
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    @Test
    public void launcherStartsGameScreen() throws Exception {
        Activity activity = launch().get();
        assertNotNull(((SDKActivity) activity).sdkmanager);
        ImageView background = activity.findViewById(R.id.gameBg);
        assertEquals(R.mipmap.v_bg, shadowOf(background.getDrawable()).getCreatedFromResId());
        WebView webView = activity.findViewById(R.id.root_web_view);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("android"));
    }
}
