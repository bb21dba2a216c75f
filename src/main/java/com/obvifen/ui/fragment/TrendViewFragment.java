package com.obvifen.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * The heart-rate trend page beside ECGReviewFragment, HeartBeatViewFragment and
 * STTrendViewFragment. ReportActivity only declares a field of this type and draws its TrendView
 * straight into the report, so nothing more is used.
 */
public class TrendViewFragment extends Fragment {
}
