// Stand-in for the game platform's SDK (sign-in and billing), which can't be had. Login asks for an
// account name in a dialog; billing always answers unpaid; the rest only logs what it was handed.
package com.maiy.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.maiy.sdk.domain.LoginErrorMsg;
import com.maiy.sdk.domain.LogincallBack;
import com.maiy.sdk.domain.OnLoginListener;
import com.maiy.sdk.domain.OnPaymentListener;
import com.maiy.sdk.domain.PaymentErrorMsg;

public class MaiySDKManager {
    private static final String TAG = "MaiySDK";
    private static MaiySDKManager instance;
    private int stateType;

    public static void init(Context context) {
        if (instance == null) {
            instance = new MaiySDKManager();
        }
        Log.i(TAG, "init");
    }

    public static MaiySDKManager getInstance(Context context) {
        return instance;
    }

    public void showLogin(Activity activity, boolean smartlogin, final OnLoginListener listener) {
        final EditText account = new EditText(activity);
        new AlertDialog.Builder(activity).setTitle("Login").setView(account)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogincallBack logincallBack = new LogincallBack();
                        logincallBack.username = account.getText().toString();
                        listener.loginSuccess(logincallBack);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.loginError(new LoginErrorMsg());
                    }
                }).show();
    }

    public void showPay(Activity activity, String roleid, String money, String serverid, String productname,
                        String productdesc, String orderId, OnPaymentListener listener) {
        Log.i(TAG, "showPay roleid=" + roleid + " money=" + money + " serverid=" + serverid
                + " productname=" + productname + " orderId=" + orderId);
        listener.paymentError(new PaymentErrorMsg());
    }

    public void setRoleDate(Activity activity, String roleid, String rolename, String rolelevel, String serverid,
                            String servername, String extra) {
        Log.i(TAG, "setRoleDate roleid=" + roleid + " rolename=" + rolename + " rolelevel=" + rolelevel
                + " serverid=" + serverid + " servername=" + servername);
    }

    public void showFloatView() {
        stateType = 1;
        Log.i(TAG, "showFloatView");
    }

    public int getStateType() {
        return stateType;
    }

    public void removeFloatView(int stateType) {
        this.stateType = 0;
        Log.i(TAG, "removeFloatView state=" + stateType);
    }

    public void recycle() {
        Log.i(TAG, "recycle");
    }
}
