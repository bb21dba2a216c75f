package com.obvifen.ui.activity;

import android.content.Intent;

import com.obvifen.R;
import com.obvifen.model.LoginResultModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.LoginService;
import com.obvifen.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.obvifen.ui.activity.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Drives the sign-up, login and password-reset screens end to end against the shared test backend,
 * typing into fields and clicking buttons as a user would. Every test gets a reset HTTP client
 * first and then a new phone number. It waits on the main looper until a screen finishes or a
 * toast shows, and then checks the next started activity and the values kept in PrefsHelper. SMS
 * codes are read straight from the backend once the screen has asked for them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Before
    public void setUp() {
        // Runs before any screen is built, so the screens get an HTTP client made with this test's
        // context rather than the one kept from an earlier test.
        setUpBackend();
    }

    @Test
    public void coldStartWithoutLoginOpensTheLoginScreen() {
        // FitPatchService is made bindable first, as loggedInMain also does, before MainActivity
        // opens. With no login stored, MainActivity must hand over to LoginActivity and finish
        // itself.
        bindFitPatchService();
        MainActivity main = start(MainActivity.class, new Intent(context(), MainActivity.class));

        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** Fills the register screen for a new phone with an SMS code from the stand-in and taps register. */
    private static RegisterActivity register(final String phone) {
        RegisterActivity screen = start(RegisterActivity.class, new Intent());
        type(screen, R.id.et_phone_number, phone);
        click(screen, R.id.tv_getcode);
        // The backend has a code only after it has handled the request sent by tv_getcode, so the
        // wait must come before the code is typed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return backend().smsCode(phone) != null;
            }
        });
        type(screen, R.id.et_inputcode, backend().smsCode(phone));
        type(screen, R.id.et_input_pwd, "abc123");
        type(screen, R.id.et_input_again, "abc123");
        // The agreement is ticked before tv_register is clicked, so the registration goes through.
        click(screen, R.id.iv_read_agreement);
        click(screen, R.id.tv_register);
        return screen;
    }

    @Test
    public void registeringWithAnSmsCodeLeadsToTheAddUserScreen() {
        final String phone = newPhone();
        final RegisterActivity screen = register(phone);
        // Registration, the login after it and the screen change all depend on HTTP answers
        // delivered through the main looper, so the test waits until the screen finishes.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        Intent next = nextStarted(screen);
        assertEquals(AddUserActivity.class.getName(), next.getComponent().getClassName());
        // The phone number is handed on to AddUserActivity as the register_phone extra.
        assertEquals(phone, next.getStringExtra("register_phone"));
        // the token deadline is kept too, so that MainActivity does not send the new user back to login
        assertTrue(PrefsHelper.getTokenDeadline(context()) > System.currentTimeMillis());
        assertTrue(PrefsHelper.isFirstRegister(context()));
    }

    @Test
    public void aFailedLoginAfterRegisteringIsShownAndLeadsBackToLogin() {
        final RegisterActivity screen = register(newPhone());
        // the password is changed while the registration is under way: the login after it fails
        type(screen, R.id.et_input_pwd, "abc124");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        // The failed login shows the backend's message, and the screen finishes without starting
        // another screen.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted(screen));
    }

    @Test
    public void loggingInLandsOnTheMainTabsWithTheDefaultUser() {
        String phone = newPhone();
        registerAndLogin(phone, "abc123");
        // Two users are added but only the second is the default one. The login flag and the
        // stored user id are then cleared, so the login screen must find the default user by
        // itself.
        addUser("王小明", phone, false);
        long defaultUser = addUser("李四", "13700000001", true);
        PrefsHelper.setLoggedIn(false, context());
        PrefsHelper.setUserId(context(), "");

        final LoginActivity screen = start(LoginActivity.class, new Intent());
        type(screen, R.id.et_login_user, phone);
        type(screen, R.id.et_login_pwd, "abc123");
        // With both fields filled, the login button is enabled.
        assertTrue(screen.findViewById(R.id.tv_login).isEnabled());
        click(screen, R.id.tv_login);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // The stored id must be the default user's, not that of the user added first.
        assertEquals(String.valueOf(defaultUser), PrefsHelper.getUserId(context()));
        assertTrue(PrefsHelper.isLoggedIn(context()));
    }

    @Test
    public void aWrongPasswordIsRefusedWithItsMessage() {
        String phone = newPhone();
        registerAndLogin(phone, "abc123");

        LoginActivity screen = start(LoginActivity.class, new Intent());
        type(screen, R.id.et_login_user, phone);
        type(screen, R.id.et_login_pwd, "wrong1");
        click(screen, R.id.tv_login);
        // A refused login starts no screen change to wait for, so the wait is for any toast.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });

        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // After a refused login the screen stays open, so the user can try again.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aForgottenPasswordIsResetWithAnSmsCode() {
        final String phone = newPhone();
        registerAndLogin(phone, "abc123");
        // registerAndLogin has already received a code for this phone. The wait below needs a
        // different code, so the code that is typed belongs to the reset request.
        final String oldCode = backend().smsCode(phone);

        final ForgetPasswordActivity screen = start(ForgetPasswordActivity.class, new Intent());
        type(screen, R.id.et_phone_number, phone);
        click(screen, R.id.tv_getcode);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return backend().smsCode(phone) != null && !backend().smsCode(phone).equals(oldCode);
            }
        });
        type(screen, R.id.et_inputcode, backend().smsCode(phone));
        type(screen, R.id.et_input_pwd, "new456");
        type(screen, R.id.et_input_again, "new456");
        click(screen, R.id.tv_sure_change);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        assertEquals(screen.getString(R.string.change_success), ShadowToast.getTextOfLatestToast());
        // The new password is checked through the login service itself. The call fails the test if
        // the login is refused, and a token shows it was accepted.
        LoginResultModel login = new Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new LoginService(context()).login(phone, "new456", callback);
            }
        }.await().parseAs(LoginResultModel.class);
        assertNotNull(login.token);
    }
}
