/*
 * Takes a post URL, reads the accounts that liked the post and queues them as FOLLOW jobs through
 * AddJobProgress. doInBackground resolves the media id, stores it together with a display name
 * built from it, and loads the likers. onPostExecute sets the job count to the number of likers
 * and starts AddJobProgress, or does nothing when no list was produced.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ParceLikePubProgress extends AsyncTask<Void, Void, Void> {
    private Activity a;
    private Users user;
    private Instagram inst;
    private ProgressDialog Indicator;
    private String TagName;
    private ArrayList<Map> UsersID;
    private int Quantity;
    private String Follow;

    private DB db;

    public ParceLikePubProgress(Activity a, Users user, String TagName, int Quantity, String Follow, Instagram inst) {
        this.TagName = TagName;
        this.Quantity = Quantity;
        this.Follow = Follow;
        this.a = a;
        this.inst = inst;
        this.user = user;

        db = Util.getUSerDB(a, user.getUserID());
    }

    @Override
    protected Void doInBackground(Void... params) {
        String idm = "";

        try {
            idm = Util.getMediaIdFromURL(TagName);
            // A null or empty id, or an I/O error below, logs errGetPub and sets UsersID to null.
            // onPostExecute treats that as nothing to queue.
            if (Util.if_Null_Str(idm) || idm.compareTo("")==0) {
                Util.addLog(a.getResources().getString(R.string.errGetPub), user);
                UsersID = null;
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Util.addLog(a.getResources().getString(R.string.errGetPub), user);
            UsersID = null;
            return null;
        }
        // The media id is stored as the job user id, and the job name is the LikePub string, a
        // space and that id.
        db.SetJobUserID(idm);
        db.SetJobFollowName(a.getResources().getString(R.string.LikePub) + " " + idm);

        // If getLikersPub returns null, onPostExecute skips the job just as it does for a bad URL.
        UsersID = inst.getLikersPub(idm);

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Indicator = new ProgressDialog(a);
        Indicator.setMessage(a.getResources().getString(R.string.ParceLikers));
        Indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        Indicator.setCancelable(false);
        Indicator.show();
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);

        Indicator.dismiss();

        if (UsersID != null) {
            AddJobProgress AJP = new AddJobProgress(a, user, "", "", Quantity, Follow, UsersID);

            // The job count is set before execute and equals the number of likers read, so 120
            // likers give a count of 120.
            db.SetCountJob(UsersID.size());
            AJP.execute();
        }
    }
}
