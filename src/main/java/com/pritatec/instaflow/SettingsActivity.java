/*
 * Edits the current account's prefs. Every child already in the settings layout is treated as a
 * SwitchPreference keyed by its tag: it is set from the stored pref and writes "1" or "0" on each
 * change. Each NUMBERS entry then adds a row with a label and an EditText tagged with the pref
 * key; onPause finds these fields by tag and saves them. The menu opens the stop-word screen,
 * closing this one first, or the unfollow white list.
 */
package com.pritatec.instaflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrazo.seekbarpreference.SwitchControll;
import com.melrazo.seekbarpreference.SwitchPreference;
import com.pritatec.instaflow.util.MyContextWrapper;

/**
 * The current account's prefs that the jobs read: the on/off ones are the switch rows of
 * activity_settings (tag = pref key), saved on change; the numbers below are added as rows and
 * saved when the screen pauses. The menu opens the stop words and the unfollow white list.
 */
public class SettingsActivity extends AppCompatActivity {

    /** Pref key, label, default. KeyURL holds text. */
    private static final Object[][] NUMBERS = {
            {"time_task_sec", R.string.set_time_task_sec, 30}, {"time_task_unf_sec", R.string.set_time_task_unf_sec, 10},
            {"time_task_like_sec", R.string.set_time_task_like_sec, 30}, {"follow_limit", R.string.set_follow_limit, 1000},
            {"unfollow_limit", R.string.set_unfollow_limit, 1000}, {"like_limit", R.string.set_like_limit, 1000},
            {"limit_timeout", R.string.set_limit_timeout, 24}, {"hour_on", R.string.set_hour_on, 8},
            {"minute_on", R.string.set_minute_on, 0}, {"hour_off", R.string.set_hour_off, 20},
            {"minute_off", R.string.set_minute_off, 0}, {"folow_like_count", R.string.set_folow_like_count, 1},
            {"like_limit_user", R.string.set_like_limit_user, 0}, {"public_hour", R.string.set_public_hour, 0},
            {"FeedTimeLineReadCount", R.string.set_FeedTimeLineReadCount, 100}, {"MinFollow", R.string.set_MinFollow, 0},
            {"MaxFollow", R.string.set_MaxFollow, 0}, {"MaxFollowings", R.string.set_MaxFollowings, 0},
            {"MediaCount", R.string.set_MediaCount, 0}, {"media_day_left", R.string.set_media_day_left, 1000},
            {"Url_list", R.string.set_Url_list, 3}, {"KeyURL", R.string.set_KeyURL, null},
            {"Busines_list", R.string.set_Busines_list, 3}, {"active_type_list", R.string.set_active_type_list, 3},
            {"active_users_pub", R.string.set_active_users_pub, 15}, {"active_users_like", R.string.set_active_users_like, 1},
            {"FilterLimit", R.string.set_FilterLimit, 10}, {"unfollow_left_day", R.string.set_unfollow_left_day, 0},
            {"unfollow_left_public_day", R.string.set_unfollow_left_public_day, 0},
            {"unfollow_size_followings", R.string.set_unfollow_size_followings, 0},
            {"unfollow_size_follow", R.string.set_unfollow_size_follow, 0},
            {"unfollow_auto_limit", R.string.set_unfollow_auto_limit, 7500},
            {"unfollow_auto_count", R.string.set_unfollow_auto_count, 100}};

    /**
     * Holds the switch rows from the layout followed by the added number rows.
     */
    private LinearLayout rows;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Util.getLang(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar abar = getSupportActionBar();
        if (abar != null) abar.setTitle(R.string.main_settings);
        rows = findViewById(R.id.settings);

        // This loop must run before the number rows are added, because it casts every child of the
        // container to SwitchPreference.
        for (int i = 0; i < rows.getChildCount(); i++) {
            final SwitchPreference row = (SwitchPreference) rows.getChildAt(i);
            final String key = (String) row.getTag();
            // The stored pref wins; a missing or non-numeric value, or no account, falls back to
            // the check state set in the layout.
            row.setChecked(Util.getPrefs(Util.user, key, row.isChecked() ? 1 : 0) == 1);
            row.getControll().EventHandler(new SwitchControll.Event() {
                @Override
                public int OnClick(boolean isChecked) {
                    // Stored as "1" or "0", the text form that Util.getPrefs parses back to an
                    // int.
                    Util.setPrefs(Util.user, key, isChecked ? "1" : "0");
                    return 0;
                }
            });
        }
        for (Object[] n : NUMBERS) {
            LinearLayout row = new LinearLayout(this);
            TextView label = new TextView(this);
            label.setText((Integer) n[1]);
            // The label takes two thirds of the row width and the field one third.
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
            EditText value = new EditText(this);
            value.setTag(n[0]);
            // KeyURL, whose default is null, is edited as free text; a missing value shows as
            // empty.
            if (n[2] == null) value.setText(Util.getPrefs(Util.user, (String) n[0]));
            else {
                value.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Example: with no stored time_task_sec the field shows 30; stored text that is
                // not a number also shows the default.
                value.setText(String.valueOf(Util.getPrefs(Util.user, (String) n[0], (Integer) n[2])));
            }
            row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            rows.addView(row);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Object[] n : NUMBERS) {
            String v = ((EditText) rows.findViewWithTag(n[0])).getText().toString().trim();
            // An empty numeric field is not saved, so the stored value stays; KeyURL is saved even
            // when empty, which clears it.
            if (n[2] == null || !v.isEmpty()) Util.setPrefs(Util.user, (String) n[0], v);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.WordBan);
        menu.add(0, 2, 1, R.string.WhiteList);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 1 and 2 are the two items added in onCreateOptionsMenu.
        if (item.getItemId() == 1) {
            // WordKeyActivity returns by starting a new SettingsActivity.
            finish();
            startActivity(new Intent(this, WordKeyActivity.class));
        } else if (item.getItemId() == 2) {
            startActivity(new Intent(this, unfollow_white_list.class));
        } else return super.onOptionsItemSelected(item);
        return true;
    }
}
