/*
 * Checks each already-fetched VK user against the search criteria in the bundle and returns a map
 * from VK id to that user's Instagram string for every user who passes them all. Each criterion is
 * read with a default of 0, false or an empty string, and that default means the criterion is not
 * applied. Country and city names are turned into IDs and written back into the bundle, so the
 * caller's bundle is changed. The checks are nested and end at the first one that fails, so the
 * order of the tests does not change the result.
 */
package com.pritatec.instaflow.vk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
    Класс фильтра поиска для открытой группы
 */
class FilterUsers {
    /*
        return Map<VkID:Instagram>
     */
    public static Map<Integer, String> filterUsers(Bundle bundle, ArrayList<VKUser> vkUsers) {
        /*
            Получаем и обрабатываем все фильтры
         */
        Map<Integer, String> accounts = new HashMap<>();
        String name = bundle.getString(VKParseTool.Users.NAME, "");
        Integer sex = bundle.getInt(VKParseTool.Users.SEX, 0);
        Integer relation = bundle.getInt(VKParseTool.Users.RELATION, 0);
        Boolean online = bundle.getBoolean(VKParseTool.Users.ONLINE, false);
        Integer lastSeen = bundle.getInt(VKParseTool.Users.LAST_SEEN, 0);
        Boolean hasPhoto = bundle.getBoolean(VKParseTool.Users.HAS_PHOTO, false);
        Integer ageFrom = bundle.getInt(VKParseTool.Users.AGE_FROM, 0);
        Integer ageTo = bundle.getInt(VKParseTool.Users.AGE_TO, 0);
        String interests = bundle.getString(VKParseTool.Users.INTERESTS, "");
        String countryName = bundle.getString(VKParseTool.Users.COUNTRY_NAME, "");
        String cityName = bundle.getString(VKParseTool.Users.CITY_NAME, "");
        Integer countryID = 0;
        Integer cityID = 0;
        // The country is resolved first because the city lookup takes countryID; with no country
        // name, 0 is passed. The IDs put into the bundle are the keys that SearchUsers reads.
        if (!countryName.equals("")) {
            countryID = VKParseTool.Database.getCountryID(countryName);
            bundle.putInt(VKParseTool.Users.COUNTRY_ID, countryID);
        }
        if (!cityName.equals("")) {
            cityID = VKParseTool.Database.getCityID(cityName, countryID);
            bundle.putInt(VKParseTool.Users.CITY_ID, cityID);
        }
        /*
            Пробегаемся по каждому пользователю
         */
        for (int i = 0; i < vkUsers.size(); i++) {
            /*
                Текущий пользователь
             */
            VKUser vkUser = vkUsers.get(i);
            // This is a case-sensitive substring test, so "Ann" matches "Anna Petrova" but not
            // "anna".
            if (name.equals("") || vkUser.getName().contains(name)) {
                if (sex == 0 || sex == vkUser.getSex()) {
                    if (relation == 0 || relation == vkUser.getRelation()) {
                        // A false online flag means any user passes; only true restricts the
                        // result to users marked online.
                        if (!online || online == vkUser.getOnline()) {
                            // This keeps users who have been away at least lastSeen days. With
                            // lastSeen 7, a user last seen 10 days ago gives diffDays 10 and
                            // passes, while one seen 3 days ago fails. A user with an unknown
                            // last_seen (0) counts the days since 1970 and so passes any value.
                            if (lastSeen == 0 || lastSeen <= Utils.diffDays(vkUser.getLastSeen())) {
                                if (!hasPhoto || hasPhoto == vkUser.getHasPhoto()) {
                                    // Both bounds are inclusive: with ageFrom 18 and ageTo 25, age
                                    // 25 passes and 26 fails. An unknown age of 0 fails any set
                                    // lower bound but passes any upper bound.
                                    if (ageFrom == 0 || vkUser.getAge() >= ageFrom) {
                                        if (ageTo == 0 || vkUser.getAge() <= ageTo) {
                                            if (countryID == 0 || countryID == vkUser.getCountry()) {
                                                if (cityID == 0 || cityID == vkUser.getCity()) {
                                                    if (!interests.equals("")) {
                                                        /*
                                                            При заданном интересе
                                                            пользователь добавляется, если его
                                                            интересы содержат заданный
                                                         */
                                                        if (vkUser.getInterests().contains(interests)) {
                                                            // If the same id occurs twice in vkUsers, the later
                                                            // entry overwrites the earlier one.
                                                            accounts.put(vkUser.getId(), vkUser.getInstagram());
                                                        }
                                                    } else {
                                                        /*
                                                            Если интерес пуст, значит
                                                            его даже не спрашивали, тогда
                                                            пользователь добавляется в результат
                                                         */
                                                        accounts.put(vkUser.getId(), vkUser.getInstagram());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return accounts;
    }
}
