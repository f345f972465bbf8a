/*
 * Robolectric tests that drive MainActivity through the accounts dialog, the add/edit dialog and
 * the background job. They check the stored accounts, the log, notifications, alarms and a local
 * test server's follow records. Helpers click through dialogs and then run the main looper with
 * settle, so posted UI work finishes before each assertion. connectProxy runs a local CONNECT
 * proxy on daemon threads and records every request head, so a test can prove that traffic went
 * through it.
 */
package com.pritatec.instaflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pritatec.instaflow.Classes.UserSettings;
import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.Instagramm.Instagram;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Accounts, the background run and the log, from MainActivity. */
public class AccountsRunTest extends JobTestBase {

    /**
     * Walks one account lifecycle. A refused login stores nothing and keeps the dialog open, two
     * good logins are stored transformed, and the switch dialog lists both. Switching changes the
     * shown log, editing re-checks the password and renames in place, and deleting refuses both
     * the current account and the last one.
     */
    @Test
    public void accountsAddSwitchEditDelete() {
        startMain();
        DialogFragment add = typeAccount("", "alice123");
        assertTrue(add.isAdded() && shows(add.getDialog().getWindow().getDecorView(), "Enter login and password"));
        ok(add, "alice", "wrong");
        assertTrue(add.isAdded() && shows(add.getDialog().getWindow().getDecorView(), "The password you entered is incorrect."));
        // The loader decrypts with MainActivity.key, so zero rows proves the refused login wrote
        // nothing.
        assertEquals(0, Util.dbs.LoadUsersLogAndPas(new Encrypt(), MainActivity.key, MainActivity.key).size());
        add.dismiss();

        Users alice = addAccount("alice", "alice123");
        Users bob = addAccount("bob", "bob123");
        Cursor c = Util.dbs.Db.rawQuery("SELECT login, pass FROM iUsers", null);
        while (c.moveToNext()) assertFalse(c.getString(0).matches("alice|bob") || c.getString(1).endsWith("123"));
        c.close();
        main.accounts(null);
        settle();
        RecyclerView rv = dialog("switchUsers").getView().findViewById(R.id.recView);
        assertEquals(2, rv.getChildCount());
        ImageView pic = rv.getChildAt(0).findViewById(R.id.imageView);
        assertEquals("http://localhost:18080/pic/alice.png", pic.getTag()); // handed to the ImageLoader

        // switching shows the other account and its log
        Util.addLog("note of alice", alice);
        Util.addLog("note of bob", bob);
        // Bob, the last account added, is current, so his note heads the newest-first log.
        assertEquals("note of bob", logs().get(0));
        // Menu item 0 switches to the tapped account.
        menu("alice", 0);
        assertEquals("@alice", ((TextView) main.findViewById(R.id.account)).getText().toString());
        assertEquals("note of alice", logs().get(0));
        assertFalse(logs().contains("note of bob"));

        // edit: prefilled, a wrong password is refused, a new login spelling is saved in place
        menu("alice", 1);
        add = dialog("addUser");
        assertEquals("alice123", ((EditText) add.getView().findViewById(R.id.pass)).getText().toString());
        // The dialog staying added after a wrong password means the edit was not saved.
        ok(add, "alice", "bad");
        assertTrue(add.isAdded());
        ok(add, "Alice", "alice123");
        settle();
        // The count is still two, so the edit replaced alice rather than adding a third account
        // named Alice.
        assertEquals(2, Util.users.size());
        assertEquals("Alice", Util.user.getLogin());

        // delete: the current one is refused, another goes, the only one left is refused
        menu("Alice", 2);
        // Menu item 2 asks to delete, and confirm presses the positive button of the confirmation.
        confirm();
        assertEquals("This account is in use now", ShadowToast.getTextOfLatestToast());
        menu("bob", 2);
        confirm();
        assertEquals(1, Util.dbs.LoadUsersLogAndPas(new Encrypt(), MainActivity.key, MainActivity.key).size());
        menu("Alice", 2);
        confirm();
        assertTrue(shows(dialog("switchUsers").getDialog().getWindow().getDecorView(), "The only account cannot be deleted"));
        assertEquals(1, Util.users.size());
    }

    /**
     * Adds an account with a proxy and checks three things: the login check tunnels through the
     * local CONNECT proxy, the proxy settings land in the account's prefs, and an edit shows them
     * again and uses them for a second check.
     */
    @Test
    public void accountWithProxyIsCheckedThroughItAndKeepsIt() throws Exception {
        // Synchronized because proxy threads append heads while the test reads them.
        List<String> heads = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket proxy = connectProxy(heads)) {
            String at = "localhost:" + proxy.getLocalPort();
            startMain();
            main.accounts(null);
            idle();
            dialog("switchUsers").getView().findViewById(R.id.add).performClick();
            idle();
            proxy(dialog("addUser"), at, "px", "pw");
            ok(dialog("addUser"), "alice", "alice123");
            // A null dialog means the add succeeded and the dialog closed.
            assertNull(dialog("addUser"));
            // The JVM's HttpsURLConnection (Android's sends it) keeps a set Proxy-Authorization out of CONNECT.
            assertTrue(heads.toString(), heads.get(0).startsWith("CONNECT localhost:18443 "));
            DB db = Util.users.get(0).getDb();
            // UseProxy is stored as the string 1, next to the server, user and password exactly as
            // typed.
            assertEquals(Arrays.asList("1", at, "px", "pw"), Arrays.asList(db.getPrefs("UseProxy"), db.getPrefs("proxy_server"),
                    db.getPrefs("proxy_user"), db.getPrefs("proxy_password")));

            // edit: the proxy is shown again, and the check goes through it once more
            menu("alice", 1);
            DialogFragment edit = dialog("addUser");
            assertEquals(at, ((EditText) edit.getView().findViewById(R.id.textProxyServer)).getText().toString());
            assertEquals("pw", ((EditText) edit.getView().findViewById(R.id.textProxyPassword)).getText().toString());
            // Heads are counted before the edit, so any new CONNECT proves the re-check used the
            // proxy.
            int before = heads.size();
            ok(edit, "alice", "alice123");
            assertNull(dialog("addUser"));
            assertTrue(heads.size() > before);
            assertEquals(at, Util.users.get(0).getDb().getPrefs("proxy_server"));

            // one check asked twice through the proxy: the second request still has its port
            Instagram twice = new Instagram("alice", "alice123", Util.getUSerDB(context(), null), at, "px", "pw");
            // The first result is discarded. Only the second call on the same object must report a
            // logged-in user.
            twice.Auth();
            assertTrue(twice.Auth().contains("logged_in_user"));
        }
    }

    /**
     * Runs a three-id file job one follow per round. An account added mid-run does not change who
     * follows, and a broadcast while paused follows nobody. The fourth round finishes, clears the
     * activity flag and posts a notification.
     */
    @Test
    public void backgroundRunFollowsPausesResumesAndEnds() throws Exception {
        Users alice = addAccount("alice", "alice123");
        // A balance of 10 covers the three follows.
        Util.dbs.addBalance(10);
        startFileJob(alice, "1010\n1012\n2000\n"); // judy, leo, vkfan0: the newest line goes first
        runRound();
        assertTrue(logs().toString(), server.follows("alice", "vkfan0"));
        // The status counts follows done against the ids loaded from the file.
        assertTrue(status().contains("done 1 of 3"));

        // a second account added while the job runs: the run keeps acting as alice
        typeAccount("bob", "bob123");
        assertEquals(2, Util.users.size());
        runRound();
        assertTrue(logs().toString(), server.follows("alice", "leo"));
        assertFalse(server.follows("bob", "leo"));
        assertTrue(status().contains("done 2 of 3"));

        // pause toggles: this first call pauses.
        main.pause(null);
        deliverStale("alice"); // the alarm set before the pause

        assertFalse(server.follows("alice", "judy"));
        main.pause(null); // resume
        runRound();
        assertTrue(logs().toString(), server.follows("alice", "judy"));

        // The fourth round finds no ids left and finishes the job.
        runRound();
        assertEquals("All tasks finished", logs().get(0));
        // The position is above 0 because the log is newest first, so the load summary sits below
        // the finish line.
        assertTrue(logs().indexOf("Accounts added from file: 3") > 0);
        assertEquals(0, alice.getDb().getJobActivity());
        assertEquals("@alice:Task finished", shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).extras.getString("android.title"));
    }

    /**
     * Covers a zero balance pausing the job, a daily follow limit with a two-hour timeout, working
     * hours, and stop clearing the job and its alarm.
     */
    @Test
    public void balanceLimitsHoursAndStop() throws Exception {
        Users alice = addAccount("alice", "alice123");
        Util.dbs.addBalanceFix(0);
        startFileJob(alice, "1010\n1012\n2000\n2002\n");
        // With an empty balance, the first round pauses and follows nobody.
        runRound();
        assertEquals("Task paused", logs().get(0));
        // Newest first: the pause line was written after the balance message.
        assertEquals("Balance is empty, top it up to continue", logs().get(1));
        assertEquals(1, alice.getDb().getJobPause());
        assertFalse(server.follows("alice", "vkfan2"));
        assertEquals(1, shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).size());

        Util.dbs.addBalance(5);
        Util.setPrefs(alice, "follow_limit", "1");
        Util.setPrefs(alice, "limit_timeout", "2");
        // The job is paused, so this pause call resumes it.
        main.pause(null);
        runRound();
        assertTrue(logs().toString(), server.follows("alice", "vkfan2"));
        // A follow_limit of 1 was used up by vkfan2, so this round only logs the limit.
        runRound();
        assertTrue(logs().get(0).startsWith("Follow limit for today reached"));
        long next = Util.getPrefsLong(alice, "NextTimeFollow", 0) - System.currentTimeMillis();
        // A limit_timeout of 2 hours is 7,200,000 ms. The lower bound of 7,100,000 allows 100
        // seconds for the round's own running time.
        assertTrue(next > 7100000 && next <= 7200000);
        runRound();
        // While the timeout runs, nothing is followed.
        assertFalse(server.follows("alice", "vkfan0"));

        // working hours: outside them nothing is followed, inside the run goes on
        Util.setPrefs(alice, "follow_limit", "100");
        Util.setPrefs(alice, "NextTimeFollow", "0");
        Util.setPrefs(alice, "time_follow", "1");
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // For h below 12 the window is h+1 to 23, otherwise 0 to h-1. For example h=15 gives 0 to
        // 14, so the current hour is outside the window either way.
        Util.setPrefs(alice, "hour_on", String.valueOf(h < 12 ? h + 1 : 0));
        Util.setPrefs(alice, "hour_off", String.valueOf(h < 12 ? 23 : h - 1));
        runRound();
        assertFalse(server.follows("alice", "vkfan0"));
        Util.setPrefs(alice, "hour_on", "0");
        Util.setPrefs(alice, "hour_off", "23");
        // 0:00 to 23:59 covers any current time.
        Util.setPrefs(alice, "minute_off", "59");
        runRound();
        assertTrue(logs().toString(), server.follows("alice", "vkfan0"));

        main.stop(null);
        assertEquals(0, alice.getDb().getJobActivity());
        assertFalse(alice.getOneBooleanSettings(UserSettings.StartJob)); // cleared by the stop, not the first value kept
        assertNull(alarm("alice"));
        // A late broadcast after stop must not follow anything.
        deliverStale("alice");
        assertFalse(server.follows("alice", "leo"));
        // Stop also resets the job's count to zero.
        assertEquals(0, alice.getDb().getJobCount());
    }

    /** An account database of version 5 gains on opening the columns of every later version, not only the last. */
    @Test
    public void oldAccountDatabaseIsUpgradedStepByStep() {
        // Builds the version-5 schema by hand, with none of the columns that later versions add.
        SQLiteDatabase old = context().openOrCreateDatabase("User5.db", 0, null);
        old.execSQL("create table jobs (_id integer primary key autoincrement, UserID TEXT not null, Job text not null, Private integer, Status integer)");
        old.execSQL("create table Prefs (_id integer primary key autoincrement,Pref text,value text)");
        old.setVersion(5);
        old.close();
        // Opening through DB runs the upgrade. The select throws if any column from a later step
        // is missing.
        new DB(context(), "5").Db.rawQuery("SELECT Filter, Name, MediaID, datetime, source FROM jobs", null).close();
    }

    /**
     * A broadcast carrying no account must still release the wake lock the receiver takes.
     */
    @Test
    public void receiverWithoutAccountReleasesWakeLock() {
        new RunTaskBroadcastReceiver().onReceive(context(), new Intent());
        final PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        // The release happens asynchronously, so the test waits for it instead of asserting at
        // once.
        waitFor(() -> !wl.isHeld());
    }

    /**
     * With following outside working hours and unfollowing on, an unreachable proxy must not stop
     * the round from starting unfollowing.
     */
    @Test
    public void unfollowOutsideHoursSurvivesFailedFollowingsList() throws Exception {
        Users alice = addAccount("alice", "alice123");
        startFileJob(alice, "1010\n");
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Util.setPrefs(alice, "time_follow", "1");
        Util.setPrefs(alice, "hour_on", String.valueOf(h < 12 ? h + 1 : 0));
        Util.setPrefs(alice, "hour_off", String.valueOf(h < 12 ? 23 : h - 1));
        Util.setPrefs(alice, "time_unfollow", "1");
        int port;
        // Binding and then closing a socket yields a free port with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Util.setPrefs(alice, "UseProxy", "1"); // its proxy is down: the following list cannot be read
        Util.setPrefs(alice, "proxy_server", "localhost:" + port);
        runRound(); // waits until the wake lock is released and the job is no longer flagged as started
        assertEquals("Unfollowing started", logs().get(0));
    }

    /** A broadcast that reaches the receiver although no alarm is set (as a late one would). */
    private void deliverStale(String login) {
        context().sendBroadcast(new Intent("com.pritatec.instaflow:" + login));
        idle();
        // The wake lock being released shows the receiver finished handling the broadcast.
        final PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        waitFor(() -> !wl.isHeld());
    }

    private String status() {
        // Settling first lets posted status updates reach the view.
        settle();
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Fills in the login and password, taps OK and settles. The caller then checks whether the
     * dialog is still shown.
     */
    private void ok(DialogFragment add, String login, String pass) {
        ((EditText) add.getView().findViewById(R.id.login)).setText(login);
        ((EditText) add.getView().findViewById(R.id.pass)).setText(pass);
        add.getView().findViewById(R.id.ok).performClick();
        settle();
    }

    /**
     * Only fills in the proxy fields. A later ok call submits them with the login.
     */
    private static void proxy(DialogFragment add, String server, String login, String pass) {
        ((EditText) add.getView().findViewById(R.id.textProxyServer)).setText(server);
        ((EditText) add.getView().findViewById(R.id.textProxyLogin)).setText(login);
        ((EditText) add.getView().findViewById(R.id.textProxyPassword)).setText(pass);
    }

    /** A CONNECT proxy on this machine: keeps the head of each request and tunnels it to the host asked for. */
    private static ServerSocket connectProxy(List<String> heads) throws IOException {
        // Port 0 picks a free port. The socket listens on localhost only, with a backlog of 50.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        // Each client gets its own thread so tunnels run side by side. When the socket closes,
        // accept throws and daemon ends the loop quietly.
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> {
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    // Reads one byte at a time until the blank line that ends the head, or until
                    // the end of the stream.
                    for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head.append((char) b);
                    heads.add(head.toString());
                    // The second word of "CONNECT host:port" is the target. For example
                    // localhost:18443 gives host localhost and port 18443.
                    String[] to = head.toString().split(" ")[1].split(":");
                    Socket up = new Socket(to[0], Integer.parseInt(to[1]));
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // One thread copies upstream bytes to the client while this thread copies the
                    // client's bytes upstream.
                    daemon(() -> up.getInputStream().transferTo(client.getOutputStream()));
                    in.transferTo(up.getOutputStream());
                });
            }
        });
        return proxy;
    }

    private interface Io {
        void run() throws IOException;
    }

    /**
     * Daemon threads do not keep the JVM alive after the tests, and any IOException simply ends
     * the thread.
     */
    private static void daemon(Io io) {
        Thread t = new Thread(() -> {
            try {
                io.run();
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Opens the accounts dialog, taps the account's card and picks the menu item. */
    private void menu(String login, int item) {
        main.accounts(null);
        settle();
        RecyclerView rv = dialog("switchUsers").getView().findViewById(R.id.recView);
        // Clicks every card whose text equals the login exactly, so case matters, as in Alice
        // versus alice.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (((TextView) rv.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(login))
                rv.getChildAt(i).performClick();
        settle();
        // The card opens a MaterialDialog list. The tests use index 0 to switch, 1 to edit and 2
        // to delete.
        RecyclerView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        items.getChildAt(item).performClick();
        settle();
    }

    private void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    private static void settle() {
        // Runs main-looper tasks due within 1.1 seconds of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Depth-first search for a TextView whose text equals this one exactly.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
