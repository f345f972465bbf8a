/*
 * Resolves an Instagram username to an account id and stores the id and name as the job target,
 * then chains into audience parsing. doInBackground uses the public scraper client and sets the
 * UserID field, which onPostExecute reads on the UI thread. If the id is present, the
 * "active_users" preference chooses ParceAuditoryProgress at 0 and ParceActiveAuditory otherwise.
 * If the lookup throws, UserID stays null, so onPostExecute clears the job user id and starts
 * nothing.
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

import me.postaddict.instagramscraper.InstagramJSON;
import me.postaddict.instagramscraper.model.Account;

import okhttp3.OkHttpClient;

public class SearchUserProgress extends AsyncTask<Void, Void, Void> {
    private ProgressDialog Indicator;
    /**
     * isPrivat, Quantity and Follow are only stored here and passed on to ParceAuditoryProgress.
     */
    private boolean isPrivat;
    private String UserName, UserID, Follow;
    private int  Quantity;
    private Activity activity;
    private Users user;
    private Instagram inst;
    private DB db;

    public SearchUserProgress(Activity activity, Users user, String UserName, int Quantity, String Follow, boolean isPrivat, Instagram inst) {
        this.UserName = UserName;
        this.Quantity = Quantity;
        this.Follow = Follow;
        this.isPrivat = isPrivat;
        this.activity = activity;
        this.user = user;
        this.inst = inst;
        db = Util.getUSerDB(activity, user.getUserID());

    }

    @Override
    protected Void doInBackground(Void... params) {

        InstagramJSON ig = new InstagramJSON(new OkHttpClient());
        Account account;
        try {
            // Any exception, such as a network failure or an unknown name, is logged with the
            // username and ends the task early.
            account = ig.getAccountByUsername(this.UserName);
        } catch (Exception ex) {
            Util.addLog(activity.getResources().getString(R.string.errSearch) + ": " + this.UserName, user);
            return null;
        }

        // The id is turned into a string by concatenation; the next check rejects a null or empty
        // result.
        this.UserID = account.id + "";
        if ((Util.if_Null_Str(this.UserID)) || (this.UserID.compareTo("") == 0)) {
            Util.user.getDb().SetJobUserID("");
            Util.addLog(String.format(activity.getResources().getString(R.string.notFound).toString(), this.UserName), this.user);

        } else {
            //полчим признак прайвата
            if (Util.getUserPrivate(inst, this.UserID, user)) {
                Util.addLog(this.UserName + " - " + activity.getResources().getString(R.string.AccPrivateUpper), user);
            }

            // The id and the name returned by the lookup are what the chained parsing tasks rely
            // on as the job target.
            db.SetJobUserID(this.UserID);
            db.SetJobFollowName(account.username);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Indicator = new ProgressDialog(this.activity);
        Indicator.setMessage(activity.getResources().getString(R.string.SearchUser) + ": " + this.UserName);
        Indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        Indicator.setCancelable(false);
        Indicator.show();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Indicator.dismiss();
        // This repeats the check from doInBackground because UserID is also null when the lookup
        // threw and returned early.
        if ((Util.if_Null_Str(this.UserID)) || (this.UserID.compareTo("") == 0)) {
            db.SetJobUserID("");
        } else {
            //если обычный поиск то производим парсинг иначе запускаем активные аудитории
            if (Util.getPrefs(user, "active_users", 0) == 0) {
                ParceAuditoryProgress PA = new ParceAuditoryProgress(activity, user, this.isPrivat, this.UserName, this.UserID, this.Quantity, this.Follow, this.inst);
                PA.execute();
            } else {
                ParceActiveAuditory PAA = new ParceActiveAuditory(activity, user, inst, UserID, UserName);
                PAA.execute();
            }

        }
    }
}
