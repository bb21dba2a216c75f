/*
 * A modal dialog with a title, a message and one confirm button. The constructor only stores the
 * text; onCreate calls init when the dialog is first created, and init builds the views, blocks
 * cancelling and sets the width to 80% of the screen. A confirm tap calls doConfirm on the
 * listener given to setClicklistener; the dialog does not dismiss itself.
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

public class OneButtonDialog extends Dialog{

    /**
     * Used to inflate the layout and to read the display width.
     */
    private Context context;

    private String titleMsg;
    private String remindMsg;
    private String confirmButtonText;

    private TextView title;
    private TextView remind;

    private TextView confirmBtn;

    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doConfirm();
    }


    public OneButtonDialog(Context context,String titleMsg,
                           String remindMsg, String confirmButtonText) {
        super(context, R.style.SetHeadPortraitDialog);
        this.context = context;
        this.titleMsg = titleMsg;
        this.remindMsg = remindMsg;
        this.confirmButtonText = confirmButtonText;
    }

    /**
     * The views exist only after this runs, on the first show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    public void init(){

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_onebtn_layout, null);
        setContentView(view);

        title = (TextView) view.findViewById(R.id.title_msg);
        remind = (TextView) view.findViewById(R.id.remind_content_msg);

        confirmBtn = (TextView) view.findViewById(R.id.dialog_confirm_btn);


        title.setText(titleMsg);
        remind.setText(remindMsg);

        confirmBtn.setText(confirmButtonText);

        confirmBtn.setOnClickListener(new clickListener());

        // Neither the back key nor a tap outside closes the dialog, so the listener has to dismiss
        // it.
        setCancelable(false);

        Window dialogWindow =getWindow();

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        DisplayMetrics d = context.getResources().getDisplayMetrics();
        // A 1080 px wide screen gives a dialog 864 px wide.
        lp.width = (int) (d.widthPixels * 0.8);

         dialogWindow.setAttributes(lp);


    }


    /**
     * Set this before the user can press confirm, because onClick calls the listener without
     * checking for null.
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

                default:
                    break;
            }
        }
    }
}
