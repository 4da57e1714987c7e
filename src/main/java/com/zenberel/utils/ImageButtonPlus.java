/*
 * Darkens the button's image drawable with a translucent black SRC_ATOP filter according to
 * whether the button is disabled, pressed, focused or idle, checked in that priority. Each image
 * setter keeps a reference to the drawable being shown and mutates it when it is non-null. Unlike
 * the background variant, the state logic runs with no mutation flag: with a null image, the state
 * methods only record the state and invalidate.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButtonPlus extends ImageButton {


    protected Drawable originalImage;
    protected enum State {
        UNDEFINED,
        NORMAL,
        DISABLED,
        FOCUSED,
        PRESSED
    }

    protected State previousState = State.NORMAL;

    public ImageButtonPlus(Context context) {
        super(context);
    }

    public ImageButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
            // Comparing with previousState skips reapplying the same filter and redrawing on each
            // state change.
            if (!isEnabled()) {
                if (previousState != State.DISABLED) {
                    changeToDisabledState();
                }
            } else {
                if (isPressed()) {
                    if (previousState != State.PRESSED) {
                        changeToPressedState();
                    }
                } else if (isFocused()) {
                    if (previousState != State.FOCUSED) {
                        changeToFocusedState();
                    }
                } else {
                    if (previousState != State.NORMAL) {
                        changeToNormalState();
                    }
                }
            }
        super.drawableStateChanged();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // getDrawable() reads back the drawable the superclass built from the bitmap.
        originalImage = getDrawable();
        if (originalImage != null) originalImage.mutate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        originalImage = drawable;
        if (originalImage != null) originalImage.mutate();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // getDrawable() returns what the superclass loaded for the resource id, and may be null.
        originalImage = getDrawable();
        if (originalImage != null) originalImage.mutate();
    }

    protected void changeToNormalState() {
        // Clearing the filter restores the image's own colors. invalidate() asks for a redraw.
        if (originalImage != null) originalImage.setColorFilter(null);
        previousState = State.NORMAL;
        invalidate();
    }

    protected void changeToFocusedState() {
        // Focused uses the smallest alpha, and pressed and disabled use larger ones. SRC_ATOP
        // tints only the image's existing pixels.
        if (originalImage != null) originalImage.setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.FOCUSED;
        invalidate();
    }

    protected void changeToPressedState() {
        if (originalImage != null) originalImage.setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.PRESSED;
        invalidate();
    }

    protected void changeToDisabledState() {
        if (originalImage != null) originalImage.setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.DISABLED;
        invalidate();
    }
}
