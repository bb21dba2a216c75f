/*
 * Edits the user's display name and returns it to the caller. init pre-fills the field from the
 * "new_name" extra, or shows a hint when that extra is missing or empty. It then styles the hint
 * and installs NameLengthFilter, which limits length with Chinese characters counting double and
 * drops spaces and punctuation. Save returns the text under "new_name" with RESULT_OK, or shows a
 * toast and stays when the text is empty. Cancel finishes without setting a result.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.utils.HintTextStyler;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserChangeNameActivity extends Activity implements
		OnClickListener {
	private ImageView cancelBtn;
	private TextView title;
	private TextView saveBtn;
	private TextView littleTile;
	private EditText editContent;
	private ImageView clearBtn;
	private TextView unitTxt;

	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_name_layout);
		init();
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

	private void init() {
		cancelBtn = (ImageView) findViewById(R.id.cancel_btn);
		title = (TextView) findViewById(R.id.title);
		saveBtn = (TextView) findViewById(R.id.save_btn);
		littleTile = (TextView) findViewById(R.id.little_title);
		editContent = (EditText) findViewById(R.id.edit_content);
		clearBtn = (ImageView) findViewById(R.id.clear_btn);
		unitTxt = (TextView) findViewById(R.id.unit);
		// 16 is a weighted limit. A Latin letter costs 1 and a character in U+4E00 to U+9FA5 costs
		// 2, so the field holds at most 16 letters or 8 such characters.
		InputFilter[] filters = { new NameLengthFilter(16) };
		editContent.setFilters(filters);
		
		name = getIntent().getStringExtra("new_name");
		if(name!=null&&!name.equals("")){
			editContent.setText(name);
		}else{
			editContent.setHint(R.string.name_hint);
		}
		
		unitTxt.setVisibility(View.GONE);
		littleTile.setText(R.string.name);
		// 调整EditText hint大小
		HintTextStyler newNameStyler = new HintTextStyler(editContent,
				getResources().getColor(R.color.gray_6), 16);
		newNameStyler.applyHintStyle();
		// Places the cursor after any pre-filled name.
		editContent.setSelection(editContent.getText().length());

		cancelBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			this.finish();
			break;
		case R.id.save_btn:
			// The current field text replaces the name read from the intent.
			name = String.valueOf(editContent.getText());
			if(TextUtils.isEmpty(name)){
				ToastUtils.showToast(UserChangeNameActivity.this, getString(R.string.please_write_name));
			}else{
				Intent intent = new Intent();
				intent.putExtra("new_name", name);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		case R.id.clear_btn:
			editContent.setText("");
			break;
		}
	}

	private class NameLengthFilter implements InputFilter {
		int MAX_EN;
		String regEx = "[\\u4e00-\\u9fa5]";

		public NameLengthFilter(int maxLength) {
			MAX_EN = maxLength;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// 汉字按两个长度计算
			// The range [dstart, dend) that the insertion replaces is not counted.
			String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length());
			// Weighted length of the text that stays. Each character counts 1, and getChineseCount
			// adds 1 more per CJK character; for example, kept text "ab中" gives 3 + 1 = 4.
			int dn = kept.length() + getChineseCount(kept);
			int sn = source.toString().length() + getChineseCount(source.toString());
			Pattern p = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
			Matcher m = p.matcher(source.toString());
			// Any rejected insertion is replaced by an empty string, so the whole edit is dropped.
			// For example, with 14 units kept, pasting "张三" (2 + 2 = 4) exceeds 16 and nothing is
			// inserted, while "ab" (2) fits exactly.
			if (dn + sn > MAX_EN) {
				Toast.makeText(UserChangeNameActivity.this,getString(R.string.error_input), Toast.LENGTH_SHORT).show();
				source = "";
			} else if (source.equals(" ")) {
				source = "";
			} else if (m.find()) {
				source = "";
			}

			return source;

		}

		/**
		 * Counts the matches of regEx. The pattern has no groups, so groupCount() is 0 and the
		 * inner loop adds exactly 1 for each matched character.
		 */
		private int getChineseCount(String msg) {
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(msg);
			int count = 0;
			while (m.find()) {
				for (int i = 0; i <= m.groupCount(); i++) {
					count = count + 1;

				}
			}
			return count;
		}

	}

}
