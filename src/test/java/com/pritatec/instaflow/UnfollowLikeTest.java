package com.pritatec.instaflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.pritatec.instaflow.Instagramm.Instagram;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

/** Unfollow with the white list and like the feed, from MainActivity. */
public class UnfollowLikeTest extends JobTestBase {

    /** Picks the task and taps start as a user would; waits until the AsyncTasks have started the job. */
    private DB start(int task, String type) {
        ((Spinner) main.findViewById(R.id.task)).setSelection(task);
        idle();
        main.findViewById(R.id.start).performClick();
        DB db = Util.user.getDb();
        waitFor(() -> type.equals(db.getJobType()) && db.getJobActivity() == 1 && db.getJobPause() == 0);
        return db;
    }

    private boolean has(String part) {
        for (String l : logs()) if (l.contains(part)) return true;
        return false;
    }

    private void rounds(int n) throws Exception {
        DB db = Util.user.getDb();
        for (int i = 0; i < n && db.getJobActivity() == 1 && db.getJobPause() == 0; i++) runRound();
    }

    /** Status of the queued job of each name, "-" when none is queued. */
    private String statuses(DB db, String... names) {
        StringBuilder s = new StringBuilder();
        for (String n : names) {
            Cursor c = db.Db.rawQuery("SELECT Status FROM jobs WHERE Name = ?", new String[]{n});
            s.append(c.moveToFirst() ? c.getString(0) : "-");
            c.close();
        }
        return s.toString();
    }

    @Test
    public void unfollowKeepsWhiteListWithinLimit() throws Exception {
        startMain();
        addAccount("alice", "alice123");
        // the white list: one name typed, two more loaded from a .txt file (a blank line, spaces, capitals)
        ActivityController<unfollow_white_list> wl = Robolectric.buildActivity(unfollow_white_list.class).setup();
        ((EditText) wl.get().findViewById(R.id.editText4)).setText("Dave\n");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(wl.get()).clickMenuItem(2);
        idle();
        FileChooserDialog chooser = (FileChooserDialog) wl.get().getSupportFragmentManager().findFragmentByTag("optional-identifier");
        assertNotNull(chooser);
        File f = File.createTempFile("white", ".txt");
        try (FileWriter w = new FileWriter(f)) { w.write("erin\n\n  FRANK \n"); }
        wl.get().onFileSelection(chooser, f);
        f.delete();
        shadowOf(wl.get()).clickMenuItem(1);
        wl.pause().stop().destroy();
        assertEquals("Dave\nerin\n\n  FRANK \n", Util.getPrefs(Util.user, "UnfollowWhiteList"));
        assertTrue(has("Lines read: 3"));

        Util.setPrefs(Util.user, "unfollow_limit", "2");
        DB db = start(6, "UNFOLLOW");
        assertTrue(has("Tasks added: 6"));
        assertEquals(6, db.getCountJob());
        rounds(6);
        // newest queued first: gina, then (white list passed over) carol; the limit keeps bob
        assertFalse(server.follows("alice", "gina"));
        assertFalse(server.follows("alice", "carol"));
        assertTrue(server.follows("alice", "bob"));
        for (String n : new String[]{"dave", "erin", "frank"}) {
            assertTrue(n, server.follows("alice", n));
            assertTrue(n, has(n + " is in the white list, not unfollowed"));
        }
        assertTrue(has("Unfollow limit for today reached"));
    }

    @Test
    public void likeFeedSkipsLikedWithinLimit() throws Exception {
        startMain();
        addAccount("alice", "alice123");
        Util.setPrefs(Util.user, "like_limit", "3");
        DB db = start(7, "LIKEFEED");
        // 9 posts of the accounts alice follows; 3102 and 3201 she already likes
        assertTrue(has("Tasks added from likes: 7"));
        rounds(6);
        int liked = 0;
        for (String id : new String[]{"3101", "3103", "3301", "3302", "3401", "3501", "3601"}) if (server.liked("alice", id)) liked++;
        assertEquals(3, liked);
        assertTrue(has("Like limit for today reached"));
    }

    @Test
    public void unfollowFiltersAndPaging() throws Exception {
        startMain();
        addAccount("alice", "alice123");
        DB db = Util.user.getDb();
        // the app followed bob today, dave two days ago, erin and gina ten days ago; erin was filtered out before
        String[][] f = {{"1002", "bob", "0"}, {"1004", "dave", "2"}, {"1005", "erin", "10"}, {"1007", "gina", "10"}};
        for (String[] u : f) {
            db.addStatF("", "", u[0], u[1], "FOLLOW", "", "1001", 0);
            db.Db.execSQL("UPDATE StatF SET datetime = ? WHERE IDUser = ?", new Object[]{System.currentTimeMillis() - Long.parseLong(u[2]) * 86400000L, u[0]});
        }
        db.addFiltU("1005", "erin");
        for (String p : new String[]{"unfollow_only_instaflow", "UnfollowF_switch"}) Util.setPrefs(Util.user, p, "1");
        Util.setPrefs(Util.user, "unfollow_left_day", "3");
        Util.setPrefs(Util.user, "unfollow_list_all", "0");
        start(6, "UNFOLLOW");
        // only the first page of five is queued, and each of them is passed over at once
        assertEquals("5", db.getJobMaxID());
        assertEquals("11111-", statuses(db, "bob", "carol", "dave", "erin", "frank", "gina"));
        assertTrue(has("bob followed only 0 days ago, skipped"));
        assertTrue(has("dave followed only 2 days ago, skipped"));
        assertTrue(has("1003: not followed by the app, skipped"));
        assertTrue(has("erin:filtered before, skipped"));
        // the run reads the next page (gina) and unfollows her, then the job ends
        rounds(5);
        assertFalse(server.follows("alice", "gina"));
        for (String n : new String[]{"bob", "carol", "dave", "erin", "frank"}) assertTrue(n, server.follows("alice", n));
        assertEquals(0, db.getJobActivity());
        assertTrue(has("All tasks finished"));
    }

    @Test
    public void likeFeedPerAccountLimitAndAppLikes() throws Exception {
        startMain();
        addAccount("alice", "alice123");
        DB db = Util.user.getDb();
        db.addStatL("1004", "3301"); // liked by the app before, though not liked on the server now
        Util.setPrefs(Util.user, "like_limit_user", "1");
        start(7, "LIKEFEED");
        assertTrue(has("Like error: dave"));
        assertTrue(has("dave: likes in 24 hours 1 exceed the limit 1"));
        rounds(8);
        for (String id : new String[]{"3101", "3401", "3501", "3601"}) assertTrue(id, server.liked("alice", id));
        for (String id : new String[]{"3301", "3302", "3103"}) assertFalse(id, server.liked("alice", id));
        assertTrue(has("bob : likes in 24 hours 1 exceed the limit 1"));
        assertTrue(has("All tasks finished"));
    }

    /** Alice's API with no answer to the second page of any list, as when the network drops there. */
    private Instagram secondPageFails() {
        return new Instagram(Util.user) {
            int calls;

            @Override
            public String makeApiCall(String method, Map<String, String> params) {
                assertTrue("the failing page is asked for again and again", ++calls < 20);
                return method.endsWith("max_id=5") ? "" : super.makeApiCall(method, params);
            }
        };
    }

    @Test
    public void feedAndFollowingsEndAtAFailingPage() throws Exception {
        startMain();
        addAccount("alice", "alice123");
        // the first page of the feed: 3101, 3201 (liked), 3301, 3401, 3501
        assertEquals(4, secondPageFails().getLikeFeed(100).size());
        // the first five of the six alice follows, as the unfollow job reads them
        assertEquals(5, secondPageFails().getUsersByRelationships("following", "1001", "", 7500).size());
    }
}
