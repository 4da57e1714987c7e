/*
 * Callback that receives the id of the clicked menu item, the same id that was given to
 * MenuView.addButton.
 */
package com.syvavex.base.menu;

public interface OnMenuItemClickListener {
    public void onMenuItemClick(int itemId);
}
