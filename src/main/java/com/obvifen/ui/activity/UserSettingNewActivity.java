package com.obvifen.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.model.ImageResultModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient.Response2;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.AlarmAdapter;
import com.obvifen.ui.dialog.BirthDayPoPuWindow;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.StorageUtils;
import com.obvifen.utils.ToastUtils;
import com.lljjcoder.citypickerview.widget.CityPicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

/**
 * Extends BaseActivity, which supplies requestPermission and the permissionSuccess callback that
 * this class overrides to open the head-photo chooser.
 */
public class UserSettingNewActivity extends BaseActivity {
    private final String TAG = UserSettingNewActivity.class.getSimpleName();

    /**
     * Tab headers; a click on one restyles all three and replaces the container's content with
     * that tab's freshly inflated layout.
     */
    private TextView tv_user_info, tv_user_warning, tv_user_report;
    /**
     * Holds exactly one tab layout at a time, because every tab setter calls removeAllViews before
     * adding its own; it is hidden whenever a load fails.
     */
    private LinearLayout container = null;
    private ImageView backBtn;
    private TextView finishBtn;
    /**
     * Shown in place of the container after a failed load; on the profile tab, finish_btn checks
     * its visibility to refuse saving data that never arrived.
     */
    private LinearLayout loadFailLayout;
    private TextView retry;
    /**
     * 1 用户信息
     * 2 心电预警
     * 3 报告打开关闭
     **/
    private int isUpdateUserInfo = 1;

    /**
     * Request codes for child activities; each one is matched by a case in onActivityResult, so
     * the values must stay distinct from each other and from RESULT, GALLERY and CAMERA.
     */
    private static final int RESULT_PHONE = 10;
    private static final int RESULT_NAME = 11;
    private static final int RESULT_SEX = 12;
    private static final int RESULT_WEIGHT = 13;
    private static final int RESULT_ISQBQ = 14;
    private static final int RESULT_HEIGHT = 15;
    private static final int RESULT_DETAILS_ADDRESS = 16;
    private static final int RESULT_HISTORY = 17;
    private static final int RESULT_ADRESS = 18;
    private static final int RESULT_CONTRACT = 19;
    private static final int RESULT_AGENCYCODE = 20;
    private static final int HEART_RATE_MAX = 21;
    private static final int HEART_RATE_MIN = 22;
    private static final int RESULT_USER_MANAGER = 23;
    /**
     * Replaced on every tab switch, so the view fields found inside them always point into the
     * latest inflation of that tab.
     */
    View inflaterUserInfo;
    View inflaterAlarm;
    View inflaterReport;

    //报告开关
    private boolean report_show;


    private LinearLayout ll_up_head, ll_up_name, ll_up_sex, ll_up_birth, ll_up_isqiboqi, ll_up_height, ll_up_weight, ll_up_history, ll_up_adress,
            ll_up_contacts, ll_up_phone, ll_up_details_adress, agencycode_layout;
    LinearLayout addUserBtn;
    private ImageView headIcon, iv_show_head;
    private ImageView iv_switch_realtime, iv_switch_base, iv_switch_all;
    private TextView tv_up_name, tv_up_sex, tv_up_birth, tv_up_isqiboqi, tv_up_height, tv_up_weight, tv_up_history, tv_up_adress, tv_up_contacts, tv_up_phone, tv_up_details_address;
    private TextView agency_code;

    /**
     * Values from the last server load or editor result; updateUserInfo sends new_contacts_name
     * and new_contacts_phone as they stand, not the contacts text view.
     */
    private String name = "", new_contacts_name = "", new_contacts_phone = "";
    private String birthday = "", isqboq = "", history = "";
    /**
     * Zero means no value: setUserInfoToView shows empty text for 0 and keeps the previous value
     * when the server sends null.
     */
    private int height;
    private int weight;
    /**
     * Set from the phone editor result, together with verifyCode; both are copied into the model
     * on every profile save.
     */
    private String phone = "";
    private String verifyCode = "";
    private String sex = "";
    private String province = "";
    private String city = "";
    /**
     * An empty value is sent as "0" by updateUserInfo, and a loaded "0" is turned back into empty
     * text, so the two forms round-trip.
     */
    private String agencycode = "";//代理人代码

    /**
     * image is the path from the last server load; updateUserInfo sends imagePath instead whenever
     * an upload in this screen has set it.
     */
    String image;
    String imagePath;//上传后的图片路径
    /**
     * Set from the pacemaker editor result and shown as is; updateUserInfo later compares the
     * shown text with "是".
     */
    String isPaceMaker;//是否有起搏器

    /**
     * 心电预警设置
     **/
    String heartRateLimitMax = "110";// 最大值
    /**
     * Both limits are kept as strings and parsed with Integer.valueOf only when alarm settings are
     * saved; a "0" from the server is replaced by the defaults in initAlarmSettingView.
     */
    String heartRateLimitMin = "60";//最小值
    /**
     * One flag per alarm type; indices 0 to 22 map to AlarmSettingModel fields in the same order
     * in getAlarmSetting and setAlarmSettingInfo, and the array is also handed to AlarmAdapter.
     */
    final boolean[] isOff = new boolean[28];

    /**
     * 头像裁剪
     **/
    private Uri imageCropUri = null;
    /**
     * The cropper writes its result here through imageCropUri, and the RESULT case in
     * onActivityResult decodes the bitmap from this same path.
     */
    String headCropPath = Environment.getExternalStorageDirectory()
            + "/ObviFen/head/head_crop.jpg";
    /**
     * The camera writes the full photo here; the CAMERA case reads it back from this path rather
     * than from the result intent.
     */
    String cameraPath = Environment.getExternalStorageDirectory()
            + "/ObviFen/head/head_camera.jpg";
    private File tempFile;
    private Uri imageUri;
    /**
     * Public, static and not final, so a change here applies to every later crop request from any
     * instance.
     */
    public static int output_X = 200;//裁剪大小
    public static int output_Y = 200;
    public int result;
    /**
     * Request codes for the crop, gallery and camera steps of the head-photo flow, handled in
     * onActivityResult.
     */
    public static final int RESULT = 160;
    public static final int GALLERY = 161;
    public static final int CAMERA = 162;

    /**
     * 设置出生日期
     */
    private BirthDayPoPuWindow menuBirthWindow;
    /**
     * Handles the two buttons of the birthday popup created in createBirthDialog.
     */
    private View.OnClickListener itemsBirthOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            // Dismissing first means the popup's dismiss listener restores full window alpha
            // whichever button was pressed.
            menuBirthWindow.dismiss();//销毁弹出框
            switch (v.getId()) {
                case R.id.txt_sure:
                    // The chosen date only goes into the text view; updateUserInfo reads the text
                    // view, and the birthday field keeps its loaded value as the next popup's
                    // starting date.
                    String s = menuBirthWindow.getBirthDay();
                    Log.e("///////", "生日 " + s);
                    tv_up_birth.setText(s);
                    menuBirthWindow.dismiss();
                    break;
                case R.id.txt_back:
                    menuBirthWindow.dismiss();

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_setting_layout);

        init();

        setUserInfo();

        userInfoSetting = new UserInfoSetting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts and pauses the MobclickAgent session in step with the activity lifecycle.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Binds the activity-level views, attaches one MyOnclick listener per header or button, and
     * styles the profile tab as selected.
     */
    private void init() {
        //是否展示报告
        report_show = PrefsHelper.isReportShow(this);
        container = (LinearLayout) findViewById(R.id.containerBody);
        tv_user_info = (TextView) findViewById(R.id.tv_user_info);
        tv_user_warning = (TextView) findViewById(R.id.tv_user_warning);
        tv_user_report = (TextView) findViewById(R.id.tv_user_report);
        backBtn = (ImageView) findViewById(R.id.back_btn);
        finishBtn = (TextView) findViewById(R.id.finish_btn);
        loadFailLayout = (LinearLayout) findViewById(R.id.load_fail_layout);
        retry = (TextView) findViewById(R.id.retry);

        tv_user_warning.setOnClickListener(new MyOnclick());
        tv_user_info.setOnClickListener(new MyOnclick());
        tv_user_report.setOnClickListener(new MyOnclick());
        backBtn.setOnClickListener(new MyOnclick());
        finishBtn.setOnClickListener(new MyOnclick());

        // The initial styling matches the profile tab because onCreate calls setUserInfo right
        // after init.
        tv_user_warning.setBackgroundResource(0);
        tv_user_report.setBackgroundResource(0);
        tv_user_info.setBackgroundResource(R.drawable.usersetting_border_l);
        tv_user_info.setTextColor(Color.WHITE);
        tv_user_warning.setTextColor(Color.DKGRAY);
        tv_user_report.setTextColor(Color.DKGRAY);
    }

    /**
     * Builds a UserModel from the current text views and fields and sends it; the userId extra
     * decides which update call is used, and the callbacks close the screen.
     */
    private void updateUserInfo() {

        // The launching intent is read again here; its userId extra chooses between updating that
        // user and updating the current one.
        Intent intent = getIntent();
        UserService service = new UserService(this);
        final UserModel userModel = new UserModel();
        // imagePath is non-null only after a successful upload in this screen; otherwise the path
        // from the last load is sent back unchanged.
        if (imagePath == null) {
            userModel.imagepath = image;
        } else {
            userModel.imagepath = imagePath;
        }
        String firstname = "";
        String lastname = "";
        // The first character becomes firstname and the rest lastname, e.g. "ABC" gives "A" and
        // "BC"; finish_btn only calls this with a non-empty name, so substring(0, 1) has a
        // character to take.
        String username = tv_up_name.getText().toString();
        firstname = username.substring(0, 1);
        lastname = username.substring(1);
        userModel.firstname = firstname;
        userModel.lastname = lastname;

        // Only the exact text "男" gives gender 1; any other text, including empty, gives 2.
        if (tv_up_sex.getText().toString().equals("男")) {
            userModel.gender = 1;
        } else {
            userModel.gender = 2;
        }
        userModel.dateofbirth = tv_up_birth.getText().toString();
        // Only the exact text "是" sets the pacemaker flag; any other text clears it.
        if (tv_up_isqiboqi.getText().toString().equals("是")) {
            userModel.ispacemaker = true;
        } else {
            userModel.ispacemaker = false;
        }
        // The last two characters are taken to be the unit: "175cm" becomes "175" before parsing,
        // so the text must be digits followed by a two-character unit, as setUserInfoToView and
        // onActivityResult write it.
        String heightStr = tv_up_height.getText().toString();
        if (!TextUtils.isEmpty(heightStr)) {
            heightStr = heightStr.substring(0, heightStr.length() - 2);
            userModel.height = Integer.valueOf(heightStr);
        }
        String weightStr = tv_up_weight.getText().toString();
        if (!TextUtils.isEmpty(weightStr)) {
            weightStr = weightStr.substring(0, weightStr.length() - 2);
            userModel.weight = Integer.valueOf(weightStr);
        }
        // allergy is left unset on the model when it is null or empty; the field, not the text
        // view, is the source here.
        if (!TextUtils.isEmpty(allergy)) {
            userModel.allergy = allergy;
        }
        String adress = tv_up_adress.getText().toString();
        if (!TextUtils.isEmpty(adress)) {
            // The address text holds parts separated by two spaces. Picker output "P  C  D" splits
            // into 3 parts, and city becomes C+D joined with no separator. Text loaded from the
            // server is "province  city", which splits into 2 parts and keeps city as is (an empty
            // city is kept as an empty part). Every writer of tv_up_adress must keep the two-space
            // separator, or this split reads the wrong parts.
            String adressStr[] = adress.split("  ", -1);
            userModel.province = adressStr[0];
            if (adressStr.length == 3) {
                userModel.city = adressStr[1] + adressStr[2];
            } else {
                userModel.city = adressStr[1];
            }
        }

        // An empty detail address leaves model.address unset.
        String address = tv_up_details_address.getText().toString();
        if (!TextUtils.isEmpty(address)) {
            userModel.address = address;
        }
        // The contacts fields are copied as they stand, even when empty.
        userModel.emergencycontacts = new_contacts_name;
        userModel.emergencycontactsphone = new_contacts_phone;
        userModel.phone = phone;
        userModel.verifyCode = verifyCode;
        // An empty agent code is sent as "0"; setUserInfoToView maps "0" back to empty, so a user
        // without a code stays without one after save and reload.
        if (agencycode.isEmpty() && agencycode.equals("")) {
            userModel.agentCode = "0";
        } else {
            userModel.agentCode = agencycode;
        }

        // The two branches differ in the update call and in failure handling: this one closes the
        // screen on both outcomes.
        if (intent.getStringExtra("userId") != null) {
            service.updateUserInfo(intent.getStringExtra("userId"), userModel,
                    new ResultCallback<Response2>() {
                        @Override
                        public void onSuccess(Response2 data) {
                            Log.d(TAG, "修改用户信息成功");
                            // The stored agent code is updated only after the server accepts the
                            // change.
                            PrefsHelper.setAgentCode(UserSettingNewActivity.this, userModel.agentCode);
                            // RESULT_OK is set only when the caller passed the extra "userManager"
                            // with that same value, which tells the caller to reload.
                            String result = getIntent().getStringExtra("userManager");
                            if ("userManager".equals(result)) {
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                            }
                            finish();
                        }

                        @Override
                        public void onFailure(String error, Throwable e) {
                            Log.d(TAG, "throwable=======" + error);
                            // Only failures whose message contains "Network" show a toast here;
                            // the screen closes in either case.
                            if (error.contains("Network")) {
                                ToastUtils.showToast(UserSettingNewActivity.this, getString(R.string.neterror_updata_userinfo_fail));
                            }
                            Log.d(TAG, "修改用户信息失败");
                            finish();
                        }
                    });
        } else {
            // Without a userId, success closes the screen but failure leaves it open, so the user
            // can retry.
            service.updateUserInfo(userModel,
                    new ResultCallback<Response2>() {
                        @Override
                        public void onSuccess(Response2 data) {
                            Log.d(TAG, "修改用户信息成功");
                            PrefsHelper.setAgentCode(UserSettingNewActivity.this, userModel.agentCode);
                            finish();
                        }

                        @Override
                        public void onFailure(String error, Throwable e) {
                            Log.d(TAG, "throwable=======" + error);
                            if (error.contains("Network")) {
                                ToastUtils.showToast(UserSettingNewActivity.this, getString(R.string.neterror_updata_userinfo_fail));
                            } else {
                                // Failures that are not network errors are passed to
                                // ErrorService.updateUserError for handling.
                                new ErrorService(UserSettingNewActivity.this).updateUserError(error);
                            }
                        }
                    });
        }
    }

    /**
     * Copies isOff and the two limits into a model and sends it; finish_btn calls this only after
     * the alarm list has an adapter, meaning the settings were loaded.
     */
    private void setAlarmSettingInfo() {
        AlarmSettingService service = new AlarmSettingService(this);
        AlarmSettingModel model = new AlarmSettingModel();
        // This index order must mirror getAlarmSetting, or flags are saved under the wrong alarm
        // type.
        model.asys = isOff[0];
        model.vfvta = isOff[1];
        model.tac = isOff[2];
        model.brd = isOff[3];
        model.vta = isOff[4];
        model.vbrd = isOff[5];
        model.nsvt = isOff[6];
        model.vrt = isOff[7];
        model.run = isOff[8];
        model.cpt = isOff[9];
        model.mti = isOff[10];
        model.bgm = isOff[11];
        model.tgm = isOff[12];
        model.vpb = isOff[13];
        model.ireg = isOff[14];
        model.af = isOff[15];
        model.pas = isOff[16];
        model.mis = isOff[17];
        model.pns = isOff[18];
        model.pnp = isOff[19];
        model.pnc = isOff[20];
        model.stealert = isOff[21];
        model.stdalert = isOff[22];

		/*特殊类型：Etac、Ebrd、StVta、StVcpt、StVbgm、StVtgm、StVpb、Pvcs、Potront）默认为false。*/
        model.etac = false;
        model.ebrd = false;
        model.svta = false;
        model.svcpt = false;
        model.svbgm = false;
        model.svtgm = false;
        model.svpb = false;
        model.pvcs = false;
        model.potront = false;
        // Both limits must be numeric strings here; a server "0" has already been replaced by 110
        // or 60 in initAlarmSettingView.
        model.heartratelimitmax = Integer.valueOf(heartRateLimitMax);
        model.heartratelimitmin = Integer.valueOf(heartRateLimitMin);
        // Both callbacks close the screen; finish_btn also calls finish right after starting this
        // request.
        service.updateAlarmSetting(model, new ResultCallback<Response2>() {
            @Override
            public void onSuccess(Response2 data) {
                Log.d(TAG, "设置心电预警成功");
                finish();
            }

            @Override
            public void onFailure(String error, Throwable e) {
                Log.d(TAG, "设置心电预警失败");
                if (error.contains("Network")) {
                    ToastUtils.showToast(UserSettingNewActivity.this, getString(R.string.neterror_updata_warninfo_fail));
                }
                finish();
            }
        });
    }

    @Override
    public void permissionSuccess(int code) {
        super.permissionSuccess(code);
        if (code == 3) {
            setHeadPortrait();
        }
    }

    /**
     * Re-inflates the profile layout, rebinds every profile view field to the new inflation, and
     * reloads from the server, so returning to this tab replaces unsaved text edits with server
     * data.
     */
    private void setUserInfo() {
        //用户信息
        isUpdateUserInfo = 1;
        container.removeAllViews();
        inflaterUserInfo = LayoutInflater.from(UserSettingNewActivity.this).inflate(R.layout.activity_add_user, null);
        container.addView(inflaterUserInfo);

        RelativeLayout topBar = (RelativeLayout) inflaterUserInfo.findViewById(R.id.top_bar);
        addUserBtn = (LinearLayout) inflaterUserInfo.findViewById(R.id.add_user_btn);
        // The layout's own top bar is hidden; the activity's back and finish buttons act for this
        // tab.
        topBar.setVisibility(View.GONE);
        addUserBtn.setOnClickListener(new UserInfoClick());
        initUserInfoView();
        loadUser();
    }

    /**
     * The alarm list gets its adapter only when getAlarmSetting succeeds, which finish_btn relies
     * on to tell whether settings were loaded.
     */
    private void setUserAlarm() {
        //心电预警
        isUpdateUserInfo = 2;
        container.removeAllViews();
        inflaterAlarm = LayoutInflater.from(UserSettingNewActivity.this).inflate(R.layout.alarm_setting_layout, null);
        container.addView(inflaterAlarm);
        getAlarmSetting();
    }

    /**
     * Needs no network call; the switch shows the in-memory report_show value.
     */
    private void setReportSetting() {
        //报告设置
        isUpdateUserInfo = 3;
        container.removeAllViews();
        inflaterReport = LayoutInflater.from(UserSettingNewActivity.this).inflate(R.layout.layout_report_on_off, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Only this tab is added with MATCH_PARENT layout params; the other two use addView's
        // defaults.
        container.addView(inflaterReport, params);
        initReportSettingView();
    }

    private void initReportSettingView() {
        LinearLayout ll_reportshow = (LinearLayout) inflaterReport.findViewById(R.id.ll_reportshow);
        iv_switch_realtime = (ImageView) inflaterReport.findViewById(R.id.iv_switch_realtime);
        iv_switch_base = (ImageView) inflaterReport.findViewById(R.id.iv_switch_base);
        iv_switch_all = (ImageView) inflaterReport.findViewById(R.id.iv_switch_all);

        // The image reflects report_show in memory, which may already differ from the stored
        // preference if it was toggled earlier without saving.
        if (report_show) {
            iv_switch_all.setImageResource(R.drawable.btn_h_open);
        } else {
            iv_switch_all.setImageResource(R.drawable.btn_close);
        }
        iv_switch_all.setOnClickListener(new ReportOnClickListener());
    }

    /**
     * Flips report_show and its image together; nothing is persisted until finish_btn is pressed
     * on this tab.
     */
    class ReportOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_switch_all:
                    if (report_show) {
                        iv_switch_all.setImageResource(R.drawable.btn_close);
                        report_show = false;
                    } else {
                        iv_switch_all.setImageResource(R.drawable.btn_h_open);
                        report_show = true;
                    }
                    break;

            }
        }
    }

    /**
     * Applies default limits and shows the alarm list; called only from getAlarmSetting's success
     * path, after isOff and the limits are filled.
     */
    private void initAlarmSettingView() {
        // A server value of 0 means no limit was set, so e.g. 0 and 0 become 110 and 60 before the
        // editor can show them.
        if ("0".equals(heartRateLimitMax)) {
            heartRateLimitMax = "110";
        }
        if ("0".equals(heartRateLimitMin)) {
            heartRateLimitMin = "60";
        }
        ListView listView = (ListView) inflaterAlarm.findViewById(R.id.alarm_list);
        // The adapter receives isOff, the same array that setAlarmSettingInfo reads when saving.
        AlarmAdapter adapter = new AlarmAdapter(UserSettingNewActivity.this, isOff);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions 2 and 3 correspond to isOff[2] and isOff[3]; their limit editor opens
                // only while that flag is true, and both current limits are passed along.
                if (position == 2) {
                    if (isOff[2]) {
                        Intent intent = new Intent(UserSettingNewActivity.this, HeartRateLimitMaxActivity.class);
                        // The extra whose key equals its value tells the editor which limit is
                        // being edited; the result comes back under the same key in
                        // onActivityResult.
                        intent.putExtra("HeartRateLimitMax", "HeartRateLimitMax");
                        intent.putExtra("maxValue", heartRateLimitMax);
                        intent.putExtra("minValue", heartRateLimitMin);
                        startActivityForResult(intent, HEART_RATE_MAX);
                    }
                }
                if (position == 3) {
                    if (isOff[3]) {
                        Intent intent = new Intent(UserSettingNewActivity.this, HeartRateLimitMaxActivity.class);
                        intent.putExtra("HeartRateLimitMin", "HeartRateLimitMin");
                        intent.putExtra("minValue", heartRateLimitMin);
                        intent.putExtra("maxValue", heartRateLimitMax);
                        startActivityForResult(intent, HEART_RATE_MIN);
                    }
                }
            }
        });
    }

    /**
     * Binds the profile views from the latest inflation and gives each row a listener; it must run
     * after the layout is inflated and before loadUser fills the views.
     */
    private void initUserInfoView() {
        tv_up_name = (TextView) inflaterUserInfo.findViewById(R.id.add_name);
        tv_up_sex = (TextView) inflaterUserInfo.findViewById(R.id.add_sex);
        tv_up_birth = (TextView) inflaterUserInfo.findViewById(R.id.add_birth);
        tv_up_isqiboqi = (TextView) inflaterUserInfo.findViewById(R.id.add_ispacemaker);
        tv_up_height = (TextView) inflaterUserInfo.findViewById(R.id.add_height);
        tv_up_weight = (TextView) inflaterUserInfo.findViewById(R.id.add_weight);
        tv_up_history = (TextView) inflaterUserInfo.findViewById(R.id.add_allergy);
        tv_up_adress = (TextView) inflaterUserInfo.findViewById(R.id.add_adress);
        tv_up_details_address = (TextView) inflaterUserInfo.findViewById(R.id.details_adress);
        tv_up_contacts = (TextView) inflaterUserInfo.findViewById(R.id.add_contacts);
        tv_up_phone = (TextView) inflaterUserInfo.findViewById(R.id.add_phone);
        agency_code = (TextView) inflaterUserInfo.findViewById(R.id.agency_code);

        ll_up_head = (LinearLayout) inflaterUserInfo.findViewById(R.id.head_layout);
        ll_up_name = (LinearLayout) inflaterUserInfo.findViewById(R.id.name_layout);
        ll_up_sex = (LinearLayout) inflaterUserInfo.findViewById(R.id.sex_layout);
        ll_up_birth = (LinearLayout) inflaterUserInfo.findViewById(R.id.birth_layout);
        ll_up_isqiboqi = (LinearLayout) inflaterUserInfo.findViewById(R.id.ispacemaker_layout);
        ll_up_height = (LinearLayout) inflaterUserInfo.findViewById(R.id.height_layout);
        ll_up_weight = (LinearLayout) inflaterUserInfo.findViewById(R.id.weight_layout);
        ll_up_history = (LinearLayout) inflaterUserInfo.findViewById(R.id.allergy_layout);
        ll_up_adress = (LinearLayout) inflaterUserInfo.findViewById(R.id.adress_layout);
        ll_up_details_adress = (LinearLayout) inflaterUserInfo.findViewById(R.id.details_adress_layout);
        ll_up_contacts = (LinearLayout) inflaterUserInfo.findViewById(R.id.contacts_layout);
        ll_up_phone = (LinearLayout) inflaterUserInfo.findViewById(R.id.phone_layout);
        agencycode_layout = (LinearLayout) inflaterUserInfo.findViewById(R.id.agencycode_layout);

        // headIcon is the view that setUserInfoToView and updatePhoto load the head image into.
        headIcon = (ImageView) inflaterUserInfo.findViewById(R.id.iv_show_head);

        ll_up_head.setOnClickListener(new UserInfoClick());
        ll_up_name.setOnClickListener(new UserInfoClick());
        ll_up_sex.setOnClickListener(new UserInfoClick());
        ll_up_birth.setOnClickListener(new UserInfoClick());
        ll_up_isqiboqi.setOnClickListener(new UserInfoClick());
        ll_up_height.setOnClickListener(new UserInfoClick());
        ll_up_weight.setOnClickListener(new UserInfoClick());
        ll_up_history.setOnClickListener(new UserInfoClick());
        ll_up_adress.setOnClickListener(new UserInfoClick());
        ll_up_details_adress.setOnClickListener(new UserInfoClick());
        ll_up_contacts.setOnClickListener(new UserInfoClick());
        ll_up_phone.setOnClickListener(new UserInfoClick());
        agencycode_layout.setOnClickListener(new UserInfoClick());
    }

    /**
     * Opens the birthday popup at the bottom of the screen, starting from the loaded birthday, and
     * dims the window while it is open.
     */
    private void createBirthDialog() {
        menuBirthWindow = new BirthDayPoPuWindow(this, itemsBirthOnClick,
                birthday);
        //显示窗口
        menuBirthWindow.showAtLocation((View) this.findViewById(R.id.ll_main),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Alpha 0.7 dims the whole window; the dismiss listener below puts it back to 1 however
        // the popup closes.
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        menuBirthWindow
                .setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow()
                                .getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String result;
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result skips every case, including camera, gallery and crop, so a
        // cancelled crop leaves the current head image in place.
        if (resultCode == RESULT_CANCELED) {
            Log.d(TAG, "RESULT_CANCELED==========");
        } else {
            switch (requestCode) {
                case RESULT_NAME:

                    if (resultCode == RESULT_OK) {
                        result = data.getStringExtra("new_name");
                        tv_up_name.setText(result);
                    }
                    break;
                case RESULT_SEX:
                    if (resultCode == RESULT_OK) {
                        result = data.getStringExtra("new_sex");
                        // The sex editor returns a literal value that is mapped to a string
                        // resource; any other value leaves the text unchanged.
                        if (result.equals("男")) {
                            tv_up_sex.setText(R.string.male);
                        } else if (result.equals("女")) {
                            tv_up_sex.setText(R.string.female);
                        }
                    }
                    break;
                case RESULT_PHONE:
                    if (resultCode == RESULT_OK) {
                        result = data.getStringExtra("phone");
                        // verifyCode is kept with the new phone so updateUserInfo can send them
                        // together.
                        verifyCode = data.getStringExtra("verifyCode");
                        phone = result;
                        tv_up_phone.setText(phone);
                    }
                    break;
                case RESULT_HEIGHT:
                    if (resultCode == RESULT_OK) {
                        result = data.getStringExtra("height");

                        // Removes one leading zero: "0175" becomes "175", "0065" becomes "065",
                        // and "0" stays "0" because the length check needs two characters.
                        if (result.length() > 1 && "0".equals(result.substring(0, 1))) {
                            result = result.substring(1, result.length());
                        }
                        // The "cm" suffix is the two-character unit that updateUserInfo and
                        // height_layout strip off again.
                        tv_up_height.setText(result + "cm");
                    }
                    break;
                case RESULT_WEIGHT:
                    if (resultCode == RESULT_OK) {
                        result = data.getStringExtra("weight");

                        if (result.length() > 1 && "0".equals(result.substring(0, 1))) {
                            result = result.substring(1, result.length());
                        }
                        tv_up_weight.setText(result + "kg");
                    }
                    break;
                case RESULT_HISTORY:
                    if (resultCode == RESULT_OK) {
                        // Entries are joined with a full-width comma and the last character is
                        // dropped, e.g. ["a", "b"] gives "a，b，" and then "a，b".
                        ArrayList<String> selectList = data.getStringArrayListExtra("allergys");
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < selectList.size(); i++) {
                            stringBuilder.append(selectList.get(i).toString() + "，");
                        }
                        // The allergy field is what updateUserInfo sends, so it has to be updated
                        // along with the text view.
                        allergy = stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
                        tv_up_history.setText(allergy);
                    }
                    break;
                case RESULT_DETAILS_ADDRESS:
                    if (resultCode == RESULT_OK) {
                        result = data.getStringExtra("detailsAddress");
                        tv_up_details_address.setText(result);
                    }
                    break;
                case RESULT_CONTRACT:
                    if (resultCode == RESULT_OK) {
                        // Only the name is shown, but both values are kept for the save and for
                        // reopening the contacts editor.
                        new_contacts_name = data.getStringExtra("new_contacts_name");
                        new_contacts_phone = data.getStringExtra("new_contacts_phone");
                        tv_up_contacts.setText(new_contacts_name);
                    }
                    break;
                case RESULT_AGENCYCODE:
                    if (resultCode == RESULT_OK) {
                        // An empty code from the editor is shown as empty and later sent as "0" by
                        // updateUserInfo.
                        agencycode = data.getStringExtra("agencycode");
                        agency_code.setText(agencycode);
                    }
                    break;
                case RESULT_ISQBQ:
                    if (resultCode == RESULT_OK) {
                        isPaceMaker = data.getStringExtra("saveIsPaceMaker");
                        tv_up_isqiboqi.setText(isPaceMaker);
                    }
                    break;
                case RESULT_USER_MANAGER:
                    if (resultCode == RESULT_OK) {
                        // The user manager screen reported a change, so the profile is fetched and
                        // redrawn.
                        loadUser();
                    }
                    break;
                case HEART_RATE_MAX:
                    if (resultCode == RESULT_OK) {
                        // The new limit is stored but not applied anywhere until
                        // setAlarmSettingInfo runs on save.
                        heartRateLimitMax = data.getStringExtra("HeartRateLimitMax");
                        Log.d("Max=======", heartRateLimitMax);
                    }
                    break;
                case HEART_RATE_MIN:
                    if (resultCode == RESULT_OK) {
                        heartRateLimitMin = data.getStringExtra("HeartRateLimitMin");
                        Log.d("Min=========", heartRateLimitMin);
                    }
                    break;
                case CAMERA:
                    // The camera wrote its photo to cameraPath, so a content URI for that file is
                    // handed to the cropper; cropRawPhoto adds the read and write grants.
                    cropRawPhoto(FileProvider.getUriForFile(getApplicationContext(), "com.obvifen.fileprovider", new File(cameraPath)));
                    break;
                case GALLERY:
                    // The gallery returns the picked image's URI in the result intent, which
                    // becomes the crop source.
                    if (data != null) {
                        cropRawPhoto(data.getData());
                    }
                    break;
                case RESULT:
                    // The cropper wrote its output to headCropPath through imageCropUri, so the
                    // bitmap is decoded from that file and uploaded.
                    Bitmap photo = StorageUtils.decodeBitmap(headCropPath);
                    updatePhoto(photo);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取心电预警设置信息
     */
    private void getAlarmSetting() {
        // On success the container replaces the fail layout, the model's flags and limits are
        // copied in, and the list is built; on failure the fail layout offers a retry.
        AlarmSettingService service = new AlarmSettingService(this);
        service.getAlarmSetting(new ResultCallback<Response2>() {
            @Override
            public void onSuccess(Response2 data) {
                Log.d(TAG, "预警设置信息获取成功");
                container.setVisibility(View.VISIBLE);
                loadFailLayout.setVisibility(View.GONE);
                // This index order must mirror setAlarmSettingInfo, or flags are shown for the
                // wrong alarm type.
                AlarmSettingModel model = data.parseAs(AlarmSettingModel.class);
                isOff[0] = model.asys;
                isOff[1] = model.vfvta;
                isOff[2] = model.tac;
                isOff[3] = model.brd;
                isOff[4] = model.vta;
                isOff[5] = model.vbrd;
                isOff[6] = model.nsvt;
                isOff[7] = model.vrt;
                isOff[8] = model.run;
                isOff[9] = model.cpt;
                isOff[10] = model.mti;
                isOff[11] = model.bgm;
                isOff[12] = model.tgm;
                isOff[13] = model.vpb;
                isOff[14] = model.ireg;
                isOff[15] = model.af;
                isOff[16] = model.pas;
                isOff[17] = model.mis;
                isOff[18] = model.pns;
                isOff[19] = model.pnp;
                isOff[20] = model.pnc;
                isOff[21] = model.stealert;
                isOff[22] = model.stdalert;
                // The int limits become strings here; a 0 is turned into a default by
                // initAlarmSettingView.
                heartRateLimitMax = String.valueOf(model.heartratelimitmax);
                heartRateLimitMin = String.valueOf(model.heartratelimitmin);
                Log.d(TAG, "get heartRateLimitMax ====== " + heartRateLimitMax);
                Log.d(TAG, "get heartRateLimitMin ====== " + heartRateLimitMin);
                // The list gets its adapter only here, which finish_btn treats as proof the
                // settings were loaded.
                initAlarmSettingView();
            }

            @Override
            public void onFailure(String error, Throwable e) {
                loadFailLayout.setVisibility(View.VISIBLE);
                container.setVisibility(View.GONE);
                if (error.contains("Network")) {
                    retry.setText(R.string.no_network_load_fail);
                } else {
                    retry.setText(R.string.load_fail);
                }
                // The retry listener is replaced on each failure, so retry reruns whichever load
                // failed last; the orange colour shows the click before the fetch starts.
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retry.setTextColor(getResources().getColor(R.color.orange_click));
                        getAlarmSetting();
                    }
                });
                retry.setTextColor(getResources().getColor(R.color.gray_14));
                Log.d(TAG, "预警设置信息获取失败");
            }
        });
    }

    /**
     * Set by loadUser and read again by updatePhoto for its userId check.
     */
    Intent intent;

    /**
     * Fetches the user chosen by the userId extra, or the current user, and on success hands the
     * response to setUserInfoToView.
     */
    private void loadUser() {
        intent = getIntent();
        UserService service = new UserService(UserSettingNewActivity.this);

        if (intent.getStringExtra("userId") != null) {
            service.getUser(intent.getStringExtra("userId"),
                    new ResultCallback<Response2>() {
                        @Override
                        public void onSuccess(Response2 data) {
                            Log.d(TAG, "用户信息获取成功");
                            container.setVisibility(View.VISIBLE);
                            loadFailLayout.setVisibility(View.GONE);
                            setUserInfoToView(data);
                        }

                        @Override
                        public void onFailure(String error, Throwable e) {
                            loadFailLayout.setVisibility(View.VISIBLE);
                            container.setVisibility(View.GONE);
                            if (error.contains("Network")) {
                                retry.setText(R.string.no_network_load_fail);
                            } else {
                                retry.setText(R.string.load_fail);
                            }
                            retry.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    retry.setTextColor(getResources().getColor(R.color.orange_click));
                                    loadUser();
                                }
                            });
                            retry.setTextColor(getResources().getColor(R.color.gray_14));
                            Log.d(TAG, "用户信息获取失败");
                        }
                    });
        } else {
            // The add-user button is shown only when editing the current user; it opens the user
            // manager.
            addUserBtn.setVisibility(View.VISIBLE);
            service.getUser(new ResultCallback<Response2>() {
                @Override
                public void onSuccess(Response2 data) {
                    Log.d(TAG, "用户信息获取成功");
                    container.setVisibility(View.VISIBLE);
                    loadFailLayout.setVisibility(View.GONE);
                    setUserInfoToView(data);
                }

                @Override
                public void onFailure(String error, Throwable e) {
                    loadFailLayout.setVisibility(View.VISIBLE);
                    container.setVisibility(View.GONE);
                    if (error.contains("Network")) {
                        retry.setText(R.string.no_network_load_fail);
                    } else {
                        retry.setText(R.string.load_fail);
                    }
                    retry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retry.setTextColor(getResources().getColor(R.color.orange_click));
                            loadUser();
                        }
                    });
                    retry.setTextColor(getResources().getColor(R.color.gray_14));
                    Log.d(TAG, "用户信息获取失败");
                }
            });
        }
    }

    /**
     * Parses the response into fields and text views in the formats that updateUserInfo and the
     * editors parse back, then loads the head image.
     */
    private void setUserInfoToView(Response2 data) {
        UserModel model = data.parseAs(UserModel.class);
        //头像
        image = model.imagepath;
        // The server returns a relative path; the full URL is BasicService.IMAGE_URL followed by
        // that path.
        String imageUrl = BasicService.IMAGE_URL + model.imagepath;
        //姓名
        name = model.firstname + model.lastname;
        //姓别
        if (model.gender == 1) {
            sex = "男";
        } else if (model.gender == 2) {
            sex = "女";
        }
        //生日
        birthday = model.dateofbirth;
        //身高
        if (model.height != null) {
            height = model.height;
        }
        //体重
        if (model.weight != null) {
            weight = model.weight;
        }
        //过敏史
        if (!TextUtils.isEmpty(model.allergy)) {
            history = model.allergy;
            allergy = model.allergy;
        }
        //地址
        if (!TextUtils.isEmpty(model.province)) {
            province = model.province;
        }
        if (!TextUtils.isEmpty(model.city)) {
            city = model.city;
        }
        //联系人
        if (!TextUtils.isEmpty(model.emergencycontacts)) {
            new_contacts_name = model.emergencycontacts;
        }
        //联系人电话
        if (!TextUtils.isEmpty(model.emergencycontactsphone)) {
            new_contacts_phone = model.emergencycontactsphone;
        }
        //代理人
        if (TextUtils.isEmpty(model.agentCode) || model.agentCode.equals("0")) {
            agencycode = "";
        } else {
            agencycode = model.agentCode;
        }
        //手机号
        phone = model.phone;
        tv_up_name.setText(name);
        tv_up_sex.setText(sex);
        tv_up_birth.setText(birthday);
        // The text set from isqboq is replaced a few lines below by the yes or no resource taken
        // from model.ispacemaker.
        tv_up_isqiboqi.setText(isqboq);
        // Zero height shows empty text, which updateUserInfo skips instead of parsing; any other
        // value gets the "cm" suffix, e.g. 175 gives "175cm".
        if (height == 0) {
            tv_up_height.setText("");
        } else {
            tv_up_height.setText(String.valueOf(height) + "cm");
        }
        if (weight == 0) {
            tv_up_weight.setText("");
        } else {
            tv_up_weight.setText(String.valueOf(weight) + "kg");
        }
        tv_up_history.setText(history);
        if (TextUtils.isEmpty(province)) {
            tv_up_adress.setText("");
        } else {
            // Two spaces separate province and city so that updateUserInfo's split finds the
            // parts.
            tv_up_adress.setText(province + "  " + city);
        }

        tv_up_contacts.setText(new_contacts_name);
        tv_up_phone.setText(phone);

        if (model.ispacemaker) {
            tv_up_isqiboqi.setText(R.string.yes);
        } else {
            tv_up_isqiboqi.setText(R.string.no);
        }

        tv_up_details_address.setText(model.address);
        agency_code.setText(agencycode);

        ImageLoader instance = ImageLoader.getInstance();

        // With no image path the default drawable is shown directly; with one, the same drawable
        // covers loading, empty URI and failure.
        if (image != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_test_user) // resource or drawable
                    .showImageForEmptyUri(R.drawable.ic_test_user) // resource or drawable
                    .showImageOnFail(R.drawable.ic_test_user) // resource or drawable
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();

            Log.d(TAG, "imageUrl==========" + imageUrl);
            instance.displayImage(imageUrl, headIcon, options);
        } else {
            headIcon.setImageResource(R.drawable.ic_test_user);
        }
    }

    AlertDialog headPortraitDialog = null;
    /**
     * Created in onCreate; updatePhoto uses its bitmapToBytes to turn the cropped bitmap into
     * bytes for upload.
     */
    UserInfoSetting userInfoSetting;

    /**
     * Shows a bottom sheet with camera, gallery and cancel options; a new dialog is created on
     * each call.
     */
    public void setHeadPortrait() {
        headPortraitDialog = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();
        headPortraitDialog.show();
        headPortraitDialog.getWindow().setContentView(R.layout.dialog_set_head_portrait_layout);
        headPortraitDialog.getWindow().setGravity(Gravity.BOTTOM);
        Display display = headPortraitDialog.getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = headPortraitDialog.getWindow().getAttributes();
        // Setting the width to the display width makes the bottom-aligned dialog span the full
        // screen.
        params.width = display.getWidth();
        headPortraitDialog.getWindow().setAttributes(params);

        headPortraitDialog.setCanceledOnTouchOutside(true);

        headPortraitDialog.getWindow().findViewById(R.id.camera_txt).setOnClickListener(new HeadPortraitClickListener());
        headPortraitDialog.getWindow().findViewById(R.id.from_gallery_txt).setOnClickListener(new HeadPortraitClickListener());
        headPortraitDialog.getWindow().findViewById(R.id.cancel_txt).setOnClickListener(new HeadPortraitClickListener());
    }

    /**
     * Prepares the crop target files and starts the chosen source; the dialog closes in every
     * case.
     */
    class HeadPortraitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.camera_txt:
                    // The URIs are set only when external storage is mounted;
                    // choseHeadImageFromCameraCapture checks again and starts nothing when it is
                    // not.
                    if (StorageUtils.isExternalStorageMounted()) {
                        StorageUtils.createHeadDirectory();
                        File file = new File(cameraPath);
                        imageUri = Uri.fromFile(file);
                        File file2 = new File(headCropPath);
                        imageCropUri = Uri.fromFile(file2);
                    }
                    // The dialog is dismissed after the capture request, whether or not a camera
                    // activity was started.
                    choseHeadImageFromCameraCapture();
                    headPortraitDialog.dismiss();
                    break;
                case R.id.from_gallery_txt:
                    if (StorageUtils.isExternalStorageMounted()) {
                        StorageUtils.createHeadDirectory();
                        File file = new File(headCropPath);
                        imageCropUri = Uri.fromFile(file);
                    }
                    choseHeadImageFromGallery();
                    headPortraitDialog.dismiss();
                    break;
                case R.id.cancel_txt:
                    headPortraitDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Picks an image through ACTION_PICK; the GALLERY case reads the chosen URI from the result
     * intent.
     */
    private void choseHeadImageFromGallery() {
        Intent intentFromGallery = new Intent();
        intentFromGallery.setType("image/*"); // 设置文件类型
        intentFromGallery
                .setAction(Intent.ACTION_PICK);
        startActivityForResult(intentFromGallery, GALLERY);
    }

    /**
     * EXTRA_OUTPUT makes the camera write the photo to cameraPath instead of returning it in the
     * intent, which is why the CAMERA case reads that file.
     */
    private void choseHeadImageFromCameraCapture() {
        if (StorageUtils.isExternalStorageMounted()) {
            StorageUtils.createHeadDirectory();
            Intent intentFromCapture = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                    getUriForFile(UserSettingNewActivity.this, new File(cameraPath)));
            startActivityForResult(intentFromCapture, CAMERA);
        }
    }

    /**
     * Returns a URI another app may receive for the file; a null context or file throws
     * NullPointerException.
     */
    private static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.obvifen.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Starts the system crop activity for a square crop of output_X by output_Y pixels, 200 by 200
     * by default, written to imageCropUri.
     */
    public void cropRawPhoto(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");

        // The grants let the cropper read a content URI source and write its output.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.setDataAndType(uri, "image/*");

        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例，这里设置正方形
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        //设置要显示的剪裁宽高
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);

        //裁剪结果写入imageCropUri，不返回图片数据
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCropUri);
        // With return-data false the cropped bitmap is not put in the result intent; the RESULT
        // case decodes it from headCropPath instead.
        intent.putExtra("return-data", false);
        Log.d(TAG, "RESULT==========");
        startActivityForResult(intent, RESULT);
    }

    /**
     * 更新头像
     *
     * @param headBitmap
     */
    private void updatePhoto(final Bitmap headBitmap) {
        // The loading dialog opened here is closed in both the success and the failure callback.
        LoadingDialog
                .createLoadingDialog(UserSettingNewActivity.this, getString(R.string.updating_head_photo));
        byte[] headByte = userInfoSetting.bitmapToBytes(headBitmap);

        //图片上传
        UserService service = new UserService(UserSettingNewActivity.this);
        // intent is the field set by loadUser, which runs from onCreate before any photo can be
        // picked, so it is non-null here. Both branches upload the same bytes the same way; only
        // the log lines differ.
        if (intent.getStringExtra("userId") != null) {
            Log.d(TAG, "intent userId*==========" + intent.getStringExtra("userId"));
            service.uploadImage(headByte, new ResultCallback<Response2>() {
                @Override
                public void onSuccess(Response2 data) {
                    Log.d(TAG, "头像上传成功");
                    ImageResultModel model = data
                            .parseAs(ImageResultModel.class);
                    //图片的名字
                    imagePath = model.imagepath;
                    Log.d(TAG, "intent imagePath*==========" + imagePath);
                    ImageLoader instance = ImageLoader.getInstance();

                    if (imagePath != null) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.drawable.ic_test_user) // resource or drawable
                                .showImageForEmptyUri(R.drawable.ic_test_user) // resource or drawable
                                .showImageOnFail(R.drawable.ic_test_user) // resource or drawable
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .displayer(new RoundedBitmapDisplayer(120))
                                .build();
                        // The returned path is relative, so IMAGE_URL is prefixed, as in
                        // setUserInfoToView.
                        instance.displayImage(BasicService.IMAGE_URL + imagePath, headIcon, options);
                    } else {
                        headIcon.setImageResource(R.drawable.ic_test_user);
                    }

                    LoadingDialog.hideLoadingDialog();
                }

                @Override
                public void onFailure(String error, Throwable e) {
                    LoadingDialog.hideLoadingDialog();
                    if (error.contains("Network")) {
                        ToastUtils.showToast(UserSettingNewActivity.this, getString(R.string.neterror_update_head_photo_fail));
                    }
                    Log.d(TAG, "头像上传失败");
                }
            });
        } else {
            service.uploadImage(headByte, new ResultCallback<Response2>() {
                @Override
                public void onSuccess(Response2 data) {
                    Log.d(TAG, "头像上传成功");
                    ImageResultModel model = data
                            .parseAs(ImageResultModel.class);
                    //图片的名字
                    imagePath = model.imagepath;
                    Log.d(TAG, "imagePath*==========" + imagePath);
                    ImageLoader instance = ImageLoader.getInstance();

                    if (imagePath != null) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.drawable.ic_test_user) // resource or drawable
                                .showImageForEmptyUri(R.drawable.ic_test_user) // resource or drawable
                                .showImageOnFail(R.drawable.ic_test_user) // resource or drawable
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .displayer(new RoundedBitmapDisplayer(120))
                                .build();
                        instance.displayImage(BasicService.IMAGE_URL + imagePath, headIcon, options);
                    } else {
                        headIcon.setImageResource(R.drawable.ic_test_user);
                    }

                    LoadingDialog.hideLoadingDialog();
                }

                @Override
                public void onFailure(String error, Throwable e) {
                    LoadingDialog.hideLoadingDialog();
                    if (error.contains("Network")) {
                        ToastUtils.showToast(UserSettingNewActivity.this, getString(R.string.neterror_update_head_photo_fail));
                    }
                    Log.d(TAG, "头像上传失败");
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Clears only ImageLoader's memory cache; disk-cached images remain.
        ImageLoader.getInstance().clearMemoryCache();
        super.onDestroy();
    }

    /**
     * Handles the back and finish buttons and the three tab headers; finish_btn saves according to
     * isUpdateUserInfo.
     */
    class MyOnclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_btn:
                    finish();
                    break;
                case R.id.finish_btn:
                    // With no network nothing is saved and the screen stays open.
                    if (!NetworkUtils.isNetworkConnected(UserSettingNewActivity.this)) {
                        ToastUtils.showToast(UserSettingNewActivity.this, getString(R.string.neterror_updata_userinfo_fail));
                    } else {
                        if (isUpdateUserInfo == 1) {
                            // If the profile never loaded, its text views hold no server data, so
                            // nothing is sent and the screen closes.
                            if (loadFailLayout.getVisibility() == View.VISIBLE) {
                                ToastUtils.showToast(UserSettingNewActivity.this, getString(R.string.cant_submit_setting));
                                finish();
                            } else {
                                // Six fields are required; the non-empty name also gives
                                // updateUserInfo a first character to split off.
                                if (!TextUtils.isEmpty(tv_up_name.getText().toString())
                                        && !TextUtils.isEmpty(tv_up_sex.getText().toString())
                                        && !TextUtils.isEmpty(tv_up_birth.getText().toString())
                                        && !TextUtils.isEmpty(tv_up_isqiboqi.getText().toString())
                                        && !TextUtils.isEmpty(tv_up_phone.getText().toString())
                                        && !TextUtils.isEmpty(tv_up_contacts.getText().toString())
                                        ) {
                                    // updateUserInfo closes the screen from its callbacks, not
                                    // here.
                                    updateUserInfo();
                                } else {
                                    ToastUtils.showToast(UserSettingNewActivity.this, getString(R.string.must_write));
                                }
                            }
                        } else if (isUpdateUserInfo == 2) {
                            // Until the alarm settings have loaded, the list has no adapter and
                            // isOff holds no server data, so nothing is sent and the screen
                            // closes, as on the profile tab.
                            if (((ListView) inflaterAlarm.findViewById(R.id.alarm_list)).getAdapter() == null) {
                                ToastUtils.showToast(UserSettingNewActivity.this, getString(R.string.cant_submit_setting));
                            } else {
                                setAlarmSettingInfo();
                            }
                            finish();
                        } else if (isUpdateUserInfo == 3) {
                            // The report switch is stored locally only, with no server call.
                            PrefsHelper.setReportShow(UserSettingNewActivity.this, report_show);
                            finish();
                        }
                    }
                    break;
                // Each header click restyles all three headers so only the chosen one is
                // highlighted, then re-inflates and reloads that tab.
                case R.id.tv_user_info:
                    tv_user_warning.setBackgroundResource(0);
                    tv_user_report.setBackgroundResource(0);
                    tv_user_info.setBackgroundResource(R.drawable.usersetting_border_l);
                    tv_user_info.setTextColor(Color.WHITE);
                    tv_user_warning.setTextColor(Color.DKGRAY);
                    tv_user_report.setTextColor(Color.DKGRAY);
                    setUserInfo();
                    break;
                case R.id.tv_user_warning:
                    tv_user_info.setBackgroundResource(0);
                    tv_user_report.setBackgroundResource(0);
                    tv_user_warning.setBackgroundResource(R.drawable.usersetting_border_r);
                    tv_user_warning.setTextColor(Color.WHITE);
                    tv_user_info.setTextColor(Color.DKGRAY);
                    tv_user_report.setTextColor(Color.DKGRAY);
                    setUserAlarm();
                    break;
                case R.id.tv_user_report:
                    tv_user_info.setBackgroundResource(0);
                    tv_user_warning.setBackgroundResource(0);
                    tv_user_report.setBackgroundResource(R.drawable.usersetting_border_r);
                    tv_user_info.setTextColor(Color.DKGRAY);
                    tv_user_warning.setTextColor(Color.DKGRAY);
                    tv_user_report.setTextColor(Color.WHITE);
                    setReportSetting();
                    break;

            }
        }
    }

    /**
     * 过敏史
     **/
    String allergy;

    /**
     * Opens the editor for the clicked profile row, passing its current value, with a request code
     * that onActivityResult handles.
     */
    class UserInfoClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.head_layout:
                    // Code 3 is matched in permissionSuccess, which opens the head-photo chooser
                    // once the camera permission is granted.
                    requestPermission(new String[]{Manifest.permission.CAMERA}, 3);
                    break;
                case R.id.name_layout:
                    intent = new Intent(UserSettingNewActivity.this, UserChangeNameActivity.class);
                    intent.putExtra("new_name", tv_up_name.getText().toString());
                    startActivityForResult(intent, RESULT_NAME);
                    break;
                case R.id.sex_layout:
                    intent = new Intent(UserSettingNewActivity.this, UserChangeSexActivity.class);
                    intent.putExtra("sex", tv_up_sex.getText().toString());
                    startActivityForResult(intent, RESULT_SEX);
                    break;
                case R.id.birth_layout:
                    createBirthDialog();
                    break;
                case R.id.ispacemaker_layout:
                    intent = new Intent(UserSettingNewActivity.this, UserPacemakerActivity.class);
                    intent.putExtra("isPaceMaker", tv_up_isqiboqi.getText().toString());
                    startActivityForResult(intent, RESULT_ISQBQ);
                    break;
                case R.id.phone_layout:
                    intent = new Intent(UserSettingNewActivity.this, UserChangePhoneActivity.class);
                    // The phone field is passed rather than the text view; the "user" extra tells
                    // the editor it is changing existing info.
                    intent.putExtra("phone", phone);
                    intent.putExtra("user", "changeInfo");
                    startActivityForResult(intent, RESULT_PHONE);
                    break;
                case R.id.contacts_layout:
                    intent = new Intent(UserSettingNewActivity.this, ContactsActivity.class);
                    intent.putExtra("name", tv_up_contacts.getText().toString());
                    // The contacts phone comes from the field, since only the name is shown in the
                    // view.
                    intent.putExtra("phone", new_contacts_phone);
                    startActivityForResult(intent, RESULT_CONTRACT);
                    break;
                case R.id.agencycode_layout:
                    intent = new Intent(UserSettingNewActivity.this, AgencyCodeActivity.class);
                    intent.putExtra("agencycode", agencycode);
                    intent.putExtra("type", "setting");
                    startActivityForResult(intent, RESULT_AGENCYCODE);
                    break;
                case R.id.height_layout:
                    intent = new Intent(UserSettingNewActivity.this, HeightActivity.class);
                    String userHeight = tv_up_height.getText().toString();
                    if (!TextUtils.isEmpty(userHeight)) {
                        // The two-character "cm" is stripped so the editor gets digits, e.g.
                        // "175cm" becomes "175"; empty text is passed as is.
                        String heightStr_sub = userHeight.substring(0, userHeight.length() - 2);
                        intent.putExtra("height", heightStr_sub);
                    } else {
                        intent.putExtra("height", userHeight);
                    }
                    startActivityForResult(intent, RESULT_HEIGHT);
                    break;
                case R.id.weight_layout:
                    intent = new Intent(UserSettingNewActivity.this, WeightActivity.class);
                    String userWeight = tv_up_weight.getText().toString();
                    if (!TextUtils.isEmpty(userWeight)) {
                        String weightStr_sub = userWeight.substring(0, userWeight.length() - 2);
                        intent.putExtra("weight", weightStr_sub);
                    } else {
                        intent.putExtra("weight", userWeight);
                    }
                    startActivityForResult(intent, RESULT_WEIGHT);
                    break;
                case R.id.allergy_layout:
                    Log.d(TAG, "history=========" + history);
                    Log.d("tv_up_history====", tv_up_history.getText().toString());
                    intent = new Intent(UserSettingNewActivity.this, AllergyActivity.class);
                    // An empty allergy text is replaced by a default placeholder string for the
                    // editor.
                    if (TextUtils.isEmpty(tv_up_history.getText().toString())) {
                        intent.putExtra("allergys", "无（默认）");
                    } else {
                        intent.putExtra("allergys", tv_up_history.getText().toString());
                    }
                    startActivityForResult(intent, RESULT_HISTORY);
                    break;
                case R.id.adress_layout:
                    //省市区选择器，默认显示广东省深圳市南山区
                    CityPicker picker = new CityPicker.Builder(UserSettingNewActivity.this)
                            .textSize(18).titleTextColor("#000000").backgroundPop(0x70000000)
                            .province("广东省").city("深圳市").district("南山区")
                            .textColor(Color.parseColor("#000000"))
                            .provinceCyclic(true).cityCyclic(false).districtCyclic(false)
                            .visibleItemsCount(5).itemPadding(12)
                            .build();

                    picker.show();
                    // Selecting sets province and city for the fields and the two-space text that
                    // updateUserInfo splits; cancelling changes nothing.
                    picker.setOnCityItemClickListener(new CityPicker.OnCityItemClickListener() {
                        @Override
                        public void onSelected(String... citySelected) {
                            //省份
                            province = citySelected[0];
                            //城市
                            String cityStr = citySelected[1] + citySelected[2];
                            // The city field holds city and district joined with no separator, the
                            // same value updateUserInfo derives from the three-part text.
                            city = cityStr;
                            tv_up_adress.setText(citySelected[0] + "  " + citySelected[1] + "  " + citySelected[2]);
                        }

                        @Override
                        public void onCancel() {
                         }
                    });
                    break;
                case R.id.details_adress_layout:
                    intent = new Intent(UserSettingNewActivity.this, DetailsAddressActivity.class);
                    intent.putExtra("detailsAddress", tv_up_details_address.getText().toString());
                    startActivityForResult(intent, RESULT_DETAILS_ADDRESS);
                    break;
                case R.id.add_user_btn:
                    intent = new Intent(UserSettingNewActivity.this, UserManagerActivity.class);
                    // The user manager returns through RESULT_USER_MANAGER, which reloads the
                    // profile.
                    startActivityForResult(intent, RESULT_USER_MANAGER);
                    break;
            }
        }
    }
}
