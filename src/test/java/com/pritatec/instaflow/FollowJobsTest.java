/*
 * Runs each follow task end to end: login opens the main screen, adds a fresh account and sets
 * prefs, then start picks a task index, types its input and waits for the log line that reports
 * what was queued. Each test then checks the jobs table and job fields, runs background rounds
 * with runJob, and asks the server whom the account now follows. The db field is set only by login
 * and is read by every helper after it, so login must come first. Prefs given to login, or set
 * between tasks, decide which queued names pass the filters.
 */
package com.pritatec.instaflow;

import static org.junit.Assert.*;

import android.widget.Spinner;

import com.pritatec.instaflow.history.Task;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The follow jobs: each fills the job list from MainActivity, then the background run follows on the stand-in. */
public class FollowJobsTest extends JobTestBase {
    /**
     * Null until login sets it from Util.user, so queued, runJob and the job asserts need login
     * first.
     */
    private DB db;

    /** Logs in as vkfan2, who follows nobody and whom nobody follows, and sets the given account prefs. */
    private void login(String... prefs) {
        startMain();
        addAccount("vkfan2", "vkfan123");
        db = Util.user.getDb();
        // Prefs arrive as key, value pairs, so the count must be even: ("MinFollow", "1",
        // "MaxFollow", "5") sets two prefs.
        for (int i = 0; i < prefs.length; i += 2) db.setPrefs(prefs[i], prefs[i + 1]);
        Util.dbs.addBalance(50);
    }

    /** Picks the task, types the input and taps start as a user would; waits for a log line containing done. */
    private void start(int task, String in, String done) {
        // The done text is both the wait condition and an assertion: if it never appears, waitFor
        // fails after 30 seconds.
        tapStart(task, in);
        waitFor(() -> has(done));
    }

    private boolean has(String part) {
        // This is a substring match, so "Tasks added: 5" would also match a line reading "Tasks
        // added: 50".
        for (String l : logs()) if (l.contains(part)) return true;
        return false;
    }

    /** The names in the job list, in queue order. */
    private List<String> queued() {
        List<String> l = new ArrayList<>();
        // A row with an empty Name shows its UserID instead, so an entry queued only by ID still
        // appears: Name "" and UserID "1008" give "1008".
        for (Map<String, String> r : db.getTable("jobs", "Name", "UserID")) l.add(r.get("Name").isEmpty() ? r.get("UserID") : r.get("Name"));
        return l;
    }

    /** Background rounds until the job stops or pauses (at most 12). */
    private void runJob() throws Exception {
        // Rounds stop once activity drops to 0 or pause becomes nonzero. The cap of 12 bounds a
        // job that never ends, and the assert then fails with the whole log as its message unless
        // an end line appeared.
        for (int i = 0; i < 12 && db.getJobActivity() == 1 && db.getJobPause() == 0; i++) runRound();
        assertTrue(logs().toString(), has(getString(R.string.JobEnd)) || has(getString(R.string.JobsEnd)));
    }

    private String getString(int id) {
        return main.getString(id);
    }

    private void follows(String... names) {
        // The log goes into the failure message, so a missing follow shows the reason the job
        // logged.
        for (String n : names) assertTrue(n + " " + logs(), server.follows("vkfan2", n));
    }

    private void notFollows(String... names) {
        for (String n : names) assertFalse(n, server.follows("vkfan2", n));
    }

    @Test
    public void followersOfAccount() throws Exception {
        login();
        start(0, "bob", "Tasks added: 5");
        assertEquals("[alice, dave, hank, ivan, judy]", queued().toString());
        assertEquals("FOLLOW", db.getJobType());
        assertEquals("", db.getJobSubType());
        assertEquals("bob", db.getJobFollowName());
        assertEquals("1002", db.getJobUserID());
        runJob();
        follows("alice", "dave", "hank");
        // kate gets a follow request instead of a follow, and leo is skipped for having no
        // publications, as the next two asserts show.
        notFollows("ivan", "judy", "leo", "kate");
        assertTrue(has("Follow request sent: kate"));
        assertTrue(has("leo has no publications"));
        assertEquals(0, db.getJobActivity());
        Map<String, String> row = db.getTable("StatF", "follow_name", "IDAuditory", "task_sub_type", "Name", "datetime").get(0);
        assertEquals("bob", row.get("follow_name"));
        // datetime is parsed as epoch milliseconds and must fall within 600000 ms, ten minutes, of
        // now.
        assertTrue(System.currentTimeMillis() - Long.parseLong(row.get("datetime")) < 600000); // millis, past 32 bits
        assertEquals("1002", row.get("IDAuditory"));
    }

    @Test
    public void followingsOfAccountAcrossPages() throws Exception {
        login();
        ((Spinner) main.findViewById(R.id.task)).setSelection(0);
        idle();
        // The spinner is reset to task 0 first, so the followings choice is set on the account
        // task before start reads it.
        main.findViewById(R.id.followings).performClick();
        start(0, "alice", "Tasks added: 5");
        assertEquals(6, db.getCountJob());   // alice follows six
        runJob();
        follows("bob", "dave", "erin", "gina");   // gina is on the second page
        notFollows("hank", "ivan");   // followers of alice that she does not follow
    }

    @Test
    public void unknownAndPrivateAccounts() throws Exception {
        login();
        start(0, "nosuchuser", getString(R.string.errSearch) + ": nosuchuser");
        assertEquals(0, db.getJobActivity());
        assertTrue(queued().isEmpty());
        // A private account queues nothing, and the log names it with the private marker.
        start(0, "carol", "Tasks added: 0");
        assertTrue(has("carol - " + getString(R.string.AccPrivateUpper)));
    }

    @Test
    public void activeAudience() throws Exception {
        login("active_users", "1", "active_users_pub", "1", "active_type_list", "1");
        // With the active-audience prefs, the done line reports accounts found (FindAcc) instead
        // of tasks added. Here three qualify.
        start(0, "bob", getString(R.string.FindAcc) + ": 3");
        assertEquals("[dave, erin, judy]", queued().toString());
        assertEquals("1002", db.getJobUserID());
        runJob();
        follows("dave", "erin");
        notFollows("leo", "alice");
        // All posts, likers and commenters: only ivan (liked and commented 3001) reaches the threshold of 2.
        db.setPrefs("active_users_pub", "15");
        db.setPrefs("active_type_list", "3");
        db.setPrefs("active_users_like", "2");
        start(0, "alice", getString(R.string.FindAcc) + ": 1");
        assertEquals("[ivan]", queued().toString());
    }

    @Test
    public void hashtag() throws Exception {
        login();
        start(1, "sunset", "Tasks added: 5");
        assertEquals("[bob, dave, erin, gina, hank]", queued().toString());
        assertEquals("TAG", db.getJobSubType());
        assertEquals(6, db.getCountJob());
        runJob();
        follows("bob", "dave", "erin", "gina", "hank");
        assertTrue(has("hank:" + getString(R.string.Miss)));
        // The error text is a format string, so the expected line is that error with the tag
        // filled in.
        start(1, "nosuchtag", String.format(getString(R.string.errHashTagNotFound), "nosuchtag"));
    }

    @Test
    public void place() throws Exception {
        login();
        start(2, "https://www.instagram.com/p/Bb1Bob/", "Tasks added: 4");
        assertEquals("[bob, dave, hank, alice]", queued().toString());
        assertEquals("Red Square", db.getJobFollowName());
        runJob();
        follows("bob", "dave", "hank", "alice");
        // Stopping saves the job to the saved tasks, where it keeps subtype GEO, the place name
        // and the place ID.
        main.findViewById(R.id.stop).performClick();
        Task t = db.getSavedTasks().get(0);
        assertEquals("GEO", t.getJobSubType());
        assertEquals("Red Square", t.getFollowName());
        assertEquals("213385402", t.getUserId());
        // A link that is not a post queues nothing.
        start(2, "https://www.instagram.com/explore/", "Tasks added: 0");
    }

    @Test
    public void likersOfPost() throws Exception {
        login();
        String link = "https://www.instagram.com/p/Aa1Alice/";
        start(3, link, "Tasks added: 4");
        assertEquals("[bob, dave, hank, ivan]", queued().toString());
        assertEquals(link, db.getTaskPubLink());
        assertEquals("LIKEPUB", db.getJobSubType());
        runJob();
        follows("bob", "dave", "hank");
        Map<String, String> row = db.getTable("StatF", "follow_name", "IDAuditory").get(0);
        // In StatF, follow_name is the LikePub text, a space and the post ID "3001", while
        // IDAuditory holds the ID alone.
        assertEquals(getString(R.string.LikePub) + " 3001", row.get("follow_name"));
        assertEquals("3001", row.get("IDAuditory"));
        // An unknown post logs errGetPub and leaves no job active.
        start(3, "https://www.instagram.com/p/NoSuch/", getString(R.string.errGetPub));
        assertEquals(0, db.getJobActivity());
    }

    @Test
    public void textFile() throws Exception {
        // Entries without a name take the API path, whose last-post check reads get_last_media's emptied status: off here.
        login("media_day_left", "0");
        File f = new File(context().getCacheDir(), "names.txt");
        // There are four lines: a name, a numeric ID, an unknown name and a padded name. All four
        // are counted, and the padded " erin " is still followed, so surrounding spaces do not
        // stop the lookup.
        Files.write(f.toPath(), "dave\n1008\nnosuchuser\n erin \n".getBytes());
        start(4, f.getPath(), String.format(getString(R.string.addCountFile), "4"));
        assertEquals("FILE", db.getJobSubType());
        assertEquals("names.txt", db.getJobFollowName());
        runJob();
        follows("dave", "hank", "erin");
        assertTrue(logs().contains(getString(R.string.AccSearchError) + ": ")); // nosuchuser
    }

    @Test
    public void followFilters() throws Exception {
        login("MinFollow", "1", "MaxFollow", "5", "MaxFollowings", "1", "KeyWord", "gray");
        start(1, "sunset", "Tasks added: 5");
        runJob();
        follows("erin");
        notFollows("bob", "dave", "gina", "hank");
        // The filters apply to the counts the server reports. hank has 0 followers, below
        // MinFollow 1. bob has 7, above MaxFollow 5. dave follows 2, above MaxFollowings 1. gina
        // matches the stop word, shown uppercased as GRAY.
        assertTrue(has("hank : " + getString(R.string.Miss8) + " 0 < 1"));
        assertTrue(has("bob : " + getString(R.string.Miss8) + " 7 > 5"));
        assertTrue(has("dave : " + getString(R.string.Miss9) + " 2 > 1"));
        assertTrue(has("gina : " + getString(R.string.Miss11) + " GRAY"));
        assertTrue(has("hank:" + getString(R.string.Miss29)));
        // With private_switch and russ_only on, both likers of this post are rejected: kate with
        // Miss3 and ivan with Miss5.
        db.setPrefs("private_switch", "1");
        db.setPrefs("russ_only", "1");
        start(3, "https://www.instagram.com/p/Hh1Hank/", "Tasks added: 2");
        runJob();
        assertTrue(has("kate : " + getString(R.string.Miss3)));
        assertTrue(has("ivan : " + getString(R.string.Miss5)));
        notFollows("kate", "ivan");
    }
}
