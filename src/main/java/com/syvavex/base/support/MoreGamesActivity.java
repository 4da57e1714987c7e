/*
 * Shows a grid of other games, launches one when tapped or opens its store page, and keeps the
 * list current from the server. onCreate first fills the adapter from the list stored in
 * SharedPreferences, or from the built-in default, then starts UpdateGamesTask. The task's
 * background fetch returns the raw JSON body, and onPostExecute on the main thread parses it,
 * refreshes the grid and only then stores it as the new cache. parseJson serves both paths, so
 * cached and fetched text share one format: a code of 0 plus a Games array.
 */
package com.syvavex.base.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreGamesActivity extends BaseActivity {

    private GridView gridView;
    private GamesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_games_activity);

        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new GamesAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Game game = adapter.getItem(position);
                try {
                    // getLaunchIntentForPackage returns null for a package with no launcher entry,
                    // so addCategory then throws and the catch below runs.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(game.getPackageName());
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    HTTPClient client = HTTPClient.getInstance();
                    // the login is handed only to a game signed with this app's own key
                    if (!TextUtils.isEmpty(client.getUser()) && !TextUtils.isEmpty(client.getPassword())
                            && getPackageManager().checkSignatures(getPackageName(), game.getPackageName()) == PackageManager.SIGNATURE_MATCH) {
                        intent.putExtra("login", client.getUser());
                        intent.putExtra("password", client.getPassword());
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    // Game is not installed: open its store page instead
                    Uri uri = Uri.parse("market://details?id=" + game.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });

        String cache = getCache();
        try {
            // The stored or default list must parse here; any failure ends onCreate with a
            // RuntimeException rather than showing an empty grid.
            refresh(parseJson(cache));
        } catch (Exception e) {
            throw new RuntimeException();
        }

        // Runs after the cached list is shown, so the grid is filled at once and replaced only if
        // the fetch succeeds.
        new UpdateGamesTask().execute();
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    /**
     * Replaces the whole adapter content; an empty list leaves an empty grid.
     */
    private void refresh(List<Game> games) {
        adapter.clear();
        for (Game game : games) {
            adapter.add(game);
        }
        adapter.notifyDataSetChanged();
    }

    private static class GamesAdapter extends ArrayAdapter<Game> {

        public GamesAdapter(Context context) {
            // The resource id is unused because getView inflates the cell layout itself.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused; the cast relies on more_games_cell having MoreGamesCell
            // as its root.
            MoreGamesCell result = (MoreGamesCell) convertView;
            if (null == result) {
                result = (MoreGamesCell) LayoutInflater.from(getContext()).inflate(R.layout.more_games_cell, parent, false);
            }
            result.setGame(getItem(position));
            return result;
        }
    }

    private SharedPreferences getPreferences() {
        return BaseApplication.getInstance().getSharedPreferences("more_games", MODE_PRIVATE);
    }

    // Falls back to a built-in list until the server list has been cached
    private String getCache() {
        SharedPreferences prefs = getPreferences();
        return prefs.getString("cache", "{\"Games\":[{\"Icon\":\"http://games.example/andr/BG_GAME.png\",\"Package\":\"com.example.studioa.backgammonlive\",\"Name\":\"Backgammon Live\",\"GameID\":5},{\"Icon\":\"http://games.example/andr/mahjong_icon.png\",\"Package\":\"com.example.studiob.mahjongsolitaire\",\"Name\":\"Mahjong Solitaire\",\"GameID\":28},{\"Icon\":\"http://games.example/andr/crib/crib_icon.jpg\",\"Package\":\"com.example.studioa.cribbage\",\"Name\":\"Cribbage Live\",\"GameID\":4},{\"Icon\":\"http://games.example/andr/pyr/pyr_android.jpg\",\"Package\":\"com.example.studiob.pyramids\",\"Name\":\"Pyramids Rush\",\"GameID\":25}],\"code\":0}");
    }

    private void setCache(String json) {
        SharedPreferences prefs = getPreferences();
        // commit writes synchronously, so the new list is on disk before the method returns.
        prefs.edit().putString("cache", json).commit();
    }

    private List<Game> parseJson(String json) throws JSONException {
        List<Game> result = new ArrayList<Game>();
        JSONObject jo = new JSONObject(json);
        // A non-zero code is handled like malformed JSON, so callers see one failure path.
        if (jo.getInt("code") != 0) {
            throw new JSONException("Code is not equal to 0");
        }

        JSONArray array = jo.getJSONArray("Games");
        // A single entry missing a key throws and rejects the whole list, not just that entry.
        for (int i = 0; i < array.length(); i++) {
            result.add(new Game(array.getJSONObject(i)));
        }

        return result;
    }

    private class UpdateGamesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("do", "other_games"));

                HttpResponse resp = SharedHTTPClient.executeGet(ApiWrapper.BG_A1_SERVER, pairs);
                // Any status from 200 to 399 counts as success; other statuses and a null response
                // fall through to return null.
                if (null != resp && resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() < 400) {
                    return InputStreamUtils.toString(resp.getEntity().getContent());
                }
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot update more games list");
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // A null body from a failed fetch makes parseJson fail, so the grid and cache keep
                // their current list.
                List<Game> games = parseJson(s);
                refresh(games);
                // Saved only after parsing and refreshing succeed, so text that cannot be parsed
                // never replaces the cache.
                setCache(s);
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot update more games list");
                    e.printStackTrace();
                }
            }
        }
    }

    public static class Game {

        private String iconUrl;
        private String packageName;
        private String name;

        /**
         * Reads only Icon, Package and Name; other keys such as GameID are ignored, and a missing
         * one throws JSONException.
         */
        public Game(JSONObject jo) throws JSONException {
            iconUrl = jo.getString("Icon");
            packageName = jo.getString("Package");
            name = jo.getString("Name");
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getName() {
            return name;
        }
    }
}
