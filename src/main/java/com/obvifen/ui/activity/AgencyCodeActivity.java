/*
 * Lets the user view and edit an agency code passed in by Intent, then returns it to the caller.
 * init fills the field from the agencycode extra and changes the labels for the addUser type. The
 * finish button checks the length, saves a changed code with PrefsHelper and returns it with
 * RESULT_OK under the same agencycode key, while back closes without a result.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.HintTextStyler;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

public class AgencyCodeActivity extends Activity implements View.OnClickListener {
    private TextView textView10;
    private EditText et_agencycode;
    private LinearLayout ll_back;
    private LinearLayout ll_finish;
    /**
     * Code received in the Intent; it is replaced by the edited text only when the two differ, and
     * is then sent back.
     */
    private String agencyCode = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agencycode);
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
        textView10 = (TextView) findViewById(R.id.textView10);
        et_agencycode = (EditText) findViewById(R.id.et_agencycode);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_finish = (LinearLayout) findViewById(R.id.ll_finish);
        HintTextStyler userHintTextStyler = new HintTextStyler(et_agencycode, getResources()
                .getColor(R.color.gray_6), 16);
        userHintTextStyler.applyHintStyle();
        // Both the agencycode and type extras must be present: a missing one is null, and isEmpty
        // or equals on it throws.
        agencyCode = getIntent().getStringExtra("agencycode");
        if (agencyCode.isEmpty()||agencyCode.equals("")){
            et_agencycode.setHint(R.string.agency_code_write_hint);
        }else {
            et_agencycode.setText(agencyCode);
            et_agencycode.setSelection(agencyCode.length());
        }
        String type = getIntent().getStringExtra("type");
        // For addUser, the label and hint are replaced, overriding the hint set above when the
        // code was empty.
        if (type.equals("addUser")) {
            textView10.setText(R.string.agency_code);
            et_agencycode.setHint(R.string.input_agencycode);
        }
        ll_back.setOnClickListener(this);
        ll_finish.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.ll_finish:
                //保存数据
                if (et_agencycode.getText().toString().length()<9&&et_agencycode.getText().toString().length()>0){
                    ToastUtils.showToast(AgencyCodeActivity.this,getString(R.string.input_right_agencycode));
                }else {
                    // Preferences are written only when the code changed; the result is returned
                    // either way.
                    if (!(String.valueOf(et_agencycode.getText()).equals(agencyCode))){
                        agencyCode = String.valueOf(et_agencycode.getText());
                        PrefsHelper.setAgentCode(this,agencyCode);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("agencycode", agencyCode);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                break;
        }
    }
}
