/*
 * Loads one account's following or follower list and hands it to AddJobProgress. doInBackground
 * fetches the list named by Follow and sets the job count to that account's full total.
 * onPostExecute closes the spinner and starts AddJobProgress with the same user, names, quantity,
 * Follow value and list.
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

public class ParceAuditoryProgress extends AsyncTask<Void, Void, Void> {
    private Activity a;
    private Users user;
    private Instagram inst;
    private Boolean isPrivat;
    private ProgressDialog Indicator;
    private String UserName;
    private String UserID;
    private int Quantity;
    private String Follow;
    private ArrayList<Map> UsersID;

    private DB db;

    public ParceAuditoryProgress(Activity a, Users user, Boolean isPrivat, String UserName, String UserID, int Quantity, String Follow, Instagram inst) {
        this.isPrivat = isPrivat;
        this.UserID = UserID;
        this.UserName = UserName;
        this.Quantity = Quantity;
        this.Follow = Follow;
        this.a = a;
        this.inst = inst;
        this.user = user;

        db = Util.getUSerDB(a, user.getUserID());
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Follow selects the list and is passed straight through; the empty cursor asks for the
        // first page, and the last argument is 0 where the unfollow task may pass 7500.
        UsersID = inst.getUsersByRelationships(Follow, UserID, "", 0);
        // The job count is the total of the list Follow names.
        db.SetCountJob("following".equals(Follow) ? Util.getUserFollowing(inst,UserID) : Util.getUserFollower(inst,UserID));

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Indicator = new ProgressDialog(a);
        Indicator.setMessage(a.getResources().getString(R.string.ParceAud) + ": " + UserName);
        Indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        Indicator.setCancelable(false);
        Indicator.show();
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);

        Indicator.dismiss();

        // AddJobProgress is created on the UI thread after this dialog closes, so its own dialog
        // does not overlap this one.
        AddJobProgress AJP = new AddJobProgress(a, user, UserName, UserID, Quantity, Follow, UsersID);
        AJP.execute();
    }
}
