package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.obvifen.model.EcgDataModel;
import com.obvifen.model.LoginResultModel;
import com.obvifen.model.RegisterModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ble.FitPatchService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.LoginService;
import com.obvifen.service.ws.RegisterService;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubs.backend.BackendServer;
import stubs.ecg.EcgSignal;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the account-screen tests: the backend stand-in, waiting for its answers on the main
 * looper, and an account with users made through the app's own services.
 */
public class AccountTestSupport {
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 10000000));

    /** Every test starts with this: the stand-in runs, and the app's HTTP client is made anew. */
    static void setUpBackend() {
        try {
            // AsynHttpClient keeps its instance (with the context of the test before) for 3 s
            Field instance = AsynHttpClient.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            BackendServer.shared();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static BackendServer backend() {
        try {
            return BackendServer.shared();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the HTTP answers come back through it). */
    static void waitFor(Callable<Boolean> condition) {
        PatchScreenTestBase.until(condition, 10000);
    }

    static String newPhone() {
        return String.format("139%08d", PHONES.incrementAndGet() % 100000000);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        return controller.setup().get();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Creates an ECG record for the user as the measurement screens do; gives its id. */
    static long addRecord(final long userId, final EcgDataModel model) {
        return new Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new EcgDataService(context()).addEcgData(userId, model, callback);
            }
        }.await().parseAs(EcgDataModel.class).id;
    }

    /** Uploads the samples to the record as FitPatchService does: [1][device UUID][3 bytes 0][raw ECG]. */
    static void uploadEcg(final long id, short[] samples) {
        byte[] raw = EcgSignal.toPatchBytes(samples);
        final byte[] upload = new byte[20 + raw.length];
        upload[0] = 1;
        System.arraycopy(raw, 0, upload, 20, raw.length);
        new Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new EcgDataService(context()).addData(id, upload, callback);
            }
        }.await();
    }

    /** Waits for the answer of one service call. */
    static abstract class Call {
        abstract void run(ResultCallback<AsynClient.Response2> callback);

        AsynClient.Response2 await() {
            final AtomicReference<Object> result = new AtomicReference<>();
            run(new ResultCallback<AsynClient.Response2>() {
                @Override
                public void onSuccess(AsynClient.Response2 val) {
                    result.set(val);
                }

                @Override
                public void onFailure(String errorMsg, Throwable error) {
                    result.set(errorMsg);
                }
            });
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result.get() != null;
                }
            });
            if (!(result.get() instanceof AsynClient.Response2)) {
                throw new AssertionError(result.get());
            }
            return (AsynClient.Response2) result.get();
        }
    }

    /** Registers an account with an SMS code from the stand-in and logs in, as the app stores it. */
    static void registerAndLogin(final String phone, final String password) {
        final Context context = context();
        new Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new RegisterService(context).getRegisterVerifyCode(phone, callback);
            }
        }.await();
        final RegisterModel account = new RegisterModel();
        account.phone = phone;
        account.verifyCode = backend().smsCode(phone);
        account.password = password;
        account.agentcode = "0";
        new Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new RegisterService(context).register(account, callback);
            }
        }.await();
        LoginResultModel login = new Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new LoginService(context).login(phone, password, callback);
            }
        }.await().parseAs(LoginResultModel.class);
        PrefsHelper.setToken(context, login.token);
        PrefsHelper.setTokenDeadline(context, login.expired * 1000L + System.currentTimeMillis());
        PrefsHelper.setLoggedIn(true, context);
    }

    /** Adds a monitored user to the logged-in account; the default one also goes to the prefs. */
    static long addUser(String name, String phone, boolean isDefault) {
        final Context context = context();
        final UserModel user = new UserModel();
        user.firstname = name.substring(0, 1);
        user.lastname = name.substring(1);
        user.gender = 1;
        user.dateofbirth = "1980-1-1";
        user.ispacemaker = false;
        user.phone = phone;
        user.emergencycontacts = "联系人";
        user.emergencycontactsphone = "13800000000";
        user.agentCode = "0";
        user.isdefault = isDefault;
        long id = Long.parseLong(new Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new UserService(context).addUser(user, callback);
            }
        }.await().body.toString());
        if (isDefault) {
            PrefsHelper.setUserId(context, String.valueOf(id));
        }
        return id;
    }

    static UserModel getUser(final long id) {
        return new Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new UserService(context()).getUser(String.valueOf(id), callback);
            }
        }.await().parseAs(UserModel.class);
    }

    /** Lets bindService hand out the real FitPatchService, as the system would. */
    static FitPatchService bindFitPatchService() {
        FitPatchService service = Robolectric.setupService(FitPatchService.class);
        ComponentName name = new ComponentName(context(), FitPatchService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(context(), FitPatchService.class)));
        return service;
    }

    /** A logged-in account whose default user is in the prefs; the main screen opened on it. */
    static MainActivity loggedInMain() {
        String phone = newPhone();
        registerAndLogin(phone, "abc123");
        addUser("王小明", phone, true);
        bindFitPatchService();
        return start(MainActivity.class, new Intent(context(), MainActivity.class));
    }

    static View view(Activity activity, int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }
}
