/*
 * Lets the user edit a keyword list that is kept as a preference under "KeyWord" for Util.user.
 * The list is loaded when the screen opens and saved when the activity is destroyed. A menu entry
 * can append the lines of a chosen .txt file. It first ensures read access to external storage,
 * and both the direct path and the permission callback open the same file chooser, whose selection
 * lands in onFileSelection. Leaving through the up arrow, the save item or back closes the screen
 * and starts SettingsActivity.
 */
package com.pritatec.instaflow;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.pritatec.instaflow.util.MyContextWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;

public class WordKeyActivity extends AppCompatActivity  implements FileChooserDialog.FileCallback {


    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private String forceUtf8Coding(String input) {
        return new String(input.getBytes(UTF_8), UTF_8);
    }




    /**
     * Request code that onRequestPermissionsResult matches to recognise this storage request.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 101;
    /**
     * The keyword editor, shared by onFileSelection, which appends to it, and onDestroy, which
     * saves it.
     */
    EditText WordKey;


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only a grant of the first requested permission opens the chooser. A denial or an
            // empty result does nothing, and the user must pick the menu item again.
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

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_key);

        WordKey= (EditText) findViewById(R.id.editText4);

        final ActionBar abar = getSupportActionBar();

        if (abar!=null) {
            abar.setDisplayHomeAsUpEnabled(true);
            abar.setHomeButtonEnabled(true);
            abar.setTitle(getResources().getString(R.string.WordBan));
        }



        // This local lookup returns the same view as the field assigned above, and the stored text
        // is shown exactly as loaded.
        EditText WordKey= (EditText) findViewById(R.id.editText4);

        String k=Util.getPrefs(Util.user,"KeyWord");
        WordKey.setText(k);

    }

    @Override
    protected void attachBaseContext(Context newBase) {

        super.attachBaseContext(MyContextWrapper.wrap(newBase, Util.getLang(newBase)));

    }


    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        //reading text from file
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String str;

            int co = 0;
            String result ="";

            // Each line gets a trailing newline. A file holding "a" and "b" on two lines gives co
            // 2 and appends "a\nb\n", while an empty file gives co 0 and appends nothing.
            while ((str = br.readLine()) != null) {
                co = co+1;
                result = result + str + "\n";


            }


            // The line count is logged through Util.addLog using the ReadFileCount format. The
            // text is then appended after whatever the field already holds.
            Util.addLog(String.format(getResources().getString(R.string.ReadFileCount).toString(), String.valueOf(co)),Util.user);
            WordKey.setText(WordKey.getText().toString()+result);


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Ids 1 and 2 are the values tested in onOptionsItemSelected. Order 0 places the load item
        // ahead of the save item.
        menu.add(0, 1, 1, getResources().getString(R.string.SaveAndClose));
        menu.add(0, 2, 0, getResources().getString(R.string.LoadFromFile));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean flag = false;
        if (item.getItemId() == android.R.id.home) {

            finish();
            Intent intent = new Intent(WordKeyActivity.this, SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_out_right);



            flag=true;
        } else if (item.getItemId() == 1) {
            // Saving needs no step here, because finishing leads to onDestroy, which writes the
            // field to the preferences.
            finish();
            Intent intent = new Intent(WordKeyActivity.this, SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_out_right);


            flag=super.onOptionsItemSelected(item);
        } else if (item.getItemId() == 2) {

            // Without the permission, the chooser waits for onRequestPermissionsResult; with it,
            // the chooser opens at once.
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
    public void onBackPressed() {

        // Default back handling already finishes the activity. The next lines additionally open
        // SettingsActivity with the slide-from-left transition.
        super.onBackPressed();

        finish();
        Intent intent = new Intent(WordKeyActivity.this, SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        WordKey= (EditText) findViewById(R.id.editText4);
        // Each single quote is doubled before saving, so it's is stored as it''s.
        String s=WordKey.getText().toString().replaceAll("'","''");
        Util.setPrefs(Util.user,"KeyWord",s);


    }


}
