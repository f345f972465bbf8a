/*
 * Helper routines for the VK search: removing duplicates from a list in place, computing an age in
 * whole years from a dd.MM.yyyy birth date, and counting whole days since a timestamp given in
 * Unix seconds.
 */
package com.pritatec.instaflow.vk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
    Представляет класс помощник
 */
class Utils {
    /*
        Убираем дупликаты из массива
    */
    static ArrayList removeDuplicates(ArrayList list) {
        Set set = new HashSet();
        List newList = new ArrayList();
        for (Object element : list) {
            // Set.add returns false for an element already seen, so only the first occurrence is
            // kept and the original order is preserved.
            if (set.add(element)) {
                newList.add(element);
            }
        }
        // The list passed in is refilled and returned, so the caller's list is changed.
        list.clear();
        list.addAll(newList);
        return list;
    }

    /*
        Возвращаем возраст по дате рождения
    */
    static int getAge(String dateOfBirth) throws Exception {


        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

        java.util.Calendar dob = java.util.Calendar.getInstance();
        dob.setTime(sdf.parse(dateOfBirth));
        java.util.Calendar today = java.util.Calendar.getInstance();

        int age = today.get(java.util.Calendar.YEAR) - dob.get(java.util.Calendar.YEAR);
        // A year is subtracted if the birthday has not come yet this year. Born 15.10.1990, on
        // 10.10.2024 the result is 2024 - 1990 = 34, then 33, because the month is the same and
        // day 10 is before day 15.
        if (today.get(java.util.Calendar.MONTH) < dob.get(java.util.Calendar.MONTH)) {
            age--;
        } else if (today.get(java.util.Calendar.MONTH) == dob.get(java.util.Calendar.MONTH) && today.get(java.util.Calendar.DAY_OF_MONTH) < dob.get(java.util.Calendar.DAY_OF_MONTH)) {
            age--;
        }

        return age;
    }

    /*
        Получаем количество дней между лобавленой датой и текущей
    */
    static Integer diffDays(Long date) {
        // The input is in seconds and is converted to milliseconds to compare with Date.getTime.
        Long timestamp = (date * 1000);
        java.util.Calendar todyCal = java.util.Calendar.getInstance();
        Date today = todyCal.getTime();
        Long diff = 0L;
        try {
            // Integer division drops the partial day, so 36 hours ago gives 1. A date of 0 gives
            // the number of days since 1970.
            diff = (today.getTime() - timestamp) / (24 * 60 * 60 * 1000);
        } catch (Exception e) {
            // last seen unknown
            e.printStackTrace();
        }

        return diff.intValue();
    }

}
