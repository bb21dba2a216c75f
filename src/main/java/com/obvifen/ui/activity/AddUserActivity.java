/*
 * Collects a new user's profile on one form screen, creates the user on the server, and can upload
 * an avatar along the way. Each clickable row opens an editor activity for result, a popup, or a
 * city picker. onActivityResult writes the returned values both into the row's TextView and into
 * backing fields. The finish row checks the required rows and hands off to addUser, which builds a
 * UserModel from those fields and view texts, sends it through UserService, and stores the
 * returned id, agent code and logged-in flag in PrefsHelper. The avatar flow runs camera
 * permission, then a choice dialog, then the camera or gallery, then the system crop writing to
 * headCropPath, then an upload whose returned imagePath addUser includes only if the upload
 * finished first.
 */
package com.obvifen.ui.activity;

import android.Manifest.permission;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.ImageResultModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.BirthDayPoPuWindow;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.StorageUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastUtils;
import com.lljjcoder.citypickerview.widget.CityPicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/***
 * 添加用户
 *
 */
public class AddUserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound to R.id.iv_show_head in init; updatePhoto loads the uploaded avatar, or the
     * placeholder, into it.
     */
    private ImageView headIcon;

    /**
     * Display values of each row. Validation in onClick and the model building in addUser read
     * their text back, so the format written here (for example the "cm"/"kg" suffix) is part of
     * the data flow.
     */
    private TextView tv_add_name, tv_add_sex, tv_add_birth, tv_add_isqiboqi,
            tv_add_height, tv_add_weight, tv_add_history, tv_add_adress,
            tv_add_contacts, tv_add_phone, agency_code;

    /**
     * Clickable rows. init registers this activity as the listener for each one, and onClick
     * dispatches by view id.
     */
    private LinearLayout ll_back, ll_finish, ll_add_head, ll_add_name,
            ll_add_sex, ll_add_birth, ll_add_isqiboqi, ll_add_height,
            ll_add_weight, ll_add_history, ll_add_adress, ll_details_adress,ll_add_contacts,
            ll_add_phone, agencycode_layout;

    private TextView details_adress;

    private ImageView iv_show_head;// 头像控件

    /**
     * Values returned by the editor activities. They are kept apart from the displayed text
     * because some, such as the contact phone and the password, are never shown but are still sent
     * in addUser.
     */
    private String new_contacts_name = "", new_contacts_phone = "",
            new_name = "", new_sex = "", new_yesOrno = "", new_history = "",
            new_phone = "", autotoken = "", userPassword = "",agencycode="";

    private Uri uri = null;

    /**
     * Gender code sent as UserModel.gender: 1 for "男" (the initial value), 2 for "女", set in the
     * RESULT_SEX branch.
     */
    private int sex = 1;

    /**
     * Sent as ispacemaker; only becomes false when the pacemaker editor returns exactly "否".
     */
    private boolean isqiboqi = true;

    /**
     * Sent as dateofbirth in addUser; replaced by the popup's getBirthDay value when the user
     * confirms in itemsBirthOnClick.
     */
    private String year = "1984年";

    /**
     * Recreated on each getBirth call; itemsBirthOnClick always reads from the most recently
     * created popup.
     */
    private BirthDayPoPuWindow menuBirthWindow;

    String verifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);
        // Runs after setContentView, because every findViewById in init needs the inflated layout.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //统计时长
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        // Pairs with the onResume call so the analytics agent can measure time spent on this
        // screen.
        super.onPause();
        //统计时长
        MobclickAgent.onPause(this);
    }

    /**
     * Binds all views, makes each row clickable, and handles the first-registration case where the
     * phone and agency code arrive with the launching intent.
     */
    private void init() {
        headIcon = (ImageView) findViewById(R.id.iv_show_head);

        tv_add_name = (TextView) findViewById(R.id.add_name);
        tv_add_sex = (TextView) findViewById(R.id.add_sex);
        tv_add_birth = (TextView) findViewById(R.id.add_birth);
        tv_add_isqiboqi = (TextView) findViewById(R.id.add_ispacemaker);
        tv_add_height = (TextView) findViewById(R.id.add_height);
        tv_add_weight = (TextView) findViewById(R.id.add_weight);
        tv_add_history = (TextView) findViewById(R.id.add_allergy);
        tv_add_adress = (TextView) findViewById(R.id.add_adress);
        details_adress = (TextView) findViewById(R.id.details_adress);
        tv_add_contacts = (TextView) findViewById(R.id.add_contacts);
        tv_add_phone = (TextView) findViewById(R.id.add_phone);
        agency_code =(TextView) findViewById(R.id.agency_code);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_finish = (LinearLayout) findViewById(R.id.ll_finish);

        ll_add_head = (LinearLayout) findViewById(R.id.head_layout);
        ll_add_name = (LinearLayout) findViewById(R.id.name_layout);
        ll_add_sex = (LinearLayout) findViewById(R.id.sex_layout);
        ll_add_birth = (LinearLayout) findViewById(R.id.birth_layout);
        ll_add_isqiboqi = (LinearLayout) findViewById(R.id.ispacemaker_layout);
        ll_add_height = (LinearLayout) findViewById(R.id.height_layout);
        ll_add_weight = (LinearLayout) findViewById(R.id.weight_layout);
        ll_add_history = (LinearLayout) findViewById(R.id.allergy_layout);
        ll_add_adress = (LinearLayout) findViewById(R.id.adress_layout);
        ll_details_adress = (LinearLayout) findViewById(R.id.details_adress_layout);
        ll_add_contacts = (LinearLayout) findViewById(R.id.contacts_layout);
        ll_add_phone = (LinearLayout) findViewById(R.id.phone_layout);
        agencycode_layout = (LinearLayout)findViewById(R.id.agencycode_layout);

        ll_back.setOnClickListener(this);
        ll_finish.setOnClickListener(this);
        ll_add_head.setOnClickListener(this);
        ll_add_name.setOnClickListener(this);
        ll_add_sex.setOnClickListener(this);
        ll_add_birth.setOnClickListener(this);
        ll_add_isqiboqi.setOnClickListener(this);
        ll_add_height.setOnClickListener(this);
        ll_add_weight.setOnClickListener(this);
        ll_add_history.setOnClickListener(this);
        ll_add_adress.setOnClickListener(this);
        ll_details_adress.setOnClickListener(this);
        ll_add_contacts.setOnClickListener(this);
        ll_add_phone.setOnClickListener(this);
        agencycode_layout.setOnClickListener(this);

        // 是否是第一次登录
        isFristAddUser = PrefsHelper.isFirstRegister(this);

        // On first registration the phone comes from the "register_phone" extra and its row loses
        // its click listener, so the number can't be edited. new_phone and agencycode are filled
        // here so addUser sends them. The preference is then cleared, so later launches treat the
        // phone row normally.
        if (isFristAddUser) {
            ll_add_phone.setOnClickListener(null);
            new_phone = this.getIntent().getStringExtra("register_phone");
            agencycode = this.getIntent().getStringExtra("register_agencycode");
            tv_add_phone.setText(new_phone);
            agency_code.setText(agencycode);
            // 把第一次登录设为false
            PrefsHelper.setFirstRegister(false, this);
        }
    }

    @Override
    public void onClick(View v) {
        // Each row either launches an editor with its current value and a RESULT_* request code,
        // or opens a local picker; results come back through onActivityResult under the same code.
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.ll_finish:
                // Required rows are name, sex, birth, pacemaker, phone and emergency contact;
                // height, weight, allergy, address and agency code may stay empty. The check reads
                // the displayed text, not the backing fields.
                if (TextUtils.isEmpty(tv_add_name.getText().toString())
                        || TextUtils.isEmpty(tv_add_sex.getText().toString())
                        || TextUtils.isEmpty(tv_add_birth.getText().toString())
                        || TextUtils.isEmpty(tv_add_isqiboqi.getText()
                        .toString())
                        || TextUtils.isEmpty(tv_add_phone.getText().toString())
                        || TextUtils.isEmpty(tv_add_contacts.getText()
                        .toString())) {
                    ToastUtils.showToast(AddUserActivity.this, getString(R.string.must_write));
                } else {
                    addUser();
                }
                break;
            case R.id.head_layout:
                // Asks for the camera permission under request code 3; the base class calls
                // permissionSuccess on grant, and that opens the avatar dialog.
                requestPermission(new String[]{permission.CAMERA}, 3);//权限执行

                break;
            case R.id.name_layout:
                Intent intent_name = new Intent(this, UserChangeNameActivity.class);
                intent_name.putExtra("new_name", tv_add_name.getText().toString());
                startActivityForResult(intent_name, RESULT_NAME);
                break;
            case R.id.sex_layout:
                Intent intent_sex = new Intent(this, UserChangeSexActivity.class);
                intent_sex.putExtra("sex", tv_add_sex.getText().toString());
                startActivityForResult(intent_sex, RESULT_SEX);
                break;
            case R.id.birth_layout:
                getBirth();
                break;
            case R.id.ispacemaker_layout:
                Intent intent_QIBOQI = new Intent(this, UserPacemakerActivity.class);
                intent_QIBOQI.putExtra("isPaceMaker", tv_add_isqiboqi.getText().toString());
                startActivityForResult(intent_QIBOQI, RESULT_ISQBQ);
                break;
            case R.id.phone_layout:
                Intent intent_phone = new Intent(this, UserChangePhoneActivity.class);
                intent_phone.putExtra("phone", tv_add_phone.getText().toString());
                intent_phone.putExtra("user", "addInfo");
                startActivityForResult(intent_phone, RESULT_PHONE);
                break;
            case R.id.contacts_layout:
                Intent intent_contacts = new Intent(this, ContactsActivity.class);
                intent_contacts.putExtra("name", tv_add_contacts.getText().toString());
                // The contact phone is passed from its field because only the contact name is
                // displayed.
                intent_contacts.putExtra("phone", new_contacts_phone);
                startActivityForResult(intent_contacts, RESULT_CONTRACT);
                break;
            case R.id.agencycode_layout:
                Intent intent_agencycode = new Intent(this, AgencyCodeActivity.class);
                intent_agencycode.putExtra("agencycode", agency_code.getText().toString());
                intent_agencycode.putExtra("type","addUser");
                startActivityForResult(intent_agencycode, RESULT_AGENCYCODE);
                break;
            case R.id.height_layout:
                Intent intent_height = new Intent(this, HeightActivity.class);
                String heightStr = tv_add_height.getText().toString();
                // Like the weight, the editor gets the number without the "cm" unit.
                intent_height.putExtra("height", TextUtils.isEmpty(heightStr) ? heightStr
                        : heightStr.substring(0, heightStr.length() - 2));
                startActivityForResult(intent_height, RESULT_HEIGHT);
                break;
            case R.id.weight_layout:
                Intent intent_weight = new Intent(this, WeightActivity.class);
                String weightStr = tv_add_weight.getText().toString();
                if (TextUtils.isEmpty(weightStr)) {
                    intent_weight.putExtra("weight", weightStr);
                } else {
                    // Removes the two-character "kg" suffix that onActivityResult appended, e.g.
                    // "65kg" becomes "65", so the editor gets a bare number.
                    intent_weight.putExtra("weight",
                            weightStr.substring(0, weightStr.length() - 2));
                }
                startActivityForResult(intent_weight, RESULT_WEIGHT);
                break;
            case R.id.allergy_layout:
                Intent intent_allergy = new Intent(this, AllergyActivity.class);
                if (TextUtils.isEmpty(tv_add_history.getText().toString())) {
                    // When no allergy has been chosen yet, the editor receives the no_content
                    // string instead of an empty value.
                    intent_allergy.putExtra("allergys", getString(R.string.no_content));
                } else {
                    intent_allergy.putExtra("allergys", tv_add_history.getText()
                            .toString());
                }
                Log.d(TAG, "history=====" + tv_add_history.getText().toString());
                startActivityForResult(intent_allergy, RESULT_HISTORY);
                break;
            case R.id.adress_layout:
                // A new picker is built on every click, with a fixed province/city/district as the
                // initial selection.
                CityPicker picker = new CityPicker.Builder(this)
                        .textSize(18)
                        .titleTextColor("#000000")
                        .backgroundPop(1879048192)
                        .province("广东省")
                        .city("深圳市")
                        .district("南山区")
                        .textColor(Color.parseColor("#000000"))
                        .provinceCyclic(true)
                        .cityCyclic(false)
                        .districtCyclic(false)
                        .visibleItemsCount(5)
                        .itemPadding(12)
                        .build();
                picker.show();
                picker.setOnCityItemClickListener(new CityPicker.OnCityItemClickListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onSelected(String... citySelected) {
                        // Joins province, city and district with two spaces; addUser splits on
                        // that same separator, so changing one requires changing the other.
                        tv_add_adress.setText(citySelected[0] + "  " + citySelected[1] + "  " + citySelected[2]);
                    }
                });
                break;

            case R.id.details_adress_layout:
                // The detailed-address editor is started without the current text; its result
                // lands in the RESULT_DETAILS_ADDRESS branch.
                startActivityForResult(new Intent(this, DetailsAddressActivity.class), RESULT_DETAILS_ADDRESS);
                break;
            default:
                break;
        }
    }

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);

        // Only request code 3 (camera, from the head row) leads anywhere; other granted codes just
        // run the base behaviour.
        if (requestCode == 3) {
            // 设置头像
            setHeadPortrait();
        }

    }

    /**
     * Request codes for the avatar flow. They don't overlap the RESULT_* codes 10–20, which lets a
     * single switch in onActivityResult handle both.
     */
    public static final int RESULT = 160,//裁剪图片请求码
            GALLERY = 161,//打开系统相册请求码
            CAMERA = 162;//打开手机相机请求码

    /**
     * Request codes for the editor activities, passed to startActivityForResult in onClick and
     * matched in onActivityResult.
     */
    private static final int RESULT_PHONE = 10,
            RESULT_NAME = 11,
            RESULT_SEX = 12,
            RESULT_HEIGHT = 13,
            RESULT_ISQBQ = 14,
            RESULT_WEIGHT = 15,
            RESULT_DETAILS_ADDRESS = 16,
            RESULT_HISTORY = 17,
            RESULT_ADRESS = 18,
            RESULT_CONTRACT = 19,
            RESULT_AGENCYCODE = 20;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A cancelled result only logs. Most branches below also require RESULT_OK, but GALLERY
        // and RESULT only check that data is non-null.
        if (resultCode == RESULT_CANCELED) {
            Log.d(TAG, "RESULT_CANCELED==========");
        } else {
            switch (requestCode) {
                case AddUserActivity.GALLERY: // 打开系统相册
                    if (data != null) {
                        cropRawPhoto(data.getData());
                    }
                    break;


                case AddUserActivity.CAMERA:

                    if (resultCode == RESULT_OK) {//直接从相机获取
                        // The camera wrote the photo to cameraPath through EXTRA_OUTPUT, so a
                        // content Uri for that file is built here, whatever the SDK level, and
                        // passed on to cropping.
                        cropRawPhoto(FileProvider.getUriForFile(this.getApplicationContext(), "com.obvifen.fileprovider", new File(cameraPath)));
                    }
                    break;
                case RESULT_NAME:
                    if (resultCode == RESULT_OK) {
                        new_name = data.getStringExtra("new_name");
                        tv_add_name.setText(new_name);
                    }
                    break;
                case RESULT_CONTRACT:
                    if (resultCode == RESULT_OK) {
                        new_contacts_name = data.getStringExtra("new_contacts_name");
                        new_contacts_phone = data.getStringExtra("new_contacts_phone");
                        tv_add_contacts.setText(new_contacts_name);
                    }
                    break;
                case RESULT_AGENCYCODE:
                    if (resultCode == RESULT_OK) {
                        agencycode = data.getStringExtra("agencycode");
                        agency_code.setText(agencycode);
                    }
                    break;
                case RESULT_SEX://性别
                    if (resultCode == RESULT_OK) {
                        new_sex = data.getStringExtra("new_sex");
                        // Only an exact "男" or "女" changes the display and the sex code; any other
                        // string leaves both as they were, though new_sex still keeps the raw
                        // value.
                        if (new_sex.equals("男")) {
                            tv_add_sex.setText(R.string.male);
                            sex = 1;
                        } else if (new_sex.equals("女")) {
                            tv_add_sex.setText(R.string.female);
                            sex = 2;
                        }
                    }
                    break;
                case RESULT_HEIGHT://身高
                    if (resultCode == RESULT_OK) {
                        String heightStr = data.getStringExtra("height");
                        // Drops one leading zero when the string has more than one character, e.g.
                        // "0175" becomes "175" and then "175cm", while "0" stays "0". The "cm" is
                        // later stripped by removing the last two characters.
                        if (heightStr.length() > 1 && "0".equals(heightStr.substring(0, 1))) {
                            // 去掉开头的一个0
                            heightStr = heightStr.substring(1, heightStr.length());
                        }
                        tv_add_height.setText(heightStr + "cm");
                    }
                    break;
                case RESULT_WEIGHT:
                    if (resultCode == RESULT_OK) {
                        String weightStr = data.getStringExtra("weight");
                        // Same trimming as height, e.g. "060" becomes "60" and is shown as "60kg".
                        if (weightStr.length() > 1 && "0".equals(weightStr.substring(0, 1))) {
                            // 去掉开头的一个0
                            weightStr = weightStr.substring(1, weightStr.length());
                        }
                        tv_add_weight.setText(weightStr + "kg");
                    }
                    break;
                case RESULT_HISTORY:
                    if (resultCode == RESULT_OK) {
                        ArrayList<String> allergy = data
                                .getStringArrayListExtra("allergys");
                        // Joins the chosen items with a full-width comma and then cuts the last
                        // character to drop the trailing one, e.g. ["a","b"] gives "a，b". The
                        // result is sent as allergy.
                        StringBuilder history = new StringBuilder();
                        for (int i = 0; i < allergy.size(); i++) {
                            history.append(allergy.get(i).toString()
                                    + "，");
                        }
                        new_history = history.toString().substring(0,
                                history.toString().length() - 1);
                        tv_add_history.setText(new_history);
                    }
                    break;
                case RESULT_PHONE://电话号码
                    if (resultCode == RESULT_OK) {
                        new_phone = data.getStringExtra("phone");
                        // The phone editor also returns a password, which addUser sends as
                        // userpassword.
                        userPassword = data.getStringExtra("userPassword");
                        tv_add_phone.setText(new_phone);
                    }
                    break;
                case RESULT_ISQBQ://是否有起搏器
                    if (resultCode == RESULT_OK) {
                        new_yesOrno = data.getStringExtra("saveIsPaceMaker");
                        tv_add_isqiboqi.setText(new_yesOrno);
                        // Any value other than "否" counts as having a pacemaker.
                        if (new_yesOrno.equals("否")) {
                            isqiboqi = false;
                        } else {
                            isqiboqi = true;
                        }
                    }
                    break;
                case RESULT_DETAILS_ADDRESS: //详细地址
                    if (resultCode == RESULT_OK) {
                        String detailsAddress = data.getStringExtra("detailsAddress");
                        details_adress.setText(detailsAddress);
                    }
                    break;
                case RESULT:
                    if (data != null) {
                        // Crop was started with return-data false and EXTRA_OUTPUT set to the crop
                        // file, so the image is decoded from headCropPath; data only serves as a
                        // non-null check.
                        Bitmap bitmap = StorageUtils.decodeBitmap(headCropPath);
                        updatePhoto(bitmap);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /****
     * 设置头像
     */
    public void setHeadPortrait() {

        // The dialog is shown before its window content is set. The content and layout attributes
        // are then applied to the live window and placed at the bottom.
        headPortraitDialog = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();

        headPortraitDialog.show();

        headPortraitDialog.getWindow().setContentView(R.layout.dialog_set_head_portrait_layout);

        headPortraitDialog.getWindow().setGravity(Gravity.BOTTOM);

        Display display = headPortraitDialog.getWindow().getWindowManager().getDefaultDisplay();

        WindowManager.LayoutParams lp = headPortraitDialog.getWindow().getAttributes();

        // Stretches the dialog to the full display width, so the options sheet spans the screen.
        lp.width = display.getWidth();

        headPortraitDialog.getWindow().setAttributes(lp);

        headPortraitDialog.setCanceledOnTouchOutside(true);

        // Each option gets its own HeadPortraitClickListener; they share state only through the
        // outer fields imageUri, imageCropUri and headPortraitDialog.
        headPortraitDialog.getWindow().findViewById(R.id.camera_txt).setOnClickListener(new
                HeadPortraitClickListener());

        headPortraitDialog.getWindow().findViewById(R.id.from_gallery_txt).setOnClickListener(new
                HeadPortraitClickListener());

        headPortraitDialog.getWindow().findViewById(R.id.cancel_txt).setOnClickListener(new
                HeadPortraitClickListener());
    }

    /**
     * Handles the three avatar choices. It prepares the file Uris before launching the camera or
     * gallery, because cropRawPhoto later writes to imageCropUri.
     */
    class HeadPortraitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.camera_txt://拍照
                    // The Uris are only set when external storage is mounted; otherwise
                    // imageCropUri keeps its earlier value, which is null on the first attempt.
                    if (StorageUtils.isExternalStorageMounted()) {
                        StorageUtils.createHeadDirectory();
                        File file = new File(cameraPath);
                        imageUri = Uri.fromFile(file);
                        File file1 = new File(headCropPath);
                        imageCropUri = Uri.fromFile(file1);
                    }
                    // This call checks storage again and does nothing if it isn't mounted; the
                    // dialog is closed in either case.
                    choseHeadImageFromCameraCapture();
                    headPortraitDialog.dismiss();
                    break;
                case R.id.from_gallery_txt://相册
                    if (StorageUtils.isExternalStorageMounted()) {
                        StorageUtils.createHeadDirectory();
                        File file1 = new File(headCropPath);
                        imageCropUri = Uri.fromFile(file1);
                    }
                    choseHeadImageFromGallery();
                    headPortraitDialog.dismiss();
                    break;
                case R.id.cancel_txt://取消
                    headPortraitDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /***
     * 从系统的相册获取图片
     */
    private void choseHeadImageFromGallery() {
        Intent intentFromGallery = new Intent();
        // 设置文件类型
        intentFromGallery.setType("image/*");
        intentFromGallery.setAction(Intent.ACTION_PICK);
        // The picker returns the chosen image's Uri in data.getData(), which the GALLERY branch
        // passes to cropRawPhoto.
        startActivityForResult(intentFromGallery, GALLERY);
    }

    /**
     * 通过照相获取图片
     */
    private void choseHeadImageFromCameraCapture() {
        // Without mounted external storage, no camera is launched and the user gets no message.
        if (StorageUtils.isExternalStorageMounted()) {
            StorageUtils.createHeadDirectory();
            Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera saves the full-size photo to cameraPath; the CAMERA branch reads it back
            // from that same path.
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(this, new File(cameraPath)));
            startActivityForResult(intentFromCapture, CAMERA);
        }
    }

    /**
     * Returns a FileProvider content Uri on Android N and above and a plain file Uri below. Throws
     * NullPointerException if either argument is null.
     */
    private static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.obvifen.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /****
     * 裁剪图片大小
     */
    public void cropRawPhoto(Uri uri) {
        // Uses the implicit crop action with read and write grants on the source Uri. It requests
        // a 1:1 crop scaled to output_X by output_Y pixels (200×200) and written to imageCropUri,
        // with return-data false so no bitmap travels in the result Intent. The result comes back
        // under RESULT.
        Intent intent = new Intent("com.android.camera.action.CROP");
        //添加这一句表示对目标应用临时授权该Uri所代表的文件
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");//设置可裁剪
        intent.putExtra("aspectX", 1);//X轴的比例
        intent.putExtra("aspectY", 1);//Y轴的比例
        intent.putExtra("outputX", output_X);//裁剪后的图片的宽
        intent.putExtra("outputY", output_Y);//裁剪后的图片的高

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCropUri);
        intent.putExtra("return-data", false);
        Log.d(TAG, "RESULT==========");
        startActivityForResult(intent, RESULT);//跳到裁剪页面
    }

    /**
     * Public static, so any change affects the crop size requested by every later cropRawPhoto
     * call.
     */
    public static int output_X = 200;// 裁剪图片宽高
    public static int output_Y = 200;

    private Uri imageUri;//原来的Uri

    /**
     * Set by HeadPortraitClickListener to the headCropPath file; cropRawPhoto uses it as the crop
     * output target.
     */
    private Uri imageCropUri = null;//裁减后的路径Uri

    /**
     * Read from PrefsHelper in init; true only on the first launch after registration.
     */
    private boolean isFristAddUser = false;
    /**
     * 头像路径
     */

    private String imagePath;
    public int result;
    /**
     * 裁剪头像的绝对路径
     */
    String headCropPath = Environment.getExternalStorageDirectory() + "/ObviFen/head/head_crop.jpg";
    /**
     * Created anew by setHeadPortrait; HeadPortraitClickListener dismisses it after handling any
     * of its options.
     */
    AlertDialog headPortraitDialog = null;

    private static final String TAG = "AddUserActivity";

    /**
     * Shows the birthday popup at the bottom of ll_main and dims the activity window to 0.7 alpha
     * while it is open. The dismiss listener restores full opacity whichever way the popup closes.
     */
    private void getBirth() {
        menuBirthWindow = new BirthDayPoPuWindow(AddUserActivity.this,
                itemsBirthOnClick, "");
        menuBirthWindow.showAtLocation((View) findViewById(R.id.ll_main),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        menuBirthWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    // 为弹出窗口实现监听类
    private View.OnClickListener itemsBirthOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dismissing first means any button closes the popup and triggers the alpha restore;
            // only txt_sure copies the chosen date into year and the birth row.
            menuBirthWindow.dismiss();
            switch (v.getId()) {
                case R.id.txt_sure:
                    year = menuBirthWindow.getBirthDay();
                    tv_add_birth.setText(year);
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

    /**
     * Builds the UserModel from backing fields and the displayed texts, then sends it
     * asynchronously. Optional values are only set when present, so empty rows leave the model's
     * defaults.
     */
    private void addUser() {
        UserModel addUserModel = new UserModel();
        if (imagePath != null) {
            addUserModel.imagepath = imagePath;
        }
        // Splits the name after its first character, e.g. "ABC" gives firstname "A" and lastname
        // "BC"; the required-field check keeps the name non-empty here.
        addUserModel.firstname = new_name.substring(0, 1);
        addUserModel.lastname = new_name.substring(1, new_name.length());
        addUserModel.gender = sex;
        addUserModel.dateofbirth = year;
        addUserModel.ispacemaker = isqiboqi;
        String heighStr = tv_add_height.getText().toString();
        Log.d(TAG,"heighStr========"+heighStr);
        // Converts the displayed height back to a number by dropping the "cm" suffix, e.g. "175cm"
        // becomes 175.
        if (!"".equals(heighStr)) {
            addUserModel.height = Integer.valueOf(heighStr.substring(0,
                    heighStr.length() - 2));
        }
        String weightStr = tv_add_weight.getText().toString();
        if (!"".equals(weightStr)) {
            addUserModel.weight = Integer.valueOf(weightStr.substring(0,
                    weightStr.length() - 2));
        }
        if (!"".equals(new_history)) {
            addUserModel.allergy = new_history;
        }
        String adressStr = tv_add_adress.getText().toString();
        if (!"".equals(adressStr)) {
            // Splits the picker text on two spaces: "P  C  D" gives province "P" and city "CD",
            // with city and district joined without a separator.
            String[] adressArray = adressStr.split("  ");
            addUserModel.province = adressArray[0];
            addUserModel.city = adressArray[1] + adressArray[2];
        }
        String addressStr = details_adress.getText().toString();
        if (!"".equals(addressStr)) {
            addUserModel.address = addressStr;
        }

        if (!TextUtils.isEmpty(new_contacts_name)) {
            addUserModel.emergencycontacts = new_contacts_name;
        }
        if (!TextUtils.isEmpty(new_contacts_phone)) {
            addUserModel.emergencycontactsphone = new_contacts_phone;
        }

        // When no agency code was entered or passed in, "0" is sent.
        if (!TextUtils .isEmpty(agencycode)){
            addUserModel.agentCode = agencycode;
        } else {
            addUserModel.agentCode = "0";
        }
        addUserModel.phone = new_phone;

        addUserModel.isdefault = true;

        addUserModel.userpassword = userPassword;

        UserService addUser = new UserService(this);

        // On success, the response body as a string is stored as the new user id, together with
        // the agency code and the logged-in flag.
        addUser.addUser(addUserModel, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response) {
                Log.e(TAG, "添加用户成功");
                String id = response.body.toString();
                PrefsHelper.setUserId(AddUserActivity.this, id);
                PrefsHelper.setAgentCode(AddUserActivity.this,agencycode);
                PrefsHelper.setLoggedIn(true, AddUserActivity.this);

                // If launched with the "userManager" extra set to "userManager", the screen
                // returns RESULT_OK to its caller; otherwise it opens MainActivity. It closes in
                // both cases.
                if ("userManager".equals(getIntent().getStringExtra("userManager"))) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                } else {
                    Intent intent = new Intent(AddUserActivity.this,
                            MainActivity.class);
                    startActivity(intent);
                }
                finish();

            }

            @Override
            public void onFailure(String message, Throwable exception) {
                Log.e(TAG, "addusererror======" + message);
                Log.e(TAG, "添加用户失败");
                // Failures whose message contains "Network" get a toast; every other message goes
                // to ErrorService.addUserError.
                if (message.contains("Network")) {
                    ToastUtils.showToast(AddUserActivity.this, getString(R.string.neterror_adduser_fail));
                } else {
                    new ErrorService(AddUserActivity.this).addUserError(message);
                }
            }
        });
    }

    private String name = "";

    /**
     * Shows a loading dialog and uploads the bitmap as JPEG bytes. Both callbacks hide the dialog.
     * On success, the returned imagePath is kept for addUser and the avatar is loaded from
     * BasicService.IMAGE_URL plus that path with rounded corners (radius 120) and memory and disk
     * caching, falling back to the placeholder image.
     */
    private void updatePhoto( Bitmap bitmap) {
        LoadingDialog.createLoadingDialog(AddUserActivity.this, getString(R.string.update_head_ing));
        byte[] bytes = Bitmap2Bytes(bitmap);
        UserService addUserService = new UserService(this);
        addUserService.uploadImage(bytes, new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response) {
                LoadingDialog.hideLoadingDialog();
                Log.e(TAG, "头像上传成功");
                ImageResultModel imageResult = response.parseAs(ImageResultModel.class);
                imagePath = imageResult.imagepath;
                Log.e(TAG, "imagePath==========" + imagePath);
                if (imagePath != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.ic_test_user)
                            .showImageForEmptyUri(R.drawable.ic_test_user)
                            .showImageOnFail(R.drawable.ic_test_user).cacheInMemory(true)
                            .cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(120))
                            .build();
                    ImageLoader.getInstance().displayImage(
                            BasicService.IMAGE_URL + imagePath, headIcon,
                            options);
                } else {
                    headIcon.setImageResource(R.drawable.ic_test_user);
                }
            }

            @Override
            public void onFailure(String message, Throwable exception) {
                LoadingDialog.hideLoadingDialog();
                // Only network failures are shown to the user; others are just logged, and
                // imagePath keeps its earlier value.
                if (message.contains("Network")) {
                    ToastUtils.showToast(AddUserActivity.this, getString(R.string.neterror_updata_head_fail));
                }
                Log.e(TAG, "头像上传失败");
            }
        });
    }

    /**
     * Reads the stream in 100-byte chunks until read returns 0 or -1 and returns everything read.
     * The stream is left open for the caller.
     */
    private static final byte[] input2byte(InputStream inStream)
            throws IOException {
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[100];
        int rc = 0;
        while ((rc = inStream.read(buff, 0, 100)) > 0) {
            swapStream.write(buff, 0, rc);
        }
        return swapStream.toByteArray();
    }

    /***
     * bitmap转换成byte[]
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        try {
            baos.flush();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * Output file for camera captures, in the same head directory as headCropPath;
     * StorageUtils.createHeadDirectory is called before the camera writes to it.
     */
    String cameraPath = Environment.getExternalStorageDirectory() + "/ObviFen/head/head_camera.jpg";
}
