/*
 * Backs a list of 23 fixed alarm names, each row with an on/off switch image. The first two rows
 * get a fixed open image and no click handler, and rows 2 and 3 also show a heart-value settings
 * block. Every other row draws its switch from the boolean array passed to the constructor. Its
 * SwitchListener flips both the image and that same array entry on each tap, so the caller's array
 * holds the current switch states afterwards.
 */
package com.obvifen.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;

public class AlarmAdapter extends BaseAdapter {
    /**
     * The row index doubles as the index into isOff, so the caller's array needs at least as many
     * entries as there are names here.
     */
    String[] alarmNames = new String[]{"停搏","室颤/室速","心动过速","心动过缓","室性过速","室性过缓","非持续性室速",
    "室性节律","多连发室早","室性成对","多形PVCs","室性二联律","室性三联律","室性单发","心律不齐","房颤","暂停","漏搏",
    "感知失败","输出失败","夺获失败","ST抬高","ST压低"};
    private int currentPosition = 0;
    /**
     * Stored by reference, so SwitchListener writes straight into the caller's array. A true entry
     * shows btn_h_open and a false one shows btn_close.
     */
    private boolean[] isOff; 
    ViewHolder holder;
    private Context mContext;
    public AlarmAdapter (Context context,boolean[] isOff){
        this.isOff = isOff;
        this.mContext = context;
    }
    @Override
    public int getCount() {
        return alarmNames.length;
    }

    @Override
    public Object getItem(int position) {
        return alarmNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Rows 0 and 1 never read or write isOff, so whatever the caller stored at those two
        // indexes is left as it was.
        if (position == 0||position == 1){
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.alarm_setting_item_layout, null);
            ImageView alarmSwitchBtn = (ImageView) view.findViewById(R.id.alarm_switch_btn);
            TextView alarmName = (TextView) view.findViewById(R.id.alarm_name);
            ImageView selectIcon = (ImageView) view.findViewById(R.id.select_icon);
            selectIcon.setVisibility(View.GONE);
            // These two alarms are always on and cannot be toggled
            alarmSwitchBtn.setImageResource(R.drawable.btn_d_open);
            if (position == 0){
                alarmName.setText(alarmNames[position]);
            }
            if (position == 1){
                alarmName.setText(alarmNames[position]);
            }
        }else {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.alarm_setting_item_layout, null);
            holder.alarmSwitchBtn = (ImageView) view.findViewById(R.id.alarm_switch_btn);
            holder.alarmName = (TextView) view.findViewById(R.id.alarm_name);
            holder.selectIcon = (ImageView) view.findViewById(R.id.select_icon);
            holder.heartLayout = (LinearLayout) view.findViewById(R.id.heart_value_setting_layout);
            // Only the two rows right after the fixed ones show the heart-value block; all other
            // rows keep the layout's own visibility for it.
            if (position == 2||position == 3){
                holder.heartLayout.setVisibility(View.VISIBLE);
            }
            holder.selectIcon.setVisibility(View.GONE);
            // The image is picked from the current array entry, so a row rebuilt after a tap shows
            // the toggled state.
            if (isOff[position]){
                holder.alarmSwitchBtn.setImageResource(R.drawable.btn_h_open);
                isOff[position] = true;
            } else{
                holder.alarmSwitchBtn.setImageResource(R.drawable.btn_close);
                isOff[position] = false;
            }
                holder.alarmName.setText(alarmNames[position]);
            // The listener captures this row's index and image view, so a tap changes exactly the
            // entry and image built here.
            holder.alarmSwitchBtn.setOnClickListener(new SwitchListener(position,holder.alarmSwitchBtn));
        }

        return view;
    }

    class ViewHolder{
        ImageView alarmSwitchBtn;
        TextView alarmName;
        ImageView selectIcon;
        LinearLayout heartLayout;
    }

    /**
     * Flips one row's switch, keeping the shared isOff entry and the displayed image in step.
     */
    class SwitchListener implements  View.OnClickListener{

        private int position;
        private ImageView isSwitchBtn;
        public SwitchListener(int position,ImageView isSwitchBtn){
            this.position = position;
            this.isSwitchBtn = isSwitchBtn;
        }
        @Override
        public void onClick(View v) {
            currentPosition = position;
            // Only the switch image's id is handled, and a click from any other view does nothing.
            switch (v.getId()) {
                case R.id.alarm_switch_btn:
                    // A true entry becomes false and shows btn_close, and a false entry becomes
                    // true and shows btn_h_open.
                    if (isOff[currentPosition]) {
                        isSwitchBtn.setImageResource(R.drawable.btn_close);
                        isOff[currentPosition] = false;
                    } else {
                        isSwitchBtn.setImageResource(R.drawable.btn_h_open);
                        isOff[currentPosition] = true;
                    }
                    break;
            }
        }
    }
}
