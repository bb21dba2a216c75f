/*
 * Edits the Bluetooth name of one FitPatch, identified by the "name" and "deviceMac" extras the
 * page is started with. Typed text passes through NameLengthFilter, which caps the weighted length
 * at 16 and blocks spaces and listed punctuation. Confirming sends the MAC and new name to the
 * server through FitPatchSettingService. Only after that succeeds is the local record for that MAC
 * renamed and the new name returned to the caller with RESULT_OK.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改fitpatch蓝牙名称页面
 */
public class FitpatchChangeBluetoothNameActivity extends Activity implements View.OnClickListener {
    private LinearLayout ll_back, ll_finish, ll_del;
    private TextView tv_title;
    private EditText et_input_name;
    private Handler mhandler;
    private String name = "";
    /**
     * Read from the field when confirm is tapped, and read again later by the success callback.
     */
    private String newName = null;
    private String deviceMac = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fitpatch_change_bluetooth_name);
        init();
        Intent intent = getIntent();
        // The "name" extra must be present, since isEmpty is called on it directly.
        name = intent.getStringExtra("name");
        deviceMac = intent.getStringExtra("deviceMac");
        // The current name is shown as a hint, not as text, so the field starts empty. Confirming
        // without typing reaches the empty-name dialog unless the current name is itself empty.
        if (!name.isEmpty()) {
            et_input_name.setHint(name);
        } else {
            et_input_name.setHint(R.string.input_ble_name);
        }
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
     * 页面初始化并设置点击事件
     */
    private void init() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_finish = (LinearLayout) findViewById(R.id.ll_finish);
        ll_del = (LinearLayout) findViewById(R.id.ll_sex_del);
        tv_title = (TextView) findViewById(R.id.tv_title);
        et_input_name = (EditText) findViewById(R.id.et_input_name);
        // setFilters replaces any filters the field had, so this one filter applies the length,
        // space and special-character checks together.
        NameLengthFilter lengthfilter = new NameLengthFilter(16);//可以接收的最大长度为16
        InputFilter[] filters = {lengthfilter};
        et_input_name.setFilters(filters);
        ll_back.setOnClickListener(this);
        ll_finish.setOnClickListener(this);
        ll_del.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                FitpatchChangeBluetoothNameActivity.this.finish();
                break;
            case R.id.ll_finish:
                newName = String.valueOf(et_input_name.getText());
                // An unchanged name closes the page without a request; this check runs before the
                // empty check, so an empty current name with empty input also just closes.
                if (newName.equals(name)) {
                    FitpatchChangeBluetoothNameActivity.this.finish();
                } else if (newName.isEmpty()) {
                    final OneButtonDialog bleNameDialog = new OneButtonDialog(FitpatchChangeBluetoothNameActivity.this, getString(R.string.remind), getString(R.string.ble_name_not_empty), getString(R.string.I_know));
                    bleNameDialog.show();
                    bleNameDialog.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            bleNameDialog.dismiss();
                        }
                    });
                } else {
                    updataBLEName();
                }
                break;
            case R.id.ll_sex_del:
                // Clears the text and restores the generic hint in place of the current name.
                et_input_name.setText("");
                et_input_name.setHint(R.string.input_ble_name);
                break;
            default:
                break;
        }
    }

    /**
     * 修改蓝牙名称
     */
    private void updataBLEName() {
        FitpatchModel model = new FitpatchModel();
        model.mac = deviceMac;
        model.name = newName;
        new FitPatchSettingService(this).setFitpatchInfo(model, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 data) {
                //向服务器插入数据成功，更新本地数据库
                List<DBFitPatch> list = FitpatchDaoOpe.queryForMac(FitpatchChangeBluetoothNameActivity.this, deviceMac);
                DBFitPatch dbFitPatch = new DBFitPatch();
                // Takes the first record for this MAC, so at least one record must exist, such as
                // the one saved when the device was bound.
                dbFitPatch = list.get(0);
                dbFitPatch.setDeviceName(newName);
                FitpatchDaoOpe.saveData(FitpatchChangeBluetoothNameActivity.this, dbFitPatch);
                Intent intent = new Intent();
                intent.putExtra("sex_name", newName);
                // The new name is returned under the "sex_name" extra.
                setResult(RESULT_OK, intent);
                FitpatchChangeBluetoothNameActivity.this.finish();
            }

            @Override
            public void onFailure(String errorMsg, Throwable error) {
                // Only failures whose message contains "Network" show a toast; other failures
                // leave the page unchanged.
                if (errorMsg.contains("Network")) {
                    ToastUtils.showToast(FitpatchChangeBluetoothNameActivity.this, getString(R.string.net_error_changeblename_fail));
                    LoadingDialog.hideLoadingDialog();
                }
            }
        });
    }

    /*
     * 禁止EditText输入空格
     */
    private void setEditTextInhibitInputSpace(EditText editText) {
        // Returning "" drops an insertion equal to a single space; returning null keeps the input
        // as typed.
        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" "))
                    return "";
                return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }

    /*
     * 禁止EditText输入特殊字符
     */
    public static void setEditTextInhibitInputSpeChat(EditText editText) {
        // Drops the whole inserted text when any of its characters falls in the bracket class of
        // ASCII and full-width punctuation.
        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String speChat = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                Pattern pattern = Pattern.compile(speChat);
                Matcher matcher = pattern.matcher(source.toString());
                if (matcher.find()) return "";
                else return null;
            }
        };
        editText.setFilters(new InputFilter[]{filter});
    }

    /*
     *使输入不超过指定长度且一个汉字相当于两个字符
     */
    private class NameLengthFilter implements InputFilter {
        /**
         * Maximum weighted length; init builds the filter with 16.
         */
        int MAX_EN;
        /**
         * Matches one character in the CJK range U+4E00–U+9FA5.
         */
        String regEx = "[\\u4e00-\\u9fa5]";

        public NameLengthFilter(int mAX) {
            MAX_EN = mAX;
        }


        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Lengths are weighted: each character in U+4E00–U+9FA5 counts twice. Existing "ab中"
            // counts 4, and typing "文" adds 2, for a total of 6. The current text is counted
            // without the range [dstart, dend) that the insertion replaces.
            String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
            int destLen = kept.length() + getChineseCount(kept);
            int sourceLen = (source.toString()).length() + getChineseCount((source.toString()));
            String speChat = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
            Pattern pattern = Pattern.compile(speChat);
            Matcher matcher = pattern.matcher(source.toString());
            // The checks run in order: too long shows a toast and rejects, then a single space,
            // then listed punctuation. A rejected insertion is dropped whole, so pasting
            // "abcdefghij" into text already weighing 10 (10 + 10 = 20 > 16) adds nothing rather
            // than 6 letters.
            if (destLen + sourceLen > MAX_EN) {
                Toast.makeText(FitpatchChangeBluetoothNameActivity.this, getString(R.string.error_input), Toast.LENGTH_SHORT).show();
                return "";
            } else if (source.equals(" ")) {
                return "";
            } else if (matcher.find()) {
                return "";
            } else {
                return source;
            }

        }

        /**
         * The pattern has no groups, so groupCount() is 0 and the inner loop adds 1 per match. The
         * result is the number of CJK characters, for example 2 for "ab中文".
         */
        private int getChineseCount(String str) {
            int count = 0;
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(str);
            while (m.find()) {
                for (int i = 0; i <= m.groupCount(); i++) {
                    count = count + 1;
                }
            }
            return count;
        }
    }
}
