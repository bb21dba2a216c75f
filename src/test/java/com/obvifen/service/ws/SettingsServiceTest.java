/*
 * Exercises the settings and version web services against the shared test backend under
 * Robolectric. Each settings test logs in a fresh user, reads the stored model, saves a change
 * through the same service and reads it back to see the change kept. Answers arrive in a Result
 * holder whose ok() gives the response, and parseAs turns that response into a model. The version
 * tests fetch the app or firmware descriptor, then download its file from BasicService.FILE_URL
 * plus the descriptor's path with a plain OkHttp call and check the file's first bytes.
 */
package com.obvifen.service.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvifen.model.AlarmSettingModel;
import com.obvifen.model.AppVersion;
import com.obvifen.model.FirmwareVersion;
import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.hex.HexParser;
import com.obvifen.sdk.http.AsynClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest extends BackendTestBase {

    @Test
    public void readAndSaveAlarmSettings() throws Exception {
        // A fresh account, so the alarm settings come back with the backend's starting values,
        // where cpt is false.
        newUserLoggedIn();
        AlarmSettingService service = new AlarmSettingService(context);
        AlarmSettingModel model = readAlarmSetting(service);
        assertFalse(model.cpt);
        model.cpt = true;
        model.af = true;
        model.heartratelimitmax = 130;
        Result<AsynClient.Response2> saved = new Result<>();
        service.updateAlarmSetting(model, saved);
        // The save result is taken before the read-back, so the read happens after the save has
        // answered.
        saved.ok();
        AlarmSettingModel read = readAlarmSetting(service);
        assertTrue(read.cpt && read.af);
        assertEquals(130, read.heartratelimitmax);
    }

    private AlarmSettingModel readAlarmSetting(AlarmSettingService service) throws Exception {
        Result<AsynClient.Response2> result = new Result<>();
        service.getAlarmSetting(result);
        return result.ok().parseAs(AlarmSettingModel.class);
    }

    @Test
    public void readAndSavePatchSettings() throws Exception {
        newUserLoggedIn();
        FitPatchSettingService service = new FitPatchSettingService(context);
        // The last MAC byte is the low 8 bits of nanoTime in hex, so a nanoTime ending in 0x3A
        // gives C0:FF:EE:00:00:3A. A MAC with nothing stored reads back a zero filter, which the
        // next assertion expects.
        String mac = "C0:FF:EE:00:00:" + String.format("%02X", (int) (System.nanoTime() & 0xFF));
        FitpatchModel model = readPatch(service, mac);
        assertEquals(0, (byte) model.powerfrequencyfilter);
        // The change carries only the MAC and the new filter, and the read-back then checks that
        // the high-pass value is still zero after this partial update.
        FitpatchModel change = new FitpatchModel();
        change.mac = mac;
        change.powerfrequencyfilter = 60;
        Result<AsynClient.Response2> saved = new Result<>();
        service.setFitpatchInfo(change, saved);
        saved.ok();
        FitpatchModel read = readPatch(service, mac);
        assertEquals(60, (byte) read.powerfrequencyfilter);
        assertEquals(0, (byte) read.highpassfiltervalue);
    }

    private FitpatchModel readPatch(FitPatchSettingService service, String mac) throws Exception {
        Result<AsynClient.Response2> result = new Result<>();
        service.getFitpatchSetting(mac, result);
        return result.ok().parseAs(FitpatchModel.class);
    }

    @Test
    public void appVersionAndApkDownload() throws Exception {
        Result<AsynClient.Response2> result = new Result<>();
        new AppVersionService(context).getAppVersion(result);
        AppVersion version = result.ok().parseAs(AppVersion.class);
        // The value is not kept: Integer.valueOf throws NumberFormatException, failing the test,
        // if versionCode is not an integer string.
        Integer.valueOf(version.versionCode);
        byte[] apk = download(BasicService.FILE_URL + version.path);
        assertEquals(0x50, apk[0]);
    }

    @Test
    public void firmwareVersionAndHexImageDownload() throws Exception {
        Result<AsynClient.Response2> result = new Result<>();
        new AppVersionService(context).getFirmwareVersion(result);
        FirmwareVersion firmware = result.ok().parseAs(FirmwareVersion.class);
        byte[] image = new HexParser().decode(download(BasicService.FILE_URL + firmware.path));
        // The image must start with the characters of the version string, followed by each
        // remaining index i as a byte; version "1.0" gives '1', '.', '0', 3, 4, … 239.
        byte[] expected = new byte[240];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) (i < firmware.version.length() ? firmware.version.charAt(i) : i);
        }
        assertArrayEquals(expected, Arrays.copyOf(image, 240)); // the image begins with its version
    }

    /** As the download screens do: a plain OkHttp GET, sized by Content-Length. */
    private static byte[] download(String url) throws Exception {
        // The whole body is read at once. contentLength() is -1 when the server sends no
        // Content-Length, so both a missing header and a short or long body fail the length check.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        long length = response.body().contentLength();
        byte[] data = response.body().bytes();
        assertEquals(length, data.length);
        return data;
    }
}
