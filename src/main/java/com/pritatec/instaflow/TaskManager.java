/*
 * Schedules the recurring job run for one account with AlarmManager. The constructor resolves the
 * user, falling back to Util.reInitUser. It then builds and registers a receiver for the action
 * "com.pritatec.instaflow:" plus the login, prepares pending intents for that broadcast and for
 * BroadCastService, and starts the service. When the user's database says jobs are active and not
 * paused, it schedules a run right away. add cancels the previous broadcast alarm, marks StartJob,
 * sets an exact wake-up alarm for the broadcast and a service alarm five seconds later. cancel
 * clears StartJob and the broadcast alarm.
 */
package com.pritatec.instaflow;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.pritatec.instaflow.Classes.ListUsers;
import com.pritatec.instaflow.Classes.UserSettings;
import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.Threads.BroadCastService;

import java.util.Calendar;

public class TaskManager {
    private BroadCastService service;
    private RunTaskBroadcastReceiver receiver;
    private Context context;
    private Users user;
    private ListUsers users;
    /**
     * Reloaded from the user's "debug_mode" pref on every add and cancel, so edits take effect on
     * the next scheduling call.
     */
    private int DebugMode = 0;
    private int TimeNextJob;
    /**
     * Cycles through 1..6 via setTryStarting.
     */
    private int TryStarting;
    /**
     * Wall-clock milliseconds of the next broadcast alarm; it starts as construction time and add
     * then updates it.
     */
    private long NextJobsAt;
    private String startService = "com.pritatec.instaflow.startService";
private AlarmManager alarmManager;

private Intent intentService;
private PendingIntent pendingIntentService;
    private Intent intentBroadCast;
    private PendingIntent pendingIntentBroadCast;

    public String UserID;
    public Instagram inst;
public TaskManager(Context context, Users user) {
    Log.e("instaflow - ", "new TaskManager For " + (user != null ? user.getLogin() : null));
    alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
this.context = context;

        // Every line after this dereferences user, so the fallback must yield a non-null user.
        if (user == null) {
		user = Util.reInitUser();
        }
        this.user = user;

        Receiver();

        // Registered on the application context so it is not bound to the caller's lifetime; a
        // failure is only printed and scheduling continues.
        try {
            context.getApplicationContext()
                    .registerReceiver(receiver, new IntentFilter("com.pritatec.instaflow:" + user.getLogin()));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        intentBroadCast = new Intent("com.pritatec.instaflow:" + this.user.getLogin());
        // Request code 0 with this same intent is what cancel() rebuilds, and AlarmManager.cancel
        // matches alarms by an equal intent.
        pendingIntentBroadCast = PendingIntent.getBroadcast(context,0,intentBroadCast,PendingIntent.FLAG_ONE_SHOT);
	intentService = new Intent(context,BroadCastService.class);
	intentService.setAction(startService);
	pendingIntentService = PendingIntent.getService(context,0,intentService,0);

	Util.PhenixStart();
        service = new BroadCastService();
        TryStarting = 0;
        NextJobsAt = Calendar.getInstance().getTimeInMillis();
    context.startService(new Intent(this.context, BroadCastService.class));
        // Auto-schedules only when JobActivity is 1 and JobPause is 0; add(0) makes the first run
        // fire about a second from now.
        if (this.user.getDb().getJobActivity() == 1 && this.user.getDb().getJobPause() == 0) {
            context.startService(new Intent(this.context, BroadCastService.class));
            add(0);
        }
}

    public BroadCastService getService() {
        return service;
    }


public void add(int Sec) {
    TimeNextJob = Sec;
    Log.e("instaflow - ", "TaskManager.add  " + Sec + " For " + user.getLogin());
    // Cancel runs first so the old broadcast alarm is dropped. Because it also clears StartJob,
    // the check below sets it back to true.
    cancel();
        if(!user.getOneBooleanSettings(UserSettings.StartJob)) {
        user.setSettings(UserSettings.StartJob, true);
        }
DebugMode =  Util.getPrefs(user, "debug_mode", 0);
        

        // enable service if not running
        if (!Util.ServiceISRunning(context,service.getClass())) {
	    	context.startService(new Intent(context, BroadCastService.class));
        }

Calendar calendar = Calendar.getInstance();
        System.gc();
    Util.DebugLog("TaskManager.add " + Sec, DebugMode, user);

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND,Sec);
        // A zero or negative Sec leaves the target not after the current time, so it is moved to
        // now plus 1 ms plus 1 s; e.g. add(0) at 12:00:00.000 fires at about 12:00:01.001.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            if(user != null) {
            Util.DebugLog("TaskManager.add few Sec",DebugMode,user);
            }
            calendar.setTime(new java.util.Date(System.currentTimeMillis() + 1));
            calendar.add(Calendar.SECOND, 1);
        }
       // setReceiver can clear the field, and the API 23+ branch below needs receiver.getClass().
       if(receiver == null){
           Receiver();
       }
        Log.e("instaflow - ", Util.getFullDate(calendar.getTimeInMillis()) + " NextTime, for " + user.getLogin());

    Util.DebugLog("Int - "+Util.getFullDate(calendar.getTimeInMillis())+ " NextTime",DebugMode,user);
    Util.DebugLog("Int - "+Util.getFullDate(System.currentTimeMillis())+ " CurrTime",DebugMode,user);
    Util.DebugLog("SDK = "+String.valueOf(Build.VERSION.SDK_INT),DebugMode,user);

setNextJobsAt(calendar.getTimeInMillis());
	// setAndAllowWhileIdle lets the alarm fire during Doze on API 23+. From API 19 plain set may
	// be batched, so setExact is used there, and older releases use set.
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(context, receiver.getClass()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Util.DebugLog("COMPONENT_ENABLED_STATE_ENABLED",DebugMode,user);
           alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pendingIntentBroadCast);
       Log.e("instaflow - ", "alarmManager.setAndAllowWhileIdle");
        } else {
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntentBroadCast);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntentBroadCast);
        }}
        Util.DebugLog("TaskManager Add Ok",DebugMode,user);
        // The service alarm follows five seconds after the broadcast; e.g. add(30) schedules the
        // broadcast at now+30 s and the service at now+35 s.
        addService(Sec+5);
        
}

    public void addService(int Sec){

        if(!user.getOneBooleanSettings(UserSettings.StartJob)) {
            user.setSettings(UserSettings.StartJob, true);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND,Sec);
        // Same clamping as in add, for a zero or negative delay.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.setTime(new java.util.Date(System.currentTimeMillis() + 1));
            calendar.add(Calendar.SECOND, 1);
        }

        Log.e("instaflow - ", "addService   NextTime - "+Util.getFullDate(calendar.getTimeInMillis())+" For "+user.getLogin());


        // Built fresh without the startService action; cancel() does not cancel this alarm, only
        // the broadcast one.
        pendingIntentService = PendingIntent.getService(context,0,new Intent(context,BroadCastService.class),0);

    	 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(context, service.getClass()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pendingIntentService);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntentService);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntentService);
        }
    }
/**
 * Clears StartJob and cancels only the broadcast alarm, rebuilding its PendingIntent from the
 * stored intent with request code 0.
 */
public void cancel() {
	if(user.getOneBooleanSettings(UserSettings.StartJob)) {
	    user.setSettings(UserSettings.StartJob, false);
        }
 DebugMode =  Util.getPrefs(user, "debug_mode", 0);
    Util.DebugLog("TaskManager.cancel()",  DebugMode,user);
    pendingIntentBroadCast = PendingIntent.getBroadcast(context,0,intentBroadCast,0);
    if (alarmManager != null) {
          alarmManager.cancel(pendingIntentBroadCast);
    }
}

    /**
     * Creates a receiver bound to the wrapped app context and this.user; only the constructor
     * registers it for broadcasts.
     */
    public void Receiver(){
        receiver = new RunTaskBroadcastReceiver();
        receiver.setContext(Util.getWrapContext());
        receiver.setUser(this.user);
    }

    public int getTimeNextJob() {
        return TimeNextJob;
    }

    public void setTimeNextJob(int timeNextJobs) {
        this.TimeNextJob = timeNextJobs;
    }

    public ListUsers getUsers() {
        return users;
    }

    public void setUsers(ListUsers users) {
        this.users = users;
    }

    public RunTaskBroadcastReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(RunTaskBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public long getNextJobsAt() {
        return NextJobsAt;
    }

    public void setNextJobsAt(long nextJobAt) {
        this.NextJobsAt = nextJobAt;
    }

    public int getTryStarting() {
        return TryStarting;
    }

    /**
     * Wraps after six: from 0 successive calls give 1, 2, …, 6, then 1 again.
     */
    public void setTryStarting() {
        if (TryStarting > 5) {
            TryStarting = 0;
        }
        TryStarting++;
    }

    /**
     * Blocks the calling thread for one second between stop and start. If interrupted during the
     * sleep, the exception propagates and the service stays stopped.
     */
    public void restartService() throws InterruptedException {
        Log.e("instaflow - ", "restart Service ");

        context.stopService(new Intent(context,BroadCastService.class));
        Thread.sleep(1000);

        context.startService(new Intent(context,BroadCastService.class));



    }

}
