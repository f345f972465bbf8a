/*
 * Runs a VK user search on a background thread using the Bundle passed to execute. onPostExecute
 * then logs how many accounts were found and hands the map and group id to ParceVKAufitory for
 * queuing. The context given to the constructor must be an Activity, because it is cast to one
 * when the next task is created.
 */
package com.pritatec.instaflow.AsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;
import com.pritatec.instaflow.vk.VKParseTool;

import java.util.Map;

public class SearchUsersTask extends AsyncTask<Bundle, Void, Map<String, String>>
{
    private ProgressDialog Indicator;
    private Context context;
    private String groupId;

    public SearchUsersTask(Context ctx, String groupId)
    {
        this.context = ctx;
        this.groupId = groupId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Indicator = new ProgressDialog(context);
        Indicator.setMessage(context.getResources().getString(R.string.ParceVK));
        Indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        Indicator.setCancelable(false);
        Indicator.show();
    }

    @Override
    protected Map<String, String> doInBackground(Bundle... bundles)
    {
        // Only the first Bundle is used, so execute must receive at least one.
        return VKParseTool.Users.searchUsers(bundles[0]);
    }

    @Override
    protected void onProgressUpdate(Void... values)
    {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Map<String, String> users)
    {
        Indicator.dismiss();
        // The log and the next task both use the global Util.user, not an account passed to this
        // task.
        Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.FoundAccount).toString(), String.valueOf(users.size())), Util.user);
        ParceVKAufitory PVK = new ParceVKAufitory((Activity) context, Util.user, users, groupId);
        PVK.execute();
    }
}
