/*
 * Lets the user enter a body weight in kilograms and hands it back to the activity that launched
 * this one. init takes the starting value from the launching Intent's "weight" extra, limits the
 * field to three digits and styles the hint. onClick then does one of three things: it finishes
 * with no result, it clears the field, or it checks the entry and finishes with RESULT_OK and the
 * value under the same "weight" key. MobclickAgent is told of each resume and pause.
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

public class WeightActivity extends Activity implements View.OnClickListener {

    private ImageView cancelBtn, clearBtn;
    private TextView title, saveBtn, littleTile, unitTxt;
    private EditText editContent;
    /**
     * Holds the incoming extra at first, then the text read on save, which is what goes back in
     * the result Intent.
     */
    private String weight;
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
    private void init() {
        cancelBtn = (ImageView)findViewById(R.id.cancel_btn);
        title = (TextView)findViewById(R.id.title);
        saveBtn = (TextView)findViewById(R.id.save_btn);
        littleTile = (TextView)findViewById(R.id.little_title);
        editContent = (EditText)findViewById(R.id.edit_content);
        clearBtn = (ImageView)findViewById(R.id.clear_btn);
        unitTxt = (TextView)findViewById(R.id.unit);
        // Allows three characters at most, so with numeric input the field holds 0 to 999 before
        // the 30 to 200 check on save narrows it.
        editContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        Intent intent = getIntent();
        // If the caller sent no "weight" extra, the field starts without text.
        if (intent!=null){
            weight = intent.getStringExtra("weight");
            editContent.setText(weight);
        }
        unitTxt.setText("kg");
        editContent.setInputType(InputType.TYPE_CLASS_NUMBER);
        editContent.setHint(R.string.please_input_wight);
        littleTile.setText(R.string.wight);
        HintTextStyler hintTextStyler = new HintTextStyler(editContent,
                getResources().getColor(R.color.gray_6),
                16);
        hintTextStyler.applyHintStyle();
        // Puts the cursor after any preloaded digits so that typing adds to them.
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
                weight = String.valueOf(editContent.getText().toString());
                // This empty check has to run before Integer.valueOf, which would throw on an
                // empty string.
                if (TextUtils.isEmpty(editContent.getText().toString())){
                     ToastUtils.showToast(this,getString(R.string.please_input_wight_info));
                     return;
                }
                // The bounds are inclusive, so 30 and 200 both pass. For example, "29" shows the
                // too-low toast and stays on screen, "201" shows the too-high one, and "75" is
                // returned.
                if (Integer.valueOf(weight)<30) {
                    ToastUtils.showToast(this,getString(R.string.wight_must_more_30kg));
                     return;
                }
                if (Integer.valueOf(weight)>200) {
                    ToastUtils.showToast(this,getString(R.string.wight_must_less_200kg));
                     return;
                }
                // The caller reads the result back as a string under the same "weight" key it sent
                // in, not as an int.
                intent.putExtra("weight",weight);
                WeightActivity.this.setResult(RESULT_OK,intent);
                finish();
                break;
            case R.id.clear_btn:
                editContent.setText("");
                editContent.setFocusable(true);
                break;
        }
    }
}
