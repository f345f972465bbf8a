/*
 * Lets the user save the current account's settings as a named profile, then restore or delete
 * saved profiles from a list. Profiles come from Util.dbs and are shown through
 * ListProfilesAdapter, which is refilled after every save or delete and on each resume. Saving
 * copies the rows of the user's Prefs table except the account-bound keys in ACCOUNT_PREFS.
 * Restoring reads a profile's rows from pref_profile_values and hands them to Util.importPrefs for
 * the current user's database.
 */
package com.pritatec.instaflow.prefProfile;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pritatec.instaflow.DataBase.DbUitils;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrefProfilesActivity extends AppCompatActivity {

    ListView listProfiles;
    ListProfilesAdapter listAdapter;
    /** Prefs that belong to the account (session, proxy, run state), not to its settings. */
    private static final List<String> ACCOUNT_PREFS = Arrays.asList("Cookie", "UseProxy", "proxy_server", "proxy_user",
            "proxy_password", "CurrentTimeJob", "NextTimeFollow", "LastVer", "lastIsPrivate", "lastUserId", "lastUserName", "lastUserVkId");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pref_profiles);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.pref_profile_title);
        }

        listProfiles = (ListView) findViewById(R.id.listProfiles);
        // The adapter keeps this list and later clears and refills it in place, so it has to be a
        // mutable list.
        listAdapter = new ListProfilesAdapter(this, Util.dbs.getPrefsProfiles());
        listProfiles.setAdapter(listAdapter);
        listProfiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final Map<String, String> profileData = listAdapter.getObject(position);

                new MaterialDialog.Builder(PrefProfilesActivity.this)
                        .title(profileData.get("name"))
                        .items(R.array.pref_profile_action_title)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View itemView, int i, CharSequence charSequence) {
                                // Item 0 of the pref_profile_action_title array restores the
                                // profile and closes the screen. Item 1 deletes it and keeps the
                                // screen open with a refreshed list. Any other index does nothing.
                                switch (i) {
                                    case 0:
                                        restorePrefs(profileData);
                                        finish();
                                        break;
                                    case 1:
                                        deleteProfile(profileData);
                                        break;
                                }
                            }
                        })
                        .show();

            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the id that onOptionsItemSelected matches to start saving.
        menu.add(0, 1, 0, R.string.pref_profile_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // The home arrow enabled in onCreate closes the screen, and any other item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else if (item.getItemId() == 1) {
            saveProfile();
            result = true;
        }else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /** Asks a name (OK stays off while it is empty) and saves the current account's settings under it. */
    public void saveProfile() {
        new MaterialDialog.Builder(this).title(R.string.pref_profile_save)
                .input(getString(R.string.pref_profile_name), "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        Map<String, String> prefs = new HashMap<>();
                        // Rows are read from the current user's own Prefs table, whose value
                        // column is the lowercase "value". Keys listed in ACCOUNT_PREFS are
                        // skipped, so a profile never carries cookies, proxy settings or run
                        // state.
                        for (Map<String, String> row : DbUitils.getTable(Util.user.getDb().Db, "Prefs", null))
                            if (!ACCOUNT_PREFS.contains(row.get("Pref"))) prefs.put(row.get("Pref"), row.get("value"));
                        // The list is reloaded from the database afterwards, so the new profile
                        // appears without leaving the screen.
                        Util.dbs.saveUserPrefsProfile(input.toString(), prefs);
                        listAdapter.setObjects(Util.dbs.getPrefsProfiles());
                    }
                }).show();
    }

    /**
     * Deletes by the profile's "name" value, then reloads the list from the database.
     */
    public void deleteProfile(Map<String, String> profileData) {

        String name = profileData.get("name");

        Util.dbs.deletePrefProfile(name);

        listAdapter.setObjects(Util.dbs.getPrefsProfiles());

    }

    public void restorePrefs(Map<String, String> profileData) {

        // With no profile or no logged-in user there is nothing to restore into, so the call
        // returns silently.
        if (profileData==null || Util.user==null) return;

        String name = profileData.get("name");
        // escape single quotes so the name can't break out of the SQL literal
        String safeName = name == null ? null : name.replace("'", "''");

        List<Map<String, String>> tempData = DbUitils.getTable(Util.dbs.Db, "pref_profile_values",
                "name = '" + safeName + "'", null);

        // A null or empty result means the profile has no stored values; then nothing is imported
        // and no toast is shown.
        if (tempData!=null && tempData.size()>0) {

            Map<String, String> prefValues = new HashMap<>();
            for (Map<String, String> prefRow: tempData){
                // Profile rows use a capitalised "Value" column, unlike the Prefs table read in
                // saveProfile. If a Pref key repeats, the last row's value wins.
                prefValues.put(prefRow.get("Pref"), prefRow.get("Value"));
            }

            Util.importPrefs(Util.user.getDb(), prefValues);

            Toast.makeText(this, getResources().getText(R.string.toast_settings_restore), Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs after onCreate, so the list built there is refilled on first show and
        // again each time the screen returns to the front.
        listAdapter.setObjects(Util.dbs.getPrefsProfiles());
    }
}
