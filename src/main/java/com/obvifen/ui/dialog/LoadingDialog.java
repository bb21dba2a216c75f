/*
 * Shows one full-screen loading dialog that cannot be cancelled, with a spinning image and a
 * message. It is kept in a static field so any caller can hide it or fetch it. Each create call
 * dismisses a previous dialog that is still showing before it builds and shows a new one, so no
 * more than one dialog from here shows at a time. hideLoadingDialog dismisses the current dialog
 * and drops the reference.
 */
package com.obvifen.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvifen.R;

public class LoadingDialog {

    /**
     * The most recently created dialog, which holds the Context it was built with. It is set to
     * null only when hideLoadingDialog dismisses a showing dialog.
     */
    public static Dialog loadingDialog = null;
    public static String msg = null;

    /**
     * A null context shows nothing and returns null.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {

        if(context == null){
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView img = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

        //Rotating animation of ImageView, AnimationUtils loads XML animation file
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);

        //Using ImageView object to run animation
        img.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);
        // Without this, the old dialog would stay on screen after its reference was overwritten.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        //Set the style of dialog
        loadingDialog = new Dialog(context, R.style.Dialog_Fullscreen);
        // The back key cannot close it; only hideLoadingDialog or dismissing the returned dialog
        // can.
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        loadingDialog.show();

        return loadingDialog;
    }

    /**
     * Like the two-argument version, this dismisses a dialog that is still showing before
     * replacing it. mode is not read.
     */
    public static Dialog createLoadingDialog(Context context, String msg ,int mode) {

        if(context == null){
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView img = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

        //Rotating animation of ImageView, AnimationUtils loads XML animation file
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);

        //Using ImageView object to run animation
        img.startAnimation(hyperspaceJumpAnimation);

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        loadingDialog = new Dialog(context, R.style.Dialog_Fullscreen);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        tipTextView.setText(msg);

        loadingDialog.show();

        return loadingDialog;
    }

    /**
     * A dialog that exists but is not showing keeps its reference.
     */
    public static  void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog =null;
        }
    }
    /**
     * Returns null before the first create call or after a hide.
     */
    public static Dialog getDialog(){
        return loadingDialog;
    }

}
