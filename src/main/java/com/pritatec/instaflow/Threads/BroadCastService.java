/*
 * Keeps scheduled jobs going for every stored Instagram account in the background. Each start
 * command holds a partial wake lock, reloads accounts added to the database, and walks the shared
 * user list. For each active, unpaused user it creates a TaskManager or re-queues that manager's
 * job. Overdue jobs get staggered short delays, and jobs that are not yet due are re-added with
 * their normal period. When the service is destroyed or its task is removed, each manager's
 * receiver is unregistered and the wake lock is released.
 */
package com.pritatec.instaflow.Threads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.pritatec.instaflow.Classes.ListUsers;
import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.Encrypt;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.MainActivity;
import com.pritatec.instaflow.SystemDB;
import com.pritatec.instaflow.TaskManager;
import com.pritatec.instaflow.Util;

import java.util.Calendar;

public class BroadCastService extends Service {
    private Users user;
    private Context context;
    private PowerManager.WakeLock wl;
    private long timeBeginTask;
    private int numberOfStart;
    /**
     * Bounds the stagger counter: numberOfStart resets to 0 once it exceeds MaxTimeOut + 9, which
     * is 20 with the default 11.
     */
    public static int MaxTimeOut = 11;
    /**
     * After reInit this is the same list object as Util.users, so accounts added here are visible
     * through Util.users too.
     */
    private ListUsers users;
    public Instagram inst;
    public String UserID;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        context = this;
        reInit();
        numberOfStart = 0;
        timeBeginTask = Calendar.getInstance().getTimeInMillis();

    }
    @Override
    public void onDestroy() {
        // Only active (JobActivity 1), unpaused users that have a TaskManager are unregistered.
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is logged and skipped.
        for (Users uzver : users) {
            if (uzver.getDb().getJobActivity() == 1) {
                if (uzver.getDb().getJobPause() == 0) {
                    if (uzver.getTaskManager() != null) {
                        try {
                            unregisterReceiver(uzver.getTaskManager().getReceiver());
                        }catch (IllegalArgumentException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Releases the wake lock in case an onStartCommand pass still holds it.
        _release();
        Log.e("instaflow - ","onDestroy - ");
        super.onDestroy();
    }
    @Override
    public void onTaskRemoved( Intent rootIntent)
    {
        // Same cleanup as onDestroy, for when the app's task is removed from recents.
        for (Users uzver : users) {
            if (uzver.getDb().getJobActivity() == 1) {
                if (uzver.getDb().getJobPause() == 0) {
                    if (uzver.getTaskManager() != null) {
                        try {
                            unregisterReceiver(uzver.getTaskManager().getReceiver());
                        }catch (IllegalArgumentException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        _release();
        Log.e("instaflow - ","onTaskRemoved - ");
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.gc();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the loop below schedules jobs, and it
        // is released at the end of this method.
        wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
        wl.acquire();
        // Picks up accounts added to the database since the last start.
        reInit();

        for (Users uzver : users) {
            if (uzver.getDb().getJobActivity() == 1) {
                if (uzver.getDb().getJobPause() == 0) {
                    Log.e("instaflow - ", "user OnCreate - " + uzver.getLogin() + ", size - " + users.size());
                    // A user without a TaskManager only gets a new one; no add call is made for it
                    // in this pass.
                    if (uzver.getTaskManager() == null) {
                        Log.e("instaflow - ", uzver.getLogin() + " TaskManager() = Null");
                        uzver.setTaskManager(new TaskManager(this, uzver));
                    } else {
                        Log.e("instaflow - ", uzver.getLogin() + " TaskManager() = Ok");
                        // Both checks must hold: the seconds since the CurrentTimeJob pref must
                        // reach the job period, and NextJobsAt must have passed. For example, 130
                        // s elapsed against a period of 120 passes the first check.
                        if ((((System.currentTimeMillis() - Util.getPrefsLong(uzver, "CurrentTimeJob", 0))) / 1000) >= uzver.getTaskManager().getTimeNextJob()
                                && System.currentTimeMillis() > uzver.getTaskManager().getNextJobsAt()) {
                            Log.e("instaflow - ", "Прошло с последнего запуска - " +
                                    String.valueOf((((System.currentTimeMillis() - Util.getPrefsLong(uzver, "CurrentTimeJob", 0))) / 1000)) +
                                    " сек., периодичность - " + uzver.getTaskManager().getTimeNextJob());

                            //Собыиие уже запущено
                            if (uzver.getIsJobStarted() != true) {
                                // Reschedules only if no job is running, with a delay of
                                // numberOfStart + 5. The counter grows by 3 for each overdue user,
                                // so successive overdue users get 5, 8, 11, 14, 17, 20 and 23.
                                // Then 21 exceeds 20 and the counter resets to 0.
                                uzver.getTaskManager().cancel();
                                uzver.getTaskManager().add(numberOfStart + 5);
                                numberOfStart += 3;
                                if (numberOfStart > (MaxTimeOut + 9)) {
                                    numberOfStart = 0;
                                }
                            }
                        } else {
                            // The job is not due yet, so it is re-queued with its normal period
                            // and the stagger counter restarts.
                            uzver.getTaskManager().add(uzver.getTaskManager().getTimeNextJob());
                            numberOfStart = 0;
                        }

                    }

                }
            }
        }
        _release();
        // From API 23 the last intent is redelivered after the system kills the service; on older
        // versions START_STICKY restarts it with a null intent.
        if (Build.VERSION.SDK_INT >= 23) {
            return START_REDELIVER_INTENT;
        }else{
            return START_STICKY;
        }
    }

    private void reInit(){
        // The first call loads the current user and adopts Util.users. Later calls only add
        // database accounts that are missing from that list.
        if (user==null){
            Log.e("instaflow - ","reInit");
            user = Util.reInitUser();
            users = Util.users;
            Log.e("instaflow - ","reInit , user - " + user.getLogin());
            // Opens the shared SystemDB with the service context if nothing has opened it yet.
            if (Util.dbs==null) Util.dbs = new SystemDB(this);
        }else
            LoadUserLogAndPas( new Encrypt(),MainActivity.key,MainActivity.key);
    }

    public void _release(){
        try {
            // The isHeld check skips a lock that was never acquired or is already released, and
            // anything thrown is ignored.
            if( wl != null && wl.isHeld() ) {
                wl.release();
            }
        } catch( Throwable th ) {
            // ignoring this exception, probably wakeLock was already released
        }
    }

    private void LoadUserLogAndPas(Encrypt en, String LoginKey, String PasswordKey){
        String UsersID = "";
        // Builds one "?" per known user and binds their UserIDs as arguments, so the query skips
        // accounts already in memory. For example, two users give "? , ?".
        String[] UsersIDArgs = new String[users.size()];
        for( int i = 0 ; i < users.size() ; i++ ) {
            UsersID = UsersID + "?";
            UsersIDArgs[i] = String.valueOf(users.get(i).getUserID());
            if (i<users.size()-1){
                UsersID = UsersID + " , ";
            }
        }
        if (Util.dbs==null)Util.dbs = new SystemDB(Util.getWrapContext());
        // Loads accounts that are not yet in the in-memory user list
        Cursor cursor = Util.dbs.Db.rawQuery("SELECT rowid,login,pass,UserID,ProfilePicture " +
                " FROM iUsers " +
                " WHERE UserID NOT IN ("+UsersID+")", UsersIDArgs);
        String log = "";
        String pas = "";
        Users user;

        if (cursor!=null){
            if (cursor.getCount()>0){
                if (cursor.moveToFirst()){
                    do {
                        // The login and pass columns are stored encrypted and decrypted with the
                        // given keys; reInit passes MainActivity.key for both.
                        log = en.runDecrypt(cursor.getString(1),LoginKey);
                        pas = en.runDecrypt(cursor.getString(2),PasswordKey);
                        user = new Users(cursor.getInt(0),log,pas
                                , cursor.getString(3),cursor.getString(4), null);
                        Log.e("instaflow - ","New user detected - " + user.getLogin());
                        // An account without a stored Cookie pref authenticates once before it is
                        // added.
                        if (Util.getPrefs(user,"Cookie")==null || Util.getPrefs(user,"Cookie").length()==0){
                            user.AuthForCookie();
                        }
                        // Because users and Util.users name the same list, this also adds the
                        // account to Util.users.
                        users.add(user);
                    }while (cursor.moveToNext());
                    // Each branch that received a cursor closes it.
                    cursor.close();
                }else {
                    cursor.close();
                }
            }else {
                cursor.close();
            }
        }

    }

    /**
     * Exposes the stagger counter that onStartCommand uses to space out overdue jobs.
     */
    public int getNumberOfStart() {
        return numberOfStart;
    }

    public void setNumberOfStart(int numberOfStart) {
        this.numberOfStart = numberOfStart;
    }

}
