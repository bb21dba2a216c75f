/*
 * Drives the profile editing screens of a logged-in account under Robolectric and checks what
 * reaches the server. setUp registers a new phone number, logs it in and adds one default user,
 * whose id the tests use to read and update that user on the server. Each editor activity is run
 * alone with start, its save control is clicked, and runEditor captures the result intent. answer
 * then replays each result into UserSettingNewActivity as if that screen had launched the editor.
 * Loading and saving finish later than the click that starts them, so the tests wait on a
 * condition with waitFor, and saveAndWait ends a test by clicking the finish button.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResultCallback;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.obvifen.ui.activity.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    /**
     * Id of the user added in setUp; the tests read that user back from the server through it and
     * also update it there.
     */
    private long userId;

    @Before
    public void setUp() {
        setUpBackend();
        // A new phone number for each test keeps its account apart from the accounts made by other
        // tests.
        String phone = newPhone();
        registerAndLogin(phone, "abc123");
        // The last argument true marks this user as the account's default, so the profile screen
        // opened with an empty intent shows this user.
        userId = addUser("王小明", phone, true);
    }

    /** Runs an editor screen with its extras; clicks finish and returns what it hands back. */
    private static Intent runEditor(final Activity editor, int finish) {
        // The editor closes by itself after the click, in some cases only after a server round
        // trip as with the phone editor, so the wait is on isFinishing and not on the click
        // returning.
        click(editor, finish);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        // A cancelled or failed save leaves a result code other than RESULT_OK and fails the test
        // here, before the result intent is used.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent();
    }

    /** Taps a profile row and gives the screen the editor's answer. */
    private static void answer(Activity screen, int row, Intent result) {
        click(screen, row);
        // The row click makes the screen start an editor. nextStarted takes that intent so that
        // receiveResult can match it to the screen's pending request, and the prepared result is
        // then delivered as the editor's answer.
        shadowOf(screen).receiveResult(nextStarted(screen), Activity.RESULT_OK, result);
    }

    private UserSettingNewActivity openOwnProfile() {
        // No extras means the screen shows the logged-in default user. It fills add_name only once
        // that user has been fetched, so a non-empty name shows that loading has finished.
        final UserSettingNewActivity screen = start(UserSettingNewActivity.class, new Intent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) screen.findViewById(R.id.add_name)).length() > 0;
            }
        });
        return screen;
    }

    private static void saveAndWait(final Activity screen) {
        // The screen closing is taken as the sign that the save has been answered, and the callers
        // then read the user back from the server.
        click(screen, R.id.finish_btn);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void eachProfileFieldIsEditedAndSaved() {
        Intent in = new Intent().putExtra("new_name", "一二三四五六七八");
        UserChangeNameActivity name = start(UserChangeNameActivity.class, in);
        // the name, at the limit of 16 (a Chinese character counts 2), is selected and typed over
        Editable nameText = ((EditText) name.findViewById(R.id.edit_content)).getText();
        nameText.replace(0, nameText.length(), "赵六");
        // Each editor below runs on its own and its result is kept. None of the results reaches
        // the profile screen until all of them have been collected.
        Intent nameResult = runEditor(name, R.id.save_btn);

        UserChangeSexActivity sex = start(UserChangeSexActivity.class, new Intent().putExtra("sex", "男"));
        // The sex editor starts on male, taken from its extra. The click on the girl row changes
        // the choice, and it is saved later as gender 2.
        click(sex, R.id.ll_select_girl);
        Intent sexResult = runEditor(sex, R.id.ll_finish);

        UserPacemakerActivity pacemaker = start(UserPacemakerActivity.class, new Intent().putExtra("isPaceMaker", "否"));
        // The pacemaker editor starts on no and is switched to yes, which the final check reads
        // back as ispacemaker true.
        click(pacemaker, R.id.ll_select_yes);
        Intent pacemakerResult = runEditor(pacemaker, R.id.ll_finish);

        HeightActivity height = start(HeightActivity.class, new Intent().putExtra("height", "170"));
        // The typed text replaces the starting value of 170. The server later holds the height as
        // the integer 182, so the string is parsed somewhere on the way.
        type(height, R.id.edit_content, "182");
        Intent heightResult = runEditor(height, R.id.save_btn);

        WeightActivity weight = start(WeightActivity.class, new Intent().putExtra("weight", "60"));
        type(weight, R.id.edit_content, "72");
        Intent weightResult = runEditor(weight, R.id.save_btn);

        final UserChangePhoneActivity phone = start(UserChangePhoneActivity.class,
                new Intent().putExtra("phone", "").putExtra("user", "changeInfo"));
        // The number starts empty. A verification code has to be requested for the new number and
        // typed in before the editor will finish.
        type(phone, R.id.et_phone, "13500000009");
        click(phone, R.id.tv_getcode);
        // The code exists only after the tv_getcode request has reached the backend, so the test
        // waits before reading it with smsCode.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return backend().smsCode("13500000009") != null;
            }
        });
        type(phone, R.id.et_code, backend().smsCode("13500000009"));
        Intent phoneResult = runEditor(phone, R.id.ll_finish);

        ContactsActivity contacts = start(ContactsActivity.class, new Intent().putExtra("name", "").putExtra("phone", ""));
        type(contacts, R.id.tv_contacts_name, "钱七");
        type(contacts, R.id.tv_contacts_phone, "13800000003");
        Intent contactsResult = runEditor(contacts, R.id.ll_finish);

        DetailsAddressActivity address = start(DetailsAddressActivity.class, new Intent().putExtra("detailsAddress", ""));
        type(address, R.id.edit_content, "科技园1号");
        Intent addressResult = runEditor(address, R.id.save_btn);

        AgencyCodeActivity agency = start(AgencyCodeActivity.class,
                new Intent().putExtra("agencycode", "").putExtra("type", "setting"));
        type(agency, R.id.et_agencycode, "123456789");
        Intent agencyResult = runEditor(agency, R.id.ll_finish);

        // The starting value is the editor's default text. Each tv_add click appends the typed
        // entry, so the result carries a list of both entries in the order they were added.
        AllergyActivity allergy = start(AllergyActivity.class, new Intent().putExtra("allergys", "无（默认）"));
        type(allergy, R.id.et_allergy, "青霉素");
        click(allergy, R.id.tv_add);
        type(allergy, R.id.et_allergy, "花粉");
        click(allergy, R.id.tv_add);
        Intent allergyResult = runEditor(allergy, R.id.ll_finish);
        assertEquals(Arrays.asList("青霉素", "花粉"), allergyResult.getStringArrayListExtra("allergys"));

        // All the collected results are replayed into one profile screen, so a single save sends
        // every field together.
        UserSettingNewActivity screen = openOwnProfile();
        answer(screen, R.id.name_layout, nameResult);
        answer(screen, R.id.sex_layout, sexResult);
        answer(screen, R.id.ispacemaker_layout, pacemakerResult);
        answer(screen, R.id.height_layout, heightResult);
        answer(screen, R.id.weight_layout, weightResult);
        answer(screen, R.id.phone_layout, phoneResult);
        answer(screen, R.id.contacts_layout, contactsResult);
        answer(screen, R.id.details_adress_layout, addressResult);
        answer(screen, R.id.agencycode_layout, agencyResult);
        answer(screen, R.id.allergy_layout, allergyResult);
        click(screen, R.id.birth_layout);
        // The birthday picker opens as a popup window. Only the year is set, and confirming with
        // txt_sure keeps the month and day at the values the assertion below reads back.
        PopupWindow birthday = shadowOf(screen.getApplication()).getLatestPopupWindow();
        ((NumberPicker) birthday.getContentView().findViewById(R.id.numberpicker_year)).setValue(1990);
        birthday.getContentView().findViewById(R.id.txt_sure).performClick();
        click(screen, R.id.adress_layout);
        // The address row opens a dialog, and its positive button accepts the region it shows.
        // Idling the main looper lets the posted handling run before the save.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        saveAndWait(screen);

        UserModel user = getUser(userId);
        // The name is typed as a single string and split on save: the first character becomes
        // firstname and the rest becomes lastname. A two-character name therefore gives one
        // character to each.
        assertEquals("赵", user.firstname);
        assertEquals("六", user.lastname);
        assertEquals(Integer.valueOf(2), user.gender);
        assertEquals("1990-1-1", user.dateofbirth);
        assertEquals(Boolean.TRUE, user.ispacemaker);
        assertEquals(Integer.valueOf(182), user.height);
        assertEquals(Integer.valueOf(72), user.weight);
        assertEquals("13500000009", user.phone);
        assertEquals("钱七", user.emergencycontacts);
        assertEquals("13800000003", user.emergencycontactsphone);
        assertEquals("科技园1号", user.address);
        assertEquals("123456789", user.agentCode);
        // The two allergy entries are joined with a full-width comma, in the order they were
        // added.
        assertEquals("青霉素，花粉", user.allergy);
        assertEquals("广东省", user.province);
        assertEquals("深圳市南山区", user.city);
    }

    @Test
    public void theBirthdayPickerOpensOnAThirtyFirst() {
        // The birth day of 31 is written straight to the server before the screen opens, so the
        // picker has to start from that day.
        final UserModel user = getUser(userId);
        user.dateofbirth = "1980-1-31";
        new Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new UserService(context()).updateUserInfo(String.valueOf(userId), user, callback);
            }
        }.await();

        UserSettingNewActivity screen = openOwnProfile();
        click(screen, R.id.birth_layout);
        // Confirming the picker without touching it must give back exactly the stored date. That
        // includes the 31st day when it is the starting value.
        shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_sure).performClick();
        assertEquals("1980-1-31", ((TextView) screen.findViewById(R.id.add_birth)).getText().toString());
    }

    @Test
    public void alarmSwitchesAndHeartRateLimitsAreSaved() {
        final UserSettingNewActivity screen = openOwnProfile();
        // The warning tab loads the alarm settings into alarm_list, and the list's adapter appears
        // only after they arrive.
        click(screen, R.id.tv_user_warning);
        final ListView list = (ListView) screen.findViewById(R.id.alarm_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // Rows are built straight from the adapter by position. The switch controls of rows 2 and
        // 6 are tapped, and the assertions at the end give the states that result.
        list.getAdapter().getView(2, null, list).findViewById(R.id.alarm_switch_btn).performClick();
        list.getAdapter().getView(6, null, list).findViewById(R.id.alarm_switch_btn).performClick();
        // A click on row 2 opens the heart-rate limit editor. Its intent carries the current
        // maximum as the string 110.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent limit = nextStarted(screen);
        assertEquals("110", limit.getStringExtra("maxValue"));

        HeartRateLimitMaxActivity editor = start(HeartRateLimitMaxActivity.class, limit);
        type(editor, R.id.edit_content, "150");
        // The editor is started with the same intent the screen sent, and its result goes back to
        // the screen through that intent.
        shadowOf(screen).receiveResult(limit, Activity.RESULT_OK, runEditor(editor, R.id.save_btn));
        click(screen, R.id.finish_btn);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The save is detected by the backend's count of alarm setting POST requests, not
                // by the screen closing.
                return backend().served("POST /account/me/user/" + userId + "/ecg/alarmsetting") > 0;
            }
        });

        // The settings are fetched back through the service. The new maximum of 150 is stored,
        // while the minimum keeps 60.
        AlarmSettingModel saved = new Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new AlarmSettingService(context()).getAlarmSetting(callback);
            }
        }.await().parseAs(AlarmSettingModel.class);
        assertTrue(saved.tac);
        assertTrue(saved.nsvt);
        assertFalse(saved.brd);
        assertEquals(150, (int) saved.heartratelimitmax);
        assertEquals(60, (int) saved.heartratelimitmin);
    }

    @Test
    public void alarmSettingsNotLoadedYetAreNotSentBack() {
        UserSettingNewActivity screen = openOwnProfile();
        click(screen, R.id.tv_user_warning);
        click(screen, R.id.finish_btn); // before the alarm settings have arrived
        // Idling the main looper runs the work posted by the click. The expected outcome is the
        // cant_submit_setting toast, the screen closing, and no alarm setting POST at all.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(screen.getString(R.string.cant_submit_setting), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(0, backend().served("POST /account/me/user/" + userId + "/ecg/alarmsetting"));
    }

    @Test
    public void aProvinceWithoutACityIsSavedAgain() {
        // The user is stored with a province and an empty city. Opening the profile and saving it
        // unchanged must still send the province back to the server.
        final UserModel user = getUser(userId);
        user.province = "广东省";
        user.city = "";
        new Call() {
            void run(ResultCallback<AsynClient.Response2> callback) {
                new UserService(context()).updateUserInfo(String.valueOf(userId), user, callback);
            }
        }.await();

        saveAndWait(openOwnProfile());
        assertEquals("广东省", getUser(userId).province);
    }

    @Test
    public void reportsAreShownOrHidden() {
        UserSettingNewActivity screen = openOwnProfile();
        // Reports start hidden for this account. Toggling iv_switch_all on the report tab and
        // saving turns the flag stored through PrefsHelper on.
        assertFalse(PrefsHelper.isReportShow(screen));
        click(screen, R.id.tv_user_report);
        click(screen, R.id.iv_switch_all);
        saveAndWait(screen);

        assertTrue(PrefsHelper.isReportShow(screen));
    }
}
