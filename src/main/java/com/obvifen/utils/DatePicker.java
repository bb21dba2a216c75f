package com.obvifen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The number wheel of the birthday pop-up (year, month or day), placed in choose_birthday_date.
 */
public class DatePicker extends NumberPicker {

    public DatePicker(Context context) {
        super(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
