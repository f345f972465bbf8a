/*
 * Robolectric tests that drive the subscribe form, the update check and download, and the help
 * dialog after a task error, against the `server` and `main` activity inherited from JobTestBase.
 * Most tests open MainActivity through startMain, act through menu items, buttons and activity
 * methods, then read the outcome from MaterialDialogs, toasts, started intents, preferences and
 * the server's records. Work done off the main thread is awaited with waitFor, idle or main-looper
 * idleFor before any assert that depends on it. The private helpers open WelcomeActivity from the
 * menu, fill and send its form, find and complete an UpdateActivity's DownloadManager request, and
 * read dialog texts.
 */
package com.pritatec.instaflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.Instagramm.Instagram;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Subscribe and the welcome bonus, the update check and download, the help dialog after a task error. */
public class ServerJobsTest extends JobTestBase {

    // ---------------------------------------------------------------- 18: subscribe, welcome bonus

    @Test
    public void subscribeFromMenuStoresNameAndEmail() {
        // openWelcome goes through the main menu, so this test also checks that menu item 6 starts
        // WelcomeActivity.
        WelcomeActivity w = openWelcome();
        send(w, "Ann", "ann@mail.example");
        // Sending completes off the main thread, so the test polls until the Email pref holds the
        // address before checking anything else.
        waitFor(() -> Util.getStringSystemPref("Email").equals("ann@mail.example"));
        assertEquals("Ann", Util.getStringSystemPref("Name"));
        // The server keys the subscriber by device id and stores name then email.
        assertArrayEquals(new String[]{"Ann", "ann@mail.example"}, server.subscriber(Util.getDeviceID()));
        assertEquals(w.getString(R.string.Subscribe2), title());
        // Dismissing the success dialog is what finishes WelcomeActivity; idle() runs the dismiss
        // handling before the check.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(w.isFinishing());
    }

    @Test
    public void emailWithoutAtOrDotIsRefusedAndNoAnswerShowsErrorText() throws Exception {
        WelcomeActivity w = openWelcome();
        // One address lacks '@', the other lacks any '.', and both are refused with EmailError
        // before anything is sent, as the null subscriber below confirms.
        for (String bad : new String[]{"ann.mail.example", "ann@mailexample"}) {
            send(w, "Ann", bad);
            assertEquals(w.getString(R.string.EmailError), content());
        }
        assertNull(server.subscriber(Util.getDeviceID()));
        // The maker's server gives no answer: every connection goes to a socket that closes without replying.
        ProxySelector old = ProxySelector.getDefault();
        // Port 0 lets the system pick a free port on localhost.
        try (ServerSocket mute = new ServerSocket(0, 50, java.net.InetAddress.getByName("localhost"))) {
            // Each connection is closed at once without a reply; the loop ends with an IOException
            // when the try block closes the socket, and the daemon flag keeps it from holding the
            // JVM open.
            Thread t = new Thread(() -> { try { while (true) mute.accept().close(); } catch (IOException ignored) { } });
            t.setDaemon(true);
            t.start();
            // Every URI is sent through an HTTP proxy at the mute socket, so the request gets a
            // closed connection instead of the server's answer.
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", mute.getLocalPort())));
                }
                public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
            });
            send(w, "Ann", "ann@mail.example");
            waitFor(() -> w.getString(R.string.SorryEror).equals(title()));
        } finally {
            // The default selector is restored even on failure, so later tests reach the server
            // again.
            ProxySelector.setDefault(old);
        }
        assertEquals(w.getString(R.string.Err10), content());
        // A failed send leaves Email empty: the address is stored only after the server answers.
        assertEquals("", Util.getStringSystemPref("Email"));
        assertNull(server.subscriber(Util.getDeviceID()));
    }

    @Test
    public void welcomeBonusIsRefusedAndBalanceStays() {
        // A fresh SystemDB makes the balance start known, so after addBalance(5) it reads 5.
        Util.dbs = new SystemDB(context());
        Util.dbs.addBalance(5);
        Util.setStringSystemPref("Email", "ann@mail.example");
        Util.setStringSystemPref("Name", "Ann");
        startMain();
        // GetActivateEmail: the app says what the answer says.
        waitFor(() -> "E-mail not confirmed".equals(ShadowToast.getTextOfLatestToast()));
        // WelcomeActivate's thread asks the stand-in and ends without granting anything.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(st -> st.length > 0
                && java.util.Arrays.stream(st).anyMatch(e -> e.getClassName().startsWith("com.pritatec.instaflow.Instagramm.ApiInstaflow$"))));
        assertEquals(5, Util.dbs.getBalance());
        assertFalse(Util.getBooleanSystemPref("WelcomeActivate"));
    }

    // ---------------------------------------------------------------- 19: update check and download

    @Test
    public void updateOfferedAtStartDownloadsAndRefusesUnsignedFile() throws Exception {
        startMain();
        // The start-up check shows NewVersion followed by the server's version number, 2.
        waitFor(() -> (main.getString(R.string.NewVersion) + 2).equals(title()));
        assertEquals("http://localhost:18080/files/instaflow.apk", Util.dbs.getPrefs("UrlUpd"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
        ShadowDownloadManager.ShadowRequest r = download(u);
        assertEquals("http://localhost:18080/files/instaflow.apk", r.getUri().toString());
        // The download ends with what the stand-in serves: a package not signed like the app.
        finishDownload(r, new java.net.URL(r.getUri().toString()).openStream().readAllBytes());
        // A refused file gives the UpdateError toast, finishes the activity and starts no install.
        assertEquals(u.getString(R.string.UpdateError), ShadowToast.getTextOfLatestToast());
        assertTrue(u.isFinishing());
        assertNull(shadowOf(u).getNextStartedActivity());
    }

    @Test
    public void updateInstallsOnlyAPackageSignedLikeTheApp() throws Exception {
        // The installed app's signature is set to "a1b2" so downloads can be compared against it.
        PackageInfo app = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName());
        app.signatures = new Signature[]{new Signature("a1b2")};
        // Round one uses a mismatched signature, round two the matching one; each gets a fresh
        // SystemDB and sets UrlUpd directly, since no start-up check runs here.
        for (String sig : new String[]{"c3d4", "a1b2"}) {
            Util.dbs = new SystemDB(context());
            Util.dbs.setPrefs("UrlUpd", "http://localhost:18080/files/instaflow.apk");
            UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            ShadowDownloadManager.ShadowRequest r = download(u);
            PackageInfo apk = new PackageInfo();
            apk.packageName = context().getPackageName();
            apk.signatures = new Signature[]{new Signature(sig)};
            // The archive info is registered for the download path, so the signature is read from
            // it and the file body "apk" does not matter.
            shadowOf(context().getPackageManager()).setPackageArchiveInfo(r.getDestination().getPath(), apk);
            finishDownload(r, "apk".getBytes());
            Intent install = shadowOf(u).getNextStartedActivity();
            assertTrue(u.isFinishing());
            // A mismatch starts nothing; a match starts an intent with the package-archive MIME
            // type.
            if (sig.equals("c3d4")) assertNull(install);
            else assertEquals("application/vnd.android.package-archive", install.getType());
        }
    }

    @Test
    public void menuSaysNoUpdateWhenInstalledIsNotOlder() {
        // Installed versionCode 2 equals the server's version 2 seen in the start-up test, so no
        // update is offered.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionCode = 2;
        startMain();
        // VerServer being filled shows that the start-up check has finished.
        waitFor(() -> !Util.dbs.getPrefs("VerServer").isEmpty());
        idle();
        assertNotEquals(main.getString(R.string.NewVersion) + 2, title()); // the start's check stays silent
        // The count before the tap lets the wait tell a new dialog from an old one.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(main).clickMenuItem(7);
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown && main.getString(R.string.notUpdate).equals(title()));
    }

    // ---------------------------------------------------------------- 20: help after a task error

    @Test
    public void helpShowsAfterTaskErrorOpensLinkAndStaysAwayToday() throws Exception {
        startMain();
        Users u = addAccount("alice", "alice123");
        // The file job queues two ids, judy (1010) and leo (1012).
        startFileJob(u, "1010\n1012\n"); // judy, leo: leo goes first
        // With no credit the job pauses (JobPause 1), which must not raise the help dialog.
        runRound(); // no credit: the balance pause is no error
        // Advances the main looper by 1.1 s so any delayed dialog post would have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, u.getDb().getJobPause());
        assertNull(helpDialog());
        Util.dbs.addBalance(5);
        // pause(null) resumes the paused job here, as the follow in the next round shows.
        main.pause(null);
        runRound();
        assertTrue(server.follows("alice", "leo"));
        // Removing the follow directly on the server makes the next round's check of the last
        // follow fail.
        new Instagram(u).Follow("1012", true); // Instagram takes the follow back
        runRound(); // the check of the last follow pauses the run with an error
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Dialog help = helpDialog();
        assertNotNull(help);
        help.findViewById(R.id.helpUrl).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(main.getString(R.string.url_serv), link.getDataString());
        // remember stores today's day of the month (getDate gives 1 to 31) under
        // TimeTaskErrorDialog.
        help.findViewById(R.id.remember).performClick();
        assertEquals(Calendar.getInstance().getTime().getDate(), Util.getSharedPrefs().getInt("TimeTaskErrorDialog", 0));
        help.dismiss();
        // Reopening main on the same day shows no help dialog.
        startMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(helpDialog());
    }

    // ---------------------------------------------------------------- helpers

    private WelcomeActivity openWelcome() {
        startMain();
        shadowOf(main).clickMenuItem(6);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), i.getComponent().getClassName());
        // Robolectric does not launch the captured intent, so the activity is built from it.
        return Robolectric.buildActivity(WelcomeActivity.class, i).setup().get();
    }

    private void send(WelcomeActivity w, String name, String mail) {
        ((EditText) w.findViewById(R.id.editText2)).setText(name);
        ((EditText) w.findViewById(R.id.editText3)).setText(mail);
        // Send(null) does what tapping the button does; idle() runs the work it posts to the main
        // thread.
        w.Send(null);
        idle();
    }

    private static ShadowDownloadManager.ShadowRequest download(Activity u) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) u.getSystemService(Context.DOWNLOAD_SERVICE));
        // The request is found by the downloadID field that UpdateActivity keeps for its download.
        return shadowOf(dm.getRequest(((UpdateActivity) u).downloadID));
    }

    private static void finishDownload(ShadowDownloadManager.ShadowRequest r, byte[] body) throws IOException {
        File f = new File(r.getDestination().getPath());
        // Parent directories are created first, since the destination folder may not exist yet.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Advances the main looper 600 ms so posted or delayed checks of the download see the new
        // status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static String title() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not a MaterialDialog or is no longer showing, so waits
        // that compare titles keep polling.
        return d instanceof MaterialDialog && d.isShowing() ? ((MaterialDialog) d).getTitleView().getText().toString() : null;
    }

    private static String content() {
        // Casts without a check, so it is called only while the latest dialog is a MaterialDialog.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private static Dialog helpDialog() {
        // All shown dialogs are searched, not just the latest, because other dialogs may open
        // after the help dialog; it is recognised by its helpUrl view.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.helpUrl) != null) return d;
        return null;
    }
}
