package com.prileza.host;

import android.view.MotionEvent;
import android.view.View;

import com.netop.host.v10.R;

final class ProblemDescriptionTouchListener implements View.OnTouchListener {
    final HRQSettings settings;

    ProblemDescriptionTouchListener(HRQSettings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.problemDescription) {
            // Stops the parent from taking over the gesture so the field can scroll itself. The
            // parent gets it back on ACTION_UP.
            view.getParent().requestDisallowInterceptTouchEvent(true);
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        // Returning false lets the view handle the touch as usual.
        return false;
    }
}
