/*
 * Turns a text file into FOLLOW jobs, one job per line, in the account's database, then records
 * the count, the "FILE" subtype and the file name and starts the FOLLOW run. A dialog is shown in
 * onPreExecute and dismissed in onPostExecute. If reading fails, the stack trace is printed and
 * the steps after the loop are skipped, but onPostExecute still starts the FOLLOW run with
 * whatever jobs were added.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

//читаем файлик
public class ReadFile extends AsyncTask<String, String, String> {
    private DB db;
    private ProgressDialog pDialog2;
    private Activity activity;
    private File file;
    private Users user;

    public ReadFile(Activity activity,Users user, File f) {
        this.activity = activity;
        this.file = f;
        this.user=user;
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
        pDialog2.setMessage(activity.getResources().getString(R.string.ReadFile));
        pDialog2.setIndeterminate(false);
        pDialog2.setCancelable(false);
        pDialog2.show();
    }


    @Override
    protected String doInBackground(String... args) {

        if (file != null) {
            // try-with-resources closes the reader whether the loop ends normally or readLine
            // throws.
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String str;
                int co = 0;
                while ((str = br.readLine()) != null) {
                    // The counter rises before trimming and for every line, blank ones included,
                    // so a three-line file with one empty line queues 3 jobs and stores 3.
                    co++;
                    str = str.trim();
                    db.addJob(str, "FOLLOW", 0);
                }
                // Unlike the VK task, this replaces any earlier job count instead of adding to it.
                db.SetCountJob(co);
                Util.addLog(String.format(activity.getResources().getString(R.string.addCountFile).toString(), String.valueOf(co)), user);
                db.SetJobSubType("FILE");
                // The file name, without its directory, serves as both the follow name and the
                // user id for the batch.
                db.SetJobFollowName(file.getName());
                db.SetJobUserID(file.getName());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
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
