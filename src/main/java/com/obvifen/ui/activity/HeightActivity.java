/*
 * Edits the user's height in centimetres using the shared single-field edit layout. The current
 * value arrives as the "height" extra and is prefilled. Saving accepts only whole numbers from 80
 * to 250 and returns the text under the same key with RESULT_OK. Cancel closes without a result.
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

/*
 * 实现身高的修改
 *
 */
public class HeightActivity extends Activity implements View.OnClickListener {

    private ImageView cancelBtn, clearBtn;
    private TextView title, saveBtn, littleTile, unitTxt;
    private EditText editContent;
    /**
     * Holds the value passed in, then is overwritten with the typed text when saving.
     */
    private String height;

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

        // Three digits cover the 250 cm ceiling.
        editContent.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter( 3 ) //输入的长度
        });

        //身高
        Intent intent = getIntent();
        height = intent.getStringExtra("height");
        // A missing extra leaves the field empty with the hint showing.
        if (height != null) {
            editContent.setText(height);
        }

        unitTxt.setText("cm");
        // Digit-only input means Save sees a plain number or an empty field.
        editContent.setInputType(InputType.TYPE_CLASS_NUMBER);
        editContent.setHint(R.string.hint_input_height);
        littleTile.setText(R.string.hight);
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
                height = String.valueOf(editContent.getText().toString());
                // Checks run in order: empty, below 80, above 250. For example, 75 gets the 80 cm
                // message, 251 gets the 250 cm message, and 175 is returned.
                if (TextUtils.isEmpty(editContent.getText().toString())) {
                    ToastUtils.showToast(HeightActivity.this, getString(R.string.hint_input_height2));
                } else if(Integer.valueOf(height) < 80){
                    ToastUtils.showToast(HeightActivity.this, getString(R.string.height_more_80cm));
                }else if(Integer.valueOf(height) > 250){
                    ToastUtils.showToast(HeightActivity.this, getString(R.string.height_less_250cm));
                }else {
                    // The text is returned exactly as typed, so "090" passes the checks as 90 but
                    // is sent back as "090".
                    intent.putExtra("height", height);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.clear_btn:
                // Clears the entry. The hint reappears, and Save will then report the empty field.
                editContent.setText("");
                editContent.setFocusable(true);
                break;
            default:
                break;
        }
    }
}
