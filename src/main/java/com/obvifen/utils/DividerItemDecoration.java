/*
 * Draws a separator of dividerHeight pixels after each on-screen RecyclerView child, using the
 * theme's listDivider drawable. The constructor accepts only LinearLayoutManager.HORIZONTAL or
 * VERTICAL and reads the drawable once. getItemOffsets reserves the gap beside each item, and
 * onDraw paints into it beneath the children, choosing the line routine by the stored orientation.
 */
package com.obvifen.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private int orientation;
    private Drawable divider; //分隔线Drawable
    private int dividerHeight = 2; //默认分隔线高度为2px

    private Paint dividerPaint; //分隔线画笔


    public DividerItemDecoration(Context mContext, int orientation) {
        // Rejecting other values keeps onDraw's two-way branch in step with every stored
        // orientation.
        if (orientation == LinearLayoutManager.HORIZONTAL || orientation == LinearLayoutManager.VERTICAL) {
            this.orientation = orientation;
        } else {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        final TypedArray typedArray = mContext.obtainStyledAttributes(ATTRS);
        divider = typedArray.getDrawable(0); //返回系统默认分隔线的Drawable对象
        // The TypedArray must be recycled after reading; the drawable it returned stays usable.
        typedArray.recycle();
    }

    /**
     * 设置item边界偏移量(为分隔线绘制留向),每次都会执行，所以耗时不要大，不能做复杂运算
     * @param outRect recyclerView元素的偏移量。对应的一般是RecyclerView中子View的margin
     * @param view recyclerView元素中的某个view。
     * @param parent RecyclerView对象
     * @param state RecyclerView对象属性
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Every item gets dividerHeight pixels of bottom offset in both orientations, and nothing
        // on the left, top or right.
        outRect.set(0, 0, 0, dividerHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // A VERTICAL list gets a horizontal line below each child, in the space reserved above;
        // the other orientation gets a vertical line to the right of each child.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontalDivider(c, parent);
        } else {
            drawVerticalDivider(c, parent);
        }
    }

    /**
     * 绘制横向item分割线
     * @param canvas 画布
     * @param parent RecyclerView对象
     */
    private void drawHorizontalDivider(Canvas canvas, RecyclerView parent) {
        // Despite their names, top and bottom are the x range here: the line spans the list's
        // width inside its left and right padding.
        int top = parent.getPaddingLeft();
        int bottom = parent.getMeasuredWidth() - parent.getPaddingRight();

        int childSize = parent.getChildCount();
        // Only attached children are visited, so lines are drawn for laid-out items only.
        for (int i = 0; i < childSize; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // left and right are the y range: a child ending at 100 with bottom margin 8 gets a
            // line from y 108 to 110.
            int left = child.getBottom() + layoutParams.bottomMargin;
            int right = left + dividerHeight;

            // Each source is drawn only when it is non-null, e.g. no drawable when the theme lacks
            // listDivider.
            if (divider != null) {
                divider.setBounds(top, left, bottom, right);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(top, left, bottom, right, dividerPaint);
            }
        }

    }

    /**
     * 绘制竖向item分割线
     * @param canvas 画布
     * @param parent RecyclerView对象
     */
    private void drawVerticalDivider(Canvas canvas, RecyclerView parent) {
        // The vertical line spans the list's height inside its top and bottom padding, starting
        // just past each child's right margin.
        int top = parent.getPaddingTop();
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();

        int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getRight() + layoutParams.rightMargin;
            int right = left + dividerHeight;

            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }
}
