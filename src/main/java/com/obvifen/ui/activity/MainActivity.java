/*
 * Hosts the app's three-tab main screen, switched by a bottom bar, and checks the server for a
 * newer app build. onCreate sends users whose login is missing or whose token deadline has passed
 * to the login screen, starts FitPatchService, and wires a non-swipeable pager whose tab order is
 * review, home, setting, opening on home. Each onResume fetches version info; when the server's
 * code exceeds the local one, a dialog offers the update. The download runs on an OkHttp
 * background thread, posts progress to the main-thread handler that redraws the dialog, then hands
 * the file to the system installer. Pressing back twice within two seconds stops the service and
 * ends the process.
 */
package com.obvifen.ui.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mivatia.ecg.StatisticElement;
import com.obvifen.R;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.model.AppVersion;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.service.ws.AppVersionService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.ViewPagerFixed;
import com.obvifen.ui.fragment.HomepageFragment;
import com.obvifen.ui.fragment.ReviewFragment;
import com.obvifen.ui.fragment.SettingFragment;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code whose non-OK result in onActivityResult shows the install-cancelled toast.
     */
    private static final int REQUEST_CODE = 2;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request code whose cancelled result in onActivityResult finishes this activity.
     */
    private int REQUEST_ENABLE_BT = 1;
    /**
     * Static, so the double-back window is shared by every instance and survives recreation; it is
     * set by the first back press and cleared by a timer.
     */
    private static Boolean isExit = false;
    private FragmentManager fragmentManager;
    private ViewPagerFixed viewPager;
    private LinearLayout ll_review, ll_homepage, ll_setting;
    private ImageView iv_review, iv_homepage, iv_setting;
    private TextView tv_review, tv_homepage, tv_setting;
    /**
     * Text colours for the tabs: gray_yes marks the selected tab and gray_no the others, both
     * loaded in init.
     */
    private int gray_no, gray_yes;

    private ReviewFragment reviewFragment;
    private HomepageFragment homepageFragment;
    private SettingFragment settingFragment;
    private List<Fragment> list;
    private ViewPagerAdapter viewPagerAdapter;

    /**
     * Holds up to the last ten stored mean heart-rate values, right-aligned; slots without a
     * record stay 0.
     */
    private int[] hrData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The deadline and the current time are both epoch milliseconds, so a deadline equal to
        // now already counts as expired.
        long nowTime = PrefsHelper.getTokenDeadline(this);
        long nowDate = new Date().getTime();
        if (!PrefsHelper.isLoggedIn(this) || (nowDate >= nowTime)) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
        // The layout is still set up after finish(), so the views below exist even while the login
        // screen takes over.
        setContentView(R.layout.activity_main);
        startService(new Intent(this, FitPatchService.class));
        fragmentManager = getSupportFragmentManager();
        // init must come first because initFragment and firstIn both use the pager and tab views
        // it looks up.
        init();
        initFragment();
        firstIn();
        // The local version code compared against the server's in getAppVersionInfo; onResume runs
        // after onCreate, so the check always sees 6.
        code = 6;
    }

    private int code;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only at launch.
        getAppVersionInfo();
    }

    private void init() {
        gray_yes = getResources().getColor(R.color.gray_14);
        gray_no = getResources().getColor(R.color.gray_10);
        viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
        // Disabling swipes means pages change only through the tab clicks handled in onClick.
        viewPager.setScrollable(false);
        ll_review = (LinearLayout) findViewById(R.id.ll_review);
        ll_homepage = (LinearLayout) findViewById(R.id.ll_homepage);
        ll_setting = (LinearLayout) findViewById(R.id.ll_setting);
        iv_review = (ImageView) findViewById(R.id.iv_review);
        iv_homepage = (ImageView) findViewById(R.id.iv_homepage);
        iv_setting = (ImageView) findViewById(R.id.iv_setting);
        tv_review = (TextView) findViewById(R.id.tv_review);
        tv_homepage = (TextView) findViewById(R.id.tv_homepage);
        tv_setting = (TextView) findViewById(R.id.tv_setting);
        ll_review.setOnClickListener(this);
        ll_homepage.setOnClickListener(this);
        ll_setting.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result for this code closes the screen; other result codes are ignored.
        if (requestCode == REQUEST_ENABLE_BT) {
            switch (resultCode) {
                case RESULT_CANCELED:
                    finish();
                    break;
            }
        }

        if (requestCode == REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                ToastUtils.showToast(getApplicationContext(), getString(R.string.cancle_install));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tab indices 0, 1 and 2 match the order in which initFragment adds the fragments to the
        // pager list.
        switch (v.getId()) {
            case R.id.ll_review:
                ChangeIcon(0);
                break;
            case R.id.ll_homepage:
                ChangeIcon(1);
                break;
            case R.id.ll_setting:
                ChangeIcon(2);
                break;
        }
    }

    /**
     * Resets all three tabs to their unselected icon and colour, so callers only need to highlight
     * the chosen one.
     */
    private void clearView() {
        iv_review.setBackgroundResource(R.drawable.ic_huigu_no);
        iv_homepage.setBackgroundResource(R.drawable.ic_shouye_no);
        iv_setting.setBackgroundResource(R.drawable.ic_setting_no);
        tv_review.setTextColor(gray_no);
        tv_homepage.setTextColor(gray_no);
        tv_setting.setTextColor(gray_no);
    }

    private void firstIn() {
        clearView();
        iv_homepage.setBackgroundResource(R.drawable.ic_shouye_yes);
        tv_homepage.setTextColor(gray_yes);
        // Item 1 is the home fragment, the second one added in initFragment.
        viewPager.setCurrentItem(1);
    }

    private void initFragment() {
        hrData = new int[10];
        int size;
        if (StatisticTotalOpe.queryAll(MainActivity.this).size() > 0) {
            List<DBStatisticTotal> totals = StatisticTotalOpe.queryAll(MainActivity.this);
            size = totals.size() - 1;
            // Walks the records from newest to oldest while filling hrData from slot 9 downward;
            // with 3 records, slots 7, 8 and 9 get records 0, 1 and 2, and slots 0 to 6 stay 0.
            for (int i = 9; size >= 0 && i >= 0; i--, size--) {
                String json = totals.get(size).getTotalStatistic();
                // Each record stores its statistics as JSON, parsed with Gson into a
                // StatisticElement to read the mean heart rate.
                StatisticElement statisticElement = new Gson().fromJson(json, StatisticElement.class);
                hrData[i] = statisticElement.ListHR.nMeanHR;
            }
        }
        list = new ArrayList<>();
        reviewFragment = new ReviewFragment();
        homepageFragment = new HomepageFragment();
        settingFragment = new SettingFragment();
        list.add(reviewFragment);
        list.add(homepageFragment);
        list.add(settingFragment);
        // The adapter takes the fragment list in this order, which fixes the page indices used by
        // ChangeIcon.
        viewPagerAdapter = new ViewPagerAdapter(fragmentManager, list);
        viewPager.setAdapter(viewPagerAdapter);
    }

    private void getAppVersionInfo() {
        if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
            AppVersionService service = new AppVersionService(MainActivity.this);
            service.getAppVersion(new ResultCallback<AsynClient.Response2>() {
                @Override
                public void onSuccess(AsynClient.Response2 response) {
                    AppVersion appVersion = response.parseAs(AppVersion.class);
                    String versionCode = appVersion.versionCode;
                    String versionName = appVersion.versionName;
                    String releaseNote = appVersion.releaseNote;
                    String path = appVersion.path;
                    // Version details are saved before the comparison, so downloadApk later builds
                    // its URL from the path stored here.
                    PrefsHelper.setVersionCode(MainActivity.this, versionCode);
                    PrefsHelper.setVersionName(MainActivity.this, versionName);
                    PrefsHelper.setReleaseNote(MainActivity.this, releaseNote);
                    PrefsHelper.setApkPath(MainActivity.this, path);
                    // Integer.valueOf throws on a non-numeric versionCode; a server code of 7
                    // against the local 6 shows the dialog, while 6 or lower does nothing.
                    if (Integer.valueOf(versionCode) > code) {
                        updateApp(versionName, releaseNote);
                        PrefsHelper.setShow(false, MainActivity.this);
                    }
                }

                @Override
                public void onFailure(String msg, Throwable t) {

                }
            });
        } else {
            // With no network the check is skipped entirely and only a toast is shown, on each
            // resume.
            ToastUtils.showToast(MainActivity.this, getString(R.string.neterror_check_appversion_fail));
        }
    }

    /**
     * Time of the last accepted download click, in epoch milliseconds; 0 lets the first click
     * through.
     */
    private long clickTime = 0;

    public void updateApp(String versionName, String releaseNote) {
        // Each resume checks the version again; a dialog still shown (maybe downloading) is kept.
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        updateDialog = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();
        updateDialog.show();
        // Not cancelable, so back or an outside tap cannot close it; only the cancel button, a
        // failed download or reaching 100 percent dismisses it.
        updateDialog.setCancelable(false);
        updateDialog.getWindow().setContentView(R.layout.dialog_remind_layout);
        LinearLayout layout = (LinearLayout) updateDialog.getWindow().findViewById(R.id.common_dialog_layout);
        LinearLayout layout2 = (LinearLayout) updateDialog.getWindow().findViewById(R.id.update_app_dialog_layout);
        LinearLayout layout3 = (LinearLayout) updateDialog.getWindow().findViewById(R.id.layout2);
        LinearLayout layout4 = (LinearLayout) updateDialog.getWindow().findViewById(R.id.btn_layout);
        // Hides the common button row and shows the update-specific layout, so the dialog starts
        // with just the release note and the two update buttons.
        layout4.setVisibility(View.GONE);
        layout3.setVisibility(View.VISIBLE);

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
        layout.setVisibility(View.GONE);
        layout2.setVisibility(View.VISIBLE);

        // The title joins the localized update text with the server's version name.
        title.setText(this.getResources().getText(R.string.update_version) + versionName);
        updateMsg.setText(releaseNote);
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
                // Clicks within 3000 ms of the last accepted one are refused; with an accepted
                // click at t, a second at t+2s only toasts and one at t+3.5s starts another
                // download.
                if ((System.currentTimeMillis() - clickTime) < 3000) {
                    ToastUtils.showToast(MainActivity.this, getString(R.string.can_not_click_again));
                } else {
                    if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
                        // clickTime is updated only when a download actually starts, so a click
                        // refused for lack of network does not start the 3-second lock.
                        clickTime = System.currentTimeMillis();
                        downloadApk();
                    } else {
                        ToastUtils.showToast(MainActivity.this, getString(R.string.neterror_check_appversion_fail));
                    }
                }
            }
        });
    }

    LinearLayout btnLayout;
    ProgressBar progressBar;
    TextView progressNumber;
    TextView title;
    TextView updateMsg;
    TextView cancelBtn;
    TextView confirmBtn;
    View spiltLine;
    private AlertDialog updateDialog;
    /**
     * One client is reused for every download started from this activity.
     */
    OkHttpClient mOkHttpClient = new OkHttpClient();

    private void downloadApk() {
        // The file server base plus the path saved by the latest version check.
        String url = BasicService.FILE_URL + PrefsHelper.getApkPath(this);
        //创建一个Request
        final Request request = new Request.Builder().url(url).build();
        // enqueue runs the callbacks on an OkHttp worker thread, so UI changes below go through
        // mHandler or runOnUiThread.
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
                    // A non-2xx reply is turned into an exception so it goes down the same failure
                    // path that dismisses the dialog.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    File file = new File(savePath, "Obvifen.apk");
                    // Creates the folder under the chosen base directory when it is missing; an
                    // existing Obvifen.apk is overwritten.
                    file.getParentFile().mkdirs();
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // An unknown length (-1) counts as 0 until the end, which is sent as 100 below.
                        int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                        Log.d("h_bl", "progress=" + progress);
                        //下载中
                        Message msg = mHandler.obtainMessage(1);
                        msg.arg1 = progress;
                        mHandler.sendMessage(msg);
                    }
                    fos.flush();
                    if (total <= 0) {
                        mHandler.sendMessage(mHandler.obtainMessage(1, 100, 0));
                    }
                    //下载完成
                    Log.d("h_bl", "文件下载成功");
                    // Installation starts straight from this worker thread once all bytes are
                    // written; the streams are closed in finally afterwards.
                    installApk(file);
                } catch (Exception e) {
                    Log.d("h_bl", "文件下载失败");
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(MainActivity.this, getString(R.string.updata_file_fail));
                            // The dialog is dismissed on the main thread because this callback
                            // runs on the OkHttp worker.
                            updateDialog.dismiss();
                        }
                    });
                } finally {
                    // Each stream is closed on its own, so a failure closing the input does not
                    // skip closing the file, and close errors are ignored.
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

    /**
     * Created as a field during construction on the main thread, so its messages are handled on
     * the main thread, where the dialog views may be touched.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int progress = msg.arg1;
                    // Every progress message switches the dialog from the prompt layout to the
                    // progress layout; repeating this for each chunk changes nothing after the
                    // first.
                    btnLayout.setVisibility(View.GONE);
                    spiltLine.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressNumber.setVisibility(View.VISIBLE);
                    progressNumber.setText(progress + "%");
                    progressBar.setProgress(progress);
                    title.setText(R.string.downloading);
                    updateMsg.setText(R.string.wait);
                    // At 100 percent the dialog closes while the installer is being opened.
                    if (progress == 100) {
                        updateDialog.dismiss();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The file must be readable by the installer, which is why its location depends on the API
     * level chosen in downloadApk.
     */
    protected void installApk(File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            // getUriForFile throws unless the authority matches a FileProvider declared for the
            // app and the file's directory is among that provider's configured paths.
            Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.obvifen.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants the installer temporary read access to the content URI; without it, the
            // installer cannot open the package.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Below API 24 a plain file URI is passed, so the file must sit where the installer
            // can read it, which is external storage in downloadApk.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void ChangeIcon(int index) {
        clearView();
        switch (index) {
            case 0:
                iv_review.setBackgroundResource(R.drawable.ic_huigu_yes);
                tv_review.setTextColor(gray_yes);
                viewPager.setCurrentItem(0);
                break;
            case 1:
                iv_homepage.setBackgroundResource(R.drawable.ic_shouye_yes);
                tv_homepage.setTextColor(gray_yes);
                viewPager.setCurrentItem(1);
                break;
            case 2:
                iv_setting.setBackgroundResource(R.drawable.ic_setting_yes);
                tv_setting.setTextColor(gray_yes);
                viewPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click(); // 调用双击退出函数
        }
        // Returning false leaves the key event unconsumed for every key, including back.
        return false;
    }

    /**
     * 双击退出函数
     */
    private void exitBy2Click() {
        // First press: arm the exit and show a hint; a second press before the timer clears the
        // flag exits.
        if (!isExit) {
            isExit = true; // 准备退出
            Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
            // Each first press schedules a new Timer, whose thread clears the flag after 2000 ms.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 如果2秒钟内没有再次按下返回键，则取消退出
        } else {
            PrefsHelper.setShow(true, MainActivity.this);
            stopService(new Intent(this, FitPatchService.class));
            // Ends the whole process instead of just finishing the activity, after saving the show
            // flag and stopping the service so neither outlives it.
            System.exit(1);
        }
    }
}
