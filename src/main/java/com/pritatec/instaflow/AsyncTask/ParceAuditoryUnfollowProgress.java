/*
 * Loads the signed-in account's following list and passes it to AddJobUnfollowProgress, which
 * queues the UNFOLLOW jobs. doInBackground fetches the list and stores that account's id as the
 * job user id. onPostExecute closes the spinner and starts the next task.
 */
package com.pritatec.instaflow.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;

import java.util.ArrayList;
import java.util.Map;

public class ParceAuditoryUnfollowProgress extends AsyncTask<Void, Void, Void> {
    private Activity a;
    private Users user;
    private Instagram inst;
    private ProgressDialog Indicator;
    private ArrayList<Map> UsersID;

    private DB db;

    public ParceAuditoryUnfollowProgress(Activity a, Users user, Instagram inst) {
        this.a = a;
        this.inst = inst;
        this.user = user;

        db = Util.getUSerDB(a, user.getUserID());
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The preference unfollow_list_all, default 1, picks the last argument: true passes 7500
        // and false passes 0.
        Boolean unfollow_list_all = Util.IntToBoolean(Util.getPrefs(user, "unfollow_list_all", 1));
        if (unfollow_list_all) {
            UsersID = inst.getUsersByRelationships("following", inst.UserId, "", 7500);
        } else {
            UsersID = inst.getUsersByRelationships("following", inst.UserId, "", 0);
        }
        // The job user id is set to inst.UserId, the id whose following list was just read.
        db.SetJobUserID(inst.UserId);

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Indicator = new ProgressDialog(a);
        Indicator.setMessage(a.getResources().getString(R.string.WorkUnf));
        Indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        Indicator.setCancelable(false);
        Indicator.show();
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);

        Indicator.dismiss();

        // The list goes to AddJobUnfollowProgress as fetched, together with the same Instagram
        // session.
        AddJobUnfollowProgress AJP = new AddJobUnfollowProgress(a, user, UsersID, inst);
        AJP.execute();
    }

}
