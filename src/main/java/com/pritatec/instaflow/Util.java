/*
 * Process-wide state and helpers. The static user, users and dbs fields hold the current account,
 * all accounts and the system database. reInitUser fills them and picks the account saved under
 * "UserID", and most helpers then work on that account's DB. Job control writes the job's flags
 * and counters to the account DB, then wakes BroadCastService through PhenixStart. Prefs come in
 * two layers: device-wide SharedPreferences and each account's Prefs table. getWrapContext lets
 * code without an activity reach resources and services in the chosen language.
 */
package com.pritatec.instaflow;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pritatec.instaflow.Classes.ListUsers;
import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.Classes.mLog;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.Instagramm.LinkType;
import com.pritatec.instaflow.Threads.BroadCastService;
import com.pritatec.instaflow.history.Task;
import com.pritatec.instaflow.util.MyContextWrapper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared state (current account, all accounts, system database) and helpers used across the app.
 */
public class Util {
    /**
     * Null until reInitUser finds an account; startTask, getVkBundle and the settings screen read
     * it directly.
     */
    public static Users user;
    public static ListUsers users;
    public static SystemDB dbs;
    public static String LastInstagramMessage;

    //------------------------------------------------------------------------------------------
    // Context, locale, process
    //------------------------------------------------------------------------------------------

    private static Context wrapContext;
    /**
     * The language the cached wrapper was built for, so a language change builds a new wrapper.
     */
    private static String wrapLang;

    // The application of this process, wrapped with the chosen language (made once per language); works before any activity.
    public static synchronized Context getWrapContext() {
        try {
            // ActivityThread.currentApplication, called by reflection, gives this process's
            // Application without a context being passed in; any failure is rethrown unchecked.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            String lang = getLang(app);
            // The wrapper is rebuilt when none exists, when the application differs or when the
            // language changed; otherwise the same one is reused.
            if (wrapContext == null || wrapContext.getApplicationContext() != app || !lang.equals(wrapLang)) {
                wrapContext = MyContextWrapper.wrap(app, lang);
                wrapLang = lang;
            }
            return wrapContext;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getLang(Context context) {
        // The context is not used; the result is the default locale's language code, such as "en".
        return Locale.getDefault().getLanguage();
    }

    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                // The entry with this process's pid gives its name; a null list or no match gives
                // "".
                if (p.pid == android.os.Process.myPid()) return p.processName;
            }
        }
        return "";
    }

    public static boolean ServiceISRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and services are matched by class
        // name.
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    // Starts BroadCastService (it runs the jobs in the :remote process) or wakes it if it runs.
    public static void PhenixStart() {
        Context context = getWrapContext();
        Intent intent = new Intent(context, BroadCastService.class);
        intent.setAction("com.pritatec.instaflow.startService");
        context.startService(intent);
    }

    public static String getDeviceID() {
        String id = Settings.Secure.getString(getWrapContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID becomes "", so server calls never send null.
        return id == null ? "" : id;
    }

    public static int getVersionCode() {
        Context context = getWrapContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // Gives 0 when the package info cannot be read.
            return 0;
        }
    }

    //------------------------------------------------------------------------------------------
    // System-wide prefs
    //------------------------------------------------------------------------------------------

    public static SharedPreferences getSharedPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getWrapContext());
    }

    public static String getStringSystemPref(String key) {
        return getSharedPrefs().getString(key, "");
    }

    public static void setStringSystemPref(String key, String value) {
        getSharedPrefs().edit().putString(key, value).apply();
    }

    public static boolean getBooleanSystemPref(String key) {
        return getSharedPrefs().getBoolean(key, false);
    }

    public static void setBooleanSystemPref(String key, boolean value) {
        getSharedPrefs().edit().putBoolean(key, value).apply();
    }

    //------------------------------------------------------------------------------------------
    // Per-account prefs (the account DB's Prefs table)
    //------------------------------------------------------------------------------------------

    public static String getPrefs(Users u, String key) {
        // Needs a non-null account; a missing key gives "".
        String value = u.getDb().getPrefs(key);
        return value == null ? "" : value;
    }

    public static int getPrefs(Users u, String key, int def) {
        // With no account this gives the default, so screens can read prefs before an account is
        // chosen.
        if (u == null) return def;
        return getPrefs(u.getDb(), key, def);
    }

    public static int getPrefs(DB db, String key, int def) {
        try {
            // Any failure gives def, whether the key is missing (null) or the value is not a
            // number: " 45 " gives 45, and "abc" gives def.
            return Integer.parseInt(db.getPrefs(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long getPrefsLong(Users u, String key, long def) {
        try {
            return Long.parseLong(getPrefs(u, key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static int getPrefsTimeTaskSec(Users u, String key, int def) {
        return getPrefs(u, key, def);
    }

    public static void setPrefs(Users u, String key, String value) {
        u.getDb().setPrefs(key, value);
    }

    public static void setPrefs(Users u, String key, long value) {
        u.getDb().setPrefs(key, String.valueOf(value));
    }

    /**
     * Each entry overwrites any pref with the same key.
     */
    public static void importPrefs(DB db, Map<String, String> prefs) {
        for (Map.Entry<String, String> entry : prefs.entrySet()) {
            db.setPrefs(entry.getKey(), entry.getValue());
        }
    }

    //------------------------------------------------------------------------------------------
    // Accounts
    //------------------------------------------------------------------------------------------

    public static DB getUSerDB(Context context, String userID) {
        return new DB(context, userID);
    }

    // Loads the accounts when none are loaded yet and picks the one saved as "UserID" (else the first).
    public static Users reInitUser() {
        // The list is loaded only when it is null or empty, so later calls just pick the current
        // account from the loaded list again.
        if (dbs == null) dbs = new SystemDB(getWrapContext());
        if (users == null || users.size() == 0)
            users = dbs.LoadUsersLogAndPas(new Encrypt(), MainActivity.key, MainActivity.key);
        String curUserID = dbs.getPrefs("UserID");
        // The first account is the default; with no accounts the current account is null, and an
        // unknown saved id keeps the first account.
        user = users.size() > 0 ? users.get(0) : null;
        for (Users u : users) {
            if (u.getUserID() != null && u.getUserID().equals(curUserID)) {
                user = u;
                break;
            }
        }
        return user;
    }

    public static HashMap<String, String> AccIsAvalible(String login, String pass, DB db) {
        return AccIsAvalible(login, pass, db, "", "", "");
    }

    // Logs in on a worker thread (the caller is the UI thread) and waits for the answer.
    public static HashMap<String, String> AccIsAvalible(String login, String pass, DB db, String proxyServer, String proxyLogin, String proxyPass) {
        final HashMap<String, String> result = new HashMap<>();
        final Instagram inst = new Instagram(login, pass, db, proxyServer, proxyLogin, proxyPass);
        Thread auth = new Thread(new Runnable() {
            @Override
            public void run() {
                String errText = getWrapContext().getResources().getString(R.string.errIG);
                try {
                    // Auth() returns JSON text. Status "ok" yields the "pk" and the picture URL;
                    // any other status yields its "message" or errIG; a parse or network failure
                    // is stored as status "fail".
                    JSONObject json = new JSONObject(inst.Auth());
                    result.put("status", json.getString("status"));
                    if (json.getString("status").equals("ok")) {
                        JSONObject loggedUser = json.getJSONObject("logged_in_user");
                        result.put("userID", loggedUser.getString("pk"));
                        result.put("profilePic", loggedUser.optString("profile_pic_url", ""));
                    } else {
                        result.put("message", json.optString("message", errText));
                    }
                } catch (Exception e) {
                    result.put("status", "fail");
                    result.put("message", errText);
                }
            }
        });
        auth.start();
        try {
            // join blocks the caller until the login ends; if the wait is interrupted, the map may
            // be empty or only partly filled.
            auth.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    //------------------------------------------------------------------------------------------
    // Job control (status row of the account DB)
    //------------------------------------------------------------------------------------------

    // Activates the job the caller prepared and hands it to BroadCastService, which schedules it.
    public static void StartJob(String type, Users u) {
        DB db = u.getDb();
        // The job is marked not completed, active and unpaused before the service is woken, so the
        // service finds a runnable job.
        db.SetJobType(type);
        db.JobCompleted(0);
        db.SetJobActivity(1);
        db.SetJobPause(0);
        if (u.getTaskManager() != null) u.getTaskManager().add(0);
        PhenixStart();
    }

    // Pauses a running job; a paused active job is resumed.
    public static void PauseJob(Users u) {
        DB db = u.getDb();
        // An active, paused job restarts with its stored type through StartJob, which clears the
        // pause; any other state only sets the pause and cancels the scheduled run.
        if (db.getJobPause() == 1 && db.getJobActivity() == 1) {
            StartJob(db.getJobType(), u);
            return;
        }
        db.SetJobPause(1);
        if (u.getTaskManager() != null) u.getTaskManager().cancel();
    }

    // Stops the job and clears its queue, counters and paging cursor.
    public static void DeleteJob(Users u) {
        DB db = u.getDb();
        // The job is marked inactive and paused before its queue and counters are cleared.
        db.SetJobActivity(0);
        db.SetJobPause(1);
        if (u.getTaskManager() != null) u.getTaskManager().cancel();
        db.deleteJob();
        db.SetCountJob(0);
        db.SetCountDone(0);
        db.SetCountJobTotal(0);
        db.SetJobMaxID("");
    }

    // Restores a saved task into the current account's job and starts it.
    public static void startTask(Context context, Task task) {
        // Uses the static current account, which must be set; the context is not used.
        user.getDb().restoreTask(task);
        StartJob(task.getType(), user);
    }

    //------------------------------------------------------------------------------------------
    // Logging
    //------------------------------------------------------------------------------------------

    public static void addLog(String message, Users u) {
        DB db = u.getDb();
        long time = System.currentTimeMillis();
        db.addLogMessage(message, time);
        // The account's in-memory log list gets the new entry only when it exists; the entry's id
        // is the one DB reports after the insert.
        if (u.getLogs() != null) u.getLogs().add(new mLog(db.getCurentLogId(), String.valueOf(time), message));
    }

    public static void addLog(String message, DB db) {
        // Writes to the DB only; no in-memory list is updated.
        db.addLogMessage(message, System.currentTimeMillis());
    }

    public static void addLogServ(String tag, String text) {
        Log.d(tag, String.valueOf(text));
    }

    public static void DebugLog(String message, int debugMode, Users u) {
        // Prints only when debugMode is 1.
        if (debugMode == 1) Log.d("instaflow - ", (u == null ? "" : u.getLogin() + ": ") + message);
    }

    public static String getStackTrace(Throwable e) {
        return Log.getStackTraceString(e);
    }

    public static String getFullDate(long millis) {
        // Time first, then day.month.year, in the device's default time zone.
        return new SimpleDateFormat("HH:mm:ss dd.MM.yyyy").format(new Date(millis));
    }

    //------------------------------------------------------------------------------------------
    // Small helpers
    //------------------------------------------------------------------------------------------

    public static boolean if_Str_Length_0(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean if_Null_Str(String s) {
        return s == null;
    }

    public static boolean isNumber(String s) {
        // True for one or more digits; "" gives false, and null throws.
        return s.matches("\\d+");
    }

    public static boolean isRussian(String s) {
        // True if any character lies in the Cyrillic block U+0400–U+04FF; (?s) lets '.' cross
        // newlines, so text spanning several lines also matches.
        return s.matches("(?s).*[\\u0400-\\u04FF].*");
    }

    public static boolean IntToBoolean(int i) {
        return i != 0;
    }

    public static long hoursToMilis(int hours) {
        // The long literal keeps the product from overflowing: 600 hours is 2,160,000,000 ms,
        // which is more than the largest int.
        return hours * 3600000L;
    }

    // A few extra seconds for the next run.
    public static int getRandom() {
        // Gives a value from 0 to 9.
        return new Random().nextInt(10);
    }

    public static void sleep(long millis) {
        try {
            // An interrupt ends the sleep early and is only printed.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------------------------------
    // Crypto / JSON
    //------------------------------------------------------------------------------------------

    public static String md5(String s, Users u) {
        try {
            // %032x pads with leading zeros: BigInteger drops leading zero bytes, so a digest
            // starting with 0x00 would otherwise print fewer than 32 hex digits. The account
            // argument is not used.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String md5(String s, DB db) {
        // The database argument is not used; the hash is the same as in the other overload.
        return md5(s, (Users) null);
    }

    public static String hash_hmac_sha256(String data, String key) {
        try {
            byte[] k = key.getBytes("UTF-8");
            // An empty HMAC key is zero-padded like the single zero byte; SecretKeySpec refuses empty.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(k.length == 0 ? new byte[1] : k, "HmacSHA256"));
            // Padded to 64 hex digits for the same reason as in md5.
            return String.format("%064x", new BigInteger(1, mac.doFinal(data.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // JSON object text with the keys in the map's iteration order.
    public static String json_encode(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            // Keys and values are quoted and escaped, so every value is a JSON string: {a=1}
            // becomes {"a":"1"}.
            sb.append(JSONObject.quote(entry.getKey())).append(':').append(JSONObject.quote(entry.getValue()));
        }
        return sb.append('}').toString();
    }

    //------------------------------------------------------------------------------------------
    // Instagram / VK helpers
    //------------------------------------------------------------------------------------------

    public static boolean getUserPrivate(Instagram inst, String userId, Users u) {
        Map<String, String> info = inst.getUsernameInfo(userId);
        // True only when the info says exactly "true"; null info gives false.
        return info != null && "true".equals(info.get("is_private"));
    }

    public static int getUserFollower(Instagram inst, String userId) {
        try {
            // Missing info, a missing field or a value that is not a number gives 0.
            return Integer.parseInt(inst.getUsernameInfo(userId).get("follower_count"));
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getUserFollowing(Instagram inst, String userId) {
        try {
            return Integer.parseInt(inst.getUsernameInfo(userId).get("following_count"));
        } catch (Exception e) {
            return 0;
        }
    }

    // Media id of a post link .../p/<code>/ : GET <instagram_web_url>p/<code>/ answers {"id":"<media id>"}.
    public static String getMediaIdFromURL(String url) throws IOException {
        // The code ends at '/', '?' or '#': ".../p/ABC123/?x=1" gives "ABC123"; a link without /p/
        // gives null.
        Matcher m = Pattern.compile("/p/([^/?#]+)").matcher(url);
        if (!m.find()) return null;
        // The request blocks, so this must run off the main thread.
        HttpURLConnection http = (HttpURLConnection) new URL(getWrapContext().getString(R.string.instagram_web_url) + "p/" + m.group(1) + "/").openConnection();
        try {
            // Any status other than 200 gives null; I/O errors go to the caller as IOException,
            // while a bad body or a missing "id" gives null.
            if (http.getResponseCode() != 200) return null;
            InputStream is = http.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) != -1; ) body.write(buf, 0, n);
            return new JSONObject(body.toString("UTF-8")).optString("id", null);
        } catch (JSONException e) {
            return null;
        } finally {
            http.disconnect();
        }
    }

    public static void openInstLink(Context context, String link, LinkType type) {
        String url;
        switch (type) {
            case ACCOUNT: url = "https://www.instagram.com/_u/" + link + "/"; break;
            case TAG: url = "https://www.instagram.com/explore/tags/" + link + "/"; break;
            case GEO: url = "https://www.instagram.com/explore/locations/" + link + "/"; break;
            case VK: url = "https://vk.com/club" + link; break;
            default: url = link; break;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity can only start an activity in a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // The VK job source is the group id.
    public static Bundle getVkBundle(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("group_id", source.trim());
        // The filters saved at the start (vk_parser.bundle) as key=value words: online and has_photo are
        // flags, numbers ints, the rest text (a value may hold spaces: "city_name=Saint Petersburg").
        for (String f : user.getDb().getVkBundle().trim().split("\\s+(?=\\w+=)")) {
            String[] kv = f.split("=", 2);
            // A word with no '=' is skipped.
            if (kv.length < 2) continue;
            // Example: has_photo=1 gives true, and any other value gives false.
            if (kv[0].equals("online") || kv[0].equals("has_photo")) bundle.putBoolean(kv[0], kv[1].equals("1"));
            else if (isNumber(kv[1])) bundle.putInt(kv[0], Integer.parseInt(kv[1]));
            else bundle.putString(kv[0], kv[1]);
        }
        return bundle;
    }

    //------------------------------------------------------------------------------------------
    // Maker's server
    //------------------------------------------------------------------------------------------

    public static boolean servEmailConfirmed(String email) {
        // Only a "success" of exactly 1 counts as confirmed.
        return servSuccess("emailconfirmed", "Email", email) == 1;
    }

    public static boolean servWelcomeCheck() {
        return servSuccess("welcomecheck") == 1;
    }

    public static boolean servRegisterUser(String name, String email) {
        return servSuccess("registeruser", "NAME", name, "EMAIL", email) == 1;
    }

    public static int servWelcomeActivate() {
        return servSuccess("welcomeactivate");
    }

    // POSTs DeviceID and the given name/value pairs to url_serv/api/<script>.php; its "success", 0 without an answer.
    private static int servSuccess(String script, String... nameValues) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("DeviceID", getDeviceID()));
        // The varargs are read in name/value pairs, so their count must be even; servRegisterUser,
        // for example, sends DeviceID, NAME and EMAIL.
        for (int i = 0; i < nameValues.length; i += 2) params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        JSONObject json = new JSONParser().makeHttpRequest(getWrapContext().getString(R.string.url_serv) + "/api/" + script + ".php", "POST", params);
        // No reply, or a reply with no numeric "success", gives 0.
        return json == null ? 0 : json.optInt("success");
    }

    //------------------------------------------------------------------------------------------
    // UI helpers
    //------------------------------------------------------------------------------------------

    public static void SnackBarShort(View view, int resId) {
        Snackbar.make(view, resId, Snackbar.LENGTH_SHORT).show();
    }

    public static void MesL(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
