/*
 * Edits one bound of a heart-rate alarm range, upper or lower, in a shared single-field form. The
 * caller passes both current bounds as "maxValue" and "minValue". It marks which bound is being
 * edited by supplying the "HeartRateLimitMax" or "HeartRateLimitMin" extra. Saving checks the
 * typed number against a fixed limit and against the other bound, keeping at least 2 bpm between
 * them. A valid value is returned under the same key with RESULT_OK.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.HintTextStyler;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 实现心率的修改
 *
 */
public class HeartRateLimitMaxActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "HeartRateLimitMaxActivity";

    private ImageView cancelBtn, clearBtn;
    private TextView title, saveBtn, littleTile, unitTxt;
    private EditText editContent;
    /**
     * maxValue and minValue carry the current bounds. heartRateMax and heartRateMin only signal
     * which bound is being edited; heartRateValue receives the typed text on save.
     */
    private String heartRateValue, maxValue, minValue, heartRateMax, heartRateMin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_name_layout);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 初始化
     */
    private void init() {
        cancelBtn = (ImageView) findViewById(R.id.cancel_btn);
        title = (TextView) findViewById(R.id.title);
        saveBtn = (TextView) findViewById(R.id.save_btn);
        littleTile = (TextView) findViewById(R.id.little_title);
        editContent = (EditText) findViewById(R.id.edit_content);
        clearBtn = (ImageView) findViewById(R.id.clear_btn);
        unitTxt = (TextView) findViewById(R.id.unit);

        // Three characters are enough for the 300 bpm ceiling.
        editContent.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(3)});

        //最大值,心率
        Intent intent = getIntent();
        if (intent != null) {
            maxValue = intent.getStringExtra("maxValue");
            minValue = intent.getStringExtra("minValue");
            heartRateMax = intent.getStringExtra("HeartRateLimitMax");
            heartRateMin = intent.getStringExtra("HeartRateLimitMin");
            // The upper bound is prefilled when the max flag is present. The min flag is consulted
            // only when the max flag is empty.
            if (!TextUtils.isEmpty(heartRateMax)) {//最大值
                editContent.setText(maxValue);
            } else if (!TextUtils.isEmpty(heartRateMin)) {//最小值
                editContent.setText(minValue);
            }
        }
        unitTxt.setText("bpm");
        // The digit-only input type, together with the length filter, keeps entries to at most
        // three digits.
        editContent.setInputType(InputType.TYPE_CLASS_NUMBER);
        title.setText(R.string.user_alarm_setting);
        editContent.setHint(R.string.input_alarm_setting);
        littleTile.setText(R.string.number_alarm_setting);
        HintTextStyler hintTextStyler = new HintTextStyler(editContent, getResources().getColor(R.color.gray_6), 16);
        hintTextStyler.applyHintStyle();

        //将光标定位到文本框末尾
        editContent.setSelection(editContent.getText().length());

        cancelBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                finish();
                break;
            case R.id.save_btn:
                Intent intent = new Intent();
                heartRateValue = String.valueOf(editContent.getText().toString());
                if (TextUtils.isEmpty(editContent.getText().toString())) {
                    ToastUtils.showToast(HeartRateLimitMaxActivity.this, getString(R.string.input_alarm_setting));
                } else {
                    // Upper bound: the valid range is max(32, minValue + 2) to 300. With minValue
                    // 60, count is 62. An entry of 20 gets the below-32 message, 50 gets the range
                    // message "62-300", and 310 gets the above-300 message. An entry of 120 is
                    // returned.
                    if (heartRateMax != null) {//最大值
                        int count = Integer.valueOf(minValue) + 2; //最小值 + 2
                        if (Integer.valueOf(heartRateValue) < 32) {//32 - 300
                            ToastUtils.showToast(HeartRateLimitMaxActivity.this, getString(R.string.remind_more_32bpm));
                        } else if (Integer.valueOf(heartRateValue) < count) {//(最小值 + 2) - 300
                            ToastUtils.showToast(HeartRateLimitMaxActivity.this, getString(R.string.remind_values_range) + count + "-300");
                        } else if (Integer.valueOf(heartRateValue) > 300) {
                            ToastUtils.showToast(HeartRateLimitMaxActivity.this, getString(R.string.remind_less_300bpm));
                        } else {
                            // Returned under the same key that selected this branch, so the caller
                            // can tell which bound changed.
                            intent.putExtra("HeartRateLimitMax", heartRateValue);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else if (heartRateMin != null) {//最小值
                        int count = Integer.valueOf(maxValue) - 2; // 最大值 - 2
                        if (Integer.valueOf(heartRateValue) < 30) { //30 - 298
                            ToastUtils.showToast(HeartRateLimitMaxActivity.this, getString(R.string.remind_more_30bpm));
                        } else if (Integer.valueOf(heartRateValue) > count) {//30 - (最大值 - 2)
                            ToastUtils.showToast(HeartRateLimitMaxActivity.this, getString(R.string.remind_values_range) + "30-" + count);
                        } else if (Integer.valueOf(heartRateValue) > 298) {
                            ToastUtils.showToast(HeartRateLimitMaxActivity.this, getString(R.string.remind_less_298bpm));
                        } else {
                            intent.putExtra("HeartRateLimitMin", heartRateValue);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }
                break;
            case R.id.clear_btn:
                // Empties the field so the user can retype; setFocusable keeps the field able to
                // take focus.
                editContent.setText("");
                editContent.setFocusable(true);
                break;
            default:
                break;
        }
    }
}
