/*
 * A LinearLayout whose height is always 0.6 times the width it is offered.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {

    public SquareLinearLayout(Context context) {
        super(context);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width of 500 gives a height of 300.
        int height = Math.round((float) width * 0.6f);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Both specs reuse the width's mode, so the height takes the same constraint type as the
        // width.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, widthMode));
    }
}
