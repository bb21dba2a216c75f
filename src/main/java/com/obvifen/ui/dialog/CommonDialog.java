/*
 * A two-button dialog built from dialog_remind_layout with a title, message and button labels from
 * the caller. The constructor only stores them; the views are filled and the window width is set
 * in onCreate, which runs when the dialog is first shown. Both buttons share one listener class
 * that forwards taps to the ClickListenerInterface given through setClicklistener. These handlers
 * do not dismiss the dialog, so doConfirm and doCancel have to do that if it should close.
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

/**
 * A confirm/cancel dialog 80% of the screen wide, built on the common section of
 * dialog_remind_layout. The listener is read when a button is tapped, so it may be set after show().
 */
public class CommonDialog extends Dialog {

    /**
     * Used both to inflate the layout and to read display metrics, so the width follows this
     * context's resources.
     */
    private Context context;

    private String titleMsg;
    private String remindMsg;
    private String confirmButtonText;
    private String cancelButtonText;

    /**
     * Read only when a button is tapped, so it must be set before the first tap but may come after
     * show().
     */
    private ClickListenerInterface clickListenerInterface;

    public interface ClickListenerInterface {
        void doConfirm();

        void doCancel();
    }

    public CommonDialog(Context context, String titleMsg, String remindMsg,
                        String confirmButtonText, String cancelButtonText) {
        super(context, R.style.SetHeadPortraitDialog);
        this.context = context;
        this.titleMsg = titleMsg;
        this.remindMsg = remindMsg;
        this.confirmButtonText = confirmButtonText;
        this.cancelButtonText = cancelButtonText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Each call inflates a new view and replaces the content, so texts and width are reapplied
     * from the stored fields.
     */
    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_remind_layout, null);
        setContentView(view);

        TextView title = (TextView) view.findViewById(R.id.title_msg);
        TextView remind = (TextView) view.findViewById(R.id.remind_content_msg);
        TextView confirmBtn = (TextView) view.findViewById(R.id.dialog_confirm_btn);
        TextView cancelBtn = (TextView) view.findViewById(R.id.dialog_cancel_btn);

        title.setText(titleMsg);
        remind.setText(remindMsg);
        confirmBtn.setText(confirmButtonText);
        cancelBtn.setText(cancelButtonText);

        // A separate listener instance per button; both dispatch on the tapped view's id.
        confirmBtn.setOnClickListener(new clickListener());
        cancelBtn.setOnClickListener(new clickListener());

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        // The cast truncates: a 1080 px wide display gives 864 px, and a 1001 px one gives 800
        // (800.8 rounded down).
        lp.width = (int) (d.widthPixels * 0.8);
        dialogWindow.setAttributes(lp);
    }

    public void setClicklistener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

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
                // Taps from any other view id are ignored.
                default:
                    break;
            }
        }
    }
}
