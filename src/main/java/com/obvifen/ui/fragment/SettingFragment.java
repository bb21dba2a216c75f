/*
 * Runs the settings page: rows in the host activity's view get click handlers that open other
 * screens, confirm logout, reset Bluetooth or clear cached ECG files. Between onResume and onPause
 * the page is bound to FitPatchService; onServiceConnected stores the service and fills in the
 * name of the saved patch from the local database. The ECG row and the Bluetooth reset both go
 * through fitPatchService, which is set only once a binding has connected. Analytics page start
 * and end are reported alongside the bind and unbind.
 */
package com.obvifen.ui.fragment;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.ui.activity.AboutOurActivity;
import com.obvifen.ui.activity.FeedBackActivity;
import com.obvifen.ui.activity.FitPatchBindActivity;
import com.obvifen.ui.activity.FitpatchSettingActivity;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.S_WiFiActivity;
import com.obvifen.ui.activity.UserSettingNewActivity;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Handles clicks for every row wired up in init().
 */
public class SettingFragment extends Fragment implements View.OnClickListener{
    private View view;
    private LinearLayout ll_setting_ecg;
    /**
     * Set in onServiceConnected and not cleared when the page unbinds, so it keeps the last
     * service reference.
     */
    private FitPatchService fitPatchService;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_setting, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The lookups go through the activity's view tree, which holds this fragment's view only
        // after onCreateView has returned it.
        init();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Row views of the settings screen; all are filled by init() before their click listeners are
     * set.
     */
    private LinearLayout ll_setting_user, ll_setting_feedback, ll_setting_aboutus,ll_setting_reset_ble,ll_setting_clean_ecgdata;
    private LinearLayout fitpatch_bind_laout,wifiSettingLayout;
    private TextView tv_register,tv_fitpatch_name;

    private void init() {
        ll_setting_user = (LinearLayout) getActivity().findViewById(R.id.ll_setting_user);
        ll_setting_feedback = (LinearLayout) getActivity().findViewById(R.id.ll_setting_feedback);
        ll_setting_aboutus = (LinearLayout) getActivity().findViewById(R.id.ll_setting_aboutus);
        ll_setting_ecg = (LinearLayout) getActivity().findViewById(R.id.ll_setting_ecg);
        wifiSettingLayout = (LinearLayout) getActivity().findViewById(R.id.wifi_setting_laout);
        ll_setting_reset_ble  = (LinearLayout) getActivity().findViewById(R.id.ll_setting_reset_ble);
        ll_setting_clean_ecgdata  = (LinearLayout) getActivity().findViewById(R.id.ll_setting_clean_ecgdata);
        fitpatch_bind_laout = (LinearLayout) getActivity().findViewById(R.id.fitpatch_bind_laout);
        tv_register = (TextView) getActivity().findViewById(R.id.tv_register);
        tv_fitpatch_name = (TextView) getActivity().findViewById(R.id.tv_fitpatch_name);

        ll_setting_user.setOnClickListener(this);
        ll_setting_feedback.setOnClickListener(this);
        ll_setting_aboutus.setOnClickListener(this);
        ll_setting_ecg.setOnClickListener(this);
        wifiSettingLayout.setOnClickListener(this);
        fitpatch_bind_laout.setOnClickListener(this);
        ll_setting_reset_ble.setOnClickListener(this);
        ll_setting_clean_ecgdata.setOnClickListener(this);
        tv_register.setOnClickListener(this);
    }




    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register://退出
                // Logout goes through a confirmation dialog; see newDialog.
                newDialog();

                break;
            // Binding a new patch is opened without any network or connection check.
            case R.id.fitpatch_bind_laout:
                Intent fitBinDintent = new Intent(getActivity(), FitPatchBindActivity.class);
                startActivity(fitBinDintent);
                break;
            case R.id.ll_setting_user:  //用户设置
                Intent intent = new Intent(getActivity(), UserSettingNewActivity.class);
                startActivity(intent);

                break;
            case R.id.ll_setting_ecg: //ECG
                // Checks run in order: no network shows a toast, a disconnected patch shows a
                // one-button notice that only closes itself, and only with both in place does
                // FitpatchSettingActivity open.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    ToastUtils.showToast(getContext(), getString(R.string.net_connect_error));
                } else if(!fitPatchService.isConnected()){
                    final OneButtonDialog ble_disConnected = new OneButtonDialog(
                            getContext(),
                            getResources().getString(R.string.remind),
                            getResources().getString(R.string.ble_disconnect_setting),
                            getResources().getString(R.string.I_know));
                    ble_disConnected.setClicklistener(new OneButtonDialog.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            ble_disConnected.dismiss();
                        }
                    });
                    ble_disConnected.show();
                } else{
                    startActivity(new Intent(getActivity(), FitpatchSettingActivity.class));
                }

                break;
            case R.id.wifi_setting_laout:
                startActivity(new Intent(getActivity(), S_WiFiActivity.class));
                break;
            case R.id.ll_setting_reset_ble:

                //复位蓝牙
                LoadingDialog.createLoadingDialog(getContext(), getString(R.string.reset_ble_ing));

                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                fitPatchService.resetBle();
                                LoadingDialog.hideLoadingDialog();
                            }
                        }
                ).start();

                break;
            case R.id.ll_setting_clean_ecgdata:
                //清理缓存
                LoadingDialog.createLoadingDialog(getContext(), getString(R.string.clear_cache_ing));
                final Activity activity = getActivity();

                // Clearing runs in the background. The 3 s sleep keeps the loading dialog up for
                // at least 3 s after the files are removed. The activity is kept, as the page may
                // be gone by then.
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Files are cleared first; the sleep, hide and toast follow only
                                // after clearEcgFiles returns.
                                EcgFileUtils.clearEcgFiles();
                                try {
                                    Thread.sleep(3000); //延时3秒
                                } catch (InterruptedException e) {
                                    // An interrupted sleep is only logged, and the dialog is
                                    // hidden and the toast shown anyway.
                                    e.printStackTrace();
                                }
                                LoadingDialog.hideLoadingDialog();

                                // Toasts must be shown from a thread with a looper, so the message
                                // is posted to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToast(activity,activity.getString(R.string.clear_cache_finished));
                                    }
                                });

                            }
                        }
                ).start();
                break;

            case R.id.ll_setting_feedback://反馈
                // Feedback needs a network connection; without one, only a toast is shown.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    ToastUtils.showToast(getContext(), getString(R.string.net_connect_error));

                } else{
                    startActivity(new Intent(getActivity(), FeedBackActivity.class));
                }
                break;
            case R.id.ll_setting_aboutus:  //关于我们
                startActivity(new Intent(getActivity(), AboutOurActivity.class));
                break;

            default:
                break;
        }
    }


    //退出登录
    public void newDialog() {
        // Asks for confirmation before logging out; cancel only closes the dialog.
        final CommonDialog confirmDialog = new CommonDialog(
                getContext(),
                getString(R.string.remind),
                getString(R.string.sure_exit),
                getString(R.string.exit),
                getString(R.string.cancel));
        confirmDialog.show();
        confirmDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                //修改用户登录状态,跳转到登陆界面
                confirmDialog.dismiss();
                // The logged-in flag is cleared before LoginActivity starts, and finishing the
                // host activity takes it off the back stack so Back does not return to this page.
                PrefsHelper.setLoggedIn(false, getContext());
                //跳转登陆模块
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
            }

            @Override
            public void doCancel() {
                confirmDialog.dismiss();
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();

        Intent serviceIntent = new Intent(getActivity(), FitPatchService.class);
        // Bound on every resume and unbound in onPause, so the two calls stay paired;
        // BIND_AUTO_CREATE starts the service if it is not running.
        getActivity().bindService(serviceIntent, conn, Service.BIND_AUTO_CREATE);
        MobclickAgent.onPageStart("setting");
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unbindService(conn);
        MobclickAgent.onPageEnd("setting");
    }

    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            Log.e("------绑定service", "      绑定成功！！！");
            // The binder is cast to FitPatchService.LocalBinder to obtain the service object
            // itself.
            fitPatchService = ( (FitPatchService.LocalBinder) service).getService();

            // A stored address of "-1" leaves the name as a single space; any other address is
            // looked up in the local patch table.
            String macAddress = PrefsHelper.getBleAddress(getContext());
            String deviceName = "";
            if (macAddress.equals("-1")) {
                tv_fitpatch_name.setText(" ");
            } else{
                List<DBFitPatch> dbFitPatchList = FitpatchDaoOpe.queryForMac(getContext(), macAddress);
                // The first matching row's name is used; no row, or a null or empty name, both end
                // as an empty string.
                if( dbFitPatchList.size() != 0){
                    deviceName = dbFitPatchList.get(0).getDeviceName();
                }
                if(TextUtils.isEmpty(deviceName)){
                    deviceName = "";
                }
                tv_fitpatch_name.setText(deviceName);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e("------绑定service", "      绑定失败！！！");
            // The framework calls this when the service's connection is lost unexpectedly, not on
            // unbindService; the name is blanked but fitPatchService keeps its old reference.
            tv_fitpatch_name.setText(" ");
        }

    };

}
