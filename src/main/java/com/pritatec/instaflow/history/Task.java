/*
 * Holds one saved automation task: its type and subtype codes, owner and target ids, date,
 * counters and link. Its fluent setters return the same object, so a task can be built in a chain.
 * It is Serializable so it can travel as an Intent extra between the history list and the detail
 * dialog. Two getters turn the type and subtype codes into localized labels read from the
 * resources of Util.getWrapContext, and fall back to the raw code for values they do not know.
 */
package com.pritatec.instaflow.history;

import android.content.res.Resources;

import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;

import java.io.Serializable;

public class Task implements Serializable {
    /**
     * Only type starts as null; the other string fields start empty and the counters start at
     * zero.
     */
    private String type;
    private String userId = "";
    private String ownerUserId = "";
    private String date = "";
    private String followName = "";
    private String jobSubType = "";
    private String maxId = "";
    private  boolean activeAuditory;
    private String status = "";
    private String link = "";
    /**
     * The counters are boxed Integers, but their setters take int, so they never become null
     * through this class.
     */
    private Integer countJob = 0;
    private Integer countDone = 0;
    private Integer countJobTotal = 0;
    private Integer followed = 0;
    private Integer addFollowed = 0;
    private Integer convers = 0;

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public String getDate() {
        return date;
    }

    public String getFollowName() {
        return followName;
    }

    public String getJobSubType() {
        return jobSubType;
    }

    /**
     * A null subtype gives an empty label; LIKEPUB, GEO and TAG map to string resources, and any
     * other code, including VK, is shown as it is.
     */
    public String getTranslateSubType() {
        String result;
        if(jobSubType == null){
            result = "";
        }
        else {
            Resources resources = Util.getWrapContext().getResources();
            switch (jobSubType) {
                case "LIKEPUB":
                    result = resources.getString(R.string.onLikePub);
                    break;
                case "GEO":
                    result = resources.getString(R.string.onGeoTag);
                    break;
                case "TAG":
                    result = resources.getString(R.string.onHashTag);
                    break;
                default:
                    result = jobSubType;
                    break;
            }
        }
        return result;
    }

    /**
     * The known types LIKEFEED, FOLLOW and UNFOLLOW get localized labels; a null type gives an
     * empty string, and anything else is returned unchanged.
     */
    public String getTranslateType() {
        String result;
        if(type == null){
            result = "";
        }
        else {
            Resources resources = Util.getWrapContext().getResources();
            switch (type) {
                case "LIKEFEED":
                    result = resources.getString(R.string.FeedLikes);
                    break;
                case "FOLLOW":
                    result = resources.getString(R.string.FollowOn);
                    break;
                case "UNFOLLOW":
                    result = resources.getString(R.string.Unfollow);
                    break;
                default:
                    result = type;
                    break;
            }
        }
        return result;
    }

    public boolean isActiveAuditory() {
        return activeAuditory;
    }

    public String getMaxId() {
        return maxId;
    }

    public Integer getCountJob() {
        return countJob;
    }

    public Integer getCountDone() {
        return countDone;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Never returns null, so callers can use the link without a check, even after setLink(null).
     */
    public String getLink() {
        return link == null ? "" : link;
    }

    public Integer getFollowed() {
        return followed;
    }

    public Integer getAddFollowed() {
        return addFollowed;
    }

    public Integer getCountJobTotal() {
        return countJobTotal;
    }

    public Integer getConvers() {
        return convers;
    }

    public Task setConvers(int convers) {
        this.convers = convers;
        return this;
    }

    public Task setCountJobTotal(int countJobTotal) {
        this.countJobTotal = countJobTotal;
        return this;
    }

    public Task setAddFollowed(int addFollowed) {
        this.addFollowed = addFollowed;
        return this;
    }

    public Task setFollowed(int followed) {
        this.followed = followed;
        return this;
    }

    public Task setLink(String link) {
        this.link = link;
        return this;
    }

    public Task setStatus(String status) {
        this.status = status;
        return this;
    }

    public Task setCountDone(int countDone) {
        this.countDone = countDone;
        return this;
    }

    public Task setCountJob(int countJob) {
        this.countJob = countJob;
        return this;
    }

    public Task setMaxId(String maxId) {
        this.maxId = maxId;
        return this;
    }

    /**
     * The detail dialog passes this active-audience flag to deleteTask as 1 or 0.
     */
    public Task setActiveAuditory(boolean activeAuditory) {
        this.activeAuditory = activeAuditory;
        return this;
    }

    public Task setJobSubType(String subType) {
        this.jobSubType = subType;
        return this;
    }

    /**
     * null is stored as an empty string, which keeps the follow name non-null for display and for
     * the delete lookup by name.
     */
    public Task setFollowName(String followName) {
        this.followName = followName == null ? "" : followName;
        return this;
    }

    /**
     * The date is stored as given; DateTimeFormatter expects yyyy-MM-dd and leaves any other text
     * unchanged.
     */
    public Task setDate(String date) {
        this.date = date;
        return this;
    }

    public Task setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
        return this;
    }

    public Task setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Task setType(String type) {
        this.type = type;
        return this;
    }
}
