/*
 * Writes the ids or names of one account's relationship list to a text file, page by page, behind
 * a horizontal progress dialog. Each round fetches a page with the current cursor and appends one
 * line per account to the file. It then reads the next cursor back from the database, where an
 * empty cursor ends the loop and any other value makes the task wait two seconds before the next
 * request. A flag of 1 picks the user_id field, and any other value picks user_Name.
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

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Export_to_file_Progress extends AsyncTask<Void, Void, Void> {

    private String Task;
    private String UID;
    private String Name;
    private int MaxIndicator;
    private int fl;
    private File Folder;
    private String File;

    private Activity a;
    private Instagram inst;
    private Users user;
    private ProgressDialog Indicator;
    private DB db;

    /**
     * MaxIndicator only sets the dialog maximum and is not checked against the number of accounts
     * written.
     */
    public Export_to_file_Progress(Activity a, Users user, String Task, String UID, String Name, File Folder, String File, int MaxIndicator, Instagram inst, int flag) {
        this.Task = Task;
        this.UID = UID;
        this.fl = flag;
        this.Name = Name;
        this.Folder = Folder;
        this.File = File;
        this.MaxIndicator = MaxIndicator;
        this.a = a;
        this.user = user;
        this.inst = inst;

        db = Util.getUSerDB(a, user.getUserID());
    }

    @Override
    protected Void doInBackground(Void... params) {
        String toFile = "";
        int count_account = 0;
        ArrayList<Map> UsersID = new ArrayList<>();
        boolean run = true;
        String MaxID = "";
        // The file is opened in append mode for each page, so an existing file keeps its old lines
        // and a second export adds to it.
        File gpxfile = new File(Folder, File);
        Map<String, String> data;
        String ID;

        while (run) {
            UsersID = inst.getUsersByRelationships(Task, UID, MaxID, 0);

            int CountJob = UsersID.size();

            for (int i = 0; i < CountJob; i++) {
                data = new LinkedHashMap();
                data = UsersID.get(i);
                if (fl == 1)
                    ID = data.get("user_id");
                else
                    ID = data.get("user_Name");


                toFile += ID + "\n";

                // count_account runs across all pages, so progress keeps rising from page to page
                // and is updated at 10, 20, 30 and so on.
                count_account++;
                if (count_account % 10 == 0)
                    Indicator.setProgress(count_account);
            }
            // If writing fails the error is printed, the page's text is still cleared below, and
            // the loop goes on.
            try {
                FileWriter writer = new FileWriter(gpxfile, true);
                writer.append(toFile);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            toFile = "";
            UsersID.clear();

            // The cursor for the next page is read from the database after the fetch, not taken
            // from the value getUsersByRelationships returns.
            MaxID = db.getJobMaxID();
            if (MaxID.equals("")) run = false;
            else Util.sleep(2000);
        }


        Util.addLog(a.getResources().getString(R.string.ExportFinish) + "\n" + Folder.toString() + "\\" + File, user);

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Indicator = new ProgressDialog(a);
        Indicator.setMessage(a.getResources().getString(R.string.GetListAcc));
        Indicator.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        Indicator.setMax(MaxIndicator);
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
