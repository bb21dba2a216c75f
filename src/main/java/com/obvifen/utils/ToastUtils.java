package com.obvifen.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * ToastUtils - Toast工具类
 * <p>
 * 提供简洁的Toast提示显示方法。
 */
public class ToastUtils {
    /**
     * 显示一条短时间Toast提示
     * <p>
     * 使用Toast.LENGTH_SHORT时长。
     *
     * @param context 上下文对象
     * @param text 显示的文本内容
     */
    public static void showToast(Context context,String text){
        // This must run on a thread with a Looper, normally the main thread.
        Toast.makeText(context,text,Toast.LENGTH_SHORT).show();
    }
}
