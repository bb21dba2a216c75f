/*
 * Builds the server addresses that the web-service classes use. Host and port come from system
 * properties when the class initializes, and the static URL fields and per-resource methods append
 * paths to the resulting http base. Subclasses call these methods with the stored user id and
 * record ids, then hand the string to the HTTP client. No encoding or validation of the inserted
 * values happens here.
 */
package com.obvifen.service.ws;

public class BasicService {
    // obvifen.server.ip / obvifen.server.port point the app at another backend (e.g. a local one).
    public static String IP = System.getProperty("obvifen.server.ip", "203.0.113.10");
    /**
     * When the property is unset, the literal default is used. The value is treated as text, so
     * nothing here checks that the port is numeric.
     */
    public static String PORT = System.getProperty("obvifen.server.port", "80");
    /**
     * These derived strings are computed once, when the class initializes. Reassigning IP or PORT
     * afterwards therefore changes neither BASEURL, URL nor any constant below.
     */
    public static String BASEURL = IP + ":" + PORT;
    public static String URL = "http://" + BASEURL;
    public static String IMAGE_URL = URL + "/assets/images?filename=";
    public static String FILE_URL = URL + "/assets/files?filename=";
    public static String INTRO_IMAGE_URL1 = IMAGE_URL + "intro1.jpg";
    public static String INTRO_IMAGE_URL2 = IMAGE_URL + "intro2.jpg";
    public static String INTRO_IMAGE_URL3 = IMAGE_URL + "intro3.jpg";
    public static String APP_START_IMAGE_URL = IMAGE_URL + "welcom.jpg";

    /**
     * The final constants capture URL at class initialization, while the methods below read URL on
     * every call. If URL were reassigned later, only the method results would follow it.
     */
    public static final String URL_SIGN = URL + "/app/sign";
    public static final String URL_LOGIN = URL + "/login";
    public static final String URL_LOGIN2 = URL + "/login2";
    public static final String URL_REGISTER = URL + "/account/register";
    public static final String URL_GET_REGISTER_VERIFY_CODE = URL + "/account/register/sendregistercode";
    public static final String URL_FORGET_PASSWORD = URL + "/account/me/changepassword";
    public static final String URL_GET_FORGET_PASSWORD_VERIFY_CODE = URL + "/account/me/verification/losspassword";
    public static final String URL_UPLOAD_IMAGE = URL + "/app/upload/image";

    public static final String URL_ADD_USER = URL + "/account/me/user/add";
    public static final String URL_GET_ADD_USER_VERIFY_CODE = URL + "/account/me/verification/changuserphone";
    public static final String URL_GET_USERS = URL + "/account/me/users";
    public static final String URL_SET_FITPATCH = URL + "/device/ecg/fitpatch/update";
    public static final String URL_VERIFY_CODE = URL + "/account/me/user/updateuser/verifycode";

    public static final String URL_APP_VERSION = URL + "/app/version/info";
    public static final String URL_FIRMWARE_VERSION = URL + "/firmware/ecg";

    /**
     * This is the one address without a user segment; it is keyed by record id alone. For example,
     * id 42 gives URL + /ecg/42/report/lasted.
     */
    public String getResultUrl(long ecgId) {
        return URL + "/ecg/" + ecgId + "/report/lasted";
    }

    public String getUserUrl(String userId) {
        return URL + "/account/me/user/" + userId;
    }

    public String updatePhotoUrl(String userId) {
        return URL + "/account/me/user/" + userId + "/updateimage";
    }

    public String updateUserInfoUrl(String userId) {
        return URL + "/account/me/user/" + userId + "/update";
    }

    /**
     * The path is the same as getUserUrl, so the HTTP verb chosen by the caller decides whether
     * the user is read or removed.
     */
    public String deleteUserUrl(String userId) {
        return URL + "/account/me/user/" + userId;
    }

    public String getEcgAlarmSettingUrl(String userId) {
        return URL + "/account/me/user/" + userId + "/ecg/alarmsetting";
    }

    /**
     * This is identical to getEcgAlarmSettingUrl; reading uses GET and writing uses a JSON POST on
     * the same address.
     */
    public String setEcgAlarmSettingUrl(String userId) {
        return URL + "/account/me/user/" + userId + "/ecg/alarmsetting";
    }

    public String getFitpatchSetting(String sn) {
        return URL + "/device/ecg/fitpatch/" + sn;
    }

    public String getEcgDatasUrl(String userId) {
        // The ordering and filter text is appended exactly as written, spaces and parentheses
        // included, because this method does no URL encoding.
        return URL + "/account/me/user/" + userId + "/ecgs?orderBy=id desc&filter=(( type=3 and status=1 or status=2 or status=4) or status=2 or status=4)";
    }

    public String addEcgDataUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/add/" + id;
    }

    public String updateEcgDataUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/update";
    }

    public String closeEcgMeasureUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/close";
    }

    public String deleteEcgDataUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id;
    }

    /**
     * Both offsets go into the query string as decimal numbers. For example, user u1, id 5 and
     * offsets 0 and 1024 give URL + /account/me/user/u1/ecg/5/data?initOffset=0&termOffset=1024.
     */
    public String getDataUrl(String userId, long id, long initOffset, long termOffset) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/data?initOffset=" + initOffset + "&termOffset=" + termOffset;
    }

    public String addDataUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/data/add";
    }

    public String getQrsUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/qrs";
    }

    public String getEventTotalUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/event/total";
    }

    public String getEventUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/event";
    }

    public String getIntervalStatisticUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/intervalstatistic";
    }

    public String getTotalStatisticUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/totalstatistic";
    }

    public String getTrendUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/trend";
    }

    public String getHrhistUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/hrhist";
    }

    public String getReportUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id + "/report";
    }

    /**
     * The path is the same as deleteEcgDataUrl; a GET on it reads the record's state, while a
     * DELETE removes the record.
     */
    public String getAuditStateUrl(String userId, long id) {
        return URL + "/account/me/user/" + userId + "/ecg/" + id;
    }
}
