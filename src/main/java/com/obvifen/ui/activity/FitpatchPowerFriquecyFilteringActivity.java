/*
 * Lets the user choose the power-line interference filter for one patch device (50 Hz, 60 Hz or
 * off) and saves the choice through the setting service. The caller passes the current label as
 * the "G_bo" extra and the device address as "deviceMac". onCreate records the label as oldGbo and
 * checks the matching row. Tapping a row only moves the check mark and rewrites gbo. The finish
 * button sends a FitpatchModel only when gbo differs from oldGbo, and returns the new label under
 * "new_gbo" with RESULT_OK once the service reports success.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvifen.R;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 心贴工频滤波设置页面（50HZ / 60HZ / 关）。
 */
public class FitpatchPowerFriquecyFilteringActivity extends Activity implements View.OnClickListener {
    /**
     * gbo holds the label currently checked ("50HZ", "60HZ" or "关"). oldGbo keeps the label the
     * page opened with, so saving can be skipped when nothing changed.
     */
    private String gbo = "50HZ", oldGbo = "";
    private LinearLayout ll_back, ll_finish, ll_fhz, ll_shz, ll_close;
    private ImageView iv_select_close, iv_select_shz, iv_select_fhz;

    private String deviceMac = "";
    /**
     * Numeric form of the opening choice (50, 60 or 0), set only in onCreate. Row taps do not
     * update it, and saving derives its byte from gbo instead.
     */
    private int gong = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_sex_gbo);

        // Views must be bound before the extras are read, because the branch below sets the
        // check-mark images right away.
        init();

        Intent intent = getIntent();
        gbo = intent.getStringExtra("G_bo");
        deviceMac = intent.getStringExtra("deviceMac");
        // Snapshot taken before any tap, so updataPowerFriquecySetting can tell whether the
        // selection moved.
        oldGbo = gbo;
        // Each branch puts the check image on one row and clears the other two with resource id 0,
        // so exactly one row appears selected.
        if (gbo.equals("60HZ")) {
            gong = 60;
            gbo = "60HZ";
            iv_select_shz.setBackgroundResource(R.drawable.ic_select_yes);
            iv_select_fhz.setBackgroundResource(0);
            iv_select_close.setBackgroundResource(0);
        } else if (gbo.equals("关")) {
            gbo = "关";
            gong = 0;
            iv_select_shz.setBackgroundResource(0);
            iv_select_fhz.setBackgroundResource(0);
            iv_select_close.setBackgroundResource(R.drawable.ic_select_yes);
        } else {
            gong = 50;
            iv_select_shz.setBackgroundResource(0);
            iv_select_fhz.setBackgroundResource(R.drawable.ic_select_yes);
            iv_select_close.setBackgroundResource(0);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause to report this page's visible time to the MobclickAgent analytics
        // session.
        MobclickAgent.onResume(FitpatchPowerFriquecyFilteringActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(FitpatchPowerFriquecyFilteringActivity.this);
    }

    private void init() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_finish = (LinearLayout) findViewById(R.id.ll_finish);
        ll_fhz = (LinearLayout) findViewById(R.id.ll_select_fivehz);
        ll_shz = (LinearLayout) findViewById(R.id.ll_select_shz);
        ll_close = (LinearLayout) findViewById(R.id.ll_select_close);

        iv_select_close = (ImageView) findViewById(R.id.iv_select_close);
        iv_select_shz = (ImageView) findViewById(R.id.iv_select_shz);
        iv_select_fhz = (ImageView) findViewById(R.id.iv_select_fhz);

        ll_back.setOnClickListener(this);
        ll_finish.setOnClickListener(this);
        ll_fhz.setOnClickListener(this);
        ll_shz.setOnClickListener(this);
        ll_close.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Back leaves without a result. The three option rows only change gbo and the check marks;
        // nothing is sent until the finish button is pressed.
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.ll_finish:
                updataPowerFriquecySetting();
                break;
            case R.id.ll_select_fivehz:
                gbo = "50HZ";
                iv_select_shz.setBackgroundResource(0);
                iv_select_fhz.setBackgroundResource(R.drawable.ic_select_yes);
                iv_select_close.setBackgroundResource(0);
                break;
            case R.id.ll_select_shz:
                gbo = "60HZ";
                iv_select_shz.setBackgroundResource(R.drawable.ic_select_yes);
                iv_select_fhz.setBackgroundResource(0);
                iv_select_close.setBackgroundResource(0);
                break;
            case R.id.ll_select_close:
                gbo = "关";
                iv_select_shz.setBackgroundResource(0);
                iv_select_fhz.setBackgroundResource(0);
                iv_select_close.setBackgroundResource(R.drawable.ic_select_yes);
                break;
            default:
                break;
        }
    }

    private void updataPowerFriquecySetting() {
        // Unchanged selection closes without calling setResult, so the caller receives the default
        // canceled result.
        if (gbo.equals(oldGbo)) {
            finish();
            return;
        }


        FitpatchModel model = new FitpatchModel();
        model.mac = deviceMac;
        // Maps the label to the filter byte stored on the model: "50HZ" gives 50, "60HZ" gives 60,
        // "关" gives 0.
        switch (gbo) {
            case "50HZ":
                model.powerfrequencyfilter = (byte) 50;
                break;
            case "60HZ":
                model.powerfrequencyfilter = (byte) 60;
                break;
            case "关":
                model.powerfrequencyfilter = (byte) 0;
                break;
        }

        // The request is asynchronous; the page stays open until one of the callbacks runs.
        new FitPatchSettingService(this).setFitpatchInfo(model, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response) {
                Log.d("setpowerfrequencyfilter======", "onSuccess");
                Intent resultIntent = new Intent();
                // The caller receives the label text, not the byte, under "new_gbo".
                resultIntent.putExtra("new_gbo", gbo);
                setResult(Activity.RESULT_OK, resultIntent);
                FitpatchPowerFriquecyFilteringActivity.this.finish();
            }

            @Override
            public void onFailure(String errorEvent, Throwable t) {
                // Only failures whose event text contains "Network" show a toast and hide the
                // loading dialog; other failures leave the page as it is.
                if (errorEvent.contains("Network")) {
                    ToastUtils.showToast(FitpatchPowerFriquecyFilteringActivity.this, "网络异常，心贴设置失败，请检查网络设置后重试");
                    LoadingDialog.hideLoadingDialog();
                }
            }
        });
    }
}
