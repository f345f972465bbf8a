/*
 * Lists saved tasks from every account in Util.users, filtered by the account picked in the
 * spinner. Selecting a spinner row or resuming the screen rebuilds the list through getTaskList
 * and pushes it into ListTasksAdapter. Tapping a task opens DialogTaskActivity with request code
 * 1. A task returned from there to be started is passed on to this activity's own caller, and the
 * screen closes. The spinner starts on the current user's account when that account is found.
 */
package com.pritatec.instaflow.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.MainActivity;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;
import com.pritatec.instaflow.util.MyContextWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskHistoryActivity extends AppCompatActivity {
    DB currentUserDB;
    ListTasksAdapter listTasksAdapter;
    SpinnerAccountAdapter spinnerAdapter;
    ListView listViewTask;
    Spinner spinnerAcc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_history);
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.HistoryTitle);
        }

        currentUserDB = Util.user.getDb();

        listViewTask = findViewById(R.id.listTask);
        spinnerAcc = findViewById(R.id.spinnerAcc);

        // The spinner models follow Util.users order, which getCurrentAccountIdx relies on when it
        // searches the same list.
        List<com.melrazo.seekbarpreference.Spinner.Model> spinnerList = getAccounts();
        spinnerAdapter = new SpinnerAccountAdapter(this, spinnerList);
        spinnerAcc.setAdapter(spinnerAdapter);
        spinnerAcc.setOnItemSelectedListener(itemSelectedListener);

        // The adapter starts empty; its rows come from the spinner listener and from onResume.
        List<Task> listTask = new ArrayList<>();
        listTasksAdapter = new ListTasksAdapter(this, listTask);
        listViewTask.setAdapter(listTasksAdapter);
        listViewTask.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent in = new Intent(TaskHistoryActivity.this, DialogTaskActivity.class);
                // The Serializable cast is needed because getItem returns Object, and putExtra
                // picks its overload from the static type.
                in.putExtra("task", (Serializable) listTasksAdapter.getItem(i));
                startActivityForResult(in, 1);
            }
        });

        int idx = getCurrentAccountIdx(spinnerList);
        if(idx != -1){
            // position 0 of the spinner is "all accounts"
            spinnerAcc.setSelection(idx + 1);
        }

        currentUserDB.updateHistoryConv();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Util.getLang(newBase)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The Up button closes this screen and explicitly starts MainActivity.
        if(item.getItemId() == android.R.id.home) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(
                AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
            // Position 0 gives an empty name, which is turned into null so that getTaskList
            // collects tasks from every account.
            String accountLogin = spinnerAdapter.getAccName(selectedItemPosition);
            if(selectedItemPosition == 0){
                accountLogin = null;
            }
            listTasksAdapter.setObjects(getTaskList(accountLogin));
        }
        // With no selection, the list falls back to the tasks of every account.
        public void onNothingSelected(AdapterView<?> parent) {
            listTasksAdapter.setObjects(getTaskList(null));
        }
    };

    // a null login collects the tasks of all accounts
    private List<Task> getTaskList(String accountLogin){
        // For one login, the result is that user's saved-task list as the DB returns it, replacing
        // the accumulator; a login that matches no account gives an empty list. ListTasksAdapter
        // only reads this list when it copies the items.
        List<Task> listTask = new ArrayList<>();
        boolean isAll = accountLogin == null;

        for (Users user:Util.users) {
            if(isAll) {
                listTask.addAll(user.getDb().getSavedTasks());
            }
            else if(user.getLogin().equals(accountLogin)){
                listTask = user.getDb().getSavedTasks();
            }
        }
        return listTask;
    }

    private List<com.melrazo.seekbarpreference.Spinner.Model> getAccounts(){
        List<com.melrazo.seekbarpreference.Spinner.Model> accointsList = new ArrayList<>();
        for (Users user:Util.users) {
            accointsList.add(new com.melrazo.seekbarpreference.Spinner.Model(user.getLogin(), user.getUri()));
        }
        return accointsList;
    }

    /**
     * Returns the index of the first model whose name equals the current user's login, or -1 when
     * the current user is not among the accounts.
     */
    private int getCurrentAccountIdx(List<com.melrazo.seekbarpreference.Spinner.Model> accointsList){
        for (int i=0; i<accointsList.size(); i++) {
            if(accointsList.get(i).Name.equals(Util.user.getLogin()))
                return i;
        }
        return -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(listViewTask != null)
        {
            // Reloading here picks up deletions made in DialogTaskActivity, which closes back to
            // this screen.
            int selectedItemPosition = spinnerAcc.getSelectedItemPosition();
            // getSelectedItemPosition is -1 when the spinner has no selection, and the reload is
            // skipped in that case.
            if(selectedItemPosition >= 0) {
                String login = spinnerAdapter.getAccName(selectedItemPosition);
                if (selectedItemPosition == 0) {
                    login = null;
                }
                listTasksAdapter.setObjects(getTaskList(login));
            }
        }
    }

    private void startTask(Task task){
        DB db = Util.user.getDb();
        Users user = Util.user;

        if(db.getJobActivity() == 1){
            db.saveCurrentTask();
            Util.DeleteJob(user);
        }

        Util.startTask(this, task);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the launch in the item click listener; only a RESULT_OK from the
        // Start button carries a task.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                Task intentTask = (Task) data.getSerializableExtra("start_task");
                Intent intent = new Intent();
                // The task is re-wrapped under the same "start_task" key, so the caller of this
                // screen reads it the same way this screen did.
                intent.putExtra("start_task", intentTask);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
