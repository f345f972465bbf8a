package com.pritatec.instaflow.Classes;

import java.io.Serializable;

/** One account log entry: rowid, date (epoch ms as text) and message. */
public class mLog implements Serializable {
    public final int id;
    public final String date;
    public final String message;

    public mLog(int id, String date, String message) {
        this.id = id;
        this.date = date;
        this.message = message;
    }
}
