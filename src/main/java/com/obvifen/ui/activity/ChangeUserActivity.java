/*
 * Shows the account's insured users in a grid, with one extra "add" cell at the end, and lets a
 * tap make another user the default. onCreate wires the close button and calls getUsers. getUsers
 * shows a loading dialog and asks UserService for the list. On success it parses the JSON array
 * body into userList, hands that list to ChangeUserAdapter and installs the item-click listener.
 * On failure it shows a retry view that calls getUsers again. Tapping a user fetches that user's
 * record, marks it default, sends it back through updateUserInfo, then saves the id and agent code
 * with PrefsHelper and closes the screen.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 切换被投保人
 */
public class ChangeUserActivity extends Activity {

    private	GridView changeUserGrid;
    private ImageView cancelBtn;
    private final String TAG = "ChangeUserActivity";
    private LinearLayout loadFailLayout;
    private TextView retry;
    /**
     * Filled only by the success callback of getUsers and passed by reference to the adapter, so
     * grid positions 0..size()-1 are indices into this list and position size() is the add cell.
     */
    ArrayList<UserModel> userList=new ArrayList<UserModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_user_layout);
        changeUserGrid=(GridView)findViewById(R.id.change_user_gridview);
        cancelBtn=(ImageView)findViewById(R.id.cancel_btn);
        loadFailLayout = (LinearLayout) findViewById(R.id.load_fail_layout);
        retry = (TextView) findViewById(R.id.retry);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //进来时开始动态得到用户列表
        getUsers();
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
     * 获取用户列表
     */
    private void getUsers(){
        // Both callbacks of getUserList hide this dialog, so it closes whichever way the request
        // ends.
        LoadingDialog.createLoadingDialog(this, getString(R.string.data_logining));
        final	 UserService userService=new UserService(ChangeUserActivity.this);
        userService.getUserList(new ResultCallback<AsynClient.Response2>() {

            @Override
            public void onSuccess(AsynClient.Response2 result) {
                Log.e(TAG, "\u7528\u6237\u5217\u8868\u83b7\u53d6\u6210\u529f");
                LoadingDialog.hideLoadingDialog();
                loadFailLayout.setVisibility(View.GONE);
                changeUserGrid.setVisibility(View.VISIBLE);
                // The body must be a JSON array; Gson maps each element to one UserModel, appended
                // in the order received.
                String userListStr=result.body.toString();
                JsonParser parser=new JsonParser();
                JsonArray jsonArray=parser.parse(userListStr).getAsJsonArray();
                Gson gson=new Gson();
                for (JsonElement jsonObject:jsonArray) {
                    UserModel userModel=gson.fromJson(jsonObject,	UserModel.class);
                    userList.add(userModel);
                }
                // The adapter is set only after the list is filled, and it reports size()+1 cells
                // so the add cell follows the users.
                changeUserGrid.setAdapter(new ChangeUserAdapter(ChangeUserActivity.this, userList));
                //设置按下的监听
                changeUserGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        //当被点击的是最后一个时，以及userList.size小于5时，表示还能添加用户，如果达到5时，提示不能再添加
                        if(position == userList.size()){
                            Log.d(TAG, "userList.size========="+String.valueOf(userList.size()));
                            if(userList.size()<5){
                                Intent intent=new Intent(ChangeUserActivity.this,AddUserActivity.class);
                                startActivity(intent);
                            }else{
                                // The message is built from two string resources around a literal
                                // "5", which matches the limit checked above.
                                ToastUtils.showToast(ChangeUserActivity.this, getString(R.string.adduser_num1)+"5"+getString(R.string.adduser_num2));
                            }
                        }else{
                            //当点击被投保人的时候，需要进行修改用户的操作,这里是将默认用户改为点击的这个用户，既isdefault成为true
                            // Kept for this tap alone, so a second tap before these callbacks
                            // answer does not change the user they write to.
                            final String changeUserId=String.valueOf(userList.get(position).id);
                            // The full record is fetched before updating, so the update sends the
                            // user's current fields with only isdefault, and possibly agentCode,
                            // changed.
                            userService.getUser(changeUserId, new ResultCallback<AsynClient.Response2>() {

                                @Override
                                public void onSuccess(AsynClient.Response2 result) {
                                    UserModel	userModel=result.parseAs(UserModel.class);
                                    userModel.isdefault=true;
                                    // A missing agent code is replaced by "0" before the record is
                                    // sent back.
                                    if(userModel.agentCode==null){
                                        userModel.agentCode="0";
                                    }
                                    userService.updateUserInfo(changeUserId, userModel, new ResultCallback<AsynClient.Response2>() {

                                        @Override
                                        public void onSuccess( AsynClient.Response2 resp) {
                                            Log.d(TAG, "\u4fee\u6539\u7528\u6237\u6210\u529f");
                                            UserModel	newUserModel=resp.parseAs(UserModel.class);
                                            // Preferences change only after the server confirms
                                            // the update. The stored agent code comes from the
                                            // server's response, not from the model that was sent.
                                            PrefsHelper.setUserId(ChangeUserActivity.this, changeUserId);
                                            PrefsHelper.setAgentCode(ChangeUserActivity.this, newUserModel.agentCode);
                                            finish();
                                        }

                                        @Override
                                        public void onFailure(String msg,	Throwable error) {
                                            Log.d(TAG, "\u4fee\u6539\u7528\u6237\u5931\u8d25");
                                            // Failures whose message lacks "Network" are only
                                            // logged, and the user sees nothing.
                                            if(msg.contains("Network"))
                                                ToastUtils.showToast(ChangeUserActivity.this, getString(R.string.neterror_change_user_fail));
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(String msg,	Throwable error) {
                                    Log.d(TAG, "\u4fee\u6539\u7528\u6237\u5931\u8d25");
                                    // Same handling as the update failure: only messages
                                    // containing "Network" produce a toast.
                                    if(msg.contains("Network"))
                                        ToastUtils.showToast(ChangeUserActivity.this, getString(R.string.neterror_change_user_fail));
                                }
                            });
                        }
                    }
                });


            }

            @Override
            public void onFailure(String msg, Throwable error) {
                LoadingDialog.hideLoadingDialog();
                loadFailLayout.setVisibility(View.VISIBLE);
                changeUserGrid.setVisibility(View.GONE);

                // The failure message picks the retry text: the no-network wording when it
                // contains "Network", the generic load-failure wording otherwise.
                if (msg.contains("Network")) {
                    retry.setText(R.string.no_network_load_fail);
                } else {
                    retry.setText(R.string.load_fail);
                }
                //重新加载页面
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        retry.setTextColor(getResources().getColor(R.color.orange_click));
                        getUsers();
                    }
                });
                // Resets the color to gray after each failure, so the orange from an earlier retry
                // tap does not remain.
                retry.setTextColor(getResources().getColor(R.color.gray_14));

                Log.e(TAG, "\u7528\u6237\u5217\u8868\u83b7\u53d6\u5931\u8d25");
            }
        });
    }

    /**
     * Renders one cell per user (avatar plus name) and a final cell with the add icon and title.
     */
    class ChangeUserAdapter extends BaseAdapter{
        private Context mContext;
        private LayoutInflater layoutInflater;
        private View view;
        private ImageView headImage;
        private Bitmap bitmapImage;
        private ArrayList<UserModel> userList;

        //用来更换图片的标志
        private static final int UPDATE_IMAGE_SUCCESS=1;
        //当图片更新失败时的标志
        private static final int UPDATE_IMAGE_FAILED=2;

        public ChangeUserAdapter(Context mContext,ArrayList<UserModel> userList) {
            this.mContext=mContext;
            this.userList=userList;
            layoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // The extra count is the add cell that follows the users.
            return userList.size()+1;
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call, without reusing convertView, and the view and
            // headImage fields are overwritten with the latest cell.
            view = layoutInflater.inflate(R.layout.change_user_item_layout, null);
            headImage=(ImageView)view.findViewById(R.id.head_image);
            TextView firstLetter=(TextView)view.findViewById(R.id.username);
            if(position<userList.size()){
                // The URL is BasicService.IMAGE_URL with imagepath appended. It is built even when
                // imagepath is null but used only in the non-null branch below.
                String iamgeUrl= BasicService.IMAGE_URL+userList.get(position).imagepath;
                Log.d(TAG, "iamgeUrl======"+iamgeUrl);
                //显示用户名
                firstLetter.setText(userList.get(position).firstname+userList.get(position).lastname);
                //加载用户头像
                if(userList.get(position).imagepath!=null){
                    // The default user icon stands in while loading, for an empty URI and on
                    // failure. Images are cached in memory and on disk and drawn with rounded
                    // corners of radius 120.
                    DisplayImageOptions	options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.ic_test_user)
                            .showImageForEmptyUri(R.drawable.ic_test_user)
                            .showImageOnFail(R.drawable.ic_test_user)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .displayer(new RoundedBitmapDisplayer(120))
                            .build();
                    ImageLoader.getInstance().displayImage(iamgeUrl, headImage, options);
                }else{
                    headImage.setImageResource(R.drawable.ic_test_user);
                }
            }else{
                // Only the position equal to userList.size() reaches this branch, and it becomes
                // the add cell.
                headImage.setImageResource(R.drawable.ic_adduser);
                firstLetter.setText(R.string.add_user_title);
            }
            return view;
        }
    }
}
