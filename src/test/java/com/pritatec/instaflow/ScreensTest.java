package com.pritatec.instaflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritatec.instaflow.history.DialogTaskActivity;
import com.pritatec.instaflow.history.Task;
import com.pritatec.instaflow.history.TaskHistoryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 13-17: export, task history, balance statistics, settings profiles, settings and stop words. */
public class ScreensTest extends JobTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Chooses the task on the main screen, types its input and quantity and taps Start. */
    private void startTask(int task, String input, boolean followings) {
        ((Spinner) main.findViewById(R.id.task)).setSelection(task);
        idle();
        ((EditText) main.findViewById(R.id.input)).setText(input);
        ((EditText) main.findViewById(R.id.quantity)).setText("3");
        main.findViewById(followings ? R.id.followings : R.id.followers).performClick();
        main.findViewById(R.id.start).performClick();
        idle();
    }

    /** Opens the screen of the main menu's item as the menu does. */
    private <T extends Activity> T open(int item, Class<T> c) {
        shadowOf(main).clickMenuItem(item);
        Intent in = shadowOf(main).getNextStartedActivity();
        assertEquals(c.getName(), in.getComponent().getClassName());
        T a = Robolectric.buildActivity(c, in).setup().get();
        idle();
        return a;
    }

    private static List<String> targets(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Task) list.getAdapter().getItem(i)).getFollowName());
        return out;
    }

    @Test
    public void exportWritesFollowersAndFollowingsOneALine() throws Exception {
        addAccount("alice", "alice123");
        File followers = new File(tmp.getRoot(), "followers.txt"), followings = new File(tmp.getRoot(), "followings.txt");
        startTask(8, followers.getPath(), false);
        waitFor(() -> logs().size() > 0 && logs().get(0).startsWith("Export finished"));
        assertEquals(Arrays.asList("bob", "carol", "dave", "erin", "frank", "gina", "hank", "ivan"), Files.readAllLines(followers.toPath()));
        startTask(8, followings.getPath(), true);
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
        main.stop(null);    // saved again: the older sunset row goes
        TaskHistoryActivity h = open(2, TaskHistoryActivity.class);
        ListView list = h.findViewById(R.id.listTask);
        Spinner acc = h.findViewById(R.id.spinnerAcc);
        assertEquals(Arrays.asList("sunset", "coffee"), targets(list));
        acc.setSelection(0);   // all accounts
        idle();
        assertEquals(3, list.getAdapter().getCount());
        acc.setSelection(Util.users.indexOf(Util.user) + 1);
        idle();

        // Start "coffee" from its dialog: handed back through the history to MainActivity.
        shadowOf(list).performItemClick(1);
        Intent in = shadowOf(h).getNextStartedActivity();
        DialogTaskActivity d = Robolectric.buildActivity(DialogTaskActivity.class, in).setup().get();
        assertEquals("coffee", ((TextView) d.findViewById(R.id.txtTarget)).getText().toString());
        assertEquals("alice", ((TextView) d.findViewById(R.id.txtAccount)).getText().toString());
        d.findViewById(R.id.btnStart).performClick();
        shadowOf(h).receiveResult(in, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertTrue(h.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, TaskHistoryActivity.class), shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
        DB db = Util.user.getDb();
        assertEquals(Arrays.asList("FOLLOW", "TAG", "coffee", 1, 0), Arrays.asList(db.getJobType(), db.getJobSubType(),
                db.getJobFollowName(), db.getJobActivity(), db.getJobPause()));

        // Delete "sunset".
        h = open(2, TaskHistoryActivity.class);
        list = h.findViewById(R.id.listTask);
        shadowOf(list).performItemClick(0);
        d = Robolectric.buildActivity(DialogTaskActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
        d.findViewById(R.id.btnDelete).performClick();
        assertTrue(d.isFinishing());
        assertEquals(1, db.getSavedTasks().size());
        assertEquals("coffee", db.getSavedTasks().get(0).getFollowName());
    }
}
