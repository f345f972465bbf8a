/*
 * Downloads an update package from the URL stored in the "UrlUpd" pref through DownloadManager and
 * shows its progress. When the download finishes, the package is handed to the system installer
 * only if its package name and signing certificates match the installed app; otherwise an error
 * toast is shown and the activity closes. A cancelled download closes the activity, and a failed
 * one only shows a toast.
 */
package com.pritatec.instaflow;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.pritatec.instaflow.util.MyContextWrapper;
import com.ayz4sci.androidfactory.DownloadProgressView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UpdateActivity extends AppCompatActivity {
/**
 * Id returned by enqueue; the success callback uses it to look up the downloaded file.
 */
long downloadID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        final DownloadProgressView downloadProgressView =  findViewById(R.id.downloadProgressView);
        final DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        String URLUpdate;
        // Opened here when not yet set, so getPrefs has a database handle.
        if (Util.dbs == null) {
            Util.dbs = new SystemDB(Util.getWrapContext());
        }

        URLUpdate = Util.dbs.getPrefs("UrlUpd");

        // A missing pref yields "", and DownloadManager.Request rejects any URI whose scheme is
        // not http or https.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URLUpdate));
        //Setting title of request

        request.setTitle("InstaFlow");

        //Setting description of request
        request.setDescription(getResources().getString(R.string.LoadUpdate));
        //Show the notification while downloading and after completion
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Makes sure the public Downloads folder exists; the file itself goes under the
        // app-specific external files directory set below.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (!folder.exists()) {

            folder.mkdirs();
        }

        //Set the local destination for the downloaded file to a path
        //within the application's external files directory
        request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, "instaflow.apk");

        Log.d("MyLog", "dir = " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
        request.allowScanningByMediaScanner();

        downloadID = downloadManager.enqueue(request);

        downloadProgressView.show(downloadID, new DownloadProgressView.DownloadStatusListener() {
            @Override
            public void downloadFailed(int reason) {
            Toast.makeText(UpdateActivity.this, UpdateActivity.this.getResources().getString(R.string.UpdateError), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void downloadSuccessful() {
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();

                query.setFilterById(downloadID);
                Cursor c = downloadManager.query(query);

                // With no matching download row the cursor is closed and the activity stays open.
                if (c.moveToFirst()) {
                    String LocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    c.close();

            Intent intent = new Intent(Intent.ACTION_VIEW);

                    String path = Uri.parse(LocalUri).getPath();

                    // Refuses to install unless package name and signer set match this app, then
                    // closes.
                    if (!isSignedLikeThisApp(path)) {
                        Toast.makeText(UpdateActivity.this, UpdateActivity.this.getResources().getString(R.string.UpdateError), Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);
                    finish();
                } else {
                    c.close();
                }
            }



            @Override
            public void downloadCancelled() {
                finish();
            }

        });

    }

    /**
     * Reads the archive's package name and signatures without installing it. Fails for an
     * unreadable archive, no signatures or a different package name, then compares the archive's
     * signer set with the installed app's.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Set<Signature> archiveSignatures = new HashSet<>(Arrays.asList(archive.signatures));
            Set<Signature> installedSignatures = new HashSet<>(Arrays.asList(installed.signatures));
            // Requires exactly equal sets: an archive with an extra or a missing signer fails, and
            // so does an empty set.
            return !archiveSignatures.isEmpty() && archiveSignatures.equals(installedSignatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language from Util.getLang so this screen's strings use
        // the app's chosen locale.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Util.getLang(newBase)));
    }
}
