/*
 * Sends one synchronous VK users.search request built from the filter bundle and returns the
 * instagram field of each user in the response. Booleans are sent as 1 or 0. Country and city are
 * read only as IDs, so they have to be resolved into the bundle beforehand, as
 * FilterUsers.filterUsers does. The result list is filled by the listener while the request
 * blocks, and it is returned once the request finishes. A single request with count 1000 and no
 * offset returns at most one page of results.
 */
package com.pritatec.instaflow.vk;

import android.os.Bundle;
import android.util.Log;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    Класс который представляет поиск пользователей VK по параметрам
 */
class SearchUsers {
    static ArrayList<String> searchUsers(Bundle bundle) {
        /*
            Получаем и обрабатываем все фильтры
         */
        String name = bundle.getString(VKParseTool.Users.NAME, "");
        Integer sex = bundle.getInt(VKParseTool.Users.SEX, 0);
        Integer relation = bundle.getInt(VKParseTool.Users.RELATION, 0);
        // Both boolean filters are converted to the numeric 1 or 0 that the request parameters
        // carry.
        Integer online = (bundle.getBoolean(VKParseTool.Users.ONLINE, false) ? 1 : 0);
        Integer hasPhoto = (bundle.getBoolean(VKParseTool.Users.HAS_PHOTO, false) ? 1 : 0);
        Integer ageFrom = bundle.getInt(VKParseTool.Users.AGE_FROM, 0);
        Integer ageTo = bundle.getInt(VKParseTool.Users.AGE_TO, 0);
        Integer cityID = bundle.getInt(VKParseTool.Users.CITY_ID, 0);
        Integer countryID = bundle.getInt(VKParseTool.Users.COUNTRY_ID, 0);
        String interests = bundle.getString(VKParseTool.Users.INTERESTS, "");
        Integer sort = bundle.getInt("sort", 0);
        final ArrayList<String> accounts = new ArrayList<>();
        /*
            Параметры запроса
         */
        VKParameters parameters = new VKParameters();
        parameters.put("fields", "sex,connections");
        if (name != null) {
            parameters.put(VKParseTool.Users.NAME, name);
        }
        parameters.put(VKParseTool.Users.SEX, sex);
        parameters.put(VKParseTool.Users.RELATION, relation);
        parameters.put(VKParseTool.Users.INTERESTS, interests);
        parameters.put(VKParseTool.Users.ONLINE, online);
        parameters.put(VKParseTool.Users.HAS_PHOTO, hasPhoto);
        parameters.put(VKParseTool.Users.AGE_FROM, ageFrom);
        parameters.put(VKParseTool.Users.AGE_TO, ageTo);
        parameters.put(VKParseTool.Users.CITY_ID, cityID);
        parameters.put(VKParseTool.Users.COUNTRY_ID, countryID);
        // No offset is sent and nothing pages further, so any matches beyond the first 1000 are
        // not collected.
        parameters.put("count", 1000);
        parameters.put("sort", sort);
        /*
            отправляем запрос на получение всех необходимых данных
         */
        new VKApi();
        VKRequest request = VKApi.users().search(parameters);
        // The SDK may attempt the request up to 10 times before it reports an error.
        request.attempts = 10;

        // The call blocks until a handler has run, so accounts is complete by the time the method
        // returns. It is empty if the request failed.
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            /*
                Обработчик результата запроса
             */
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject jObject = response.json.getJSONObject("response");
                    JSONArray jsonArray = jObject.getJSONArray("items");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            // A user without an instagram field makes getString throw, and that
                            // user is skipped. Duplicate values are not removed here.
                            String intaAcc = String.valueOf(jsonArray.getJSONObject(i).getString("instagram"));
                            accounts.add(intaAcc);
                        } catch (JSONException e) {
                            // no ig akk
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                try {
                    // The 400 ms pause after each response spaces out calls against the API's
                    // per-second request limit.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            /*
                Обработчик ошибки
            */
            @Override
            public void onError(VKError error) {
                super.onError(error);
                // код 6: слишком много запросов в секунду, повторяем запрос
                if (error.apiError != null && error.apiError.errorCode == 6) {
                    // Only error code 6 is retried. Every other error is just logged, and the list
                    // stays as it is.
                    error.request.repeat();
                } else {
                    Log.d("VKParseTool", "Ошибка VK API: " + error.toString());
                }
            }

            /*
                Невыполненный обработчик
             */
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }
        });
        return accounts;
    }

}
