/*
 * Checks the server for a newer app version and offers to install it. doInBackground posts the
 * device id and installed version code to the update endpoint and, on success, saves the returned
 * version and download URL as preferences. onPostExecute reads the saved version rather than the
 * response, so a failed request falls back to the last value saved. It compares that value with
 * the installed version code and, if it is newer, offers to open UpdateActivity.
 */
package com.pritatec.instaflow.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pritatec.instaflow.JSONParser;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.UpdateActivity;
import com.pritatec.instaflow.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class getUpdate extends AsyncTask<String, String, String> {
    private ProgressDialog pDialog2;
    /**
     * flag 0 shows a "no update" dialog when nothing newer exists; any other value keeps that case
     * silent.
     */
    private int flag = 0;
    private Activity activity;

    public getUpdate(Activity activity, int flag) {
        this.activity = activity;
        this.flag = flag;
    }

    /**
     * Before starting background thread
     * Show Progress Bar Dialog
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog2 = new ProgressDialog(activity);
        pDialog2.setMessage(activity.getResources().getString(R.string.GetListAcc));
        pDialog2.setIndeterminate(false);
        pDialog2.setCancelable(false);
        pDialog2.show();
    }


    @Override
    protected String doInBackground(String... args) {


        String _DeviceID = Util.getDeviceID();
        int CurVer = Util.getVersionCode();
        // Building Parameters
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("DeviceID", _DeviceID));

        params.add(new BasicNameValuePair("VERSION", String.valueOf(CurVer)));
        JSONParser jsonParser = new JSONParser();
        // getting JSON Object
        String url_serv = Util.getWrapContext().getString(R.string.url_serv);
        // A null result is treated as a failed request, and nothing is saved.
        JSONObject json = jsonParser.makeHttpRequest(url_serv + "/api/update.php",
                "POST", params);
        if (json == null) {
            return null;
        }
        // json success tag
        int success;
        try {
            // getInt and getString throw JSONException when a key is missing; that is logged and
            // the saved preferences stay as they were.
            success = json.getInt("success");
            String message = json.getString("message");
            // VERSION and URL_UPDATE are saved only when success is 1.
            if (success == 1) {
                String VerServ = json.getString("VERSION");
                String UrlUpd = json.getString("URL_UPDATE");
                Util.dbs.setPrefs("VerServer", VerServ);
                Util.dbs.setPrefs("UrlUpd", UrlUpd);
            }


        } catch (JSONException e) {
            Log.d("MyLog", "err json parser");
            e.printStackTrace();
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

        String v = Util.dbs.getPrefs("VerServer");
        Log.d("MyLog", "String version " + v);
        int VerServ = 0;
        // An empty saved value leaves 0, which is not newer than any installed code; a saved "42"
        // with installed code 40 shows the dialog. A non-numeric value makes Integer.valueOf
        // throw.
        if (v.compareTo("") != 0) VerServ = Integer.valueOf(v);
        int curVer = Util.getVersionCode();
        // The comparison is strict, so an equal version counts as up to date.
        if (VerServ > curVer) {
            new MaterialDialog.Builder(activity)
                    .title(activity.getResources().getString(R.string.NewVersion) + VerServ)
                    .content(activity.getResources().getString(R.string.InstallUpdate))
                    .positiveText(activity.getResources().getString(R.string.Yes))
                    .negativeText(activity.getResources().getString(R.string.Cancel))
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // onAny fires for every button, so the enum constant's name is
                            // compared to let only the positive button open the update screen.
                            if (which.name().compareTo("POSITIVE") == 0) {
                                Intent intent = new Intent(activity, UpdateActivity.class);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
                            }
                        }
                    }).show();

        } else {
            // Reached when the server version is not newer, including when no version was ever
            // saved.
            if (flag == 0) {
                new MaterialDialog.Builder(activity)
                        .title(activity.getResources().getString(R.string.notUpdate))
                        .content(activity.getResources().getString(R.string.notUpdate2))
                        .positiveText(activity.getResources().getString(R.string.Ok))
                        .show();
            }
        }
    }
}
