/*
 * Switch-style button that keeps its own checked flag and shows the state by swapping text,
 * gravity and background. setChecked updates the flag, the visuals and CompoundButton's own state;
 * toggle and toggleUI change the flag without calling the parent, so isChecked here can differ
 * from the parent's state. setNoTouch stops touches from flipping it.
 */
package com.sellara.see51.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewDebug;
import android.widget.Checkable;
import android.widget.CompoundButton;

import com.fgcms.cmsqr.R;

public class NewSwitch extends CompoundButton implements Checkable {
    // No initialiser, which would run after the parent's constructor and undo a checked state it set.
    private boolean isChecked;
    private boolean noTouch = false;

    public NewSwitch(Context context) {
        super(context);
    }

    public NewSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event delivered here flips the state while noTouch is false; the event then goes on
        // to CompoundButton either way.
        if (!noTouch) {
            setChecked(!isChecked);
        }
        return super.onTouchEvent(event);
    }

    public void toggle() {
        // Flips only the flag; text, background and the parent's state are left as they were.
        isChecked = !isChecked;
    }

    /**
     * Checked puts the on text at the left over the selected background, unchecked puts the off
     * text at the right; the parent call keeps CompoundButton's state and its change listener in
     * step.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
        if (checked) {
            setText(R.string.newswitch_on);
            setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            setBackgroundResource(R.drawable.phone_my_setting_switch_selected_new);
        } else {
            setText(R.string.newswitch_off);
            setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            setBackgroundResource(R.drawable.phone_my_setting_switch_new);
        }
        super.setChecked(checked);
    }

    @ViewDebug.ExportedProperty
    public boolean isChecked() {
        return isChecked;
    }

    public void toggleUI() {
        // Same visuals as setChecked with the opposite value, but without the parent call, so no
        // check-change listener fires.
        isChecked = !isChecked;
        if (isChecked) {
            setText(R.string.newswitch_on);
            setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            setBackgroundResource(R.drawable.phone_my_setting_switch_selected_new);
        } else {
            setText(R.string.newswitch_off);
            setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            setBackgroundResource(R.drawable.phone_my_setting_switch_new);
        }
    }

    public void setNoTouch(boolean noTouch) {
        this.noTouch = noTouch;
    }
}
