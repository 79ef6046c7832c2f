package com.calbevex.compassdot.activities;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.calbevex.compassdot.R;

/**
 * Touch listener that gives buttons visual feedback; mode 0 and 1 restore the default style after
 * a delay, mode 2 toggles, mode 3 splits the button into two halves once armed.
 */
class BtnFeedback implements View.OnTouchListener, Runnable {
    MainActivity act; Button btn; boolean state; int mode;
    float                           actionDownX = 0;
    BtnFeedback(MainActivity a, Button b, int mode) { this.act = a; this.btn = b; this.mode = mode; state=false;}
    @Override public boolean onTouch(View v, MotionEvent ev) {
        // === Mode 3: first tap relabels to "Return to Thermal | New" and turns the button green;
        // afterwards the left and right halves of the button act differently ===
        if (mode == 3) {
            int action = ev.getAction();
            Button b = btn;
            MainActivity a = act;

            if (state) {
                // SECOND press path:
                // ACTION_DOWN remembers the x-position, ACTION_UP decides by that position which half was pressed
                if (action == MotionEvent.ACTION_DOWN) {
                    actionDownX = ev.getX();
                } else if (action == MotionEvent.ACTION_UP) {
                    // Integer division before widening, so an odd width like 301 gives a midpoint
                    // of 150.
                    float mid = b.getWidth() / 2;
                    // Uses the ACTION_DOWN position, so a press that drags across the middle still
                    // counts for the half where it started.
                    if (actionDownX < mid) {
                        // LEFT side: click the return view, not the "new session"
                        View resultFrag = a.findViewById(R.id.returnToIt);
                        if (resultFrag != null) {
                            resultFrag.performClick();
                        }
                    } else {
                        // RIGHT side: run the button's own click ("new session")
                        b.callOnClick();
                    }
                }
                // Every event is consumed once armed, so the button's normal click never fires on
                // its own; only callOnClick below triggers it.
                return true;
            }

            // FIRST press: activate, relabel, color on ACTION_UP; the event is not consumed here
            if (action == MotionEvent.ACTION_UP) {
                state = true;
                b.setText("Return to Thermal | New   ");
                a.applyGreenBold(b);
            }
            // Not consuming the first ACTION_UP lets the normal click listener run as well.
            return false;
        }

        // Modes 0 to 2 react only to the finger lifting; returning false keeps the normal click
        // handling.
        if (ev.getAction() != MotionEvent.ACTION_UP) return false;
        Button b = btn; MainActivity a = act;

        if(mode == 0) { // timed back to original for one shot
            // Each tap posts another restore; earlier ones are not removed, so the first pending
            // one may restore the style before 500 ms after the latest tap.
            a.applyGreenBold(b); b.postDelayed(this, 500); return false;
        }
        if(mode == 1) { // timed back to original for continuous
            a.applyGreenBold(b); b.postDelayed(this, 3000); return false;
        }
        if (mode == 2) { // toggle on off
            if (!state) {
                state = true;
                a.applyGreenBold(b);        // first tap turns green
            } else {
                state = false;
                a.applyDefaultStyle(b);        // second tap restores the default style
            }
        return false;
    }
        return false;
    }
    /**
     * Posted by modes 0 and 1 to put the button back to its default style.
     */
    @Override public void run() { act.applyDefaultStyle(btn); }
}
