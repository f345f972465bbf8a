/*
 * Runs one blocking groups.search call on the VK API, with filters read from a Bundle, and
 * collects the ids of the returned items. Absent keys fall back to an empty string, a zero id or
 * false. The anonymous listener fills a list that the method returns after the synchronous call
 * ends. An API error or unexpected JSON leaves that list empty or holding only the ids read so
 * far.
 */
package com.pritatec.instaflow.vk;

import android.os.Bundle;
import android.util.Log;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/*
    Поиск групп VK по параметрам, возвращает id найденных групп
 */
class SearchGroups {
    static ArrayList<Integer> searchGroups(Bundle settings) {
        final ArrayList<Integer> groups = new ArrayList<>();
        // "future" is sent as 1 or 0, like the user search flags.
        VKRequest request = new VKRequest("groups.search", VKParameters.from(
                VKParseTool.Groups.NAME, settings.getString(VKParseTool.Groups.NAME, ""),
                VKParseTool.Groups.COUNTRY_ID, settings.getInt(VKParseTool.Groups.COUNTRY_ID, 0),
                VKParseTool.Groups.CITY_ID, settings.getInt(VKParseTool.Groups.CITY_ID, 0),
                VKParseTool.Groups.TYPE, settings.getString(VKParseTool.Groups.TYPE, ""),
                VKParseTool.Groups.UPCOMING, settings.getBoolean(VKParseTool.Groups.UPCOMING, false) ? 1 : 0,
                "count", 1000));
        // Lets the SDK try the request up to 10 times before giving up and calling onError.
        request.attempts = 10;

        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // Ids sit under response.items. A missing key or id throws and ends the loop,
                    // but ids already added stay in the list.
                    JSONArray items = response.json.getJSONObject("response").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        groups.add(items.getJSONObject(i).getInt("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                // Errors are only logged, so the caller cannot tell a failed request from a search
                // with no matches.
                Log.d("VKParseTool", "Ошибка VK API: " + error.toString());
            }
        });

        // The listener has already run by now because the request was executed synchronously.
        return groups;
    }
}
