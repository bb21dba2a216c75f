/*
 * Builds a dialog that shows a title, a message and two text buttons, and reports button taps to a
 * caller-supplied ClickListenerInterface. The constructor stores the four texts and calls init(),
 * which inflates the shared remind layout, hides its common section, shows the update section,
 * fills in the texts and sizes the window. init() runs again from onCreate, so the view is
 * inflated anew when the dialog is first created for showing, and the stored texts are applied
 * again. Taps do nothing until setClicklistener has been called, and the dialog never dismisses
 * itself.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;

/**
 * @Title: UpdateAppDialog.java
 * @Package com.obvifen.ui.dialog
 * @Description: app更新提醒的dialog
 */

public class UpdateAppDialog extends Dialog {
    private Context context;
    private LinearLayout commonLayout,updateLayout;
    private TextView updateContent, confirmBtn, cancelBtn,title;
    private String updateMsg,updateTitleMsg, confirmButtonText, cacelButtonText;
    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {

        public void doConfirm();

        public void doCancel();
    }

    /**
     * The texts must be stored before init() runs, because init() reads them from the fields.
     */
    public UpdateAppDialog(Context context, String updateTitleMsg, String updateMsg, String confirmButtonText, String cacelButtonText) {
        super(context, R.style.SetHeadPortraitDialog);
        this.context = context;
        this.updateTitleMsg = updateTitleMsg;
        this.updateMsg = updateMsg;
        this.confirmButtonText = confirmButtonText;
        this.cacelButtonText = cacelButtonText;
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating again here replaces the constructor's content view; the field values,
        // including any set by setValue, are what the new views show.
        init();
    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_remind_layout, null);
        setContentView(view);
        commonLayout = (LinearLayout) view.findViewById(R.id.common_dialog_layout);
        updateLayout = (LinearLayout) view.findViewById(R.id.update_app_dialog_layout);

        title = (TextView) view.findViewById(R.id.update_title_msg);
        updateContent = (TextView) view.findViewById(R.id.update_msg);
        confirmBtn = (TextView) view.findViewById(R.id.update_confirm_btn);
        cancelBtn = (TextView) view.findViewById(R.id.update_cancel_btn);

        // The layout holds two sections; this dialog keeps only the update one visible.
        commonLayout.setVisibility(View.GONE);
        updateLayout.setVisibility(View.VISIBLE);

        title.setText(updateTitleMsg) ;
        updateContent.setText(updateMsg);
        confirmBtn.setText(confirmButtonText);
        cancelBtn.setText(cacelButtonText);

        confirmBtn.setOnClickListener(new clickListener());
        cancelBtn.setOnClickListener(new clickListener());

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // The window is 80% of the screen width, truncated to whole pixels: a 1080 px wide display
        // gives 864.
        lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8); // 宽度
        dialogWindow.setAttributes(lp);
    }

    /**
     * Replaces the texts of the current views in place and keeps them for init(). The constructor
     * has already inflated the views, so this can be called right after construction.
     */
    public void setValue(String title,String updateMsg,String confirmText,String cancelText){
        this.updateTitleMsg = title;
        this.updateMsg = updateMsg;
        this.confirmButtonText = confirmText;
        this.cacelButtonText = cancelText;
        this.title.setText(title);
        this.updateContent.setText(updateMsg);
        confirmBtn.setText(confirmText);
        cancelBtn.setText(cancelText);
    }

    /**
     * The listener is read at tap time, so it may be set before or after show().
     */
    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    private class clickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With no listener set, both buttons are ignored.
            if (clickListenerInterface == null) {
                return;
            }
            // Dispatch goes by view id, so one listener class serves both buttons.
            switch (v.getId()) {
                case R.id.update_confirm_btn:
                    clickListenerInterface.doConfirm();
                    break;
                case R.id.update_cancel_btn:
                    clickListenerInterface.doCancel();
                    break;
            }
        }
    }

}
