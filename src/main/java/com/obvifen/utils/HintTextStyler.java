/*
 * Restyles an EditText's current hint with a given color and an absolute size, so the hint can
 * differ in size from typed text.
 */
package com.obvifen.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.EditText;

/**
 * 设置Edittext提示文字大小
 */
public class HintTextStyler {
    private int hintSize;
    private int hintColor;
    private EditText editText;

    /**
     * This constructor leaves editText unset, so applyHintStyle needs the three-argument one.
     */
    public HintTextStyler() {
    }

    /**
     * 构造函数
     *
     * @param editText 数据
     */
    public HintTextStyler(EditText editText, int color, int textSize) {
        this.editText = editText;
        this.hintColor = color;
        this.hintSize = textSize;
    }

    /**
     * 设置提示文字的样式
     */
    public void applyHintStyle() {
        CharSequence hintText = editText.getHint();
        // The hint must already be set; the span then covers its full length.
        SpannableString ss1 = new SpannableString(hintText);
        //设置字体大小，true表示前面的字体大小单位为dip，false表示前面的字体大小单位为px
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(hintSize, true);
        editText.setHintTextColor(hintColor);
        ss1.setSpan(ass, 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setHint(ss1);
    }


}
