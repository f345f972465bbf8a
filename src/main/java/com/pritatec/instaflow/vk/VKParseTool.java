/*
 * Wraps VK SDK calls for session handling and for country, city, user and group lookups. Each
 * request runs through executeSyncWithListener. Its listener fills a one-element array that is
 * read once the call returns, so lookups yield 0 when the request reports an error or the response
 * has no usable item. Users and Groups first turn the country and city names in the settings
 * Bundle into ids through Database and write them back into the same Bundle, which the search step
 * then reads. Searching users in a group also stores the member count and hands paging to
 * SearchUsersInGroup.
 */
package com.pritatec.instaflow.vk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pritatec.instaflow.Util;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class VKParseTool {

    /**
     * The field is static, so setListener on any instance replaces the single listener shared by
     * all instances.
     */
    static OnRequestDoneListener onRequestDoneListener;

    public void setListener(OnRequestDoneListener listener) {
        onRequestDoneListener = listener;
    }

    public static void initialize(Context context) {
        VKSdk.initialize(context);
    }

    /**
     * The login flow starts only when wakeUpSession returns false.
     */
    public static void login(Activity activity) {
        if (!VKSdk.wakeUpSession(activity)) {
            VKSdk.login(activity);
        }
    }

    public static void login(Fragment fragment) {
        // The session check uses the fragment's host activity, while login is started through the
        // fragment itself.
        if (!VKSdk.wakeUpSession(fragment.getActivity())) {
            VKSdk.login(fragment);
        }
    }

    public static void logout() {
        VKSdk.logout();
    }

    /**
     * need_all=1 and count=1000 request the country list in one call; the response is only logged
     * here.
     */
    public static void getCountries(Activity context) {
        VKParameters parameters = new VKParameters();
        parameters.put("need_all", 1);
        parameters.put("count", 1000);

        VKApi api = new VKApi();
        VKRequest request = new VKRequest("database.getCountries", parameters);
        // Setting attempts to 10 lets the SDK retry a failing request up to ten times.
        request.attempts = 10;

        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Log.d("MyLog", "---");
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.d("VKParseTool", "Ошибка VK API: " + error.toString());
            }
        });
    }

    public static class Database {
        /**
         * Sends the string as the code parameter and returns the id of the first item, or 0 when
         * the request fails or no item comes back.
         */
        public static Integer getCountryID(String country) {
            // A one-element array lets the anonymous listener write the result, since captured
            // locals must be effectively final.
            final Integer[] countryId = {0};

            VKApi api = new VKApi();
            VKRequest getCountryId = new VKRequest("database.getCountries", VKParameters.from("code", country));
            getCountryId.attempts = 10;

            getCountryId.executeSyncWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        // For a response like {"response":{"count":1,"items":[{"id":1}]}} this
                        // yields 1. An empty items array makes getJSONObject(0) throw
                        // JSONException, so the value stays 0.
                        countryId[0] = response.json.getJSONObject("response").getJSONArray("items").getJSONObject(0).getInt("id");
                    } catch (JSONException e) {
                        Log.d("VKParseTool", "Страна не найдена");
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    Log.d("VKParseTool", "Ошибка VK API: " + error.toString());
                }
            });

            return countryId[0];
        }

        /**
         * Searches cities by name within the given country and returns the first match's id, or 0.
         * A countryID of 0 is still sent as country_id.
         */
        static Integer getCityID(String city, Integer countryID) {
            VKApi api = new VKApi();
            final Integer[] cityID = {0};
            VKRequest getCountryCode = new VKRequest("database.getCities", VKParameters.from("q",  city, "country_id", countryID));
            getCountryCode.attempts = 10;

            getCountryCode.executeSyncWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        cityID[0] = response.json.getJSONObject("response").getJSONArray("items").getJSONObject(0).getInt("id");
                    } catch (JSONException e) {
                        Log.d("VKParseTool", "Город не найден");
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    Log.d("VKParseTool", "Ошибка VK API: " + error.toString());
                }
            });

            return cityID[0];

        }
    }

    /**
     * Bundle keys that searchUsers reads; CITY_ID and COUNTRY_ID are also written back with the
     * resolved ids.
     */
    public static class Users {
        public static String NAME = "q";
        public static String SEX = "sex";
        public static String ONLINE = "online";
        public static String LAST_SEEN = "last_seen";
        public static String HAS_PHOTO = "has_photo";
        public static String RELATION = "status";
        public static String AGE_FROM = "age_from";
        public static String AGE_TO = "age_to";
        public static String CITY_ID = "city";
        public static String COUNTRY_ID = "country";
        public static String CITY_NAME = "city_name";
        public static String COUNTRY_NAME = "country_name";
        public static String INTERESTS = "interests";
        public static String GROUP_ID = "group_id";

        /**
         * After resolving names to ids, the method delegates only when GROUP_ID is non-empty;
         * without a group id it returns an empty map.
         */
        public static Map<String, String> searchUsers(Bundle settings) {
            Integer countryId = 0, cityId = 0;
            String countryName = settings.getString(COUNTRY_NAME, "");
            String cityName = settings.getString(CITY_NAME, "");

            // The city is resolved only when a country name is present; without one, the city name
            // is cleared and no city lookup is made. If the country lookup fails, 0 is stored
            // under COUNTRY_ID and the city is then searched with that 0.
            if (!countryName.equals("")) {
                countryId = Database.getCountryID(countryName);
                settings.putInt(COUNTRY_ID, countryId);
            } else {
                cityName = "";
            }

            if (!cityName.equals("")) {
                cityId = Database.getCityID(cityName, countryId);
                settings.putInt(CITY_ID, cityId);
            }

            String filter = settings.getString(NAME, "");
            Integer sex = settings.getInt(SEX, 0);
            Integer relation = settings.getInt(RELATION, 0);
            Integer onine = settings.getBoolean(ONLINE, false) ? 1 : 0;
            Integer hasImage = settings.getBoolean(HAS_PHOTO, false) ? 1 : 0;
            Integer fromAge = settings.getInt(AGE_FROM, 0);
            Integer toAge = settings.getInt(AGE_TO, 0);
            String interests = settings.getString(INTERESTS, "");
            Integer sort = settings.getInt("sort", 0);
            String groupID = settings.getString(GROUP_ID, "");

            Map<String, String> users = new HashMap<>();

            if (!groupID.equals("")) {
                users.putAll(searchUsersInGroup(settings, groupID));
            }

            return users;
        }

        /**
         * Fetches the group's member count, stores it, and calls SearchUsersInGroup.getUsersPart
         * with the step taken from Util.user's database object. A return of -1 gives an empty map;
         * any other value gives the map from getVkUsers.
         */
        public static Map<String, String> searchUsersInGroup(Bundle settings, String id) {
            final Integer[] count = {0};

            VKApi api = new VKApi();
            VKRequest request = api.groups().getById(VKParameters.from("group_id", id, "fields", "members_count", "extended", 1));
            request.attempts = 5;

            request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        // The count is read from the first element of the response array; on a
                        // parse failure it stays 0.
                        count[0] = response.json.getJSONArray("response").getJSONObject(0).getInt("members_count");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    Log.d("VKParseTool", "Ошибка VK API: " + error.toString());
                }
            });

            // A failed request or parse stores 0 here and in the database object before paging
            // starts.
            settings.putInt("count", count[0]);

            Util.user.getDb().setVkCount(count[0]);
            Integer step = Util.user.getDb().getVkStep();
            Integer state = SearchUsersInGroup.getUsersPart(step, settings);

            Boolean failed = state == -1;

            if (failed) {
                return new HashMap<>();
            }

            return Util.user.getDb().getVkUsers();
        }
    }

    /**
     * Unlike Users, the resolved ids are written under city_id and country_id.
     */
    public static class Groups {
        public static String NAME = "q";
        public static String CITY_NAME = "city_name";
        public static String COUNTRY_NAME = "country_name";
        public static String CITY_ID = "city_id";
        public static String COUNTRY_ID = "country_id";

        public static String TYPE = "type";
        public static String UPCOMING = "future";

        /**
         * Uses the same name-to-id resolution as searchUsers, including clearing the city when no
         * country name is given, and then passes the updated Bundle to SearchGroups.
         */
        public static ArrayList<Integer> searchGroups(Bundle settings) {
            Integer countryId = 0, cityId = 0;
            String countryName = settings.getString(COUNTRY_NAME, "");
            String cityName = settings.getString(CITY_NAME, "");

            if (!countryName.equals("")) {
                countryId = Database.getCountryID(countryName);
                settings.putInt(COUNTRY_ID, countryId);
            } else {
                cityName = "";
            }

            if (!cityName.equals("")) {
                cityId = Database.getCityID(cityName, countryId);
                settings.putInt(CITY_ID, cityId);
            }

            return SearchGroups.searchGroups(settings);
        }
    }


    /**
     * Progress callback with a current and a total count, held in the static listener field.
     */
    public interface OnRequestDoneListener {
        void onVKRequest(int currentCount, int count);
    }
}
