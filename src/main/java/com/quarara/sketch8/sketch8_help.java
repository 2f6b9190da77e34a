/*
 * Shows the help page, a bundled HTML asset, in a JavaScript-enabled WebView. Its bridge lets the
 * page show alert dialogs and close this screen to return to the drawing screen. The Back key
 * steps through the WebView's page history before it leaves the activity.
 */
package com.quarara.sketch8;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class sketch8_help extends AppCompatActivity {

    private WebView myWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sketch8_help);
        myWebView = findViewById(R.id.webview);
        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Exposes the bridge below to the page as "Android", the same name the drawing screen
        // uses.
        myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        myWebView.loadUrl("file:///android_asset/sketch8_help.html");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes Back while the WebView has history; otherwise default handling closes the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a dialog in java, on the UI thread: the page calls from WebView's bridge thread */
        @JavascriptInterface
        public void show_dialog(final String message){
            runOnUiThread(new Runnable() { public void run() {
                sketch8_help.this.show_dialog(message);
            } });
        }

        /** go back to the sketch interface */
        @JavascriptInterface
        public void sketch8_exit_to_main() {
            // Ends only this activity, so the drawing screen that started it shows again.
            finish();
        }
    }

    public void show_dialog(String message){
        AlertDialog alertDialog = new AlertDialog.Builder(sketch8_help.this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    } });
        // Close only dismisses the dialog and leaves the help page open.
        alertDialog.show();
    }

}
