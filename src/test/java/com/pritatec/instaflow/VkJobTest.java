package com.pritatec.instaflow;

import static org.junit.Assert.*;


import com.pritatec.instaflow.vk.ParseStatus;
import com.pritatec.instaflow.vk.SearchUsersInGroup;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Follow the Instagram accounts of a VK group's members, read from the VK stand-in in pages of 1000. */
public class VkJobTest extends JobTestBase {

    /** Picks the VK task, types the group id and filters, taps start and waits until ParceVKAufitory started the job. */
    private DB startVk(String in) {
        tapStart(5, in);
        waitFor(() -> Util.user.getDb().getJobActivity() == 1);
        return Util.user.getDb();
    }

    /** One page read with the filters as the job keeps them; the Instagram names stored for it (vk_user). */
    private Set<String> part(int step, String filters) {
        DB db = Util.user.getDb();
        db.setVkBundle(filters);
        int n = SearchUsersInGroup.getUsersPart(step, Util.getVkBundle(db.getVkSource()));
        Set<String> names = new HashSet<>(db.getVkUsers().values());
        assertEquals(names.size(), n);
        return names;
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void followsMembersOfBigGroupPageByPage() throws Exception {
        addAccount("alice", "alice123");
        Util.dbs.addBalance(10);
        // Jobs queued by name read the last post's age through the API, whose hidden "ok" never matches: filter off.
        Util.user.getDb().setPrefs("media_day_left", "0");
        DB db = startVk("102 q=Fan0 sex=1 age_from=50 country_name=Russia city_name=Moscow online=1 has_photo=1");
        // Group 102 has 1500 members: the start reads the first 1000, of which only vkfan0 passes the filters.
        assertEquals("VK", db.getJobSubType());
        assertEquals("102", db.getJobFollowName());
        assertEquals("FOLLOW", db.getJobType());
        assertEquals(1500, db.getVkCount());
        assertEquals(1, db.getVkStep());
        assertEquals(1, db.getJobCount());
        assertTrue(logs().contains("Accounts found: 1"));

        runRound();
        // The run reads the second page with the same filters (no one there passes) and follows vkfan0.
        assertEquals(2, db.getVkStep());
        assertTrue(logs().contains("Done 1500 of 1500"));
        assertTrue(server.follows("alice", "vkfan0"));
        assertEquals(0, db.getJobCount());                          // without the filters page 2 would add 250
    }

    /** FilterUsers: group 101 has alice (F, 31, Moscow), ivan (M, 38, St Petersburg), judy (F, no birth year, Kyiv,
     *  offline), leo (M, 25, Minsk), a member without an Instagram name and a deactivated one; all seen an hour ago. */
    @Test
    public void filtersKeepMatchingMembers() throws Exception {
        addAccount("alice", "alice123");
        DB db = Util.user.getDb();
        db.startVkParsing(0, ParseStatus.STARTED, "101", "", 0, 0);
        assertEquals(set("alice", "ivan", "judy", "leo"), part(0, ""));
        assertEquals(set("ivan", "leo"), part(0, "sex=2"));
        assertEquals(set("ivan"), part(0, "age_from=35"));          // an unknown age fails a lower bound
        assertEquals(set("judy", "leo"), part(0, "age_to=29"));     // and passes an upper one
        assertEquals(set("alice", "ivan"), part(0, "country_name=Russia"));
        assertEquals(set("ivan"), part(0, "country_name=Russia city_name=Saint Petersburg"));
        assertEquals(set("alice", "ivan", "leo"), part(0, "online=1"));
        assertEquals(set(), part(0, "last_seen=1"));                // at least a day since the last visit
        assertEquals(set("alice", "ivan", "judy", "leo"), part(0, "has_photo=1"));
        assertEquals(set("alice"), part(0, "interests=travel"));   // alice's are "photo, travel"

        // Page 2 of group 102: members 1000..1499 (every other one has a name), member i last seen i * 10 minutes ago.
        db.startVkParsing(0, ParseStatus.STARTED, "102", "", 0, 0);
        assertEquals("102", db.getVkSource());                     // stored as given, as restoreVkParser looks it up
        assertEquals(250, part(1, "").size());
        Set<String> week = part(1, "last_seen=7");
        assertEquals(246, week.size());
        assertTrue(week.contains("vkfan1008") && !week.contains("vkfan1006"));
        assertEquals(2, db.getVkStep());
    }

    @Test
    public void unknownGroupQueuesNothingAndEmptyGroupEnds() throws Exception {
        addAccount("alice", "alice123");
        Util.dbs.addBalance(10);
        DB db = startVk("999999");
        // groups.getById and getMembers answer an error: no count, no page read, nothing queued; the run tries again.
        assertTrue(logs().contains("Accounts found: 0"));
        assertEquals(0, db.getVkCount());
        assertEquals(0, db.getVkStep());
        assertEquals(0, db.getJobCount());
        assertEquals(-1, SearchUsersInGroup.getUsersPart(0, Util.getVkBundle(db.getVkSource())));   // a failed page is no empty one
        runRound();
        assertEquals(0, db.getVkStep());
        assertEquals(1, db.getJobActivity());

        // An empty group: its one page is read, so the run has nothing left to read or follow and ends the job.
        db = startVk("103");
        assertEquals(1, db.getVkStep());
        runRound();
        assertEquals(0, db.getJobActivity());
        assertTrue(logs().contains("Task finished"));
    }

    /** Stored parser states are ordinals; an unknown number reads as failed. */
    @Test
    public void parseStatusByNumber() {
        assertEquals(ParseStatus.STARTED, ParseStatus.valueOf(1));
        assertEquals(ParseStatus.RESUMED, ParseStatus.valueOf(4));
        assertEquals(ParseStatus.FAiLED, ParseStatus.valueOf(5));
        assertEquals(ParseStatus.FAiLED, ParseStatus.valueOf(-1));
    }
}
