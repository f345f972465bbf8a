/*
 * Gathers the accounts that liked or commented on an account's recent posts and queues them as
 * FOLLOW jobs. onPreExecute shows a spinner and creates a temporary table. doInBackground reads
 * the posts, logs each one as a link, adds likers and commenters to the temporary table, removes
 * duplicates, sets the job count, prunes repeat follows and starts the job. onPostExecute closes
 * the dialog and drops the table. With no posts, only a log line is written and no job is started.
 */
package com.pritatec.instaflow.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParceActiveAuditory extends AsyncTask<Void, Void, Void> {
    private Users user;
    private Instagram inst;
    private Activity a;
    private ProgressDialog Indicator;
    private String UserID;
    private String UserName;

    /**
     * Threshold for the created time: a value below it is taken as seconds and scaled, so
     * 1500000000 becomes 1500000000000, while a value at or above it is used as milliseconds.
     */
    private long tt = Long.parseLong("14845875240");
    /**
     * Counts every liker and commenter added, duplicates included, and is logged before duplicates
     * are removed.
     */
    private int TotalJob = 0;
    private DB db;

    public ParceActiveAuditory(Activity a, Users user, Instagram inst, String UserID, String UserName) {
        this.user = user;
        this.inst = inst;
        this.a = a;
        this.UserID = UserID;
        this.UserName = UserName;

        db = Util.getUSerDB(a, user.getUserID());
    }

    @Override
    protected Void doInBackground(Void... params) {
        ArrayList<Map> Media;
        // The number of posts asked for comes from the preference active_users_pub, default 15; a
        // null result counts as zero posts.
        Media = inst.getMedia(UserID, "", Util.getPrefs(user, "active_users_pub", 15));
        int CountMed;

        if (Media == null)
            CountMed = 0;
        else CountMed = Media.size();

        if (CountMed == 0) {
            Util.addLog(UserName + " " + a.getResources().getString(R.string.NotPub), user);
        } else {
            Util.addLog((UserName + " " + a.getResources().getString(R.string.ReadPub) + ": " + CountMed), user);
            Map<String, String> data;
            for (int i = 0; i < CountMed; i++) {
                data = new LinkedHashMap();
                data = Media.get(i);
                String MediaID = data.get("").toString();
                String MediaCode = data.get("code").toString();
                long t = Long.parseLong(data.get("created").toString());
                // timestamps given in seconds are converted to milliseconds
                if (t < tt) {
                    t *= 1000L;
                }
                // The 12-hour time with an AM/PM marker becomes the link text in the log.
                String MediaName = DateFormat.format("yyyy-MM-dd hh:mm:ss a", t).toString();
                Util.addLog("[" + (i + 1) + "] " + a.getResources().getString(R.string.ReadDataPub) + ": " + PictureLink(MediaCode, MediaName), user);
                ArrayList<Map> likers;
                ArrayList<Map> commenters;
                boolean flLike = false;
                boolean flComm = false;
                int countLikers;
                int countComments;

                // 1 - likes only, 2 - comments only, 3 - both
                int active_type_list = Util.getPrefs(Util.user, "active_type_list", 3);
                // The setting is read through Util.user, not this task's user; any value other
                // than 1, 2 or 3 leaves both flags false, so that post adds nobody.
                if (active_type_list == 1) {
                    flLike = true;
                    flComm = false;
                } else if (active_type_list == 2) {
                    flLike = false;
                    flComm = true;
                } else if (active_type_list == 3) {
                    flLike = true;
                    flComm = true;
                }

                if (flLike) {
                    likers = inst.getLikersPub(MediaID);
                    countLikers = likers.size();
                    Util.addLog((a.getResources().getString(R.string.ReadLike) + ": " + countLikers), user);
                    for (int j = 0; j < countLikers; j++) {
                        data = new LinkedHashMap();
                        data = likers.get(j);
                        // Rows go to the temporary table first, so an account that both liked and
                        // commented, or appears under several posts, can be merged by the
                        // duplicate pass.
                        db.addTempJobTable(data.get("user_id"), data.get("user_Name"));
                        TotalJob++;
                    }
                }
                if (flComm) {
                    commenters = inst.getCommentsPub(MediaID);
                    countComments = commenters.size();
                    Util.addLog((a.getResources().getString(R.string.ReadComments) + ": " + countComments), user);
                    for (int j = 0; j < countComments; j++) {
                        data = new LinkedHashMap();
                        data = commenters.get(j);
                        db.addTempJobTable(data.get("user_id"), data.get("user_Name"));
                        TotalJob++;
                    }
                }

            }
            Util.addLog(a.getResources().getString(R.string.ReadLikeCount) + " " + TotalJob, user);
            Util.addLog(a.getResources().getString(R.string.DelDubl), user);
            // The count returned by delDubTempJobTable is logged and becomes the job count, so it
            // can be lower than TotalJob.
            int found = db.delDubTempJobTable(user);
            Util.addLog(a.getResources().getString(R.string.FindAcc) + ": " + found, user);
            db.SetCountJob(found);
            db.delRepeatFollow(user);
            Util.StartJob("FOLLOW", user);
            // The post owner's id is stored as the job user id, after StartJob has been called.
            db.SetJobUserID(UserID);
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Indicator = new ProgressDialog(a);
        Indicator.setMessage(a.getResources().getString(R.string.ReadL) + ": " + UserName);
        Indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        Indicator.setCancelable(false);
        Indicator.show();
        // The temporary table is created on the UI thread before doInBackground runs and is
        // dropped in onPostExecute, so it lasts one run, even when no posts are found.
        db.createTempJobTable();
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);

        Indicator.dismiss();
        db.DropTempJobTable();
    }

    /**
     * Builds an HTML anchor to the post page from its code, with MediaName as the visible text,
     * for use in log lines.
     */
    public String PictureLink(String Picture, String MediaName) {
        return "<a href=\"http://instagram.com/p/" + Picture + "/\">" + MediaName + "</a>";
    }

}
