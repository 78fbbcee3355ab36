package com.velvabex.teacherappoasis.commonclass;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.velvabex.teacherappoasis.R;
import com.velvabex.teacherappoasis.libs.Jsonfunctions;

/**
 * Helpers every screen shares: the network state, alerts and posts to the server.
 */
public class CommonClass {
    Context context;

    public CommonClass(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showAlertForInternet() {
        showAlertWithTitle(context.getString(R.string.no_internet), context.getString(R.string.check_internet));
    }

    /** Safe to call from a worker thread: the alert is shown on the main thread. */
    public void showAlertWithTitle(final String title, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /** Posts formParams ("a=b&c=d") to Config.ip + path; returns the reply body, or null on failure. */
    public String sendPostData(String path, String formParams) {
        return Jsonfunctions.request(Config.ip + path, "POST", formParams);
    }
}
