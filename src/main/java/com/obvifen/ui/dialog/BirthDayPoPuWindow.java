/*
 * A bottom popup with year, month and day wheels for choosing a birthday; the caller's listener
 * handles the confirm and cancel buttons. The constructor reads today's date, limits years to 1900
 * through ten years before today, fills the wheels from a "yyyy-MM-dd" birthday (or 1970-1-1 if
 * there is none) and attaches the listeners. getday sets the day range from the month and leap
 * year. changeMonth and changeDay then cap the month and day at today's values when the latest
 * allowed year is shown. They use dateTime, yearNum and monthNum, which getCurrentDate computes
 * once. The caller reads the result as an unpadded "y-m-d" string.
 */
package com.obvifen.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.DatePicker;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 选择日期的弹窗
 */
public class BirthDayPoPuWindow extends PopupWindow {
    private final String TAG = "BirthDayPoPuWindow";
    private View mMenuYearView;

    private TextView cancelBtn;
    private TextView confirmBtn;
    private DatePicker numberpicker_year;
    private DatePicker numberpicker_month;
    private DatePicker numberpicker_day;
    private int year = 1984;

    private int month = 1;
    /**
     * Today's date as strings {yyyy, MM, dd}, filled by getCurrentDate.
     */
    String[] dateTime;
    /**
     * The latest selectable year, the current year minus 10, kept as a string for comparing with
     * the wheel.
     */
    String yearNum;
    /**
     * The current month without its leading zero.
     */
    String monthNum;
    /**
     * An empty string means no birthday was given.
     */
    private String birthday="";

    @SuppressLint("InlinedApi")
    public BirthDayPoPuWindow(Activity context, View.OnClickListener listener, String birthday) {
        super();
        this.birthday=birthday;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuYearView =  inflater.inflate(R.layout.choose_birthday_date, null);

        numberpicker_year = (DatePicker) mMenuYearView.findViewById(R.id.numberpicker_year);
        numberpicker_month = (DatePicker) mMenuYearView.findViewById(R.id.numberpicker_month);
        numberpicker_day = (DatePicker) mMenuYearView.findViewById(R.id.numberpicker_day);
        cancelBtn = (TextView) mMenuYearView.findViewById(R.id.txt_back);
        confirmBtn = (TextView) mMenuYearView.findViewById(R.id.txt_sure);

        // 设置弹窗的布局
        this.setContentView(mMenuYearView);
        // Set the size of the pop-up window
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //set the pop-up window can be clicked.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
        // 设置弹出窗体的背景
        ColorDrawable dw = new ColorDrawable(0xffffffff);
        this.setBackgroundDrawable(dw);
        // This must run before the next lines, which read dateTime.
        this.getCurrentDate();

        numberpicker_year.setMinValue(1900);
        // A current year Y gives the range 1900 to Y - 10.
        numberpicker_year.setMaxValue(Integer.valueOf(dateTime[0])-10);

        numberpicker_day.setMinValue(1);
        // Starts at 30. getday sets it for a given birthday's month, and getday and changeDay
        // adjust it when the pickers change.
        numberpicker_day.setMaxValue(30);

        numberpicker_month.setMinValue(1);
        numberpicker_month.setMaxValue(12);

        numberpicker_year.setWrapSelectorWheel(true);
        numberpicker_month.setWrapSelectorWheel(true);
        numberpicker_day.setWrapSelectorWheel(true);

        if(!birthday.equals("")){

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                date = sdf.parse(birthday);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Date counts years from 1900 and months from 0. For "1990-05-17", getYear is 90,
            // giving 1990, and getMonth is 4, giving 5.
            int year = date.getYear()+1900;
            numberpicker_year.setValue(year);
            numberpicker_month.setValue(date.getMonth()+1);
            // The day range must match the month before the day is set; day 31 would not fit the
            // starting maximum of 30.
            getday();
            numberpicker_day.setValue(date.getDate());


        }else {
            numberpicker_year.setValue(1970);
            numberpicker_month.setValue(1);
            numberpicker_day.setValue(1);
        }

        // Block keyboard input in the pickers' text fields
        numberpicker_year.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberpicker_month.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberpicker_day.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


        setNumberPicker(numberpicker_year);
        setNumberPicker(numberpicker_month);
        setNumberPicker(numberpicker_day);

        setNumberPickerDividerColor(numberpicker_year);
        setNumberPickerDividerColor(numberpicker_month);
        setNumberPickerDividerColor(numberpicker_day);

        numberpicker_year.setOnValueChangedListener(yearChangedListener);
        numberpicker_month.setOnValueChangedListener(monthChangedListener);

        numberpicker_year.setOnScrollListener(yearScrollListener);
        numberpicker_month.setOnScrollListener(monthScrollListener);
        confirmBtn.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);


    }

    //get Current Date
    private void getCurrentDate(){
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String nowDate = formatter.format(date);
        dateTime =nowDate.split("-");

        if(dateTime[1].contains("0")) {
            monthNum=dateTime[1].replaceFirst("^0", "");
        }else {
            monthNum=dateTime[1];
        }
        int currentYear = Integer.valueOf(dateTime[0]);
        int yearResult =currentYear -10;
        yearNum= String.valueOf(yearResult);

    }

    /**
     * Only when the year wheel shows yearNum: in the current month the days stop at today's day,
     * and any other month gets 30 whatever its length. Other years are left as getday set them.
     */
    private void changeDay(){

        if (String.valueOf(numberpicker_year.getValue()).equals(yearNum)
                ||String.valueOf(numberpicker_year.getMaxValue())==yearNum){

            if (numberpicker_month.getValue()==Integer.valueOf(monthNum)) {
                numberpicker_day.setMaxValue(Integer.valueOf(dateTime[2]));
            }else {
                numberpicker_day.setMaxValue(30);

            }

        }
    }

    /**
     * In the latest year, months stop at the current month (monthNum "7" allows 1 to 7) and the
     * day limit is applied again. Any other year gets 12 months.
     */
    private void changeMonth(){

        if (String.valueOf(numberpicker_year.getValue()).equals(yearNum)
                ||String.valueOf(numberpicker_year.getMaxValue())==yearNum) {
            numberpicker_month.setMaxValue(Integer.valueOf(monthNum));

            changeDay();
        }else {
            numberpicker_month.setMaxValue(12);
        }
    }
    /**
     * Every scroll state reapplies the limits, at the start of a touch, during a fling and when
     * the wheel stops.
     */
    private NumberPicker.OnScrollListener yearScrollListener = new NumberPicker.OnScrollListener() {
        @Override
        public void onScrollStateChange(NumberPicker view, int scrollState) {
            switch (scrollState){

                case SCROLL_STATE_IDLE:
                    changeMonth();
                    break;

                case SCROLL_STATE_TOUCH_SCROLL:
                    changeMonth();
                    break;
                case SCROLL_STATE_FLING:
                    changeMonth();
                    break;
            }
        }
    };
    private NumberPicker.OnScrollListener monthScrollListener = new NumberPicker.OnScrollListener() {
        @Override
        public void onScrollStateChange(NumberPicker view, int scrollState) {
            switch (scrollState){

                case SCROLL_STATE_IDLE:
                    changeDay();
                    break;

                case SCROLL_STATE_TOUCH_SCROLL:
                    changeDay();
                    break;
                case SCROLL_STATE_FLING:
                    changeDay();
                    break;
            }
        }
    };
    /**
     * getday runs first and changeMonth second, so the cap for the latest year overrides the
     * normal month length instead of being undone by it.
     */
    private NumberPicker.OnValueChangeListener yearChangedListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int i, int i1) {
            getday();
            changeMonth();
        }
    };
    /**
     * The same order applies here: the general day range first, then the cap for the current
     * month.
     */
    private NumberPicker.OnValueChangeListener monthChangedListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int i, int i1) {
            getday(); changeDay();
        }
    };
    /**
     * A release above the top of lin_layout dismisses the popup; every touch is consumed.
     */
    private View.OnTouchListener popTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int height = mMenuYearView.findViewById(R.id.lin_layout).getTop();

            int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if ( y  < height ) {
                    dismiss();
                }
            }
            return true;
        }
    };
    /**
     * Values are not zero-padded: year 1990, month 5, day 7 give "1990-5-7".
     */
    public String getBirthDay() {
        return numberpicker_year.getValue() + "-" + numberpicker_month.getValue() + "-" + numberpicker_day.getValue();
    }
    public String getMonthAndday() {
        return numberpicker_month.getValue() + "-" + numberpicker_day.getValue();
    }
    /**
     * Sets the day maximum from the year and month on the wheels. February
     * follows the leap rule: 2000 gives 29, 1900 gives 28.
     */
    private void getday() {
        int day = numberpicker_year.getValue();
        switch (numberpicker_month.getValue()) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                numberpicker_day.setMaxValue(31);
                numberpicker_day.setMinValue(1);
                break;
            case 2:
                // The value read here is the year, not a day: 1996 passes the first test and gives
                // 29.
                if ((day % 4 == 0 && day % 100 != 0) || day % 400 == 0)
                    numberpicker_day.setMaxValue(29);
                else
                    numberpicker_day.setMaxValue(28);
                numberpicker_day.setMinValue(1);
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                numberpicker_day.setMaxValue(30);
                numberpicker_day.setMinValue(1);
                break;
        }
    }

    /**
     * Finds NumberPicker's private mSelectionDividerHeight field by name and sets it to 2 px. If
     * the field is absent the loop ends without a change, and a failed set is only printed.
     */
    @SuppressLint("DiscouragedPrivateApi")
    private void setNumberPickerDividerColor(NumberPicker picker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDividerHeight")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
    /**
     * Only an EditText is changed; the size is in sp units.
     */
    public void setNumberPicker(View view){
        if(view instanceof EditText){
            ((EditText)view).setTextColor(0xFFFF5000);
            ((EditText)view).setTextSize(20);
        }

    }


}
