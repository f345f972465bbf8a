/*
 * Runs one unattended round of an Instagram automation job each time the broadcast arrives. It
 * holds a partial wake lock, then on a background thread passes a chain of gates: user set, pause,
 * process, timer, already running, Wi-Fi, daily limits, schedule and balance. It then performs at
 * most one like, follow or unfollow and spends the rest of its time slot pre-filtering queued
 * records. Queue records, job status, counters and the shared "NextTimeFollow" block live in the
 * user's DB and preferences, and each step writes its outcome there so the next round can resume.
 * setUser must be called before a broadcast is handled, because a null user ends the round at
 * once.
 */
package com.pritatec.instaflow;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateFormat;
import android.util.Log;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.Instagramm.InstagramUser;
import com.pritatec.instaflow.Threads.BroadCastService;
import com.pritatec.instaflow.util.MyContextWrapper;
import com.pritatec.instaflow.vk.SearchUsersInGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.OkHttpClient;

public class RunTaskBroadcastReceiver extends WakefulBroadcastReceiver {
	/**
	 * Set in onReceive to the incoming context wrapped with the language from Util.getLang. It is
	 * used for system services, the process-name check and notifications.
	 */
	private Context context;

	/**
	 * Account whose job this receiver runs. onReceive never assigns it, so it must come from
	 * setUser. The worker thread returns immediately while it is null.
	 */
	private Users user;

	/**
	 * Read from the "debug_mode" preference at the start of each round. A value of 1 turns on the
	 * addLogServ trace lines at the early exits.
	 */
	private int DebugMode = 0;

	/**
	 * JobType comes from the "JobType" entry of db.getStatusJob(). JobSubType ("", "TAG", "GEO",
	 * "VK" or another value) picks the source that UpdateJobs loads new records from.
	 */
	private String JobType = "";
	private String JobSubType = "";

	/**
	 * JobID and UserID hold the queue record being handled. Like_Count records likes with this
	 * UserID field rather than its UID argument, so the field must hold the current record's ID
	 * whenever Like_Count runs.
	 */
	private int 	JobID;
	public 	String 	UserID;

	/**
	 * Assigned from user.getTaskManager() just before the Wi-Fi check. Every method that calls
	 * tm.add assumes it is already set.
	 */
	private TaskManager tm;

	/**
	 * Created lazily and shared by the InstagramUser lookups. FollowFilter passes it without
	 * creating one, so it relies on the FOLLOW branch having created it first.
	 */
	private OkHttpClient httpClient;
	/**
	 * The three limits are reread from preferences each round with a default of 1000. limitTimeOut
	 * starts at 86,400,000 ms (24 h) and is replaced by the "limit_timeout" hours converted to
	 * milliseconds.
	 */
	private int FollowLimit = 0;
	private int UnFollowLimit = 0;
	private int LikeLimit = 0;
	private long limitTimeOut = 24 * 60 * 60 * 1000;
	private int TypeApi = 0;

	private String lastUserId;
	private String lastUserName;
	private String lastUserVkId;

	//переменная с которой будет сравниваться время работы цикла
	private long    TimeFinishL     = 0;    //Время выполнения процессов like
	/**
	 * Both deadlines are now + (setting − 2) seconds. With the default "time_task_sec" of 30,
	 * TimeFinishL lands 28,000 ms after the round starts.
	 */
	public 	long 	TimeFinishU 	= 0;	//Время выполнения процессов unFollow

	/**
	 * A new lock is created and acquired on every broadcast. _release frees it only if it is still
	 * held.
	 */
	private PowerManager.WakeLock wl;

	/**
	 * True when the job's audience account is the user's own account. In that case Follow does
	 * nothing, the filters skip the already-followed and friend checks, and jobFollow records no
	 * follow statistics.
	 */
	public boolean followmy = false;

	//------------------------------------------------------------------------------------------
	// Disposing
	//------------------------------------------------------------------------------------------
	@Override
	protected void finalize() throws Throwable {
		// Releases a wake lock that is still held when the receiver object is collected. The
		// isHeld check inside _release makes this repeat call harmless.
		_release();
		super.finalize();
	}
	//------------------------------------------------------------------------------------------
	// Events
	//------------------------------------------------------------------------------------------
	@Override
	public void onReceive(Context ctx, Intent intent) {

		// The wrapped context carries the user's language for the system services and
		// notifications used below.
		context = MyContextWrapper.wrap(ctx, Util.getLang(ctx));

		// Удержание процессора проснувшимся
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running for the worker thread, since onReceive returns
		// as soon as the thread starts.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "instaflow");
		wl.acquire();

		// All network and database work runs on this thread. onReceive itself only takes the wake
		// lock and returns.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// DebugMode is read before the null check on user, so a preference lookup may
				// happen with a null user.
				DebugMode = Util.getPrefs(user, "debug_mode", 0);

				if (DebugMode == 1) {
				}

				//Если задание остановленно пользователем
				if ((user == null) || (user.getDb().getJobPause() == 1)) {

					if (DebugMode == 1) {
						Util.addLogServ("onReceive","if (user == null || user.getDb().getJobPause() == 1 )");
					}

					_release();
					return;
				}

				// Вне удалённого процесса работаем только после исчерпания числа запусков сервиса
				if (
						!Util.getProcessName(context).contains("com.pritatec.instaflow:remote")
								&& BroadCastService.MaxTimeOut > user.getTaskManager().getService().getNumberOfStart()
						)
				{
					if (DebugMode == 1) {
						Util.addLogServ("onReceive","if (!context.toString().contains(\"BroadCastService\") && BroadCastService.MaxTimeOut > user.getTaskManager().getService().getNumberOfStart())");
					}

					_release();
					return;
				}

				//Если на таймер не пришло время ничего не делать
				if ((System.currentTimeMillis() - Util.getPrefsLong(user,"CurrentTimeJob",0)) < user.getTaskManager().getTimeNextJob() )
				{
					// The gate compares the value from getTimeNextJob directly against the
					// milliseconds elapsed since the "CurrentTimeJob" preference. For example,
					// with 20,000 ms elapsed and a value of 30,000, the round ends here.
					if (DebugMode == 1) {
						Util.addLogServ("onReceive","((System.currentTimeMillis() - Util.getPrefsLong(user,\"CurrentTimeJob\",0)) < user.getTaskManager().getTimeNextJob() )");
					}

					_release();
					return;

				}

				//Если задание уже выполняется
				if (user.getIsJobStarted())
				{
					// This flag stops two rounds for the same user from overlapping.
					if (DebugMode == 1) {
						Util.addLogServ("onReceive","if(user.getIsJobStarted())");
					}

					_release();
					return;
				}

				Log.e("instaflow - ", "userTask " + user.getLogin() + " , jobPause - " + user.getDb().getJobPause());
				// From here on, exits must go through _release to clear the flag. Otherwise the
				// isJobStarted gate above would turn away every later round.
				user.setJobStarted(true);

				// Если мы запускаемся впервые, тогда
				if (user.getDb() == null)
				{
					// Считываем данные о прошлой или текущей работе из базы
					user.setDb(Util.getUSerDB(context, user.getUserID()));
					// The db field is set here. UnFollowFilterUserID, jobFollow, parceVkPart and
					// UpdateJobs's callers all read the field, so this assignment must come before
					// them.
					db = user.getDb();
				}
				else
				{
					db = user.getDb();
				}

				Util.DebugLog("RunTaskBroadcastReceiver - onReceive - " + user.getLogin(),DebugMode, user);

				// Deadline for the follow/like slot, taken from "time_task_sec"; TimeFinishU below
				// uses "time_task_unf_sec" (default 10, giving 8,000 ms).
				TimeFinishL = System.currentTimeMillis()+ (Util.getPrefsTimeTaskSec(user,"time_task_sec",30) - 2) * 1000;
				TimeFinishU = System.currentTimeMillis()+ (Util.getPrefsTimeTaskSec(user,"time_task_unf_sec",10) - 2) * 1000;

				if (user.getLogs() == null) user.setLogs(db.getLogs(db));

				// Lifts this thread's StrictMode policy so that network and disk calls made on it
				// are not flagged.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				// The shared SystemDB is created on first use. It is later read for the balance.
				if (Util.dbs == null) Util.dbs = new SystemDB(context);

				Util.DebugLog("SystemDB init", DebugMode, user);

				tm = user.getTaskManager();

				// With "Work_WiFi_only" set, a disabled Wi-Fi radio makes the round call
				// tm.add(60) and stop before any network call.
				if (Util.getPrefs(user,"Work_WiFi_only",0) == 1){
					WifiManager  wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					if(!wifi.isWifiEnabled()) {
						tm.add(60);
						_release();
						return;
					}
				}

				/*Ограничения*/
				UnFollowLimit = Util.getPrefsTimeTaskSec(user,"unfollow_limit",1000);
				FollowLimit = Util.getPrefsTimeTaskSec(user,"follow_limit",1000);
				LikeLimit = Util.getPrefsTimeTaskSec(user,"like_limit",1000);
				int tempLimitTimeOut = Util.getPrefs(user,"limit_timeout",24);
				// The limit timeout is kept in hours in preferences. The default of 24 becomes
				// 86,400,000 ms.
				limitTimeOut = Util.hoursToMilis(tempLimitTimeOut);
				long CurrTime = System.currentTimeMillis();
				// One "NextTimeFollow" key serves the like, follow and unfollow branches. Reaching
				// any one daily limit therefore blocks all three job types until that time passes.
				long NextTimeFollow = Util.getPrefsLong(user,"NextTimeFollow", 0);
				Map<String, String> param;


				//Если задание остановленно пользователем
				if (db.getJobActivity() == 0)
				{
					//Задание остановлено пользователем
					Util.addLog(Util.getWrapContext().getResources().getString(R.string.JobStop),user);
					_release();
					return;
				}

				//Если постановлена пауза
				if (db.getJobPause() == 1)
				{
					//Задание на паузе
					Util.addLog(Util.getWrapContext().getResources().getString(R.string.JobPause),user);
					_release();
					return;
				}

				Util.DebugLog("get StatusJob...", DebugMode, user);

				// Получаем статус задания
				param = db.getStatusJob();

				// The status map gives the job-wide type. The per-record kind read later (Job) can
				// differ, for example UNFOLLOW records queued under a FOLLOW job.
				JobType = param.get("JobType");	//Получаем тип задания

				//Получаем подтип задания
				JobSubType = db.getJobSubType();

				Util.DebugLog("StatusJob ok", DebugMode, user);

				// Если тип задания LIKE
				if (JobType.equals("LIKEFEED"))
				{

					Util.DebugLog("JobType LIKEFEED", DebugMode, user);

					// countJobL24 gives the likes counted for the last day, compared against
					// LikeLimit.
					int countL = db.countJobL24();

					// An active block set by an earlier limit hit calls tm.add(120) and ends the
					// round.
					if (CurrTime < NextTimeFollow)
					{
						tm.add(2*60);
						_release();
						return;
					}

					// Reaching the limit moves the block to now + limitTimeOut. With the default
					// 24 h, a hit at 09:05 is logged as the same clock time a day later.
					if (countL >= LikeLimit)
					{
						Util.setPrefs(user,"NextTimeFollow", CurrTime + limitTimeOut);
						NextTimeFollow = Util.getPrefsLong(user,"NextTimeFollow", 0);

						//Текущее время, время с которого разрешено снова работать
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(NextTimeFollow);
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);

						int year = calendar.get(Calendar.YEAR);
						int month = calendar.get(Calendar.MONTH) + 1;
						int day = calendar.get(Calendar.DAY_OF_MONTH);

						// The format prints hours:minutes followed by day.month.year. %02d pads
						// only values below 10, so the year keeps all its digits.
						String Time = String.format("%02d:%02d %02d.%02d.%02d", hour, minute, day, month, year);
						Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.EndLimitTodayLike).toString(),Time),user);
						_release();
						return;
					}
				}

				System.gc();

				if (JobType.equals("FOLLOW"))
				{
					Util.DebugLog("JobType FOLLOW", DebugMode, user);

					// Outside the allowed follow hours, a FOLLOW job can still work through
					// UNFOLLOW records. Other records wait.
					if (ClockAllowFollow())
					{
						Util.DebugLog("ClockAllow", DebugMode, user);

					}
					else
					{
						Util.DebugLog("!ClockAllow", DebugMode, user);

						// Element [1] of getCurrentJobId is the kind of the next queued record.
						String _Job = db.getCurrentJobId(user, db.getCurrentJob(user))[1];

						if (Util.if_Str_Length_0(_Job))
						{
							tm.add(2);
							Util.DebugLog("_Job = null", DebugMode, user);
							_release();
							return;
						}

						// When "time_unfollow" is on and the next record is not an unfollow, the
						// top 50 accounts the user follows are queued as UNFOLLOW records and the
						// round ends. Later out-of-hours rounds then find UNFOLLOW next and fall
						// through to process it.
						if ((Util.getPrefs(user, "time_unfollow", 0) == 1)
								&& (_Job.compareTo("UNFOLLOW") != 0))
						{
							Util.addLog(Util.getWrapContext().getResources().getString(R.string.UnfollowOn), user);
							if (inst == null) inst = new Instagram(user);

							// The cookie and user ID must be set on the Instagram object before
							// the relationship request.
							inst.CookieStr = Util.getPrefs(user, "Cookie");
							inst.UserId = user.getUserID();
							ArrayList UsersID = inst.getTopUsersByRelationships("following", inst.UserId, 50);
							if (UsersID == null)
							{
								_release();
								return;
							}

							int CountJob = UsersID.size();

							int c = 0;

							// After the loop, c equals CountJob, so the logged number is the count
							// of queued records.
							for (c = 0;c < CountJob;c += 1)
							{
								db.addJob(UsersID.get(c).toString(), "UNFOLLOW", 0);
							}
							Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.UnfollowListAddUsers).toString(), String.valueOf(c)),user);
							tm.add(Util.getPrefsTimeTaskSec(user,"time_task_sec",30) + Util.getRandom());
							_release();
							return;
						}

						// Any other record kind outside the window calls tm.add(60) and waits.
						if (_Job.compareTo("UNFOLLOW") != 0)
						{
							//Задание не анфоллоу
							tm.add(60);
							_release();
							return;
						}
					}

					// Same shared block as in the like branch. It is checked again here because
					// the schedule check above may have let the round through.
					if (CurrTime < NextTimeFollow)
					{
						Util.DebugLog("CurrTime<NextTimeFollow", DebugMode, user);

						tm.add(2*60);
						_release();
						return;
					}

					// The daily follow count is checked first. A hit sets the shared block and
					// logs the follow-limit message.
					int countF = db.countJobF24();
					if (countF >= FollowLimit)
					{
						Util.DebugLog("countF>=FollowLimit", DebugMode, user);

						Util.setPrefs(user, "NextTimeFollow", CurrTime + limitTimeOut);
						NextTimeFollow = Util.getPrefsLong(user, "NextTimeFollow", 0);

						//Текущее время, время с которого разрешено снова работать
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(NextTimeFollow);
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);

						int year = calendar.get(Calendar.YEAR);
						int month = calendar.get(Calendar.MONTH) + 1;
						int day = calendar.get(Calendar.DAY_OF_MONTH);

						String Time = String.format("%02d:%02d %02d.%02d.%02d", hour, minute, day, month, year);
						Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.EndLimitTodayFollow).toString(),Time),user);
						_release();
						return;
					}

					// The like limit also applies to FOLLOW jobs, because jobFollow may like posts
					// before following.
					int countL = db.countJobL24();

					if (countL >= LikeLimit)
					{
						Util.DebugLog("countL>=LikeLimit", DebugMode, user);
						Util.setPrefs(user,"NextTimeFollow", CurrTime + limitTimeOut);
						NextTimeFollow = Util.getPrefsLong(user,"NextTimeFollow", 0);

						//Текущее время, время с которого разрешено снова работать
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(NextTimeFollow);
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);

						int year = calendar.get(Calendar.YEAR);
						int month = calendar.get(Calendar.MONTH) + 1;
						int day = calendar.get(Calendar.DAY_OF_MONTH);

						String Time = String.format("%02d:%02d %02d.%02d.%02d", hour, minute, day, month, year);
						Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.EndLimitTodayLike).toString(),Time),user);
						_release();
						return;
					}

					// Follows that became followers since the last round are charged before the balance is read.
					db.UpdateConv(user);
					// The balance is read from the shared SystemDB after UpdateConv has run.
					int Balance = Util.dbs.getBalance();

					Util.DebugLog("getBalance", DebugMode, user);

					// A zero or negative balance sends a notification, sets the job pause flag and
					// ends the round. Later rounds then stop at the pause gate.
					if (Balance <= 0)
					{
						Notifi NF = new Notifi();
						NF.sendNotif(context, Util.getWrapContext().getResources().getString(R.string.BalanceEnd),
								Util.getWrapContext().getResources().getString(R.string.BalanceAddNotif));

						Util.addLog(Util.getWrapContext().getResources().getString(R.string.BalanceAddLog), user);
						Util.addLog(Util.getWrapContext().getResources().getString(R.string.JobPause), user);
						db.SetJobPause(1);
						_release();
						return;
					}

				}

				if (JobType.equals("UNFOLLOW"))
				{

					Util.DebugLog("JobType UNFOLLOW", DebugMode, user);

					// UNFOLLOW jobs honour the same shared block and then their own daily unfollow
					// count.
					if (CurrTime < NextTimeFollow)
					{
						Util.DebugLog("CurrTime<NextTimeFollow", DebugMode, user);
						tm.add(2*60);
						_release();
						return;
					}

					int countU = db.countJobU24();
					if (countU >= UnFollowLimit)
					{
						Util.DebugLog("countU>=UnFollowLimit", DebugMode, user);
						Util.setPrefs(user,"NextTimeFollow", CurrTime + limitTimeOut);
						NextTimeFollow = Util.getPrefsLong(user,"NextTimeFollow", 0);

						//Текущее время, время с которого разрешено снова работать
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(NextTimeFollow);
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);

						int year = calendar.get(Calendar.YEAR);
						int month = calendar.get(Calendar.MONTH) + 1;
						int day = calendar.get(Calendar.DAY_OF_MONTH);

						String Time = String.format("%02d:%02d %02d.%02d.%02d", hour, minute, day, month, year);
						Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.EndLimitTodayUnfollow).toString(),Time),user);
						_release();
						return;
					}

				}

				// A fresh Instagram object is created each round here. It replaces any instance
				// made in the out-of-hours unfollow path.
				inst = new Instagram(user);

				Util.DebugLog("getCurrentJob", DebugMode, user);

				// For VK jobs, the next part of group members is fetched only while fewer than 60
				// records remain.
				int jobCount = db.getJobCount();

				//Формируем содержимое задания
				if (JobSubType.equals("VK") && jobCount < 60) {
					int count  = db.getVkCount();
					// Parts hold 1000 users each. With getVkCount of 2500, steps is 2, so parts 0,
					// 1 and 2 are fetched over successive rounds.
					int steps = count / 1000;
					int step = db.getVkStep();
					if (step <= steps) {
						parceVkPart(step, jobCount);
					}
				}

				// A JobID of 0 means no pending record is left, so UpdateJobs tries to load more
				// before the round gives up.
				JobID = db.getCurrentJob(user);

				//Если в задании нет записей пытаемся обновить задание
				if (JobID == 0)
				{
					Util.DebugLog("UpdateJobs", DebugMode, user);

					UpdateJobs(user);
					JobID = db.getCurrentJob(user);
					String MaxID = db.getJobMaxID();

					Util.DebugLog("UpdateJobs ok", DebugMode, user);

					// The job is finished only when no record is left, no paging cursor remains
					// and the job is not VK. VK jobs keep running while parts are still pending.
					if (JobID == 0 && MaxID.equals("") && !JobSubType.equals("VK"))
					{
						Util.DebugLog("JobID = <>", DebugMode, user);

						db.SetJobActivity(0);
						db.SetJobPause(1);

						//Задание остановлено
						Util.addLog(Util.getWrapContext().getResources().getString(R.string.JobsEnd),user);
						db.JobCompleted(1);

						Notifi NF = new Notifi();
						NF.sendNotif(context, "@"+user.getLogin()+":"+Util.getWrapContext().getResources().getString(R.string.JobEnd),
								Util.getWrapContext().getResources().getString(R.string.JobsEndNotific));
						_release();
						return;
					}
				}

				Util.DebugLog("getCurrentJob -> ", DebugMode, user);

				// The current record is read again because UpdateJobs may have added records or
				// ended the job.
				JobID = db.getCurrentJob(user);
				if (JobID == 0)
				{
					Util.DebugLog("JobID==0", DebugMode, user);
					tm.add(2);
					_release();
					return;
				}

				// getCurrentJobId returns the target user ID in [0] and the record's kind in [1].
				// An empty value in either calls tm.add(2) and ends the round.
				String[] ret = db.getCurrentJobId(user, JobID);

				UserID = ret[0];
				String Job = ret[1];
				if (Util.if_Str_Length_0(UserID))
				{
					tm.add(2);
					Util.DebugLog("UserID = null", DebugMode, user);
					_release();
					return;
				}

				if (Util.if_Str_Length_0(Job))
				{
					tm.add(2);
					Util.DebugLog("Job = null", DebugMode, user);
					_release();
					return;
				}

				Util.DebugLog("ok", DebugMode, user);

				//////////////////
				// LIKE ---- --- -- - - -

				// Если тип задания LIKE
				if (JobType.equals("LIKEFEED"))
				{
					// Like-feed jobs take their record from getCurrentJobLike, which overrides the
					// record chosen above.
					JobID = db.getCurrentJobLike(user);
					if (JobID == 0)
					{
						Util.DebugLog("LIKEFEED JobID==0", DebugMode, user);
						tm.add(2);
						_release();
						return;
					}

					String LikeID = db.getJobMediaID(JobID);
					String UserName = db.getJobUserName(JobID);
					String vkId = db.getJobSource(JobID);

					ret = db.getCurrentJobId(user, JobID);

					UserID = ret[0];

					if (Util.if_Str_Length_0(UserID))
					{
						tm.add(2);
						Util.DebugLog("UserID = null", DebugMode, user);
						_release();
						return;
					}

					// The post details are fetched before the checks below but used only to enrich
					// the log line after the like.
					ArrayList<Map> data = inst.getMediaWithFilter(UserID, LikeID, 1);

					Long t = db.getJobDateTime(JobID);
					int cL = db.countLikeUserID24(UserID);

					Calendar calen = Calendar.getInstance();
					calen.setTimeInMillis(t);

					// Whole hours since the record's stored time. A record stored 5.7 hours ago
					// gives 5.
					int _left = (int)((System.currentTimeMillis() - t)  / (60 * 60 * 1000));

					/*Если уже ставили лайк на эту публикацию */
					if (db.HasLikeMediaID(LikeID) > 0)
					{

						// Skipped records call IncrementCountDoneJobTotal and mark status 1, while
						// performed actions call IncrementCountDoneJob. This split runs through
						// the whole class.
						Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.LikeError).toString(),
								(LoginLink(UserName) + "  " + vkUserLink(vkId))),user);
						db.IncrementCountDoneJobTotal();
						db.setJobStatus(JobID, 1);
						tm.add(2);
						_release();
						return;
					}

					// "like_limit_user" caps likes per target user over a day. 0 disables the cap.
					int LL = Util.getPrefs(user,"like_limit_user",0);
					if (LL > 0 && cL >= LL)
					{
						Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.LikeLimitExceeded).toString(),
										(LoginLink(UserName) + "  " + vkUserLink(vkId)), String.valueOf(cL), String.valueOf(LL)),
								user);
						db.IncrementCountDoneJobTotal();
						db.setJobStatus(JobID, 1);
						tm.add(2);
						_release();
						return;
					}

					// "public_hour" skips records older than that many hours. For example, with 6
					// a record 7 hours old is dropped without a like.
					int pH = Util.getPrefs(user,"public_hour",0);
					if (pH > 0 && _left >= pH)
					{
						Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.PublicationAddHourAgo).toString(),
										(LoginLink(UserName) + "  " + vkUserLink(vkId)), String.valueOf(_left)),
								user);
						db.IncrementCountDoneJobTotal();
						db.setJobStatus(JobID, 1);
						tm.add(2);
						_release();
						return;
					}

					// The like is sent without checking its result. The log and statistics below
					// are written either way.
					inst.like(LikeID);

					if (data != null && data.size() > 0) {
						// The first returned post's "created" value is used for the log. Small
						// values are multiplied by 1000 before formatting.
						Long dateCreated = Long.parseLong(data.get(0).get("created").toString());
						// Время в секундах переводим в миллисекунды
						if (dateCreated < Long.parseLong("14845875240")) {
							dateCreated = (dateCreated * 1000);
						}

						Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.PutLikePublication).toString(),
								(LoginLink(UserName) + "  " + vkUserLink(vkId)), String.valueOf(_left),
								PictureLink(data.get(0).get("code").toString(),
										DateFormat.format("yyyy-MM-dd hh:mm:ss a", dateCreated).toString())), user);
					}
					else {
						Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.PutLikePublication).toString(),
								(LoginLink(UserName) + "  " + vkUserLink(vkId)), String.valueOf(_left), ""), user);
					}

					/*Добавляем запись в базу */
					db.addStatL(UserID, LikeID);
					// Status 1 marks the record done, so the next round picks a different record.
					db.setJobStatus(JobID, 1);
					db.IncrementCountDoneJob();

					/*Ждем когда следующий раз запустится задание*/
					tm.add(Util.getPrefsTimeTaskSec(user, "time_task_like_sec", 30) + Util.getRandom());

					// The wake lock is released here, but the method goes on to the Job checks
					// below.
					_release();
				}
				//////////////////////
				// END LIKE ---  - - - ------- ---- ---- ---

				System.gc();

				//////////////////////////
				// ---------- FOLLOW
				if (Job.compareTo("FOLLOW") == 0)
				{

					Util.DebugLog("job FOLLOW ", DebugMode, user);

					Util.DebugLog("auto_UnFollow()", DebugMode, user);

					// When auto_UnFollow returns false, it has already released and rescheduled.
					// Returning here leaves no cleanup undone.
					if (!auto_UnFollow(user))
						return;

					boolean cycle_job = true;
					httpClient = new OkHttpClient();

					// This compares the user's own ID with the job's audience account to decide
					// followmy.
					followmy = user.getUserID().equals(db.getJobUserID());

					// Each pass takes the next follow record. Rejected records are marked and the
					// loop continues, so one round can filter several records but act on at most
					// one.
					while (cycle_job) {

						JobID = db.getCurrentJobFollow(user);
						if (JobID == 0)
						{
							tm.add(2);
							Util.DebugLog("JobID==0", DebugMode, user);
							_release();
							return;
						}

						ret = db.getCurrentJobId(user, JobID);

						UserID = ret[0];

						if (Util.if_Str_Length_0(UserID)) {
							tm.add(2);
							Util.DebugLog("UserID = null", DebugMode, user);
							_release();
							return;
						}

						// A non-numeric ID is treated as a username and resolved to a numeric ID
						// through InstagramUser. A failed lookup marks the record done and ends
						// the round.
						if (!Util.isNumber(UserID.trim())) {

							InstagramUser igu = new InstagramUser(UserID.trim(), "", httpClient, inst);
							if (igu.getError()) {
								Util.addLog("" + igu.getErrorMessage(), user);
								db.setJobFilter(JobID, 1);
								db.setJobStatus(JobID, 1);
								db.IncrementCountDoneJobTotal();

								tm.add(2);
								_release();
								return;
							}

							UserID = igu.UID;
						}

						// Filter mark 2 means the record already passed filtering in an earlier
						// round, so it is acted on without being checked again.
						if (db.getJobFilter(user, JobID) == 2) {
							cycle_job = false;
							jobFollow(UserID, JobID, user);
							continue;
						}

						// Codes 0 and −2 mark the record done and continue the loop. 1 marks it
						// passed and follows. −1 calls tm.add(2) and ends the round.
						int rez = FollowFilterUserID(UserID, JobID, user);

						if (rez == 0) {
							db.setJobStatus(JobID, 1);
							db.setJobFilter(JobID, 1);
							db.IncrementCountDoneJobTotal();
						}

						if (rez == 1) {
							db.setJobFilter(JobID, 2);
							jobFollow(UserID, JobID, user);
							cycle_job = false;
						}

						if (rez == -1) {
							tm.add(2);
							_release();
							return;
						}

						if (rez == -2) {
							db.setJobStatus(JobID, 1);
							db.setJobFilter(JobID, 1);
							db.IncrementCountDoneJobTotal();
						}
					}

					// Hands the TaskManager the seconds left in the slot plus 2. With a 28,000 ms
					// deadline and 5,000 ms already used, that is 23 + 2 = 25.
					user.getTaskManager().setTimeNextJob((int)(((TimeFinishL - System.currentTimeMillis()) / (long)1000) + 2));

					// FilterCount starts at the value from db.getNextJobF rather than 0. With a
					// start of 8 and the default limit of 10, two FollowFilter passes end the
					// round.
					int FilterCount = db.getNextJobF();
					int FilterLimit = Util.getPrefs(user,"FilterLimit",10);

					// The remaining slot time is spent pre-filtering queued records, so later
					// rounds can act on passed records at once.
					while (System.currentTimeMillis() < TimeFinishL) {

						if (!FollowFilter(user))
						{
							tm.add((int)((TimeFinishL - System.currentTimeMillis()) / 1000) + 2);
							_release();
							return;
						}
						FilterCount++;

						// Сколько джоб фильтруем
						if (FilterCount >= FilterLimit) {
							Log.d("VK_P: ", " FilterCount>=FilterLimit: ");
							tm.add((int) ((TimeFinishL - System.currentTimeMillis()) / 1000) + 2);
							_release();
							return;
						}
					}

					// The cast applies before the division, giving the same whole seconds left
					// plus 2.
					tm.add((int)(TimeFinishL - System.currentTimeMillis()) / 1000 + 2);
					_release();
					return;
				}

				///////////////////////////////////////
				// UNFOLLOW --------------
				if (Job.compareTo("UNFOLLOW") == 0)
				{
					// Checked again here because, under a FOLLOW job type, queued unfollow records
					// reach this branch without passing the UNFOLLOW limit block above.
					int countU = db.countJobU24();
					if (countU >= UnFollowLimit) {
						Util.addLog(Util.getWrapContext().getResources().getString(R.string.LimitUnfollowEnd), user);
						_release();
						return;
					}

					boolean cycle_job = true;

					// Mirrors the follow loop, with UnFollowFilterUserID choosing between skipping
					// and unfollowing the record.
					while (cycle_job) {

						JobID = db.getCurrentJobUnFollow(user);
						if (JobID == 0) {
							tm.add(2);
							Util.DebugLog("JobID==0", DebugMode, user);
							_release();
							return;
						}

						ret = db.getCurrentJobId(user, JobID);

						UserID = ret[0];

						if (Util.if_Str_Length_0(UserID)) {
							tm.add(2);
							Util.DebugLog("UserID = null", DebugMode, user);
							_release();
							return;
						}

						if (db.getJobFilter(user, JobID) == 2) {
							cycle_job = false;
							UnFollow(UserID, JobID, user);
							continue;
						}

						int rez = UnFollowFilterUserID(UserID, JobID, user);

						if (rez == 0) {
							db.setJobStatus(JobID, 1);
							db.setJobFilter(JobID, 1);
							// Skipped unfollow records count toward the job total only for
							// UNFOLLOW jobs. Under FOLLOW they are side work and leave the total
							// unchanged.
							if (JobType.equals("UNFOLLOW")) db.IncrementCountDoneJobTotal();
						}

						if (rez == 1) {
							db.setJobFilter(JobID, 2);
							UnFollow(UserID, JobID, user);
							cycle_job = false;
						}

						if (rez == -1) {
							tm.add(2);
							_release();
							return;
						}

						if (rez == -2) {
							db.setJobStatus(JobID, 1);
							db.setJobFilter(JobID, 1);
							if (JobType.equals("UNFOLLOW")) db.IncrementCountDoneJobTotal();
						}
					}

					// Hands the TaskManager the seconds left in the shorter unfollow slot plus 2.
					user.getTaskManager().setTimeNextJob((int)(((TimeFinishU - System.currentTimeMillis()) / (long)1000) + 2));

					// The count starts from db.getNextJobU, and FilterLimit caps how many records
					// UnFollowFilter checks in this round.
					int FilterCount = db.getNextJobU();
					int FilterLimit = Util.getPrefs(user,"FilterLimit",10);

					while (System.currentTimeMillis() < TimeFinishU) {

						if (!UnFollowFilter(user))
						{
							tm.add((int)((TimeFinishU - System.currentTimeMillis()) / 1000) + 2);
							_release();
							return;
						}
						FilterCount++;

						// Сколько джоб фильтруем
						if (FilterCount >= FilterLimit) {
							tm.add((int) ((TimeFinishU - System.currentTimeMillis()) / 1000) + 2);
							_release();
							return;
						}
					}

					tm.add((int)((TimeFinishU - System.currentTimeMillis()) / 1000) + 2);
					_release();
					return;
				}
			}

		}).start();

	};

	/**
	 * db is shared by the worker thread and the helper methods. inst is created by onReceive, or
	 * earlier in the out-of-hours unfollow path.
	 */
	private DB db;
	public Instagram inst;

	//------------------------------------------------------------------------------------------
	// Public
	//------------------------------------------------------------------------------------------

	public String LoginLink(String Login)
	{
		// Builds an HTML link to the profile page for the log.
		return "<a href=\"https://instagram.com/_u/"+Login+"/\">"+Login+"</a>";
	};

	public String PictureLink(String Picture,String MediaName)
	{
		return "<a href=\"https://instagram.com/p/"+Picture+"/\">"+MediaName+"</a>";
	};

	/**
	 * Returns an empty string when there is no VK ID, so log lines for non-VK records just end
	 * with the spacing.
	 */
	public String vkUserLink(String vkId){
		String result = "";
		if (vkId != null && !vkId.isEmpty()) {
			Log.d("VK_P: ", " vkId: " + vkId);
			result = "<a href=\"https://vk.com/id" + vkId + "/\">id" + vkId + "</a>";
		}
		return result;
	};

	// Если включено в настройках автоматическое удаление тогда проверяем всех на удаление
	public boolean auto_UnFollow(Users user)
	{
		// With "unfollow_auto" on, the user's following count is checked before each follow round.
		if (Util.getPrefs(user,"unfollow_auto",0) == 1)
		{
			if (httpClient==null) httpClient = new OkHttpClient();
			// Looks up the user's own profile. Error code 1 calls tm.add(60) and ends the round;
			// other errors continue with the fields as loaded.
			InstagramUser igu = new InstagramUser(user.getLogin(),user.getUserID(), httpClient,inst);
			if(igu.getError() && igu.getErrorCode()==1) {
				Util.addLog(igu.getErrorMessage(), user);
				tm.add(60);
				_release();
				return false;
			}
			
			int following = igu.following;
			/*Если подписок не меньше порога, ставим все подписки в очередь на отписку */
			if (following >= Util.getPrefsTimeTaskSec(user,"unfollow_auto_limit",7500))
			{
				// Reached when the following count meets the threshold. For example, 7600 against
				// the default 7500 queues up to 7500 followed accounts for unfollowing.
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.UnfollowOn),user);
			
				ArrayList<Map> UsersID = new ArrayList<Map>();
				// The first list created above is replaced at once by this result.
				UsersID = inst.getUsersByRelationships("following", user.getUserID(), "",7500);

				if (UsersID == null)
				{
					_release();
					return false;
				}

				Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.ReadFollowAccount).toString(), String.valueOf(UsersID.size())),user);
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.PrepareTaskQueue),user);

				int CountJob = UsersID.size();
				int c = 0;

				for (c = 0; c < CountJob; c += 1) {

					Map<String, String> data = new LinkedHashMap<String, String>();
					data = UsersID.get(c);
					// Each followed account becomes an UNFOLLOW record with its user name, so
					// later rounds process them through the UNFOLLOW branch.
					user.getDb().addJobL(data.get("user_id"),"",data.get("user_Name"), "0", "UNFOLLOW");
				}

				Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.UnfollowListAddUsers).toString(), String.valueOf(c)),user);

				// Returning false after queuing makes the caller end the round. The next round
				// starts on the queued unfollows.
				tm.add(2);
				_release();
				return false;
			}
		}

		// true lets the follow round continue, either because auto-unfollow is off or because the
		// threshold is not reached.
		return true;
	}

	/**
	 * Returns 1 when the follow went through or was requested, and 0 otherwise. Most 0 paths also
	 * reschedule or pause the job.
	 */
	public int Follow (String UID, int JID, Users user)
	{
		// A job whose audience is the user's own account never sends follows.
		if (followmy) return 0;

		DB db = user.getDb();

		Map<String, String> map_friendship = new HashMap();
		int i_status = 0;

		String UserName = db.getJobUserName(JID);
		String vkId = db.getJobSource(JID);
		Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.Follows).toString(), (LoginLink(UserName) + "  " + vkUserLink(vkId))),user);

		// -------- FOLLOW
		map_friendship = inst.Follow(UID,false);
		// A missing response or status calls tm.add(60) and ends with 0.
		if (map_friendship == null || map_friendship.get("status") == null)
		{
			Util.addLog(Util.getWrapContext().getResources().getString(R.string.TrafficError60),user);
			tm.add(60);
			_release();
			return i_status;
		}

		String status = map_friendship.get("status");
		if (status==null)
		{
			Util.addLog("1 " + Util.getWrapContext().getResources().getString(R.string.TrafficError60),user);
			tm.add(60);
			_release();
			return i_status;
		}

		// On a "fail" status, the user's own following count decides between the platform-limit
		// path and a general pause.
		if (status.compareTo("fail") == 0)
		{
			Map<String, String> map_info = new HashMap();
			map_info = inst.getUsernameInfo( user.getUserID());

			if (map_info == null || map_info.get("following_count") == null)
			{
				Util.addLog("2 " + Util.getWrapContext().getResources().getString(R.string.TrafficError60),user);
				tm.add(60);
				_release();
				return i_status;
			}

			// Accounts following more than 7000 take the limit path. Any count up to 7000 falls to
			// the general-error pause below.
			int following_count = Integer.valueOf(map_info.get("following_count").toString());
			//Если подписок больше предела Instagram
			if (following_count > 7000)
			{
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.FollowsIsMaximum) + ": "+following_count,user);
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.FollowLomitInstagramm),user);
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.UnfollowNeed),user);

				// With auto-unfollow on, the top 50 followed accounts are queued for unfollowing.
				// Otherwise the job is paused with a notification.
				if (Util.getPrefs(user,"unfollow_auto",0) == 1)
				{
					Util.addLog(Util.getWrapContext().getResources().getString(R.string.UnfollowOn),user);

					ArrayList UsersID = inst.getTopUsersByRelationships("following", user.getUserID(), 50);
					if (UsersID == null) return i_status;

					int CountJob = UsersID.size();

					int c = 0;

					for (c = 0;c < CountJob;c += 1)
					{
						db.addJob(UsersID.get(c).toString(), "UNFOLLOW", 0);
					}

					Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.UnfollowListAddUsers).toString(), String.valueOf(c)),user);

					tm.add(Util.getPrefsTimeTaskSec(user,"time_task_sec",30) + Util.getRandom());
					_release();
					return i_status;
				}
				else
				{
					Notifi NF = new Notifi();
					NF.sendNotif(context, "@"+user.getLogin()+":"+ Util.getWrapContext().getResources().getString(R.string.InstagrammLimitError),
							Util.getWrapContext().getResources().getString(R.string.UnfollowContinueError));

					db.SetJobPause(1);
					_release();
					return i_status;
				}
			}
			else
			{
				// Если лимит подписок Instagram не достигнут, работу ставим на паузу
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.FollowAtError) + ": " + (LoginLink(UserName) + "  " + vkUserLink(vkId)),user);
				// The spam flag and the full response are logged before Util.PauseJob, so the
				// cause can be read in the job log.
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.InstagrammError) + ":",user);
				Util.addLog("Spam: " + map_friendship.get("spam"),user);
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.ServerResponse) + map_friendship.toString(),user);

				Util.addLog(Util.getWrapContext().getResources().getString(R.string.JobStop),user);
				Util.PauseJob(user);
				_release();
				return i_status;
			}

		}

		// Если этот пользователь оказался закрытым тогда просто пропускаем ничего не делаем и продолжаем работу
		if (map_friendship.get("following").compareTo("false") == 0)
		{
			Util.addLog(Util.getWrapContext().getResources().getString(R.string.FollowOrder) + ": " + (LoginLink(UserName) + "  " + vkUserLink(vkId)),user);
			// A "false" following value outside the fail path counts as success without the
			// follow-through check. The last-follow preferences are left unchanged.
			i_status = 1;
		}
		else
		{
			i_status = 1;
			// The previous follow is verified only when it was not to a private account, whose
			// request may still be pending.
			if (Util.getPrefs(Util.user, "lastIsPrivate", 0) == 0) {
				// Добавим проверку, что на последнего фолловейра успешно оформлена подписка
				String lastId = db.getPrefs("lastUserId");
				String lastUserName = db.getPrefs("lastUserName");
				String lastVkId = db.getPrefs("lastUserVkId");
				// Returns 0 and pauses the job when the previously followed account no longer
				// shows as followed.
				i_status = checkFollowSuccess(lastId, lastUserName, lastVkId);
			}

			// Сохраним данные текущего фолловейра
			db.setPrefs("lastUserId", UID);
			// The current target is saved only after the check, so the next successful follow
			// verifies this one.
			db.setPrefs("lastUserName", UserName);
			db.setPrefs("lastUserVkId", vkId);
			Util.setPrefs(Util.user, "lastIsPrivate", db.getJobPrivate(JID));
		}
		return i_status;
	}

	/**
	 * Verifies the stored previous follow with userFriendship mode 2. An empty ID gives 1 with
	 * nothing to check; −1 calls tm.add(60); 0 pauses the job; any other value gives 1.
	 */
	private int checkFollowSuccess(String uid, String userName, String vkId) {
		int result = 0;
		Log.d("MyLog", "checkFollowSuccess - uid = " + uid + " userName = " + userName);
		if (uid == null || uid.isEmpty()) {
			result = 1;
		} else {
			int r = inst.userFriendship(uid, 2);
			if (r == -1) {
				Util.addLog("3 " + Util.getWrapContext().getResources().getString(R.string.TrafficError60),user);
				tm.add(60);
				_release();
			} else if (r == 0) {
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.FollowAtError)
						+ ": " + (LoginLink(userName) + "  " + vkUserLink(vkId)),user);
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.IGCancelFollow),user);
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.JobStop),user);
				db.SetJobPause(1);
				_release();
			} else {
				result = 1;
			}
		}
		return result;
	};

	/**
	 * Likes recent posts of one target. It returns 1 after liking, 0 when skipped, and −1 on a
	 * read error.
	 */
	public int Like_Count(String UID, int JID, int Count, Users user)
	{
		DB db = user.getDb();

		// Records flagged private are skipped before any request is made.
		if (db.getJobPrivate(JID) == 1)
		{
			return 0;
		}

		Map<String, String> map_info = new HashMap();
		map_info = inst.getUsernameInfo( UID);
		String UserName = db.getJobUserName(JID);
		String vkId = db.getJobSource(JID);

		// The user name stands in for an empty ID in the error logs.
		String tempUUID;
		if (UID != null && !UID.isEmpty()) {
			tempUUID = UID;
		} else {
			tempUUID = UserName;
		}

		if (map_info == null)
		{
			Util.addLog("1 " + Util.getWrapContext().getResources().getString(R.string.UsersTraficError) + ": " + tempUUID,user);
			Util.addLog(" " + map_info, user);
			return -1;
		}

		String status = map_info.get("status");
		if (status==null)
		{
			Util.addLog("1.1 " + Util.getWrapContext().getResources().getString(R.string.UsersTraficError) + ": " + tempUUID,user);
			Util.addLog(" " + map_info.toString(), user);
			return -1;
		}

		// A "fail" status skips the target. Only the account-not-found message also marks the
		// record done.
		if (status.compareTo("fail") == 0)
		{
			String message = map_info.get("message");

			if (message.compareTo("Аккаунт не найден") == 0)
			{
				//AccountNotFound
				db.setJobStatus(JID, 1);
			}

			return 0;
		}

		if ( map_info.get("is_private") == null)
		{
			Util.addLog("2 " + Util.getWrapContext().getResources().getString(R.string.UsersTraficError)+": " + UID,user);
			return -1;
		}

		String is_private = map_info.get("is_private").toString();
		if (is_private.compareTo("true") == 0)
		{
			return 0;
		}

		int countL = db.countJobL24();

		// The daily like limit is checked here too, so a full quota sends no further likes.
		if (countL >= LikeLimit) return 0;

		ArrayList<Map> Media = new ArrayList<Map>();

		// In order mode, Count posts are requested and each is liked. In random mode, 20 posts are
		// requested as a pool for random picks.
		if (Util.getPrefs(user,"like_random",0) == 0)
		{
			Media = inst.getMedia(UID, "",Count);
		}
		else	//Ставить лайки рандомно
		{
			Media =inst.getMedia(UID, "",20);
		}

		if(Media==null)
		{
			Util.addLog(Util.getWrapContext().getResources().getString(R.string.PublicationErrorTrafic),user);
			return -1;
		}

		int CountMed = Media.size();		//Определяем количество публикаций
		if (CountMed==0) return 0;

		Map<String, String> data;
		String MediaID,MediaName;

		String MediaCode;

		long t;

		long tt =Long.parseLong("14845875240");

		if (Util.getPrefs(user,"like_random",0) == 0)
		{
			for (int ii = 0; ii < CountMed; ii += 1)
			{
				data = new LinkedHashMap<String, String>();
				data = Media.get(ii);

				// The first post that lacks an ID, time or code stops liking and returns 0. Likes
				// already sent stay recorded.
				if (data.get("")==null || data.get("created") == null || data.get("code") == null)
				{
					Util.addLog(Util.getWrapContext().getResources().getString(R.string.PublicationErrorTrafic2),user);
					return 0;
				}

				MediaID = data.get("").toString();					//Получаем строку с ID Media
				MediaCode = data.get("code").toString();

				t = Long.parseLong(data.get("created").toString());
				if (t < tt)
				{
					t = (t * 1000);
				}
				MediaName = DateFormat.format("yyyy-MM-dd hh:mm:ss a", t).toString();

				inst.like(MediaID);
				Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + " " + Util.getWrapContext().getResources().getString(R.string.LikeAdd) + ": " + PictureLink(MediaCode, MediaName), user);
				db.addStatL(UserID, MediaID);

				// Waits 1000 to 2999 ms between likes (nextInt(2000) + 1000).
				Random rr = new Random();
				Util.sleep(rr.nextInt(2000) + 1000);

			}

			if (CountMed > 1)
			{
				Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.LikeAddFrom).toString(), String.valueOf(CountMed)),user);
			}

			return 1;
		}
		else	//постановка лайков рандомно			
		{
			Random r;

			// "folow_like_count" sets how many random likes to give. 0 or less sends none and
			// returns 0.
			int lk = Util.getPrefs(user,"folow_like_count",1);
			int m;

			if (lk > 0)
			{
				for (int ii = 1; ii <= lk; ii += 1)
				{
					// Определяем номер лайкаемой публикации
					r = new Random();
					// Picks are independent, so the same post can be chosen more than once. With a
					// single post the index is always 0.
					if (CountMed > 1)	m = r.nextInt(CountMed);
					else m = 0;		// Если минимум 1 публикации то индекс в базе публикаций 0

					data = new LinkedHashMap<String, String>();
					data = Media.get(m);

					if (data.get("")==null || data.get("created") == null || data.get("code") == null)
					{
						Util.addLog(Util.getWrapContext().getResources().getString(R.string.PublicationErrorTrafic2),user);
						return 0;
					}
					
					MediaID = data.get("").toString();

					t = Long.parseLong(data.get("created").toString());
					if (t < tt)
					{
						t = (t * 1000);
					}

					MediaName = DateFormat.format("yyyy-MM-dd hh:mm:ss a", t).toString();

					inst.like(MediaID);
					Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.LikeAddFrom2).toString(), (LoginLink(UserName) + "  " + vkUserLink(vkId)), PictureLink(data.get("code").toString(), MediaName)),user);
					db.addStatL(UserID, MediaID);

					Random rr = new Random();
					Util.sleep(rr.nextInt(2000) + 1000);
				}

				if (lk > 1)
				{
					Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.LikeAddFrom3).toString(), String.valueOf(lk), (LoginLink(UserName) + "  " + vkUserLink(vkId))),user);
				}

				return 1;
			}
			else	//Лайков не ставить
			{
				return 0;
			}
		}
	}

	/**
	 * Likes and then follows one target, records statistics, and marks the record done whatever
	 * the outcome.
	 */
	public void jobFollow(String _UserID, int _JobID, Users user)
	{
		int retL = 0;
		int retF = 0;

		// Likes run when "folow_like_count" is above 0. The follow runs when "like_switch" is 1.
		if (Util.getPrefs(user,"folow_like_count",1) > 0) retL = Like_Count(_UserID,_JobID,Util.getPrefs(user,"folow_like_count",1), user);	//Ставим лайки
		if (Util.getPrefs(user,"like_switch",1) == 1) retF = Follow(_UserID,_JobID, user);	// Подписываемся

		// A statistics row is written only if at least one action succeeded. dont = 1 marks a row
		// where only likes happened.
		if (!followmy && (retF == 1 || retL == 1))
		{
			//-------------------------------------------------
			// Записываем данные задания
			String taskType = db.getJobType();
			String taskSubType = db.getJobSubType();
			String ownerId = Util.user.getUserID();
			String IDAuditory = db.getJobUserID();
			String UserName = db.getJobUserName(_JobID);
			String followName = db.getJobFollowName();
			int dont = 0;

			if (retF == 0)
			{
				dont = 1;
			}
			db.addStatF(followName,IDAuditory,_UserID,UserName, taskType, taskSubType, ownerId, dont);
		}

		// The record is marked done and counted as performed even when both actions returned 0.
		db.setJobStatus(_JobID, 1);
		db.IncrementCountDoneJob();
	}

	/**
	 * Sends an unfollow for one target. It returns 1 on success, 0 when the account still shows as
	 * followed (the job is paused), and −1 on a traffic error.
	 */
	public int UnFollow (String UID, int JID, Users user)
	{
		DB db = user.getDb();

		Map<String, String> map_friendship = new HashMap();
		String UserName = db.getJobUserName(JID);
		String vkId = db.getJobSource(JID);

		map_friendship = inst.Follow(UID,true);
		try
		{
			// A missing following value, or one shorter than 4 characters, counts as a traffic
			// error and calls tm.add(60).
			if (map_friendship == null || map_friendship.get("following") == null || map_friendship.get("following").length() < 4)
			{
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.TrafficError60),user);
				tm.add(60);
				_release();
				return -1;
			}

			// Still following after the unfollow request is treated as hitting the platform's
			// unfollow limit, so the job is paused.
			if (map_friendship.get("following").compareTo("true")==0)
			{

				Util.addLog(Util.getWrapContext().getResources().getString(R.string.UnfollowAtError) + ": " + (LoginLink(UserName) + "  " + vkUserLink(vkId)),user);
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.UnfollowLimit),user);
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.JobPause),user);

				db.SetJobPause(1);
				_release();
				return 0;
			}
		}
		catch (Exception ex)
		{
			Util.addLog("map_friendship: " + map_friendship, user);
			Util.addLog(Util.getWrapContext().getResources().getString(R.string.TrafficError60),user);
			tm.add(60);

			_release();
			return -1;
		}

		db.setJobStatus(JID,1);

		db.addStatU(UID);

		Util.addLog(Util.getWrapContext().getResources().getString(R.string.UnfollowAt) + ": " + (LoginLink(UserName) + "  " + vkUserLink(vkId)),user);

		// Under a FOLLOW job, unfollows are counted separately. At "unfollow_auto_count" (default
		// 100), the remaining unfollow records are deleted and the counter is reset.
		if (JobType.equals("FOLLOW"))
		{
			int cou = db.getJobUnfollowCount();
			cou++;
			db.setJobUnfollowCount(cou);
			if (cou >= Util.getPrefs(user,"unfollow_auto_count",100))
			{
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.UnfollowFinish),user);
				Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.UnfollowFinish2).toString(), String.valueOf(cou)),user);

				db.deleteJobsUnfollow();
				db.setJobUnfollowCount(0);
			}
		}
		else db.IncrementCountDoneJob();

		_release();
		return 1;
	}

	//Фильтр для FOLLOW
	public int FollowFilterUserID(String UID, int JID, Users user)
	{
		// Set to 2 at the start of each filter pass. It is set to 1 before the business check.
		TypeApi = 2;

		// -2 - не удалось прочитать публикации
		// -1 - ошибка
		// 1 - можно
		// 0 - нельзя

		DB db = user.getDb();

		String UserName = db.getJobUserName(JID);
		String vkId = db.getJobSource(JID);

		//Проверяем не преследуется ли уже ранее этот пользователь
		if ( (db.followedUser(UID, UserName)) && !followmy)
		{
			// Targets already followed through the app are skipped. The user name comes from the
			// follow record for the log.
			UserName = db.followedUserName(UID);

			Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ":" + Util.getWrapContext().getResources().getString(R.string.Miss),user);
			return 0;
		}
		else
		{
			// With "followF_switch" on, targets rejected in an earlier filter pass (FiltF) are
			// skipped without a profile request.
			if (Util.getPrefs(user,"followF_switch",1) == 1)
				if (db.FiltF(UID) && !followmy)
				{
					UserName = db.getJobUserName(JID);
					Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ":" + Util.getWrapContext().getResources().getString(R.string.Miss29),user);
					return 0;
				}
		}


		// A single profile request supplies all the fields the checks below use. Code 2 marks the
		// record done; code 1 and other codes return −1.
		InstagramUser igu = new InstagramUser(db.getJobUserName(JID), UID, httpClient,inst);

		if(igu.getError())
		{
			if(igu.getErrorCode()==1)
			{
				// требуется востановление после ошибки
				Util.addLog(igu.getErrorMessage(), user);
				return -1;
			}
			else if(igu.getErrorCode()==2)
			{
				db.setJobStatus(JID, 1);
				Util.addLog(igu.getErrorMessage(), user);
				return 0;
			}
			else
			{
				// неизвестный код ошибки
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.UnknownErrorIgu), user);
				return -1;
			}
		}

		// The record's user name is updated to the name returned by the profile.
		db.setJobUserName(JID,igu.UserName);

		String external_url= igu.external_url;
		String profile_pic_url = igu.profile_pic_url;
		String biography = igu.biography ;
		String full_name = igu.full_name;
		int media_count = igu.media_count;
		int following = igu.following ;
		int follower = igu.follower;
		boolean privat = igu.privat;
		boolean business = igu.business;
		UserName = igu.UserName;

		// The bio and full name are uppercased so that the uppercased keyword lists match
		// regardless of case.
		biography = biography.toUpperCase();
		full_name = full_name.toUpperCase();

		// Each check below that rejects a target also stores it with addFiltF, so a later pass can
		// skip it early.
		int MaxFollowings = Util.getPrefs(user,"MaxFollowings",0);
		int MinFollowers = Util.getPrefs(user,"MinFollow",0);
		int MaxFollowers = Util.getPrefs(user,"MaxFollow",0);
		int photoProfile = Util.getPrefs(user,"photo_switch",0);
		int media = Util.getPrefs(user,"MediaCount",0);
		int UrlList = Util.getPrefs(user,"Url_list",3);
		int BusList = Util.getPrefs(user,"Busines_list",3);

		int _leftSetting = Util.getPrefs(user,"media_day_left",1000);

		int follow_privat_media = Util.getPrefs(user,"follow_privat_media",1);

		//Проверяем приватность пользователей
		if (privat)
		{
			// Private accounts are rejected only when "private_switch" is 1.
			if (Util.getPrefs(user,"private_switch",0) == 1)
			{
				Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss3),user);
				db.addFiltF(UID, UserName);
				return 0;
			}
		}

		//Проверка наличия фотографии профиля
		if (photoProfile == 1)
		{
			// With "photo_switch" set to 1, an empty profile picture URL rejects the target.
			if (profile_pic_url.equals(""))
			{
				Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss4),user);
				db.addFiltF(UID, UserName);
				return 0;
			}
		}

		//Только русские инста юзеры
		if (Util.getPrefs(user,"russ_only",0) == 1)
		{
			// Rejects the target when neither the bio nor the name passes Util.isRussian.
			if (Util.isRussian(biography) == false && Util.isRussian(full_name.toUpperCase()) == false)
			{
				Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss5),user);
				db.addFiltF(UID, UserName);
				return 0;
			}
		}

		//Проверка наличия ссылки внешней в аккаунте
		if (UrlList == 1)
		{
			// "Url_list" 1 requires an external link. 2 requires the link, if present, to contain
			// one of the keywords. The default of 3 skips both checks.
			if (external_url.equals(""))
			{
				Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss6),user);
				db.addFiltF(UID, UserName);
				return 0;
			}
		}

		// При наличии ссылки во внешней ссылке, производим проверку ключевного слова
		if (UrlList == 2)
		{
			boolean fl = false;

			if (external_url.equals("") == false)
			{
				String ext_url = external_url.toUpperCase();

				String key_url = Util.getPrefs(user,"KeyURL");
				key_url = key_url.toUpperCase().trim();

				if (!key_url.equals(""))
				{
					// Keywords are separated by newlines or semicolons. "SHOP;promo" becomes SHOP
					// and PROMO, and either matches a link containing it.
					key_url = key_url.replace("\n",";");

					String[] s = key_url.split(";");

					String val = "";
					for (int i1 = 0; i1 < s.length; i1++)
					{
						val = s[i1];
						if (!val.equals(""))
						{
							if (ext_url.contains(val))
							{
								fl = true;
								break;
							}
						}
					}
				}

				// A link with no matching keyword is rejected, including when the keyword list is
				// empty.
				if (fl == false)
				{
					Util.addLog( "" + LoginLink(UserName) + "  " + vkUserLink(vkId) + ":" + Util.getWrapContext().getResources().getString(R.string.Miss7) + ": " + ext_url,user);
					db.addFiltF(UID, UserName);
					return 0;
				}
			}
		}

		// Проверка по подписчикам и подпискам
		if (follower < MinFollowers)
		{
			// The minimum follower count always applies. Its default of 0 passes everyone.
			Util.addLog( "" + LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss8) + " " + follower + " < " + MinFollowers + "",user);
			db.addFiltF(UID, UserName);
			return 0;
		}

		// A maximum follower count of 0 disables this check.
		if (MaxFollowers>0)
			if (follower > MaxFollowers)
			{
				Util.addLog( "" + LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss8) + " " + follower + " > " + MaxFollowers + "",user);
				db.addFiltF(UID, UserName);
				return 0;
			}

		// Unlike the follower maximum, this comparison is not skipped when "MaxFollowings" is 0.
		if (following > MaxFollowings)
		{
			Util.addLog( "" + LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss9) + " " + following + " > " + MaxFollowings + "",user);
			db.addFiltF(UID, UserName);
			return 0;
		}

		// Проверка описания и имени аккаунта на ключевые слова
		String string = "";

		// The bio and name keywords act as a block list. Any keyword found in the bio, then any
		// found in the full name, rejects the target.
		string = Util.getPrefs(user,"KeyWord").trim();
		string = string.toUpperCase();

		if (!string.equals(""))
		{
			string = string.replace("\n",";");
			String[] s = string.split(";");

			String val = "";
			for (int i1 = 0; i1 < s.length; i1++)
			{
				val = s[i1];
				if (!val.equals(""))
				{
					if (biography.contains(val))
					{
						Util.addLog( "" + LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss10) + " " + val + "",user);
						db.addFiltF(UID, UserName);
						return 0;
					}
				}
			}

			val = "";
			for (int i1 = 0; i1 < s.length; i1++)
			{
				val = s[i1];
				if (!val.equals(""))
				{
					if (full_name.contains(val))
					{
						Util.addLog( "" + LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss11) + " " + val + "",user);
						db.addFiltF(UID, UserName);
						return 0;
					}
				}
			}
		}

		//Проверяем количество публикаций в аккаунте
		if (media != 0 && media_count < media)
		{
			// A "MediaCount" of 0 disables the minimum post count.
			Util.addLog( "" + LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss12) + " " + media_count + " < " + media + "",user);
			db.addFiltF(UID, UserName);
			return 0;
		}


		// Проверка давности последней публикации
		if (_leftSetting > 0)
		{
			// The post-age check is skipped when "media_day_left" is 0 or less. Its default is
			// 1000 days.
			int _left = 0;
			TypeApi = 2;

			// Private accounts are rejected when "follow_privat_media" is 0 and pass this check
			// when it is 1.
			if(privat && follow_privat_media == 0)
			{
				
				Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss13),user);
				db.addFiltF(UID, UserName);
				return 0;
			}
			
			if(privat && follow_privat_media == 1)
			{
				/* пропускаем фильтр: публикации приватных аккаунтов закрыты */
			}
			else
			{
				if (media_count == 0)
				{
					Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.Miss14).toString(), (LoginLink(UserName) + "  " + vkUserLink(vkId)), String.valueOf(_leftSetting)), user);
					db.addFiltF(UID, UserName);
					return 0;

				}

				_left = igu.getLeftDayLastPublic();
	
				if(_left==-1){
					Util.addLog(LoginLink(UserName)+"  " + vkUserLink(vkId)+": " + Util.getWrapContext().getResources().getString(R.string.PublicationReadErrorUpper),user);
					// An unreadable post list returns −2, which the callers treat as done without
					// caching the target.
					return -2;
				}
	
				// The target is rejected when its last post is older than the limit. For example,
				// 45 days against a setting of 30 is rejected.
				if (_left > _leftSetting)
				{
					Util.addLog( String.format(Util.getWrapContext().getResources().getString(R.string.Miss15).toString(), (LoginLink(UserName) + "  " + vkUserLink(vkId)), String.valueOf(_left)),user);
					db.addFiltF(UID, UserName);
					return 0;
				}
			}
		}

		if (BusList == 1 || BusList == 2)
		{
			// The business check needs a second profile load through initAPI, with the same
			// error-code handling as the first load.
			TypeApi = 1;

			igu.initAPI();
			if(igu.getError())
			{
				if(igu.getErrorCode()==1)
				{
					// требуется востановление после ошибки
					Util.addLog(igu.getErrorMessage(),user);
					return -1;
				}else if(igu.getErrorCode()==2){
					db.setJobStatus(JID, 1);
					Util.addLog(igu.getErrorMessage(),user);
					return 0;
				}else{
					// неизвестный код ошибки
					Util.addLog(Util.getWrapContext().getResources().getString(R.string.UnknownErrorIgu),user);
					return -1;
				}
			}

			boolean business1 = igu.business;
			// "Busines_list" 1 keeps only business accounts, and 2 rejects them.
			if (BusList == 1 && !business1)
			{
				Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss16),user);
				db.addFiltF(UID, UserName);
				return 0;
			}

			if (BusList == 2 && business1)
			{
				Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss17),user);
				db.addFiltF(UID, UserName);
				return 0;
			}

		}

		//Проверяем друг он вам или нет
		int frend = inst.userFriendship(UID, 1);
		// Mode 1 returning 1 means the target is already connected to the user. Unless followmy is
		// set, the target is skipped and cached.
		if ((frend == 1) && (!followmy))
		{
			UserName = db.getJobUserName(JID);
			Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss18),user);
			db.addFiltF(UID, UserName);
			return 0;
		}

		return 1;
	}
	// Конец Фильтра


	/*Фильтр для UnFollowFilterUserID*/
	public int UnFollowFilterUserID(String UID, int JID, Users user)
	{

		// -2 - не удалось прочитать публикации
		// -1 - ошибка
		// 1 - можно
		// 0 - нельзя

		String UserName = db.followedUserName(UID);
		// The user name comes from the follow history, so the log lines below can link to it.
		String vkId = db.getJobSource(JID);
		// With "unfollow_only_instaflow" on, accounts not followed through the app are never
		// unfollowed.
		int unfollow_only_instaflow = Util.getPrefs(user,"unfollow_only_instaflow",0);

		//Проверяем, был ли этот пользователь подписан через приложение
		if(!db.followedUser(UID, UserName) && unfollow_only_instaflow==1)
		{
			Util.addLog(""+UID+": "+Util.getWrapContext().getResources().getString(R.string.Miss19),user);
			return 0;
		}
		else
		{

			// Days since the follow are whole days. Followed 3.5 days ago gives 3, which a setting
			// of 3 still protects; the account becomes eligible at 4.
			int unleftday =  Util.getPrefs(user,"unfollow_left_day",0);
			if (unleftday>0)
			{
				if (!db.followedUser(UID, UserName))
				{
					Util.addLog(""+UID + " " + Util.getWrapContext().getResources().getString(R.string.Miss21) ,user);
					return 0;
				}else{
					UserName = db.followedUserName(UID);
					long timeFollow = db.followedTime(UID);	//миллисекунды
					long TimeCurr = System.currentTimeMillis();
					int _left = (int)((TimeCurr - timeFollow) / (24 * 60 * 60 * 1000));
					if(_left <= Util.getPrefs(user,"unfollow_left_day",0)){
						Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.Miss20).toString(), (LoginLink(UserName)+"  " + vkUserLink(vkId)), String.valueOf(_left)),user);
						return 0;
					}
				}
			}
		}


		// The client is created here as well, because the unfollow path may run without the follow
		// branch having made one.
		if (httpClient==null) httpClient = new OkHttpClient();

		InstagramUser igu = new InstagramUser(db.getJobUserName(JID), UID, httpClient,inst);

		if(igu.getError())
		{
			if(igu.getErrorCode()==1)
			{
				// требуется востановление после ошибки
				Util.addLog(igu.getErrorMessage(),user);
				return -1;
			}
			else if(igu.getErrorCode()==2)
			{
				db.setJobStatus(JID, 1);
				Util.addLog(igu.getErrorMessage(),user);
				return 0;
			}
			else
			{
				// неизвестный код ошибки
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.UnknownErrorIgu),user);
				return -1;
			}
		}

		UserName = igu.UserName;
		db.setJobUserName(JID,UserName);

		String external_url= igu.external_url;
		String profile_pic_url = igu.profile_pic_url;
		String biography = igu.biography ;
		String full_name = igu.full_name;
		int media_count = igu.media_count;
		int following = igu.following ;
		int follower = igu.follower;
		boolean privat = igu.privat;

		// With "unfollow_left_public_day" set, accounts with no posts are cached and skipped.
		// Accounts whose last post is newer than the setting are also kept.
		int ulpd =  Util.getPrefs(user,"unfollow_left_public_day",0);
		if (ulpd > 0)
		{
			if (media_count == 0)
			{
				Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.Miss22).toString(), (LoginLink(UserName) + "  " + vkUserLink(vkId)), String.valueOf(ulpd)), user);
				db.addFiltU(UID, UserName);
				return 0;

			}

			int _left = igu.getLeftDayLastPublic();

			//Не удалось прочитать публикации
			if (_left==-1)
			{
				Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.PublicationReadErrorUpper),user);
				return -2;
			}

			// A last post 2 days old against a setting of 7 keeps the account followed.
			if (_left < ulpd)
			{
				Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.Miss23).toString(), (LoginLink(UserName) + "  " + vkUserLink(vkId)), String.valueOf(_left), String.valueOf(ulpd)), user);
				db.addFiltU(UID, UserName);
				return 0;
			}
		}

		// Не отписываемся, если подписок меньше чем вдвое больше подписчиков
		if (Util.getPrefs(user,"unfollow_many_follow",0) == 1)
		{
			// With "unfollow_many_follow" on, 300 followers and 500 followings keep the follow,
			// because 500 < 600.
			if (following < follower * 2)
			{
				Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.Miss24).toString(), (LoginLink(UserName) + "  " + vkUserLink(vkId))), user);
				db.addFiltU(UID, UserName);
				return 0;

			}
		}

		// Пропуск тех, у кого подписок меньше чем
		int unf_followings = Util.getPrefs(user,"unfollow_size_followings",0);
		// Accounts following fewer than "unfollow_size_followings" are kept. 0 disables the check.
		if (unf_followings > 0)
		{
			if (following < unf_followings)
			{
				Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.Miss28).toString(), (LoginLink(UserName) + "  " + vkUserLink(vkId)), String.valueOf(unf_followings), String.valueOf(following)), user);
				db.addFiltU(UID, UserName);
				return 0;
			}
		}

		// Пропуск тех, у кого подписчиков меньше чем
		int unf_follow = Util.getPrefs(user,"unfollow_size_follow",0);
		// Accounts with fewer followers than "unfollow_size_follow" are kept. 0 disables the
		// check.
		if (unf_follow > 0)
		{
			if (follower < unf_follow)
			{
				Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.Miss30).toString(), (LoginLink(UserName) + "  " + vkUserLink(vkId)), String.valueOf(unf_follow), String.valueOf(follower)), user);
				db.addFiltU(UID, UserName);
				return 0;
			}
		}

		//Проверка на наличие вас в друзьях/подписчиках
		int frend = inst.userFriendship(UID, 1);
		//Проверка на наличие галочки
		int frend_no_unfollow = Util.getPrefs(user,"unfollow_frend",0);

		// A failed friendship check returns −1, which ends the round.
		if (frend == -1)
		{
			Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss25),user);
			return -1;
		}

		// Mutual follows are kept only when "unfollow_frend" is 1. They are not cached, so they
		// are checked again later.
		if ((frend == 1) && (frend_no_unfollow == 1))
		{
			Util.addLog(LoginLink(UserName) + "  " + vkUserLink(vkId) + ": " + Util.getWrapContext().getResources().getString(R.string.Miss26),user);
			return 0;
		}


		// Проверка на UNFOLLOW WhiteList
		String UserE = UserName.toUpperCase().trim();
		// The whitelist is split on commas, spaces, newlines and semicolons and compared in
		// uppercase. A name is protected only by an exact match with one entry.
		String string = Util.getPrefs(user,"UnfollowWhiteList");
		string = string.trim();

		if (!string.equals(""))
		{
			string = string.replace(",",";");
			string = string.replace(" ",";");
			string = string.replace("\n",";");
			string = string.toUpperCase();

			String[]  s = string.split(";");

			String val = "";

			for (int i = 0; i < s.length; i++)
			{
				val = s[i];
				if (!val.equals(""))
				{
					if (val.equals(UserE))
					{
						Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.Miss27).toString(), (LoginLink(UserName) + "  " + vkUserLink(vkId))), user);
						db.addFiltU(UID, UserName);
						return 0;
					}
				}
			}
		}

		// 1 tells the caller to mark the record passed and unfollow it.
		return 1;
	};
	// Конец Filter UL

	public void UpdateJobs(Users user)
	{
		// Loads the next batch of targets for the job from the stored paging cursor (MaxID). An
		// empty cursor ends the job.
		DB db = user.getDb();
		String MaxID = db.getJobMaxID();

		// Для VK пока остались шаги выгрузки, задание не обновляем
		if(JobSubType.equals("VK")){
			// A VK job with parts still pending loads nothing here. parceVkPart adds its records
			// instead.
			int count  = db.getVkCount();
			int steps = count / 1000;
			int step = db.getVkStep();
			if (step <= steps) {
				return ;
			}
		}

		// An empty cursor means every page was consumed. The job is deactivated, paused, marked
		// complete and a notification is sent.
		if (MaxID.equals(""))
		{
			//MaxID пустой происходит завершение работы и остановка задания
			db.SetJobActivity(0);
			db.SetJobPause(1);

			Util.addLog(Util.getWrapContext().getResources().getString(R.string.JobEnd),user);
			db.JobCompleted(1);
			Notifi NF = new Notifi();
			NF.sendNotif(context, "@" + user.getLogin() + ":" + Util.getWrapContext().getResources().getString(R.string.JobsEnd),
					Util.getWrapContext().getResources().getString(R.string.JobsEndNotific));

			_release();
			return;
		}

		Util.addLog(Util.getWrapContext().getResources().getString(R.string.JobUpdate),user);

		//MaxID не пустой обновляем задание
		String  UserID = db.getJobUserID();

		ArrayList<Map>  UsersID = new ArrayList<Map>();

		if (JobType.equals("FOLLOW"))
		{

			if (JobSubType.equals(""))
			{
				// Job flag 1 reads the audience account's followings, and any other value reads
				// its followers. A null result calls tm.add(30) and the load is retried in a later
				// round.
				UsersID = inst.getUsersByRelationships(db.getJobFlag() == 1 ? "following" : "followers", UserID, MaxID, 0);
				if(UsersID==null)
				{
					// Ошибка загрузки
					tm.add(30);
					_release();
					return;
				}
			}else if(JobSubType.equals("TAG")){
				// Tag jobs read the feed of the stored hashtag name. Geo jobs read the feed for
				// the stored place ID.
				UsersID = inst.getHashFeed(db.getJobFollowName()); //Имя хештега
				if(UsersID==null)
				{
					// Ошибка загрузки
					tm.add(30);
					_release();
					return;
				}
			}else if(JobSubType.equals("GEO")){
				UsersID = inst.getGeoFeed(UserID);
				if(UsersID==null)
				{
					// Ошибка загрузки
					tm.add(30);
					_release();
					return;
				}
			}else{
				UsersID = inst.getUsersByRelationships(db.getJobFlag() == 1 ? "following" : "followers", UserID, MaxID, 0);
				if(UsersID==null)
				{
					// Ошибка загрузки
					tm.add(30);
					_release();
					return;
				}
			}

			int CountJob = UsersID.size();

			// An empty page is treated as the end of the audience, so the job is paused and
			// completed.
			if (CountJob == 0)
			{
				//Не получены фолловеры
				db.SetJobPause(1);
				Util.addLog(Util.getWrapContext().getResources().getString(R.string.JobEnd), user);
				db.JobCompleted(1);

				Notifi NF = new Notifi();
				NF.sendNotif(context,"@" + user.getLogin() + ":" + Util.getWrapContext().getResources().getString(R.string.JobsEnd),
						Util.getWrapContext().getResources().getString(R.string.JobsEndNotific));

				_release();
				return;
			}


			int i = 0;

			for (i = 0; i < CountJob; i++)
			{
				Map<String, String> data = new LinkedHashMap<String, String>();
				data = UsersID.get(i);

				// Each user becomes a FOLLOW record with status "0".
				db.addJobL(data.get("user_id"),"",data.get("user_Name"), "0", "FOLLOW");
			}

			Util.addLog(Util.getWrapContext().getResources().getString(R.string.FollowList)+" " + i,user);
			// Duplicate follow records are removed after loading, and the job's unfollow counter
			// is reset.
			db.delRepeatFollow(user);
			db.setJobUnfollowCount(0);
		}

		if (JobType.equals("UNFOLLOW"))
		{
			// UNFOLLOW jobs reload the user's own followings from the cursor.
			UsersID = inst.getUsersByRelationships("following", UserID , MaxID,0);
			if(UsersID==null)
			{
				// Ошибка загрузки
				tm.add(30);
				_release();
				return;
			}

			int CountJob = UsersID.size();

			int i = 0;

			for (i = 0; i < CountJob; i++)
			{
				Map<String, String> data = new LinkedHashMap<String, String>();
				data = UsersID.get(i);
				db.addJobL(data.get("user_id"),"",data.get("user_Name"), "0", "UNFOLLOW");
			}

			Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.UnfollowListAddUsers).toString(), String.valueOf(i)),user);
			// The unfollow filter caches are cleared, so newly loaded accounts are judged afresh.
			db.delFilterLeftDay(user);
			db.delFilterUnFollow(user);
			db.delFilterUnfollowOnlyInstaFlow(user);
		}

	}

	/**
	 * Returns true when the follow schedule is off or the current minute lies within the set
	 * hours.
	 */
	public boolean ClockAllowFollow()
	{
		if (Util.getPrefs(user,"time_follow",0) == 1)
		{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			int h = c.get(Calendar.HOUR_OF_DAY);
			int m = c.get(Calendar.MINUTE);

			// Times are minutes since midnight. The default 08:00–20:00 gives 480–1200, so 20:00
			// is allowed and 20:01 is not. A start later than the stop rejects every minute.
			int curT = h * 60 + m;
			int startT = Util.getPrefs(user,"hour_on",8) * 60 + Util.getPrefs(user,"minute_on",0);
			int stopT = Util.getPrefs(user,"hour_off",20) * 60 + Util.getPrefs(user,"minute_off",0);

			if (curT < startT)
			{
				return false;
			}

			if (curT > stopT)
			{
				return false;
			}

		}

		return true;
	}

	/**
	 * Filters one record ahead of use. It returns true to keep the pre-filter loop going and false
	 * to end the round.
	 */
	public boolean FollowFilter(Users user)
	{
		DB db = user.getDb();
		String[] ret;

		//Задание на подписку
		int JobID = db.getCurrentJobFilterFollow();

		if (JobID == 0) return false;
		ret = db.getCurrentJobId(user, JobID);
		String UserID = ret[0];

		if (Util.if_Str_Length_0(UserID)) return false;

		// Username records are resolved as in the main loop. A failed lookup marks the record done
		// and still returns true.
		if (!Util.isNumber(UserID.trim()))
		{
			InstagramUser igu = new InstagramUser(UserID, "", httpClient,inst);
			if (igu.getError())
			{
				Util.addLog("" + igu.getErrorMessage(), user);
				db.setJobStatus(JobID, 1);
				db.setJobFilter(JobID, 1);
				db.IncrementCountDoneJobTotal();
				return true;
			}
			UserID = igu.UID;
		}

		//Получаем результат фильтрации
		int rez = FollowFilterUserID(UserID,JobID, user);
		// Rejected records are marked done with filter 1. Passed records get filter 2 and wait for
		// a later round to act on them.
		if (rez == 0)
		{
			db.setJobStatus(JobID, 1);
			db.setJobFilter(JobID, 1);
			db.IncrementCountDoneJobTotal();
			return true;
		}
		// Пользователь прошёл фильтр
		if (rez == 1)
		{
			db.setJobFilter(JobID, 2);
			return true;
		}
		//ошибка
		if (rez == -1)
		{
			// An error returns false, and the caller reschedules with the seconds left in the
			// slot.
			return false;
		}
		if (rez == -2)
		{
			db.setJobStatus(JobID, 1);
			db.setJobFilter(JobID, 1);
			db.IncrementCountDoneJobTotal();
			return true;
		}

		return false;
	}
	// конец filterJobF


	public boolean UnFollowFilter(Users user)
	{
		// Unfollow counterpart of FollowFilter, with the same return meaning. Records with plain
		// IDs are used without resolving.
		DB db = user.getDb();
		String[] ret;

		int JobID = db.getCurrentJobFilterUnFollow();

		if (JobID == 0) return false;

		ret = db.getCurrentJobId(user, JobID);
		String UserID = ret[0];

		if (Util.if_Str_Length_0(UserID)) return false;

		int rez = UnFollowFilterUserID(UserID,JobID, user);

		if (rez == 0)
		{
			db.setJobStatus(JobID, 1);
			db.setJobFilter(JobID, 1);
			// Skipped records count toward the total only for UNFOLLOW jobs, matching the main
			// loop.
			if (JobType.equals("UNFOLLOW")) db.IncrementCountDoneJobTotal();
			return true;
		}

		// Пользователь прошёл фильтр
		if (rez == 1)
		{
			db.setJobFilter(JobID, 2);
			return true;
		}

		if (rez == -1)
		{
			return false;
		}

		if (rez == -2)
		{
			db.setJobStatus(JobID, 1);
			db.setJobFilter(JobID, 1);
			if (JobType.equals("UNFOLLOW")) db.IncrementCountDoneJobTotal();
			return true;
		}

		return false;
	}
	// конец filterJobU

	private void parceVkPart(int step, int currentJobCount){
		// Builds the request bundle from the job's stored VK source and fetches one part by step
		// index.
		Bundle bundle = Util.getVkBundle(db.getVkSource());
		int status = SearchUsersInGroup.getUsersPart(step, bundle );
		if (status > 0) {
			Map<String, String> users = Util.user.getDb().getVkUsers();
			for (String source : users.keySet()) {
				// Each key of the returned map is the VK source and each value is the ID stored as
				// a FOLLOW record. The job's total count grows by the map size.
				db.addJob(users.get(source), "FOLLOW", 0, source);
			}
			db.SetCountJob(db.getCountJob() + users.size());
			Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.addCountVK).toString(), String.valueOf(users.size())),user);
		}
		// Progress is the step times 1000, capped at the total. With step 3 and a total of 2500,
		// the log shows 2500 of 2500.
		int countDone = db.getVkStep() * 1000;
		int countAll = db.getVkCount();
		if (countDone > countAll) countDone = countAll;

		String strCompleted = String.format(Util.getWrapContext().getResources().getString(R.string.Mess7).toString(), String.valueOf(countDone), String.valueOf(countAll));
		Util.addLog(strCompleted, user);
	}

	// Сброс флага запуска и освобождение блокировки процессора
	public void _release()
	{
		// Every exception is swallowed, so calling this from any path, finalize included, cannot
		// fail the caller.
		try
		{
			if (user != null) user.setJobStarted(false);

			// The isHeld check lets paths that call _release more than once release the lock only
			// once.
			if(wl.isHeld()) wl.release();

		}catch(Throwable th){
			// на всякий случай
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Users getUser() {
		return user;
	}

	/**
	 * Must be called before a broadcast is handled. The worker thread reads this user for every
	 * gate and job step.
	 */
	public void setUser(Users user) {
		this.user = user;
	}

}
