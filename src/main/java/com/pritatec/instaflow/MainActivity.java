/*
 * Main screen for the current account. While the activity is resumed, a Handler re-runs show()
 * every second. Each run redraws the account name, the job status, the pause button and the log
 * from the account's DB, and offers help once after an error pause. start() writes the chosen
 * task's fields into the account DB and launches the matching AsyncTask; pause() and stop() go
 * through Util's job controls. Account choice and added accounts arrive through the fragment
 * callbacks, and server answers arrive through ApiInstaflowCallback as toasts.
 */
package com.pritatec.instaflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatec.instaflow.AsyncTask.Export_to_file_Progress;
import com.pritatec.instaflow.AsyncTask.ParceAuditoryUnfollowProgress;
import com.pritatec.instaflow.AsyncTask.ParceGeoProgress;
import com.pritatec.instaflow.AsyncTask.ParceLikePubProgress;
import com.pritatec.instaflow.AsyncTask.ParceTagProgress;
import com.pritatec.instaflow.AsyncTask.ReadFile;
import com.pritatec.instaflow.AsyncTask.SearchLikeFeed;
import com.pritatec.instaflow.AsyncTask.SearchUserProgress;
import com.pritatec.instaflow.AsyncTask.SearchUsersTask;
import com.pritatec.instaflow.AsyncTask.getUpdate;
import com.pritatec.instaflow.Classes.Helper;
import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.Classes.mLog;
import com.pritatec.instaflow.Fragments.SwitchUsers.FragmentAddUser;
import com.pritatec.instaflow.Fragments.SwitchUsers.FragmentSwitchUsers;
import com.pritatec.instaflow.Instagramm.ApiInstaflow;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.Threads.BroadCastService;
import com.pritatec.instaflow.history.Task;
import com.pritatec.instaflow.history.TaskHistoryActivity;
import com.pritatec.instaflow.prefProfile.PrefProfilesActivity;
import com.pritatec.instaflow.statistic.StatBalanceActivity;
import com.pritatec.instaflow.util.MyContextWrapper;
import com.pritatec.instaflow.vk.ParseStatus;
import com.pritatec.instaflow.vk.VKParseTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Launcher: the current account, the task choice with its input and start, pause, resume and stop
 * of the current job with its status, the account's log and a menu to the other screens.
 */
public class MainActivity extends AppCompatActivity implements ApiInstaflow.InterfaceInstaflow,
        FragmentSwitchUsers.ChangeUser, FragmentAddUser.Add {
    /**
     * The key FragmentSwitchUsers saves accounts with; BroadCastService decrypts them with it.
     */
    public static String key = "YOUR_16CHAR_KEY_";

    /**
     * Menu item id i+1 opens SCREENS[i], with the label MENU[i]. MENU has one more entry than
     * SCREENS, the update check, which onOptionsItemSelected detects as i == SCREENS.length. A new
     * screen therefore goes into both arrays at the same position, before that last entry.
     */
    private static final Class<?>[] SCREENS = {SettingsActivity.class, TaskHistoryActivity.class,
            StatBalanceActivity.class, PrefProfilesActivity.class, unfollow_white_list.class, WelcomeActivity.class};
    private static final int[] MENU = {R.string.main_settings, R.string.HistoryTitle, R.string.main_balance,
            R.string.pref_profile_title, R.string.WhiteList, R.string.main_subscribe, R.string.main_update};

    /**
     * One instance lives as long as the activity, so accounts() can check isAdded and onChanged
     * can dismiss the same dialog.
     */
    private FragmentSwitchUsers switchUsers = new FragmentSwitchUsers();
    private TextView account, status;
    private Spinner task;
    private EditText input, quantity;
    private RadioButton followings;
    private Button pause;
    private ArrayAdapter<CharSequence> log;
    /**
     * Cleared on each resume, so the help dialog appears at most once each time the screen comes
     * back into view.
     */
    private boolean helpShown;
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every second; onPause removes it, so polling only happens while the
     * screen is resumed.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            show();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Util.getLang(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        account = findViewById(R.id.account);
        status = findViewById(R.id.status);
        task = findViewById(R.id.task);
        input = findViewById(R.id.input);
        quantity = findViewById(R.id.quantity);
        followings = findViewById(R.id.followings);
        pause = findViewById(R.id.pause);
        log = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<CharSequence>());
        ((ListView) findViewById(R.id.log)).setAdapter(log);
        task.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The hints array is indexed by spinner position, so it needs one entry per task;
                // an empty hint hides the input field.
                String hint = getResources().getStringArray(R.array.main_task_hints)[position];
                input.setHint(hint);
                input.setVisibility(hint.isEmpty() ? View.GONE : View.VISIBLE);
                // Quantity shows for positions 0–3 and 8, the tasks that start() hands qty to; the
                // follower/following choice shows for positions 0 and 8.
                quantity.setVisibility(position <= 3 || position == 8 ? View.VISIBLE : View.GONE);
                findViewById(R.id.follow).setVisibility(position == 0 || position == 8 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The system DB must exist before reInitUser reads the saved "UserID" from it.
        if (Util.dbs == null) Util.dbs = new SystemDB(this);
        Util.reInitUser();
        startService(new Intent(this, BroadCastService.class));
        new getUpdate(this, 1).execute();
        ApiInstaflow api = new ApiInstaflow(this);
        api.WelcomeActivate();
        String email = Util.getStringSystemPref("Email");
        // The system pref defaults to "", so the activation check only runs once an email has been
        // saved.
        if (!email.equals("")) api.GetActivateEmail(email);
    }

    @Override
    protected void onResume() {
        super.onResume();
        helpShown = false;
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }

    /** The current account, the job's state and counts, the log (newest first) and, after an error pause, the help. */
    private void show() {
        Users u = Util.user;
        account.setText(u == null ? getString(R.string.main_no_account) : "@" + u.getLogin());
        // Without an account the status and log keep whatever they last showed.
        if (u == null) return;
        DB db = u.getDb();
        Map<String, String> s = db.getStatusJob();
        boolean active = db.getJobActivity() == 1, paused = db.getJobPause() == 1;
        status.setText(String.format(getString(R.string.main_status),
                getString(!active ? R.string.JobStop : paused ? R.string.JobPause : R.string.main_running),
                s.get("JobType"), s.get("CountDone"), s.get("CountJob"), s.get("Status")));
        pause.setEnabled(active);
        pause.setText(paused ? R.string.main_resume : R.string.main_pause);
        ArrayList<mLog> logs = db.getLogs(db);
        ArrayList<CharSequence> lines = new ArrayList<>();
        // Inserting at index 0 reverses the stored order, so the newest entry is on top; l.date
        // must be epoch milliseconds as text, as Util.addLog writes it.
        for (mLog l : logs)
            lines.add(0, TextUtils.concat(DateFormat.format("dd.MM HH:mm:ss  ", Long.parseLong(l.date)), Html.fromHtml(l.message)));
        log.clear();
        log.addAll(lines);
        // The run pauses after an Instagram error with "stopped" or "paused" as its last log line,
        // right after the error's own line (not after the balance pause nor the user's pause).
        String last = logs.isEmpty() ? "" : logs.get(logs.size() - 1).message;
        // Example: a log ending with a ServerResponse line followed by a JobStop line gives last =
        // the stop text and error = the server line, which passes the check below.
        String error = logs.size() < 2 ? "" : logs.get(logs.size() - 2).message;
        if (active && paused && !helpShown && (last.equals(getString(R.string.JobStop)) || last.equals(getString(R.string.JobPause)))
                && (error.startsWith(getString(R.string.ServerResponse)) || error.equals(getString(R.string.IGCancelFollow))
                || error.equals(getString(R.string.UnfollowLimit)))
                && Util.getSharedPrefs().getInt("TimeTaskErrorDialog", 0) != Calendar.getInstance().getTime().getDate()) {
            helpShown = true;
            new Helper(this, getString(R.string.main_help_text), getString(R.string.main_help_caption),
                    getString(R.string.main_help_link), getString(R.string.url_serv), getString(R.string.main_help_remember)).show();
        }
    }

    public void accounts(View v) {
        // The isAdded check keeps a second tap from showing the same fragment twice.
        if (!switchUsers.isAdded()) switchUsers.show(getFragmentManager(), "switchUsers");
    }

    /** Sets what the chosen task and the run read, then starts the task's AsyncTask. */
    public void start(View v) {
        Users u = Util.user;
        if (u == null) {
            // With no account, the account picker opens instead of a task.
            accounts(v);
            return;
        }
        int t = task.getSelectedItemPosition();
        String in = input.getText().toString().trim();
        // The leading "0" turns an empty field into 0 instead of a NumberFormatException; "25"
        // becomes "025", which is 25.
        int qty = Integer.parseInt("0" + quantity.getText().toString().trim());
        String follow = followings.isChecked() ? "following" : "followers";
        Instagram inst = new Instagram(u);
        DB db = u.getDb();
        // The export returns before stop(), so it runs beside the current job and leaves that job
        // untouched.
        if (t == 8) {
            // The input is read as a file path, and the directory and file name are passed
            // separately.
            File f = new File(in).getAbsoluteFile();
            new Export_to_file_Progress(this, u, follow, u.getUserID(), u.getLogin(), f.getParentFile(), f.getName(), qty, inst, 0).execute();
            return;
        }
        // The old job is saved and cleared first, so none of its fields or counters carry into the
        // new one.
        stop(v);
        // Positions 1–3 get the TAG, GEO and LIKEPUB sub-types; every other task clears the
        // sub-type.
        db.SetJobSubType(t == 1 ? "TAG" : t == 2 ? "GEO" : t == 3 ? "LIKEPUB" : "");
        // Active-audience mode applies only to task 0 and only when the account pref active_users
        // is nonzero.
        db.setActiveAuditory(t == 0 && Util.getPrefs(u, "active_users", 0) != 0 ? 1 : 0);
        db.setTaskPubLink(t == 3 ? in : "");
        db.SetJobFollowName(t == 1 ? in : "");
        db.SetJobUserID("");
        switch (t) {
            case 0:
                new SearchUserProgress(this, u, in, qty, follow, false, inst).execute();
                break;
            case 1:
                new ParceTagProgress(this, u, in, qty, follow, inst).execute();
                break;
            case 2:
                new ParceGeoProgress(this, u, in, qty, follow, false, inst).execute();
                break;
            case 3:
                new ParceLikePubProgress(this, u, in, qty, follow, inst).execute();
                break;
            case 4:
                new ReadFile(this, u, new File(in)).execute();
                break;
            case 5:
                // The group id, then the filters as key=value words (kept for the run's next pages).
                String[] g = in.split("\\s+", 2);
                VKParseTool.initialize(this);
                VKParseTool.login(this);
                // The filters are stored before Util.getVkBundle runs, because that method reads
                // them back from the account DB.
                db.startVkParsing(0, ParseStatus.STARTED, g[0], g.length > 1 ? g[1] : "", 0, 0);
                new SearchUsersTask(this, g[0]).execute(Util.getVkBundle(g[0]));
                break;
            case 6:
                new ParceAuditoryUnfollowProgress(this, u, inst).execute();
                break;
            // Position 7 and any higher position start the like-feed task.
            default:
                new SearchLikeFeed(this, u, inst).execute();
        }
    }

    /** Pauses the running job or resumes the paused one. */
    public void pause(View v) {
        Users u = Util.user;
        if (u == null) return;
        // PauseJob toggles the job: an active, paused job is resumed, and anything else is paused.
        Util.PauseJob(u);
        show();
    }

    /** Saves an active job to the history and removes it. */
    public void stop(View v) {
        Users u = Util.user;
        if (u == null) return;
        // Only an active job goes to the history; DeleteJob clears the job either way.
        if (u.getDb().getJobActivity() == 1) u.getDb().saveCurrentTask();
        Util.DeleteJob(u);
        show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Ids start at 1, and onOptionsItemSelected subtracts 1 to index SCREENS.
        for (int i = 0; i < MENU.length; i++) menu.add(0, i + 1, i, MENU[i]);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId() - 1;
        // The last menu entry runs the update check with mode 0, while onCreate uses mode 1.
        if (i == SCREENS.length) new getUpdate(this, 0).execute();
        else if (i >= 0 && i < SCREENS.length) startActivityForResult(new Intent(this, SCREENS[i]), 1);
        else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result that carries a Task under "start_task" starts a job; other results are
        // ignored.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("start_task")) {
            // As TaskHistoryActivity.startTask: the active job is saved and removed first.
            stop(null);
            Util.startTask(this, (Task) data.getSerializableExtra("start_task"));
        }
    }

    @Override
    public void ApiInstaflowCallback(String Process, final Map<String, String> Answer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The "Message" value is shown if present, otherwise the "Active" value.
                String m = Answer.containsKey("Message") ? Answer.get("Message") : Answer.get("Active");
                Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onChanged(int position) {
        // A negative position switches nothing and only refreshes the screen.
        if (position >= 0) {
            Util.user = Util.users.get(position);
            // Saved so that reInitUser picks this account again on the next start.
            Util.dbs.setPrefs("UserID", Util.user.getUserID());
            switchUsers.dismiss();
        }
        show();
    }

    @Override
    public void onAddUser(String login, String pass, String userID, String ProfilePicUri, String proxyServer, String proxyLogin, String proxyPass) {
        switchUsers.onAddUser(login, pass, userID, ProfilePicUri, proxyServer, proxyLogin, proxyPass);
        // A null userID means the login failed, so nothing else changes.
        if (userID == null) return;
        // A new account only becomes current when there was no current account before.
        if (Util.user == null) Util.dbs.setPrefs("UserID", userID);
        Util.reInitUser();
        show();
    }
}
