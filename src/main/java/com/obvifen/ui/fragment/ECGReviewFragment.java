/*
 * Supplies the ECG review page's view by inflating fragment_ecgreview with an inflater taken from
 * the host activity rather than the one passed in.
 */
package com.obvifen.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvifen.R;
import com.obvifen.ui.component.ECGReviewView;

import java.util.Date;

public class ECGReviewFragment extends Fragment {

    private ECGReviewView ecgreview_view;

    private LinearLayout ll_ecg;
    private Date startDate;
    private long ecgId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater1.inflate(R.layout.fragment_ecgreview, container, false);
    }
}
