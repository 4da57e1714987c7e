/*
 * Grid cell that shows one game's name, with spaces turned into line breaks, and its icon loaded
 * asynchronously through ImagesCache; the activity's adapter inflates it and calls setGame on
 * every bind.
 */
package com.syvavex.base.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.zenberel.utils.ImagesCache;

public class MoreGamesCell extends RelativeLayout {

    private ImageView iconView;
    private TextView nameView;

    private MoreGamesActivity.Game game;

    public MoreGamesCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation finishes, so setGame must not run before this.
        iconView = (ImageView) findViewById(R.id.iconView);
        nameView = (TextView) findViewById(R.id.nameView);
    }

    public MoreGamesActivity.Game getGame() {
        return game;
    }

    public void setGame(MoreGamesActivity.Game game) {
        this.game = game;
        nameView.setText(game.getName());

        String name = game.getName();
        // Each space becomes a line break, so "Card Game" shows as two lines.
        if (name.contains(" ")) {
            name = name.replace(" ", "\n");
        }

        nameView.setText(name);

        // Clears the previous game's icon so a reused cell shows no stale image while loading.
        iconView.setImageBitmap(null);
        ImagesCache.getInstance().loadImage(game.getIconUrl(), true, false, new ImagesCache.OnImageLoadedListener() {
            @Override
            public void imageLoaded(String url, Bitmap bitmap, boolean isFromCache) {
                // Ignore images that arrive after the cell was reused for another game
                if (url.equals(MoreGamesCell.this.game.getIconUrl())) {
                    iconView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void imageError(String url) {

            }
        });
    }
}
