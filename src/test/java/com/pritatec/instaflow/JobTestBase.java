package com.pritatec.instaflow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.Threads.BroadCastService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Shared setup for the job tests: the stand-in server, the :remote process, MainActivity and the background run. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected StandInServer server;
    protected MainActivity main;
    private ServiceController<BroadCastService> service;

    @Before
    public void setUpJobs() throws Exception {
        server = StandInServer.start();
        server.reset();
        Util.user = null;
        Util.users = null;
        Util.dbs = null;
        Util.LastInstagramMessage = null;
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.pid = android.os.Process.myPid();
        p.processName = "com.pritatec.instaflow:remote";
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Adds the account through the accounts dialog and FragmentAddUser, then switches to it as its card menu would. */
    protected Users addAccount(String login, String pass) {
        if (main == null) startMain();
        typeAccount(login, pass);
        for (int i = 0; i < Util.users.size(); i++)
            if (Util.users.get(i).getLogin().equals(login) && Util.user != Util.users.get(i)) main.onChanged(i);
        DialogFragment d = dialog("switchUsers");
        if (d != null) d.dismiss();
        idle();
        assertTrue("account " + login + " not current", Util.user != null && login.equals(Util.user.getLogin()));
        return Util.user;
    }

    /** Opens the accounts dialog, taps "add", types login and password and taps OK; the add dialog is returned (closed on success). */
    protected DialogFragment typeAccount(String login, String pass) {
        main.accounts(null);
        idle();
        dialog("switchUsers").getView().findViewById(R.id.add).performClick();
        idle();
        DialogFragment add = dialog("addUser");
        ((EditText) add.getView().findViewById(R.id.login)).setText(login);
        ((EditText) add.getView().findViewById(R.id.pass)).setText(pass);
        add.getView().findViewById(R.id.ok).performClick();
        idle();
        return add;
    }

    protected DialogFragment dialog(String tag) {
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
    }

    /** One round of the background run for Util.user: BroadCastService started, its alarm fired, the receiver's thread awaited. */
    protected void runRound() throws Exception {
        final Users u = Util.user;
        if (service == null) service = Robolectric.buildService(BroadCastService.class).create();
        service.startCommand(0, 1);
        idle();
        PendingIntent pi = alarm(u.getLogin());
        assertTrue("no alarm for " + u.getLogin(), pi != null);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        pi.send();
        idle();
        final PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        final List<Thread> round = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t)) {
                while (t.isAlive() && t.getStackTrace().length < 2) Util.sleep(1); // still starting
                if (Arrays.toString(t.getStackTrace()).contains(RunTaskBroadcastReceiver.class.getName())) round.add(t);
            }
        // The wake lock may be released before the round's thread ends: wait for both.
        waitFor(() -> !wl.isHeld() && !u.getIsJobStarted() && round.stream().noneMatch(Thread::isAlive));
    }

    /** Writes the file and starts the "from a file" task for it from the main screen. */
    protected void startFileJob(final Users u, String lines) throws Exception {
        Util.setPrefs(u, "time_task_sec", "3");
        Util.setPrefs(u, "media_day_left", "0");  // no last-post filter
        Util.setPrefs(u, "folow_like_count", "0"); // follow only
        File f = File.createTempFile("list", ".txt");
        try (FileWriter w = new FileWriter(f)) {
            w.write(lines);
        }
        tapStart(4, f.getPath());
        waitFor(() -> u.getDb().getJobActivity() == 1);
    }

    /** Chooses the task on the main screen, types its input and taps Start. */
    protected void tapStart(int task, String input) {
        ((Spinner) main.findViewById(R.id.task)).setSelection(task);
        idle();
        ((EditText) main.findViewById(R.id.input)).setText(input);
        main.findViewById(R.id.start).performClick();
    }

    /** The TaskManager's scheduled broadcast alarm for the account, or null. */
    protected PendingIntent alarm(String login) {
        PendingIntent pi = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (a.operation != null && shadowOf(a.operation).isBroadcast()
                    && ("com.pritatec.instaflow:" + login).equals(shadowOf(a.operation).getSavedIntent().getAction()))
                pi = a.operation;
        return pi;
    }

    protected void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Util.sleep(20);
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The log lines the main screen shows for the current account, newest first, without their time. */
    protected List<String> logs() {
        List<String> out = new ArrayList<>();
        if (main == null) {
            List<com.pritatec.instaflow.Classes.mLog> l = Util.user.getDb().getLogs(Util.user.getDb());
            for (com.pritatec.instaflow.Classes.mLog m : l) out.add(0, android.text.Html.fromHtml(m.message).toString());
            return out;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ListView list = main.findViewById(R.id.log);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(list.getAdapter().getItem(i).toString().substring(16));
        return out;
    }
}
