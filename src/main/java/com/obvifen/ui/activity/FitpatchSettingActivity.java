/*
 * Runs the settings screen for a connected patch device. It binds the BLE service on resume and
 * unbinds on pause, and only when the service reports a live connection does it take the device
 * address and load the stored settings from the server into the labels. Row taps open sub-screens
 * by request code, and onActivityResult turns each returned string into a label and a field on the
 * shared settings model. The version row fetches the latest firmware record and compares it with
 * the version in the local database. On confirmation it downloads the image with OkHttp, posting
 * progress to a main-thread Handler that starts the flash once it sees 100.
 */
package com.obvifen.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FirmwareVersion;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.ble.BleDevice;
import com.obvifen.sdk.http.AsynClient;

import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.service.ble.GattServiceClient;
import com.obvifen.service.ble.BleConfigCommands;
import com.obvifen.service.ws.AppVersionService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.FitPatchSettingService;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.EcgEventCodes;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FitpatchSettingActivity extends Activity implements View.OnClickListener {
	private final String TAG="FitpatchSettingActivity";
	private ImageView cancelBtn;
	private LinearLayout ll_set_light,ll_set_bo,ll_set_g_bo,ll_set_jiaoz,ll_set_name;
	private RelativeLayout check_version_layout;
	private TextView tv_add_name;
	private TextView tv_close,serialnumber,powerfrequencyfilter,firmwareversion,hardware_number,fireware_up_info,checkNew;
	private TextView highpassfiltervalue;

	/**
	 * Set only when the bound service reports a connection; closeDevice sends its command through
	 * it.
	 */
	private GattServiceClient fitPatchDevice;
	/**
	 * Gates the name and LED rows only; the filter and calibration rows open without checking it.
	 */
	private boolean isBleConnected=false;
	private FitPatchService fitPatchService;
	/**
	 * A new binding is made on each onResume. The connected path fills deviceMac and starts the
	 * settings load; the not-connected path shows a dialog whose OK closes this screen.
	 */
	ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e("------绑定service", "      绑定失败！！！");
			remindDialog();
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			fitPatchService = ((FitPatchService.LocalBinder)service).getService();
			isBleConnected = fitPatchService.isConnected();
			Log.e("------绑定service", "      绑定成功！！！" +isBleConnected);
			if (isBleConnected) {
				fitPatchDevice = fitPatchService.getBleController();
				deviceMac = fitPatchDevice.getDeviceAddress();
				Log.e("------蓝牙已选择  ", deviceMac);
				getFitpatchSetting(deviceMac);
			}else{
				remindDialog();
			}
		}
	};
	private String deviceMac;
	FitPatchSettingService fitPatchSettingService;

	private TextView light_switch;
	
	/**
	 * Request codes matched in onActivityResult; of these, only SEX_NAME, SEX_LIGHT, SEX_HEIGHT
	 * and SEX_G_BO are started and handled.
	 */
	private static final int SEX_NAME=11;
	private static final int SEX_LIGHT=12;
	private static final int SEX_WIFI=13;
	private static final int SEX_HEIGHT=14;
	private static final int SEX_G_BO=15;
	private static final int SEX_JIAOZ=16;
	private static final int SEX_BANBEN=17;
	private AlertDialog remindDialog,updateDialog,notUpdateDialog;
	/**
	 * Latest firmware version from the server, set by getFirmwareVersionInfo and handed to the
	 * upgrade when the download reaches 100.
	 */
	private String version = "";
	/**
	 * After a load both names point at the same parsed object, so edits made through
	 * fitpatchModelNew also show through fitpatchModelOld; both stay null until the server
	 * answers.
	 */
	private FitpatchModel fitpatchModelOld,fitpatchModelNew;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_fitpatch_setting);
		init();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Bound here and unbound in onPause, so each resume re-checks the connection and reloads
		// the settings.
		bindService(new Intent(FitpatchSettingActivity.this, FitPatchService.class), conn, Context.BIND_AUTO_CREATE);
		MobclickAgent.onResume(this);
	}

	private void init(){
		cancelBtn = (ImageView)findViewById(R.id.cancel_btn);
		ll_set_light = (LinearLayout)findViewById(R.id.ll_set_light);
		ll_set_bo = (LinearLayout)findViewById(R.id.ll_set_bo);
		ll_set_g_bo = (LinearLayout)findViewById(R.id.ll_set_g_bo);
		ll_set_jiaoz = (LinearLayout)findViewById(R.id.ll_set_jiaoz);
		ll_set_name = (LinearLayout)findViewById(R.id.ll_set_name);
		check_version_layout=(RelativeLayout)findViewById(R.id.check_version_layout);

		tv_close = (TextView)findViewById(R.id.tv_close);
		tv_add_name=(TextView)findViewById(R.id.tv_add_name);
		light_switch= (TextView)findViewById(R.id.light_switch);

		//固件版本
		fireware_up_info=(TextView)findViewById(R.id.version_name);
		powerfrequencyfilter = (TextView)findViewById(R.id.powerfrequencyfilter);
		highpassfiltervalue = (TextView)findViewById(R.id.highpassfiltervalue);

		serialnumber = (TextView)findViewById(R.id.serialnumber);
		checkNew = (TextView)findViewById(R.id.check_new);
		hardware_number = (TextView)findViewById(R.id.hardware_number);

		check_version_layout.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		ll_set_light.setOnClickListener(this);
		ll_set_bo.setOnClickListener(this);
		ll_set_name.setOnClickListener(this);
		ll_set_g_bo.setOnClickListener(this);
		ll_set_jiaoz.setOnClickListener(this);
		tv_close.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			finish();
			break;

		case R.id.ll_set_name:
			if (isBleConnected) {
				Intent sex_name_intent =new Intent(FitpatchSettingActivity.this,FitpatchChangeBluetoothNameActivity.class);
				sex_name_intent.putExtra("name", tv_add_name.getText().toString());
				sex_name_intent.putExtra("deviceMac", deviceMac);
				startActivityForResult(sex_name_intent, SEX_NAME);
			}else{
				remindDialog();
			}
			break;
		case R.id.ll_set_light:
			if (isBleConnected) {
				Intent sex_light_intent =new Intent(FitpatchSettingActivity.this,FitpatchPilotLampSwitchActivity.class);
				sex_light_intent.putExtra("light", light_switch.getText().toString());
				sex_light_intent.putExtra("deviceMac", deviceMac);
				startActivityForResult(sex_light_intent, SEX_LIGHT);
			}else{
				remindDialog();
			}
			break;

		case R.id.ll_set_bo:
			// Unlike the name and LED rows, this starts without a connection check, so the
			// deviceMac extra can still be null.
			Intent sex_height_intent =new Intent(FitpatchSettingActivity.this,FitpatchHighPassFilteringActivity.class);
			sex_height_intent.putExtra("height", highpassfiltervalue.getText().toString());
			sex_height_intent.putExtra("deviceMac", deviceMac);
			startActivityForResult(sex_height_intent, SEX_HEIGHT);
			break;
		case R.id.ll_set_g_bo:
			Intent g_bo_intent =new Intent(FitpatchSettingActivity.this,FitpatchPowerFriquecyFilteringActivity.class);
			g_bo_intent.putExtra("G_bo", powerfrequencyfilter.getText().toString());
			g_bo_intent.putExtra("deviceMac", deviceMac);
			startActivityForResult(g_bo_intent, SEX_G_BO);
			break;
		case R.id.ll_set_jiaoz:
			Intent sex_jiaoz_intent =new Intent(FitpatchSettingActivity.this,FitpatchEcgCalibrationActivity.class);
			startActivity(sex_jiaoz_intent);
			break;

		case R.id.check_version_layout:
			//检测版本更新
			getFirmwareVersionInfo();
			break;
		case R.id.tv_close:
			// Shutdown only runs after the user confirms in this dialog; cancel just dismisses it.
			creatShutdownDialog();
			break;
		}
	}

	public void creatShutdownDialog() {
		final CommonDialog shutdownDialog = new CommonDialog(FitpatchSettingActivity.this,getString(R.string.remind),getString(R.string.sure_shutdown_device),getString(R.string.fitpatch_shutdown),getString(R.string.cancel));
		shutdownDialog.show();
		shutdownDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
			@Override
			public void doConfirm() {
				shutdownDialog.dismiss();
				closeDevice();
			}
			@Override
			public void doCancel() {
				shutdownDialog.dismiss();
			}
		});
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case SEX_NAME:
			if (resultCode==Activity.RESULT_OK) {
				String name = data.getStringExtra("sex_name");
				tv_add_name.setText(name);
				// The model is null until the settings have loaded; the sub-screen has already
				// saved the change, so only the shown value is updated then.
				if (fitpatchModelNew != null) {
					fitpatchModelNew.name=name;
				}
			}
			break;
		case SEX_LIGHT:
			if (resultCode==Activity.RESULT_OK) {
				String light = data.getStringExtra("sex_light");
				// Compares with the literal the sub-screen returns for off; any other value shows
				// on, and only the label changes here.
				if (light.equals("关")) {
					light_switch.setText(R.string.trun_off);
				}else {
					light_switch.setText(R.string.trun_on);
				}
			}
			break;
		case SEX_HEIGHT:
			if (resultCode==Activity.RESULT_OK) {
				String height = data.getStringExtra("sex_height");
				// This literal maps to 0 and anything else to 1, matching the load path, where 1
				// shows strong and other values show weak.
				if (height.equals("弱")) {
					highpassfiltervalue.setText(R.string.weak);
					if (fitpatchModelNew != null) {
						fitpatchModelNew.highpassfiltervalue=0;
					}
				}else {
					highpassfiltervalue.setText(R.string.strong);
					if (fitpatchModelNew != null) {
						fitpatchModelNew.highpassfiltervalue=1;
					}
				}
			}
			break;
		case SEX_G_BO:
			if (resultCode==Activity.RESULT_OK) {
				String newgbo = data.getStringExtra("new_gbo");
				// Three cases: "60HZ" gives 60, the off literal gives 0, and any other string
				// gives 50; these are the same codes the load path reads back into labels.
				if (newgbo.equals("60HZ")) {
					powerfrequencyfilter.setText(R.string.hz60);
					if (fitpatchModelNew != null) {
						fitpatchModelNew.powerfrequencyfilter=60;
					}
				}else if (newgbo.equals("关")) {
					powerfrequencyfilter.setText(R.string.trun_off);
					if (fitpatchModelNew != null) {
						fitpatchModelNew.powerfrequencyfilter=0;
					}
				} else {
					powerfrequencyfilter.setText(R.string.hz50);
					if (fitpatchModelNew != null) {
						fitpatchModelNew.powerfrequencyfilter=50;
					}
				}
			}
			break;
		}
	}

	public void remindDialog() {
		// Reuses the shared remind layout, hiding the title and the two-button row so only the
		// message and a single OK button show.
		remindDialog = new AlertDialog.Builder(FitpatchSettingActivity.this, R.style.SetHeadPortraitDialog).create();
		remindDialog.show();
		remindDialog.getWindow().setContentView(R.layout.dialog_remind_layout);
		remindDialog.setCanceledOnTouchOutside(true);
		TextView title_msg= (TextView) remindDialog.getWindow().findViewById(R.id.title_msg);
		TextView content_msg= (TextView) remindDialog.getWindow().findViewById(R.id.remind_content_msg);
		TextView dialog_ok_btn= (TextView) remindDialog.getWindow().findViewById(R.id.dialog_ok_btn);
		LinearLayout confirm_cancel_button_layout = (LinearLayout) remindDialog.getWindow().findViewById(R.id.confirm_cancel_button_layout);
		View line=remindDialog.getWindow().findViewById(R.id.line);
		title_msg.setVisibility(View.GONE);
		confirm_cancel_button_layout.setVisibility(View.GONE);
		dialog_ok_btn.setVisibility(View.VISIBLE);
		line.setVisibility(View.GONE);
		content_msg.setText(R.string.connect_ble);
		TextView dialog_confirm_btn = (TextView) remindDialog.getWindow().findViewById(R.id.dialog_confirm_btn);
		dialog_ok_btn.setText(R.string.confirm);
		// OK also finishes the activity, so this screen cannot be used while the service reports
		// no connection.
		remindDialog.getWindow().findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				remindDialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * Runs only when the caller has a device address, and only if the local database holds a row
	 * for it; otherwise nothing is loaded and the labels keep their layout defaults.
	 */
	private void getFitpatchSetting( final String deviceMac) {
		if (deviceMac==null) {
			Log.d(TAG, "获取心贴信息失败");
		}else {
			// Queries with the field, which onServiceConnected sets to the same value just before
			// calling here.
			List<DBFitPatch> list = FitpatchDaoOpe.queryForMac(FitpatchSettingActivity.this, this.deviceMac);
			if (list.size() != 0) {
				final DBFitPatch dbFitPatch = list.get(0);
				final String deviceName = dbFitPatch.deviceName;
				fitPatchSettingService = new FitPatchSettingService(FitpatchSettingActivity.this);
				// The response is parsed on the callback's thread, and the labels are then set
				// through runOnUiThread.
				fitPatchSettingService.getFitpatchSetting(deviceMac, new ResultCallback<AsynClient.Response2>() {
					@Override
					public void onSuccess(AsynClient.Response2 response) {
						Log.d(TAG, "获取心贴信息成功");
						fitpatchModelOld = response.parseAs(FitpatchModel.class);
						fitpatchModelNew = fitpatchModelOld;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//原来的值
								tv_add_name.setText(deviceName);
								serialnumber.setText(fitpatchModelOld.serialnumber);
								hardware_number.setText(fitpatchModelOld.model);
								fireware_up_info.setText(fitpatchModelOld.firmwareversion);
								if (fitpatchModelOld.highpassfiltervalue==1) {
									highpassfiltervalue.setText(R.string.strong);
								}else {
									highpassfiltervalue.setText(R.string.weak);
								}
								if (fitpatchModelOld.powerfrequencyfilter==50) {
									powerfrequencyfilter.setText(R.string.hz50);
								}else if (fitpatchModelOld.powerfrequencyfilter==60) {
									powerfrequencyfilter.setText(R.string.hz60);
								}else{
									powerfrequencyfilter.setText(R.string.trun_off);
								}
								// The LED state comes from the local database row, not the server
								// response: 0 shows on, and any other value shows off.
								if (dbFitPatch.ledSwitch==0) {
									light_switch.setText(R.string.trun_on);
								}else {
									light_switch.setText(R.string.trun_off);
								}
							}
						});
					}

					@Override
					public void onFailure(String error, Throwable e) {
						Log.d(TAG, "获取心贴信息失败");
					}
				});
			}
		}
	}

	private void closeDevice() {
		// Sends the flag command; on success it disconnects, opens MainActivity and finishes this
		// screen, while on failure it only logs.
		fitPatchDevice.sendCommand(new BleConfigCommands.ConfigFlagCommand(), new BleDevice.BleCallback<BleDevice.BleResponse>() {
			@SuppressLint("LongLogTag")
			@Override
			public void onSuccess(BleDevice.BleResponse response) {
				// Disconnects before leaving, so the main screen starts without the session this
				// screen was using.
				fitPatchService.disconnectDevice();
				Intent intent = new Intent(FitpatchSettingActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				Log.e("设备关机  SysPowerManager", "onSuccess "+ EcgEventCodes.bytesToHex(response.getPayload()));
				// Posted with runOnUiThread so the toast does not depend on which thread delivers
				// the BLE callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showToast(FitpatchSettingActivity.this,
								getString(com.obvifen.R.string.shutdown_device_success));
					}
				});

			}

			@SuppressLint("LongLogTag")
			@Override
			public void onFailure(Throwable error) {
				Log.e("设备关机  SysPowerManager", "onFailure" + error.toString());
			}
		});
	}

	/**
	 * 检测更新
	 */
	private void getFirmwareVersionInfo() {
		// On success the server version is compared with the local row for deviceMac, and either
		// the up-to-date dialog or the update dialog is shown; nothing happens if no local row
		// exists.
		new AppVersionService(this).getFirmwareVersion(new ResultCallback<AsynClient.Response2>() {
			@Override
			public void onSuccess(AsynClient.Response2 response) {
				FirmwareVersion firmwareVersion = response.parseAs(FirmwareVersion.class);
				version = firmwareVersion.version;
				String folder = firmwareVersion.path;
				// The path is saved in preferences because downloadFirmware builds its URL from
				// there rather than from this response.
				PrefsHelper.setFirmwarePath(FitpatchSettingActivity.this, folder);

				List<DBFitPatch> list = FitpatchDaoOpe.queryForMac(FitpatchSettingActivity.this, deviceMac);
				if (list.size() != 0) {
					DBFitPatch dbFitPatch = list.get(0);
					String fw = dbFitPatch.getFirmwareVersion();
					// For example, an installed "V1.0.9" against a latest "V1.0.10" compares as
					// -1, so the update dialog is offered; an equal or newer install shows the
					// up-to-date dialog.
					if (compareVersions(fw, version) >= 0) {
						//版本号比较大,不需要更新

						fireware_up_info.setVisibility(View.VISIBLE);
						checkNew.setVisibility(View.GONE);
						notUpdateDialog();
					}else{
						checkNew.setVisibility(View.VISIBLE);
						fireware_up_info.setVisibility(View.GONE);

						//升级
						updateFirmware();

					}
				}
			}
			@Override
			public void onFailure(String error, Throwable e) {
				// Only errors whose text contains "Network" show a toast and hide the loading
				// dialog; other failures leave the screen unchanged.
				if (error.contains("Network")) {
					ToastUtils.showToast(FitpatchSettingActivity.this,
							getString(R.string.neterror_getdevice_fireviersion_fail));
					LoadingDialog.hideLoadingDialog();
				}
			}
		});
	}

	/**
	 * Compares versions such as "V1.0.9" and "V1.0.10" number by number. A patch version not read
	 * yet (null) is older than any.
	 */
	private static int compareVersions(String installed, String latest) {
		// A null installed version returns -1, which makes the caller offer the update.
		if (installed == null) {
			return -1;
		}
		// Letters are dropped before splitting, so "V1.2.3" becomes ["1", "2", "3"].
		String[] a = installed.replaceAll("[^0-9.]", "").split("\\.");
		String[] b = latest.replaceAll("[^0-9.]", "").split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Missing or empty parts count as 0, so "1.2" and "1.2.0" compare equal, and the first
			// differing part decides the result.
			int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	public void notUpdateDialog() {
		// Same layout and single-button setup as remindDialog, but OK only dismisses and the
		// screen stays open.
		notUpdateDialog = new AlertDialog.Builder(FitpatchSettingActivity.this, R.style.SetHeadPortraitDialog).create();
		notUpdateDialog.show();
		notUpdateDialog.getWindow().setContentView(R.layout.dialog_remind_layout);
		notUpdateDialog.setCanceledOnTouchOutside(true);
		TextView title_msg= (TextView) notUpdateDialog.getWindow().findViewById(R.id.title_msg);
		TextView content_msg= (TextView) notUpdateDialog.getWindow().findViewById(R.id.remind_content_msg);
		TextView dialog_ok_btn= (TextView) notUpdateDialog.getWindow().findViewById(R.id.dialog_ok_btn);
		LinearLayout confirm_cancel_button_layout = (LinearLayout) notUpdateDialog.getWindow().findViewById(R.id.confirm_cancel_button_layout);
		View line=notUpdateDialog.getWindow().findViewById(R.id.line);
		title_msg.setVisibility(View.GONE);
		confirm_cancel_button_layout.setVisibility(View.GONE);
		dialog_ok_btn.setVisibility(View.VISIBLE);
		line.setVisibility(View.GONE);
		content_msg.setText(R.string.is_new_version);
		TextView dialog_confirm_btn = (TextView) notUpdateDialog.getWindow().findViewById(R.id.dialog_confirm_btn);
		dialog_ok_btn.setText(R.string.confirm);
		notUpdateDialog.getWindow().findViewById(R.id.dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				notUpdateDialog.dismiss();
			}
		});
	}

	/**
	 * Kept as fields because mHandler switches this dialog's views into progress mode while the
	 * download runs.
	 */
	TextView updateMsg,title;
	LinearLayout commonLayout,updateLayout,btnLayout;
	ProgressBar progressBar;
	TextView progressNumber,cancel,confirmBtn;
	View spiltLine;
	@SuppressLint("SetTextI18n")
	public void updateFirmware() {

		// Shows the update part of the shared layout, with progress hidden until the first
		// download message arrives.
		updateDialog = new AlertDialog.Builder(FitpatchSettingActivity.this, R.style.SetHeadPortraitDialog).create();
		updateDialog.show();
		updateDialog.getWindow().setContentView(R.layout.dialog_remind_layout);
		commonLayout = (LinearLayout) updateDialog.getWindow().findViewById(R.id.common_dialog_layout);
		updateLayout = (LinearLayout) updateDialog.getWindow().findViewById(R.id.update_app_dialog_layout);
		title = (TextView) updateDialog.getWindow().findViewById(R.id.update_title_msg);
		updateMsg = (TextView) updateDialog.getWindow().findViewById(R.id.update_msg);

		cancel = (TextView) updateDialog.getWindow().findViewById(R.id.update_cancel_btn);
		confirmBtn = (TextView) updateDialog.getWindow().findViewById(R.id.update_confirm_btn);
		btnLayout = (LinearLayout) updateDialog.getWindow().findViewById(R.id.btn_layout);
		progressBar = (ProgressBar) updateDialog.getWindow().findViewById(R.id.progress_bar);
		progressNumber = (TextView) updateDialog.getWindow().findViewById(R.id.progress_number);
		spiltLine = updateDialog.getWindow().findViewById(R.id.spilt_line);

		progressNumber.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		commonLayout.setVisibility(View.GONE);
		updateLayout.setVisibility(View.VISIBLE);
		title.setText(getResources().getText(R.string.update_version));
		updateMsg.setText(R.string.sure_new_version);
		cancel.setText(R.string.no_update_app);
		confirmBtn.setText(R.string.update_app);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateDialog.dismiss();
			}
		});

		// Confirm does not dismiss the dialog; it stays open so the Handler can show progress in
		// it.
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				downloadFirmware();
			}
		});
	}

	/**
	 * Created during activity construction on the main thread, so messages sent from the OkHttp
	 * thread are handled on the main looper, where views may be touched.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int progress = msg.arg1;
				btnLayout.setVisibility(View.GONE);
				spiltLine.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				progressNumber.setVisibility(View.VISIBLE);
				progressNumber.setText(progress+"%");
				System.out.println("progress msg ==="+progress);
				progressBar.setProgress(progress);
				title.setText(R.string.downloading);
				updateMsg.setText(R.string.wait);

				// The flash starts only after a progress of exactly 100, using the model, address
				// and version held at that moment.
				if (progress == 100) {
					updateDialog.dismiss();
					fireware_up_info.setVisibility(View.VISIBLE);
					checkNew.setVisibility(View.GONE);

					//准备更新
					fitPatchService.upgradeFirmware(FitpatchSettingActivity.this,fireware_up_info, fitpatchModelNew, deviceMac, version);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	OkHttpClient mOkHttpClient = new OkHttpClient();
	private void downloadFirmware() {
		// Uses the path stored by getFirmwareVersionInfo, so a check must succeed before a
		// download can find its file.
		String url = BasicService.FILE_URL + PrefsHelper.getFirmwarePath(this);
		Request request = new Request.Builder().url(url).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A transport failure is only logged; the dialog keeps its buttons and no toast is
				// shown.
				Log.d("h_bl", "onFailure");
			}
			@Override
			public void onResponse(Call call, Response response) {
				InputStream is = null;
				byte[] buf = new byte[2048];
				int len = 0;
				FileOutputStream fos = null;
				// Kept in the app's own files, where no other app can replace the image before it is flashed.
				String savePath = getFilesDir() + "/ObviFen";
				try {
					// A non-2xx reply is turned into an exception so that it takes the same error
					// path as a failed read.
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					is = response.body().byteStream();
					long total = response.body().contentLength();
					new File(savePath).mkdirs();
					File file = new File(savePath, "FitPatchUpdata.hex");
					fos = new FileOutputStream(file);
					long sum = 0;
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						sum += len;
						// An unknown length (-1) counts as 0 until the end, which is sent as 100 below.
						int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
						Log.d("h_bl", "progress=" + progress);
						System.out.println("progress===" + progress);
						Message message = mHandler.obtainMessage();
						message.what = 1;
						message.arg1 = progress;
						mHandler.sendMessage(message);
					}
					fos.flush();
					// With a known length the last chunk already sent 100, so the extra 100 is
					// sent only when the length was unknown.
					if (total <= 0) {
						mHandler.sendMessage(mHandler.obtainMessage(1, 100, 0));
					}
					Log.d("h_bl", "文件下载成功");
				} catch (Exception e) {
					Log.d("h_bl", "文件下载失败");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.showToast(FitpatchSettingActivity.this, getString(R.string.updata_file_fail));
							updateDialog.dismiss();
						}
					});

				} finally {
					// Each stream is closed separately, and close errors are ignored, so a failure
					// on one does not stop the other from closing.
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

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the bind in onResume, so each bind has a matching unbind.
		unbindService(conn);
		MobclickAgent.onPause(this);
	}
}
