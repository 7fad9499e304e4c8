/*
 * Wraps ViewPager's touch interception so that the IllegalArgumentException the base class can
 * throw on a stale pointer index is treated as an event that is not intercepted.
 */
package com.pelvavex.statussaverforwhatsapp2.adaptador;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the image viewer. A pinch on a zoomable page can hand the pager a pointer index it
 * no longer has; that event is then not intercepted, so zooming does not crash the pager.
 */
public class GaleriaViewPager extends ViewPager {
    public GaleriaViewPager(Context context) {
        super(context);
    }

    public GaleriaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Returning false on failure leaves the event with the child page, so the pinch goes
            // on reaching the zoomable view instead of ending in an exception.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
