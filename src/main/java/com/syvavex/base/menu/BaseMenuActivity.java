/*
 * Base activity that owns a popup MenuView. It creates the menu in onCreate, toggles it with the
 * hardware MENU key and hides it on pause. It passes itself as the click listener, and subclasses
 * supply the anchor view and column count.
 */
package com.syvavex.base.menu;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.syvavex.base.BaseActivity;

public abstract class BaseMenuActivity extends BaseActivity implements OnMenuItemClickListener {

    protected MenuView menu;

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding here keeps the popup from staying on screen after the activity is paused.
        hideMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if(menu != null) {
                    if(menu.isOpened())
                        hideMenu();
                    else
                        showMenu();
                }
                // MENU is consumed even when no menu exists, so that key never reaches the
                // superclass.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    protected void onCreateMenu() {
        //Create menu
        menu = new MenuView(this, getMenuColumnsCount(), this);
    }

    protected void onUpdateMenu() {
        //Update menu before display
        menu.rebuild();
    }

    protected void showMenu() {
        // Runs before each display so that items added, removed or hidden since the last show are
        // laid out again.
        onUpdateMenu();
        if(menu != null)
            menu.show(getLayoutRootElement());
    }

    protected void hideMenu() {
        if(menu != null)
            menu.dismiss();
    }

    protected abstract View getLayoutRootElement();
    protected abstract int getMenuColumnsCount();
}
