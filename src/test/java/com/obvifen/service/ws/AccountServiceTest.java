package com.obvifen.service.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.model.ImageResultModel;
import com.obvifen.model.LoginResultModel;
import com.obvifen.model.RegisterModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.utils.PrefsHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;


@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest extends BackendTestBase {

    @Test
    public void registerWithSmsCode() throws Exception {
        // register() already asserts that the request succeeded, so only the returned phone is
        // left to check.
        String phone = newPhone();
        RegisterModel registered = register(phone, "pw1234");
        assertEquals(phone, registered.phone);
    }

    @Test
    public void registerWithWrongCodeIsRefused() throws Exception {
        String phone = newPhone();
        RegisterService service = new RegisterService(context);
        Result<AsynClient.Response2> codeSent = new Result<>();
        service.getRegisterVerifyCode(phone, codeSent);
        codeSent.ok();
        RegisterModel model = new RegisterModel();
        model.phone = phone;
        model.verifyCode = "x" + backend.smsCode(phone);
        model.password = "pw";
        Result<AsynClient.Response2> result = new Result<>();
        service.register(model, result);
        // refused() fails the test if the request succeeded. The raw error string is then handed
        // to ErrorService, and its toast is the visible result.
        result.refused();
        new ErrorService(context).registerError(result.error);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginGivesTokenAndLifetime_wrongPasswordRefused() throws Exception {
        String phone = newPhone();
        register(phone, "right");
        // login() also stores the token in prefs, as the login screen does.
        LoginResultModel login = login(phone, "right");
        assertNotNull(login.token);
        assertTrue(login.expired > 0);

        // The account exists, so this refusal comes from the password alone.
        Result<AsynClient.Response2> wrong = new Result<>();
        new LoginService(context).login(phone, "wrong", wrong);
        wrong.refused();
        new ErrorService(context).loginError(wrong.error);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordByCode() throws Exception {
        String phone = newPhone();
        register(phone, "old");
        ForgetPasswordService service = new ForgetPasswordService(context);
        Result<AsynClient.Response2> codeSent = new Result<>();
        service.getForgetPasswordVerifyCode(phone, codeSent);
        codeSent.ok();
        Result<AsynClient.Response2> changed = new Result<>();
        service.changePassword(phone, backend.smsCode(phone), "new", changed);
        changed.ok();
        // Logging in with the new password shows the change took effect.
        assertNotNull(login(phone, "new").token);
    }

    @Test
    public void usersAddListReadUpdateDefaultDelete() throws Exception {
        // first is the id of the default user created along with the account.
        String first = newUserLoggedIn();
        UserService service = new UserService(context);
        UserModel second = new UserModel();
        second.firstname = "C";
        second.lastname = "D";
        second.isdefault = false;
        Result<AsynClient.Response2> added = new Result<>();
        service.addUser(second, added);
        // addUser answers with the new user's id as the bare body, hence the digits check.
        String secondId = added.ok().body.toString();
        assertTrue(secondId.matches("\\d+"));

        UserModel read = readUser(secondId);
        assertEquals("C", read.firstname);
        // Making the second user the default is expected to clear the flag on the first; the
        // id-keyed map below checks both.
        read.isdefault = true;
        read.lastname = "E";
        Result<AsynClient.Response2> updated = new Result<>();
        service.updateUserInfo(secondId, read, updated);
        assertEquals("E", updated.ok().parseAs(UserModel.class).lastname);

        Map<String, Boolean> defaults = new HashMap<>();
        for (JsonElement one : listUsers()) {
            UserModel user = new Gson().fromJson(one, UserModel.class);
            // Ids are keyed as strings so they compare with the string ids returned by addUser.
            defaults.put(String.valueOf(user.id), user.isdefault);
        }
        assertEquals(Boolean.TRUE, defaults.get(secondId));
        assertEquals(Boolean.FALSE, defaults.get(first));

        Result<AsynClient.Response2> deleted = new Result<>();
        service.deleteUser(secondId, deleted);
        deleted.ok();
        // After the delete only the first user remains.
        assertEquals(1, listUsers().size());
    }

    private UserModel readUser(String id) throws Exception {
        Result<AsynClient.Response2> result = new Result<>();
        new UserService(context).getUser(id, result);
        return result.ok().parseAs(UserModel.class);
    }

    private JsonArray listUsers() throws Exception {
        Result<AsynClient.Response2> result = new Result<>();
        new UserService(context).getUserList(result);
        return JsonParser.parseString(result.ok().body.toString()).getAsJsonArray();
    }

    @Test
    public void verifyPhoneByCode() throws Exception {
        newUserLoggedIn();
        UserService service = new UserService(context);
        String phone = newPhone();
        Result<AsynClient.Response2> codeSent = new Result<>();
        service.getAddUserVerifyCode(phone, codeSent);
        codeSent.ok();
        UserModel wrong = new UserModel();
        wrong.phone = phone;
        wrong.verifyCode = "000000".equals(backend.smsCode(phone)) ? "111111" : "000000";
        Result<AsynClient.Response2> refused = new Result<>();
        service.provingVerifyCode(wrong, refused);
        refused.refused();
        new ErrorService(context).verifyCodeError(refused.error);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        // A second code is requested before the correct attempt. The right code is read after that
        // request, so it matches the latest one sent.
        Result<AsynClient.Response2> codeSent2 = new Result<>();
        service.getAddUserVerifyCode(phone, codeSent2);
        codeSent2.ok();
        UserModel right = new UserModel();
        right.phone = phone;
        right.verifyCode = backend.smsCode(phone);
        Result<AsynClient.Response2> verified = new Result<>();
        service.provingVerifyCode(right, verified);
        verified.ok();
    }

    @Test
    public void uploadImageAndFetchIt() throws Exception {
        newUserLoggedIn();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 6 blank JPEG is enough, since its width identifies it when it is fetched back.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] jpeg = out.toByteArray();
        Result<AsynClient.Response2> uploaded = new Result<>();
        new UserService(context).uploadImage(jpeg, uploaded);
        ImageResultModel image = uploaded.ok().parseAs(ImageResultModel.class);
        // as the screens show avatars: Universal Image Loader, initialised by the app at start
        Bitmap avatar = ImageLoader.getInstance().loadImageSync(BasicService.IMAGE_URL + image.imagepath);
        assertEquals(8, avatar.getWidth());
    }

    @Test
    public void signRequestIsRefusedAndNothingStored() throws Exception {
        String phone = newPhone();
        register(phone, "pw");
        int before = backend.served("GET /app/sign");
        login(phone, "pw");
        // The sign request is made after login returns, so this polls for up to 5 s until exactly
        // one more has been served.
        long end = System.currentTimeMillis() + 5000;
        while (backend.served("GET /app/sign") == before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(before + 1, backend.served("GET /app/sign"));
        // Idles the main looper for about half a second, so any callback that would store a sign
        // has run before prefs are checked.
        for (int i = 0; i < 50; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(PrefsHelper.getEcgSign(context));
    }
}
