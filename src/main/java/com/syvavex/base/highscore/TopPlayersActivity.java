/*
 * Shows a top-players score page, downloaded and split into separate score tables. Each onResume
 * fetches the page in the background and strips popup wrappers from its links. It then cuts out
 * every table that starts with a fixed opening tag into the tables array, in page order. The first
 * table is shown in a WebView with JavaScript off, and three buttons switch between table indices
 * 0, 1 and 2. Tapped links load inside the same WebView.
 */
package com.syvavex.base.highscore;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.SafeProgressDialog;
import com.zenberel.utils.SharedHTTPClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public class TopPlayersActivity extends BaseActivity {
    public static final String GC_URL_TOP_PLAYERS = "http://www.tablehall.example/cgi-bin/top_players.plx?gameid=5&partner=GC";
    public static final int GC_GAMEID = 5;

    ProgressDialog progressDialog;

    WebView webview;
    Button miniTourneysButton;
    Button tourneysButton;
    Button freeGamesButton;
    /**
     * The slots follow page order and match the buttons: 0 for mini-tourneys, 1 for tourneys, 2
     * for free games.
     */
    String[] tables = new String[3];

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top_players_layout);

        // Shown once in onCreate and dismissed either when there is no connection or when the
        // download finishes.
        progressDialog = SafeProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.wait));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // show Internet connection alert if not connected
        if (InternetConnection.notifyUserIfNoConnection(this)) {
            progressDialog.dismiss();
            return;
        }

        (new DownloadPageTask()).execute();
    }

    private class DownloadPageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // GET request to the top players page
                HttpResponse response = SharedHTTPClient.executeGet(GC_URL_TOP_PLAYERS, null);

                // Any status other than 200 falls through to return false, which shows the error
                // message.
                if (response.getStatusLine().getStatusCode() == 200) {
                    StringBuilder html = new StringBuilder();
                    InputStream is = response.getEntity().getContent();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        // Lines are joined with no separator, so the markers searched below must
                        // not span a line break.
                        html.append(line);
                    }
                    in.close();
                    is.close();

                    // strip javascript popup wrappers from links
                    String input = html.toString();
                    // Together with the next line, this turns a link of the form
                    // javascript:OpenW('page',300,40) into plain page.
                    input = input.replaceAll("',300,40\\)", "");
                    input = input.replaceAll("javascript:OpenW\\('", "");

                    // parse tables from html
                    int i = 0;
                    int last = -1;
                    // Each search resumes one character after the previous table start, so every
                    // table with this exact opening tag is found in order.
                    last = input.indexOf("<table border=\"1\" leftmargin=\"20\" align=center>", last + 1);
                    while (last != -1) {
                        int tableEnd = input.indexOf("</table>", last + 1);
                        // The substring stops before "</table>", so each stored table leaves out
                        // its closing tag.
                        String table = input.substring(last, tableEnd);
                        table = table.replaceAll("<BR>", "");
                        int indexCaption = table.indexOf("caption");
                        // Tables without a caption are kept whole.
                        if (indexCaption > -1) {
                            tables[i] = table.substring(0, indexCaption);
                            int indexCaptionEnd = table.indexOf("</caption");
                            tables[i] += table.substring(indexCaptionEnd + 7);
                        } else {
                            tables[i] = table;
                        }
                        i++;
                        last = input.indexOf("<table border=\"1\" leftmargin=\"20\" align=center>", last + 1);
                    }
                    return true;
                }
            } catch (Exception ex) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot download top players");
                    ex.printStackTrace();
                }
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The WebView is set up only after a successful download, so a failed one leaves
            // webview null and the section buttons do nothing.
            if (result) {
                webview = (WebView) findViewById(R.id.webview);
                webview.setWebViewClient(new UserProfileWebViewClient());
                webview.getSettings().setJavaScriptEnabled(false);
                webview.getSettings().setLoadWithOverviewMode(true);
                webview.getSettings().setUseWideViewPort(true);
                webview.getSettings().setSupportZoom(true);
                webview.getSettings().setBuiltInZoomControls(true);
                // The base URL lets relative links and images in the extracted table resolve
                // against the site.
                webview.loadDataWithBaseURL("http://www.tablehall.example/", tables[0], "text/html", "UTF-8", null);
            } else {
                MessageBox.show(TopPlayersActivity.this, getString(R.string.error), getString(R.string.try_again));
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Displays list of tables with scores
     */

    // show mini-tourneys section
    public void showMiniTourneys(View view) {
        showTable(0);
    }

    // show tournaments section
    public void showTourneys(View view) {
        showTable(1);
    }

    // show free games section
    public void showFreeGames(View view) {
        showTable(2);
    }

    // show particular section
    private void showTable(int index) {
        if (webview == null) return; // the page has not been downloaded
        webview.loadDataWithBaseURL("http://www.tablehall.example/", tables[index], "text/html", "UTF-8", null);
    }

    /**
     * Loading every tapped URL here and returning true keeps navigation inside this WebView.
     */
    class UserProfileWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
