/*
 * Models one account: login and password, its row id, the remote account id, profile picture URI,
 * follower counts, setting entries and a per-account database. Settings are a list of UserSettings
 * entries. Readers take the first entry holding a key, and writers overwrite that entry or append
 * a new one. The full constructor fills a missing remote id or picture URI by authenticating
 * through the Instagram client and writing the result back via Util.dbs, then opens the account
 * database keyed by the resolved id.
 */
package com.pritatec.instaflow.Classes;

import android.util.Log;

import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.TaskManager;
import com.pritatec.instaflow.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Users implements Serializable {
    private String login;
    private String pass;
    private int id;
    private ArrayList<mLog> logs;
    private ArrayList<UserSettings> settings;
    private String userID;
    private DB db;
    private TaskManager taskManager;
    private boolean JobStarted;
    private String uri;

    private int followers = 0;
    private int following = 0;

    public Users(){
        settings = new ArrayList<>();
        logs = new ArrayList<>();
        JobStarted = false;
        }

    public Users(int id, String login, String pass, String userID, String ProfileUri, DB db){
        this.id = id;
        this.login = login;
        this.pass = pass;
        // Login and pass are set first because both lookups authenticate with them, each with its
        // own Auth call; this.db is not yet assigned here, so the Instagram clients they create
        // receive null.
        if(userID == null)
            userID = AuthForGetID(id);
        if(ProfileUri == null || ProfileUri.length() == 0)
            ProfileUri = AuthForGetProfileUri(id);
        this.userID = userID;
        // The database is opened only after the id is resolved, because Util.getUSerDB is keyed by
        // it; a db that is passed in is used as is.
        this.db = (db == null) ? Util.getUSerDB(Util.getWrapContext(), userID) : db;
        settings = new ArrayList<>();
        logs = new ArrayList<>();
        JobStarted = false;
        this.uri = ProfileUri;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<mLog> getLogs() {
        return logs;
    }

    public void setLogs(ArrayList<mLog> logs) {
        this.logs = logs;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public DB getDb() {
        // Reopens lazily when no DB is held or its underlying connection has been closed, so
        // callers get a fresh handle after a close.
        if(db == null || !db.Db.isOpen()){
            db = Util.getUSerDB(Util.getWrapContext(), getUserID());
        }
        return db;
    }

    public void setDb(DB db) {
        this.db = db;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    /**
     * Takes the first entry that holds the key; returns false when none does.
     */
    public boolean getOneBooleanSettings(String key){

        for (UserSettings setting: settings) {
            if(setting.getMap().get(key) != null)
                return setting.getBoolean(key);
        }

        return false;
    }

    public String getStringBooleanSettings(String key){

        for (UserSettings setting: settings) {
            if(setting.getMap().get(key) != null)
                return setting.getString(key);
        }

        return "";
    }

    /**
     * A missing key yields 0 here, whereas UserSettings.getInt gives -1.
     */
    public int getOneIntegerSettings(String key){

        for (UserSettings setting: settings) {
            if(setting.getMap().get(key) != null)
                return setting.getInt(key);
        }

        return 0;
    }

    public ArrayList<UserSettings> getAllSettings() {
        return settings;
    }

    /**
     * Writes the value into the entry that already holds the key, so the getOne* readers see it;
     * a new entry is appended only for a key not stored yet.
     */
    public void setSettings(String key, String value) {
        if(this.settings != null && !replaceSetting(key, value))
            getAllSettings().add(new UserSettings(key, value));
    }

    public void setSettings(String key, int value) {
        // The int is stored as its decimal string, so 5 becomes "5", the same form the int
        // constructor of UserSettings stores.
        if(this.settings != null && !replaceSetting(key, String.valueOf(value)))
            getAllSettings().add(new UserSettings(key, value));
    }

    public void setSettings(String key, boolean value) {
        if(this.settings != null && !replaceSetting(key, String.valueOf(value)))
             getAllSettings().add(new UserSettings(key, value));
    }

    /**
     * Only the first entry holding the key is changed, which is the entry the getOne* readers
     * return; any later entry with the same key keeps its old value.
     */
    private boolean replaceSetting(String key, String value) {
        for (UserSettings setting: settings) {
            if(setting.getMap().get(key) != null) {
                setting.getMap().put(key, value);
                return true;
            }
        }
        return false;
    }

    private String AuthForGetID(int IdInBase){
        Instagram inst = new Instagram(login, pass, db);
        String auth = inst.Auth();
        String str = "";

        JSONObject dataJsonObj = null;
        try {
            dataJsonObj = new JSONObject(auth);

                // The pk of logged_in_user is taken only when status equals "ok"; a parse error or
                // a missing field leaves the empty string.
                if (dataJsonObj.getString("status").compareTo("ok") == 0) {
                    str = dataJsonObj.getJSONObject("logged_in_user").getString("pk");
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty result is not written back, so a failed login leaves the stored id unchanged.
        if(Util.dbs!=null && str.length() > 0)
            Util.dbs.UpdateUserID(IdInBase, str);
        return  str;
    }

    public String AuthForGetProfileUri(int IdInBase){
        Instagram inst = new Instagram(login, pass, db);
        String auth = inst.Auth();
        String str = "";

        JSONObject dataJsonObj = null;
        try {
            dataJsonObj = new JSONObject(auth);
            if (dataJsonObj.getString("status").compareTo("ok") == 0) {
                dataJsonObj.getJSONObject("logged_in_user");
                str = dataJsonObj.getJSONObject("logged_in_user").getString("profile_pic_url");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(Util.dbs!=null && str.length() > 0)
            Util.dbs.UpdateUserPictureUri(IdInBase, str);
        return  str;
    }

    /**
     * On success the cookie goes into the prefs of this account's getDb(). It returns "" on failure.
     */
    public String AuthForCookie(){
        Instagram inst = new Instagram(getLogin(), getPass(), getDb());

        String auth = inst.Auth();
        String str = "";
        JSONObject dataJsonObj = null;
        try {
            dataJsonObj = new JSONObject(auth);

            if (dataJsonObj.getString("status").compareTo("ok") == 0) {
                str = inst.CookieStr;
                getDb().setPrefs("Cookie", str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the method returns here and skips the log line below.
            return str;
        }

        // The log names the login of Util.user, the app-wide user, not this.login.
        Log.e("instaflow - ", "AuthForCookie - cookie " + (str.length() > 0 ? "received" : "empty") + ", for user - " + Util.user.getLogin());
        return str;
    }

    public boolean getIsJobStarted() {
        return JobStarted;
    }

    public void setJobStarted(boolean jobStarteted) {
        JobStarted = jobStarteted;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public int getFollowing() {
        return following;
    }

    public void setFollowing(int following) {
        this.following = following;
    }

    public void updateFollowStat() {
        try {
            Instagram inst = new Instagram(this);
            Users user = this;
            Map<String, String> stringStringMap = inst.getUsernameInfo(user.getUserID(), false);

            // Counts are updated only when both keys are present, so "1200" and "300" give
            // followers 1200 and following 300. If either key is missing, or any step throws (for
            // example on a non-numeric count), the previous values stay.
            if(stringStringMap.containsKey("follower_count") && stringStringMap.containsKey("following_count")){
                int followers = Integer.valueOf(stringStringMap.get("follower_count") );
                int following = Integer.valueOf(stringStringMap.get("following_count"));
                setFollowers(followers);
                setFollowing(following);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
