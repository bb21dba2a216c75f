/*
 * Shows the About screen with a company intro, a customer service phone and email, and a version
 * check that can download and install a newer APK. The installed version is the code field set in
 * init. It is compared with a version code kept in PrefsHelper, and when the stored one is higher,
 * the dialog from updateApp is offered, both on resume and on tapping the version row. Accepting
 * starts downloadApk, which streams the file on an OkHttp thread and posts percent values to
 * mHandler. mHandler redraws dialog views that updateApp stored in fields, so updateApp must run
 * before any download message arrives. When the stream ends, installApk hands the file to the
 * system installer.
 */
package com.obvifen.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.service.ws.BasicService;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AboutOurActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "AboutOurActivity";
    private LinearLayout ll_back;
    private RelativeLayout companyIntroLayout;
    private RelativeLayout customerPhoneLayout;
    private LinearLayout customerEmailLayout;
    private TextView phoneMsg;
    private TextView emailMsg;
    /**
     * Shown in the contact row and used as the tel: number in every dial intent.
     */
    private String phone = "0000-00000000";
    /**
     * Shown in the email row and used as the mailto: target.
     */
    private String email = "service@mail.example";
    private RelativeLayout checkVersionLayout;
    private AlertDialog callDialog;
    AlertDialog remindDialog;
    private TextView checkNew;
    private TextView versionName;
    /**
     * Version code of this build as set in init; a stored code above it means an update is
     * offered.
     */
    int code;
    private AlertDialog updateDialog;
    /**
     * Message code the download loop sends to mHandler, with the percent in arg1.
     */
    private static final int DOWN_ERROR = 1;
    private static final int REQUEST_CODE = 2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_me);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        String updateCode = PrefsHelper.getVersionCode(AboutOurActivity.this);
        // onResume follows onCreate, so code is already 6 here; e.g. a stored 7 makes checkNew
        // visible and opens the update dialog on each resume, and the guard in updateApp keeps a
        // dialog that is still showing. The stored value must parse as an int, or Integer.valueOf
        // throws NumberFormatException.
        if (Integer.valueOf(updateCode)>code){
            checkNew.setVisibility(View.VISIBLE);
            updateApp();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void init() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        companyIntroLayout = (RelativeLayout) findViewById(R.id.company_intro_layout);
        customerPhoneLayout = (RelativeLayout) findViewById(R.id.customer_phone_layout);
        customerEmailLayout = (LinearLayout) findViewById(R.id.customer_email_layout);
        checkVersionLayout = (RelativeLayout) findViewById(R.id.check_version_layout);
        phoneMsg = (TextView) findViewById(R.id.phone);
        emailMsg = (TextView) findViewById(R.id.email);
        checkNew = (TextView) findViewById(R.id.check_new);
        versionName = (TextView) findViewById(R.id.version_name);

        phoneMsg.setText(phone);
        emailMsg.setText(email);
        ll_back.setOnClickListener(this);
        companyIntroLayout.setOnClickListener(this);
        customerPhoneLayout.setOnClickListener(this);
        customerEmailLayout.setOnClickListener(this);
        checkVersionLayout.setOnClickListener(this);
        // Hard-set here, so the comparisons in onResume and onClick always test 6 against the
        // stored code.
        code = 6;
        versionName.setText("1.6");
        // Only sets checkNew; the dialog itself is opened by onResume, which runs right after
        // this.
        if (Integer.valueOf(PrefsHelper.getVersionCode(AboutOurActivity.this))>code){
            checkNew.setVisibility(View.VISIBLE);
        }else {
           checkNew.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.company_intro_layout:
                Intent intent = new Intent(this, CompanyIntroActivity.class);
                startActivity(intent);
                break;
            case R.id.customer_phone_layout:
                callInlandCustomerService();
                break;
            case R.id.customer_email_layout:
                Uri uri = Uri.parse("mailto:" + email);
                Intent intent1 = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(intent1);
                break;
            case R.id.check_version_layout:
                String updateCode = PrefsHelper.getVersionCode(AboutOurActivity.this);
                // Same check as onResume: a newer stored code opens the update dialog; otherwise
                // checkNew is hidden and a notice says this is the newest version.
                if (Integer.valueOf(updateCode)>code){
                    checkNew.setVisibility(View.VISIBLE);
                    updateApp();
                }else {
                    checkNew.setVisibility(View.GONE);
                    PrefsHelper.setVersionCode(AboutOurActivity.this, PrefsHelper.getVersionCode(AboutOurActivity.this));
                    remindDialog();
                }
                break;
        }

    }

    public void callInlandCustomerService() {
        // The custom layout is set on the window after show(), because an AlertDialog builds its
        // own content when first shown and would otherwise replace it.
        callDialog = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();
        callDialog.show();
        callDialog.getWindow().setContentView(R.layout.dialog_remind_layout);
        TextView remindContentNumberMsg = (TextView) callDialog.getWindow().findViewById
                (R.id.remind_content_number_msg);
        TextView remindContentMsg = (TextView) callDialog.getWindow().findViewById(R.id.remind_content_msg);
        TextView cancelBtn = (TextView) callDialog.getWindow().findViewById(R.id.dialog_cancel_btn);
        TextView confirmBtn = (TextView) callDialog.getWindow().findViewById(R.id.dialog_confirm_btn);
        remindContentNumberMsg.setVisibility(View.VISIBLE);
        remindContentNumberMsg.setText(phone);
        remindContentMsg.setText(R.string.remind_content);

        cancelBtn.setText(R.string.cancel);
        confirmBtn.setText(R.string.confirm);

        cancelBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDialog.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and up, CALL_PHONE is checked at runtime; if it is missing, it is
                // requested with code 1, and the dialog stays open until
                // onRequestPermissionsResult dials.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(AboutOurActivity.this, "android.permission.CALL_PHONE")
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AboutOurActivity.this,
                                new String[]{"android.permission.CALL_PHONE"}, 1);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.DIAL");
                        intent.setData(Uri.parse("tel:" + phone));
                        startActivity(intent);
                        callDialog.dismiss();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.DIAL");
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                    callDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the CALL_PHONE request made from the call dialog, so callDialog is already set
        // when this runs; a denial leaves that dialog open.
        switch (requestCode) {
            case 1:
                // 请求被取消时结果数组为空
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.DIAL");
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                    callDialog.dismiss();
                }
                break;
            default:
        }
    }
    public void remindDialog() {
        remindDialog = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();
        remindDialog.show();
        remindDialog.getWindow().setContentView(R.layout.dialog_remind_layout);
        remindDialog.setCanceledOnTouchOutside(true);//点击dialog之外的地方，dialog会消失
        TextView remindTitle = (TextView) remindDialog.getWindow().findViewById(R.id.title_msg);
        TextView remindContentMsg = (TextView) remindDialog.getWindow().findViewById(R.id.remind_content_msg);
        TextView okBtn = (TextView) remindDialog.getWindow().findViewById(R.id.dialog_ok_btn);
        LinearLayout cancelButtonLayout = (LinearLayout) remindDialog.getWindow().findViewById(R
                .id.confirm_cancel_button_layout);
        View line = remindDialog.getWindow().findViewById(R.id.line);
        // Reuses dialog_remind_layout as a one-button notice: the title, the confirm/cancel pair
        // and its divider are hidden, and only the OK button is shown.
        remindTitle.setVisibility(View.GONE);
        cancelButtonLayout.setVisibility(View.GONE);
        okBtn.setVisibility(View.VISIBLE);
        line.setVisibility(View.GONE);
        remindContentMsg.setText(R.string.is_new_version);
        TextView confirmBtn = (TextView) remindDialog.getWindow().findViewById(R.id.dialog_confirm_btn);

        okBtn.setText(R.string.confirm);


        // Same view as okBtn; its click only closes the notice.
        View notifyOkBtn = remindDialog.getWindow().findViewById(R.id.dialog_ok_btn);
        notifyOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindDialog.dismiss();
            }
        });
    }

    public void updateApp() {
        // Each resume offers the update again; a dialog still shown (maybe downloading) is kept.
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        updateDialog = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();
        updateDialog.show();
        // Made non-cancelable, so Back and outside taps cannot close it; only the cancel button, a
        // finished download or the failure path dismiss it.
        updateDialog.setCancelable(false);
        updateDialog.getWindow().setContentView(R.layout.dialog_remind_layout);
        LinearLayout commonlayout = (LinearLayout) updateDialog.getWindow()
                .findViewById(R.id.common_dialog_layout);
        LinearLayout updateAdapterLayout1 = (LinearLayout) updateDialog.getWindow()
                .findViewById(R.id.update_app_dialog_layout);
        LinearLayout updateAdapterLayout2 = (LinearLayout) updateDialog.getWindow()
                .findViewById(R.id.layout2);
        ((LinearLayout) updateDialog.getWindow()
                .findViewById(R.id.btn_layout)).setVisibility(View.GONE);
        updateAdapterLayout2.setVisibility(View.VISIBLE);
        // These views are kept in fields because mHandler updates them during the download; each
        // comes from the dialog created just above.
        title = (TextView) updateDialog.getWindow().findViewById(R.id.update_title_msg);
        updateMsg = (TextView) updateDialog.getWindow().findViewById(R.id.update_msg);
        cancelBtn = (TextView) updateDialog.getWindow().findViewById(R.id.update_cancel_btn);
        confirmBtn = (TextView) updateDialog.getWindow().findViewById(R.id.update_confirm_btn2);
        btnLayout = (LinearLayout) updateDialog.getWindow().findViewById(R.id.btn_layout);
        progressBar = (ProgressBar) updateDialog.getWindow().findViewById(R.id.progress_bar);
        progressNumber = (TextView) updateDialog.getWindow().findViewById(R.id.progress_number);
        spiltLine = updateDialog.getWindow().findViewById(R.id.spilt_line);
        progressNumber.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        commonlayout.setVisibility(View.GONE);
        updateAdapterLayout1.setVisibility(View.VISIBLE);
        // The title is the update_version string followed by the stored version name, and the body
        // shows the stored release note.
        title.setText(getResources().getText(R.string.update_version) + PrefsHelper.getVersionName
                (AboutOurActivity.this));
        updateMsg.setText(PrefsHelper.getReleaseNote(AboutOurActivity.this));
        cancelBtn.setText(R.string.no_update_app);
        confirmBtn.setText(R.string.update_app);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open; the first progress message swaps its buttons for the
                // progress bar.
                downloadApk();
            }
        });

    }

    /**
     * One client per activity instance, used only by downloadApk.
     */
    OkHttpClient mOkHttpClient = new OkHttpClient();

    /**
     * 在获取到服务器返回的新版本APK地址之后,就可以开启下载任务了,分为两步,第一步是下载,
     * 第二步是下载完后的安装      下载
     */
    private void downloadApk() {
        //1.创建请求
        Request request = new Request.Builder()
                .url(BasicService.FILE_URL + PrefsHelper.getApkPath(AboutOurActivity.this))
                .build();
        //2.异步执行请求
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("h_bl", "onFailure");
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // From Android 7 the installer reads the package through the FileProvider, so it is
                // kept in the app's own files, where no other app can replace it before it is installed.
                String savePath = (Build.VERSION.SDK_INT >= 24 ? getFilesDir() : Environment.getExternalStorageDirectory()) + "/ObviFen";
                try {
                    // A non-2xx status is turned into an exception, so it takes the same
                    // toast-and-dismiss path as a read failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    File file = new File(savePath, "Obvifen.apk");
                    // Creates the ObviFen directory when missing; if that fails, opening the
                    // output stream throws and the failure path runs.
                    file.getParentFile().mkdirs();
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    //3.写入进度条
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // An unknown length (-1) counts as 0 until the end, which is sent as 100 below.
                        int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                        Log.d("h_bl", "progress=" + progress);
                        // This callback runs on an OkHttp thread, so each chunk is reported by
                        // message to mHandler rather than by touching the views directly.
                        Message msg = mHandler.obtainMessage();
                        msg.what = DOWN_ERROR;
                        msg.arg1 = progress;
                        mHandler.sendMessage(msg);
                    }
                    fos.flush();
                    // With a known length, the loop's final message reaches 100 once all bytes
                    // arrive; with an unknown length, this extra 100 is what makes mHandler
                    // dismiss the dialog.
                    if (total <= 0) {
                        mHandler.sendMessage(mHandler.obtainMessage(DOWN_ERROR, 100, 0));
                    }
                    // 下载完成
                    Log.e("h_bl", "文件下载成功");
                    // Runs on the OkHttp thread after the data is flushed; the streams are closed
                    // in finally only after this returns.
                    installApk(file);

                } catch (Exception e) {
                    Log.e("h_bl", "文件下载失败");
                    // The toast and the dialog must be touched on the main thread, so the failure
                    // path posts them with runOnUiThread.
                    AboutOurActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(AboutOurActivity.this, getString(R.string.updata_file_fail));
                            updateDialog.dismiss();
                        }
                    });
                } finally {
                    // Each stream is closed in its own try, so an exception closing one still lets
                    // the other close; close errors are ignored.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    LinearLayout commonLayout;
    LinearLayout updateLayout;
    ProgressBar progressBar;
    TextView progressNumber;
    View spiltLine;
    TextView title;
    TextView updateMsg;
    TextView confirmBtn;
    TextView cancelBtn;
    LinearLayout btnLayout;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there and may touch views; it relies on the view fields set in updateApp.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case DOWN_ERROR:
                    int progress = msg.arg1;
                    // Every message redraws the dialog as a progress view: buttons and divider
                    // hidden, bar and percent shown, and title and text switched to the
                    // downloading strings.
                    btnLayout.setVisibility(View.GONE);
                    spiltLine.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);//显示进度条
                    progressNumber.setVisibility(View.VISIBLE);//进度数
                    progressNumber.setText(progress + "%");
                    progressBar.setProgress(progress);
                    title.setText(R.string.downloading);//更新下载标题
                    updateMsg.setText(R.string.wait);//更新下载内容
                    // 100 is the last value sent, either from the loop or from the unknown-length
                    // message, and it closes the dialog while installApk opens the installer.
                    if (progress == 100) {
                        updateDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    //安装
    protected void installApk(File file) {

        //通过Intent安装APK文件
        if (Build.VERSION.SDK_INT >= 24) {
            Uri apkUri = FileProvider.getUriForFile(this, "com.obvifen.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Shows a cancel toast when a REQUEST_CODE result comes back with anything other than
        // RESULT_OK.
        switch (requestCode) {
            case REQUEST_CODE: {
                if (resultCode != RESULT_OK) {
                    ToastUtils.showToast(getApplicationContext(),getString(R.string.cancle_install));

                }
                break;
            }
        }
    }
}
