/*
 * Shows a blocking web page built from the asset ad/disturb.html, with HTML passed in the intent
 * put in place of its %%CONTENT%% placeholder and JavaScript enabled. Links are handled in-app by
 * substring match: one opens the ladder rules in an external viewer, one closes the screen, and
 * one starts a purchase. Back is disabled, so the close link is the only way out. A billing result
 * with request code 10001 is forwarded to the purchase helper.
 */
package com.syvavex.base.authorization;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.purchaseUtils.PurchaseHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DisturbActivity extends Activity {
    private WebView webView;

    public static final String INTENT_PARAM_DISTURB_HTML = "INTENT_PARAM_DISTURB_HTML";
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.disturb_activity);
        webView = (WebView) this.findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);

        String htmlContent = getIntent().getStringExtra(INTENT_PARAM_DISTURB_HTML);
        // If the extra is missing, htmlContent is null and String.replace throws
        // NullPointerException.
        String fullContent = loadWrapper().replace("%%CONTENT%%", htmlContent);

        // The base URL lets relative links and resources in the page resolve against that host; a
        // null MIME type is treated as text/html.
        webView.loadDataWithBaseURL("http://arcade-hall.example/", fullContent, null, "UTF-8", null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checks are substring matches tested in order, so a URL containing both "ladder"
                // and "close" opens the rules. Returning true for every URL keeps the WebView from
                // navigating by itself.
                if (url.contains("ladder")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.arcade-hall.example/ladder_rules.shtml"));
                    startActivity(i);
                } else if (url.contains("close")) {
                    DisturbActivity.this.finish();
                } else if (url.contains("buy")) {
                    buyTickets();
                }
                return true;
            }

            public void onPageFinished(WebView view, String url) {
            }

        });
    }

    @Override
    public void onBackPressed() {
        //Disable button, must interact only with buttons
    }

    public void buyTickets() {
        // A new helper is created on each tap and kept in the field so onActivityResult can reach
        // it.
        mPurchaseHelper = new PurchaseHelper(this, this, BaseApplication.getInstance().getBillingApiKey());
    }

    PurchaseHelper mPurchaseHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001) {
            mPurchaseHelper.onBaseActivityResult(requestCode, resultCode, data);
        }
    }

    private String loadWrapper() {
        StringBuilder sb = new StringBuilder();
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("ad/disturb.html");
            // readLine strips line breaks, so the wrapper HTML is joined into one line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);

        } catch (Exception e) {
            throw new RuntimeException(e);

        } finally {
            try {
                // When open failed, inputStream is still null and the resulting exception is
                // swallowed by the empty catch.
                inputStream.close();
            } catch (Exception e) {
            }
        }

        return sb.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
