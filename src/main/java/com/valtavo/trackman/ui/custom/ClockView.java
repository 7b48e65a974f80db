/*
 * A self-rescheduling Runnable drives the display. Attaching to a window cancels any pending tick
 * and runs one at once. Each tick redraws and posts itself a second later. Detaching removes it,
 * so a detached view stops redrawing.
 */
package com.valtavo.trackman.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the time elapsed since setTimeStart as HH:MM:SS, updated every second while attached.
 */
public class ClockView extends TextView {
    private long timeStart = System.currentTimeMillis();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
            postDelayed(this, 1000);
        }
    };

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeStart(long ms) {
        timeStart = ms;
        update();
    }

    private void update() {
        // Clamped at zero so a start in the future reads 00:00:00; for example 3661 s gives 1 h, 1
        // min, 1 s, shown as 01:01:01.
        long seconds = Math.max(0, (System.currentTimeMillis() - timeStart) / 1000);
        setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a reattach from leaving two chains of ticks running.
        removeCallbacks(tick);
        tick.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
