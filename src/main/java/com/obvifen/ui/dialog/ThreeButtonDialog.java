/*
 * A modal dialog with a title, a message and confirm, center and cancel buttons, each forwarded to
 * its own callback on the listener. As in the one-button dialog, the constructor stores the text
 * and init builds the views in onCreate with a width of 80% of the screen. Cancelling is left at
 * the Dialog default, so the back key can close it without calling doCancel. setValue changes the
 * text after the views exist.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvifen.R;

public class ThreeButtonDialog extends Dialog{

    private Context context;

    private String titleMsg;
    private String remindMsg;
    private String confirmButtonText;
    private String centerButtonText;
    /**
     * Text for the cancel button.
     */
    private String cacelButtonText;

    private TextView title;
    private TextView remind;

    private TextView confirmBtn;
    private TextView centerBtn;
    private TextView cancelBtn;

    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doConfirm();
        void doCenter();
        void doCancel();

    }


    /**
     * Only stores the text; the views are created in onCreate.
     */
    public ThreeButtonDialog(Context context,String titleMsg,
                             String remindMsg, String confirmButtonText,String centerButtonText,String cacelButtonText) {
        super(context, R.style.SetHeadPortraitDialog);
        this.context = context;
        this.titleMsg = titleMsg;
        this.remindMsg = remindMsg;
        this.confirmButtonText = confirmButtonText;
        this.centerButtonText = centerButtonText;
        this.cacelButtonText = cacelButtonText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    /**
     * Each button gets its own listener instance, and each picks the callback from the clicked
     * view id.
     */
    public void init(){

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_threebtn_layout, null);
        setContentView(view);

        title = (TextView) view.findViewById(R.id.title_msg);
        remind = (TextView) view.findViewById(R.id.remind_content_msg);

        confirmBtn = (TextView) view.findViewById(R.id.dialog_confirm_btn);
        cancelBtn = (TextView) view.findViewById(R.id.dialog_cancel_btn);
        centerBtn = (TextView) view.findViewById(R.id.dialog_center_btn);

        title.setText(titleMsg);
        remind.setText(remindMsg);

        confirmBtn.setText(confirmButtonText);
        centerBtn.setText(centerButtonText);
        cancelBtn.setText(cacelButtonText);

        confirmBtn.setOnClickListener(new clickListener());
        cancelBtn.setOnClickListener(new clickListener());
        centerBtn.setOnClickListener(new clickListener());


        Window dialogWindow =getWindow();

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        DisplayMetrics d = context.getResources().getDisplayMetrics();
        // A 720 px wide screen gives a dialog 576 px wide.
        lp.width = (int) (d.widthPixels * 0.8);

        dialogWindow.setAttributes(lp);


    }
    /**
     * Works only after onCreate has built the views. The center button's text is left unchanged.
     */
    public void setValue(String titleMsg,
                         String remindMsg, String confirmButtonText, String cacelButtonText) {
        this.title.setText(titleMsg);
        this.remind.setText(remindMsg);
        this.confirmBtn.setText(confirmButtonText);
        this.cancelBtn.setText(cacelButtonText);

    }

    /**
     * Must be set before any button is pressed, because onClick calls it without checking for
     * null.
     */
    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }



    /**
     *  click Listener
     */
    private class clickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_confirm_btn:

                    clickListenerInterface.doConfirm();
                    break;
                case R.id.dialog_cancel_btn:

                    clickListenerInterface.doCancel();
                    break;
                case R.id.dialog_center_btn:

                    clickListenerInterface.doCenter();
                    break;

                default:
                    break;
            }
        }
    }
}
