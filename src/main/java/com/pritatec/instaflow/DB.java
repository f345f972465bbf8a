package com.pritatec.instaflow;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.Classes.mLog;
import com.pritatec.instaflow.DataBase.DbUitils;
import com.pritatec.instaflow.Instagramm.Instagram;
import com.pritatec.instaflow.history.Task;
import com.pritatec.instaflow.vk.ParseStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * SQLiteOpenHelper that names its file after the account, so each account gets its own tables. The
 * constructor keeps one writable handle open for the whole life of the instance.
 */
public class DB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "followerus_app.db";		// Имя базы данных
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the older stored version. onCreate
     * builds the newest schema directly, so the two must be changed together.
     */
    private static final int DATABASE_VERSION = 18;						// Номер обновления
    /**
     * Instagram client that UpdateConv creates on each run; it stays null until then.
     */
    public Instagram inst;
    Context context;
    /**
     * Handle shared by almost every method. DB_Query and DB_Exec open a fresh writable handle when
     * given a null or closed one, but they use it only for that call and do not store it back into
     * this field.
     */
    public SQLiteDatabase Db;
    /**
     * Account ID the file belongs to; saveCurrentTask writes it into the ownerUserID column of
     * every snapshot.
     */
    public String userId;

    public DB(Context context, String userID) {
        // The file name is built from the user ID, for example User42.db for ID 42, so two
        // accounts never share tables.
        super(context, "User" + userID + ".db", null, DATABASE_VERSION);	// Создаем базу данных (локальную)
        userId = userID;
        this.context = context;
        // Opening the handle is what triggers onCreate for a new file, or onUpgrade for an older
        // version, before the code below reads Prefs.
        Db = getWritableDatabase(); 										// Получаем доступ к базе данных
        // LastVer is empty in a fresh file, so UpdateColumn runs once after install and again
        // after every change of the app version code. Each of its steps tolerates tables and
        // columns that already exist.
        String verApp = getPrefs("LastVer");
        if (!verApp.equals(String.valueOf(Util.getVersionCode()))) {
            UpdateColumn();
            setPrefs("LastVer", String.valueOf(Util.getVersionCode()));
        }
    }

    /**
     * Returns up to the 100 newest log rows in ascending order. The query fetches them newest
     * first and the loop walks the cursor backwards. For ids 1 to 250 the query yields 250 down to
     * 151, and the list becomes 151 up to 250. The handle comes from the db argument, not from
     * this instance.
     */
    public ArrayList<mLog> getLogs(DB db) {
        ArrayList<mLog> logList = new ArrayList<mLog>();
        Cursor q1 = null;
        try {
            q1 = DB_Query(db.Db, "SELECT rowid,date,message FROM logs ORDER BY _id DESC limit 100");

            if (q1 == null)
                return logList;
            // Position count lies one past the last row, so the first moveToPrevious lands on the
            // last row, which is the oldest fetched. On an empty cursor moveToPrevious fails at
            // once and the list stays empty.
            q1.moveToPosition(q1.getCount());
            while (q1.moveToPrevious()) {
                mLog fold = new mLog(q1.getInt(0), q1.getString(1), q1.getString(2));
                logList.add(fold);
            }
        } finally {
            if (q1 != null)
                q1.close();
        }
        return logList;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the helper when the object is collected, because the constructor leaves a handle
        // open for the instance's lifetime.
        close();
        super.finalize();
    }

    // Обновляет структуру базы данных до новой версии
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative: a file at version 1 runs every block in order, while one at
        // version 16 runs only the last two. Versions 5, 13, 15 and 16 add nothing here. The
        // tasks_history table and columns such as StatF.dont, status.active_auditory and
        // status.link are not created in these blocks; UpdateColumn adds them.
        if (oldVersion < 2) {
            DB_Exec(db, "alter table status add column Followed integer;");
            DB_Exec(db, "alter table status add column addFollow integer;");
            DB_Exec(db, "alter table status add column convers integer;");
        }

        if (oldVersion < 3) {
            DB_Exec(db, "alter table status add column JobSubType TEXT;");
            DB_Exec(db, "alter table status add column JobFlag integer;");
        }

        if (oldVersion < 4) {
            DB_Exec(db, "alter table StatF add column Name TEXT;");
        }
        if (oldVersion < 6) {
            DB_Exec(db, "alter table status add column JobCompleted integer;");
        }
        if (oldVersion < 7) {
            DB_Exec(db, "alter table jobs add column Filter integer;");
        }
        if (oldVersion < 8) {
            DB_Exec(db, "alter table jobs add column Name TEXT;");
        }
        if (oldVersion < 9) {
            DB_Exec(db, "create table FiltF (_id integer primary key autoincrement, datetime INTEGER, IDUser TEXT, Name TEXT)");
            DB_Exec(db, "create table FiltU (_id integer primary key autoincrement, datetime INTEGER, IDUser TEXT, Name TEXT)");
        }

        if (oldVersion < 10) {
            DB_Exec(db, "alter table StatL add column IDPublic TEXT;");
        }
        if (oldVersion < 11) {
            DB_Exec(db, "alter table jobs add column MediaID TEXT;");
        }

        if (oldVersion < 12) {
            DB_Exec(db, "alter table jobs add column datetime INTEGER;");
        }

        if (oldVersion < 14) {
            DB_Exec(db, "alter table status add column JobUnfollowCount integer;");
        }

        // The VK tables may already exist because UpdateColumn also creates them. Each create is
        // therefore guarded on its own, so one failure does not stop the next statement.
        if (oldVersion < 17) {
            try {
                String sqlTabVkUser = "create table vk_user (_id integer primary key autoincrement, source TEXT, " +
                        "instagram TEXT, vk_id TEXT);";
                DB_Exec(db, sqlTabVkUser);
            } catch (SQLException e) {
            }
            try {
                String sqlTabVParser = "create table vk_parser (_id integer primary key autoincrement, type integer, " +
                        "status integer, source TEXT, bundle TEXT, count integer, step integer);";
                DB_Exec(db, sqlTabVParser);
            } catch (SQLException e) {
            }
            try {
                String sqlTabVParserHistory = "create table vk_parser_history (_id integer primary key " +
                        "autoincrement, type integer, status integer, source TEXT, " +
                        "bundle TEXT, count integer, step integer);";
                DB_Exec(db, sqlTabVParserHistory);
            } catch (SQLException e) {
            }
        }

        // Also covered by UpdateColumn, so files upgraded by either path end up with jobs.source.
        if (oldVersion < 18) {
            try {
                DB_Exec(db, "alter table jobs add column source TEXT ;");
            } catch (SQLException e) {
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {    // Создаем новую базу, если не обнаружили существующую
        // A new file gets the full current schema in one go and never passes through onUpgrade.
        // Every column that the upgrade blocks or UpdateColumn add must also appear in these
        // statements.
        String sqlTabLog = "create table logs (_id integer primary key autoincrement, date TEXT not null, message text not null);";
        String sqlTabJob = "create table jobs (_id integer primary key autoincrement, UserID TEXT not null, Job text not null,Private integer, Status integer, Filter integer, Name TEXT, MediaID TEXT, datetime INTEGER, source TEXT);";
        String sqlTabSt = "create table status (_id integer primary key autoincrement, Status TEXT not null, CountJob integer, CountDone integer,JobActivity integer, JobPause integer, JobType TEXT, CountJobTotal integer, MaxID TEXT,UserID TEXT, FollowName TEXT, Followed integer, addFollow integer, convers integer,JobSubType TEXT,JobFlag integer, JobCompleted integer, JobUnfollowCount integer, active_auditory integer, link TEXT);";
        String sqlTabTasksHistory = "create table tasks_history (_id integer primary key autoincrement, Status TEXT not null, CountJob integer, CountDone integer,JobActivity integer, JobPause integer, JobType TEXT, CountJobTotal integer, MaxID TEXT,UserID TEXT, FollowName TEXT, Followed integer, addFollow integer, convers integer,JobSubType TEXT,JobFlag integer, JobCompleted integer, JobUnfollowCount integer, ownerUserID TEXT, date DATETIME, active_auditory integer, link TEXT);";
        String sqlTabStF = "create table StatF (_id integer primary key autoincrement, datetime INTEGER, IDAuditory TEXT, IDUser TEXT, Status integer, Name TEXT, date_status_changed DATETIME, task_type TEXT, task_sub_type TEXT, owner_user_id TEXT, follow_name TEXT, dont integer );";
        String sqlTabStU = "create table StatU (_id integer primary key autoincrement, datetime INTEGER, IDUser TEXT);";
        String sqlTabStL = "create table StatL (_id integer primary key autoincrement, datetime INTEGER, IDUser TEXT, IDPublic TEXT);";
        String sqlTabFiltF = "create table FiltF (_id integer primary key autoincrement, datetime INTEGER, IDUser TEXT, Name TEXT);";
        String sqlTabFiltU = "create table FiltU (_id integer primary key autoincrement, datetime INTEGER, IDUser TEXT, Name TEXT);";
        String sqlTabVkUser = "create table vk_user (_id integer primary key autoincrement, source TEXT, " +
                "instagram TEXT, vk_id TEXT );";
        String sqlTabVParser = "create table vk_parser (_id integer primary key autoincrement, type integer, " +
                "status integer, source TEXT, bundle TEXT, count integer, step integer);";
        String sqlTabVParserHistory = "create table vk_parser_history (_id integer primary key autoincrement, " +
                "type integer, status integer, source TEXT, bundle TEXT, count integer, step integer);";

        DB_Exec(db, sqlTabLog);
        DB_Exec(db, sqlTabJob);
        DB_Exec(db, sqlTabSt);
        DB_Exec(db, sqlTabStF);
        DB_Exec(db, sqlTabStU);
        DB_Exec(db, sqlTabStL);
        DB_Exec(db, sqlTabFiltF);
        DB_Exec(db, sqlTabFiltU);
        DB_Exec(db, sqlTabTasksHistory);
        DB_Exec(db, sqlTabVkUser);
        DB_Exec(db, sqlTabVParser);
        DB_Exec(db, sqlTabVParserHistory);

        // Prefs stores string key/value pairs for getPrefs and setPrefs; several keys can hold the
        // same name, because no uniqueness rule is declared.
        DB_Exec(db, "create table Prefs (_id integer primary key autoincrement,Pref text,value text);");

        // Starting values for a new account. Any key not inserted here reads back as an empty
        // string until setPrefs writes it.
        DB_Exec(db, "INSERT INTO Prefs (Pref, Value) VALUES ('photo_switch','0');");
        DB_Exec(db, "INSERT INTO Prefs (Pref, Value) VALUES ('Url_list','3');");
        DB_Exec(db, "INSERT INTO Prefs (Pref, Value) VALUES ('MinFollow','0');");
        DB_Exec(db, "INSERT INTO Prefs (Pref, Value) VALUES ('MaxFollowings','7500');");
        DB_Exec(db, "INSERT INTO Prefs (Pref, Value) VALUES ('MediaCount','0');");

        // Seeds the only status row. As the first insert into a fresh autoincrement table it gets
        // _id 1, the row that every status accessor targets with WHERE _id = 1.
        String sqlQuery = "INSERT INTO status (Status, CountJob, CountDone, JobType, MaxID, UserID, Followed, addFollow, convers) VALUES ('Ожидание...',0,0,'WAITJOB','','',0,0,0);";
        DB_Exec(db, sqlQuery);

        db.setLockingEnabled(false);
    }

    // Создает таблицу недублирующихся задач
    public void createTempJobTable() {
        // Dropping first means each collection run starts from an empty table. The cou column is
        // always inserted as 1 and later summed to count how often each user was seen.
        DB_Exec(Db, "DROP TABLE IF EXISTS TempJobTable");

        String sqlQuery = "create table TempJobTable (_id integer primary key autoincrement,UserID TEXT not null,Name TEXT,cou integer);";
        DB_Exec(Db, sqlQuery);
    }

    // Удаляет таблицу недублирующихся задач
    public void DropTempJobTable() {
        // Has no IF EXISTS. A missing table makes DB_Exec return false instead of throwing.
        DB_Exec(Db, "DROP TABLE TempJobTable");
    }

    // Добавляет запись в таблицу недублирующихся задач
    public void addTempJobTable(String UserId, String Name) {
        // Adds one row per sighting. Repeats of the same user are expected and are merged by the
        // GROUP BY in delDubTempJobTable.
        String sqlQuery = "INSERT INTO TempJobTable (UserID,  Name, cou) VALUES (?, ?, 1);";
        DB_Exec(Db, sqlQuery, new Object[]{UserId, Name});
    }

    // Переносит пользователей из временной таблицы в задачи на подписку, если они встречаются не реже порога
    public int delDubTempJobTable(Users user) {
        // Groups TempJobTable by user and keeps the users seen at least active_users_like times
        // (default 1), then queues one FOLLOW job per kept user. It returns the number of users
        // queued, or 0 when the query fails or no user qualifies. With a threshold of 2, a user
        // added three times has cou 3 and is queued, while a user added once is dropped.
        int Ret = 0;
        Cursor q1 = null;

        try {
            // Rows come out with the lowest counts first. Because getCurrentJobFollow takes
            // Max(_id), the most-seen users, inserted last, are followed first.
            q1 = DB_Query(this.Db, "SELECT t.id, t.name, t.cou FROM \n(SELECT\n" +
                    "UserID as id, Name as name, Sum(cou) as cou \n" +
                    "FROM TempJobTable \n" +
                    "GROUP BY  UserID, Name) as t\n" +
                    "where t.cou>=" + Util.getPrefs(user, "active_users_like", 1) +
                    "\norder by t.cou asc");

            if (q1 == null) {
                Util.addLog("delDubTempJobTable ", user);
                return Ret;
            }

            // An empty result is logged with the same message as a failed query, so the log does
            // not tell the two apart.
            if (q1.getCount() == 0) {
                q1.close();
                Util.addLog("delDubTempJobTable ", user);
                return Ret;
            }

            Ret = q1.getCount();

            q1.moveToFirst();

            while (!q1.isAfterLast()) {
                String UserID = q1.getString(0);
                String UserName = q1.getString(1);

                // MediaID is empty and datetime is the string 0. Status and Filter start at 0, so
                // the new job is pending and has not been through the filter step.
                addJobL(UserID, "", UserName, "0", "FOLLOW");

                q1.moveToNext();
            }
            q1.close();
        } finally {
            if (q1 != null)
                q1.close();
        }

        return Ret;
    }

    // Добавляет пользователое в таблицу фильтра Подписок
    public void addFiltF(String IDUser, String Name) {
        // Keeps one row per user by checking FiltF first: an unknown user is inserted, and a known
        // one only gets a fresh timestamp in milliseconds.
        long time = System.currentTimeMillis(); // Время текущее в милисекундах (timestamp)

        if (!FiltF(IDUser)) {
            // The time is spliced in as a number, while the ID and name are passed as bound
            // arguments instead of being written into the SQL text.
            String sqlQuery = "INSERT INTO FiltF (datetime, IDUser, Name) VALUES (" + time + ", ?, ?);";
            DB_Exec(Db, sqlQuery, new Object[]{IDUser, Name});
        } else
            DB_Exec(Db, "UPDATE FiltF SET datetime = " + time
                    + " WHERE IDUser LIKE ?", new Object[]{IDUser});
    }

    // Проверяет пользователя есть таблице фильтра Подписок
    public boolean FiltF(String UserID) {

        // Returns true only when exactly one row matches. No match, several matches or a failed
        // query all give false. LIKE makes the match case-insensitive for ASCII and treats % and _
        // in the ID as wildcards.
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT _id FROM FiltF WHERE IDUser LIKE ?", new String[]{String.valueOf(UserID)});
            if (q1 == null)
                return false;

            if (q1.getCount() != 1) {
                q1.close();
                return false;
            }
            q1.close();
        } finally {
            if (q1 != null)
                q1.close();
        }

        return true;
    }

    // Возвращает имя пользователя из таблицы фильтров Подписок
    public String FiltFName(String UserID) {

        // Returns the stored name when exactly one row matches and an empty string otherwise,
        // following the same rule as FiltF.
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT Name FROM FiltF WHERE IDUser LIKE ?", new String[]{String.valueOf(UserID)});
            if (q1 == null)
                return "";

            if (q1.getCount() != 1) {
                q1.close();
                return "";
            }

            q1.moveToFirst();
            String Ret = q1.getString(0);

            q1.close();
            return Ret;

        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    // Добавляет пользователое в таблицу фильтра Отписок
    public void addFiltU(String IDUser, String Name) {
        // Same insert-or-touch logic as addFiltF, applied to the unfollow filter table FiltU that
        // delFilterUnFollow checks.
        long time = System.currentTimeMillis(); // Время текущее в милисекундах (timestamp)

        if (!FiltU(IDUser)) {
            String sqlQuery = "INSERT INTO FiltU (datetime, IDUser, Name) VALUES (" + time + ", ?, ?);";
            DB_Exec(Db, sqlQuery, new Object[]{IDUser, Name});
        } else
            DB_Exec(Db, "UPDATE FiltU SET datetime = " + time
                    + " WHERE IDUser LIKE ?", new Object[]{IDUser});
    }

    // Проверяет пользователя есть таблице фильтра Отписок
    public boolean FiltU(String UserID) {

        // Same exactly-one-match rule and LIKE matching as FiltF, applied to FiltU.
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT _id FROM FiltU WHERE IDUser LIKE ?", new String[]{String.valueOf(UserID)});
            if (q1 == null)
                return false;

            if (q1.getCount() != 1) {
                q1.close();
                return false;
            }
            q1.close();
        } finally {
            if (q1 != null)
                q1.close();
        }

        return true;
    }

    // Возвращает имя пользователя из таблицы фильтров Отписок
    public String FiltUName(String UserID) {

        // delFilterUnFollow uses this name in its log line. The result is empty when the row is
        // missing or appears more than once.
        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, "SELECT Name FROM FiltU WHERE IDUser LIKE ?", new String[]{String.valueOf(UserID)});
            if (q1 == null)
                return "";

            if (q1.getCount() != 1) {
                q1.close();
                return "";
            }

            q1.moveToFirst();
            String Ret = q1.getString(0);

            q1.close();
            return Ret;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    // Функция для исключения ошибок обновления БД
    public void UpdateColumn() {
        // Applies the schema additions that onUpgrade does not make. Each statement sits in its
        // own try block, so running it on a file that already has them changes nothing: the
        // duplicate column or table makes that one statement fail, and the rest still run. The
        // constructor calls it whenever the app version differs from LastVer.
        try {
            DB_Exec(Db, "alter table StatF add column dont integer;");
        } catch (SQLException e) {
        }
        try {
            DB_Exec(Db, "alter table StatF add column date_status_changed DATETIME ;");
        } catch (SQLException e) {
        }
        try {
            // Same column list as the tasks_history table in onCreate. This table receives the
            // snapshots written by saveCurrentTask.
            String sqlTabTasksHistory = "create table tasks_history (_id integer primary key autoincrement," +
                    " Status TEXT not null, CountJob integer, CountDone integer,JobActivity integer, JobPause integer," +
                    " JobType TEXT, CountJobTotal integer, MaxID TEXT,UserID TEXT, FollowName TEXT, Followed integer," +
                    " addFollow integer, convers integer,JobSubType TEXT,JobFlag integer, JobCompleted integer," +
                    " JobUnfollowCount integer, ownerUserID TEXT, date DATETIME, active_auditory integer," +
                    " link TEXT);";
            DB_Exec(Db, sqlTabTasksHistory);
        } catch (SQLException e) {
        }
        try {
            DB_Exec(Db, "alter table status add column active_auditory integer ;");
        } catch (SQLException e) {
        }

        try {
            DB_Exec(Db, "alter table status add column link TEXT ;");
        } catch (SQLException e) {
        }

        try {
            DB_Exec(Db, "alter table StatF add column task_type TEXT ;");
        } catch (SQLException e) {
        }
        try {
            DB_Exec(Db, "alter table StatF add column task_sub_type TEXT ;");
        } catch (SQLException e) {
        }
        try {
            DB_Exec(Db, "alter table StatF add column owner_user_id TEXT ;");
        } catch (SQLException e) {
        }
        try {
            DB_Exec(Db, "alter table StatF add column follow_name TEXT ;");
        } catch (SQLException e) {
        }

        try {
            // Repeats the version 17 tables from onUpgrade, so a file that missed that step still
            // gets the VK tables.
            String sqlTabVkUser = "create table vk_user (_id integer primary key autoincrement, source TEXT, " +
                    "instagram TEXT, vk_id TEXT );";
            DB_Exec(Db, sqlTabVkUser);
        } catch (SQLException e) {
        }
        try {
            String sqlTabVParser = "create table vk_parser (_id integer primary key autoincrement, type integer, " +
                    "status integer, source TEXT, bundle TEXT, count integer, step integer);";
            DB_Exec(Db, sqlTabVParser);
        } catch (SQLException e) {
        }
        try {
            String sqlTabVParserHistory = "create table vk_parser_history (_id integer primary key autoincrement, " +
                    "type integer, status integer, source TEXT, bundle TEXT, count integer, step integer);";
            DB_Exec(Db, sqlTabVParserHistory);
        } catch (SQLException e) {
        }
        try {
            DB_Exec(Db, "alter table jobs add column source TEXT ;");
        } catch (SQLException e) {
        }
    }

    // Функция записи данных по ключу Pref
    public void setPrefs(String Pref, String Value) {
        // Works as an upsert by key. When the lookup does not find exactly one row, a blank row
        // for the key is inserted first, and the UPDATE then sets the value on every row with that
        // key. If the lookup itself fails, nothing is written. Keys are compared exactly as
        // passed, including case and spaces.
        Pref.trim().toUpperCase();
        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, "SELECT value FROM Prefs Where Pref = ?", new String[]{String.valueOf(Pref)});
            if (q1 == null)
                return;

            if (q1.getCount() != 1) {
                DB_Exec(Db, "INSERT INTO Prefs (Pref, Value) VALUES (?,'');", new Object[]{Pref});
            }
            q1.close();

            String sql = "UPDATE Prefs SET Value = ? WHERE Pref = ?";

            DB_Exec(Db, sql, new Object[]{Value, Pref});
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    // Функция чтения данных по ключу Pref
    public String getPrefs(String Pref) {
        // Returns the stored value, or an empty string when the key is missing, duplicated or the
        // query fails. Callers such as getAddFollow read the empty string as 0.
        Pref.trim().toUpperCase();
        String Ret = "";
        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, "SELECT value FROM Prefs Where Pref = ?", new String[]{String.valueOf(Pref)});

            if (q1 == null)
                return Ret;

            try {
                if (q1.getCount() == 1) {
                    q1.moveToFirst();
                    Ret = q1.getString(0);
                }
            } catch (IllegalStateException ex) {
                q1.close();
                ex.printStackTrace();
                return "";
            }
        } finally {
            if (q1 != null)
                q1.close();
        }

        return Ret;
    }

    // Проверяет наличие пользователя в таблице StatF
    public boolean followedUser(String UserID, String userName) {
        // Looks StatF up by user ID, or by name when the ID is null or empty. Any number of
        // matching rows counts as followed, unlike the exactly-one rule of FiltF and followedTime.
        Cursor q1 = null;

        String querySql = "SELECT IDUser FROM StatF WHERE IDUser LIKE ?";
        String[] queryArgs = new String[]{String.valueOf(UserID)};
        // Jobs queued without an ID can still be matched through the name they carry.
        if (UserID == null || UserID.isEmpty()) {
            querySql = "SELECT Name FROM StatF WHERE Name LIKE ?";
            queryArgs = new String[]{String.valueOf(userName)};
        }

        try {
            q1 = DB_Query(this.Db, querySql, queryArgs);
            if (q1 == null)
                return false;

            if (q1.getCount() > 0) {
                q1.moveToFirst();

                @SuppressWarnings("unused")
                String Ret = q1.getString(0);

                q1.close();
                return true;
            }
            q1.close();

        } finally {
            if (q1 != null)
                q1.close();
        }

        return false;
    }

    // Возвращает время когда произошла подписка
    public long followedTime(String UserID) {
        // Returns the follow time in milliseconds from StatF, or 0 when the user has no row or
        // more than one row.
        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, "SELECT datetime FROM StatF WHERE IDUser LIKE ?", new String[]{String.valueOf(UserID)});
            if (q1 == null)
                return 0;

            if (q1.getCount() != 1) {
                q1.close();
                return 0;
            }

            q1.moveToFirst();
            long Ret = q1.getLong(0);

            q1.close();
            return Ret;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    // Пропускает задачи на отписку от пользователей, подписка на которых была не более LeftDay дней назад
    public void delFilterLeftDay(Users user) {
        // Does nothing while unfollow_left_day is 0. For each pending UNFOLLOW job whose user is
        // in StatF, it counts whole days since the follow and marks the job done when that count
        // is at most LeftDay. Followed 3.5 days ago gives 3, so with LeftDay 3 the unfollow is
        // skipped. A follow time of 0 gives a count far above any limit, so that job stays.
        if (Util.getPrefs(this, "unfollow_left_day", 0) == 0)
            return;

        Cursor q1 = null;

        int LeftDay = Util.getPrefs(this, "unfollow_left_day", 0);
        long TimeCurr = System.currentTimeMillis();

        String sqlQuery = "SELECT UserID, _id FROM jobs Where Status = 0 and Job LIKE 'UNFOLLOW'";

        try {
            q1 = DB_Query(this.Db, sqlQuery);

            if (q1 == null)
                return;

            if (q1.getCount() == 0) {
                q1.close();
                return;
            }
            q1.moveToFirst();

            while (!q1.isAfterLast()) {
                String UID = q1.getString(0);
                int JID = q1.getInt(1);

                String UserName = followedUserName(UID);

                if (followedUser(UID, UserName)) {
                    long TimeFollow = followedTime(UID);

                    // Integer division by 86,400,000 ms drops partial days, so 71 hours count as 2
                    // days.
                    int _left = (int) ((TimeCurr - TimeFollow) / (1000 * 60 * 60 * 24));

                    if (_left <= LeftDay) {
                        Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.Miss20).toString(),
                                UserName, String.valueOf(_left)), user);
                        // Status 1 takes the job out of every Status = 0 query, and the total
                        // counter still counts it as handled.
                        setJobStatus(JID, 1);
                        IncrementCountDoneJobTotal();
                    }
                }
                q1.moveToNext();
            }
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    // Пропускает задачи на отписку от пользователей, которых нет в таблице подписок StatF
    public void delFilterUnfollowOnlyInstaFlow(Users user) {
        // Does nothing while unfollow_only_instaflow is 0. Otherwise, pending UNFOLLOW jobs for
        // users absent from StatF are marked done, so only users recorded there get unfollowed.
        if (Util.getPrefs(this, "unfollow_only_instaflow", 0) == 0)
            return;

        Cursor q1 = null;

        String sqlQuery = "SELECT UserID, _id, Name FROM jobs Where Status = 0 and Job LIKE 'UNFOLLOW'";

        try {
            q1 = DB_Query(this.Db, sqlQuery);

            if (q1 == null)
                return;

            if (q1.getCount() == 0) {
                q1.close();
                return;
            }
            q1.moveToFirst();

            while (!q1.isAfterLast()) {
                String UID = q1.getString(0);
                int JID = q1.getInt(1);
                // The job's own name feeds followedUser's name lookup when the job has no user ID.
                String name = q1.getString(2);

                if (!followedUser(UID, name)) {
                    Util.addLog(UID + ": " + Util.getWrapContext().getResources().getString(R.string.Miss19), user);
                    setJobStatus(JID, 1);
                    IncrementCountDoneJobTotal();
                }
                q1.moveToNext();
            }
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    // процедура удаления дублирующихся задач на подписку что есть в БД
    public void delRepeatFollow(Users user) {
        // Skips pending FOLLOW jobs at Filter 0 whose user is already in StatF. When
        // followF_switch is 1, its default, it also skips users in the FiltF follow filter. The
        // StatF check runs first, so a user in both is logged with the Miss message.
        String sqlQuery = "SELECT UserID, _id FROM jobs Where Status = 0 and Filter = 0 and Job LIKE 'FOLLOW'";
        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, sqlQuery);

            if (q1 == null)
                return;

            if (q1.getCount() == 0) {
                q1.close();
                return;
            }
            q1.moveToFirst();

            while (!q1.isAfterLast()) {
                String UID = q1.getString(0);
                int JID = q1.getInt(1);

                // followedUserName returns an empty string when the user is not in StatF.
                // followedUser still searches by the ID, because the ID is not empty.
                String UserName = followedUserName(UID);
                if (followedUser(UID, UserName)) {
                    Util.addLog(UserName + ":" + Util.getWrapContext().getResources().getString(R.string.Miss), user);
                    setJobStatus(JID, 1);
                    IncrementCountDoneJobTotal();
                } else if ((Util.getPrefs(this, "followF_switch", 1) == 1) && (FiltF(UID))) {
                    String UserName1 = FiltFName(UID);

                    Util.addLog(UserName1 + ":" + Util.getWrapContext().getResources().getString(R.string.Miss29), user);
                    setJobStatus(JID, 1);
                    IncrementCountDoneJobTotal();
                }

                q1.moveToNext();
            }
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    // Пропускает задачи на отписку от пользователей из фильтра Отписок
    public void delFilterUnFollow(Users user) {
        // Runs only when UnfollowF_switch is exactly 1. Each pending UNFOLLOW job whose user is in
        // FiltU is marked done and logged under the name stored in the filter.
        if (Util.getPrefs(this, "UnfollowF_switch", 0) != 1)
            return;

        Cursor q1 = null;

        String sqlQuery = "SELECT UserID, _id FROM jobs Where Status = 0 and Job LIKE 'UNFOLLOW'";

        try {
            q1 = DB_Query(this.Db, sqlQuery);

            if (q1 == null)
                return;

            if (q1.getCount() == 0) {
                q1.close();
                return;
            }
            q1.moveToFirst();

            while (!q1.isAfterLast()) {
                String UID = q1.getString(0);
                int JID = q1.getInt(1);

                if (FiltU(UID)) {
                    String UserName = FiltUName(UID);

                    Util.addLog(UserName + ":" + Util.getWrapContext().getResources().getString(R.string.Miss29), user);
                    setJobStatus(JID, 1);
                    IncrementCountDoneJobTotal();
                }

                q1.moveToNext();
            }
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    // удалить лайки которые уже срабатывали
    public void delFilterLikeCount() {
        // Checks each pending LIKEFEED job against three rules in order and marks it done at the
        // first one that applies. The rules are: the media already has a like in StatL, the user
        // already got like_limit_user likes in the last 24 hours, or the post is at least
        // public_hour hours old. A limit or hour setting of 0 turns its rule off.
        String sqlQuery = "SELECT UserID, _id FROM jobs Where Status = 0 and Job LIKE 'LIKEFEED'";
        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, sqlQuery);

            if (q1 == null)
                return;

            if (q1.getCount() == 0) {
                q1.close();
                return;
            }

            // The limit is read through Util.user, not through a parameter. The log calls below
            // pass this DB instead of a Users object.
            int LL = Util.getPrefs(Util.user, "like_limit_user", 0);

            Calendar calen = Calendar.getInstance();

            q1.moveToFirst();

            while (!q1.isAfterLast()) {
                String UID = q1.getString(0);
                int JID = q1.getInt(1);
                // getJobDateTime already converts the stored seconds to milliseconds, and it
                // returns 0 when the job has no time.
                Long t = getJobDateTime(JID);
                int cL = countLikeUserID24(UID);
                String LikeID = getJobMediaID(JID);
                String UserName = getJobUserName(JID);

                calen.setTimeInMillis(t);

                // Age in whole hours is (now - t) / 3,600,000. A post from 5.5 hours ago gives 5,
                // so with public_hour 5 the job is skipped. A time of 0 gives a very large age.
                int _left = (int) ((System.currentTimeMillis() - t) / (3600 * 1000));

                if (HasLikeMediaID(LikeID) > 0) {
                    Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.LikeError).toString(), UserName), this);
                    IncrementCountDoneJobTotal();
                    setJobStatus(JID, 1);
                } else if (LL > 0 && cL >= LL) {
                    Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.LikeLimitExceeded).toString(),
                            UserName, String.valueOf(cL), String.valueOf(LL)), this);
                    IncrementCountDoneJobTotal();
                    setJobStatus(JID, 1);
                } else {
                    int pH = Util.getPrefs(Util.user, "public_hour", 0);
                    if (pH > 0 && (_left >= pH)) {
                        Util.addLog(String.format(Util.getWrapContext().getResources().getString(R.string.PublicationAddHourAgo).toString(),
                                UserName, String.valueOf(_left)), this);
                        IncrementCountDoneJobTotal();
                        setJobStatus(JID, 1);
                    }
                }
                q1.moveToNext();
            }
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    // Возвращает имя пользователя из таблицы Подписок
    public String followedUserName(String UserID) {
        // Follows the exactly-one rule: the result is empty when the user is missing from StatF or
        // appears there more than once.
        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, "SELECT Name FROM StatF WHERE IDUser LIKE ?", new String[]{String.valueOf(UserID)});
            if (q1 == null)
                return "";

            if (q1.getCount() != 1) {
                q1.close();
                return "";
            }

            q1.moveToFirst();
            String Ret = q1.getString(0);

            q1.close();
            return Ret;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    /**
     * Follow and addFollow are kept in Prefs as strings. convFollowinga(String) and restoreTask
     * write them.
     */
    public void setAddFollow(int addFollow) {
        setPrefs("addFollow", String.valueOf(addFollow));
    }

    public void setFollow(int Follow) {
        setPrefs("Follow", String.valueOf(Follow));
    }

    /**
     * An empty value from a missing key reads as 0. Any other value is parsed as an integer.
     */
    public int getAddFollow() {
        String v = getPrefs("addFollow");
        if (v.compareTo("") == 0)
            return 0;
        else
            return Integer.valueOf(v);
    }

    public int getFollow() {
        String v = getPrefs("Follow");
        if (v.compareTo("") == 0)
            return 0;
        else
            return Integer.valueOf(v);
    }

    /**
     * Reads the counter from status row 1; a NULL column reads as 0.
     */
    public int getJobUnfollowCount() {
        int conv = 0;

        Cursor q1 = null;

        try {

            q1 = DB_Query(this.Db, "SELECT JobUnfollowCount FROM status Where _id = 1");

            if (q1 == null)
                return conv;

            q1.moveToFirst();
            conv = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }

        return conv;
    }

    public void setJobUnfollowCount(int Stat) {
        DB_Exec(Db, "UPDATE status SET JobUnfollowCount = " + Stat + " WHERE _id = 1");
    }

    public void deleteJobsUnfollow() {
        // Calls execSQL directly, so an SQLite error reaches the caller instead of being caught as
        // in DB_Exec. The = comparison on job is case-sensitive.
        Db.execSQL("DELETE FROM jobs WHERE job = 'UNFOLLOW'");
    }

    /**
     * Recomputes the follow-back rate of one saved task. It counts the StatF rows for the
     * auditory, task type and subtype, and sums their Status to get how many followed back, then
     * stores the percentage on the matching tasks_history rows. For example, 40 follows with 6
     * follow-backs gives 6 / 40 * 100 = 15.
     */
    public void convFollowinga(String IDAuditory, String taskType, String taskSubType) {
        Cursor q1 = null;
        float follow, addFollow;
        float d = 0;

        String sqlQuery = "SELECT count(_id) as follow, sum(Status) as addFollow FROM StatF WHERE IDAuditory like ? AND task_type = ? AND task_sub_type = ?";

        try {
            q1 = DB_Query(this.Db, sqlQuery, new String[]{String.valueOf(IDAuditory),
                    String.valueOf(taskType), String.valueOf(taskSubType)});

            if (q1 == null)
                return;

            // An aggregate query always returns one row, even with no matches. The count is then
            // 0, and the NULL sum reads as 0.
            q1.moveToFirst();

            follow = q1.getInt(0);
            addFollow = q1.getInt(1);

            q1.close();
        } finally {
            if (q1 != null)
                q1.close();
        }

        int conv = 0;

        Log.d("MyLog", "================================================");
        Log.d("MyLog", "addFollow " + addFollow);
        Log.d("MyLog", "follow " + follow);

        // Both values are floats, so the fraction survives until the int cast: 7 of 40 gives 17.5
        // and stores 17. A zero on either side leaves conv at 0 and avoids dividing by zero.
        if ((addFollow != 0) && (follow != 0)) {
            d = addFollow / follow * 100;
            conv = (int) d;

            Log.d("MyLog", "d " + conv);
        }

        // The floats print as, for example, 40.0. SQLite stores such whole REAL values as integers
        // in these INTEGER columns.
        String update = "UPDATE tasks_history SET Followed = " + follow +
                ", addFollow = " + addFollow +
                ", convers = " + conv + " WHERE JobType = ?" +
                " AND JobSubType = ?" +
                " AND UserID = ?";

        DB_Exec(Db, update, new Object[]{taskType, taskSubType, IDAuditory});
    }

    /**
     * Same computation for the running task, matching StatF by auditory only. The totals go to
     * Prefs through setFollow and setAddFollow, and to the status table, whose UPDATE has no WHERE
     * and therefore covers every status row.
     */
    public void convFollowinga(String UserID) {
        Log.d("MyLog", "convFollowinga");
        Cursor q1 = null;
        float follow, addFollow;

        String sqlQuery = "SELECT count(_id) as follow, sum(Status) as addFollow FROM StatF WHERE IDAuditory like ?";

        try {
            q1 = DB_Query(this.Db, sqlQuery, new String[]{String.valueOf(UserID)});

            if (q1 == null)
                return;

            q1.moveToFirst();

            follow = q1.getInt(0);
            addFollow = q1.getInt(1);

            q1.close();
        } finally {
            if (q1 != null)
                q1.close();
        }

        setAddFollow((int) addFollow);
        setFollow((int) follow);

        int d = 0;

        Log.d("MyLog", "================================================");
        Log.d("MyLog", "addFollow " + addFollow);
        Log.d("MyLog", "follow " + follow);

        if ((addFollow != 0) && (follow != 0)) {
            d = (int) (addFollow / follow * 100);
            Log.d("MyLog", "d " + d);
        }
        DB_Exec(Db, "UPDATE status SET Followed = " + follow +
                ", addFollow = " + addFollow +
                ", convers = " + d);
    }


    /**
     * Percentage last written by convFollowinga(String) or restoreTask; NULL reads as 0.
     */
    public int getCurrentConv() {
        int conv = 0;

        Cursor q1 = null;

        try {

            q1 = DB_Query(this.Db, "SELECT convers FROM status Where _id = 1");

            if (q1 == null)
                return conv;

            q1.moveToFirst();
            conv = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }

        return conv;
    }

    /**
     * Reads 1 after JobCompleted(1) and 0 after restoreTask; NULL reads as 0.
     */
    public int getJobCompleted() {
        int conv = 0;

        Cursor q1 = null;

        try {

            q1 = DB_Query(this.Db,
                    "SELECT JobCompleted FROM status Where _id = 1");

            if (q1 == null)
                return conv;

            q1.moveToFirst();
            conv = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }

        return conv;
    }

    /**
     * Passing 1 first copies the status row into tasks_history. The snapshot is taken before the
     * UPDATE, so it still carries the previous JobCompleted value.
     */
    public void JobCompleted(int stat) {
        if (stat == 1)
            saveCurrentTask();

        DB_Exec(Db, "UPDATE status SET JobCompleted = " + stat
                + " WHERE _id = 1");
    }

    /**
     * Removes snapshots of the same task, matched on type, subtype, follow name and audience flag,
     * so saveCurrentTask keeps one snapshot per task. For VK tasks the parser history for that
     * source is removed too.
     */
    public void deleteTask(String type, String subType, String followName, int activeAuditory) {
        String deleteQuery = "DELETE FROM tasks_history WHERE " +
                "JobType = ?" +
                " AND JobSubType = ?" +
                " AND active_auditory = '" + activeAuditory + "'" +
                " AND FollowName = ?";
        if (subType.equals("VK"))
            deleteVkParser(followName);
        DB_Exec(Db, deleteQuery, new Object[]{type, subType, followName});
    }

    /**
     * Matches with LIKE, so the comparison ignores ASCII case and treats % and _ in the source as
     * wildcards.
     */
    public void deleteVkParser(String source) {
        String deleteQuery = "DELETE FROM vk_parser_history WHERE " +
                "source like ?";
        DB_Exec(Db, deleteQuery, new Object[]{source});
    }

    /**
     * Writes a snapshot back into status row 1, resets JobCompleted to 0 and sets JobPause to 1,
     * so the restored task waits paused. Followed and addFollow are restored only in Prefs; their
     * status columns are left as they were. For VK tasks the parser state is restored from its
     * history.
     */
    public void restoreTask(Task task) {
        String query = "UPDATE status SET JobType = ?" +
                ", FollowName = ?" +
                ", JobSubType = ?" +
                ", UserID = ?" +
                ", MaxID = ?" +
                ", CountJob = " + task.getCountJob() +
                ",CountDone = " + task.getCountDone() +
                ", CountJobTotal = " + task.getCountJobTotal() +
                ", link = ?" +
                ", JobCompleted = 0," +
                "convers = '" + task.getConvers() + "'" +
                ", JobPause = 1 WHERE _id = 1";
        setAddFollow(task.getAddFollowed());
        setFollow(task.getFollowed());
        DB_Exec(Db, query, new Object[]{String.valueOf(task.getType()),
                String.valueOf(task.getFollowName()), String.valueOf(task.getJobSubType()),
                String.valueOf(task.getUserId()), String.valueOf(task.getMaxId()),
                String.valueOf(task.getLink())});
        if (task.getJobSubType().equals("VK"))
            restoreVkParser(task.getFollowName());
    }

    /**
     * Takes the first history row for the source and hands its fields to startVkParsing, which
     * overwrites or creates the single live vk_parser row. Columns are found by name, so the
     * column order of SELECT * does not matter.
     */
    public void restoreVkParser(String source) {
        String sqlQuery =
                "SELECT * FROM vk_parser_history WHERE source = ?";
        Cursor cursor = null;
        try {
            cursor = DB_Query(Db, sqlQuery, new String[]{String.valueOf(source)});
            if (cursor == null)
                return;
            if (cursor.moveToFirst()) {
                int columnBundleIdx = cursor.getColumnIndex("bundle");
                int columnCountIdx = cursor.getColumnIndex("count");
                int columnStepIdx = cursor.getColumnIndex("step");
                int columnTypeIdx = cursor.getColumnIndex("type");
                int columnStatusIdx = cursor.getColumnIndex("status");

                String bundle = cursor.getString(columnBundleIdx);
                int count = cursor.getInt(columnCountIdx);
                int step = cursor.getInt(columnStepIdx);
                int type = cursor.getInt(columnTypeIdx);
                int status = cursor.getInt(columnStatusIdx);

                startVkParsing(type, ParseStatus.valueOf(status), source, bundle, count, step);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Copies the first status row into tasks_history column by column, after deleting older
     * snapshots of the same task. It adds the account ID and the current time as yyyy-MM-dd HH:mm
     * in 24-hour form. For VK tasks the live parser row is saved too.
     */
    public void saveCurrentTask() {
        String formattedCurrentDateTime = new SimpleDateFormat("yyyy-MM-dd " +
                "HH:mm").format(Calendar.getInstance().getTime());

        String sqlQuery =
                "SELECT * FROM status ";
        Cursor cursor = null;
        try {
            cursor = DB_Query(Db, sqlQuery);
            if (cursor == null) return;
            // An empty status table leaves the history unchanged.
            if (cursor.moveToFirst()) {
                int columnTypeIdx = cursor.getColumnIndex("JobType");
                int columnFollowNameIdx = cursor.getColumnIndex("FollowName");
                int columnJobSubTypeIdx = cursor.getColumnIndex("JobSubType");
                int columnActiveAuditoryIdx = cursor.getColumnIndex("active_auditory");
                String jobSubType = cursor.getString(columnJobSubTypeIdx);
                String type = cursor.getString(columnTypeIdx);
                String followName = cursor.getString(columnFollowNameIdx);
                int activeAuditory = cursor.getInt(columnActiveAuditoryIdx);

                // Deleting before inserting keeps one snapshot per task instead of one per
                // completion.
                deleteTask(type, jobSubType, followName, activeAuditory);

                if (jobSubType.equals("VK"))
                    saveCurrentVkParser();

                String insertQuery = "INSERT INTO tasks_history ";
                String insertColumns = "(";
                String insertValues = "(";
                List<Object> insertArgs = new ArrayList<Object>();
                String[] columnNames = cursor.getColumnNames();
                for (int i = 0; i < columnNames.length; i++) {
                    String column = columnNames[i];
                    // Skipping _id lets the history row get its own key; no other status column
                    // contains that text.
                    if (column.contains("_id")) continue;
                    int columnIndex = cursor.getColumnIndex(column);
                    int columnType = cursor.getType(columnIndex);
                    Object o = null;
                    // Only INTEGER and TEXT values are copied. NULL and any other storage type is
                    // bound as null.
                    switch (columnType) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            o = cursor.getInt(columnIndex);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            o = cursor.getString(columnIndex);
                            break;
                    }
                    insertColumns += column + ",";
                    insertValues += "?,";
                    insertArgs.add(o);
                }
                // The column list still ends with a comma, which these two extra columns close off
                // without trimming. The result looks like (Status,CountJob,...,link,ownerUserID
                // ,date ) VALUES (?,...,?,?,?).
                insertColumns += "ownerUserID ";
                insertValues += "?";
                insertArgs.add(userId);
                insertColumns += ",date ";
                insertValues += ",?";
                insertArgs.add(formattedCurrentDateTime);
                insertColumns += ")";
                insertValues += ")";
                insertQuery += insertColumns + " VALUES " + insertValues;
                DB_Exec(Db, insertQuery, insertArgs.toArray());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Builds a Task for every snapshot, newest _id first. active_auditory 1 becomes true; anything
     * else, NULL included, becomes false.
     */
    public List<Task> getSavedTasks() {
        List<Task> resultStatisicFollowed = new ArrayList();

        String sqlQuery =
                "SELECT * FROM tasks_history order by _id desc";
        Cursor cursor = null;
        try {
            cursor = DB_Query(Db, sqlQuery);
            if (cursor == null) return resultStatisicFollowed;
            // An empty history returns the empty list before any column lookup.
            if (cursor.getCount() == 0) {
                cursor.close();
                return resultStatisicFollowed;
            }
            int columnTypeIdx = cursor.getColumnIndex("JobType");
            int columnUserIdIdx = cursor.getColumnIndex("UserID");
            int columnOwnerUserIdIdx = cursor.getColumnIndex("ownerUserID");
            int columnCountJobIdx = cursor.getColumnIndex("CountJob");
            int columnCountDone = cursor.getColumnIndex("CountDone");
            int columnDateIdx = cursor.getColumnIndex("date");
            int columnFollowNameIdx = cursor.getColumnIndex("FollowName");
            int columnJobSubTypeIdx = cursor.getColumnIndex("JobSubType");
            int columnActiveAuditoryIdx = cursor.getColumnIndex("active_auditory");
            int columnMaxIdIdx = cursor.getColumnIndex("MaxID");
            int columnStatusIdx = cursor.getColumnIndex("Status");
            int columnPubLinkIdx = cursor.getColumnIndex("link");
            int columnFollowedIdx = cursor.getColumnIndex("Followed");
            int columnAddFollowedIdx = cursor.getColumnIndex("addFollow");
            int columnCountJobTotalIdx = cursor.getColumnIndex("CountJobTotal");
            int columnConversIdx = cursor.getColumnIndex("convers");
            // A fresh cursor sits before its first row, so moveToNext visits every row, the first
            // one included.
            while (cursor.moveToNext()) {
                String type = cursor.getString(columnTypeIdx);
                String userId = cursor.getString(columnUserIdIdx);
                String ownerUserId = cursor.getString(columnOwnerUserIdIdx);
                String date = cursor.getString(columnDateIdx);
                String followName = cursor.getString(columnFollowNameIdx);
                String jobSubType = cursor.getString(columnJobSubTypeIdx);
                Integer activeAuditory = cursor.getInt(columnActiveAuditoryIdx);
                String maxId = cursor.getString(columnMaxIdIdx);
                String status = cursor.getString(columnStatusIdx);
                String link = cursor.getString(columnPubLinkIdx);
                int countJob = cursor.getInt(columnCountJobIdx);
                int countDone = cursor.getInt(columnCountDone);
                int countJobTotal = cursor.getInt(columnCountJobTotalIdx);
                int followed = cursor.getInt(columnFollowedIdx);
                int addFollowed = cursor.getInt(columnAddFollowedIdx);
                int convers = cursor.getInt(columnConversIdx);

                Task task = new Task();
                task.setType(type)
                        .setUserId(userId)
                        .setOwnerUserId(ownerUserId)
                        .setDate(date)
                        .setFollowName(followName)
                        .setJobSubType(jobSubType)
                        .setActiveAuditory((activeAuditory == 1) ? true : false)
                        .setMaxId(maxId)
                        .setCountDone(countDone)
                        .setCountJob(countJob)
                        .setStatus(status)
                        .setLink(link)
                        .setFollowed(followed)
                        .setAddFollowed(addFollowed)
                        .setCountJobTotal(countJobTotal)
                        .setConvers(convers);

                resultStatisicFollowed.add(task);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return resultStatisicFollowed;
    }

    /**
     * Copies the live vk_parser row into vk_parser_history, after removing older history rows with
     * the same source, so restoreVkParser later finds one row per source.
     */
    public void saveCurrentVkParser() {
        String formattedCurrentDateTime = new SimpleDateFormat("yyyy-MM-dd " +
                "hh:mm").format(Calendar.getInstance().getTime());

        String sqlQuery =
                "SELECT * FROM vk_parser ";
        Cursor cursor = null;
        try {
            cursor = DB_Query(Db, sqlQuery);
            if (cursor == null) return;
            // Only the first parser row is saved; startVkParsing keeps the table to one row.
            if (cursor.moveToFirst()) {
                int columnSourceIdx = cursor.getColumnIndex("source");
                String source = cursor.getString(columnSourceIdx);

                deleteVkParser(source);

                String insertQuery = "INSERT INTO vk_parser_history ";
                String insertColumns = "(";
                String insertValues = "(";
                List<Object> insertArgs = new ArrayList<Object>();
                String[] columnNames = cursor.getColumnNames();
                for (int i = 0; i < columnNames.length; i++) {
                    String column = columnNames[i];
                    if (column.contains("_id")) continue;
                    int columnIndex = cursor.getColumnIndex(column);
                    int columnType = cursor.getType(columnIndex);
                    Object o = null;
                    switch (columnType) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            o = cursor.getInt(columnIndex);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            o = cursor.getString(columnIndex);
                            break;
                    }
                    insertColumns += column + ",";
                    insertValues += "?,";
                    insertArgs.add(o);
                }
                // Here the trailing commas are cut off: (type,status,source,bundle,count,step,
                // becomes (type,status,source,bundle,count,step before the bracket is closed.
                insertColumns = insertColumns.substring(0, insertColumns.length() - 1);
                insertValues = insertValues.substring(0, insertValues.length() - 1);
                insertColumns += ")";
                insertValues += ")";
                insertQuery += insertColumns + " VALUES " + insertValues;
                DB_Exec(Db, insertQuery, insertArgs.toArray());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Lists follow-backs (Status 1) whose change date falls on the given day, newest first. The
     * day is compared through SQLite's date(), so the argument must be a form date() accepts, such
     * as yyyy-MM-dd. Each row is a list in a fixed order: change date, name, task type, subtype,
     * auditory ID, follow name.
     */
    public List<List<String>> getStatisticFollowed(String date) {
        List<List<String>> resultStatisicFollowed = new ArrayList();
        String sqlQuery = "SELECT * " +
                "FROM StatF WHERE  Status = 1 " +
                "and date(date_status_changed) = date(?) " +
                "order by date_status_changed desc";

        Cursor cursor = null;
        try {
            cursor = DB_Query(Db, sqlQuery, new String[]{String.valueOf(date)});
            if (cursor == null) return resultStatisicFollowed;
            if (cursor.getCount() == 0) {
                cursor.close();
                return resultStatisicFollowed;
            }
            int columnDateIdx = cursor.getColumnIndex("date_status_changed");
            int columnNameIdx = cursor.getColumnIndex("Name");
            int columnIDAuditoryIdx = cursor.getColumnIndex("IDAuditory");
            int columnTaskTypeIdx = cursor.getColumnIndex("task_type");
            int columnTaskSubTypeIdx = cursor.getColumnIndex("task_sub_type");
            int columnFollowNameIdx = cursor.getColumnIndex("follow_name");
            while (cursor.moveToNext()) {
                String dateStatusChanged = cursor.getString(columnDateIdx);
                String name = cursor.getString(columnNameIdx);
                String IDAuditory = cursor.getString(columnIDAuditoryIdx);
                String taskType = cursor.getString(columnTaskTypeIdx);
                String taskSubType = cursor.getString(columnTaskSubTypeIdx);
                String followName = cursor.getString(columnFollowNameIdx);

                List<String> row = new ArrayList();
                row.add(dateStatusChanged.toString());
                row.add(name);
                row.add(taskType);
                row.add(taskSubType);
                row.add(IDAuditory);
                row.add(followName);
                resultStatisicFollowed.add(row);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return resultStatisicFollowed;
    }

    /**
     * Marks one StatF row as followed back with the current time. Only when the UPDATE succeeds
     * does it call BalanceDecriment on the shared SystemDB. A row already at Status 1 returns
     * early, so repeated calls never decrement twice. The SystemDB is created on first use.
     */
    public void updateStatisticFollow(long _id) {
        if (Util.dbs == null)
            Util.dbs = new SystemDB(Util.getWrapContext());
        Cursor q1 = null;

        try {
            String query = "SELECT * FROM StatF WHERE Status = 1 AND _id = " + _id;
            q1 = DB_Query(this.Db, query);
            // A null cursor does not stop the update; only finding the row already at Status 1
            // does.
            if (q1 != null && q1.getCount() > 0)
                return;

            String formattedCurrentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Calendar.getInstance().getTime());

            String sql = "UPDATE StatF SET Status = 1, date_status_changed = '" + formattedCurrentDateTime + "' WHERE _id = " + _id;
            boolean result = DB_Exec(Db, sql);
            if (result)
                Util.dbs.BalanceDecriment();
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    /**
     * Runs the three-argument convFollowinga for every snapshot. NULL keys become empty strings,
     * which then match only history rows that store empty strings.
     */
    public void updateHistoryConv() {
        String sqlQuery =
                "SELECT JobType, JobSubType, UserID  " +
                        "FROM tasks_history ";
        Cursor cursor = null;
        try {
            cursor = DB_Query(Db, sqlQuery);
            if (cursor == null) return;
            if (cursor.getCount() == 0) {
                cursor.close();
                return;
            }
            int columnJobTypeIdx = cursor.getColumnIndex("JobType");
            int columnJobSubTypeIdx = cursor.getColumnIndex("JobSubType");
            int columnIDAuditoryIdx = cursor.getColumnIndex("UserID");
            while (cursor.moveToNext()) {
                String jobType = cursor.getString(columnJobTypeIdx);
                String jobSubType = cursor.getString(columnJobSubTypeIdx);
                String IDAuditory = cursor.getString(columnIDAuditoryIdx);
                if (jobType == null) jobType = "";
                if (jobSubType == null) jobSubType = "";
                if (IDAuditory == null) IDAuditory = "";
                convFollowinga(IDAuditory, jobType, jobSubType);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Fetches up to 1000 followers of the account. StatF rows from the last 15 days that are still
     * at Status 0 are marked as followed back when their user ID is in that list. It then
     * recomputes the rate of the running task and of every snapshot. Nothing changes when the
     * follower fetch returns null.
     */
    public void UpdateConv(Users user) {
        inst = new Instagram(user);

        ArrayList myFolloversID = inst.getTopUsersByRelationships("followers", user.getUserID(), 1000);

        if (myFolloversID == null)
            return;

        // 15 days is 1,296,000,000 ms, which still fits the int arithmetic before it is widened to
        // long.
        long d15 = 15 * 24 * 60 * 60 * 1000;
        long timeStart = System.currentTimeMillis() - d15;

        String sqlQuery = "SELECT _id, IDUser FROM StatF WHERE datetime > " + timeStart + " and Status = 0";
        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, sqlQuery);
            if (q1 == null)
                return;

            if (q1.getCount() == 0) {
                q1.close();
                return;
            }
            q1.moveToFirst();

            while (!q1.isAfterLast()) {
                long _id = q1.getLong(0);
                String IDUser = q1.getString(1);

                // indexOf compares with equals, so a row matches only if the list holds an element
                // equal to the IDUser String.
                int ind = myFolloversID.indexOf(IDUser);
                if (ind >= 0)
                    updateStatisticFollow(_id);

                q1.moveToNext();
            }

            q1.close();

            // Runs only after the loop. convFollowinga uses the task's UserID from the status row
            // as the auditory key.
            convFollowinga(getJobUserID());
            updateHistoryConv();
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    /**
     * Counts StatF rows whose auditory matches with LIKE; the ID is placed in quotes inside the
     * SQL text.
     */
    public int getFollowAuditory(String IDAuditory) {
        String sqlQuery = "SELECT COUNT(_id) FROM StatF WHERE IDAuditory LIKE '" + IDAuditory + "'";
        Cursor q1 = null;
        int value = 0;

        try {
            q1 = DB_Query(this.Db, sqlQuery);
            if (q1 == null) return value;

            if (q1.getCount() != 1) {
                q1.close();
                return value;
            }
            q1.moveToFirst();
            value = q1.getInt(0);

            q1.close();
        } finally {
            if (q1 != null)
                q1.close();
        }

        return value;
    }

    // процедура добавления пользователя для последующего слежения
    public void addStatF(String followName, String IDAuditory, String IDUser, String Name, String taskType, String taskSubType, String ownerUserId, int dont) {
        // Each follow adds a row at Status 0, which updateStatisticFollow and importStatF raise to
        // 1 on a follow-back. A dont value of 1 keeps the row out of the daily limit in
        // countJobF24.
        long time = System.currentTimeMillis(); // Время текущее в милисекундах (timestamp)
        String sqlQuery = "INSERT INTO StatF (datetime, IDAuditory, IDUser, Name, Status, task_type, task_sub_type, " +
                "owner_user_id,follow_name, dont) VALUES (" +
                time + ", ?, ?, ?, 0, ?, ?, ?, ?, '" + dont + "');";
        DB_Exec(Db, sqlQuery, new Object[]{IDAuditory, IDUser, Name, taskType, taskSubType,
                ownerUserId, followName});
    }

    // процедура добавления пользователя в Отписки
    public void addStatU(String IDUser) {
        // Each row is one unfollow, counted by countJobU24 over the last 24 hours.
        long time = System.currentTimeMillis(); // Время текущее в милисекундах (timestamp)
        String sqlQuery = "INSERT INTO StatU (datetime, IDUser) VALUES (" + time + ", ?);";
        DB_Exec(Db, sqlQuery, new Object[]{IDUser});
    }

    // процедура добавления лайка в статистику для последующей проверки на Лимит лаков на одной запись
    public void addStatL(String IDUser, String MediaID) {
        // Each row is one like. countJobL24, countLikeUserID24 and HasLikeMediaID read these rows.
        long time = System.currentTimeMillis(); // Время текущее в милисекундах (timestamp)
        String sqlQuery = "INSERT INTO StatL (datetime, IDUser, IDPublic) VALUES (" + time + ", ?, ?);";
        DB_Exec(Db, sqlQuery, new Object[]{IDUser, MediaID});
    }

    // считает количество подписок за сутки для соблюдения лимита подписок
    public int countJobF24() {
        // Returns 0 when limit_control is 1, which turns off the daily follow limit.
        if (Util.getPrefs(this, "limit_control", 0) == 1)
            return 0;

        long time = System.currentTimeMillis() - (long) 86400000; // 86400000 - сутки

        Cursor q1 = null;

        try {
            // Counts follows newer than 86,400,000 ms with dont other than 1. Rows where dont is
            // NULL are left out as well, since NULL <> 1 is not true in SQL.
            q1 = DB_Query(this.Db, "SELECT Count(_id) FROM StatF Where datetime >  " + time + " and dont <> 1");
            if (q1 != null) {
                q1.moveToFirst();
                return q1.getInt(0);
            }
        } finally {
            if (q1 != null)
                q1.close();
        }


        return 0;
    }

    public int countJobL24() {
        // Counts likes across all users in the last 24 hours; returns 0 when limit_control is 1.
        if (Util.getPrefs(this, "limit_control", 0) == 1)
            return 0;

        long time = System.currentTimeMillis() - (long) 86400000; // 86400000 - сутки
        int Ret = 0;
        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, "SELECT Count(_id) FROM StatL Where datetime >  " + time);
            if (q1 != null) {
                q1.moveToFirst();
                Ret = q1.getInt(0);

                q1.close();
            }
        } finally {
            if (q1 != null)
                q1.close();
        }

        return Ret;
    }

    // считает количество Лайков за сутки для соблюдения лимита лайков одному ползователю
    public int countLikeUserID24(String UserID) {
        long time = System.currentTimeMillis() - (long) 86400000; // 86400000 - сутки
        int Ret = 0;
        Cursor q1 = null;

        try {
            // IDUser is matched with LIKE, so the comparison ignores ASCII case.
            q1 = DB_Query(this.Db, "SELECT Count(_id) FROM StatL Where datetime >  " + time + " and IDUser LIKE ?",
                    new String[]{String.valueOf(UserID)});
            if (q1 == null)
                return Ret;

            q1.moveToFirst();
            Ret = q1.getInt(0);

        } finally {
            if (q1 != null)
                q1.close();
        }

        return Ret;
    }

    // Был ли такой публикации Лайки
    public int HasLikeMediaID(String MediaID) {
        // Returns how many likes this media ID has ever had, not only today. delFilterLikeCount
        // treats any value above 0 as already liked.
        int Ret = 0;
        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, "SELECT Count(_id) FROM StatL Where IDPublic LIKE ?", new String[]{String.valueOf(MediaID)});
            if (q1 == null)
                return Ret;

            q1.moveToFirst();
            Ret = q1.getInt(0);

        } finally {
            if (q1 != null) q1.close();
        }

        return Ret;
    }

    // считает количество отписок за сутки для соблюдения лимита отписок
    public int countJobU24() {
        // Counts unfollows in the last 24 hours; returns 0 when limit_control is 1.
        if (Util.getPrefs(this, "limit_control", 0) == 1)
            return 0;

        long time = System.currentTimeMillis() - (long) 86400000; // 86400000 - сутки

        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, "SELECT Count(_id) FROM StatU Where datetime >  " + time);
            if (q1 != null) {
                q1.moveToFirst();
                return q1.getInt(0);
            }
        } finally {
            if (q1 != null) q1.close();
        }

        return 0;
    }

    // Получает текущий статус и общие данные по текущему заданию (сколько выполнено и всего)
    public Map<String, String> getStatusJob() {
        // A LinkedHashMap keeps the five keys in query order for callers that iterate. Numbers
        // come back as strings and NULL columns as null.
        Map<String, String> param = new LinkedHashMap<String, String>();
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT Status, CountJob, CountDone, JobType, CountJobTotal FROM " +
                    "status where _id = 1");
            if (q1 == null)
                return param;

            q1.moveToFirst();

            param.put("Status", q1.getString(0));
            param.put("CountJob", q1.getString(1));
            param.put("CountDone", q1.getString(2));
            param.put("JobType", q1.getString(3));
            param.put("CountJobTotal", q1.getString(4));
        } finally {
            if (q1 != null)
                q1.close();
        }
        return param;
    }

    // Функция увеличивает на 1 значение текущей задачи (выполнено 1 задание из N)
    public void IncrementCountDoneJob() {
        // Reads, adds one and writes back, so CountDone 4 becomes 5. CountJobTotal is then raised
        // the same way, and CurrentTimeJob records the time of this step in milliseconds.
        Cursor q1 = DB_Query(this.Db, "SELECT CountDone FROM status where _id = 1");
        if (q1 == null)
            return;
        q1.moveToFirst();
        int Count = q1.getInt(0);
        q1.close();
        Count = Count + 1;
        DB_Exec(Db, "UPDATE status SET CountDone = " + Count
                + " WHERE _id = 1");
        IncrementCountDoneJobTotal();
        setPrefs("CurrentTimeJob", String.valueOf(System.currentTimeMillis()));
    }

    // Функция увиличивает на 1 показатель всех завершенных задачь
    public void IncrementCountDoneJobTotal() {
        // The filter passes call this for every skipped job, so CountJobTotal counts both
        // performed and skipped jobs.
        Cursor q1 = DB_Query(this.Db,
                "SELECT CountJobTotal FROM status where _id = 1");
        if (q1 == null)
            return;
        q1.moveToFirst();
        int Count = q1.getInt(0);
        q1.close();
        Count = Count + 1;
        DB_Exec(Db, "UPDATE status SET CountJobTotal = " + Count
                + " WHERE _id = 1");
        setPrefs("CurrentTimeJob", String.valueOf(System.currentTimeMillis()));
    }

    // Устанавливает текст статуса текущей задачи
    public void SetJobStatus(String Status) {
        // This Status is the display text of the task, seeded with the waiting message; it is
        // unrelated to the numeric Status of the jobs table.
        DB_Exec(Db, "UPDATE status SET Status = ? WHERE _id = 1", new Object[]{Status});
    }

    // если 1 то задача остановлена
    public void SetJobPause(int JobPause) {
        DB_Exec(Db, "UPDATE status SET JobPause = '" + JobPause + "' WHERE _id = 1");
    }

    public void SetJobSubType(String JobSubType) {
        // The value VK makes saveCurrentTask, restoreTask and deleteTask handle the VK parser
        // tables as well.
        DB_Exec(Db, "UPDATE status SET JobSubType = ? WHERE _id = 1", new Object[]{JobSubType});
    }

    public String getJobSubType() {
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT JobSubType FROM status Where _id = 1");
            if (q1 == null) {
                return "";
            }
            q1.moveToFirst();
            String job = q1.getString(0);

            q1.close();
            return job;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    public int getCountJob() {
        int countJob;
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT CountJob FROM status Where _id = 1");
            if (q1 == null) {
                return 0;
            }
            q1.moveToFirst();
            countJob = q1.getInt(0);

            q1.close();
            return countJob;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    public void SetJobFlag(int JobFlag) {
        DB_Exec(Db, "UPDATE status SET JobFlag = '" + JobFlag + "' WHERE _id = 1");
    }

    public int getJobFlag() {
        Cursor q1 = null;
        int jobFlag = 0;
        try {
            q1 = DB_Query(this.Db, "SELECT JobFlag FROM status Where _id = 1");
            if (q1 == null) return jobFlag;
            q1.moveToFirst();
            jobFlag = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }
        return jobFlag;
    }

    /**
     * Defaults to 1, paused, when the status row cannot be read.
     */
    public int getJobPause() {
        Cursor q1 = null;
        int jobPause = 1;
        try {
            q1 = DB_Query(this.Db, "SELECT JobPause FROM status Where _id = 1");
            if (q1 == null || q1.getCount() == 0) return jobPause;
            q1.moveToFirst();
            jobPause = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }
        return jobPause;
    }

    public void SetJobType(String JobType) {
        DB_Exec(Db, "UPDATE status SET JobType = ? WHERE _id = 1", new Object[]{JobType});
    }

    public String getJobType() {

        Cursor q1 = null;
        try {
            String JobType;

            q1 = DB_Query(this.Db, "SELECT JobType FROM status Where _id = 1");
            q1.moveToFirst();
            JobType = q1.getString(0);
            return JobType;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    public void SetJobFollowName(String FollowName) {
        DB_Exec(Db, "UPDATE status SET FollowName = ? WHERE _id = 1", new Object[]{FollowName});
    }

    public String getJobFollowName() {
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT FollowName FROM status Where _id = 1");
            if (q1 == null)
                return "";

            q1.moveToFirst();
            String FollowName = q1.getString(0);
            return FollowName;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    public void SetJobMaxID(String MaxID) {
        DB_Exec(Db, "UPDATE status SET MaxID = ? WHERE _id = 1", new Object[]{MaxID});
    }

    public String getJobMaxID() {
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT MaxID FROM status Where _id = 1");
            if (q1 == null)
                return "";

            q1.moveToFirst();
            String MaxID = q1.getString(0);
            return MaxID;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    public void SetJobUserID(String UserID) {
        DB_Exec(Db, "UPDATE status SET UserID = ? WHERE _id = 1", new Object[]{UserID});
    }

    /**
     * UpdateConv passes this ID to convFollowinga as the auditory of the running task.
     */
    public String getJobUserID() {
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT UserID FROM status Where _id = 1");
            if (q1 == null)
                return "";

            q1.moveToFirst();
            String UserID = q1.getString(0);
            return UserID;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    public void SetJobActivity(int JobActivity) {
        DB_Exec(Db, "UPDATE status SET JobActivity = '" + JobActivity
                + "' WHERE _id = 1");
    }

    /**
     * Stored on the status row; saveCurrentTask copies it, and deleteTask matches snapshots on it.
     */
    public void setActiveAuditory(int activeAuditory) {
        DB_Exec(Db, "UPDATE status SET active_auditory = "
                + activeAuditory + " WHERE _id = 1");
    }

    public int getJobActivity() {
        int jobActivity = 0;
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT JobActivity FROM status Where _id = 1");
            if (q1 == null) return jobActivity;
            q1.moveToFirst();
            jobActivity = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }
        return jobActivity;
    }

    public void SetCountJob(int CountJob) {
        DB_Exec(Db, "UPDATE status SET CountJob = '" + CountJob
                + "' WHERE _id = 1");
    }

    public void SetCountDone(int CountDone) {
        DB_Exec(Db, "UPDATE status SET CountDone = '" + CountDone
                + "' WHERE _id = 1");
    }

    public void SetCountJobTotal(int CountDone) {
        DB_Exec(Db, "UPDATE status SET CountJobTotal = '"
                + CountDone + "' WHERE _id = 1");
    }

    public void setTaskPubLink(String link) {
        DB_Exec(Db, "UPDATE status SET link = ? WHERE _id = 1", new Object[]{link});
    }

    public String getTaskPubLink() {
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT link FROM status Where _id = 1");
            if (q1 == null) return "";
            q1.moveToFirst();
            String pubLink = q1.getString(0);
            q1.close();
            return pubLink;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    // Добавляет задачу
    public void addJob(String UserId, String Job, int Private) {
        // New jobs start pending (Status 0) and unfiltered (Filter 0) with an empty name. Private
        // is spliced in as a number.
        String sqlQuery = "INSERT INTO jobs (UserID, Job, Private, Status, Filter, Name) VALUES (?, ?,"
                + Private + ",0,0,'' );";
        DB_Exec(Db, sqlQuery, new Object[]{UserId, Job});
    }

    public void addJob(String UserId, String Job, int Private, String source) {
        // Same as addJob above, with the source column filled; getJobSource reads it back.
        String sqlQuery = "INSERT INTO jobs (UserID, Job, Private, Status, Filter, Name, source) VALUES (?, ?,"
                + Private + ",0,0,'', ? );";
        DB_Exec(Db, sqlQuery, new Object[]{UserId, Job, source});
    }

    /**
     * datetime is expected in seconds, because getJobDateTime multiplies it by 1000.
     * delDubTempJobTable passes 0.
     */
    public void addJobL(String UserId, String MediaID, String Name, String datetime, String Job) {
        String sqlQuery = "INSERT INTO jobs (UserID, MediaID, Name, Status, Filter, datetime, Job) VALUES ("
                + "?, ?, ?,0,0, ?, ?);";
        DB_Exec(Db, sqlQuery, new Object[]{UserId, MediaID, Name, datetime, Job});
    }

    // Возвращает количество текущих невыполненных задач (Status = 0 )
    public int getJobCount() {

        Cursor q1 = null;
        try {
            // Counts pending rows by loading them all; returns 0 when the query fails.
            q1 = DB_Query(this.Db, "SELECT * FROM jobs Where Status = 0");
            if (q1 == null) {
                return 0;
            }

            return q1.getCount();
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    // Returns the current task ID (Status = 0 current)
    public int getCurrentJob(Users user) {
        // Returns the highest pending _id, so the newest job runs first. With no pending jobs, Max
        // returns a single NULL row that reads as 0, so 0 means nothing to do.
        int intCurID = 0;

        Cursor q1 = null;
        try {

            q1 = DB_Query(this.Db, "SELECT Max(_id) FROM jobs Where Status = 0");
            if (q1 == null) {
                return intCurID;
            }
            if (q1.getCount() != 1) {
                q1.close();
                return intCurID;
            }
            if (q1.getCount() > 1)
                Util.addLog("!!! getCurrentJob() > 1", user);
            q1.moveToFirst();
            intCurID = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }

        return intCurID;
    }

    // Returns the current follow task ID (Status = 0 current)
    public int getCurrentJobFollow(Users user) {
        // Same rule limited to FOLLOW jobs. It reopens the shared handle itself and calls rawQuery
        // directly, so an SQL error is thrown instead of giving null.
        int intCurID = 0;
        if (Db == null)
            Db = this.getWritableDatabase();

        if (!Db.isOpen())
            Db = this.getWritableDatabase();

        Cursor q1 = null;
        try {
            q1 = Db.rawQuery("SELECT Max(_id) FROM jobs Where Status = 0 AND job = 'FOLLOW'", null);
            if (q1 == null) {
                return intCurID;
            }
            if (q1.getCount() != 1) {
                q1.close();
                return intCurID;
            }
            if (q1.getCount() > 1)
                Util.addLog("!!! getCurrentJob() > 1", user);

            q1.moveToFirst();
            intCurID = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }

        return intCurID;
    }

    // Returns the number of pending follow tasks with Filter = 2
    public int getNextJobF() {
        // Counts pending FOLLOW jobs with Filter 2 rather than identifying one. Table names are
        // case-insensitive in SQLite, so Jobs refers to the jobs table.
        int intCurID = 0;
        if (Db == null)
            Db = this.getWritableDatabase();

        if (!Db.isOpen())
            Db = this.getWritableDatabase();

        Cursor q1 = null;
        try {
            q1 = Db.rawQuery("SELECT COUNT (UserID) FROM Jobs WHERE " +
                            "Status = 0 and Filter = 2 and Job = 'FOLLOW'",
                    null);
            if (q1 == null) {
                return intCurID;
            }
            if (q1.getCount() != 1) {
                q1.close();
                return intCurID;
            }
            q1.moveToFirst();
            intCurID = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }
        return intCurID;
    }

    // Returns the number of pending unfollow tasks with Filter = 2
    public int getNextJobU() {
        // Counterpart for UNFOLLOW jobs, going through DB_Query.
        int intCurID = 0;

        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT COUNT (UserID) FROM Jobs WHERE " +
                    "Status = 0 and Filter = 2 and Job = 'UNFOLLOW'");

            if (q1 == null) {
                return intCurID;
            }
            if (q1.getCount() != 1) {
                q1.close();
                return intCurID;
            }
            q1.moveToFirst();
            intCurID = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }

        return intCurID;
    }

    // Returns the current unfollow task ID (Status = 0 current)
    public int getCurrentJobUnFollow(Users user) {
        // Newest pending UNFOLLOW job, or 0 when there is none.
        int intCurID = 0;

        Cursor q1 = null;
        try {

            q1 = DB_Query(this.Db,
                    "SELECT Max(_id) FROM jobs Where Status = 0 AND job = 'UNFOLLOW'");
            if (q1 == null) {
                return intCurID;
            }
            if (q1.getCount() != 1) {
                q1.close();
                return intCurID;
            }
            if (q1.getCount() > 1)
                Util.addLog("!!! getCurrentJob() > 1", user);
            q1.moveToFirst();
            intCurID = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }

        return intCurID;
    }

    // Return the current task ID
    public int getCurrentJobLike(Users user) {
        // Covers pending jobs of every type. By default it takes the oldest, Min(_id). With
        // sort_timefeed set to 1 it takes the job with the latest datetime: first Max(datetime),
        // then the first row carrying that value. With pending times 100, 250 and 250, one of the
        // two rows at 250 is chosen. Either way, 0 comes back when no row is found.
        int intCurID = 0;
        Cursor q1 = null;
        try {
            if (Util.getPrefs(this, "sort_timefeed", 0) != 1) {
                q1 = DB_Query(this.Db, "SELECT Min(_id) FROM jobs Where Status = 0");
                if (q1 == null) {
                    return intCurID;
                }
                if (q1.getCount() != 1) {
                    q1.close();
                    return intCurID;
                }
                q1.moveToFirst();
                intCurID = q1.getInt(0);
                q1.close();
                return intCurID;
            } else {
                q1 = DB_Query(this.Db, "SELECT Max(datetime) FROM jobs Where Status = 0");
                if (q1.getCount() != 1) {
                    Util.addLog("cursor.getCount() " + q1.getCount(), user);
                    q1.close();
                    return intCurID;
                }
                q1.moveToFirst();
                long time = q1.getLong(0);
                q1.close();
                q1 = DB_Query(this.Db, "SELECT _id FROM jobs Where Status = 0"
                        + " and datetime = " + time);
                if (q1.getCount() == 0) {
                    q1.close();
                    return intCurID;
                }
                q1.moveToFirst();
                intCurID = q1.getInt(0);
                q1.close();
            }
        } finally {
            if (q1 != null)
                q1.close();
        }
        return intCurID;
    }

    // Returns to the status of _id passed
    public int getJobStatus(int _id) {
        // Returns 0 both for a missing job and for a pending one.
        int status = 0;
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT Status FROM jobs Where _id = " + _id);
            if (q1 == null) {
                return status;
            }

            if (q1.getCount() != 1) {
                q1.close();
                return status;
            }
            q1.moveToFirst();

            status = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }
        return status;
    }

    // Returns the last pending follow task ID with Filter = 0
    public int getCurrentJobFilterFollow() {
        // Newest pending FOLLOW job that has not yet been through the filter step (Filter 0).
        int intCurID = 0;

        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, "SELECT Max(_id) FROM jobs Where Status = 0 and " +
                    "Filter = 0 and Job LIKE 'FOLLOW'");
            if (q1 == null) {
                return intCurID;
            }
            if (q1.getCount() != 1) {
                q1.close();
                return intCurID;
            }
            q1.moveToFirst();

            intCurID = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }

        return intCurID;
    }

    public int getCurrentJobFilterUnFollow() {
        // Newest pending UNFOLLOW job still at Filter 0, or 0 when there is none.
        int intCurID = 0;

        Cursor q1 = null;

        try {
            q1 = DB_Query(this.Db, "SELECT Max(_id) FROM jobs Where Status = 0 and " +
                    "Filter = 0 and Job LIKE 'UNFOLLOW'");
            if (q1 == null) {
                return intCurID;
            }
            if (q1.getCount() != 1) {
                q1.close();
                return intCurID;
            }
            q1.moveToFirst();

            intCurID = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }

        return intCurID;
    }

    public int getJobFilter(Users user, int _id) {
        // Filter value of one job, or 0 when the job is absent. Finding more than one row is only
        // logged.
        int jobActivity = 0;
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT Filter FROM jobs Where _id = " + _id);
            if (q1 == null)
                return jobActivity;

            if (q1.getCount() == 0) {
                q1.close();
                return jobActivity;
            }

            if (q1.getCount() > 1)
                Util.addLog("!!! getJobFilter>1", user);

            q1.moveToFirst();
            jobActivity = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }
        return jobActivity;
    }

    // Returns the username of the job
    public String getJobUserName(int _id) {
        // Returns an empty string for a missing job or an out-of-range column read.
        String JobActivity = "";
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT Name FROM jobs Where _id = " + _id);
            if (q1 == null) {
                return "";
            }
            if (q1.getCount() == 0) {
                q1.close();
                return "";
            }
            q1.moveToFirst();

            try {
                JobActivity = q1.getString(0);
            } catch (CursorIndexOutOfBoundsException e) {
                q1.close();
                return JobActivity;
            }
        } finally {
            if (q1 != null)
                q1.close();
        }
        return JobActivity;
    }

    public long getJobDateTime(int _id) {
        // Stored seconds are returned as milliseconds, so 3,600 becomes 3,600,000. A missing job,
        // a failed read or a NULL value yields 0.
        long Ret = 0;
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT datetime FROM jobs WHERE _id = " + _id);
            if (q1 == null) {
                return Ret;
            }
            if (q1.getCount() == 0) {
                q1.close();
                return Ret;
            }
            q1.moveToFirst();
            try {
                Ret = q1.getLong(0);
            } catch (CursorIndexOutOfBoundsException e) {
                q1.close();
                return Ret;
            }
            q1.close();
            return Ret * 1000; // Seconds to milliseconds
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    public String getJobMediaID(int _id) {
        // MediaID of the job, or an empty string when the job is missing. delFilterLikeCount looks
        // this value up in StatL.
        String jobActivity;
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT MediaID FROM jobs Where _id = " + _id);
            if (q1 == null) {
                return "";
            }
            if (q1.getCount() == 0) {
                q1.close();
                return "";
            }
            q1.moveToFirst();
            jobActivity = q1.getString(0);
            q1.close();
            return jobActivity;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    public String getJobSource(int _id) {
        // The source column written by the four-argument addJob; empty for a missing job.
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT source FROM jobs Where _id = " + _id);
            if (q1 == null) return "";
            if (q1.getCount() == 0) {
                q1.close();
                return "";
            }
            q1.moveToFirst();
            String source = q1.getString(0);
            return source;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    public void setJobUserName(int id, String Name) {
        String sqlQuery = "UPDATE jobs SET Name = ? WHERE _id = " + id;
        DB_Exec(Db, sqlQuery, new Object[]{Name});
    }

    public String[] getCurrentJobId(Users user, int id) {
        // Returns {UserId, Job}. Both stay null when the job is missing or the query fails.
        String[] Ret = new String[2];
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT UserId, Job FROM jobs " +
                    "Where _id = " + id);
            if (q1 == null) {
                return Ret;
            }
            if (q1.getCount() == 0) {
                q1.close();
                return Ret;
            }

            if (q1.getCount() > 1)
                Util.addLog("!!! getCurrentJobId > 1", user);
            q1.moveToFirst();

            String USerId = q1.getString(0);
            String Job = q1.getString(1);
            Ret[0] = USerId;
            Ret[1] = Job;
        } finally {
            if (q1 != null)
                q1.close();
        }

        return Ret;
    }

    public void setJobStatus(int id, int status) {
        // Status 1 is the value every filter pass uses to mark a job done or skipped; the pending
        // queries look for 0.
        String sqlQuery = "UPDATE jobs SET Status = " + status + " WHERE _id = " + id;
        DB_Exec(Db, sqlQuery);
    }

    public int getJobPrivate(int _id) {
        int jobActivity = 0;
        Cursor q1 = null;
        try {
            q1 = DB_Query(this.Db, "SELECT Private FROM jobs Where _id = " + _id);
            if (q1 == null) {
                return jobActivity;
            }
            if (q1.getCount() == 0) {
                q1.close();
                return jobActivity;
            }
            q1.moveToFirst();
            jobActivity = q1.getInt(0);
        } finally {
            if (q1 != null)
                q1.close();
        }
        return jobActivity;
    }

    public void setJobFilter(int id, int status) {
        // Filter 0 means the job has not been checked yet. getNextJobF and getNextJobU count jobs
        // set to 2.
        String sqlQuery = "UPDATE jobs SET Filter = " + status + " WHERE _id = " + id;
        DB_Exec(Db, sqlQuery);
    }

    public void deleteJob() {
        // Clears the whole queue, both pending and finished jobs.
        DB_Exec(Db, "DELETE FROM jobs");
    }

    public int getCurentLogId() {
        // Highest log _id, or 0 for an empty table or any error.
        int Ret = 0;

        String Query = "SELECT Max(_id) FROM logs";

        Cursor q1 = null;

        try {

            q1 = DB_Query(this.Db, Query);
            if (q1 == null)
                return Ret;

            q1.moveToFirst();
            Ret = q1.getInt(0);

            q1.close();
            return Ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            return Ret;
        } finally {
            if (q1 != null)
                q1.close();
        }
    }

    public void deleteLogs() {
        DB_Exec(Db, "DELETE FROM logs");
    }

    public void setVkBundle(String bundle) {
        // startVkParsing keeps vk_parser to a single row, so these setters update without a WHERE
        // clause.
        String query = "UPDATE vk_parser SET bundle = ?";
        DB_Exec(Db, query, new Object[]{bundle});
    }

    public void setVkCount(int count) {
        String query = "UPDATE vk_parser SET count = '" + count + "'";
        DB_Exec(Db, query);
    }

    public void setVkStep(int step) {
        String query = "UPDATE vk_parser SET step = '" + step + "'";
        DB_Exec(Db, query);
    }

    public void setVkStatus(int status) {
        String query = "UPDATE vk_parser SET status = '" + status + "'";
        DB_Exec(Db, query);
    }

    public void startVkParsing(int type, ParseStatus status, String source,
                               String bundle, int count, int step) {
        // Inserts the parser row when the table is empty; otherwise it overwrites every existing
        // row, which keeps a single live parser state. The status is stored as its ordinal, its
        // position in the ParseStatus declaration.
        String query = "INSERT INTO vk_parser (type, status, source, bundle, count, step)VALUES (" +
                type + " , " + status.ordinal() + " , ? , ?, " +
                count + " , " + step + ");";
        Object[] queryArgs = new Object[]{source, bundle};
        Cursor cursor = null;
        try {
            cursor = DB_Query(Db, "SELECT * FROM vk_parser");
            if (cursor == null) return;
            // A row already exists, so the insert is replaced by an update with the same bound
            // source and bundle.
            if (cursor.moveToFirst()) {
                query = "UPDATE vk_parser SET type = " + type +
                        ", status = " + status.ordinal() +
                        " , source = ?" +
                        ", bundle = ?" +
                        ", count = " + count +
                        ", step = " + step;
                queryArgs = new Object[]{source, bundle};
            }
            DB_Exec(Db, query, queryArgs);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Source of the first parser row, or empty when there is none. addVkUser tags every collected
     * user with it.
     */
    public String getVkSource() {
        Cursor cursor = null;
        String source;
        try {
            cursor = DB_Query(Db, "SELECT source FROM vk_parser");
            if (cursor == null) return "";
            if (cursor.moveToFirst()) {
                int sourceIdx = cursor.getColumnIndex("source");
                source = cursor.getString(sourceIdx);
            } else {
                return "";
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return source;
    }

    /**
     * Status of the first parser row, or 0 when no row exists or the query fails.
     */
    public int getVkStatus() {
        Cursor cursor = null;
        int status;
        try {
            cursor = DB_Query(Db, "SELECT status FROM vk_parser");
            if (cursor == null) return 0;
            if (cursor.moveToFirst()) {
                int sourceIdx = cursor.getColumnIndex("status");
                status = cursor.getInt(sourceIdx);
            } else {
                return 0;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return status;

    }

    /**
     * Bundle text of the first parser row, or an empty string when there is none.
     */
    public String getVkBundle() {
        Cursor cursor = null;
        String bundle;
        try {
            cursor = DB_Query(Db, "SELECT bundle FROM vk_parser");
            if (cursor == null) return "";
            if (cursor.moveToFirst()) {
                int sourceIdx = cursor.getColumnIndex("bundle");
                bundle = cursor.getString(sourceIdx);
            } else {
                return "";
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return bundle;
    }

    /**
     * Step of the first parser row, or 0 when there is none.
     */
    public int getVkStep() {
        Cursor cursor = null;
        int step;
        try {
            cursor = DB_Query(Db, "SELECT step FROM vk_parser");
            if (cursor == null) return 0;
            if (cursor.moveToFirst()) {
                int sourceIdx = cursor.getColumnIndex("step");
                step = cursor.getInt(sourceIdx);
            } else {
                return 0;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return step;
    }

    /**
     * Count of the first parser row, or 0 when there is none.
     */
    public int getVkCount() {
        Cursor cursor = null;
        int count;
        try {
            cursor = DB_Query(Db, "SELECT count FROM vk_parser");
            if (cursor == null) return 0;
            if (cursor.moveToFirst()) {
                int sourceIdx = cursor.getColumnIndex("count");
                count = cursor.getInt(sourceIdx);
            } else {
                return 0;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    public void addVkUser(String vkId, String instagram) {
        // The source is read at insert time, so a user is tagged with whatever parser source is
        // live at that moment.
        String source = getVkSource();
        String query = "INSERT INTO vk_user (source, instagram, vk_id)VALUES (?, ?, ?);";
        DB_Exec(Db, query, new Object[]{source, instagram, vkId});
    }

    public Map<String, String> getVkUsers() {
        // Returns vk_id to instagram pairs and then deletes every vk_user row, so each collected
        // pair is handed out once. A vk_id seen twice keeps the last instagram value read.
        Map<String, String> vkusers = new HashMap<>();
        String selectQuery = "SELECT * FROM vk_user";
        Cursor cursor = null;
        try {
            cursor = DB_Query(Db, selectQuery);
            if (cursor == null) return vkusers;
            if (cursor.getCount() == 0) {
                cursor.close();
                return vkusers;
            }
            while (cursor.moveToNext()) {
                int instagramIdx = cursor.getColumnIndex("instagram");
                int sourceIdx = cursor.getColumnIndex("vk_id");
                String instagram = cursor.getString(instagramIdx);
                String source = cursor.getString(sourceIdx);
                vkusers.put(source, instagram);
            }
            DB_Exec(Db, "DELETE FROM vk_user");
        } finally {
            if (cursor != null) cursor.close();
        }
        return vkusers;
    }

    // Добавляет строку в журнал событий
    public void addLogMessage(String Mess, Long time) {
        // The time is spliced into the TEXT date column as a number. A null Long prints as null
        // and breaks the NOT NULL rule, and DB_Exec then returns false.
        String sqlQuery = "INSERT INTO logs (date, message) VALUES (" + time + ","
                + " ? );";

        DB_Exec(Db, sqlQuery, new Object[]{Mess});
    }

    // Всегда возвращает пустую строку
    public String getLogTop(int StrCount) {

        String Ret = "";

        return Ret;
    }

    /**
     * Public form with no bound arguments.
     */
    public Cursor DB_Query(SQLiteDatabase dbi, String sql) {
        return DB_Query(dbi, sql, (String[]) null);
    }

    /**
     * Reopens when handed a null or closed handle, then runs the query. IllegalStateException and
     * SQLiteException are printed and returned as null, which callers check for before reading the
     * cursor.
     */
    private Cursor DB_Query(SQLiteDatabase dbi, String sql, String[] selectionArgs) {
        Cursor cur = null;

        if (dbi == null)
            dbi = this.getWritableDatabase();

        if (!dbi.isOpen())
            dbi = getWritableDatabase();

        try {
            cur = dbi.rawQuery(sql, selectionArgs);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            return null;
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return null;
        }

        return cur;
    }

    /**
     * Replaces a closed handle with a writable one; an open handle is returned unchanged.
     */
    public SQLiteDatabase reOpen(SQLiteDatabase dbi) {
        if (!dbi.isOpen())
            dbi = getWritableDatabase();

        return dbi;
    }

    /**
     * Returns true when the statement ran and false when SQLite raised an error; other exceptions
     * pass through. Callers that ignore the result carry on as if the statement had run.
     */
    public boolean DB_Exec(SQLiteDatabase dbi, String sql) {
        if (dbi == null)
            dbi = this.getWritableDatabase();

        if (!dbi.isOpen())
            dbi = getWritableDatabase();

        boolean Ret = false;

        try {
            dbi.execSQL(sql);
            Ret = true;
        } catch (SQLiteException ex) {
        }
        return Ret;
    }

    /**
     * Same as the form above, but with bound arguments that execSQL substitutes for the ? marks in
     * order.
     */
    private boolean DB_Exec(SQLiteDatabase dbi, String sql, Object[] bindArgs) {
        if (dbi == null)
            dbi = this.getWritableDatabase();

        if (!dbi.isOpen())
            dbi = getWritableDatabase();

        boolean Ret = false;

        try {
            dbi.execSQL(sql, bindArgs);
            Ret = true;
        } catch (SQLiteException ex) {
        }
        return Ret;
    }

    /**
     * Selects the given columns of a table and gathers each row into a map through
     * DbUitils.collectRow, in cursor order. An empty list comes back when the query fails.
     */
    public List<Map<String, String>> getTable(String table, String ... columns) {
        List<Map<String, String>> tableData = new LinkedList<>();
        String selectColumns = DbUitils.getSelectColumns(columns);
        String sqlQuery = "SELECT " + selectColumns + " FROM  " + table;
        Cursor cursor = null;
        try {
            cursor = DB_Query(this.Db, sqlQuery);
            if (cursor == null)
                return tableData;
            while (cursor.moveToNext()) {
                Map<String, String> rowData = DbUitils.collectRow(cursor);
                tableData.add(rowData);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return tableData;
    }

    /**
     * Merges exported StatF rows by Name. A known row at Status 0 is raised to 1 with the imported
     * change date when the import says 1, and an unknown row is inserted as it is. Inside the loop
     * no row goes from 1 back to 0. A failed lookup returns at once, skipping the remaining rows
     * and the final reset.
     */
    public void importStatF(List<Map<String, String>> tableData) {
        for (Map<String, String> rowData : tableData) {
            // Every imported row must carry a Status that parses as an integer.
            int savedRowStatus = Integer.valueOf(rowData.get("Status"));
            String dateStatusChanged = "";
            if (rowData.containsKey("date_status_changed"))
                dateStatusChanged = rowData.get("date_status_changed");
            Cursor cursor = null;
            try {
                cursor = DB_Query(Db, "SELECT * FROM StatF WHERE Name = ?",
                        new String[]{String.valueOf(rowData.get("Name"))});
                if (cursor == null) return;
                // Only the first row with that name is compared; any later duplicates stay as they
                // are.
                if (cursor.moveToFirst()) {
                    int idIdx = cursor.getColumnIndex("_id");
                    int id = cursor.getInt(idIdx);
                    int statusIdx = cursor.getColumnIndex("Status");
                    int status = cursor.getInt(statusIdx);
                    if (status == 0 && savedRowStatus == 1) {
                        String updateQuery = "UPDATE StatF SET Status = 1, date_status_changed = ? WHERE _id = " + id;
                        DB_Exec(Db, updateQuery, new Object[]{dateStatusChanged});
                    }
                } else {
                    String insertQuery = DbUitils.getInsertQuery("StatF", rowData);
                    DB_Exec(Db, insertQuery);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        // Resets every row older than 259,200 s (3 days) to Status 0. datetime holds milliseconds,
        // so it is divided by 1000 first. A row from 4 days ago gives 345,600 > 259,200 and is
        // reset.
        DB_Exec(Db, "UPDATE StatF SET status = 0 WHERE (strftime('%s', 'now') - datetime/1000) > 259200");
    }

}// class
