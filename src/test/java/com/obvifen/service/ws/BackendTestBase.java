package com.obvifen.service.ws;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obvifen.model.LoginResultModel;
import com.obvifen.model.RegisterModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpException;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import stubs.backend.BackendServer;

/** Starts the backend stand-in before BasicService is loaded and gives each test a fresh account. */
public abstract class BackendTestBase {
    /**
     * Seeded from the clock so that separate runs start at different numbers; each increment gives
     * a call within a run its own number.
     */
    private static final AtomicLong PHONES = new AtomicLong(System.nanoTime() % 100000000L);

    protected static BackendServer backend;
    protected Context context;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.shared();
    }

    @Before
    public void freshClient() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the cached client holds the previous test's context
        Field instance = AsynHttpClient.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Records one callback; await() runs the main looper until it came. */
    public static class Result<T> implements ResultCallback<T> {
        public T value;
        public String error;
        boolean done;

        @Override
        public void onSuccess(T val) {
            value = val;
            done = true;
        }

        @Override
        public void onFailure(String errorMsg, Throwable t) {
            error = errorMsg;
            done = true;
        }

        /**
         * Callbacks are delivered on the main looper, which is not run by itself here. It is idled
         * every 5 ms until a callback arrives, and the test fails after 15 s.
         */
        public Result<T> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while (!done) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    fail("no answer");
                }
                Thread.sleep(5);
            }
            return this;
        }

        public T ok() throws InterruptedException {
            await();
            assertTrue("failed: " + error, error == null);
            return value;
        }

        public HttpException refused() throws InterruptedException {
            await();
            assertTrue("not refused", error != null);
            // The failure message is JSON, parsed into HttpException so tests can read fields such
            // as errorCode.
            return Json.fromJson(error, HttpException.class);
        }
    }

    protected static String newPhone() {
        // Keeps the last eight digits, zero padded. A counter of 100000042 becomes 42 and gives
        // 13900000042.
        return "139" + String.format("%08d", PHONES.incrementAndGet() % 100000000L);
    }

    /** Registers phone with the code the stand-in made for it. */
    protected RegisterModel register(String phone, String password) throws Exception {
        RegisterService service = new RegisterService(context);
        Result<AsynClient.Response2> codeSent = new Result<>();
        // A code must be requested before backend.smsCode can return one for this phone.
        service.getRegisterVerifyCode(phone, codeSent);
        codeSent.ok();
        RegisterModel model = new RegisterModel();
        model.phone = phone;
        model.verifyCode = backend.smsCode(phone);
        model.password = password;
        model.agentcode = "0";
        model.locked = true;
        Result<AsynClient.Response2> result = new Result<>();
        service.register(model, result);
        return result.ok().parseAs(RegisterModel.class);
    }

    /** Logs in as LoginActivity does and stores the token. */
    protected LoginResultModel login(String name, String password) throws Exception {
        // The token is stored before super.onSuccess marks the result done. By the time ok()
        // returns, prefs already hold it for later authenticated calls.
        Result<AsynClient.Response2> result = new Result<AsynClient.Response2>() {
            @Override
            public void onSuccess(AsynClient.Response2 val) {
                PrefsHelper.setToken(context, val.parseAs(LoginResultModel.class).token);
                super.onSuccess(val);
            }
        };
        new LoginService(context).login(name, password, result);
        return result.ok().parseAs(LoginResultModel.class);
    }

    /** A new account, logged in, with one (default) user who is the prefs' user. */
    protected String newUserLoggedIn() throws Exception {
        String phone = newPhone();
        register(phone, "secret1");
        login(phone, "secret1");
        com.obvifen.model.UserModel user = new com.obvifen.model.UserModel();
        user.firstname = "A";
        user.lastname = "B";
        user.phone = phone;
        user.isdefault = true;
        Result<AsynClient.Response2> added = new Result<>();
        new UserService(context).addUser(user, added);
        // The body is the new user's id; it is saved as the prefs' current user and returned.
        String id = added.ok().body.toString();
        PrefsHelper.setUserId(context, id);
        return id;
    }
}
