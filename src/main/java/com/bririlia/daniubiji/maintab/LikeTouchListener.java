/*
 * Gives a touched view pressed feedback in the fragment's color: a lighter shade while the finger
 * is down, full color for every other action.
 */
package com.bririlia.daniubiji.maintab;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

class LikeTouchListener implements View.OnTouchListener {
    final PublicUnitFragment fragment;

    LikeTouchListener(PublicUnitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // With a six-digit mColorCode, the 76 prefix makes an #AARRGGBB string, so the color
            // is drawn at alpha 0x76 (118 of 255).
            v.setBackgroundColor(Color.parseColor("#" + "76" + fragment.mColorCode));
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundColor(Color.parseColor("#" + fragment.mColorCode));
        } else {
            v.setBackgroundColor(Color.parseColor("#" + fragment.mColorCode));
        }
        // The event stays unconsumed, so the view's click listener still fires.
        return false;
    }
}
