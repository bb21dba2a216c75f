/*
 * Shows the account's users from the server and lets the person pick the default user, edit or
 * delete a user, or add one through a footer row. onResume reloads the list on every return. Each
 * load replaces userList and userAdapter, which the row, footer and result callbacks then read.
 * Choosing a default first fetches the full user record, then sends it back with isdefault set,
 * and only after the update succeeds stores the id and agent code through PrefsHelper. Deleting
 * asks for confirmation and then changes the list only when the server call succeeds.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class UserManagerActivity extends Activity implements OnClickListener {



	private final String TAG = "UserManagerActivity";

	private ListView listView;
	private ImageView cancleBtn;
	
	/**
	 * Built once by initFooterView and reused across loads as the add-user row after the last
	 * user.
	 */
	View footerView ;
	
	/**
	 * Replaced by a new list on each successful load. The adapter, footer and result callbacks all
	 * read this field.
	 */
	ArrayList<UserModel> userList;
	
	private LinearLayout loadFailLayout;
	private TextView retry;
	
	/**
	 * Request codes that route results from AddUserActivity and UserSettingNewActivity in
	 * onActivityResult.
	 */
	private final int ADD_USER = 1;
	private final int USER_SETTING = 2;
	
	MyAdapter userAdapter;
	
	/**
	 * Held in a field so the dialog's own button listeners can dismiss it. Each new dialog
	 * replaces the previous one.
	 */
	AlertDialog deleteDialog ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_manager_layout);
		listView = (ListView) findViewById(R.id.listview);
		cancleBtn = (ImageView) findViewById(R.id.cancel_btn);
		loadFailLayout = (LinearLayout) findViewById(R.id.load_fail_layout);
		retry = (TextView) findViewById(R.id.retry);
		cancleBtn.setOnClickListener(this);
	
	}
	 
	@Override
	protected void onResume()
	{
		super.onResume();
		getUsers();
		initFooterView();
		// Paired with MobclickAgent.onPause in onPause for the analytics session.
		MobclickAgent.onResume(this);
	}
 
	private void initFooterView() { 
		// Only the first call inflates, so repeated onResume calls keep a single footer instance.
		if (footerView==null) {

			footerView = LayoutInflater.from(this).inflate(R.layout.block_list_item, null); 
	
			ImageView headImage = (ImageView)footerView.findViewById(R.id.head_image);
			ImageView isCheckIcon = (ImageView) footerView.findViewById(R.id.is_check_icon);
			TextView username = (TextView)footerView.findViewById(R.id.username);
			TextView edit = (TextView)footerView.findViewById(R.id.edit);
			TextView delete = (TextView)footerView.findViewById(R.id.delete);
			View line = footerView.findViewById(R.id.line);
			 
			headImage.setImageResource(R.drawable.adduser);
			username.setText(R.string.add_user_title);
			isCheckIcon.setVisibility(View.GONE);
			// Edit and delete are INVISIBLE rather than GONE, so they keep their space and the
			// title lines up with the user rows above.
			edit.setVisibility(View.INVISIBLE);
			delete.setVisibility(View.INVISIBLE);
			line.setVisibility(View.GONE);
			
		} 
	}

	private void getUsers() {

		// Shown on every call, retries included. Both callbacks hide it.
		LoadingDialog.createLoadingDialog(this,
				getString( R.string.data_logining));
		
		// This one instance also serves the getUser and updateUserInfo calls made later from row
		// taps.
		final UserService getUserListService = new UserService(this);
		
		getUserListService.getUserList(new ResultCallback<AsynClient.Response2>() {
			@Override
			public void onSuccess(AsynClient.Response2 response) {
				LoadingDialog.hideLoadingDialog();
				Log.d(TAG, "用户列表获取成功");
				
				loadFailLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				
				String userListResult = response.body.toString();
				JsonParser parser = new JsonParser();
				// The body must be a JSON array. Gson's getAsJsonArray throws when it is not.
				JsonArray jsonArray = parser.parse(userListResult).getAsJsonArray();
				Gson gson = new Gson();
				userList = new ArrayList<UserModel>();
				for (JsonElement user : jsonArray) {
					UserModel userEntity = gson.fromJson(user, UserModel.class);
					userList.add(userEntity);
				}
				
				// A fresh adapter starts with no checked row. getView then marks the row whose id
				// matches the stored user id.
				userAdapter = new MyAdapter(UserManagerActivity.this, userList);
				
				// The footer is added only when none is attached, so repeated loads do not stack
				// footers, and it is attached before setAdapter.
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView);
				}
				listView.setAdapter(userAdapter);
				
				footerView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						Log.d(TAG, "userList.size()====="+userList.size());
						
						// Five users is the cap. At five or more, a toast names the limit, built
						// from two strings around the number 5. Below it, AddUserActivity opens
						// and reports back as ADD_USER.
						if (userList.size() >=5) {
							ToastUtils.showToast(UserManagerActivity.this, getString(R.string.adduser_num1)+5+getString(R.string.adduser_num2));
						} else {
							Intent intent = new Intent(UserManagerActivity.this, AddUserActivity.class);
							intent.putExtra("userManager", "userManager");
							startActivityForResult(intent, ADD_USER);
						}
					}
				});
				
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,final int position,
							long id) {
						
						// Kept for this tap alone, so a later tap before these callbacks answer does
						// not change the user they write to.
						final String changeUserId = String.valueOf(userList.get(position).id);
						
						//先获取用户原始信息
						getUserListService.getUser(changeUserId, new ResultCallback<AsynClient.Response2>() {
							
							@Override
							public void onSuccess(AsynClient.Response2 axonResponse) {
								// The full record is fetched first, so the update sends every
								// field back with only isdefault changed to true.
								UserModel originUserInfo = axonResponse.parseAs(UserModel.class);
								
								originUserInfo.isdefault = true;
								
								getUserListService.updateUserInfo(changeUserId, originUserInfo, new ResultCallback<AsynClient.Response2>() {

									@Override
									public void onSuccess(AsynClient.Response2 response) {
										
										Log.d(TAG,"修改用户成功");
										
										UserModel userModel = response.parseAs(UserModel.class);
										
										// The id is stored before the redraw because getView
										// compares each row with the stored id. That way its mark
										// lands on the same row that setChecked names.
										PrefsHelper.setUserId(UserManagerActivity.this, changeUserId);
										PrefsHelper.setAgentCode(UserManagerActivity.this, userModel.agentCode);
										
										
										userAdapter.setChecked(position);
										userAdapter.notifyDataSetInvalidated();
										
										Intent data = new Intent();
										// RESULT_OK tells the opening screen that the default user
										// changed. The intent carries no extras.
										setResult(RESULT_OK, data);
									}

									@Override
									public void onFailure(
											String error,
											Throwable e) {
										Log.d(TAG,"修改用户失败");
										// Only errors whose message contains "Network" show a
										// toast. Other update failures are only logged.
										if (error.contains("Network")) {
											ToastUtils.showToast(UserManagerActivity.this, getString(R.string.neterror_change_user_fail));
										}
									}
								});
							}
							
							@Override
							public void onFailure(String error, Throwable e) {
								Log.d(TAG,"修改用户失败");
								// Same rule applies when fetching the original record fails, and
								// no update is sent.
								if (error.contains("Network")) {
									ToastUtils.showToast(UserManagerActivity.this, getString(R.string.neterror_change_user_fail));
								}
							}
						});
				 
					}
				});

			}
			
			@Override
			public void onFailure(String error, Throwable e) {
				
				LoadingDialog.hideLoadingDialog();
				
				// A failed load swaps the list for the failure layout.
				loadFailLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				
				// The retry label differs for network errors and other errors.
				if (error.contains("Network")) {
					retry.setText(R.string.no_network_load_fail);
				} else {
					retry.setText(R.string.load_fail);
				}
				
				retry.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping turns the label orange and reloads. The next failure sets it
						// back to gray at the end of this callback.
						retry.setTextColor(getResources().getColor(R.color.orange_click));
						getUsers();
					}
				});
				retry.setTextColor(getResources().getColor(R.color.gray_14));
				
				Log.d(TAG, "用户列表获取失败");
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Android calls this just before onResume. With the footer removed, the reload there finds
		// no footer and attaches it again before the new adapter is set.
		listView.removeFooterView(footerView);
		
		switch (requestCode) {
		case ADD_USER:
			// Only a confirmed add fetches the current user. A cancelled add leaves the list to
			// the reload in onResume.
			if (resultCode == RESULT_OK) {
				//获取当前用户信息
				UserService userService = new UserService(this);
				userService.getUser( new ResultCallback<AsynClient.Response2>() {
					
					@Override
					public void onSuccess(AsynClient.Response2 axonResponse) {
						Log.d(TAG,"获取用户信息成功");
						
						UserModel userModel = axonResponse.parseAs(UserModel.class);
						// The fetched user is appended and marked as the last row, unless the list
						// reloaded in onResume answered first and already holds it.
						if (!isListed(userModel)) {
							userList.add(userModel);
						}
						userAdapter.setChecked(userList.size()-1);
						userAdapter.notifyDataSetChanged();	
						Intent dataIntent = new Intent();
						setResult(RESULT_OK, dataIntent);
					}
					
					@Override
					public void onFailure(String error, Throwable e) {
						Log.d(TAG, "throwable======="+error);
						Log.d(TAG,"获取用户信息失败");
					}
				});
			}
			break;
		case USER_SETTING:
			// Handled like ADD_USER: the fetched user is appended if missing, and the last row is
			// checked.
			if (resultCode == RESULT_OK) {
				UserService userService = new UserService(this);
				userService.getUser( new ResultCallback<AsynClient.Response2>() {
					
					@Override
					public void onSuccess(AsynClient.Response2 axonResponse) {
						Log.d(TAG,"获取用户信息成功");
						UserModel userModel = axonResponse.parseAs(UserModel.class);
						if (!isListed(userModel)) {
							userList.add(userModel);
						}
						userAdapter.setChecked(userList.size()-1);
						userAdapter.notifyDataSetChanged();	
						Intent dataIntent = new Intent();
						setResult(RESULT_OK, dataIntent);
					}
					
					@Override
					public void onFailure(String error, Throwable e) {
						Log.d(TAG, "throwable======="+error);
						Log.d(TAG,"获取用户信息失败");
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/** Whether the list already holds a user with this id. */
	private boolean isListed(UserModel user) {
		// Linear match on id only, so the same user fetched twice counts once even if other fields
		// differ.
		for (UserModel listed : userList) {
			if (listed.id.equals(user.id)) {
				return true;
			}
		}
		return false;
	}

	class MyAdapter extends BaseAdapter {
		
		private Context mContext;
		private ArrayList<UserModel> userListData;
		 /**
		  * Index of the row that shows the check mark. -1 means none until setChecked or getView
		  * sets it.
		  */
		 private int checked = -1;
		 
		public MyAdapter(Context mContext, ArrayList<UserModel> userListData) {
			this.mContext = mContext;
			this.userListData = userListData;
		}
		
		/**
		 * Only stores the index. Callers must notify the adapter for rows to redraw.
		 */
		public void setChecked(int checked){
			this.checked = checked;
		}

		@Override
		public int getCount() {
			return userListData.size();
		}

		@Override
		public Object getItem(int position) {
			return userListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			 
			// A recycled row brings its ViewHolder in the tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) { 
				convertView = LayoutInflater.from(mContext).inflate(R.layout.block_list_item, null);
				
				holder = new ViewHolder();
				holder.headImage = (ImageView)convertView.findViewById(R.id.head_image);
				holder.isCheckIcon = (ImageView) convertView.findViewById(R.id.is_check_icon);
				holder.username = (TextView)convertView.findViewById(R.id.username);
				holder.edit = (TextView)convertView.findViewById(R.id.edit);
				holder.delete = (TextView)convertView.findViewById(R.id.delete);
				holder.line = convertView.findViewById(R.id.line);
				
				convertView.setTag(holder);
				
			} else { 
				holder = (ViewHolder)convertView.getTag();
			}
			
			// position必须在范围内 否则越界
			if (position< userListData.size()) {
				// A row matching the stored user id takes over checked. The mark therefore follows
				// the id saved through PrefsHelper.
				if(PrefsHelper.getUserId(UserManagerActivity.this).equals(String.valueOf(userListData.get(position).id))){
					checked = position;
				}
				if (checked == position ) {
					holder.isCheckIcon.setVisibility(View.VISIBLE);
				}else{
					holder.isCheckIcon.setVisibility(View.GONE);
				}
				
				// Listeners are rebound on every bind, so a recycled row acts on the position it
				// now shows.
				holder.edit.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(UserManagerActivity.this,UserSettingNewActivity.class);
						// The id is passed as a string with the same marker extra as the add flow.
						// The result returns as USER_SETTING.
						intent.putExtra("userId", String.valueOf(userListData.get(position).id));
						intent.putExtra("userManager", "userManager");
						startActivityForResult(intent, USER_SETTING);
					}
				});
				
				holder.delete.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// With one user left, delete only shows a toast, so the list never loses
						// its last user through this button.
						if (userListData.size()>1) {
							String deleteUserId = String.valueOf(userListData.get(position).id);
							Log.d(TAG, "deleteUserId======"+deleteUserId);
							createDeleteUserDialog(position,deleteUserId);
						} else {
							ToastUtils.showToast(UserManagerActivity.this, getString(R.string.keep_least_one_user));
						}
					}
				});
				
				// Built even when imagepath is null, but used only in the non-null branch below.
				final String imageUrl = BasicService.IMAGE_URL
						+ userListData.get(position).imagepath;
				// First and last name are joined with no separator, so "Ann" and "Lee" show as
				// "AnnLee".
				holder.username.setText(userListData.get(position).firstname+userListData.get(position).lastname);
				
				if (userListData.get(position).imagepath != null) {
					// The default head image covers loading, empty and failed loads. Images are
					// cached in memory and on disk, with corners rounded at a 120-pixel radius.
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.ic_test_user)
							.showImageForEmptyUri(R.drawable.ic_test_user)
							.showImageOnFail(R.drawable.ic_test_user)
							.cacheInMemory(true).cacheOnDisk(true)
							.displayer(new RoundedBitmapDisplayer(120))
							.build();

					ImageLoader.getInstance().displayImage(imageUrl,
							holder.headImage, options);

				} else {
					holder.headImage.setImageResource(R.drawable.ic_test_user);
				}
			}
			return convertView;
		}

		
		
		class ViewHolder {
			ImageView headImage;
			ImageView isCheckIcon;
			TextView username;
			TextView edit;
			TextView delete;
			View line;
		}
		
	}
	
	public void createDeleteUserDialog(final int deletePosition,final String deleteUserId){
		// The dialog is shown before its window content is replaced, so the custom layout goes in
		// after the dialog builds its own. The lookups below then search that custom layout.
		deleteDialog = new AlertDialog.Builder(this, R.style.SetHeadPortraitDialog).create();
		deleteDialog.show(); 
		deleteDialog.getWindow().setContentView(R.layout.dialog_remind_layout);
		deleteDialog.setCanceledOnTouchOutside(true);
	       
		TextView content_msg = (TextView)deleteDialog.getWindow().findViewById(R.id.remind_content_msg);
		content_msg.setText(R.string.sure_delete_user);
		TextView confirm_btn = (TextView)deleteDialog.getWindow().findViewById(R.id.dialog_confirm_btn);
		confirm_btn.setText(R.string.confirm);
		
		deleteDialog.getWindow().findViewById(R.id.dialog_confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "deletePosition======"+deletePosition);
				// The list is not touched here. deleteUser removes the row only after the server
				// confirms.
				deleteUser(deletePosition,deleteUserId);
				deleteDialog.dismiss();
			}
		});
		
		deleteDialog.getWindow().findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
	}
	
	private void deleteUser(final int deletePosition,final String deleteUserId) {
		
		UserService delete = new UserService(this);
		
		delete.deleteUser(deleteUserId, new ResultCallback<AsynClient.Response2>() {
			
			@Override
			public void onSuccess(AsynClient.Response2 response) {
				Log.d(TAG, "删除用户成功");				
				// Removes by the index captured when the row was bound.
				userList.remove(deletePosition);
				Log.d(TAG, "userList.size()======"+userList.size());
				// If the deleted user was the stored default, the first remaining user takes over.
				// With [A, B, C] and B as default, deleting position 1 leaves [A, C], and A's id
				// and agent code are stored.
				if (deleteUserId.equals(PrefsHelper.getUserId(UserManagerActivity.this))) {
					// 删除后列表已前移，新的默认用户位于下标0
					if (deletePosition == 0) {
						PrefsHelper.setUserId(UserManagerActivity.this, String.valueOf(userList.get(0).id)); 
						PrefsHelper.setAgentCode(UserManagerActivity.this, String.valueOf(userList.get(0).agentCode)); 
					} else {
						PrefsHelper.setUserId(UserManagerActivity.this, String.valueOf(userList.get(0).id)); 
						PrefsHelper.setAgentCode(UserManagerActivity.this, String.valueOf(userList.get(0).agentCode)); 
					}
				}
				// Redraws rows, so getView moves the check mark to the row of the stored id.
				userAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(String error,
					Throwable e) {
				// Only network errors show a toast. The row stays listed on any failure.
				if (error.contains("Network")) {
					ToastUtils.showToast(UserManagerActivity.this, getString(R.string.neterror_delete_fail));
				}
				Log.d(TAG, "删除用户失败");
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	

}
