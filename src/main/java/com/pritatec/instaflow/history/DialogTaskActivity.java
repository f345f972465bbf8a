/*
 * Shows the details of one Task passed in the "task" extra and lets the user start or delete it.
 * onCreate fills the views, picks a target link and link type from the job subtype, and makes the
 * target tappable when a link exists. Start hands the task back to the caller as a RESULT_OK
 * result under "start_task". Delete removes the matching row from the owner account's DB and
 * closes. Account lookups scan the shared Util.users list by user id.
 */
package com.pritatec.instaflow.history;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.Instagramm.LinkType;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;
import com.pritatec.instaflow.util.MyContextWrapper;

public class DialogTaskActivity extends AppCompatActivity {
    TextView txtType;
    TextView txtSubType;
    TextView txtTarget;
    TextView txtDate;
    TextView txtOwner;
    TextView txtConvers;
    TextView txtDone;
    TextView txtFrom;
    TextView txtActive;
    CheckBox checkBoxActiveAud;
    Button btnStart;
    Button btnDelete;

    LinkType linkType;
    String link;
    String targetText;

    private Task task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_task);

        // Only in portrait is the window widened; in landscape the layout keeps its own width.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setActivityWidth();
        }

        txtType = findViewById(R.id.txtJobType);
        txtSubType = findViewById(R.id.txtJobSubType);
        txtTarget = findViewById(R.id.txtTarget);
        txtDate = findViewById(R.id.txtDate);
        txtOwner = findViewById(R.id.txtAccount);
        txtActive = findViewById(R.id.txtActive);
        txtConvers = findViewById(R.id.txtConvers);
        txtDone = findViewById(R.id.txtDone);
        txtFrom = findViewById(R.id.txtFrom);
        btnDelete = findViewById(R.id.btnDelete);
        btnStart = findViewById(R.id.btnStart);
        checkBoxActiveAud = findViewById(R.id.checkBoxActive);

        // The activity needs the "task" extra; without it task is null and the setText calls below
        // throw.
        task = (Task) getIntent().getSerializableExtra("task");

        DateTimeFormatter dtf = new DateTimeFormatter(this, "yyyy-MM-dd");

        txtType.setText(task.getTranslateType());
        txtSubType.setText(task.getTranslateSubType());
        txtOwner.setText(getAccountName(task.getOwnerUserId()));
        txtDate.setText(dtf.getFormattedDate(task.getDate()));
        checkBoxActiveAud.setChecked(task.isActiveAuditory());
        // toString is required here: passing the Integer directly would unbox to setText(int),
        // which treats the number as a string resource id.
        txtConvers.setText(task.getConvers().toString() + "%");
        txtDone.setText(task.getCountJobTotal().toString());
        txtFrom.setText(task.getCountJob().toString());

        linkType = LinkType.ACCOUNT;
        // For UNFOLLOW tasks the active-audience checkbox and its label are hidden; INVISIBLE
        // keeps their space in the layout.
        if(task.getType().equals("UNFOLLOW")){
            checkBoxActiveAud.setVisibility(View.INVISIBLE);
            txtActive.setVisibility(View.INVISIBLE);
        }

        // Picks what the target opens: LIKEPUB uses the publication link, TAG the follow name, and
        // GEO the user id while showing the follow name as text. Subtypes without a case keep the
        // ACCOUNT type set above and use the follow name.
        switch (task.getJobSubType()){
            case "LIKEPUB":
                setTargetClickable(task.getLink());
                link = task.getLink();
                linkType = LinkType.PUBLICATION;
                break;
            case "TAG":
                link = task.getFollowName();
                linkType = LinkType.TAG;
                break;
            case "GEO":
                link = task.getUserId();
                linkType = LinkType.GEO;
                targetText = task.getFollowName();
                break;
            case "VK":
                link = task.getFollowName();
                linkType = LinkType.VK;
            default:
                link = task.getFollowName();
                break;
        }

        // link is null only for GEO with a null user id, because getLink and the follow name are
        // never null; in that case the target is shown as plain text.
        if(link != null){
            setTargetClickable(targetText == null ? link : targetText);
            txtTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.openInstLink(DialogTaskActivity.this, link, linkType);
                }
            });
        }
        else{
            txtTarget.setText(task.getFollowName());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Util.getLang(newBase)));
    }

    /**
     * Sets the window width to the display width in pixels, which stretches the activity across
     * the screen.
     */
    private void setActivityWidth(){
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float dpWidth  = displayMetrics.widthPixels;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = (int) dpWidth;
        getWindow().setAttributes(params);
    }

    /**
     * Shows the text in the accent colour, underlined over its whole length, to mark the target as
     * tappable.
     */
    private void setTargetClickable(String text){
        txtTarget.setTextColor(getResources().getColor(R.color.colorAccent));
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        txtTarget.setText(spanString);
    }

    /**
     * Returns the task to TaskHistoryActivity, whose onActivityResult checks request code 1 and
     * RESULT_OK before reading it.
     */
    public void startOnClick(View view){
        Intent intent = new Intent();
        intent.putExtra("start_task", task);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Deletes by type, subtype, follow name and the active flag as 1 or 0 in the owner's DB. If no
     * account in Util.users has the owner id, the dialog just closes.
     */
    public void deleteOnClick(View view){
        DB currentDB = getUserDB(task.getOwnerUserId());
        if(currentDB != null) {
            currentDB.deleteTask(task.getType(), task.getJobSubType(), task.getFollowName(), task.isActiveAuditory() ? 1 : 0);
        }
        finish();
    }

    /**
     * Returns the DB of the first account whose id matches, or null when none does.
     */
    private DB getUserDB(String userId){
        for (Users user:Util.users) {
            if(user.getUserID().equals(userId)) {
                return user.getDb();
            }
        }
        return null;
    }

    /**
     * Falls back to an empty string, so the owner label stays blank for unknown ids.
     */
    private String getAccountName(String accountId){
        for (Users user:Util.users) {
            if(user.getUserID().equals(accountId)) {
                return user.getLogin();
            }
        }
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MyLog", "DialogTask RESUME");
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
}
