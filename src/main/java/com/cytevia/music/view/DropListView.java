/*
 * A touch in the rightmost 64 pixels of any row except the last starts a drag.
 * onInterceptTouchEvent snapshots the row into a bitmap shown in a separate window. onTouchEvent
 * then moves that window vertically, maps the finger to a target position, reshapes the rows so a
 * spacer opens at the target, and scrolls when the finger is near the top or bottom. On release or
 * cancel the window is removed, the listener gets the origin and target positions, and the rows
 * return to normal height. None of this happens until a drop listener is set.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.cytevia.music.R;

/**
 * ListView whose rows are dragged from their right edge; a floating copy follows the finger and
 * the drop is reported to OnDropListener.
 */
public class DropListView extends ListView {

    private WindowManager windowManager;
    private WindowManager.LayoutParams dragLayoutParams;
    private ImageView dragView;
    /**
     * Owned here once startDrag receives it; removeDragView recycles it.
     */
    private Bitmap dragBitmap;
    private ViewGroup dragItem;
    private Rect hitRect = new Rect();
    /**
     * Finger y thresholds above and below which the list scrolls during a drag.
     */
    private int upperBound;
    private int lowerBound;
    private int listHeight;
    private final int touchSlop;
    /**
     * Adapter position the dragged row would land on; originPosition is where the drag started.
     */
    private int dragPosition;
    private int originPosition;
    /**
     * Finger offset inside the touched row, so the floating copy keeps the same grab point.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private int itemHeight;
    private int halfItemHeight;
    private int spacerHeight;
    /**
     * Difference between screen and view coordinates at touch-down, used to place the floating
     * window in screen space.
     */
    private int rawOffsetX;
    private int rawOffsetY;

    private DragDropListView.OnDropListener dropListener;

    public void setDropListener(DragDropListView.OnDropListener listener) {
        dropListener = listener;
    }

    public DropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        itemHeight = getResources()
                .getDimensionPixelSize(R.dimen.drop_list_item_height);
        halfItemHeight = itemHeight / 2;
        spacerHeight = getResources()
                .getDimensionPixelSize(R.dimen.drop_list_spacer_height);
    }

    /**
     * Maps a finger y to a target position. The y is shifted to the floating row's top minus half
     * an item: with itemHeight 100, touchOffsetY 30 and y 230, the lookup point is 150, which hits
     * the second visible row (position 1 at the top of the list). Rows at or above the origin are
     * shifted down by one, giving 2 when the origin is 3.
     */
    private int getPositionForY(int y) {
        y = y - touchOffsetY - halfItemHeight;

        int position = findPositionAt(0, y);

        if (position >= 0) {
            if (position <= originPosition) {
                position += 1;
            }
        } else if (y < 0) {
            position = 0;
        }

        return position;
    }

    /**
     * Returns the adapter position of the visible child whose hit rectangle contains the point, or
     * -1. A negative y is first shifted down by one item height; if that shifted point hits a
     * position above 0, the position before it is returned, and otherwise the search continues
     * with the shifted y.
     */
    private int findPositionAt(int x, int y) {

        if (y < 0) {
            y = itemHeight + y;
            int position = findPositionAt(x, y);
            if (position > 0) {
                position -= 1;
                return position;
            }
        }

        Rect frame = hitRect;

        int count = getChildCount();
        // Scanning from the last child back returns the lower row when hit rectangles overlap.
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                return i + this.getFirstVisiblePosition();
            }
        }

        return -1;
    }

    /**
     * Reshapes every visible child for the current dragPosition. The child at the target index
     * grows to spacerHeight with its content padded down, which opens a gap, and the origin row is
     * hidden or collapsed to 1 pixel. All other children return to itemHeight with no top padding,
     * which removes the gap left at an earlier target.
     */
    private void adjustChildrenForDrag() {

        // Child index of the gap; a target below the origin adds one, because the collapsed origin
        // row still takes a child slot above it.
        int area = dragPosition - getFirstVisiblePosition();
        if (dragPosition > originPosition) {
            area += 1;
        }

        int headerCount = getHeaderViewsCount();
        View view = getChildAt(originPosition - getFirstVisiblePosition());
        int i = 0;
        View child;
        while ((child = getChildAt(i)) != null) {
            int padding = 0;
            int height = itemHeight;
            int visibility = View.VISIBLE;
            // A target among the header views opens the gap at the first child after the headers.
            if (dragPosition < headerCount && i == headerCount) {
                if (child.equals(view)) {
                    visibility = View.INVISIBLE;
                } else {
                    height = spacerHeight;
                    visibility = View.VISIBLE;
                    // Pads the content down by half the spare height: spacerHeight 200 and
                    // paddingTop 10 give a top padding of 90.
                    int padPixels = height - child.getPaddingTop() * 2;
                    padding = padPixels / 2;
                }
            } else {
                if (child.equals(view)) {
                    // INVISIBLE keeps the row's space when it has not moved or is the last item;
                    // otherwise a height of 1 all but removes it from the layout.
                    if ((dragPosition == originPosition)
                            || (getPositionForView(child) == (getCount() - 1))) {
                        visibility = View.INVISIBLE;
                    } else {
                        visibility = View.VISIBLE;
                        height = 1;
                    }
                } else if ((i == area) && (dragPosition >= headerCount)
                        && (dragPosition < (getCount() - 1))) {
                    visibility = View.VISIBLE;
                    height = spacerHeight;
                    int padPixels = height - child.getPaddingTop() * 2;
                    padding = padPixels / 2;
                }
            }

            // The last visible child wraps its content instead of taking a fixed height.
            if (getChildAt(i + 1) == null) {
                height = ListView.LayoutParams.WRAP_CONTENT;
            }

            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = height;
            child.setLayoutParams(params);
            // Right and bottom padding are set to 0 here.
            child.setPadding(child.getPaddingLeft(), padding, 0, 0);
            child.setVisibility(visibility);
            i += 1;
        }
    }

    /**
     * Shows the bitmap in its own window at the touched row's screen position, replacing any
     * earlier floating view; the not-focusable and not-touchable flags leave touches going to the
     * list.
     */
    private void startDrag(Bitmap bitmap, int x, int y) {
        removeDragView();
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Adding the view-to-screen offset turns the row's left and top edges from view
        // coordinates into screen coordinates.
        dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
        dragLayoutParams.y = y - touchOffsetY + rawOffsetY;

        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;

        Context context = getContext();
        ImageView view = new ImageView(context);
        view.setBackgroundResource(R.drawable.drop_list_drag_bg);
        view.setPadding(0, 0, 0, 0);
        view.setImageBitmap(bitmap);
        dragBitmap = bitmap;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, dragLayoutParams);
        dragView = view;
    }

    /**
     * Returns every child to itemHeight, or to wrap-content when the last item is visible, with no
     * top padding and full visibility. When it runs past the last child, it forces a layout and
     * carries on if another child appears, so rows added by that layout are reset too. With
     * prepare set, it first re-sets the adapter while keeping the first visible position and its
     * offset.
     */
    private void resetChildren(boolean prepare) {
        int i = 0;
        View child;
        while (true) {
            if ((child = getChildAt(i)) == null) {
                if (prepare) {
                    int firstVisPos = getFirstVisiblePosition();
                    int originTop = getChildAt(0).getTop();
                    setAdapter(getAdapter());
                    setSelectionFromTop(firstVisPos, originTop);
                }
                // If the layout throws IllegalStateException, child stays null and the loop ends.
                try {
                    layoutChildren();
                    child = getChildAt(i);
                } catch (IllegalStateException e) {
                }
                if (child == null) {
                    return;
                }
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = itemHeight;
            if (getLastVisiblePosition() == (getCount() - 1)) {
                params.height = ListView.LayoutParams.WRAP_CONTENT;
            }
            child.setLayoutParams(params);
            child.setPadding(child.getPaddingLeft(), 0, 0, 0);
            child.setVisibility(View.VISIBLE);
            i += 1;
        }
    }

    private void removeDragView() {

        if (dragView != null) {
            dragView.setVisibility(View.GONE);
            WindowManager wm = (WindowManager) getContext().getSystemService(
                    Context.WINDOW_SERVICE);

            wm.removeView(dragView);
            // Clearing the image before recycling stops the view from holding the recycled bitmap.
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }

    /**
     * Once the finger crosses the one-third or two-thirds line, the matching bound snaps to that
     * line. With listHeight 900 and a drag started at y 200 with touch slop 16, upperBound starts
     * at 184 and becomes 300 once y reaches 300.
     */
    private void updateScrollBounds(int y) {

        if (y >= listHeight / 3) {
            upperBound = listHeight / 3;
        }
        if (y <= listHeight * 2 / 3) {
            lowerBound = listHeight * 2 / 3;
        }
    }

    private void moveDragView(int x, int y) {
        // Only the vertical position follows the finger; x 0 with centre-horizontal gravity keeps
        // the copy centred.
        dragLayoutParams.x = 0;
        dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
        windowManager.updateViewLayout(dragView, dragLayoutParams);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dropListener != null) {
            int action = ev.getAction();
            switch (action) {

                case MotionEvent.ACTION_DOWN:

                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    int pos = pointToPosition(x, y);

                    // The last adapter item cannot be dragged, and touches outside any row fall
                    // through to normal list handling.
                    if (pos != INVALID_POSITION && pos != getCount() - 1) {
                        dragItem = (ViewGroup) getChildAt(pos
                                - getFirstVisiblePosition());

                        touchOffsetX = x - dragItem.getLeft();
                        touchOffsetY = y - dragItem.getTop();
                        rawOffsetX = (int) ev.getRawX() - x;
                        rawOffsetY = (int) ev.getRawY() - y;

                        // dragging only starts from the right edge of an item
                        if (getWidth() - x < 64) {
                            // The drawing cache is copied into a new bitmap, because the cache
                            // belongs to the row and is disabled again after the drop.
                            dragItem.setDrawingCacheEnabled(true);
                            Bitmap bitmap = Bitmap.createBitmap(dragItem
                                    .getDrawingCache());
                            startDrag(bitmap, x, y);
                            dragPosition = pos;
                            originPosition = dragPosition;
                            listHeight = getHeight();
                            int touchSlop = this.touchSlop;
                            // Each bound starts beyond the touch point by the touch slop, so a
                            // drag started near an edge does not scroll at once.
                            upperBound = Math.min(y - touchSlop, listHeight / 3);
                            lowerBound = Math.max(y + touchSlop,
                                    listHeight * 2 / 3);
                            // Returns without calling the ListView implementation for this down
                            // event.
                            return false;
                        }
                        // A touch elsewhere on the row removes any floating view still shown.
                        removeDragView();
                        break;
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret;

        // While a floating view exists, every event is consumed here, bypassing the ListView's own
        // scrolling and clicking.
        if ((dropListener != null) && (dragView != null)) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Rect r = hitRect;
                    dragView.getDrawingRect(r);
                    // Cancel is handled like a release, so it also reports a drop.
                    removeDragView();

                    if ((dropListener != null) && (dragPosition >= 0)
                            && (dragPosition < getCount())) {
                        // The last position cannot be a target: with 10 items, a drop at 9 is
                        // reported as 8.
                        if (dragPosition == (getCount() - 1)) {
                            dragPosition -= 1;
                        }
                        dropListener.onDrop(originPosition, dragPosition);
                    }

                    resetChildren(false);
                    dragItem.setDrawingCacheEnabled(false);
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();

                    moveDragView(x, y);
                    int position = getPositionForY(y);
                    if (position >= 0) {
                        // A down event always re-lays out the rows; move events do so only when
                        // the target changes, so repeated moves over one row do no layout work.
                        if ((action == MotionEvent.ACTION_DOWN)
                                || (position != dragPosition)) {
                            dragPosition = position;
                            adjustChildrenForDrag();
                        }
                        updateScrollBounds(y);
                        int scroll = 0;
                        // Below lowerBound the list scrolls 16 pixels once the finger is past the
                        // midpoint between lowerBound and the list bottom, and 4 before it; with
                        // listHeight 900 and lowerBound 600 that midpoint is 750. Once the last
                        // item is visible, it creeps by 1.
                        if (y > lowerBound) {
                            if (getLastVisiblePosition() < (getCount() - 1)) {
                                if (y > (lowerBound + listHeight) / 2) {
                                    scroll = 16;
                                } else {
                                    scroll = 4;
                                }
                            } else {
                                scroll = 1;
                            }
                        } else if (y < upperBound) {
                            if (y < upperBound / 2) {
                                scroll = -16;
                            } else {
                                scroll = -4;
                            }
                            // Scrolling up stops when the first item is fully shown below the top
                            // padding.
                            if (getFirstVisiblePosition() == 0) {
                                View view = getChildAt(0);
                                if (view.getTop() >= getPaddingTop()) {
                                    scroll = 0;
                                }
                            }
                        }
                        if (scroll != 0) {
                            smoothScrollBy(scroll, 30);
                        }
                    }
            }
            ret = true;
        } else {
            ret = super.onTouchEvent(ev);
        }

        return ret;
    }
}
