/*
 * Keeps the edited items in one ArrayList that is also the list view's adapter data, so each
 * change to the list is followed by notifyDataSetChanged. init parses the incoming text once, the
 * add button and row taps change the list, and the finish button packs the list into the result
 * intent. The back button closes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Edits the allergy list. It gets the shown text under "allergys" (items joined with "，", or the
 * no_content placeholder), lets the user add an item or remove one by tapping it, and returns the
 * list under "allergys". The callers join the list and cut the last comma, so an empty list goes
 * back as the placeholder alone.
 */
public class AllergyActivity extends Activity implements View.OnClickListener {

    private LinearLayout ll_back, ll_finish;
    private EditText et_allergy;
    private TextView tv_add;
    private ListView allergyList;

    private ArrayList<String> allergys = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allergy);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause below so that Umeng analytics can count the time spent on this
        // screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void init() {
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_finish = (LinearLayout) findViewById(R.id.ll_finish);
        et_allergy = (EditText) findViewById(R.id.et_allergy);
        tv_add = (TextView) findViewById(R.id.tv_add);
        allergyList = (ListView) findViewById(R.id.allergy_list);

        String text = getIntent().getStringExtra("allergys");
        // Splits on the full-width comma, so "A，B" becomes two items, while a text joined with
        // ASCII commas would stay as one item.
        if (!TextUtils.isEmpty(text) && !text.equals(getString(R.string.no_content))) {
            // addAll copies the fixed-size Arrays.asList view into the ArrayList, so items can
            // later be removed.
            allergys.addAll(Arrays.asList(text.split("，")));
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, allergys);
        allergyList.setAdapter(adapter);
        allergyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows allergys directly, so the tapped position is the index to
                // remove.
                allergys.remove(position);
                adapter.notifyDataSetChanged();
            }
        });

        ll_back.setOnClickListener(this);
        ll_finish.setOnClickListener(this);
        tv_add.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
            case R.id.tv_add:
                String item = et_allergy.getText().toString().trim();
                // The match is exact and case-sensitive: "Dust" is rejected if it is already
                // present, but "dust" is still added.
                if (!TextUtils.isEmpty(item) && !allergys.contains(item)) {
                    allergys.add(item);
                    adapter.notifyDataSetChanged();
                }
                // The field is cleared even when the item was rejected as empty or as a duplicate.
                et_allergy.setText("");
                break;
            case R.id.ll_finish:
                // Adding the placeholder changes allergys itself, but the activity finishes right
                // after, so the list view never shows it.
                if (allergys.isEmpty()) {
                    allergys.add(getString(R.string.no_content));
                }
                Intent intent = new Intent();
                intent.putStringArrayListExtra("allergys", allergys);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
