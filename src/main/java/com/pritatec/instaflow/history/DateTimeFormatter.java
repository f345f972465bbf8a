/*
 * Normalizes a date string by parsing it with the pattern given at construction and formatting it
 * back with that same pattern, using the locale of the app's wrapped context. Input that is null
 * or empty, or that fails to parse, is returned unchanged, so callers can put the result straight
 * into a view.
 */
package com.pritatec.instaflow.history;

import android.content.Context;
import android.os.Build;

import com.pritatec.instaflow.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTimeFormatter {
    private Context context;
    private String dateTimeFormat;

    public DateTimeFormatter(Context context, String dateTimeFormat){
        this.context = context;
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getFormattedDate(String date){
        if(date == null || date.isEmpty())
        {
            return date;
        }

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat inputFormat = new SimpleDateFormat(dateTimeFormat, getCurrentLocale());

        String formattedDate = date;

        try
        {
            cal.setTime(inputFormat.parse(date));
            formattedDate = inputFormat.format(cal.getTime());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return formattedDate;
    }

    public Locale getCurrentLocale(){
        // API 24 added a list of locales; older releases only expose the single deprecated locale
        // field, so each branch reads the primary locale its own way.
        if(Build.VERSION.SDK_INT>=24){
            return Util.getWrapContext().getResources().getConfiguration().getLocales().get(0);
        }else{
            return Util.getWrapContext().getResources().getConfiguration().locale;
        }
    }
}
