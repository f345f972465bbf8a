/*
 * Reads the feed of a hashtag and queues its accounts as FOLLOW jobs through AddJobProgress.
 * doInBackground stores the tag's media count as the job count and loads the feed. onPostExecute
 * closes the spinner and starts AddJobProgress when a list came back.
 */
package com.pritatec.instaflow.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.R;

import java.util.ArrayList;
import java.util.Map;

public class ParceTagProgress extends AsyncTask<Void, Void, Void> {
    private Activity a;
    private Instagram inst;
    private Users user;
    private ProgressDialog Indicator;
    private String TagName;
    private ArrayList<Map> UsersID;
    private int Quantity;
    private String Follow;

    public ParceTagProgress(Activity a, Users user, String TagName, int Quantity, String Follow, Instagram inst) {

        this.TagName = TagName;
        this.Quantity = Quantity;
        this.Follow = Follow;
        this.a = a;
        this.inst = inst;
        this.user = user;

    }

    @Override
    protected Void doInBackground(Void... params) {

        // A count of 0 leaves the stored job count as it was; this task reaches the database
        // through user.getDb() rather than Util.getUSerDB.
        int countMedia = inst.TagCountMedia(TagName);
        if (countMedia != 0)
            user.getDb().SetCountJob(countMedia);

        UsersID = inst.getHashFeed(TagName);

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Indicator = new ProgressDialog(a);
        Indicator.setMessage(a.getResources().getString(R.string.ParceHashTag) + ": " + TagName);
        Indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        Indicator.setCancelable(false);
        Indicator.show();
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);

        Indicator.dismiss();

        // A null feed starts no job, so nothing is queued while the count set above stays stored.
        if (UsersID != null) {
            AddJobProgress AJP = new AddJobProgress(a, user, "", "", Quantity, Follow, UsersID);

            AJP.execute();
        }

    }
}
