/*
 * Displays fixed sample series in a TrendView and an STTrendView. onCreate inflates the layout and
 * finds both views by id. It calls isShowMaxMin(true) and then upData on TrendView with an integer
 * array, and calls upData on STTrendView with a double array. No data is read from outside the
 * activity.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.obvifen.R;
import com.obvifen.ui.component.STTrendView;
import com.obvifen.ui.component.TrendView;

public class TestEricActivity extends Activity{
	private TrendView trendview;
	private STTrendView sttrendview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_eric);
		this.trendview = (TrendView) this.findViewById(R.id.trendview);
		this.sttrendview = (STTrendView) this.findViewById(R.id.sttrendview);
		// Hard-coded integer samples, passed unchanged to TrendView. Their count is logged below.
		int[] rr = {56, 65, 72, 136, 110, 150, 160, 158, 202, 147, 162, 147, 123, 113, 114, 115, 110, 109, 105, 109,
				107, 95, 98, 92, 105, 92, 91, 85, 67, 49, 59, 57, 147, 164, 150,
				56, 65, 72, 136, 110, 150, 160, 158, 189, 147, 162, 147, 123, 113, 114, 115, 110, 109, 105, 109,
				107, 95, 98, 92, 105, 92, 91, 85, 67, 49, 59, 57, 147, 164, 150,
				56, 65, 72, 136, 110, 150, 160, 158, 189, 147, 162, 147, 123, 113, 114, 115, 110,
				147, 162, 147, 123, 113, 114, 115, 110, 109, 105, 109,
				107, 95, 98, 92, 105, 92, 91, 85, 67, 49, 59, 57, 147, 164, 150,
				56, 65, 72, 136, 110, 150, 160, 158, 189,
				109, 147, 162, 147, 123, 113, 114, 115, 110,
				109, 105, 109,
				107, 95, 98, 92, 105, 92, 91, 85, 67, 49, 59, 57, 147, 164, 150,
				56, 65, 72, 136, 110, 150, 160, 158, 189,
				105, 109,
				107, 95, 98, 92, 105, 92, 91, 85, 67, 49, 59, 57, 147, 164, 150,
				56, 65, 72, 136, 110, 150, 160, 158, 189, 147, 162, 147, 123, 113, 114, 115, 110,
				109, 105, 109,
				107, 95, 98, 92, 105, 92, 91, 85, 67, 49, 59, 57, 147, 164, 150,
				56, 65, 72, 136, 110, 150, 160, 158, 189, 147, 162, 147, 123, 113, 114, 115, 110,
				109, 105, 109,
				107, 95, 98, 92, 105, 92, 91, 85, 67, 49, 59, 57, 147, 164, 150};
		this.trendview.isShowMaxMin(true);
		// The array is passed whole, along with the leading arguments 2 and 99 as they stand.
		this.trendview.upData(2, 99, rr);
		// Hard-coded double samples for STTrendView, including negative values. Their count is
		// logged below.
		double[] bb = {-1.0899999999999999, -1.09, -0.56, 1.36, -2.11, -1.09, 2.03, 1.11, -0.56, 2.03, 1.11, -0.56, 1.02, 2.03, 1.11, 1.36, -2.11, -1.09, -0.56,
				1.36, -2.11, -1.09, 2.03, 1.11, -0.56, 2.03, 1.11, -0.56, 1.02, 2.03, 1.11, 1.36, -2.11, -1.09, -0.56, 1.36, -2.11, -1.09, 2.03,
				1.11, -0.56, 1.36, -0.56, 1.36, 1.11, 1.36, -2.11, -1.09, -0.56, 1.36, -2.11, -1.09, 2.03, 1.11, -0.56, 2.03, 1.11, -0.56, 1.02,
				2.03, 1.11, 1.36, -2.11, -1.09, -0.56, 1.36, -2.11, -1.09, 2.03, 1.11, -0.56, 1.36, -0.56, 1.36, 1.11, 1.36, -2.11, -1.09, -0.56,
				1.36, -2.11, -1.09, 2.03, 1.11, -0.56, 2.03, 1.11, -0.56, 1.02, 2.03, 1.11, 1.36, -2.11, -1.09, -0.56, 1.36, -2.11, -1.09, 2.03,
				1.11, -0.56, 1.36, -0.56, 1.36, -2.11, -1.09, -0.56, 1.36, -2.11, -1.09, 2.03, 1.11, -0.56, 1.36, -2.11, -1.09};
		// Both array lengths are logged at error level under the tag "======", so they stay
		// visible even when lower log levels are filtered out.
		Log.e("======",rr.length + " ");
		Log.e("======",bb.length + " ");
		// STTrendView receives the double series with the single leading argument 1.
		this.sttrendview.upData(1,bb);
	}

}
