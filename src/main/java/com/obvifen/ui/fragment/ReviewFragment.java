/*
 * Drives the review page: each resume fetches the user profile, shows the name and avatar, and
 * only after that succeeds fetches the ECG test list. A list result rebuilds ecgList, the ten-slot
 * heart-rate histogram and a fresh RecyclerView adapter whose item taps open ReportActivity for
 * the tapped test. Tapping the avatar opens ChangeUserActivity unless an offline test is running.
 * Both network callbacks return early once the fragment is no longer added, and failures are only
 * logged, leaving what is on screen unchanged.
 */
package com.obvifen.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.ChangeUserActivity;
import com.obvifen.ui.activity.ReportActivity;
import com.obvifen.ui.adapter.RecyclerAdapter;
import com.obvifen.ui.component.HeartRateStatisticsView;
import com.obvifen.utils.DividerItemDecoration;
import com.obvifen.utils.PrefsHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("ValidFragment")
public class ReviewFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "ReviewFragment";
    private View view;
    private ImageView civ_user_head,iv_istest;
    private RecyclerView mRecyclerView;
    private RecyclerAdapter mRecyclerAdapter;
    private int[] hrData = new int[10]; //顺序直方图数据
    /**
     * Ten histogram values, replaced by a new array on each successful list load.
     */
    int[] avgheartrates =  new int[10];
    private HeartRateStatisticsView histogramview;
    String imagePath;
    private UserModel userModel;
    private TextView username;
    /**
     * Shared by the list callback, which refills it, and the item click handler, which reads the
     * tapped position from it.
     */
    List<EcgDataModel> ecgList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初始化布局
        view = inflater.inflate(R.layout.fragment_review, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        civ_user_head = (ImageView) view.findViewById(R.id.civ_user_head);
        iv_istest = (ImageView) view.findViewById(R.id.iv_istest);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        username = (TextView) view.findViewById(R.id.username);
        //默认图片是不显示的
        iv_istest.setVisibility(View.GONE);


        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1));


        histogramview = (HeartRateStatisticsView) view.findViewById(R.id.histogramview);

        // The avatar is the only view routed to onClick.
        civ_user_head.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civ_user_head:
                //修改用户
                if (HomepageFragment.isOffLineTesting[0]) {
                    Toast.makeText(getContext(), getString(R.string.mesuring_not_changeuser), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getContext(), ChangeUserActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * 获取心电测试列表
     */
    private void  getEcgDatas(){
        // Called only from getUser's success path, so the list is loaded after the profile.
        Log.d(TAG,"userid=======" + PrefsHelper.getUserId(getContext()));
        new EcgDataService(getContext()).getEcgDatas(new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response) {
                // An answer that comes after the page has left its activity is dropped; the next
                // resume loads again.
                if (!isAdded()) {
                    return;
                }
                Log.d(TAG,"心电测试列表获取成功");
                String json = response.body.toString();
                JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
                Gson gson = new Gson();
                //clear 原来的数据
                ReviewFragment.this.ecgList.clear();
                for (JsonElement ecg : jsonArray){
                    EcgDataModel ecgdata = gson.fromJson( ecg , EcgDataModel.class);
                    ecgList.add(ecgdata);
                }
                //确认数据临时数据尺寸,第一次默认全部显示为-1
                avgheartrates = new int[] {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
                //列表前10条数据倒序填入直方图数组，不足10条的位置保持-1
                if(ecgList.size() > 0){
                    // Entry i goes to slot 9 - i, so the first list entry lands at the right end.
                    // With 3 entries: i=0 goes to slot 9, i=1 to 8, i=2 to 7, and slots 0 to 6
                    // stay -1. A test with no average rate is written as 0, which keeps it apart
                    // from an empty slot.
                    for(int i = 0, j =  10 - 1; (i <= ecgList.size() -1 ) && (j >= 0); j--,i++){
                        if(ecgList.get(i).avgheartrate != null){
                            avgheartrates[j] = ecgList.get(i).avgheartrate.shortValue();
                        }else {
                            avgheartrates[j] = 0;
                        }
                    }
                }

                //设置直方图数据
                histogramview.upData(avgheartrates);
                // A new adapter is built on every load rather than updating the old one; its
                // footer shows the data_logining text.
                mRecyclerAdapter = new RecyclerAdapter(getContext(), ecgList);
                mRecyclerAdapter.setFootViewText(getString(R.string.data_logining));
                mRecyclerAdapter.setOnItemClickListener(new RecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(getContext(), ReportActivity.class);
                        // The tapped test's id goes as a long extra, together with the current
                        // time and an isTest value of -1.
                        intent.putExtra("ecgId", (long) ecgList.get(position).id);
                        intent.putExtra("allTime", new Date().getTime());
                        intent.putExtra("isTest", -1);
                        getContext().startActivity(intent);
                    }
                });
                mRecyclerView.setAdapter(mRecyclerAdapter);
            }

            @Override
            public void onFailure(String errorMsg, Throwable error) {
                Log.d(TAG,"心电测试列表获取失败");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the page after returning from ChangeUserActivity or
        // ReportActivity.
        getUser();
        MobclickAgent.onPageStart("review");
    }

    private void getUser() {
        new UserService(getContext()).getUser(new ResultCallback<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 response) {
                // Same guard as in the list callback: a late answer is dropped.
                if (!isAdded()) {
                    return;
                }
                Log.d(TAG, "获取用户信息成功 ");
                userModel = (UserModel) response.parseAs(UserModel.class);
                imagePath = userModel.imagepath;
                // First and last names are joined with no separator.
                username.setText(userModel.firstname + userModel.lastname);

                //先加载默认图片，服务器上图片存在时缓存到Imageloader
                if (!(imagePath == null)) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.ic_test_user) //设置图片在下载期间显示的图片
                            .showImageForEmptyUri(R.drawable.ic_test_user)//设置图片Uri为空或是错误的时候显示的图片
                            .showImageOnFail(R.drawable.ic_test_user)  //设置图片加载/解码过程中错误时候显示的图片
                            .displayer(new RoundedBitmapDisplayer(120))//是否设置为圆角，弧度为多少
                            .build();
                    String imageUrl = BasicService.IMAGE_URL + imagePath;
                    Log.d(TAG, "imageUrl====" + imageUrl);
                    ImageLoader.getInstance().displayImage(imageUrl, civ_user_head, options);
                } else {
                    civ_user_head.setImageResource(R.drawable.ic_test_user);
                }

                // If the profile request fails, this is never reached and the ECG list is not
                // refreshed.
                getEcgDatas();
            }

            @Override
            public void onFailure(String errorMsg, Throwable error) {
                Log.d(TAG, "获取用户信息失败");
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("review");
    }
}
