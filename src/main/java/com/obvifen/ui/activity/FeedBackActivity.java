/*
 * Lets the user write feedback and hands it to a mail app. Tapping send with empty text shows a
 * hint toast and keeps the screen open. Otherwise it starts a SENDTO intent to the fixed
 * recipient, carrying a string-resource subject and the typed text, and then finishes. The back
 * control only finishes. onResume and onPause report the screen to MobclickAgent.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obvifen.R;
import com.obvifen.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Feedback: the text the user writes goes to the customer service address (the one the about
 * screen shows) through the mail app.
 */
public class FeedBackActivity extends Activity implements View.OnClickListener {

    /**
     * The recipient of every feedback mail: it is the only address put into the mailto URI below.
     */
    private String email = "service@mail.example";

    private EditText et_feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        et_feedback = (EditText) findViewById(R.id.et_feedback);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.tv_send).setOnClickListener(this);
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_send:
                String text = et_feedback.getText().toString();
                // isEmpty only catches a zero-length string, so text made of spaces alone is still
                // sent.
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.showToast(this, getString(R.string.ui1_feedback_hint));
                } else {
                    // ACTION_SENDTO with a mailto: URI resolves only to apps that handle that
                    // scheme, so the feedback goes out as mail and not through any share target.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ui1_feedback_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    // The screen closes right after handing off, whether or not the user goes on
                    // to send the mail.
                    finish();
                }
                break;
        }
    }
}
