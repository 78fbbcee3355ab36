package com.velvabex.teacherappoasis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvabex.teacherappoasis.DB.DatabaseAdapter;
import com.velvabex.teacherappoasis.commonclass.CommonClass;
import com.velvabex.teacherappoasis.commonclass.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.TeacherApiServer;

/** The app's jobs, run through its own screens against the stand-in server on a free port. */
@RunWith(RobolectricTestRunner.class)
public class TeacherAppTest {
    Application app;
    TeacherApiServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 leaves the choice of a free port to the server; port() reads the one taken.
        server = TeacherApiServer.start(Paths.get("stubs"), 0);
        Config.ip = "http://127.0.0.1:" + server.port() + "/";
        // student_image_ip was built from ip when Config loaded, so it keeps the old base unless
        // it is rebuilt after ip changes.
        Config.student_image_ip = Config.ip + "student_image/";
    }

    @After
    public void stopServer() {
        // Each test starts its own server, so one test's changes, such as a new password, do not
        // carry into the next.
        server.stop();
    }

    @Test
    public void startWithoutTeacherOpensSignIn() {
        ActivityController<MainActivity> home = LaunchApp.start(MainActivity.class, null);
        // With no user row, the home screen's fragment finishes the activity and opens sign-in, as
        // the next started intent shows.
        assertTrue(home.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void signInStoresTeacherAndOpensHome() throws Exception {
        LoginActivity login = LaunchApp.start(LoginActivity.class, null).get();
        click(login, R.id.loginBtn);
        // An empty e-mail is caught before any post, so the toast is already there without
        // waiting.
        assertToast(R.string.enter_email);

        type(login, R.id.emailEdit, "anita@school.test");
        type(login, R.id.passwordEdit, "wrong");
        click(login, R.id.loginBtn);
        waitForToast(R.string.login_failed);
        // Nothing is stored on a refused sign-in, since the user row is written only on success.
        assertEquals(0, users().getCount());

        type(login, R.id.passwordEdit, "anita123");
        click(login, R.id.loginBtn);
        // The sign-in reply arrives from a worker thread, so the test waits for the screen to
        // finish.
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen());
        Cursor user = users();
        assertEquals(1, user.getCount());
        user.moveToFirst();
        // The expected ids are the ones the server returns for this account.
        assertEquals("1", user.getString(user.getColumnIndex("teacher_id")));
        assertEquals("1", user.getString(user.getColumnIndex("school_id")));
        assertEquals("1", user.getString(user.getColumnIndex("branch_id")));
    }

    @Test
    public void studentListShowsTeachersStudentsWithTheirStatus() throws Exception {
        LinearLayout list = openStudentList("1");
        // Arguments: who picks the child up, the child's status, the parent's status and that
        // status's colour. Only parent_waiting and parent_dint_come are expected in the red
        // colour.
        assertCard(list, "Aarav Sharma", R.string.father, R.string.student_waiting, R.string.parent_arrived, R.color.child_status_color);
        assertCard(list, "Bela Kapoor", R.string.mother, R.string.on_way, R.string.parent_waiting, R.color.perent_red_status_color);
        assertCard(list, "Chirag Mehta", R.string.guardian, R.string.student_left_guardian, R.string.parent_left, R.color.child_status_color);
        assertCard(list, "Divya Rao", R.string.driver, R.string.student_left_driver, R.string.nearBy, R.color.child_status_color);
        assertCard(list, "Esha Nair", R.string.mother, R.string.student_waiting, R.string.parent_dint_come, R.color.perent_red_status_color);
        View divya = card(list, "Divya Rao");
        assertEquals("Class 3 Section B Suresh Kumar 9300000007", text(divya, R.id.classvalueTv) + " "
                + text(divya, R.id.sectionvalueTv) + " " + text(divya, R.id.nameTv) + " " + text(divya, R.id.phoneTV));

        // The list is fetched again every 5 s while it shows.
        new CommonClass(app).sendPostData("Teacher_app_api/announcementStatusChangeTeacher", "announce_id=1");
        // The direct post changes Aarav's announcement on the server. Moving the looper clock 5 s
        // fires the repeat fetch, which should then show on_way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> text(card(list, "Aarav Sharma"), R.id.statusvalueTv).equals(app.getString(R.string.on_way)));
    }

    @Test
    public void searchFiltersCardsByName() throws Exception {
        LinearLayout list = openStudentList("1");
        MainActivity home = (MainActivity) list.getContext();
        // "vya" appears in only one of the five names, Divya Rao, so exactly one card remains.
        type(home, R.id.searchEdit, "vya");
        assertEquals(1, list.getChildCount());
        assertEquals("Divya Rao", text(list.getChildAt(0), R.id.studentNameTv));
        // The 5 s refetch keeps the filter.
        View divya = list.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A different view at position 0 shows that the list was rebuilt, not left as it was.
        waitFor(() -> list.getChildAt(0) != divya);
        assertEquals(1, list.getChildCount());

        type(home, R.id.searchEdit, "Zoe");
        assertEquals(View.VISIBLE, home.findViewById(R.id.nothingtv).getVisibility());
        // With no match, the list is hidden and the empty text is shown instead.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void teacherWithoutStudentsSeesEmptyTexts() throws Exception {
        // Teacher "9" has no students or announcements on the server.
        signIn("9");
        MainActivity home = LaunchApp.start(MainActivity.class, null).get();
        waitFor(() -> home.findViewById(R.id.nothingtv).getVisibility() == View.VISIBLE);

        click(home, R.id.announcementsBtn);
        // announcement_layer exists only once the announcements fragment has replaced the list, so
        // both conditions are waited for.
        waitFor(() -> home.findViewById(R.id.announcement_layer) != null
                && home.findViewById(R.id.nothingtv).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_announcements), text(home.getWindow().getDecorView(), R.id.nothingtv));
    }

    @Test
    public void announcementsShowTheirLabels() throws Exception {
        LinearLayout layer = openAnnouncements();
        // Four announcements for five students. Esha's card has no status label, so it is hidden.
        assertEquals(4, layer.getChildCount());
        assertEquals(app.getString(R.string.parent_arrived), text(card(layer, "Aarav Sharma"), R.id.StatusTv));
        assertEquals(app.getString(R.string.parent_waiting), text(card(layer, "Bela Kapoor"), R.id.StatusTv));
        assertEquals(app.getString(R.string.nearBy), text(card(layer, "Divya Rao"), R.id.StatusTv));
        assertEquals(View.GONE, card(layer, "Esha Nair").findViewById(R.id.StatusTv).getVisibility());
    }

    @Test
    public void onMyWayUpdatesAnnouncement() throws Exception {
        LinearLayout layer = openAnnouncements();
        card(layer, "Aarav Sharma").findViewById(R.id.onMyWayBtn).performClick();
        waitForToast(R.string.updated);
        // After the update, the card is refetched and shows the new status.
        waitFor(() -> text(card(layer, "Aarav Sharma"), R.id.StatusTv).equals(app.getString(R.string.on_way)));

        // A later update that gets no reply is not told as done.
        server.stop();
        // Resetting the toasts makes the count below cover only this tap.
        ShadowToast.reset();
        card(layer, "Bela Kapoor").findViewById(R.id.onMyWayBtn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // With the server stopped, the post fails; the dialog must still close, and no "updated"
        // toast may appear.
        waitFor(() -> !progress.isShowing());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void turningTheScreenWhileAPostRunsClosesItsDialog() throws Exception {
        // Posts are held until the screen has been made again, as when the device turns.
        List<Runnable> held = new ArrayList<>();
        LinearLayout layer = openAnnouncements();
        // Queues the background part of each AsyncTask in held instead of running it, so the post
        // is still pending when the screen is rebuilt.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        card(layer, "Aarav Sharma").findViewById(R.id.onMyWayBtn).performClick();
        Dialog updating = ShadowDialog.getLatestDialog();
        ((Activity) layer.getContext()).recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating destroys the old activity, and its dialog closes with it.
        assertFalse(updating.isShowing());
        // The update's reply then lands on a fragment that is gone.
        held.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = new Intent(app, ForgotPasswordActivtiy.class).putExtra("Email", "anita@school.test");
        ForgotPasswordActivtiy reset = LaunchApp.start(ForgotPasswordActivtiy.class, intent).get();
        type(reset, R.id.verificationEdit, "123456");
        type(reset, R.id.passwordEdit, "fresh1");
        type(reset, R.id.reenterpasswordEdit, "fresh1");
        click(reset, R.id.submitBtn);
        Dialog resetting = ShadowDialog.getLatestDialog();
        reset.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The reset screen must close its dialog the same way when it is rebuilt mid-post.
        assertFalse(resetting.isShowing());
    }

    @Test
    public void passwordResetChecksFieldsAndSetsNewPassword() throws Exception {
        ActivityController<? extends Activity> screen = LaunchApp.start(LoginActivity.class, null);
        click(screen.get(), R.id.forgotPasswordBtn);
        // An empty e-mail is refused before any post.
        assertToast(R.string.enter_email);

        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The server prints "address: code" instead of mailing it, so stdout is captured to read
        // the code. The finally block restores stdout even if the wait times out.
        System.setOut(new PrintStream(console, true));
        try {
            type(screen.get(), R.id.emailEdit, "anita@school.test");
            click(screen.get(), R.id.forgotPasswordBtn);
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            System.setOut(out);
        }
        Matcher mail = Pattern.compile("anita@school.test: (\\d+)").matcher(console.toString());
        assertTrue(mail.find());
        String code = mail.group(1);

        screen = LaunchApp.follow(screen);
        Activity reset = screen.get();
        assertEquals("anita@school.test", reset.getIntent().getStringExtra("Email"));
        click(reset, R.id.submitBtn);
        assertToast(R.string.enter_otp);
        // A wrong code, made by appending "1". With only the code filled, the screen asks for the
        // new password before posting anything.
        type(reset, R.id.verificationEdit, code + "1");
        click(reset, R.id.submitBtn);
        assertToast(R.string.enter_new_password);
        // Form characters in the new password reach the server as typed.
        String fresh = "fresh 1&2+3=4%";
        type(reset, R.id.passwordEdit, fresh);
        click(reset, R.id.submitBtn);
        assertToast(R.string.re_enter_password);
        // "Fresh 1&2+3=4%" differs only in the case of its first letter, and the screen reports a
        // mismatch.
        type(reset, R.id.reenterpasswordEdit, "F" + fresh.substring(1));
        click(reset, R.id.submitBtn);
        assertToast(R.string.password_missmatch);
        type(reset, R.id.reenterpasswordEdit, fresh);
        click(reset, R.id.submitBtn);
        // The fields are now complete, so the wrong code reaches the server and is refused.
        waitForToast(R.string.failed);

        type(reset, R.id.verificationEdit, code);
        click(reset, R.id.submitBtn);
        waitForToast(R.string.password_reset);
        assertTrue(reset.isFinishing());
        // A successful reset finishes the screen and starts sign-in, which follow switches to.
        screen = LaunchApp.follow(screen);
        Activity login = screen.get();
        type(login, R.id.emailEdit, "anita@school.test");
        type(login, R.id.passwordEdit, "anita123");
        click(login, R.id.loginBtn);
        // The old password no longer works after the reset.
        waitForToast(R.string.login_failed);
        type(login, R.id.passwordEdit, fresh);
        click(login, R.id.loginBtn);
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void backFromResetReturnsToSignIn() {
        Intent intent = new Intent(app, ForgotPasswordActivtiy.class).putExtra("Email", "anita@school.test");
        ForgotPasswordActivtiy reset = LaunchApp.start(ForgotPasswordActivtiy.class, intent).get();
        reset.onBackPressed();
        assertTrue(reset.isFinishing());
        // Back from the reset screen finishes it and starts sign-in explicitly.
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void noNetworkOrNoServerGivesAlert() throws Exception {
        signIn("1");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes CommonClass.isOnline false, so the fetch is not attempted.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity home = LaunchApp.start(MainActivity.class, null).get();
        LaunchApp.settle();
        assertEquals(app.getString(R.string.no_internet), alertTitle());
        assertToast(R.string.slowinternettitle);
        // Without a connection, the list stays empty, and both the no-internet alert and a toast
        // are shown.
        assertEquals(0, ((LinearLayout) home.findViewById(R.id.llStudentList)).getChildCount());

        // Online, but the server does not answer: the fetch alerts from its worker thread.
        shadowOf(cm).setActiveNetworkInfo(online);
        server.stop();
        LaunchApp.start(MainActivity.class, null);
        // Here isOnline is true but the request fails. The alert is posted from the worker thread
        // and needs the looper idled before it shows.
        waitFor(() -> app.getString(R.string.slowinternettitle).equals(alertTitle()));
    }

    // ---- helpers

    /** Signs the teacher in as the sign-in screen does: one row of user. */
    void signIn(String teacherId) {
        // Inserts without clearing the table, so a test calls it once.
        SQLiteDatabase db = new DatabaseAdapter(app).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("teacher_id", teacherId);
        cv.put("school_id", "1");
        cv.put("branch_id", "1");
        db.insert("user", null, cv);
        db.close();
    }

    LinearLayout openStudentList(String teacherId) throws Exception {
        signIn(teacherId);
        MainActivity home = LaunchApp.start(MainActivity.class, null).get();
        LinearLayout list = home.findViewById(R.id.llStudentList);
        // Teacher "1" has five students on the server; waiting for all five means the first fetch
        // has landed.
        waitFor(() -> list.getChildCount() == 5);
        return list;
    }

    LinearLayout openAnnouncements() throws Exception {
        signIn("1");
        MainActivity home = LaunchApp.start(MainActivity.class, null).get();
        click(home, R.id.announcementsBtn);
        // Idling commits the fragment transaction before the layer is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout layer = home.findViewById(R.id.announcement_layer);
        waitFor(() -> layer.getChildCount() > 0);
        return layer;
    }

    void assertCard(LinearLayout list, String name, int pickupBy, int status, int parentStatus, int color) {
        View card = card(list, name);
        assertEquals(app.getString(pickupBy), text(card, R.id.parentTv));
        assertEquals(app.getString(status), text(card, R.id.statusvalueTv));
        assertEquals(app.getString(parentStatus), text(card, R.id.parentstatusvalueTv));
        // Compares resolved colour ints, so a change to the colour resource changes the expected
        // value too.
        assertEquals(app.getColor(color), ((TextView) card.findViewById(R.id.parentstatusvalueTv)).getCurrentTextColor());
    }

    static View card(LinearLayout list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.studentNameTv).equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Failing with the name shows which card was missing instead of a null pointer later.
        throw new AssertionError("no card of " + name);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted to the main thread, such as toasts and a task's
        // onPreExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Cursor users() {
        return new DatabaseAdapter(app).getReadableDatabase().rawQuery("SELECT * FROM user", null);
    }

    String nextScreen() {
        // Each call takes the next intent off the queue, so a second call returns the following
        // one, or null when none is left.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is a CharSequence; String.valueOf turns a missing title into "null", not an
        // exception.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    void waitForToast(int text) throws Exception {
        waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Idles the main looper until the background work has landed and done is true. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s. The sleep gives the worker thread time, and idle
        // delivers its onPostExecute.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so running out of rounds fails with "timed out".
        assertTrue("timed out", done.call());
    }
}
