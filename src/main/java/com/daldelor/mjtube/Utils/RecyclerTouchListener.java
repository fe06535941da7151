/*
 * Turns touches on a RecyclerView into per-item click and long-click callbacks. Events reaching
 * onInterceptTouchEvent are fed to a GestureDetector; when it reports a completed single tap,
 * onClick fires for the child under the finger, and its long-press callback fires onLongClick.
 * Interception returns false on every path, so scrolling and the children still receive all
 * events.
 */
package com.daldelor.mjtube.Utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {


    private GestureDetector gestureDetector;

    private RecyclerTouchListener.ClickListener clickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recycleView, final RecyclerTouchListener.ClickListener clickListener) {

        this.clickListener = clickListener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes gestureDetector.onTouchEvent report true for the
                // finger-up of a tap, which is what fires onClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

                View childView = recycleView.findChildViewUnder(e.getX(), e.getY());

                if (childView != null && clickListener != null) {

                // The position can be RecyclerView.NO_POSITION (-1) when the child has no current
                // adapter position.
                clickListener.onLongClick(childView, recycleView.getChildAdapterPosition(childView));
        }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View childView = rv.findChildViewUnder(e.getX(), e.getY());

        // Because && short-circuits, the detector only receives events that land on a child while
        // a listener is set.
        if (childView != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(childView, rv.getChildAdapterPosition(childView));
    }

        // Returning false leaves every event with the RecyclerView and its children, so
        // onTouchEvent below is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public static interface ClickListener {

        public void onClick(View view, int position);

        public void onLongClick(View view, int position);
    }
}
