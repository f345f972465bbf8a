/*
 * Queues one FOLLOW job per entry of a VK users map, records the batch in the account's database,
 * and then starts the FOLLOW run. onPreExecute shows a dialog that cannot be cancelled.
 * doInBackground writes the jobs and then the count, the "VK" subtype and the group id.
 * onPostExecute dismisses the dialog and calls Util.StartJob, so the run starts only after all of
 * those writes finish. A null map skips every write, but the FOLLOW run is still started.
 */
package com.pritatec.instaflow.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;

import java.util.Map;

public class ParceVKAufitory extends AsyncTask<String, String, String> {
    private DB db;
    private ProgressDialog pDialog2;
    private Activity activity;
    private Map<String, String> users;
    private String GroupID;

    private Users user;

    public ParceVKAufitory(Activity activity, Users user, Map<String, String> users, String GroupID) {
        this.activity = activity;
        this.users = users;
        this.GroupID = GroupID;
        this.user=user;
        // The database is opened for the owning account's id, so every job goes to that account;
        // user must be non-null or this line throws.
        db= Util.getUSerDB(activity,user.getUserID());
    }

    /**
     * Before starting background thread
     * Show Progress Bar Dialog
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog2 = new ProgressDialog(activity);
        pDialog2.setMessage(activity.getResources().getString(R.string.WorkaddJob));
        pDialog2.setIndeterminate(false);
        pDialog2.setCancelable(false);
        pDialog2.show();
    }


    @Override
    protected String doInBackground(String... args) {

        if (users != null) {
            int i = users.size() - 1;
            // Each value (an Instagram name) is queued as it is (addJob binds it); the key is passed
            // unchanged as the job source.
            for (String source : users.keySet()) {
                //добавляем каждого в джобы
                db.addJob(users.get(source), "FOLLOW", 0, source);
            }
            // The stored count is added to rather than replaced: 10 jobs already counted plus a
            // 25-entry map stores 35.
            int count = db.getCountJob();
            count += users.size();
            db.SetCountJob(count);
            // The log message receives the size of this batch only, not the new running total.
            Util.addLog(String.format(activity.getResources().getString(R.string.addCountVK).toString(), String.valueOf(users.size())), user);
            // The subtype and the group id, stored as both follow name and user id, describe where
            // this batch came from.
            db.SetJobSubType("VK");
            db.SetJobFollowName(GroupID);
            db.SetJobUserID(GroupID);
        }

        return null;
    }

    /**
     * After completing background task
     * Dismiss the progress dialog
     **/
    @Override
    protected void onPostExecute(String file_url) {

        pDialog2.dismiss();
        Util.StartJob("FOLLOW", user);
    }

}
