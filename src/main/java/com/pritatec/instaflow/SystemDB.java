/*
 * Keeps the app-wide SQLite store. It holds saved accounts in iUsers (login and password are
 * stored as the caller passes them, encrypted by SaveUser), global key/value settings in Prefs,
 * and named settings snapshots in pref_profile plus pref_profile_values. The constructor opens one
 * writable handle that every method shares through Db. Account saves write the row, reload the
 * whole list into Util.users and then pick Util.user by the UserID kept in Prefs. Balance and
 * integer helpers sit on top of getPrefs/setPrefs and store numbers as decimal text.
 */
package com.pritatec.instaflow;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pritatec.instaflow.Classes.ListUsers;
import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.DataBase.DbUitils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemDB extends SQLiteOpenHelper  {
    public Context cont;
    public SQLiteDatabase Db ;
    public SystemDB(Context context) {
        // Schema version 3: a file created at version 1 or 2 goes through onUpgrade when opened,
        // and a missing file goes through onCreate.
        super(context, "DB.db", null, 3);
        // Opening the handle here means onCreate or onUpgrade runs inside the constructor, before
        // cont is assigned.
        Db = getWritableDatabase();
        cont = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets all four tables at once, so it never needs the upgrade steps or
        // upgradeDb.
        Log.d("MyLog", "--- onCreate database ---");

        // create users table
        db.execSQL("create table iUsers ("
                + "_id integer primary key autoincrement,"
                + "login text,"
                + "pass text, "
                + " UserID varchar(512), "
                + " ProfilePicture  varchar(512) "
                +");"
        );

        db.execSQL("create table Prefs ("
                + "_id integer primary key autoincrement,"
                + "Pref text,"
                + "value text"
                +");"
        );

        // The declared type name date_changed matches none of SQLite's affinity keywords, so the
        // column gets numeric affinity; the "yyyy-MM-dd HH:mm" strings written later don't parse
        // as numbers and stay text.
        db.execSQL("create table pref_profile ("
                + "_id integer primary key autoincrement,"
                + "name text,"
                + "date_changed date_changed"
                + ");"
        );

        db.execSQL("create table pref_profile_values ("
                + "_id integer primary key autoincrement,"
                + "name text,"
                + "Pref text,"
                + "Value text"
                + ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Version 1 lacks both columns. Version 2 already has UserID, so for example a 2→3 upgrade
        // runs only the single ProfilePicture ALTER.
        if (oldVersion == 1 && (newVersion == 2 || newVersion == 3)) {  // с первой версии на вторую или третью
            db.execSQL("alter table iUsers add column UserID varchar(512);");
            db.execSQL("alter table iUsers add column ProfilePicture varchar(512);");
        } else if (oldVersion == 2 && newVersion == 3) {
            db.execSQL("alter table iUsers add column ProfilePicture varchar(512);");
        }

        if (newVersion == 4) {
            db.execSQL("create table pref_profile ("
                    + "_id integer primary key autoincrement,"
                    + "name text,"
                    + "date_changed date_changed"
                    + ");"
            );

            db.execSQL("create table pref_profile_values ("
                    + "_id integer primary key autoincrement,"
                    + "name text,"
                    + "Pref text,"
                    + "Value text"
                    + ");"
            );
        }
    }

    /**
     * Creates the profile tables on the shared handle. If they already exist, the CREATE throws
     * and the exception is only printed, so repeated calls leave stored profiles untouched.
     */
    public void  upgradeDb() {
        try {
            Db.execSQL("create table pref_profile ("
                    + "_id integer primary key autoincrement,"
                    + "name text,"
                    + "date_changed date_changed"
                    + ");"
            );

            Db.execSQL("create table pref_profile_values ("
                    + "_id integer primary key autoincrement,"
                    + "name text,"
                    + "Pref text,"
                    + "Value text"
                    + ");"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upsert by key: when the SELECT finds anything other than exactly one row, a blank row is
     * inserted first. The UPDATE below then writes Value into every row with that key.
     */
    public void  setPrefs(String Pref,String Value) {
        Cursor C= null;
        Pref.trim().toUpperCase();
        try {
            String sql = "SELECT value FROM Prefs Where Pref = ?";
            C = Db.rawQuery(sql, new String[]{Pref});
            if (C.getCount() != 1) {
                Db.execSQL("INSERT INTO Prefs (Pref, Value) VALUES (?,'');", new Object[]{Pref});
            }
        } finally {
            if (C!=null) C.close();
        }

        // String.valueOf turns a null Value into the text "null" rather than SQL NULL.
        String sql = "UPDATE Prefs SET Value = ? WHERE Pref = ?";
        Db.execSQL(sql, new Object[]{String.valueOf(Value), Pref});
    }

    /**
     * Returns "" both when the key is absent and when it matches more than one row; only a single
     * match yields its stored text. SQLite column names are case-insensitive, so "value" here
     * reads the Value column written by setPrefs.
     */
    public String  getPrefs(String Pref) {
        Pref.trim().toUpperCase();
        String sql = "SELECT value FROM Prefs Where Pref = ?";
        Cursor C = Db.rawQuery(sql, new String[]{Pref});

        String result = "";
        if (C.getCount() == 1) {
            C.moveToFirst();
            result = C.getString(0);
        }

        C.close();
        return result;
    }


    /**
     * An unset balance reads as 0. Any other text goes through Integer.valueOf, so non-numeric
     * text throws NumberFormatException.
     */
    public int getBalance() {
        String  result = getPrefs("Balance");

        if (result.compareTo("") == 0) {
            return 0;
        }

        return Integer.valueOf(result);
    }

    /**
     * Falls back to defaultValue for null or empty text; e.g. an unset key with default 5 returns
     * 5, and a stored "12" returns 12.
     */
    public int getPrefsInt(String Preference, int defaultValue) {
        int L;
        String v = getPrefs(Preference);
        if(v==null || v.compareTo("")==0) L=defaultValue;
        else L=Integer.valueOf(v);
        return L;
    }

    /**
     * Read-modify-write on the text value: with a balance of 10, addBalance(5) stores "15".
     * addBalanceFix overwrites instead of adding, and BalanceDecriment from an unset balance
     * stores "-1".
     */
    public void  addBalance(int B) {
        setPrefs("Balance",String.valueOf(getBalance()+B));
    }
    public void  addBalanceFix(int B) {
        setPrefs("Balance",String.valueOf(B));
    }

    public void BalanceDecriment(){
        setPrefs("Balance",String.valueOf(getBalance()-1));
    }

   /**
    * Encrypts login and password with the same key and writes through Util.dbs rather than this
    * instance. It then reloads and decrypts every account with that key, for both fields.
    */
   private void SaveUser(Encrypt en, String login, String pass, String key, String userID, String ProfilePicUri){

        Util.dbs.saveUsersLogAndPas(en.runEnctypt(login, key), en.runEnctypt(pass, key), userID, null,ProfilePicUri);
        Util.users =  Util.dbs.LoadUsersLogAndPas(en, key, key);
    }

    /**
     * After saving the account, writes proxy settings into the per-user database when one is
     * found. UseProxy becomes "1" only for a non-empty server, yet all three proxy values are
     * written in both branches, so an empty server still overwrites the stored proxy user and
     * password.
     */
    public void SaveUser(Encrypt en, String login, String pass, String key, String userID, String ProfilePicUri, String proxyServer,String proxyLogin, String proxyPass){
        SaveUser(en, login,pass, key, userID, ProfilePicUri);

        DB userDb= Util.getUSerDB(Util.getWrapContext(),userID);
       if (userDb != null) {
           if (proxyServer != null && !proxyServer.isEmpty()) {
               userDb.setPrefs("UseProxy", "1");
               userDb.setPrefs("proxy_server", proxyServer);
               userDb.setPrefs("proxy_user", proxyLogin);
               userDb.setPrefs("proxy_password", proxyPass);
           } else {

               userDb.setPrefs("UseProxy", "0");
               userDb.setPrefs("proxy_server", proxyServer);
               userDb.setPrefs("proxy_user", proxyLogin);
               userDb.setPrefs("proxy_password", proxyPass);
           }
       }
    }

    /**
     * Deleting by UserID before inserting keeps at most one row per UserID. A null userID is bound
     * through String.valueOf as the text "null", so it matches rows stored the same way.
     */
    public void saveUsersLogAndPas(String login, String password, String userID,DB db, String ProfilePicUri) {
        // удалим записи этого пользователя

        Db.execSQL("DELETE FROM iUsers "+
                "WHERE UserID = ?", new Object[]{String.valueOf(userID)}
        );

        String sqlQuery = "INSERT INTO iUsers (login, pass, UserID,ProfilePicture) VALUES (?,?,?,?);";

        Db.execSQL(sqlQuery, new Object[]{String.valueOf(login), String.valueOf(password), String.valueOf(userID), String.valueOf(ProfilePicUri)});
        // Looks up the per-user database only when the caller gave none and a UserID is known;
        // with both null the Users object gets a null DB.
        if (db == null && userID != null){
            db= Util.getUSerDB(Util.getWrapContext(),userID);
        }

        Users user = new Users(0,login,password,userID,ProfilePicUri,db);
        user.setLogs( user.getDb().getLogs(user.getDb()));
        if (Util.users == null) {
            Util.users =	new ListUsers();
        }

            // Replaces Util.users with a fresh decrypted load using MainActivity.key for both
            // fields. Util.user is then set to the first entry whose UserID equals the "UserID"
            // pref; with no match it keeps its previous value.
            Util.users = Util.dbs.LoadUsersLogAndPas(new Encrypt(),MainActivity.key,MainActivity.key);
           String CurUserID = Util.dbs.getPrefs("UserID");

                for (int i = 0; i < Util.users.size(); i++) {
                                if (Util.users.get(i).getUserID().equals(CurUserID)) {
                                Util.user=Util.users.get(i);
                                break;
                            }
                }
    }

    /**
     * Decrypts each row into a Users object that has no DB attached; any empty result yields a new
     * empty list. rowid equals _id here because an INTEGER PRIMARY KEY column aliases SQLite's
     * rowid.
     */
    public ListUsers LoadUsersLogAndPas(Encrypt en,String LoginKey, String PasswordKey) {

        ListUsers users = new ListUsers();
        Cursor cursor = Db.rawQuery("SELECT rowid,login,pass,UserID,ProfilePicture FROM iUsers ", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {

                        Users user = new Users(cursor.getInt(0),
                                en.runDecrypt(cursor.getString(1), LoginKey),
                                en.runDecrypt(cursor.getString(2), PasswordKey),
                                cursor.getString(3),cursor.getString(4),null);
                        users.add(user);

                    } while (cursor.moveToNext());

                    cursor.close();
                    return users;
                }
                cursor.close();
                return new ListUsers();
            }
            cursor.close();
        }
        users = new ListUsers();
        return users;
    }

    /**
     * Deletes the row by rowid, then removes the first list entry with the same id and returns the
     * same list object it was given.
     */
    public ListUsers DeleteUser(Users user, ListUsers users) {
        Db.execSQL("DELETE FROM iUsers "
                + "WHERE rowid = " + user.getId());

        for (int i = 0; i < users.size (); i++) {
            Users User = users.get(i);
            if (User.getId() == user.getId()) {
                users.remove(i);
                break;
            }
        }

        return users;

    }

    /**
     * Matches on _id, which aliases rowid, so ids from LoadUsersLogAndPas work here.
     */
    public void UpdateUserID(int IdInBase, String userId) {
        Db.execSQL("UPDATE iUsers SET UserID = ? WHERE _id = "+IdInBase, new Object[]{String.valueOf(userId)});
    }
    public void UpdateUserPictureUri(int IdInBase, String uri) {
        Db.execSQL("UPDATE iUsers SET ProfilePicture = ? WHERE _id = "+IdInBase, new Object[]{String.valueOf(uri)});
    }


    /**
     * Replaces a profile wholesale. Old header and value rows are deleted first, then one value
     * row is inserted per map entry, with failures swallowed by dbExec, and finally a header row
     * stamped with the current local time; a failed header insert is ignored.
     */
    public void saveUserPrefsProfile(String name, Map<String, String> data) {
        // HH is the 24-hour field, e.g. 14:05 is written as 14:05.
        String formattedCurrentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Calendar.getInstance().getTime());
        deletePrefProfile(name);
        for (String pref : data.keySet()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("name", name);
            map.put("Pref", pref);
            map.put("Value", data.get(pref));
            String query = DbUitils.getInsertQuery("pref_profile_values", map);
            dbExec(query);
        }
        try {
            Db.execSQL("INSERT INTO pref_profile (name,date_changed) VALUES(?,?)", new Object[]{String.valueOf(name), formattedCurrentDateTime});
        } catch (SQLiteException e) { }
    }

    /**
     * Lists every profile header. A null name comes back as "", while a null date is passed
     * through as null.
     */
    public List<Map<String,String>> getPrefsProfiles() {
        Cursor c = null;
        List<Map<String,String>> result = new ArrayList<>();
        try {
            c = Db.rawQuery("SELECT name, date_changed FROM pref_profile", null);
            int name = c.getColumnIndex("name");
            int date = c.getColumnIndex("date_changed");

            while(c.moveToNext()) {
                String n = c.getString(name);
                String d = c.getString(date);
                n = n==null ? "" : n;
                Map<String,String> map = new HashMap<>();
                map.put("name", n);
                map.put("date", d);
                result.add(map);
            }
        } finally {
            if (c!=null) c.close();
        }
        return result;
    }

    public void deletePrefProfile(String name) {
        Db.execSQL("DELETE FROM pref_profile WHERE name = ?", new Object[]{String.valueOf(name)});
        Db.execSQL("DELETE FROM pref_profile_values WHERE name = ?", new Object[]{String.valueOf(name)});
    }

    /**
     * True when at least one header row has this name, whether or not it has value rows.
     */
    public boolean prefProfileExist(String name) {
        Cursor c = null;
        try {
            c = Db.rawQuery("SELECT * FROM pref_profile WHERE name = ?", new String[]{String.valueOf(name)});
            if (c!=null) {
                if (c.moveToFirst()) return true;
            }
        } finally {
            if (c!=null) c.close();
        }
        return false;
    }

    /**
     * Reports success as a boolean instead of throwing; any SQLiteException yields false.
     */
    public boolean dbExec(String s) {
        boolean L=false;
        try {
            Db.execSQL(s);
            L=true;
        }catch (SQLiteException e)	{	}
        return L;
    }

}
