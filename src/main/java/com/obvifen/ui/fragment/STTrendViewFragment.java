/*
 * Shows an ST trend chart for a type and an array of values handed in through setData, and marks
 * the page start and end for the analytics agent on resume and pause. The stored values reach the
 * chart only once, in onCreateView; if setData has not been called by then, upData receives type 0
 * and a null array.
 */
package com.obvifen.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvifen.R;
import com.obvifen.ui.component.STTrendView;
import com.umeng.analytics.MobclickAgent;

public class STTrendViewFragment extends Fragment {

    private STTrendView sttrendview;
    private int type ;
    private double[] doubles_st;

    public STTrendViewFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        View mView = inflater1.inflate(R.layout.fragment_sttrendview, container, false);
        sttrendview = (STTrendView) mView.findViewById(R.id.sttrendview);
        sttrendview.upData(type,doubles_st);
        return mView;
    }

    public void setData(int type,double[] doubles_st) {
        this.type = type;
        this.doubles_st = doubles_st;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("stTrendView");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("stTrendView");
    }

}
