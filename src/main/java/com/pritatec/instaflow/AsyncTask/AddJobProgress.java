/*
 * Queues every account of a prepared list in the user's database as a FOLLOW job, then starts the
 * follow run. onPreExecute shows a non-cancelable dialog sized to the list, doInBackground writes
 * the rows, prunes repeats and starts the job, and onPostExecute closes the dialog.
 * ParceAuditoryProgress, ParceGeoProgress, ParceLikePubProgress and ParceTagProgress each create
 * this task from their own onPostExecute.
 */
package com.pritatec.instaflow.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddJobProgress extends AsyncTask<Void, Void, Void> {
    private DB db;
    private Users user;
    String UserName;
    String UserID;
    int Quantity;
    String Follow;
    private ArrayList<Map> UsersID;
    private Activity a;
    private ProgressDialog Indicator;

    public AddJobProgress(Activity a, Users user, String UserName, String UserID, int Quantity, String Follow, ArrayList<Map> UsersID) {
        this.UserName = UserName;
        this.UserID = UserID;
        this.Quantity = Quantity;
        this.Follow = Follow;
        this.UsersID = UsersID;
        this.a = a;
        this.user = user;

        db = Util.getUSerDB(a, user.getUserID());
    }

    @Override
    protected Void doInBackground(Void... params) {
        Map<String, String> data;
        int CountJob = UsersID.size();
        int i;

        // After the loop i equals the list size, so the logged count is the number of rows queued;
        // an empty list logs 0 and still starts the job.
        for (i = 0; i < CountJob; i++) {
            data = new LinkedHashMap();
            data = UsersID.get(i);
            db.addJobL(data.get("user_id"), "", data.get("user_Name"), "0", "FOLLOW");
            // The bar moves only on every tenth row, so 25 accounts show 0, 10 and 20, never 25.
            if (i % 10 == 0) Indicator.setProgress(i);
        }
        Util.addLog(String.format(a.getResources().getString(R.string.addJobCount).toString(), String.valueOf(i)), user);


        // Repeat follows are removed only when the stored job user id, set earlier by a source
        // task, differs from the signed-in account's id.
        boolean followmy = user.getUserID().equals(db.getJobUserID());

        if (followmy == false) db.delRepeatFollow(user);

        // The chosen list (1: followings) stays with the job, for the run's next pages.
        db.SetJobFlag("following".equals(Follow) ? 1 : 0);

        // StartJob comes last so that the run finds the rows and the flag already saved.
        Util.StartJob("FOLLOW", user);

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Indicator = new ProgressDialog(a);
        Indicator.setMessage(a.getResources().getString(R.string.WorkaddJob));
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
