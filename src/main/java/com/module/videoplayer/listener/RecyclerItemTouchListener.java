/*
 * Turns touches on a RecyclerView into item click and long-click callbacks, passing the touched
 * child view and its position. A GestureDetector sees every intercepted event. Its single-tap
 * result decides a click in onInterceptTouchEvent, and its long-press callback reports a long
 * click by itself. Events are never intercepted, so scrolling and the child views still receive
 * them.
 */
package com.module.videoplayer.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
  private RecyclerItemTouchListener.ItemClickListener listener;

  private GestureDetector gestureDetector;

  public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView,
      final RecyclerItemTouchListener.ItemClickListener listener) {

    this.listener = listener;

    this.gestureDetector =
        new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onSingleTapUp(MotionEvent e) {
            // Returning true makes the detector's onTouchEvent report the tap-up, which is the
            // click signal read in onInterceptTouchEvent.
            return true;
          }

          @Override
          public void onLongPress(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

            if (child != null && listener != null) {
              listener.onItemLongClick(child, recyclerView.getChildPosition(child));
            }
          }
        });
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    View child = recyclerView.findChildViewUnder(event.getX(), event.getY());

    // The detector is called before the null checks, so it sees every event; a tap over no item
    // finds a null child and gives no click.
    if (gestureDetector.onTouchEvent(event) && child != null && listener != null) {
      listener.onItemClick(child, recyclerView.getChildPosition(child));
    }
    return false;
  }

  @Override
  public void onTouchEvent(RecyclerView recycler, MotionEvent event) {
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
  }

  public interface ItemClickListener {
    public void onItemClick(View view, int position);

    public void onItemLongClick(View view, int position);
  }
}
