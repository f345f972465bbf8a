/*
 * Exercises the secondary screens through the main menu as a user reaches them: each test adds an
 * account, drives the main screen or clicks a menu item, and builds the started activity from the
 * captured intent. It then checks the views and the database rows behind them. Menu items 1 to 4
 * lead to settings, task history, balance statistics and settings profiles, which open asserts by
 * class name. Results between activities are passed along by hand with receiveResult, from the
 * dialog to the history and from the history to MainActivity.
 */
package com.pritatec.instaflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melrazo.seekbarpreference.SwitchPreference;
import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.history.DialogTaskActivity;
import com.pritatec.instaflow.history.Task;
import com.pritatec.instaflow.history.TaskHistoryActivity;
import com.pritatec.instaflow.prefProfile.PrefProfilesActivity;
import com.pritatec.instaflow.statistic.StatBalanceActivity;

import de.codecrafters.tableview.TableView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Export, task history, balance statistics, settings profiles, settings and stop words. */
public class ScreensTest extends JobTestBase {
    /**
     * Gives each test a fresh folder, which JUnit deletes afterwards, for export targets and word
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Chooses the task on the main screen, types its input and quantity and taps Start. */
    private void startTask(int task, String input, boolean followings) {
        ((Spinner) main.findViewById(R.id.task)).setSelection(task);
        // Idling after the selection lets the spinner's listener run before the input is typed.
        idle();
        ((EditText) main.findViewById(R.id.input)).setText(input);
        ((EditText) main.findViewById(R.id.quantity)).setText("3");
        // The flag chooses the followings or followers source, so the same task index can export
        // either list.
        main.findViewById(followings ? R.id.followings : R.id.followers).performClick();
        main.findViewById(R.id.start).performClick();
        idle();
    }

    /** Opens the screen of the main menu's item as the menu does. */
    private <T extends Activity> ActivityController<T> open(int item, Class<T> c) {
        // The menu item only records an intent. Building the activity from that intent gives it
        // the same extras the menu set.
        shadowOf(main).clickMenuItem(item);
        Intent in = shadowOf(main).getNextStartedActivity();
        assertEquals(c.getName(), in.getComponent().getClassName());
        ActivityController<T> a = Robolectric.buildActivity(c, in).setup();
        idle();
        return a;
    }

    private static List<String> targets(ListView list) {
        List<String> out = new ArrayList<>();
        // The history adapter holds Task objects, so each row's target is read with getFollowName.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Task) list.getAdapter().getItem(i)).getFollowName());
        return out;
    }

    @Test
    public void exportWritesFollowersAndFollowingsOneALine() throws Exception {
        addAccount("alice", "alice123");
        File followers = new File(tmp.getRoot(), "followers.txt"), followings = new File(tmp.getRoot(), "followings.txt");
        // Task 8 takes a file path as input and writes one name per line.
        startTask(8, followers.getPath(), false);
        // The size check comes first because get(0) on an empty log would throw inside waitFor.
        waitFor(() -> logs().size() > 0 && logs().get(0).startsWith("Export finished"));
        assertEquals(Arrays.asList("bob", "carol", "dave", "erin", "frank", "gina", "hank", "ivan"), Files.readAllLines(followers.toPath()));
        startTask(8, followings.getPath(), true);
        // The wait keys on the file name because the first export's "Export finished" line is
        // still on top until the second one logs.
        waitFor(() -> logs().get(0).contains("followings.txt"));
        assertEquals(Arrays.asList("bob", "carol", "dave", "erin", "frank", "gina"), Files.readAllLines(followings.toPath()));
        assertTrue(logs().get(0).contains(tmp.getRoot().getPath()));
    }

    /** Starts the hashtag task and waits until its job is active. */
    private void tagJob(String tag) {
        startTask(1, tag, false);
        waitFor(() -> Util.user.getDb().getJobActivity() == 1);
    }

    @Test
    public void historyKeepsOneRowPerTaskRestartsAndDeletes() throws Exception {
        addAccount("bob", "bob123");
        tagJob("coffee");
        main.stop(null);
        addAccount("alice", "alice123");
        tagJob("sunset");
        tagJob("coffee");   // replacing an active job saves it
        tagJob("sunset");
        // The account spinner starts on the current account, so the list shows only alice's rows,
        // newest first.
        main.stop(null);    // saved again: the older sunset row goes
        TaskHistoryActivity h = open(2, TaskHistoryActivity.class).get();
        ListView list = h.findViewById(R.id.listTask);
        Spinner acc = h.findViewById(R.id.spinnerAcc);
        assertEquals(Arrays.asList("sunset", "coffee"), targets(list));
        acc.setSelection(0);   // all accounts
        idle();
        // With all accounts selected, bob's coffee row is added to alice's two, giving three.
        assertEquals(3, list.getAdapter().getCount());
        View all = acc.getAdapter().getView(0, null, acc);   // an account row made from the "all" row shows its picture
        assertEquals(View.VISIBLE, acc.getAdapter().getView(1, all, acc).findViewById(R.id.profile).getVisibility());
        // The account index is shifted by 1 because position 0 of the spinner is the all-accounts
        // row.
        acc.setSelection(Util.users.indexOf(Util.user) + 1);
        idle();

        // Start "coffee" from its dialog: handed back through the history to MainActivity.
        shadowOf(list).performItemClick(1);
        Intent in = shadowOf(h).getNextStartedActivity();
        DialogTaskActivity d = Robolectric.buildActivity(DialogTaskActivity.class, in).setup().get();
        assertEquals("coffee", ((TextView) d.findViewById(R.id.txtTarget)).getText().toString());
        assertEquals("alice", ((TextView) d.findViewById(R.id.txtAccount)).getText().toString());
        d.findViewById(R.id.btnStart).performClick();
        // Each result is handed over by hand: the dialog's result goes to the history, which then
        // finishes, and the history's result goes on to MainActivity.
        shadowOf(h).receiveResult(in, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertTrue(h.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, TaskHistoryActivity.class), shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
        DB db = Util.user.getDb();
        // Starting from history makes coffee the active, unpaused FOLLOW job with subtype TAG.
        assertEquals(Arrays.asList("FOLLOW", "TAG", "coffee", 1, 0), Arrays.asList(db.getJobType(), db.getJobSubType(),
                db.getJobFollowName(), db.getJobActivity(), db.getJobPause()));

        // Delete "sunset".
        h = open(2, TaskHistoryActivity.class).get();
        list = h.findViewById(R.id.listTask);
        // Position 0 is sunset, since rows are newest first.
        shadowOf(list).performItemClick(0);
        d = Robolectric.buildActivity(DialogTaskActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
        d.findViewById(R.id.btnDelete).performClick();
        assertTrue(d.isFinishing());
        assertEquals(1, db.getSavedTasks().size());
        assertEquals("coffee", db.getSavedTasks().get(0).getFollowName());
    }

    private static List<String> rows(StatBalanceActivity s) {
        // The TableView's second child is the list of data rows, and rows takes column 1 of each,
        // the name.
        ListView l = (ListView) ((TableView) s.findViewById(R.id.tableView)).getChildAt(1);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.add(((List<?>) l.getAdapter().getItem(i)).get(1).toString());
        return out;
    }

    @Test
    public void balanceShowsFollowsThatFollowedBackDayByDay() throws Exception {
        Users u = addAccount("alice", "alice123");
        DB db = u.getDb();
        Instagram inst = new Instagram(u);
        // Each pair is followed through the API and recorded in StatF with the same ID and name,
        // so the balance screen can match them.
        for (String[] a : new String[][]{{"1012", "leo"}, {"1010", "judy"}, {"2000", "vkfan0"}, {"1004", "dave"}}) {
            inst.Follow(a[0], false);
            db.addStatF("sunset", "", a[0], a[1], "FOLLOW", "TAG", u.getUserID(), 0);
        }
        // dave's follow back was recorded yesterday, one minute before midnight
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DATE, -1);
        // The date is built as "yyyy-MM-dd" for yesterday plus " 23:59", which puts dave's follow
        // back on the previous day.
        db.Db.execSQL("UPDATE StatF SET Status = 1, date_status_changed = ? WHERE Name = 'dave'",
                new Object[]{new java.text.SimpleDateFormat("yyyy-MM-dd").format(y.getTime()) + " 23:59"});
        StatBalanceActivity s = open(3, StatBalanceActivity.class).get();
        // Rows load in the background, so the test waits until today's two rows appear.
        waitFor(() -> rows(s).size() == 2);
        TextView total = s.findViewById(R.id.txtTotal);
        // The names are compared as sets, so the order of today's rows does not matter.
        assertEquals(new java.util.HashSet<>(Arrays.asList("vkfan0", "leo")), new java.util.HashSet<>(rows(s)));
        assertEquals("2", total.getText().toString());
        assertTrue(total.getGlobalVisibleRect(new Rect()));   // below the table, in the dialog
        s.nextDayStatistic(null);   // never past today
        assertEquals(2, rows(s).size());
        // One day back shows only dave, whose status change was dated yesterday, and the total
        // becomes 1.
        s.prevDayStatistic(null);
        assertEquals(Arrays.asList("dave"), rows(s));
        assertEquals("1", total.getText().toString());
        s.prevDayStatistic(null);
        assertEquals("0", total.getText().toString());
        // Two steps forward return from two days back to today, with its two rows again.
        s.nextDayStatistic(null);
        s.nextDayStatistic(null);
        assertEquals(2, rows(s).size());
    }

    /** Opens "save current settings" and types the name; returns whether OK could be tapped. */
    private static boolean saveProfile(PrefProfilesActivity p, String name) {
        // Menu item 1 is save, which opens an input dialog; getLatestDialog then returns it.
        shadowOf(p).clickMenuItem(1);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.getInputEditText().setText(name);
        // OK is enabled only when a name is typed, so an empty name returns false and the dialog
        // is dismissed unsaved.
        boolean ok = d.getActionButton(DialogAction.POSITIVE).isEnabled();
        if (ok) d.getActionButton(DialogAction.POSITIVE).performClick();
        else d.dismiss();
        idle();
        return ok;
    }

    /** Taps the profile row and picks the action (0 restore and close, 1 delete). */
    private static void profileAction(PrefProfilesActivity p, String name, int action) {
        ListView l = p.findViewById(R.id.listProfiles);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (Util.dbs.getPrefsProfiles().get(i).get("name").equals(name)) shadowOf(l).performItemClick(i);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The list callback is called directly with the action's position: 0 restores and closes,
        // 1 deletes.
        d.onItemSelected(d, new android.view.View(p), action, null, false);
        idle();
    }

    @Test
    public void profilesSaveReplaceLoadAndDelete() throws Exception {
        Users u = addAccount("alice", "alice123");
        // slow is saved with MinFollow 5, fast with 7, and slow again with 9. The list keeps two
        // rows because saving an existing name replaces it.
        Util.setPrefs(u, "MinFollow", "5");
        PrefProfilesActivity p = open(4, PrefProfilesActivity.class).get();
        assertFalse(saveProfile(p, ""));   // no name: OK stays off
        assertTrue(saveProfile(p, "slow"));
        Util.setPrefs(u, "MinFollow", "7");
        assertTrue(saveProfile(p, "fast"));
        Util.setPrefs(u, "MinFollow", "9");
        assertTrue(saveProfile(p, "slow"));   // same name: replaces
        assertEquals(2, ((ListView) p.findViewById(R.id.listProfiles)).getAdapter().getCount());
        // Cookie is changed before restoring, to show that loading a profile leaves it alone.
        Util.setPrefs(u, "Cookie", "other");
        profileAction(p, "fast", 0);
        assertEquals(7, Util.getPrefs(u, "MinFollow", 0));
        assertEquals("other", Util.getPrefs(u, "Cookie"));   // the session is not a setting
        assertTrue(p.isFinishing());
        p = open(4, PrefProfilesActivity.class).get();
        profileAction(p, "slow", 0);
        // Restoring slow gives 9, not 5, which shows the second save replaced the first.
        assertEquals(9, Util.getPrefs(u, "MinFollow", 0));
        p = open(4, PrefProfilesActivity.class).get();
        profileAction(p, "slow", 1);
        assertEquals(1, ((ListView) p.findViewById(R.id.listProfiles)).getAdapter().getCount());
        assertEquals("fast", Util.dbs.getPrefsProfiles().get(0).get("name"));
    }

    @Test
    public void settingsAndStopWordsAreWhatTheNextRoundFilters() throws Exception {
        Users u = addAccount("alice", "alice123");
        // Gives the account credit, so the round started at the end runs its filters.
        Util.dbs.addBalance(10);
        ActivityController<SettingsActivity> sc = open(1, SettingsActivity.class);
        SettingsActivity set = sc.get();
        assertTrue(new SwitchPreference(set, null).findViewById(R.id.my_switch).isEnabled());   // one made without XML
        ((EditText) set.findViewById(android.R.id.content).findViewWithTag("MinFollow")).setText("2");
        shadowOf(set).clickMenuItem(1);   // stop words
        // Pausing the settings screen is what stores MinFollow, as the next assert checks.
        sc.pause();
        Intent in = shadowOf(set).getNextStartedActivity();
        ActivityController<WordKeyActivity> wc = Robolectric.buildActivity(WordKeyActivity.class, in).setup();
        assertEquals(2, Util.getPrefs(u, "MinFollow", 0));   // saved when the settings screen left
        ((EditText) wc.get().findViewById(R.id.editText4)).setText("hill\n");
        File words = tmp.newFile("words.txt");
        Files.write(words.toPath(), Arrays.asList("dunn", "lane"));
        // The file's two lines are added after the typed word. Each word is stored with a trailing
        // newline, and one line is logged with the count read.
        wc.get().onFileSelection(null, words);
        // Words are saved by the time the screen is destroyed, so KeyWord is read afterwards.
        wc.pause().stop().destroy();
        assertEquals("hill\ndunn\nlane\n", Util.getPrefs(u, "KeyWord"));
        assertEquals(Arrays.asList("Lines read: 2"), logs());
        startTask(0, "bob", false);
        waitFor(() -> u.getDb().getJobActivity() == 1);
        runRound();
        List<String> log = logs();
        // The new settings act on the next round: dave is skipped for DUNN, shown uppercased, and
        // hank for having 0 followers against MinFollow 2.
        assertTrue(log.toString(), log.contains("dave : name contains a stop word: DUNN"));
        assertTrue(log.contains("hank : too few followers: 0 < 2"));
        assertFalse(server.follows("alice", "hank"));
    }
}
