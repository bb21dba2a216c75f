/*
 * Shows the user agreement as a static layout whose back control finishes the screen. It reports
 * resume and pause to MobclickAgent, so the analytics count the time the screen is visible.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.obvifen.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the user agreement; opened from the registration screen.
 */
public class UserAgreemetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the MobclickAgent.onPause call below; dropping either side leaves the
        // screen's visit unbalanced in the analytics.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
