// Stand-in for me.postaddict.instagramscraper (not served by any registry here): only the members this app calls.
package me.postaddict.instagramscraper.model;

public class Media {
    /** Seconds since the epoch. */
    public long createdTime;
}
