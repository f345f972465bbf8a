// Stand-in for me.postaddict.instagramscraper (not served by any registry here): only the members this app calls.
package me.postaddict.instagramscraper.model;

public class Account {
    public long id;
    public String username;
    public String fullName;
    public String biography;
    public String externalUrl;
    public String profilePicUrl;
    public int mediaCount;
    public int followsCount;
    public int followedByCount;
    public boolean isPrivate;
    public boolean is_business;
}
