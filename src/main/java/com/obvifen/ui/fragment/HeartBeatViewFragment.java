/*
 * Shows a heartbeat chart for arrays handed in through setData, and reports the page to the
 * analytics agent as started on resume and ended on pause. setData must come before the view is
 * created: onCreateView passes whatever arrays are stored at that moment to HeartBeatView.upData,
 * and later setData calls do not reach the chart.
 */
package com.obvifen.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvifen.R;
import com.obvifen.ui.component.HeartBeatView;
import com.umeng.analytics.MobclickAgent;

public class HeartBeatViewFragment extends Fragment {

    public HeartBeatView heartbeatview;
    private int[] data;
    private int[] xText;

    /**
     * A public no-argument constructor lets the framework recreate the fragment.
     */
    public HeartBeatViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        View mView = inflater1.inflate(R.layout.fragment_heartbeatview, container, false);

        heartbeatview = (HeartBeatView) mView.findViewById(R.id.heartbeatview);
        heartbeatview.upData(data, xText);
        return mView;
    }

    public void setData(int[] data, int[] xText) {
        this.data = data;
        this.xText = xText;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("heartBeatview");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("heartBeatview");
    }

}
