/*
 * Holds setting values as strings in one map and converts them on read, with defaults when a key
 * is absent: -1 for int, false for boolean, the empty string for text.
 */
package com.pritatec.instaflow.Classes;

import java.util.HashMap;

public class UserSettings {
    private HashMap<String, String> map = new HashMap<String, String>();
    public static String StartJob = "StartJob";

    public UserSettings(){}

    public UserSettings(String key, String value){
        map.put(key, value);
    }

    public UserSettings(String key, boolean value){
        map.put(key, String.valueOf(value));
    }

    public UserSettings(String key, int value){
        map.put(key, String.valueOf(value));
    }


    public int getInt(String key){
        // Integer.valueOf throws NumberFormatException if the stored string is not a whole number.
        return map.get(key)==null? -1 : Integer.valueOf(map.get(key));
    }
    public boolean getBoolean(String key){
        return map.get(key)==null? false : String.valueOf(map.get(key)).equals("true");
    }
    public String getString(String key){
        return map.get(key)==null? "" : String.valueOf(map.get(key));
    }

    /**
     * Returns the live map, so writes through it, as Users.replaceSetting does, change this
     * object.
     */
    public HashMap<String, String> getMap() {
        return map;
    }

    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }
}
