/*
 * Edits a detailed address on the shared change_name_layout, relabelling it for addresses and
 * hiding its unit text. The field is prefilled from the "detailsAddress" intent extra. Save
 * returns the edited text under the same key with RESULT_OK, cancel closes without a result, and
 * the clear button empties the field.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
 *详细地址编辑界面
 */

public class DetailsAddressActivity extends Activity implements View.OnClickListener {
    private ImageView cancelBtn;
    private TextView title,saveBtn,littleTile,unit;
    private EditText editContent;
    private ImageView clearBtn;
    private String detailsAddress;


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
        cancelBtn = (ImageView) findViewById(R.id.cancel_btn);
        title = (TextView) findViewById(R.id.title);
        saveBtn = (TextView) findViewById(R.id.save_btn);
        littleTile = (TextView) findViewById(R.id.little_title);
        unit = (TextView) findViewById(R.id.unit);
        editContent = (EditText) findViewById(R.id.edit_content);
        clearBtn = (ImageView) findViewById(R.id.clear_btn);
        // The layout is shared with other edit screens, so the hint and small title are set here
        // and the unit view is hidden.
        editContent.setHint(R.string.input_details_address);

        littleTile.setText(R.string.details_address);
        unit.setVisibility(View.GONE);

        Intent intent = getIntent();
        detailsAddress = intent.getStringExtra("detailsAddress");
        // When the extra is missing, the field stays empty and shows the address hint.
        if(detailsAddress != null){
            editContent.setText(detailsAddress);//设置编辑框内数据前的数据
        }

        // Places the cursor after any prefilled address. For an empty field the length is 0.
        int len = editContent.getText().length();
        editContent.setSelection(len);

        HintTextStyler styler = new HintTextStyler(editContent,getResources().getColor(R.color.gray_6),16);
        styler.applyHintStyle();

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
                // The field is overwritten with the current text before the emptiness check.
                detailsAddress = editContent.getText().toString();

                // An empty address shows a toast and keeps the screen open. No result is set.
                if(TextUtils.isEmpty(detailsAddress)){
                    ToastUtils.showToast(this,getString(R.string.input_details_address));
                }else{

                    Intent intent = new Intent();
                    intent.putExtra("detailsAddress",detailsAddress);
                    setResult(RESULT_OK,intent);
                    finish();
                }
                break;

            case R.id.clear_btn:
                // Clearing only empties the text. The activity stays open and no result is set.
                editContent.setText("");
                editContent.setFocusable(true);
                break;
        }

    }


}
