package com.obvifen.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ui.component.ViewPagerFixed;
import com.obvifen.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;

import static com.obvifen.ui.activity.AccountTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        setUpBackend();
    }

    @Test
    public void theThreeTabsSwitchThePages() {
        MainActivity main = loggedInMain();
        ViewPagerFixed pager = (ViewPagerFixed) main.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());

        click(main, R.id.ll_review);
        assertEquals(0, pager.getCurrentItem());
        click(main, R.id.ll_setting);
        assertEquals(2, pager.getCurrentItem());
        click(main, R.id.ll_homepage);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aNewerAppVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = {0x50, 0x4B, 0x05, 0x06, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        backend().setAppVersion("7", "1.7", "更新说明", apk);
        try {
            final MainActivity main = loggedInMain();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null;
                }
            });
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("更新说明", ((TextView) dialog.findViewById(R.id.update_msg)).getText().toString());

            dialog.findViewById(R.id.update_confirm_btn2).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    Intent next = shadowOf(main).peekNextStartedActivity();
                    return next != null && Intent.ACTION_VIEW.equals(next.getAction());
                }
            });

            Intent install = nextStarted(main);
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("com.obvifen.fileprovider", install.getData().getAuthority());
            File file = new File(Environment.getExternalStorageDirectory(), "ObviFen/Obvifen.apk");
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            assertEquals("7", PrefsHelper.getVersionCode(main));
        } finally {
            backend().setAppVersion("6", "1.6", "", apk);
        }
    }

    @Test
    public void backPressedTwiceWithinTwoSecondsEndsTheApp() {
        MainActivity main = loggedInMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());

        SecurityManager before = System.getSecurityManager();
        final int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(1, status[0]);
    }

    @Test
    public void theSettingsPageOpensItsScreensAndLogsOut() {
        MainActivity main = loggedInMain();
        click(main, R.id.ll_setting);

        click(main, R.id.ll_setting_aboutus);
        assertEquals(AboutOurActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        click(main, R.id.ll_setting_feedback);
        assertEquals(FeedBackActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        click(main, R.id.ll_setting_user);
        Intent user = nextStarted(main);
        assertEquals(UserSettingNewActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(null, user.getStringExtra("userId"));

        click(main, R.id.tv_register);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        assertFalse(PrefsHelper.isLoggedIn(main));
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSettingsPageClearsTheEcgCache() throws Exception {
        final MainActivity main = loggedInMain();
        click(main, R.id.ll_setting);
        File cached = new File(Environment.getExternalStorageDirectory(), "ObviFen/test/1.ecg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1, 2, 3});

        click(main, R.id.ll_setting_clean_ecgdata);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.clear_cache_finished).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(cached.exists());
    }

    @Test
    public void theAboutScreenCallsAndMailsCustomerServiceAndChecksTheVersion() {
        // no version stored yet: the screen still opens and tells that this is the latest one
        AboutOurActivity about = start(AboutOurActivity.class, new Intent());
        click(about, R.id.check_version_layout);
        assertEquals(about.getString(R.string.is_new_version), ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.remind_content_msg)).getText().toString());

        click(about, R.id.company_intro_layout);
        assertEquals(CompanyIntroActivity.class.getName(), nextStarted(about).getComponent().getClassName());

        click(about, R.id.customer_email_layout);
        Intent mail = nextStarted(about);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@mail.example", mail.getDataString());

        shadowOf(about.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        click(about, R.id.customer_phone_layout);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        Intent call = nextStarted(about);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0000-00000000", call.getDataString());
    }

    @Test
    public void theAgreementAndFeedbackScreensWork() {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        click(register, R.id.tv_user_agreement);
        assertEquals(UserAgreemetActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        start(UserAgreemetActivity.class, new Intent());

        FeedBackActivity feedback = start(FeedBackActivity.class, new Intent());
        type(feedback, R.id.et_feedback, "很好用");
        click(feedback, R.id.tv_send);
        Intent mail = nextStarted(feedback);
        assertEquals("mailto:service@mail.example", mail.getDataString());
        assertEquals("很好用", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }
}
