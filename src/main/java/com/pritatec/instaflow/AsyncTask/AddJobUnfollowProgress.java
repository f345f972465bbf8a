/*
 * Queues every account of a list as an UNFOLLOW job behind a non-cancelable progress dialog, then
 * starts the unfollow run. ParceAuditoryUnfollowProgress builds the list and creates this task
 * when it finishes. doInBackground writes the rows, sets the job count, logs, applies three
 * filters and starts the job, and onPostExecute closes the dialog.
 */
package com.pritatec.instaflow.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.TaskManager;
import com.pritatec.instaflow.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddJobUnfollowProgress extends AsyncTask<Void, Void, Void> {
    protected Users user;
    private ArrayList<Map> UsersID;
    private Activity a;
    private ProgressDialog Indicator;
    private Instagram inst;
    private TaskManager taskManager;
    private DB db;


    public AddJobUnfollowProgress(Activity a, Users user, ArrayList<Map> UsersID, Instagram inst) {
        this.UsersID = UsersID;
        this.a = a;
        this.inst = inst;
        this.taskManager = user.getTaskManager();
        this.user = user;

        db = Util.getUSerDB(a, user.getUserID());
    }

    @Override
    protected Void doInBackground(Void... params) {
        Map<String, String> data;
        int CountJob = UsersID.size();
        for (int i = 0; i < CountJob; i++) {
            data = new LinkedHashMap();
            data = UsersID.get(i);
            db.addJobL(data.get("user_id"), "", data.get("user_Name"), "0", "UNFOLLOW");
            // Progress is set only on every tenth row, so the bar can stop short of its maximum.
            if (i % 10 == 0) Indicator.setProgress(i);
        }
        // The job count is the account's following total from Instagram, not the number of rows
        // just queued; the log line below reports the queued number.
        db.SetCountJob(Util.getUserFollowing(inst, user.getUserID()));

        Util.addLog(String.format(a.getResources().getString(R.string.addJobCount).toString(), String.valueOf(CountJob)), user);

        // The three filters run on the queued rows before StartJob, so the run only sees the rows
        // that are left after them.
        db.delFilterLeftDay(user);
        db.delFilterUnFollow(user);
        db.delFilterUnfollowOnlyInstaFlow(user);
        Util.StartJob("UNFOLLOW", user);

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Indicator = new ProgressDialog(a);
        Indicator.setMessage(a.getResources().getString(R.string.WorkaddJobUnf));
        Indicator.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        Indicator.setMax(UsersID.size());
        Indicator.setProgress(0);
        Indicator.setCancelable(false);
        Indicator.show();
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);

        Indicator.dismiss();

    }
}
