/*
 * Darkens the button's background drawable with a translucent black color filter whose strength
 * depends on whether the button is disabled, pressed, focused or idle. Both background setters
 * keep a reference to the drawable being shown and try to mutate it, and drawableStateChanged
 * applies filters only after that succeeds. previousState holds the look last applied, so the
 * filter is swapped and the view redrawn only when the resolved state differs from it.
 */
package com.zenberel.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that tints its background drawable depending on its pressed, focused or disabled state
 */
public class ButtonPlus extends Button {


    protected Drawable originalBackground;
    protected boolean mutated;
    protected enum State {
        UNDEFINED,
        NORMAL,
        DISABLED,
        FOCUSED,
        PRESSED
    }

    protected State previousState = State.NORMAL;

    public ButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPlus(Context context) {
        super(context);
    }

    @Override
    protected void drawableStateChanged() {
        // Until a background has been mutated, state changes go straight to the superclass with no
        // tinting.
        if (mutated) {
            // Disabled wins over pressed, and pressed over focused. Comparing with previousState
            // skips resetting an identical filter and an extra invalidate on each state change.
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
        }
        super.drawableStateChanged();
    }

    /**
     * A null background makes mutate() throw. The exception is caught and mutated stays false, so
     * a button without a background is never tinted.
     */
    protected void mutateBackground() {
        try {
            originalBackground.mutate();
            mutated = true;
        } catch (Exception ex) {
            mutated = false;
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
        originalBackground = d;
        mutateBackground();
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // getBackground() reads back the drawable that the superclass loaded for the resource id.
        originalBackground = getBackground();
        mutateBackground();
    }

    protected void changeToNormalState() {
        // Clearing the filter restores the drawable's own colors. invalidate() asks for a redraw
        // so the change shows at once.
        originalBackground.setColorFilter(null);
        previousState = State.NORMAL;
        invalidate();
    }

    protected void changeToFocusedState() {
        // SRC_ATOP paints the filter color only over the drawable's existing pixels. Focused uses
        // the smallest alpha, and pressed and disabled use larger ones.
        originalBackground.setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.FOCUSED;
        invalidate();
    }

    protected void changeToPressedState() {
        originalBackground.setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.PRESSED;
        invalidate();
    }

    protected void changeToDisabledState() {
        originalBackground.setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
        previousState = State.DISABLED;
        invalidate();
    }

}
