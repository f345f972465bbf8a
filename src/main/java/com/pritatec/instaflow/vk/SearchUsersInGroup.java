/*
 * Reads the members of an open VK group in pages of 1000 with groups.getMembers. Each active
 * member with the required fields, including instagram, is turned into a VKUser. The first
 * overload gathers every page in memory and returns the list. The step overload starts at a given
 * page and calls getUsersPart for each one; getUsersPart filters the page with FilterUsers, stores
 * the passing id and Instagram pairs in the database and records the next page to read. The
 * listener receives (offset reached, total count) before the first page and after each one.
 * Requests run synchronously, with a 400 ms pause after each response.
 */
package com.pritatec.instaflow.vk;

import android.os.Bundle;
import android.util.Log;

import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.Util;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    Класс представляет поиск по открытой группе
 */
public class SearchUsersInGroup {
    /*
        Функция возвращает найденных пользователей
     */
    static ArrayList<VKUser> searchUsersInGroups(Bundle bundle, final VKParseTool.OnRequestDoneListener listener) {

        String groupID = bundle.getString("group_id", "");
        /*
            Количество пользователей в группе
         */
        Integer count = bundle.getInt("count", 0);
        /*
            Массив найденных пользователей
         */
        final ArrayList<VKUser> vkUsers = new ArrayList<>();
        // The loop runs up to and including steps, so steps + 1 requests are made. With count
        // 2500, steps is 2 and the offsets are 0, 1000 and 2000. With count 3000 the last request
        // asks for offset 3000. With count 0 one request is still sent.
        Integer steps = (count / 1000);
        /*
            Определяем сколько раз требуется произвести запрос для получения всех найденных пользователей
         */
        Log.d("VKParseTool", "В группе " + count + " участников, будет выполнено запросов: " + String.valueOf(steps + 1));
        /*
            Уведомляем слушатель о начале запросов
         */
        if (listener != null) listener.onVKRequest(0, count);
        // Progress is reported as (i + 1) * 1000, which can go past count: 2500 members end with a
        // report of 3000.
        for (int i = 0; i <= steps; i++) {
            /*
                Параметры запросов для получения всей информации по пользователям
             */

            VKRequest request = VKApi.groups().getMembers(VKParameters.from(
                    VKParseTool.Users.GROUP_ID, groupID,
                    "count", 1000,
                    "offset", String.valueOf(i * 1000),
                    "fields", "photo_50,bdate,sex,bdate,city,country,online,last_seen,connections,relation,interests"
            ));
            request.attempts = 10;

            // The call blocks, so pages are read strictly in order and vkUsers is filled before
            // the loop moves on.
            request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                /*
                    Обработчик выполенного запроса
                 */
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    // The full response body of every page is written to the debug log.
                    Log.d("DEBUG", response.json.toString());
                    try {
                        JSONObject jObject = response.json.getJSONObject("response");
                        JSONArray jsonArray = jObject.getJSONArray("items");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject j = jsonArray.getJSONObject(i);

                            try {
                                // If deactivated is present, the member is skipped. If it is
                                // absent, getString throws, and the member is parsed in the catch
                                // block.
                                j.getString("deactivated");
                            } catch (JSONException e) {

                                try {

                                    // Missing instagram, first or last name, online, id, sex or
                                    // photo_50 throws into the e2 catch, which drops that member.
                                    // The fields below are optional and fall back to 0 or "".
                                    String instaAcc = j.getString("instagram");
                                    String fio = (j.getString("first_name") + " " + j.getString("last_name"));

                                    Boolean online = (j.getInt("online") != 0);

                                    Long lastSeen = 0L;
                                    try {
                                        lastSeen = j.getLong("last_seen");
                                    } catch (JSONException e1) {

                                    }
                                    Integer relation = 0;
                                    try {
                                        relation = j.getInt("relation");
                                    } catch (JSONException e1) {

                                    }
                                    Integer country = 0;
                                    try {
                                        country = j.getJSONObject("country").getInt("id");
                                    } catch (JSONException e1) {

                                    }
                                    Integer city = 0;
                                    try {
                                        city = j.getJSONObject("city").getInt("id");
                                    } catch (JSONException e1) {

                                    }
                                    String interests = "";
                                    try {
                                        interests = j.getString("interests");
                                    } catch (JSONException e1) {

                                    }
                                    Integer age = 0;
                                    try {
                                        String bday = j.getString("bdate");
                                        // Only strings 8 to 10 characters long are parsed as a
                                        // full dd.MM.yyyy date, such as "1.2.1990" (8) or
                                        // "15.10.1990" (10). A shorter value without a year, such
                                        // as "15.10", leaves age at 0.
                                        switch (bday.length()) {
                                            case 8:
                                            case 9:
                                            case 10:
                                                age = Utils.getAge(bday);
                                                break;
                                        }
                                    } catch (JSONException e1) {

                                    } catch (Exception ex) {
                                        // age unknown
                                        ex.printStackTrace();
                                    }
                                    // hasPhoto is true unless photo_50 equals the default camera
                                    // placeholder image.
                                    VKUser vkUser = new VKUser(j.getInt("id"), fio, online, lastSeen, j.getInt("sex"), age, relation, (!j.getString("photo_50")
                                            .equals("https://vk.com/images/camera_50.png")), country, city, interests, instaAcc);
                                    vkUsers.add(vkUser);
                                } catch (JSONException e2) {
                                }
                            }
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                /*
                    Обработчик ошибки при выполнении запроса
                 */
                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    // A failed page is only logged. Its members are missing from the result, and
                    // the loop goes on to the next offset.
                    Log.d("VKParseTool", "Ошибка VK API: " + error.toString());
                }
            });
            /*
                Уведомляем слушатель после каждого цикла поиска
             */
            if (listener != null) listener.onVKRequest((i + 1) * 1000, count);
        }
        /*
            Возвращаем результат поиска в массиве vkUsers
         */
        return vkUsers;
    }

    /*
        Функция ищет и сохраняет пользователей по частям, начиная с шага step
     */
    static boolean searchUsersInGroups(int step, Bundle bundle, final VKParseTool.OnRequestDoneListener listener) {

        bundle.getString("group_id", "");
        /*
            Количество пользователей в группе
         */
        Integer count = bundle.getInt("count", 0);
        // The number of pages is computed the same way as in the overload above: count / 1000,
        // plus one.
        Integer steps = (count / 1000);
        /*
            Определяем сколько раз требуется произвести запрос для получения всех найденных пользователей
         */
        Log.d("VKParseTool", "В группе " + count + " участников, будет выполнено запросов: " + String.valueOf(steps + 1));

        /*
            Уведомляем слушатель о начале запросов
         */
        if (listener != null) listener.onVKRequest(step * 1000, count);
        // Starting at step skips pages already handled, and the first page that returns -1 stops
        // the loop.
        for (int i = step; i <= steps; i++) {
            if (getUsersPart(i, bundle) == -1) return false;
            if (listener != null) listener.onVKRequest((i + 1) * 1000, count);
        }
        // A page that fails (-1 from getUsersPart) ends the search with false before a later page
        // can advance the step, so a resume reads that page again.
        return true;
    }

    /**
     * Fetches, filters and saves one page of up to 1000 members at offset step * 1000. Returns the
     * number of accounts that passed the filter, or -1 if the request failed or anything threw.
     */
    public static int getUsersPart(int step, Bundle bundle) {
        try {
                // Each page builds its own request and its own result map, so the only thing
                // carried between pages is the step stored in the database.
                String groupID = bundle.getString("group_id", "");
                Map<Integer, String> instagramAccs = new HashMap<>();
                /*
                    Параметры запросов для получения всей информации по пользователям
                */

                VKRequest request = VKApi.groups().getMembers(VKParameters.from(
                        VKParseTool.Users.GROUP_ID, groupID,
                        "count", 1000,
                        "offset", String.valueOf(step * 1000),
                        "fields", "photo_50,bdate,sex,bdate,city,country,online,last_seen,connections,relation,interests"
                ));
                request.attempts = 10;
                final ArrayList<VKUser> vkUsers = new ArrayList<>();
                // A one-element array is used so the anonymous listener can set the flag, since it
                // can only capture effectively final locals.
                final boolean[] failed = {false};
                // The call blocks, so vkUsers and failed are final before they are read below.
                request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                    /*
                        Обработчик выполенного запроса
                     */
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        Log.d("DEBUG", response.json.toString());
                        try {
                            JSONObject jObject = response.json.getJSONObject("response");
                            JSONArray jsonArray = jObject.getJSONArray("items");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject j = jsonArray.getJSONObject(i);

                                try {
                                    // As in the overload above, a member with a deactivated field
                                    // is skipped, and only members without one are parsed.
                                    j.getString("deactivated");
                                } catch (JSONException e) {

                                    try {

                                        String instaAcc = j.getString("instagram");
                                        String fio = (j.getString("first_name") + " " + j.getString("last_name"));

                                        Boolean online = (j.getInt("online") != 0);

                                        Long lastSeen = 0L;
                                        try {
                                            lastSeen = j.getLong("last_seen");
                                        } catch (JSONException e1) {

                                        }
                                        Integer relation = 0;
                                        try {
                                            relation = j.getInt("relation");
                                        } catch (JSONException e1) {

                                        }
                                        Integer country = 0;
                                        try {
                                            country = j.getJSONObject("country").getInt("id");
                                        } catch (JSONException e1) {

                                        }
                                        Integer city = 0;
                                        try {
                                            city = j.getJSONObject("city").getInt("id");
                                        } catch (JSONException e1) {

                                        }
                                        String interests = "";
                                        try {
                                            interests = j.getString("interests");
                                        } catch (JSONException e1) {

                                        }
                                        Integer age = 0;
                                        try {
                                            String bday = j.getString("bdate");
                                            // A date without a year leaves age at 0, which fails
                                            // any minimum-age filter in FilterUsers.
                                            switch (bday.length()) {
                                                case 8:
                                                case 9:
                                                case 10:
                                                    age = Utils.getAge(bday);
                                                    break;
                                            }
                                        } catch (JSONException e1) {

                                        } catch (Exception ex) {
                                            // age unknown
                                            ex.printStackTrace();
                                        }
                                        VKUser vkUser = new VKUser(j.getInt("id"), fio, online, lastSeen, j.getInt("sex"), age, relation,
                                                (!j.getString("photo_50").equals("https://vk.com/images/camera_50.png")),
                                                country, city, interests, instaAcc);
                                        vkUsers.add(vkUser);
                                    } catch (JSONException e2) {
                                    }
                                }
                            }
                            // The next step is recorded as soon as the page parses, before
                            // filtering and saving below (the catch below sets it back if they
                            // throw). A page whose JSON fails keeps the old step and is fetched
                            // again when resuming.
                            Util.user.getDb().setVkStep(step + 1);
                        } catch (JSONException je) {
                            // Failed stays false here, so the method still filters whatever was
                            // parsed before the error and returns a count rather than -1.
                            je.printStackTrace();
                        }
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    /*
                        Обработчик ошибки при выполнении запроса
                     */
                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        Log.d("VKParseTool", "Ошибка VK API: " + error.toString());
                        failed[0] = true;
                    }
                });
                // A failed request keeps the step and counts as a failed page.
                if (failed[0]) return -1;

                // Each page calls filterUsers again, which resolves the country and city names
                // again and rewrites their IDs in the bundle.
                instagramAccs.putAll(FilterUsers.filterUsers(bundle, vkUsers));

                saveUsers(instagramAccs);

                // The count covers only this page's accounts that passed the filter; it can be 0
                // even when the page loaded.
                return instagramAccs.size();
        } catch (Exception ex) {
            // Any exception, including one from filtering or the database, is logged and turned
            // into -1; the step goes back to this page, so a resume reads it again.
            Log.e("", "", ex);
            Util.user.getDb().setVkStep(step);
            return -1;
        }
    }

    /**
     * Stores each id and Instagram pair through the user's database, passing the VK id as a
     * string.
     */
    private static void saveUsers(Map<Integer,String> vkUsers) {
        DB db = Util.user.getDb();
        for (Integer vkId:vkUsers.keySet()){
            db.addVkUser(String.valueOf(vkId), vkUsers.get(vkId));
        }
    }

}
