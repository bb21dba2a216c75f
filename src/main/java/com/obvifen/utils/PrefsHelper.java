/*
 * Wraps Android SharedPreferences: each setter writes one key to a named preference file with
 * commit(), and its getter reads the same file and key with its own default. Login flag,
 * first-register flag, token, token deadline and isShow share sp_login; user id and agent code
 * share add_user; version code, name and release note share version; firmware path and the
 * homepage flag share path; other values each have their own file. A setter and its getter must
 * keep the same file name and key string, or saved values are no longer found.
 */
package com.obvifen.utils;

import android.content.Context;

/**
 * SharedPreference工具类
 */

public class PrefsHelper {
    /**
     * 设置登录状态
     */
    public static void setLoggedIn(boolean hasLogin, Context context) {
        // commit() writes synchronously and returns a success flag, which every setter here
        // ignores.
        context.getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit()
                .putBoolean("hasLogin", hasLogin).commit();
    }

    /**
     * 获取是否登录
     */
    public static boolean isLoggedIn(Context context) {
        // Defaults to false, so a fresh install reads as logged out.
        return context.getSharedPreferences("sp_login", Context.MODE_PRIVATE)
                .getBoolean("hasLogin", false);
    }

    /**
     * 设置是否是首次注册
     */
    public static void setFirstRegister(boolean firstRegister, Context context) {
        // The key is spelled is_frist_register in both methods; changing it in one place would
        // lose stored flags.
        context.getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit()
                .putBoolean("is_frist_register", firstRegister).commit();
    }

    /**
     * 获取是否首次注册
     */
    public static boolean isFirstRegister(Context context) {
        return context.getSharedPreferences("sp_login", Context.MODE_PRIVATE)
                .getBoolean("is_frist_register", false);
    }

    /**
     * 设置当前登录用户的Token
     */
    public static void setToken(Context context, String token) {
        // Passing null removes the key, so getToken then returns null again.
        context.getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit()
                .putString("token", token).commit();
    }

    /**
     * 获取当前登录用户的Token
     */
    public static String getToken(Context context) {
        // Defaults to null, so an absent token sends no Authorization header; a client built with
        // a host URL alone (AsynHttpClient(String)) has no context and so no stored token.
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("sp_login", Context.MODE_PRIVATE)
                .getString("token", null);
    }

    //**************************存储用户相关的信息****************************************
    /**
     * 有的功能模块里需要传userId
     */
    public static void setUserId(Context context, String UserId) {
        context.getSharedPreferences("add_user", Context.MODE_PRIVATE).edit()
                .putString("userId", UserId).commit();
    }

    public static String getUserId(Context context) {
        // Returns an empty string, not null, when no user id was saved.
        return context.getSharedPreferences("add_user", Context.MODE_PRIVATE).getString("userId", "");
    }

    public static void setAgentCode(Context context, String agentCode) {
        context.getSharedPreferences("add_user", Context.MODE_PRIVATE).edit()
                .putString("AgentCode", agentCode).commit();
    }

    public static String getAgentCode(Context context) {
        // Defaults to the string "0" when no agent code was saved.
        return context.getSharedPreferences("add_user", Context.MODE_PRIVATE)
                .getString("AgentCode", "0");
    }

    /**
     * 判断是否是第一次安装
     */
    public static void setFirstLaunch(Context context, boolean isFirst) {
        // Kept in its own is_first file, apart from login state.
        context.getSharedPreferences("is_first", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirst", isFirst).commit();
    }

    public static boolean isFirstLaunch(Context context) {
        // Defaults to true, so a launch counts as first until setFirstLaunch(context, false) is
        // stored.
        return context.getSharedPreferences("is_first", Context.MODE_PRIVATE)
                .getBoolean("isFirst", true);
    }

    /**
     * 设置token的最后期限
     */
    public static void setTokenDeadline(Context context, long tokenDeadline) {
        context.getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit()
                .putLong("tokenDeadline", tokenDeadline).commit();
    }

    public static long getTokenDeadline(Context context) {
        // Returns 0 while no deadline has been stored.
        return context.getSharedPreferences("sp_login", Context.MODE_PRIVATE)
                .getLong("tokenDeadline", 0);
    }

    public static void setEcgSign(Context context, String value) {
        context.getSharedPreferences("EcgSign", Context.MODE_PRIVATE).edit().putString("sign", value).commit();
    }

    public static String getEcgSign(Context context) {
        // Defaults to null while no sign is stored.
        return context.getSharedPreferences("EcgSign", Context.MODE_PRIVATE).getString("sign", null);
    }

    public static void setVersionCode(Context context, String value) {
        context.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putString("versionCode", value).commit();
    }

    public static String getVersionCode(Context context) {
        // Defaults to "0" (no version stored yet), so callers can parse it as a number.
        return context.getSharedPreferences("version", Context.MODE_PRIVATE).getString("versionCode", "0");
    }

    public static void setApkPath(Context context, String value) {
        context.getSharedPreferences("apk_path", Context.MODE_PRIVATE).edit().putString("apkPath", value).commit();
    }

    public static String getApkPath(Context context) {
        // Returns an empty string when no path was saved.
        return context.getSharedPreferences("apk_path", Context.MODE_PRIVATE).getString("apkPath", "");
    }

    public static void setVersionName(Context context, String value) {
        context.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putString("versionName", value).commit();
    }

    public static String getVersionName(Context context) {
        // The version name and release note both default to an empty string.
        return context.getSharedPreferences("version", Context.MODE_PRIVATE).getString("versionName", "");
    }

    public static void setReleaseNote(Context context, String value) {
        context.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putString("releaseNote", value).commit();
    }

    public static String getReleaseNote(Context context) {
        return context.getSharedPreferences("version", Context.MODE_PRIVATE).getString("releaseNote", "");
    }

    public static void setShow(boolean isShow, Context context) {
        // Stored in sp_login beside the login flag, under key isShow.
        context.getSharedPreferences("sp_login", Context.MODE_PRIVATE).edit()
                .putBoolean("isShow", isShow).commit();
    }

    public static void setFirmwarePath(Context context, String path) {
        context.getSharedPreferences("path", Context.MODE_PRIVATE).edit().putString("firmwarePath", path).commit();
    }

    public static String getFirmwarePath(Context context) {
        // The firmware path defaults to an empty string.
        return context.getSharedPreferences("path", Context.MODE_PRIVATE).getString("firmwarePath", "");
    }

    public static void setFirstInHomepage(Context context, boolean isFirstInHomepage) {
        context.getSharedPreferences("path", Context.MODE_PRIVATE).edit().putBoolean("isFirstInHomepage", isFirstInHomepage).commit();
    }

    public static boolean isFirstInHomepage(Context context) {
        // Defaults to false while nothing is stored.
        return context.getSharedPreferences("path", Context.MODE_PRIVATE).getBoolean("isFirstInHomepage", false);
    }

    public static void setBleAddress(Context context, String address) {
        // The file name and the key are the same string, spelled ble_adress in both methods.
        context.getSharedPreferences("ble_adress", Context.MODE_PRIVATE).edit().putString("ble_adress", address).commit();
    }

    public static String getBleAddress(Context context) {
        // Returns the string "-1" when no address was saved.
        return context.getSharedPreferences("ble_adress", Context.MODE_PRIVATE).getString("ble_adress", "-1");
    }

    public static void setReportShow(Context context, boolean isReportShow) {
        context.getSharedPreferences("report", Context.MODE_PRIVATE).edit().putBoolean("report_show", isReportShow).commit();
    }

    public static boolean isReportShow(Context context) {
        // Defaults to false while nothing is stored.
        return context.getSharedPreferences("report", Context.MODE_PRIVATE).getBoolean("report_show", false);
    }
}
