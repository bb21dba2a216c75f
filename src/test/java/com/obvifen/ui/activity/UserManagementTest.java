/*
 * Tests adding users, switching the default user and deleting users for a logged-in account, each
 * against the backend set up in setUp. Screens are started with start or buildActivity. Their
 * editors are not run; instead edit answers them with a prepared result and hands back the intent
 * the screen started. backend().served counts requests by method and path, which is how the tests
 * check that each tap sends exactly one update or delete. openUserList fills the first, second and
 * listScreen fields that the user-list tests share.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static com.obvifen.ui.activity.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserManagementTest {

    @Before
    public void setUp() {
        setUpBackend();
    }

    /** Taps a row and answers it the way the editor it opens would. */
    private static Intent edit(Activity screen, int row, Intent result) {
        click(screen, row);
        // Handing back the started intent lets a test check the extras the screen passed to its
        // editor, as the height check does.
        Intent editor = nextStarted(screen);
        shadowOf(screen).receiveResult(editor, Activity.RESULT_OK, result);
        return editor;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aUserIsAddedWithAPhotoFromTheGallery() throws Exception {
        String phone = newPhone();
        registerAndLogin(phone, "abc123");
        // The photo flow is given camera permission and mounted external storage, because the
        // cropped picture file lives under external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AddUserActivity screen = start(AddUserActivity.class, new Intent());

        click(screen, R.id.head_layout);
        // The head row opens a chooser dialog. Its gallery choice starts an ACTION_PICK, which is
        // answered with a media content uri.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.from_gallery_txt).performClick();
        Intent pick = nextStarted(screen);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = nextStarted(screen);
        // The picked image then goes to the system crop action.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // the cropper writes the square picture to the file it was given
        File cropped = new File(Environment.getExternalStorageDirectory(), "ObviFen/head/head_crop.jpg");
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", cropped);
        // The empty result intent is enough here, because the picture was already written to the
        // file the crop was given.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The loading dialog stays up while the photo is handled, so the field edits wait until it
        // has gone.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LoadingDialog.getDialog() == null;
            }
        });

        edit(screen, R.id.name_layout, new Intent().putExtra("new_name", "张三丰"));
        edit(screen, R.id.sex_layout, new Intent().putExtra("new_sex", "女"));
        click(screen, R.id.birth_layout);
        PopupWindow birthday = shadowOf(screen.getApplication()).getLatestPopupWindow();
        // The birthday is confirmed without changes, so the stored date is the picker's starting
        // value, as the assertion below reads back.
        birthday.getContentView().findViewById(R.id.txt_sure).performClick();
        edit(screen, R.id.ispacemaker_layout, new Intent().putExtra("saveIsPaceMaker", "是"));
        edit(screen, R.id.height_layout, new Intent().putExtra("height", "175"));
        edit(screen, R.id.phone_layout, new Intent().putExtra("phone", "13600000001").putExtra("userPassword", "pw1234"));
        edit(screen, R.id.contacts_layout, new Intent().putExtra("new_contacts_name", "李四")
                .putExtra("new_contacts_phone", "13800000002"));
        // the height editor gets the number without its unit
        assertEquals("175", edit(screen, R.id.height_layout, new Intent().putExtra("height", "175"))
                .getStringExtra("height"));

        // Finishing saves the new user. The screen then starts MainActivity, and the new user's id
        // is the one stored in PrefsHelper.
        click(screen, R.id.ll_finish);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        UserModel user = getUser(Long.parseLong(PrefsHelper.getUserId(context())));
        // The typed three-character name is split into its first character and the remaining two.
        assertEquals("张", user.firstname);
        assertEquals("三丰", user.lastname);
        assertEquals(Integer.valueOf(2), user.gender);
        assertEquals("1970-1-1", user.dateofbirth);
        assertEquals(Boolean.TRUE, user.ispacemaker);
        assertEquals(Integer.valueOf(175), user.height);
        assertEquals("13800000002", user.emergencycontactsphone);
        assertNotNull(user.imagepath);
        assertTrue(PrefsHelper.isLoggedIn(context()));
    }

    @Test
    public void theDefaultUserIsSwitchedOnTheGrid() {
        String phone = newPhone();
        registerAndLogin(phone, "abc123");
        addUser("甲一", phone, true);
        long second = addUser("乙二", "13700000002", false);

        final ChangeUserActivity screen = start(ChangeUserActivity.class, new Intent());
        final GridView grid = (GridView) screen.findViewById(R.id.change_user_gridview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        });
        // Position 2, after the two users, opens AddUserActivity. Position 1 is the second user.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertEquals(AddUserActivity.class.getName(), nextStarted(screen).getComponent().getClassName());

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // The screen closes after the switch has been saved. Then the second user is both the
        // stored user id and the default on the server.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        assertEquals(String.valueOf(second), PrefsHelper.getUserId(context()));
        assertEquals(Boolean.TRUE, getUser(second).isdefault);
    }

    @Test
    public void twoQuickTapsOnTheGridEachMakeTheirOwnUserTheDefault() {
        String phone = newPhone();
        registerAndLogin(phone, "abc123");
        final long one = addUser("甲一", phone, true);
        final long two = addUser("乙二", "13700000002", false);
        ChangeUserActivity screen = start(ChangeUserActivity.class, new Intent());
        final GridView grid = (GridView) screen.findViewById(R.id.change_user_gridview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        });
        tapSecondThenFirst(grid, one, two);
    }

    /** Taps the second user, then the first before the answers come: each tap updates its own user once. */
    private static void tapSecondThenFirst(AdapterView<?> users, final long one, final long two) {
        users.performItemClick(users.getAdapter().getView(1, null, users), 1, 1);
        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        // The wait stops once two updates in total have been served, whichever user they went to.
        // The check then requires exactly one for the second user, so with two in all the first
        // user also got exactly one.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return backend().served("POST /account/me/user/" + one + "/update")
                        + backend().served("POST /account/me/user/" + two + "/update") == 2;
            }
        });

        assertEquals(1, backend().served("POST /account/me/user/" + two + "/update"));
    }

    /** Two users of a new account on the user list; the second is not the default. */
    private long first, second;
    /**
     * Controller of the list screen, kept so a test can pause and resume it.
     */
    private ActivityController<UserManagerActivity> listScreen;

    /**
     * Creates an account with a default user and a non-default user, opens UserManagerActivity
     * through a controller and waits for its list adapter.
     */
    private ListView openUserList() {
        String phone = newPhone();
        registerAndLogin(phone, "abc123");
        first = addUser("甲一", phone, true);
        second = addUser("乙二", "13700000002", false);

        listScreen = Robolectric.buildActivity(UserManagerActivity.class, new Intent()).setup();
        UserManagerActivity screen = listScreen.get();
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        return list;
    }

    @Test
    public void theDefaultUserIsSwitchedOnTheList() {
        final ListView list = openUserList();
        // The click at position 1 picks the second user. The wait is on the stored user id, after
        // which the screen must have set RESULT_OK.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(second).equals(PrefsHelper.getUserId(context()));
            }
        });

        assertEquals(Activity.RESULT_OK, shadowOf((Activity) list.getContext()).getResultCode());
        assertEquals(Boolean.TRUE, getUser(second).isdefault);
    }

    @Test
    public void twoQuickTapsEachMakeTheirOwnUserTheDefault() {
        tapSecondThenFirst(openUserList(), first, second);
    }

    @Test
    public void anAddedUserIsListedOnceWhenTheReloadAnswersFirst() {
        openUserList();
        final UserManagerActivity screen = listScreen.get();
        screen.footerView.performClick();
        Intent add = nextStarted(screen);
        // The third user is added on the server directly, as the add screen would do, before the
        // list screen resumes.
        addUser("丙三", "13700000003", true);
        // back from the add-user screen, the reload in onResume answers before the added user's fetch
        listScreen.pause().resume();
        // The reload from onResume already lists three users. The add result delivered afterwards
        // must not append that user a second time, so the count stays at 3.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.userList.size() == 3;
            }
        });
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, new Intent());
        // RESULT_OK on the list screen shows that the add result has been handled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(screen).getResultCode() == Activity.RESULT_OK;
            }
        });

        assertEquals(3, screen.userList.size());
    }

    @Test
    public void aUserIsDeletedAfterConfirming() {
        final ListView list = openUserList();
        // Row 1 is the second user, checked by name before its delete button is pressed and the
        // dialog's confirm button is clicked.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("乙二", ((TextView) row.findViewById(R.id.username)).getText().toString());
        row.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2; // one user and the footer
            }
        });

        // Exactly one delete request has to have been served for the second user.
        assertEquals(1, backend().served("DELETE /account/me/user/" + second));
    }
}
