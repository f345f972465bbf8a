/*
 * Finds the location of a post given by URL and queues the accounts from that location's feed as
 * FOLLOW jobs. doInBackground turns the URL into a media id, asks for the post's location, stores
 * it as the job user id and loads the location feed. onPostExecute closes the spinner and starts
 * AddJobProgress with that list.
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

public class ParceGeoProgress extends AsyncTask<Void, Void, Void> {
    public Activity a;
    public Instagram inst;
    private Users user;
    private ProgressDialog Indicator;
    private String TagName;
    /**
     * Starts as an empty list, so an early return from doInBackground still hands AddJobProgress a
     * non-null list and it queues nothing.
     */
    private ArrayList<Map> UsersID = new ArrayList<Map>();
    private Boolean isPrivat;
    private int Quantity;
    private String Follow;

    public ParceGeoProgress(Activity a, Users user, String TagName, int Quantity, String Follow, Boolean isPrivat, Instagram inst) {
        this.TagName = TagName;
        this.Quantity = Quantity;
        this.Follow = Follow;
        this.isPrivat = isPrivat;
        this.a = a;
        this.inst = inst;
        this.user = user;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String idm = "";
        String loc;


        try {
            idm = Util.getMediaIdFromURL(TagName);
            // A null media id, or an I/O error below, ends the search before any request; the empty list still goes to AddJobProgress.
            if (Util.if_Null_Str(idm)) return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        loc = inst.getLocationFromMedia(idm);

        // The database is opened here rather than in the constructor, and only once the media id
        // has been found.
        DB db = Util.getUSerDB(a, user.getUserID());
        db.SetJobUserID(loc);

        UsersID = inst.getGeoFeed(loc);

        // A null feed becomes an empty list for the same reason.
        UsersID = UsersID == null ? new ArrayList<Map>() : UsersID;

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Indicator = new ProgressDialog(a);
        Indicator.setMessage(a.getResources().getString(R.string.ParceGeo) + ": " + TagName);
        Indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        Indicator.setCancelable(false);
        Indicator.show();
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);

        Indicator.dismiss();

        // Empty name and id are passed, while the location id was stored in the database instead.
        AddJobProgress AJP = new AddJobProgress(a, user, "", "", Quantity, Follow, UsersID);
        AJP.execute();
    }
}
