/*
 * Loads one Instagram profile's public fields (names, bio, counts, private and business flags) and
 * the age in days of its latest post. Fields come from one of two sources: the InstagramJSON
 * scraper (by id or by username) or the project's Instagram class through a getUsernameInfo map.
 * The constructors choose the source. Error, ErrorMessage and ErrorCode record the outcome, and
 * TypeAPIorJSON records which source filled the fields. getLeftDayLastPublic later uses that
 * record to pick how to fetch the latest post date.
 */
package com.pritatec.instaflow.Instagramm;

import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.postaddict.instagramscraper.InstagramJSON;
import me.postaddict.instagramscraper.model.Account;
import me.postaddict.instagramscraper.model.Media;

import okhttp3.OkHttpClient;

public class InstagramUser {
    public String UserName = "";
    public String UID = "";
    public String external_url = "";
    public String profile_pic_url = "";
    public String biography = "";
    public String full_name = "";
    public int media_count = 0;
    public int following = 0;
    public int follower = 0;
    public boolean privat;
    public boolean business;
    /**
     * Starts true, so any path that returns early leaves the object marked as failed.
     */
    private boolean Error = true;
    private String ErrorMessage = "";
    private int ErrorCode = 0;
    private Instagram inst;
    private Account account;
    private InstagramJSON ig;
    private OkHttpClient httpClient;
    /**
     * Stays 0 when the username constructor succeeds, because that constructor fills the fields
     * itself without calling initJSON or initAPI.
     */
    private int TypeAPIorJSON = 0;//1-API 2-JSON

    /**
     * Looks the account up by numeric id through initJSON. A non-numeric UID ends in the "14"
     * error with ErrorCode 1.
     */
    public InstagramUser(String UID, Instagram inst, OkHttpClient httpClient) {
        this.UID = UID;
        this.inst = inst;
        this.httpClient = httpClient;
        initJSON();
    }
    public InstagramUser(String UN, String UID,OkHttpClient httpClient, Instagram inst) {
        this.httpClient = httpClient;
        this.inst = inst;
        this.UID = UID;
        ig =  new InstagramJSON(this.httpClient);
        try {
            // Any exception here falls back to initAPI with the given UID, so any error then comes
            // from that path.
            account = ig.getAccountByUsername(UN);
        }catch (Exception e){
            //Если неизвестный юзер вдруг, то проверим
            initAPI();
            return;
        }
        external_url = account.externalUrl;
        profile_pic_url = account.profilePicUrl;
        biography = account.biography;
        full_name = account.fullName;
        UserName = account.username;
        media_count = account.mediaCount;
        following = account.followsCount;
        follower = account.followedByCount;
        privat = account.isPrivate;
        business = account.is_business;
        // On success, the UID argument is replaced by the id the scraper returned.
        this.UID = "" + account.id;

        // Null text fields become empty strings, so callers can use them without null checks.
        if (external_url==null) external_url = "";
        if (profile_pic_url==null) profile_pic_url = "";
        if (biography==null) biography = "";
        if (full_name==null) full_name = "";
        if (UserName==null) UserName = "";
        Error = false;
    } //Для работы с JSON

    /**
     * Each failure sets a numbered message prefix ("7 " to "12 ") and ErrorCode 2, so the log
     * shows which step failed. An account not found keeps its own message, with no number.
     */
    public void initAPI(){//Для работы с API
        String status;
        TypeAPIorJSON = 1;
        Map<String, String> map = new HashMap<>();
        map = inst.getUsernameInfo(UID);
        if (map==null){
            Error = true;
            ErrorMessage = "7 "+ Util.getWrapContext().getResources().getString(R.string.UsersTraficError) + ": " + UID;
            ErrorCode = 2;
            return;
        }
        status = map.get("status");
        if (status==null){
            Error = true;
            ErrorMessage = "8 "+ Util.getWrapContext().getResources().getString(R.string.UsersTraficError) + ": " + UID;
            ErrorMessage = ErrorMessage + "\n" + map.toString();
            ErrorCode = 2;
            return;
        }
        // A "fail" status with any other message does not stop here; parsing continues and may
        // still fail at the username step.
        if (status.compareTo("fail")==0){
            String message = map.get("message");
            if (message.compareTo(Util.getWrapContext().getResources().getString(R.string.AccSearchError))==0){
                Error = true;
                ErrorMessage = Util.getWrapContext().getResources().getString(R.string.AccSearchError)+": "+UID;
                ErrorCode = 2;
                return;
            }
        }
        try {
            // If the key is missing, toString on null throws, which is caught as error 9.
            UserName = map.get("username").toString();
        }catch (Exception e){
            e.printStackTrace();
            Error = true;
            ErrorMessage = "9 "+ Util.getWrapContext().getResources().getString(R.string.UsersTraficError) + ": " + UID + " " + map.toString();
            ErrorCode = 2;
            return;
        }
        String is_private,is_business;
        try {
            is_private = map.get("is_private").toString();
            is_business = map.get("is_business").toString();
            external_url = map.get("external_url").toString();
            profile_pic_url = map.get("profile_pic_url").toString();
            biography = map.get("biography").toString();
            full_name = map.get("full_name").toString();
            // Counts arrive as strings. A non-numeric value makes Integer.valueOf throw and ends
            // in error 10, the same as a missing key.
            media_count = Integer.valueOf(map.get("media_count").toString());
            following = Integer.valueOf(map.get("following_count").toString());
            follower =  Integer.valueOf(map.get("follower_count").toString());
        }catch (Exception e){
            e.printStackTrace();
            Error = true;
            ErrorMessage = "10 "+ Util.getWrapContext().getResources().getString(R.string.UsersTraficError) + ": " + UID;
            ErrorCode = 2;
            return;
        }
        if (is_private==null) {
            Error = true;
            ErrorMessage = "11 "+ Util.getWrapContext().getResources().getString(R.string.UsersTraficError) + ": " + UID;
            ErrorCode = 2;
            return;
        }
        if (is_business==null) {
            Error = true;
            ErrorMessage = "12 "+ Util.getWrapContext().getResources().getString(R.string.UsersTraficError) + ": " + UID;
            ErrorCode = 2;
            return;
        }
        // Only the exact text "true" sets a flag. The flags are never cleared here, so any other
        // value leaves them unchanged.
        if (is_private.compareTo("true")==0) privat = true;
        if (is_business.compareTo("true")==0) business = true;

        Error = false;
    }
    public void initJSON(){
        TypeAPIorJSON = 2;
        try {
            long IDAcc = 0;
            // A client is created only if none was supplied, and it is kept in the field for later
            // calls such as getMedias.
            if (httpClient==null)
                httpClient = new OkHttpClient();
            ig =  new InstagramJSON(httpClient);
            // Long.parseLong throws for a non-numeric UID, which lands in the catch below.
            IDAcc = Long.parseLong(UID);
            account = ig.getAccountById(IDAcc);

            if (account==null) {
                Error = true;
                ErrorCode = 2;
                ErrorMessage = Util.getWrapContext().getResources().getString(R.string.errJSON) + ": " + UID;
                return;
            }

        }catch (Exception e){
            // Exceptions give ErrorCode 1, while a null account above gives ErrorCode 2.
            Error = true;
            ErrorMessage = "14 "+ Util.getWrapContext().getResources().getString(R.string.UsersTraficError) + ": " + UID;
            ErrorCode = 1;
            return;
        }
        external_url = account.externalUrl;
        profile_pic_url = account.profilePicUrl;
        biography = account.biography;
        full_name = account.fullName;
        UserName = account.username;
        media_count = account.mediaCount;
        following = account.followsCount;
        follower = account.followedByCount;
        privat = account.isPrivate;
        business = account.is_business;

        if (external_url==null)external_url = "";
        if (profile_pic_url==null)profile_pic_url = "";
        if (biography==null)biography = "";
        if (full_name==null)full_name = "";
        if (UserName==null)UserName = "";
        Error = false;
    }

    public int getLeftDayLastPublic(){
        int DayLastPublic = -1;
        // Private accounts always use the API path. Public ones use JSON unless the profile was
        // loaded by initAPI.
        if (privat)
            DayLastPublic = getLeftDayLastPublicAPI();
        else {
            if (TypeAPIorJSON == 1) { // If load by API
                DayLastPublic = getLeftDayLastPublicAPI();
            } else if (TypeAPIorJSON == 2) {
                DayLastPublic = getLeftDayLastPublicJSON();
            } else {
                // TypeAPIorJSON is 0 after a successful username constructor, which also takes the
                // JSON path.
                DayLastPublic = getLeftDayLastPublicJSON();
            }
        }
        return DayLastPublic;
    }
    public int getLeftDayLastPublicAPI(){
        int DayLastPublic = -1;
        Map<String,Object> med = new HashMap<>();
        // Returns -1 when the map is null, is empty, lacks "status", or has any non-empty status.
        med = inst.get_last_media(UID);
        if (med==null) return DayLastPublic;
        if (med.size()<=0) return DayLastPublic;
        if (med.get("status")==null) return DayLastPublic;
        if (med.get("status").toString().compareTo("")!=0) return DayLastPublic;
        Calendar calen = Calendar.getInstance();
        // "created" is in seconds and is scaled to milliseconds to compare with currentTimeMillis.
        long t = Long.parseLong(med.get("created").toString());
        t = t * 1000;
        calen.setTimeInMillis(t);
        // Integer division truncates whole days: a post 90,000,000 ms old gives 90,000,000 /
        // 86,400,000 = 1.
        DayLastPublic = (int) ((System.currentTimeMillis()-t)/(1000*60*60*24));
        return DayLastPublic;
    }
    public int getLeftDayLastPublicJSON(){
        int DayLastPublic = -1;
        try {
            // Only the first returned item is used as the latest post. Any exception, including
            // one from a null account or scraper, yields -1.
            List<Media> medias = ig.getMedias(account.username, 1);
            if (medias.size()>0){
                long t = medias.get(0).createdTime;
                t = t * 1000;
                DayLastPublic = (int) ((System.currentTimeMillis()-t)/(1000*60*60*24));
            }
        }catch (Exception e){
            DayLastPublic = -1;
        }
        return DayLastPublic;
    }

    /**
     * Check this before trusting the fields: a failed initAPI can leave some fields set (UserName
     * survives a later error 10) and the rest at their defaults.
     */
    public boolean getError(){
        return Error;
    }
    public int getErrorCode(){
        return ErrorCode;
    }
    public String getErrorMessage(){
        return ErrorMessage;
    }
}
