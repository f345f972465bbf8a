/*
 * Shows one day at a time of the current user's follow statistics, as a three-column table of
 * time, account and task, with the row count in txtTotal. selectedDate starts at today and is
 * moved by prevDayStatistic and nextDayStatistic. Each of these clears the adapter and reloads
 * that day's rows from DB.getStatisticFollowed using a "yyyy-MM-dd" key, and nextDayStatistic
 * stops at curentDate. On start, a background thread runs DB.UpdateConv and then reloads the shown
 * day on the UI thread. Tapping a row opens that account's profile in the Instagram app, or in a
 * browser when the app is missing.
 */
package com.pritatec.instaflow.statistic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;
import com.pritatec.instaflow.history.Task;
import com.pritatec.instaflow.util.MyContextWrapper;

import de.codecrafters.tableview.TableDataAdapter;
import de.codecrafters.tableview.TableView;
import de.codecrafters.tableview.listeners.TableDataClickListener;
import de.codecrafters.tableview.model.TableColumnWeightModel;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StatBalanceActivity extends AppCompatActivity {

    private TableView tableView;
    private TextView txtAccount, txtTotal, txtSelectedDate;
    private BalanceTableDataAdapter tableDataAdapter;

    /**
     * Kept for the row click listener, which starts activities from inside an anonymous class.
     */
    private Context activityContext;

    private Calendar curentDate;
    private Calendar selectedDate;

    private DB currentUserDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_stat_balance);

        activityContext = this;

        // The user must be in place before getDb and getLogin are called below, so reInitUser runs
        // only when it is null.
        if (Util.user == null) {
            Util.reInitUser();
        }

        currentUserDB = Util.user.getDb();

        curentDate = Calendar.getInstance();
        selectedDate = Calendar.getInstance();

        // Rows are fetched for today using the "yyyy-MM-dd" key. As getCellView reads them, index
        // 0 of a row is a "yyyy-MM-dd HH:mm" time, index 1 an account name, and indexes 2 to 5 the
        // task's type, subtype, user id and follow name.
        List<List<String>> statisticFollowed = currentUserDB.getStatisticFollowed(getFormattedDate(selectedDate));

        setActivityWidth();

        txtAccount = (TextView) findViewById(R.id.txtAccount);
        txtAccount.setText(Util.user.getLogin());

        txtTotal = (TextView) findViewById(R.id.txtTotal);

        txtSelectedDate = (TextView) findViewById(R.id.txtSelectedDate);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", getCurrentLocale());
        String formattedDate = dateFormat.format(selectedDate.getTime());
        txtSelectedDate.setText(formattedDate);

        tableView = (TableView) findViewById(R.id.tableView);

        SimpleTableHeaderAdapter tableHeaderAdapter = new SimpleTableHeaderAdapter(this, R.string.BalanceDate, R.string.BalanceAccount, R.string.Task);
        tableHeaderAdapter.setTextColor(ContextCompat.getColor(this, R.color.white));
        tableHeaderAdapter.setTextSize(15);
        tableView.setHeaderBackgroundColor(getResources().getColor(R.color.colorPrimary));
        tableView.setHeaderAdapter(tableHeaderAdapter);
        // Weights 3, 3 and 4 out of 10 give the time and account columns 30% of the width each and
        // the task column 40%.
        TableColumnWeightModel columnModel = new TableColumnWeightModel(3);
        columnModel.setColumnWeight(0, 3);
        columnModel.setColumnWeight(1, 3);
        columnModel.setColumnWeight(2, 4);

        tableView.setColumnModel(columnModel);

        // Sets the initial count; later reloads update it through the overridden addAll.
        txtTotal.setText(String.valueOf(statisticFollowed.size()));

        tableDataAdapter = new BalanceTableDataAdapter(this, statisticFollowed);
        tableView.setDataAdapter(tableDataAdapter);

        // The follows that became followers are checked against the account's followers off the
        // UI thread (DB.UpdateConv); the shown day is then reloaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                currentUserDB.UpdateConv(Util.user);
                // The adapter and views may only be touched on the UI thread, so the reload is
                // posted back there. selectedDate is read at that moment, so the reload follows
                // any day the user has moved to in the meantime.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tableDataAdapter.clear();
                        tableDataAdapter.addAll(currentUserDB.getStatisticFollowed(getFormattedDate(selectedDate)));
                    }
                });
            }
        }).start();

        tableView.addDataClickListener(new TableDataClickListener<List<String>>() {
            @Override
            public void onDataClicked(int rowIndex, List<String> task) {
                // Index 1 of a row is the account name that forms the profile link.
                String favoriteName = (String) task.get(1);
                Context currentContext = activityContext;
                String url = "https://www.instagram.com/_u/" + favoriteName;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // Pinning the package makes startActivity throw ActivityNotFoundException when
                    // the Instagram app is not installed, which sends control to the browser
                    // fallback below.
                    intent.setPackage("com.instagram.android");
                    if (currentContext != null && currentContext.getApplicationContext() != null) {
                        // Starting an activity from the application context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        currentContext.getApplicationContext().startActivity(intent);
                    }
                } catch (ActivityNotFoundException ex) {
                    boolean isContain = url.contains("https://www.instagram.com/_u/");
                    if (isContain) {
                        // Strips the "_u/" prefix and any slashes, turning ".../_u/name" into
                        // ".../name" for the browser.
                        url = url.replace("https://www.instagram.com/_u/", "").replace("/", "");
                        currentContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.instagram.com/" + url)));
                    } else {
                        try {
                            currentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception es) {
                            es.printStackTrace();
                        }
                    }
                }

            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this screen are resolved in the language returned by Util.getLang instead
        // of the system language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Util.getLang(newBase)));
    }

    private void setActivityWidth() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        // Unlike dpHeight, the width stays in pixels, the unit params.width takes, so the window
        // is made as wide as the screen.
        float dpWidth = displayMetrics.widthPixels;

        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = (int) (dpWidth);

        this.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
    }

    public void prevDayStatistic(View view) {

        // Calendar.add rolls over month and year, so stepping back from the first of a month lands
        // on the last day of the previous month.
        selectedDate.add(Calendar.DATE, -1);

        tableDataAdapter.clear();
        String format = getFormattedDate(selectedDate);

        // The label uses "dd.MM.yyyy", while the database key stays "yyyy-MM-dd".
        txtSelectedDate.setText(new SimpleDateFormat("dd.MM.yyyy").format(selectedDate.getTime()));
        tableDataAdapter.addAll(currentUserDB.getStatisticFollowed(format));
    }

    public void nextDayStatistic(View view) {

        selectedDate.add(Calendar.DATE, 1);

        // Example: if today is day 60 of the year and the step lands on day 61, the date is moved
        // back to day 60 and the table is left as it is. A later year counts as past today
        // whatever its day.
        int selectedYear = selectedDate.get(Calendar.YEAR);
        int currentYear = curentDate.get(Calendar.YEAR);
        // don't move past today's date
        if (selectedYear > currentYear || (selectedYear == currentYear && selectedDate.get(Calendar.DAY_OF_YEAR) > curentDate.get(Calendar.DAY_OF_YEAR))) {

            selectedDate.add(Calendar.DATE, -1);

        } else {

            tableDataAdapter.clear();
            String format = getFormattedDate(selectedDate);

            txtSelectedDate.setText(new SimpleDateFormat("dd.MM.yyyy").format(selectedDate.getTime()));
            tableDataAdapter.addAll(currentUserDB.getStatisticFollowed(format));
        }

    }

    /**
     * Builds the day key that getStatisticFollowed uses. The time of day is dropped, so any
     * Calendar within the same day gives the same key.
     */
    private String getFormattedDate(Calendar callTime) {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        return df.format(callTime.getTime());
    }

    public Locale getCurrentLocale() {
        Locale resultLocal = null;

        // From API 24 the configuration holds a locale list whose first entry is the primary
        // locale; older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resultLocal = getResources().getConfiguration().getLocales().get(0);
        } else {
            resultLocal = getResources().getConfiguration().locale;
        }
        return resultLocal;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private class BalanceTableDataAdapter extends TableDataAdapter<List<String>> {
        private Instagram instagram = new Instagram(Util.user);

        public BalanceTableDataAdapter(final Context context, final List<List<String>> data) {
            super(context, data);
        }

        @Override
        public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
            // Column 0 reads index 0, column 1 reads index 1, and column 2 combines indexes 2 to
            // 5; any other column index yields a null view.
            final List<String> rowData = (List) getRowData(rowIndex);
            View renderedView = null;
            switch (columnIndex) {
                case 0:

                    TextView txtDate = new TextView(parentView.getContext());
                    txtDate.setPadding(20, 35, 0, 35);
                    String dateTxt = null;

                    Calendar calanged = Calendar.getInstance(TimeZone.getDefault());

                    Locale myLocale = getCurrentLocale();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", myLocale);

                    try {
                        // The time is parsed and formatted again with the same pattern in the
                        // default time zone. When parsing fails, the raw string is shown instead.
                        calanged.setTime(sdf.parse(rowData.get(columnIndex)));

                        sdf.setTimeZone(TimeZone.getDefault());

                        dateTxt = sdf.format(calanged.getTime());
                    } catch (ParseException e) {
                        dateTxt = rowData.get(columnIndex);
                        e.printStackTrace();
                    }

                    txtDate.setText(dateTxt);
                    renderedView = txtDate;
                    break;

                case 1:
                    TextView txtAccount = new TextView(parentView.getContext());
                    txtAccount.setPadding(20, 35, 0, 35);

                    SpannableString content = new SpannableString(rowData.get(columnIndex));
                    // The whole name is underlined and given the accent colour to mark it as the
                    // link that tapping the row opens.
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

                    txtAccount.setText(content);
                    txtAccount.setTextColor(getResources().getColor(R.color.colorAccent));

                    renderedView = txtAccount;
                    break;

                case 2:
                    TextView txtTask = new TextView(parentView.getContext());
                    txtTask.setPadding(20, 35, 0, 35);
                    Task taskZ = new Task();
                    taskZ.setType(rowData.get(2)).setJobSubType(rowData.get(3)).setUserId(rowData.get(4))
                            .setFollowName(rowData.get(5));
                    // Task turns the stored type and subtype into display text. The shown string
                    // is the translated type, the subtype and the follow name, joined by single
                    // spaces.
                    String translateString = taskZ.getTranslateType() +" "+ taskZ.getTranslateSubType()+" "+ taskZ.getFollowName();
                    txtTask.setText(translateString);
                    renderedView = txtTask;
                    break;

                default:
                    break;
            }
            return renderedView;
        }


        @Override
        public void addAll(@NonNull Collection<? extends List<String>> collection) {
            super.addAll(collection);

            // Every reload clears the adapter first, so the size of the added collection equals
            // the rows shown and becomes the new total.
            txtTotal.setText(String.valueOf(collection.size()));
        }
    }
}
