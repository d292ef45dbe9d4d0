/*
 * List view that lets rows be reordered by dragging from a strip at their right edge. A down touch
 * there makes onInterceptTouchEvent snapshot the row into a bitmap shown in a separate window
 * overlay and record the dragged position. onTouchEvent then moves the overlay with the finger,
 * picks the drop slot, resizes the visible rows to open a gap there, and auto-scrolls near the
 * ends. On up or cancel it removes the overlay, reports from and to to the OnDropListener, and
 * restores all rows. Rows must contain card_content, card_item, card_hide_space1 and
 * card_hide_space2.
 */
package com.cytevia.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class DragDropListView extends ListView {

    public interface OnDropListener {
        void onDrop(int from, int to);
    }

    private OnDropListener dropListener;

    private WindowManager windowManager;
    private WindowManager.LayoutParams dragLayoutParams;

    /**
     * The overlay image added to the window manager. It is non-null while a drag is in progress,
     * which is the condition onTouchEvent checks.
     */
    private ImageView dragView;
    private Bitmap dragBitmap;

    private int itemHeight;
    /**
     * The touch point relative to the touched row's top-left corner.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Screen coordinates minus view coordinates of the down touch, used to place the overlay in
     * screen space.
     */
    private int rawOffsetX;
    private int rawOffsetY;

    private ViewGroup dragItemParent;

    private Rect tempRect = new Rect();
    /**
     * The adapter position of the dragged row, and the slot it would currently drop into. The two
     * are equal until the finger reaches another slot.
     */
    private int dragPosition;
    private int dropPosition;
    /**
     * Half the item height: the drop slot is looked up this far above the overlay's top.
     */
    private int dragOffset;
    private final int touchSlop;

    /**
     * Y limits, in list coordinates, beyond which the finger triggers auto-scroll.
     */
    private int upperScrollBound;
    private int lowerScrollBound;
    private int listHeight;

    /**
     * Height of the row opened as the drop gap, which is twice the item height.
     */
    private int expandedHeight;

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a down touch can start a drag, and only when a drop listener is set.
        if (dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int itemPosition = pointToPosition(x, y);
            if (itemPosition != INVALID_POSITION) {
                // The child index is the adapter position minus the first visible position.
                dragItemParent = (ViewGroup) getChildAt(itemPosition - getFirstVisiblePosition());
                touchOffsetX = x - dragItemParent.getLeft();
                touchOffsetY = y - dragItemParent.getTop();
                rawOffsetX = (int) ev.getRawX() - x;
                rawOffsetY = (int) ev.getRawY() - y;
                // 判断是否是点击的 move item
                if (getWidth() - x < itemHeight) {
                    // Reached only when the touch lies within itemHeight of the right edge. For
                    // example, on a 720-wide list with itemHeight 96, x must exceed 624. While
                    // itemHeight is still 0 this never holds, so no drag starts.
                    dragItemParent.setDrawingCacheEnabled(true);
                    // A snapshot of the row's drawing cache becomes the overlay image. The cache
                    // stays enabled until the drag ends.
                    Bitmap bmp = Bitmap.createBitmap(dragItemParent.getDrawingCache());
                    // Removes any overlay left from an earlier drag before a new one is created.
                    cleanupDragView();

                    dragLayoutParams = new WindowManager.LayoutParams();
                    dragLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    // Places the overlay over the touched row in screen coordinates: the row's
                    // left and top plus the view-to-screen offset.
                    dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
                    dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
                    dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    // The overlay is neither focusable nor touchable, so touch events keep going
                    // to the list while the overlay follows the finger.
                    dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                    dragLayoutParams.format = PixelFormat.TRANSLUCENT;
                    dragLayoutParams.windowAnimations = 0;

                    // 创建 drag view
                    ImageView v = new ImageView(getContext());
                    int backGroundColor = Color.parseColor("#e6e6e6");
                    v.setBackgroundColor(backGroundColor);
                    v.setPadding(0, 4, 0, 4);
                    v.setImageBitmap(bmp);
                    dragBitmap = bmp;

                    windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    windowManager.addView(v, dragLayoutParams);
                    dragView = v;

                    dropPosition = dragPosition = itemPosition;
                    listHeight = getHeight();
                    int touchSlop = this.touchSlop;
                    // The bounds start at the list's thirds but are pushed past the touch slop
                    // around the down point, so a drag starting near an edge does not scroll at
                    // once. For example, listHeight 900, y 100 and slop 16 give upper 84 and lower
                    // 600.
                    upperScrollBound = Math.min(y - touchSlop, listHeight / 3);
                    lowerScrollBound = Math.max(y + touchSlop, listHeight * 2 / 3);
                    // Returning false leaves the down event to normal dispatch. The drag is then
                    // driven by onTouchEvent, which checks dragView.
                    return false;
                } else {
                    // A down touch outside the handle strip removes any stale overlay.
                    cleanupDragView();
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns the adapter position of the child whose hit rect contains the point, scanning from
     * the last child upward, or INVALID_POSITION. For y above the list, it looks one itemHeight
     * lower and returns the position before that. For example, with itemHeight 100, y -30 checks y
     * 70, and a hit on position 5 returns 4. A result of 0 or less there falls through to the
     * scan.
     */
    private int getPositionAt(int x, int y) {
        if (y < 0) {
            int position = getPositionAt(x, y + itemHeight);
            if (position > 0) {
                return position - 1;
            }
        }
        Rect rect = tempRect;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View childAt = getChildAt(i);
            childAt.getHitRect(rect);
            if (rect.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Shows a spacer view at itemHeight, which opens the gap above or below the target row's
     * content.
     */
    private void expandItem(View view) {
        view.setVisibility(VISIBLE);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = itemHeight;
        view.setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Handles events only while a drag is active, and consumes all of them until it ends.
        if (dropListener != null && dragView != null) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    // 移动 dragView 随手指移动
                    dragLayoutParams.x = 0;
                    dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
                    if (dragLayoutParams.y < rawOffsetY) {
                        dragLayoutParams.y = rawOffsetY;
                    } else if (dragLayoutParams.y > rawOffsetY + getHeight() - itemHeight) {
                        dragLayoutParams.y = rawOffsetY + getHeight() - itemHeight;
                    }
                    windowManager.updateViewLayout(dragView, dragLayoutParams);

                    // The overlay's top in list coordinates, moved up by half an item. The row
                    // under that point decides the drop slot.
                    int deltaY = y - touchOffsetY - dragOffset;
                    int itemPosition = getPositionAt(0, deltaY);
                    if (itemPosition < 0) {
                        // 移动到头时，修改 item 移动的位置
                        if (deltaY < 0) {
                            // Above the first row, the drop slot is 0. A miss lower down leaves
                            // -1, and nothing changes for this event.
                            itemPosition = 0;
                        }
                    } else {
                        // itemPosition 不大于 dragPosition 时，itemPosition + 1;
                        if (itemPosition <= dragPosition) {
                            // For example, with dragPosition 3, a hit on position 1 gives slot 2.
                            itemPosition++;
                        }
                    }
                    // 移动到头时，修改 item 移动的位置
                    if (y - touchOffsetY < dragOffset && itemPosition == 1) {
                        itemPosition = 0;
                    }

                    if (itemPosition >= 0) {
                        // Rows are resized only on the first event or when the slot changes, not
                        // on every move.
                        if (action == MotionEvent.ACTION_DOWN || itemPosition != dropPosition) {
                            dropPosition = itemPosition;
                            // Child index of the gap row. When moving downward it is shifted by
                            // one past the slot: dragPosition 2 and dropPosition 4, with first
                            // visible 0, give index 5.
                            int dropTargetPosition = dropPosition - getFirstVisiblePosition();
                            if (dropPosition > dragPosition) {
                                dropTargetPosition++;
                            }
                            View dragTarget = getChildAt(dragPosition - getFirstVisiblePosition());
                            int childIndex = 0;
                            View child;
                            while ((child = getChildAt(childIndex)) != null) {
                                ViewGroup.LayoutParams params = child.getLayoutParams();
                                int height = itemHeight;
                                int paddingTop = 0;
                                // The dragged row either keeps its height with its content hidden,
                                // so the gap stays where it started, or collapses when the slot is
                                // elsewhere.
                                if (child.equals(dragTarget)) {
                                    if (dropPosition == dragPosition) {
                                        child.findViewById(R.id.card_content).setVisibility(GONE);
                                    } else {
                                        // 将 itemHeight 设置为 1 达到隐藏了 child view 的
                                        height = 1;
                                    }
                                } else {
                                    // The row at the gap index shows the spacer above its content
                                    // and grows to twice the item height when dropPosition is
                                    // within getCount().
                                    if (childIndex == dropTargetPosition) {
                                        if (dropPosition <= getCount()) {
                                            height = expandedHeight;
                                            paddingTop = child.findViewById(R.id.card_item).getPaddingTop();
                                        }
                                        expandItem(child.findViewById(R.id.card_hide_space1));
                                        child.findViewById(R.id.card_hide_space2).setVisibility(GONE);
                                    } else {
                                        // 最后一个 item
                                        if (dropTargetPosition == getChildCount() && dropTargetPosition-1 == childIndex) {
                                            // When the gap index is one past the last child, the
                                            // last child grows and shows its lower spacer, which
                                            // opens the gap below it.
                                            height = expandedHeight;
                                            paddingTop = child.findViewById(R.id.card_item).getPaddingTop();
                                            child.findViewById(R.id.card_hide_space1).setVisibility(GONE);
                                            expandItem(child.findViewById(R.id.card_hide_space2));
                                        } else {
                                            // All other rows are reset to plain content.
                                            child.findViewById(R.id.card_hide_space1).setVisibility(GONE);
                                            child.findViewById(R.id.card_hide_space2).setVisibility(GONE);
                                            child.findViewById(R.id.card_content).setVisibility(VISIBLE);
                                        }
                                    }
                                }
                                params.height = height;
                                child.setLayoutParams(params);
                                // Top padding is 0 except on the expanded row, which takes
                                // card_item's top padding. Right and bottom padding are set to 0
                                // on every row.
                                child.setPadding(child.getPaddingLeft(), paddingTop, 0, 0);
                                childIndex++;
                            }
                        }
                        int adjustReference = y;
                        // Once the finger passes a third, that bound falls back to the third, so
                        // returning near the starting point later does scroll.
                        if (adjustReference >= listHeight / 3) {
                            upperScrollBound = listHeight / 3;
                        }
                        if (adjustReference <= listHeight * 2 / 3) {
                            lowerScrollBound = listHeight * 2 / 3;
                        }
                        int delta = 0;
                        // Speed depends on depth into the zone. For example, listHeight 900 and
                        // lower bound 600 give 4 px per event up to y 750 and 16 beyond it. With
                        // the last row already visible, the scroll is only 1 px.
                        if (adjustReference > lowerScrollBound) {
                            if (getLastVisiblePosition() < getCount() - 1) {
                                if (adjustReference > (listHeight + lowerScrollBound) / 2) {
                                    delta = 16;
                                } else {
                                    delta = 4;
                                }
                            } else {
                                delta = 1;
                            }
                        } else if (adjustReference < upperScrollBound) {
                            int upperScrollBound = this.upperScrollBound;
                            // Upward scrolling mirrors this: -16 above half the upper bound, -4
                            // otherwise, and none once the first row sits at the top padding.
                            if (adjustReference < upperScrollBound / 2) {
                                delta = -16;
                            } else {
                                delta = -4;
                            }
                            if (getFirstVisiblePosition() == 0
                                    && getChildAt(0).getTop() >= getPaddingTop()) {
                                delta = 0;
                            }
                        }
                        if (delta != 0) {
                            // Scrolls by delta pixels with a duration of 0.
                            smoothScrollBy(delta, 0);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Rect rect = tempRect;
                    dragView.getDrawingRect(rect);
                    // The overlay is removed before the drop is reported.
                    cleanupDragView();
                    // Reported only for a slot inside the adapter, even when it equals the dragged
                    // position.
                    if (dropListener != null && dropPosition >= 0 && dropPosition <= getCount() - 1) {
                        dropListener.onDrop(dragPosition, dropPosition);
                    }
                    // Restores each child to itemHeight, with spacers hidden and content shown.
                    // When an index has no child, the list lays out once more and retries. A
                    // second miss, or an IllegalStateException from layoutChildren (which is
                    // swallowed), ends the loop.
                    View childUp;
                    int childIndexUp = 0;
                    // 将 item 的状态重置为默认
                    while (true) {
                        childUp = getChildAt(childIndexUp);
                        if (childUp == null) {
                            try {
                                layoutChildren();
                                childUp = getChildAt(childIndexUp);
                            } catch (IllegalStateException e) {
                            }
                            if (childUp == null) {
                                break;
                            }
                        }
                        ViewGroup.LayoutParams params = childUp.getLayoutParams();
                        params.height = itemHeight;
                        childUp.setLayoutParams(params);
                        childUp.setPadding(childUp.getPaddingLeft(), 0, 0, 0);
                        childUp.setVisibility(VISIBLE);
                        childUp.findViewById(R.id.card_hide_space1).setVisibility(GONE);
                        childUp.findViewById(R.id.card_hide_space2).setVisibility(GONE);
                        childUp.findViewById(R.id.card_content).setVisibility(VISIBLE);
                        childIndexUp++;
                    }
                    // Releases the drawing cache that was enabled when the drag started.
                    dragItemParent.setDrawingCacheEnabled(false);
                    break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Skips any part already cleared, so it can be called when no drag is active. The image is
     * detached from the view before its bitmap is recycled.
     */
    private void cleanupDragView() {
        if (dragView != null) {
            dragView.setVisibility(GONE);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }

    /**
     * Only the first positive height is kept, and later calls are ignored. For example, 120 sets
     * dragOffset 60 and expandedHeight 240.
     */
    public void setItemHeight(int height) {
        if (itemHeight == 0 && height > 0) {
            itemHeight = height;
            dragOffset = itemHeight / 2;
            expandedHeight = height * 2;
        }
    }

    public void setDropListener(OnDropListener listener) {
        dropListener = listener;
    }
}
