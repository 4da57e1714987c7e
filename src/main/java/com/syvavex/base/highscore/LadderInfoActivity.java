/*
 * Shows ladder ranks for one or more other players next to the user's own player. onCreate reads a
 * comma-separated list of player ids from the intent and builds one row per player. Each row has
 * the name and avatar, plus a rank label and a spinner tagged with the player's pid. loadRating
 * then requests all ranks in a single background call and fills the rows by those tags. The
 * buttons open the ladder or forum pages in a browser with the user's session, or start a purchase
 * whose result comes back through onActivityResult.
 */
package com.syvavex.base.highscore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.purchaseUtils.PurchaseHelper;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LadderInfoActivity extends BaseActivity {
    private LinearLayout playerContainer;

    /**
     * Request keys are numbered from 1 after the name prefix; the rank map uses the rank prefix
     * plus the pid.
     */
    public static final String PARAM_GAME_ID = "game_id";
    public static final String PARAM_PLAYER_NAME_PREFIX = "player_name";
    public static final String PARAM_RANK_PLAYER_PREFIX = "rank_player_";

    /**
     * Tags combined with a pid so loadRating can find a player's rank label and spinner inside
     * playerContainer.
     */
    public static final String TAG_PLAYER_POSITION_PREFIX = "position_";
    public static final String TAG_PLAYER_PROGRESS_PREFIX = "progress_";

    /**
     * The extra holds comma-separated player ids such as "12,34".
     */
    public static final String INTENT_PARAM_OTHER_PLAYER_ID = "intent_param_other_player_id";

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ladder_info);
        playerContainer = (LinearLayout) findViewById(R.id.players_container);

        // enable link
        TextView rulesText = (TextView) findViewById(R.id.rulesText);
        // The rules string resource is rendered as HTML.
        rulesText.setText(Html.fromHtml(getString(R.string.ladder_rules)));

        // Tapping anywhere on the rules text opens the rules page in an external viewer.
        rulesText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.tablehall.example/ladder_rules.shtml"));
                startActivity(intent);
            }
        });

        TCPClient client = TCPClientHolder.getTCPClient(this.currentTcpClient);
        DataProvider dataProvider = client.getDataProvider();

        // Player data comes from the connection's DataProvider, so the screen closes when there is
        // no connection.
        if (!client.isConnected()) {
            finish();
            return;
        }
        // this is our player
        Player myPlayer = dataProvider.getCurrentPlayer();
        String idString = getIntent().getStringExtra(INTENT_PARAM_OTHER_PLAYER_ID);

        if (myPlayer == null || idString == null || TextUtils.isEmpty(idString)) {
            finish();
            return;
        }

        // Integer.valueOf does not trim, so for example "12,x, 34" keeps only player 12, because
        // "x" and " 34" both throw and are skipped.
        String[] ids = idString.split(",");
        List<Player> players = new ArrayList<Player>();
        for (String strId : ids) {
            try {
                Player otherPlayer = dataProvider.getPlayer(Integer.valueOf(strId));
                players.add(otherPlayer);
            } catch (NumberFormatException ex) {
                continue;
            }
        }
        // The screen closes if no id parsed, so at least one other player is always listed.
        if (players.isEmpty()) {
            finish();
            return;
        }

        // add our player
        players.add(myPlayer);

        // add inital views
        for (Player player : players) {
            addPlayerView(player);
        }

        loadRating(players);
    }

    /**
     * Creates player view and add it to the container
     * 
     * @param player
     *            - player for which we will create a view
     */
    private void addPlayerView(Player player) {
        LinearLayout playerLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(40));
        playerLayout.setLayoutParams(params);
        playerContainer.addView(playerLayout);

        // first column - player name
        TextView playerName = new TextView(this);
        playerName.setLayoutParams(new LinearLayout.LayoutParams(DIPConvertor.dptopx(0), LinearLayout.LayoutParams.MATCH_PARENT, 1));
        playerName.setGravity(Gravity.CENTER_VERTICAL);
        playerName.setText(player.getMoneyUsername());
        playerName.setTag("username_" + player.getPid());
        // The avatar becomes the name's left compound drawable; a null bitmap clears any drawable.
        setAvatar(playerName, player.getAvatar(Player.AvatarSize.MEDIUM));
        playerLayout.addView(playerName);

        FrameLayout positionFrame = new FrameLayout(this);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER_VERTICAL;
        positionFrame.setLayoutParams(frameParams);
        playerLayout.addView(positionFrame);

        // second column - rank
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        progress.setTag(TAG_PLAYER_PROGRESS_PREFIX + player.getPid());
        progress.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        positionFrame.addView(progress);

        TextView playerRank = new TextView(this);
        playerRank.setTag(TAG_PLAYER_POSITION_PREFIX + player.getPid());
        playerRank.setGravity(Gravity.CENTER_VERTICAL);
        playerRank.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        positionFrame.addView(playerRank);
    }

    /**
     * Set by buyTickets and used in onActivityResult for request code 10001.
     */
    PurchaseHelper mPurchaseHelper;

    private void setAvatar(TextView v, Bitmap b) {
        if (b == null) {
            v.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            v.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), b), null, null, null);
        }
    }

    /**
     * Hides player positions and shows loading indicators while the ranks are loaded
     * 
     * @param players
     *            - players that must be loaded
     */
    private void loadRating(final List<Player> players) {
        new AsyncTask<Void, Void, Void>() {
            // Filled on the background thread and read in onPostExecute, keyed as "rank_player_"
            // plus pid.
            Map<String, String> ranks = new HashMap<String, String>();

            @Override
            protected void onPreExecute() {
                for (Player player : players) {
                    playerContainer.findViewWithTag(TAG_PLAYER_POSITION_PREFIX + player.getPid()).setVisibility(View.GONE);
                    playerContainer.findViewWithTag(TAG_PLAYER_PROGRESS_PREFIX + player.getPid()).setVisibility(View.VISIBLE);
                };
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put(PARAM_GAME_ID, Integer.toString(Game.getInstance().getGameId()));

                    int i = 1;
                    for (Player player : players) {
                        // Names are sent lowercased, so the request for [other, own] is
                        // player_name1 and player_name2, plus game_id.
                        data.put(PARAM_PLAYER_NAME_PREFIX + i, player.getName().toLowerCase());
                        i++;
                    }

                    Map<String, String> response = ApiWrapper.requestAction("get_ladder_rank2", data);

                    // map returned values to players
                    i = 1;
                    for (Player player : players) {
                        // The response is matched back by position; for example rank2 is stored
                        // under the second player's pid.
                        ranks.put(PARAM_RANK_PLAYER_PREFIX + player.getPid(), response.get("rank" + i));
                        i++;
                    }

                } catch (Exception e) {
                    // Any failure leaves ranks empty or partial; the spinners are still hidden
                    // afterwards and those labels stay blank.
                    if (Log.LOG_ENABLED) {
                        Log.e("Cannot get ranking");
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                for (Player player : players) {
                    playerContainer.findViewWithTag(TAG_PLAYER_POSITION_PREFIX + player.getPid()).setVisibility(View.VISIBLE);
                    playerContainer.findViewWithTag(TAG_PLAYER_PROGRESS_PREFIX + player.getPid()).setVisibility(View.GONE);

                    String rank = ranks.get(PARAM_RANK_PLAYER_PREFIX + player.getPid());

                    // A missing or empty rank leaves the label untouched, "-" shows the no-rank
                    // text, and any other value gets a "#" prefix, so "7" shows as "#7".
                    if (!TextUtils.isEmpty(rank)) {
                        TextView playerPosition = (TextView) playerContainer.findViewWithTag(TAG_PLAYER_POSITION_PREFIX + player.getPid());

                        if (rank.equals("-")) {
                            playerPosition.setText(getString(R.string.ladder_rank_none));
                        } else {
                            playerPosition.setText("#" + rank);
                        }
                    }

                }
            }

        }.execute();
    }

    public void onLadderClicker(View button) {
        HTTPClient httpClient = HTTPClient.getInstance();

        // The game id and the URL-encoded user name and session from HTTPClient go into the page
        // address, so the browser opens as that user.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.tablehall.example/cgi-bin/ladder.plx?gid=%d&partner=AA&a_usr=%s&a_sid=%s",
                Game.getInstance().getGameId(), Uri.encode(httpClient.getUser()), Uri.encode(httpClient.getSession())))));
    }

    public void onForumClicker(View button) {
        HTTPClient httpClient = HTTPClient.getInstance();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.tablehall.example/cgi-bin/forum.plx?partner=AA&forum=%d&a_usr=%s&a_sid=%s",
                Game.getInstance().getGameId(), Uri.encode(httpClient.getUser()), Uri.encode(httpClient.getSession())))));
    }

    public void buyTickets(View button) {
        // A new PurchaseHelper is created on each tap and kept so that onActivityResult can
        // forward its result.
        mPurchaseHelper = new PurchaseHelper(this, this, BaseApplication.getInstance().getBillingApiKey());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10001 is forwarded to the purchase helper.
        if (requestCode == 10001) {
            mPurchaseHelper.onBaseActivityResult(requestCode, resultCode, data);
        }
    }
}
