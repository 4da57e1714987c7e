/*
 * Shows a popup at the bottom of the screen that lays menu items out in a grid with a fixed number
 * of columns. Items are kept in an insertion-ordered map by id. Adding, removing and hiding items
 * only change that map or a flag, and rebuild then turns the visible items into rows of the
 * vertical content layout. A click dismisses the popup and then forwards the item id to a weakly
 * held listener. A skip flag makes the popup ignore the first MENU key event after each dismiss
 * and close on the next one.
 */
package com.syvavex.base.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvavex.base.R;
import com.zenberel.utils.DIPConvertor;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class MenuView extends PopupWindow {

    private LinearLayout contentView;
    private Map<Integer, MenuItem> items;
    private Context context;
    /**
     * Held weakly so the popup does not keep the listener alive; BaseMenuActivity passes itself
     * here, and clicks are dropped once the listener is collected.
     */
    private WeakReference<OnMenuItemClickListener> listener;
    private int columnCount;
    /**
     * True from show until dismiss; BaseMenuActivity reads it to decide between showing and
     * hiding.
     */
    private boolean opened = false;
    /**
     * The first MENU key event that reaches the content view only clears this flag, and the next
     * one dismisses; dismiss sets it back to true.
     */
    private boolean skip = true;

    public MenuView(Context context, int colCount, OnMenuItemClickListener click) {
        super(context);
        this.context = context;
        items = new LinkedHashMap<Integer, MenuItem>();
        columnCount = colCount;

        //Setup content view
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);

        //Setup listener
        listener = new WeakReference<OnMenuItemClickListener>(click);

        //Configure popup
        setOutsideTouchable(true);
        // Focusable so that key events are delivered to the popup's content view, where the MENU
        // listener below handles them.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.menu_color)));
        setContentView(contentView);
        setAnimationStyle(R.style.PopupAnimation);

        //Listen keypresses
        getContentView().setFocusableInTouchMode(true);
        getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch(keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        if(!skip)
                            dismiss();
                        else
                            skip = false;
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Does not rebuild. A reused id replaces the old item but keeps its old position, because
     * LinkedHashMap keeps the original insertion order when a key is put again.
     */
    public MenuItem addButton(final int id, int titleRes, int imageRes) {
        //Create item
        MenuItem item = new MenuItem(context, id, titleRes, imageRes);
        items.put(id, item);
        return item;
    }

    public MenuItem addButtonAndRebuild(int id, int titleRes, int imageRes) {
        MenuItem item = addButton(id, titleRes, imageRes);
        rebuild();
        return item;
    }

    public void removeButton(final int id) {
        if(items.get(id) != null)
            items.remove(id);
        rebuild();
    }

    public MenuItem getItemById(final int id) {
        return items.get(id);
    }

    /**
     * Only sets the item's flag; the rebuild below is what drops the item from the grid or brings
     * it back. An unknown id still triggers a rebuild.
     */
    public void setVisibility(final int id, final boolean visibility) {
        MenuItem item = getItemById(id);
        if(item != null)
            item.setVisibility(visibility);
        rebuild();
    }

    /**
     * Rows are emptied before they are removed so that every item view loses its parent and can be
     * added again; Android refuses to add a view that already has a parent.
     */
    public void rebuild() {
        //Process rows clearing and contents clearing
        for(int i = 0; i < contentView.getChildCount(); i++)
            ((LinearLayout)contentView.getChildAt(i)).removeAllViews();
        contentView.removeAllViews();

        //Build menu
        int index = 1;
        for(MenuItem entry : items.values()) {
            //Do not add element if it's invisible
            if(!entry.isVisible())
                continue;

            // A zero width with weight 1, against the row's weightSum of columnCount, gives every
            // cell an equal share. A short last row therefore keeps empty space: with 3 columns, 2
            // items take two thirds of the width.
            entry.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

            //Add entry to current row
            getRow(((index - 1) / columnCount)).addView(entry);

            //On item click
            final int id = entry.getItemId();
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first resets opened and skip before the listener runs, so a
                    // listener that reopens the menu starts from a closed state.
                    dismiss();
                    if(listener.get() != null)
                        listener.get().onMenuItemClick(id);
                }
            });

            index++;
        }
    }

    /**
     * Returns the existing row if there is one. Otherwise it appends a horizontal row and calls
     * itself again; since rebuild asks for rows in order, each such call adds one row.
     */
    private LinearLayout getRow(int row) {
        if(contentView.getChildAt(row) != null)
            return (LinearLayout) contentView.getChildAt(row);

        //Create row
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setWeightSum(columnCount);
        contentView.addView(layout);

        //Call self to return new row
        return getRow(row);
    }

    public void show(View apparentRoot) {
        opened = true;
        setContentView(contentView);
        showAtLocation(apparentRoot, Gravity.BOTTOM, 0, 0);

        // The height is the row count times dptopx(80), so two rows give 2 * dptopx(80) pixels,
        // and the width is the anchor's width plus 4.
        int rows = contentView.getChildCount();
        //Необходимо использовать специальный обработчик для Android 7.0
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
            update(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, apparentRoot.getWidth() + 4, rows * DIPConvertor.dptopx(80));
        }
        else {
            // On API level 24 the position is also passed explicitly, with y computed as the
            // anchor's height minus that same menu height.
            update(0, apparentRoot.getHeight() - (rows * DIPConvertor.dptopx(80)), apparentRoot.getWidth() + 4, rows * DIPConvertor.dptopx(80));
        }
    }

    @Override
    public void dismiss() {
        opened = false;
        // Restores skip so the next time the menu opens, its first MENU key event is again
        // ignored.
        skip = true;
        super.dismiss();
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * A vertical, centered cell holding a 48dp icon above white text, tagged with the id under
     * which it was added.
     */
    public static class MenuItem extends LinearLayout {
        private int itemId = 0;
        private boolean visible = true;
        private TextView textView;
        private ImageView imageView;

        public MenuItem(Context context, int id, int textId, int resId) {
            super(context);
            setBackgroundResource(R.drawable.menu_item_selector);
            setPadding(DIPConvertor.dptopx(4), DIPConvertor.dptopx(4), DIPConvertor.dptopx(4), DIPConvertor.dptopx(4));
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER);

            imageView = new ImageView(context);
            imageView.setLayoutParams(new LayoutParams(DIPConvertor.dptopx(48), DIPConvertor.dptopx(48)));
            imageView.setImageResource(resId);
            addView(imageView);

            //Store item_id
            this.itemId = id;

            //Create text view
            textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setText(textId);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(textView);
        }

        public int getItemId() {
            return itemId;
        }

        public void setTitleRes(int titleRes) {
            textView.setText(titleRes);
        }

        public void setImageRes(int imageRes) {
            imageView.setImageResource(imageRes);
        }

        /**
         * Overloads View.setVisibility(int) but leaves the view's own visibility untouched; only
         * rebuild reads this flag.
         */
        public void setVisibility(boolean vis) {
            visible = vis;
        }

        public boolean isVisible() {
            return visible;
        }
    }
}
