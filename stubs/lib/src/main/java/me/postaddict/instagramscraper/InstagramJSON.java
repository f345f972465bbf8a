// Stand-in for me.postaddict.instagramscraper (not served by any registry here): only the members this app calls.
package me.postaddict.instagramscraper;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.postaddict.instagramscraper.model.Account;
import me.postaddict.instagramscraper.model.Media;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads public profile data over HTTP. Base <b> = the app's string resource "instagram_web_url".
 * Wire format (all GET, JSON bodies; any non-200 reply makes the call throw):
 *   <b>users/<username>/   and   <b>users/id/<id>/   -> 200 account JSON, unknown -> 404
 *     {"id":<long>,"username":"..","full_name":"..","biography":"..","external_url":"..","profile_pic_url":"..",
 *      "media_count":<int>,"follows_count":<int>,"followed_by_count":<int>,"is_private":<bool>,"is_business":<bool>}
 *   <b>users/<username>/media/?count=N -> 200 {"items":[{"id":"..","created_time":<seconds>}, ...]} newest first
 */
public class InstagramJSON {
    private final OkHttpClient client;

    public InstagramJSON(OkHttpClient client) {
        this.client = client != null ? client : new OkHttpClient();
    }

    public Account getAccountByUsername(String username) throws Exception {
        return toAccount(get(base().newBuilder().addPathSegment("users").addPathSegment(username).addPathSegment("").build()));
    }

    public Account getAccountById(long id) throws Exception {
        return toAccount(get(base().newBuilder().addPathSegment("users").addPathSegment("id")
                .addPathSegment(String.valueOf(id)).addPathSegment("").build()));
    }

    public List<Media> getMedias(String username, int count) throws Exception {
        JSONArray items = get(base().newBuilder().addPathSegment("users").addPathSegment(username)
                .addPathSegment("media").addPathSegment("").addQueryParameter("count", String.valueOf(count)).build())
                .getJSONArray("items");
        List<Media> medias = new ArrayList<>();
        for (int i = 0; i < items.length() && i < count; i++) {
            // Only createdTime is filled here; every other Media field keeps its default, and the
            // item's "id" is ignored. The public library also fills in details such as the post's
            // id and link.
            Media media = new Media();
            media.createdTime = items.getJSONObject(i).getLong("created_time");
            medias.add(media);
        }
        return medias;
    }

    private JSONObject get(HttpUrl url) throws Exception {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.code() != 200) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return new JSONObject(response.body().string());
        }
    }

    private static Account toAccount(JSONObject j) throws Exception {
        Account a = new Account();
        a.id = j.getLong("id");
        a.username = j.optString("username", null);
        a.fullName = j.optString("full_name", null);
        a.biography = j.optString("biography", null);
        a.externalUrl = j.optString("external_url", null);
        a.profilePicUrl = j.optString("profile_pic_url", null);
        a.mediaCount = j.optInt("media_count");
        a.followsCount = j.optInt("follows_count");
        a.followedByCount = j.optInt("followed_by_count");
        a.isPrivate = j.optBoolean("is_private");
        a.is_business = j.optBoolean("is_business");
        return a;
    }

    /** The address comes from the app's "instagram_web_url" string, looked up by name. */
    private static HttpUrl base() throws Exception {
        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        return HttpUrl.get(app.getString(app.getResources().getIdentifier("instagram_web_url", "string", app.getPackageName())));
    }
}
