package com.obvifen.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.EcgDataModel;
import com.obvifen.ui.adapter.RecyclerAdapter;
import com.obvifen.ui.component.ViewPagerFixed;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.ui.dialog.UpdateAppDialog;
import com.obvifen.ui.fragment.ReviewFragment;
import com.obvifen.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static com.obvifen.ui.activity.AccountTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Covers the main tab screen and the screens reached from it. These are tab switching, the app
 * update offer and download, the double back-press exit, the settings page, the review page's
 * handling of late answers, the record list, the dialogs, and the about, agreement and feedback
 * screens. Most tests start from loggedInMain, which registers, logs in, adds a default user and
 * opens MainActivity against the shared backend, and they wait on the main looper for its HTTP
 * answers. The update tests raise the backend's app version and put the lower one back in a
 * finally block, so later tests are not offered an update.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        // The app's HTTP client is reset so it is made anew with this test's context.
        setUpBackend();
        // each test has app folders of its own, and FileProvider keeps those of the first that used it
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
    }

    @Test
    public void theThreeTabsSwitchThePages() {
        MainActivity main = loggedInMain();
        ViewPagerFixed pager = (ViewPagerFixed) main.findViewById(R.id.viewPager);
        // The pager opens on page 1, the home page. Review is page 0 and settings is page 2.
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
        // These bytes are served as the new package, and they must come back unchanged in the file
        // that is handed to the installer.
        byte[] apk = {0x50, 0x4B, 0x05, 0x06, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        // Version 7 on the backend makes the main screen offer an update once its version check
        // has answered.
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

            // Confirming starts the download, and the install intent comes only after the file is
            // written. The wait polls with peek so that the intent stays for nextStarted.
            dialog.findViewById(R.id.update_confirm_btn2).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    Intent next = shadowOf(main).peekNextStartedActivity();
                    return next != null && Intent.ACTION_VIEW.equals(next.getAction());
                }
            });

            Intent install = nextStarted(main);
            // The package is passed to the installer through the app's FileProvider authority,
            // with the package-archive MIME type.
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("com.obvifen.fileprovider", install.getData().getAuthority());
            // in the app's own files, where no other app can replace it before it is installed
            File file = new File(main.getFilesDir(), "ObviFen/Obvifen.apk");
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            // The offered version code is kept in the prefs.
            assertEquals("7", PrefsHelper.getVersionCode(main));
        } finally {
            // Back to version 6, so later tests sharing the backend see no newer version.
            backend().setAppVersion("6", "1.6", "", apk);
        }
    }

    @Test
    public void theUpdateIsOfferedOnceAcrossResumesAndARefusedDownloadIsReported() {
        byte[] apk = {0x50, 0x4B, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        backend().setAppVersion("7", "1.7", "更新说明", apk);
        try {
            String phone = newPhone();
            registerAndLogin(phone, "abc123");
            addUser("王小明", phone, true);
            bindFitPatchService();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent(context(), MainActivity.class)).setup();
            final MainActivity main = controller.get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The stored code turns to 7 only after the version check has answered, which
                    // shows the offer has had its chance to appear.
                    return "7".equals(PrefsHelper.getVersionCode(main));
                }
            });
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            // The stored code is put back to 6 and the screen is paused and resumed, so the
            // version check runs again and the code becomes 7 once more. The dialog shown first
            // must still be showing and still be the latest, so no second offer was made.
            PrefsHelper.setVersionCode(main, "6");
            controller.pause().resume();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return "7".equals(PrefsHelper.getVersionCode(main));
                }
            });
            assertTrue(offer.isShowing());
            assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());

            // the server refuses the download: nothing goes to the installer
            PrefsHelper.setApkPath(main, "obvifen-missing.apk");
            offer.findViewById(R.id.update_confirm_btn2).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return main.getString(R.string.updata_file_fail).equals(ShadowToast.getTextOfLatestToast());
                }
            });
            // Nothing reached the installer.
            assertEquals(null, shadowOf(main).getNextStartedActivity());
        } finally {
            backend().setAppVersion("6", "1.6", "", apk);
        }
    }

    @Test
    public void backPressedTwiceWithinTwoSecondsEndsTheApp() {
        MainActivity main = loggedInMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only shows the exit_app toast and does not end the app.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());

        // System.exit is caught by a SecurityManager whose checkExit records the status and
        // throws, so the test JVM keeps running. checkPermission allows everything else, and the
        // earlier manager is put back in finally whatever happens.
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
        // The second press, right after the first, exits with status 1.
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
        // The user settings screen is opened without a userId extra.
        assertEquals(null, user.getStringExtra("userId"));

        // On the settings page tv_register logs out. Confirming its dialog clears the login flag,
        // opens LoginActivity and finishes the main screen.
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
        // A file in the ObviFen folder of external storage, which the clean action must delete.
        File cached = new File(Environment.getExternalStorageDirectory(), "ObviFen/test/1.ecg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1, 2, 3});

        click(main, R.id.ll_setting_clean_ecgdata);
        // the page leaves its activity before the 3 s are up
        Fragment settings = ReflectionHelpers.getField(main, "settingFragment");
        main.getSupportFragmentManager().beginTransaction().remove(settings).commitNow();
        // With the fragment already removed, the finished toast must still come and the file must
        // still be deleted.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.clear_cache_finished).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(cached.exists());
    }

    @Test
    public void theReviewPageDropsAnswersThatComeAfterItHasLeft() throws Exception {
        String phone = newPhone();
        registerAndLogin(phone, "abc123");
        long userId = addUser("王小明", phone, true);
        // Keys for the backend's served counter: the user fetch, and that user's record list.
        final String user = "GET /account/me/user/" + userId, records = user + "/ecgs";
        // left while its user is asked for: the backend, held meanwhile, answers once the page is gone
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The page is added and its host destroyed while the backend is held, so the answer to the
        // user request comes only after the page has gone.
        synchronized (backend()) {
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ReviewFragment()).commitNow();
            host.pause().stop().destroy();
        }
        // Once the user request has been served, the short sleep lets its answer come back and
        // idling the looper delivers it to the page that has left. The test passes as long as
        // nothing throws.
        waitFor(() -> backend().served(user) == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        // left while its record list is asked for
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        final ReviewFragment review = new ReviewFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, review).commitNow();
        // Waits until the new page's own user request has been served, which raises the count
        // above 1.
        while (backend().served(user) == 1) {
            Thread.sleep(20);
        }
        synchronized (backend()) {
            // While the backend is held, a filled username shows that the user answer has arrived,
            // so the record list request comes next and will be answered only after the host is
            // destroyed.
            waitFor(() -> ((TextView) review.getView().findViewById(R.id.username)).length() > 0);
            host.pause().stop().destroy();
        }
        // The record answer is delivered in the same way to the page that has left.
        waitFor(() -> backend().served(records) == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRecordListBindsEveryRowWithoutAFootText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<EcgDataModel> records = new ArrayList<>();
        // Three records, with types 1 to 3 and a begin time for each.
        for (short type = 1; type <= 3; type++) {
            EcgDataModel record = new EcgDataModel();
            record.type = type;
            record.timebegin = "2026-01-0" + type + " 08:00:00";
            records.add(record);
        }
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerAdapter(activity, records));
        // At 4000 px high the list has room for every row, so exactly three children means each
        // record is bound and no extra foot row is added.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void theDialogsKeepTheirNewTextsAndOneLoadingDialogShowsAtATime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateAppDialog update = new UpdateAppDialog(activity, "标题", "说明", "更新", "取消");
        // setValue after the constructor must replace the texts the constructor set.
        update.setValue("新版本", "新说明", "立即更新", "以后");
        update.show();
        assertEquals("新说明", ((TextView) update.findViewById(R.id.update_msg)).getText().toString());

        // After a second loading dialog is created and then hidden, the first is not showing
        // either, so only one loading dialog stays up at a time.
        Dialog first = LoadingDialog.createLoadingDialog(activity, "登录中");
        LoadingDialog.createLoadingDialog(activity, "加载中");
        LoadingDialog.hideLoadingDialog();
        assertFalse(first.isShowing());
    }

    @Test
    public void theAboutScreenCallsAndMailsCustomerServiceAndChecksTheVersion() {
        // no version stored yet: the screen still opens and tells that this is the latest one
        AboutOurActivity about = start(AboutOurActivity.class, new Intent());
        click(about, R.id.check_version_layout);
        assertEquals(about.getString(R.string.is_new_version), ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.remind_content_msg)).getText().toString());

        click(about, R.id.company_intro_layout);
        // The company introduction row opens CompanyIntroActivity.
        assertEquals(CompanyIntroActivity.class.getName(), nextStarted(about).getComponent().getClassName());

        click(about, R.id.customer_email_layout);
        Intent mail = nextStarted(about);
        // The mail row hands off to a SENDTO intent for the customer service address.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@mail.example", mail.getDataString());

        // CALL_PHONE is granted first, so confirming the dialog leads straight to the dial intent.
        shadowOf(about.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        click(about, R.id.customer_phone_layout);
        // The call waits for the user to confirm it in a dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        Intent call = nextStarted(about);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0000-00000000", call.getDataString());
    }

    @Test
    public void theAboutScreenOffersAStoredUpdateOnceAndKeepsThePackageToItself() throws Exception {
        // The about screen offers the update from the stored version code and package path as soon
        // as it is created.
        PrefsHelper.setVersionCode(context(), "7");
        PrefsHelper.setApkPath(context(), "obvifen-6.apk");
        ActivityController<AboutOurActivity> controller = Robolectric.buildActivity(AboutOurActivity.class).setup();
        final AboutOurActivity about = controller.get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Pausing and resuming must not raise a second offer: the first dialog is still showing
        // and still the latest one.
        controller.pause().resume();
        assertTrue(offer.isShowing());
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());

        offer.findViewById(R.id.update_confirm_btn2).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The install intent is started through the application, so the wait peeks at the
                // application's started activities.
                return shadowOf(about.getApplication()).peekNextStartedActivity() != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, shadowOf(about.getApplication()).getNextStartedActivity().getAction());
        // The downloaded package is kept in the app's own files folder.
        assertTrue(new File(about.getFilesDir(), "ObviFen/Obvifen.apk").exists());
    }

    @Test
    public void theAgreementAndFeedbackScreensWork() {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        // The agreement link opens UserAgreemetActivity, and that screen is also started by itself
        // to see that it builds.
        click(register, R.id.tv_user_agreement);
        assertEquals(UserAgreemetActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        start(UserAgreemetActivity.class, new Intent());

        FeedBackActivity feedback = start(FeedBackActivity.class, new Intent());
        type(feedback, R.id.et_feedback, "很好用");
        // Sending puts the typed text in a mail intent as EXTRA_TEXT and closes the feedback
        // screen.
        click(feedback, R.id.tv_send);
        Intent mail = nextStarted(feedback);
        assertEquals("mailto:service@mail.example", mail.getDataString());
        assertEquals("很好用", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }
}
