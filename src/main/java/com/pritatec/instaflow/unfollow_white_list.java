/*
 * Edits an unfollow white list kept as a preference under "UnfollowWhiteList" for Util.user. The
 * list is loaded in onCreate and written back unchanged in onDestroy. Lines from a chosen .txt
 * file can be appended once read access to external storage is granted, either directly or through
 * the permission callback. Leaving by home, the save item or back only finishes this activity,
 * which returns to whatever started it.
 */
package com.pritatec.instaflow;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class unfollow_white_list extends AppCompatActivity implements FileChooserDialog.FileCallback  {

    /**
     * Request code that ties the storage permission request to onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 101;

        /**
         * Set in onCreate and used by onFileSelection to append file text.
         */
        EditText WordKey;


        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_unfollow_white_list);

            // The action bar can be null for some themes, so it is checked before enabling the
            // home button and setting the title.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setTitle(getResources().getString(R.string.WhiteList));
            }

            WordKey= (EditText) findViewById(R.id.editText4);

            String k=Util.getPrefs(Util.user,"UnfollowWhiteList");
            WordKey.setText(k);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, open the file chooser
                    new FileChooserDialog.Builder(this)
                            .initialPath("/sdcard/Download")  // changes initial path, defaults to external storage directory
                            .extensionsFilter(".txt") // Optional extension filter, will override mimeType()
                            .tag("optional-identifier")
                            .show();

                }
                return;
            }
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            super.onCreateOptionsMenu(menu);

            // Both items use order 0. Ids 1 and 2 select save and load in onOptionsItemSelected.
            menu.add(0, 1, 0, getResources().getString(R.string.SaveAndClose));
        menu.add(0, 2, 0, getResources().getString(R.string.LoadFromFile));
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            boolean flag = false;
            if (item.getItemId() == android.R.id.home) {

               // Finishing is enough to save, because onDestroy writes the text to the
               // preferences.
               finish();

                flag=true;
            } else if (item.getItemId() == 1) {
                // Behaves like home, except that the return value comes from the superclass.
                finish();

                flag=super.onOptionsItemSelected(item);
            } else if (item.getItemId() == 2) {

                // Without the permission, the chooser opens only from onRequestPermissionsResult
                // after a grant.
                int permissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // the result arrives in onRequestPermissionsResult
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_STORAGE);

                } else {


                    new FileChooserDialog.Builder(this)
                            .initialPath("/sdcard/Download")  // changes initial path, defaults to external storage directory
                            .extensionsFilter(".txt") // Optional extension filter, will override mimeType()
                            .tag("optional-identifier")
                            .show();
                }

                flag=super.onOptionsItemSelected(item);

            }


            else {
                flag=super.onOptionsItemSelected(item);
            }
            return flag;
        }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        //reading text from file
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String str;

            int co = 0;
            String result ="";

            // Every line gets a trailing newline, so a two-line file holding "x" and "y" adds
            // "x\ny\n" and logs a count of 2.
            while ((str = br.readLine()) != null) {
                co = co+1;
                result = result + str + "\n";


            }


            Util.addLog(String.format(getResources().getString(R.string.ReadFileCount).toString(), String.valueOf(co)),Util.user);
            WordKey.setText(WordKey.getText().toString()+result);


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Default back handling in the superclass already finishes the activity.
        super.onBackPressed();

        finish();
    }

        @Override
        protected void onDestroy() {
            super.onDestroy();

            // The text is stored exactly as typed, with no quote doubling.
            EditText WordKey= (EditText) findViewById(R.id.editText4);
            String s=WordKey.getText().toString();
            Util.setPrefs(Util.user,"UnfollowWhiteList",s);


        }

}
