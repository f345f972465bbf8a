/*
 * Copies the job described in the status table into tasks_history and reads that history back as
 * Task objects. Before each insert, saveCurrentTask uses checkUniqueTask and deleteTask to remove
 * rows with the same job type and follow name. SQL is built as text, with single quotes escaped by
 * DbUitils.escapeSql, and runs on the DB given to the constructor.
 */
package com.pritatec.instaflow.DataBase;

import android.database.Cursor;

import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.Util;
import com.pritatec.instaflow.history.Task;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DbTaskWorker {

    DB db;

    public DbTaskWorker(DB _db)
    {
        this.db = _db;
    }

    /**
     * Returns true only when the query ran and found no row for the pair; a null cursor counts as
     * not unique, so the caller then issues a delete.
     */
    private boolean checkUniqueTask(String type, String followName) {
        String sql = "SELECT * FROM tasks_history WHERE JobType = '" + DbUitils.escapeSql(type) + "' AND FollowName = '" + DbUitils.escapeSql(followName) + "'";
        Cursor cursor = db.DB_Query(db.Db, sql);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return false;
            }
            cursor.close();
            return true;
        }
        return false;
    }

    /**
     * Removes every history row for the pair, not only the first.
     */
    public void deleteTask(String type, String followName) {
        String sql = "DELETE FROM tasks_history WHERE JobType = '" + DbUitils.escapeSql(type) + "' AND FollowName = '" + DbUitils.escapeSql(followName) + "'";
        db.DB_Exec(db.Db,sql);
    }

    public void saveCurrentTask() {
        // "HH" is the 24-hour field, so 14:05 formats as "14:05".
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = Calendar.getInstance().getTime();
        String Text_date = dateFormat.format(date);
        String sql = "SELECT * FROM status ";
        Cursor cursor = db.DB_Query(db.Db, sql);

        // Only the first status row is copied; an empty status table writes nothing.
        if (cursor.moveToFirst()) {
            int idx_type = cursor.getColumnIndex("JobType");
            int idx_follow = cursor.getColumnIndex("FollowName");
            String type = cursor.getString(idx_type);

            String followName = cursor.getString(idx_follow);
            // An existing row for the same pair is deleted so the insert below replaces it instead
            // of adding a duplicate.
            if (!checkUniqueTask(type, followName)) {
                deleteTask(type, followName);
            }

            String sql_out = "INSERT INTO tasks_history ";
            String cols = "(";
            String values = "(";
            String[] columns = cursor.getColumnNames();
            for (int i = 0; i < columns.length; i++) {
                String column = columns[i];
                // contains() skips every column whose name includes "_id" anywhere, not only the
                // _id key.
                if (column.contains("_id")) {
                    continue;
                }
                int idx_column = cursor.getColumnIndex(column);

                int type_column = cursor.getType(idx_column);
                Object value = null;
                // Integers go in unquoted and strings quoted and escaped; any other cell type
                // leaves value null, which concatenates as the word null and inserts SQL NULL.
                switch (type_column) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        value = cursor.getInt(idx_column);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        value = "'" + DbUitils.escapeSql(cursor.getString(idx_column)) + "'";
                        break;
                }
                cols += column + ",";
                values += value + ",";
            }
            cols += "ownerUserID ";
            // The owner id is appended unquoted. For example, status columns JobType 'follow',
            // FollowName o'neil and CountJob 5 give the columns
            // (JobType,FollowName,CountJob,ownerUserID ,date ) with values 'follow','o''neil',5,
            // the owner id and the quoted date.
            values += Util.user.getUserID();

            cols +=",date ";
            values +=",'"+ Text_date+"'";

            cols += ")";
            values += ")";
            sql_out += cols + " VALUES " + values;
            db.DB_Exec(db.Db, sql_out);
        }
        cursor.close();
    }

    public List<Task> getSavedTasks() {
        List<Task> resultStatisicFollowed = new ArrayList<>();
        // Ordering by _id descending puts the most recently inserted task first.
        String sql = "SELECT * FROM tasks_history order by _id desc";

        Cursor cursor = db.DB_Query(db.Db, sql);

        if (cursor != null ) {
            // An empty table, or a failed query that gives a null cursor, yields an empty list.
            if(cursor.getCount() == 0) {
                cursor.close();
                return resultStatisicFollowed;
            }

            int idx_type = cursor.getColumnIndex("JobType");

            int idx_UserID = cursor.getColumnIndex("UserID");

            int idx_ownerUserID = cursor.getColumnIndex("ownerUserID");

            int idx_CountJob = cursor.getColumnIndex("CountJob");

            int idx_CountDone = cursor.getColumnIndex("CountDone");

            int idx_date = cursor.getColumnIndex("date");

            int idx_FollowName = cursor.getColumnIndex("FollowName");

            int idx_JobSubType = cursor.getColumnIndex("JobSubType");

            int idx_active_auditory = cursor.getColumnIndex("active_auditory");


            // The cursor starts before the first row, so moveToNext reads every row from the
            // first.
            while (cursor.moveToNext()) {


                String type = cursor.getString(idx_type);
                String user_id = cursor.getString(idx_UserID);
                String ownerUserID = cursor.getString(idx_ownerUserID);
                String date = cursor.getString(idx_date);
                String followName = cursor.getString(idx_FollowName);
                String JobSubType = cursor.getString(idx_JobSubType);
                Integer active_auditory = cursor.getInt(idx_active_auditory);
                cursor.getInt(idx_CountJob);
                cursor.getInt(idx_CountDone);

                Task task = new Task();
                // An active_auditory value of 1 maps to true; any other value maps to false.
                task.setType(type).setUserId(user_id).setOwnerUserId(ownerUserID)
                    .setDate(date).setFollowName(followName).setJobSubType(JobSubType)
                    .setActiveAuditory(active_auditory == 1 ? true : false);

                resultStatisicFollowed.add(task);
                }

            cursor.close();

        }
        return resultStatisicFollowed;
    }

}
