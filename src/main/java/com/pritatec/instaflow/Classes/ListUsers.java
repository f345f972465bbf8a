/*
 * Keeps the app's accounts in list order and answers lookups across them: an account's position by
 * login, and whether any setting entry of any account gives a qualifying value for a key.
 */
package com.pritatec.instaflow.Classes;

import java.util.ArrayList;

public class ListUsers extends ArrayList<Users>{
    private ArrayList<Users> users = new ArrayList<Users>();

    @Override
    public int size() {
        return super.size();
    }

    public boolean add(Users users){

        return super.add(users);
    }

    /**
     * Matches by login string equality, not object identity; returns -1 for a null argument or
     * when no login matches.
     */
    public int getIdx(Users user){
        if(user!=null) {
            for(int i = 0; i< size(); i++){
                if(this.get(i).getLogin().equals(user.getLogin())){
                    return i;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    public boolean getSettingInt(String settingKey){

        for (Users user: this) {
            for (UserSettings setting: user.getAllSettings()) {
                if(setting.getInt(settingKey)!=-1)
                    return true;
            }
        }

        return false;
    }

    public boolean getSettingBoolean(String settingKey){

        for (Users user: this) {
            for (UserSettings setting: user.getAllSettings()) {
                // Returns true on the first entry that reads false, and UserSettings.getBoolean
                // gives false for a missing key, so an entry not holding the key also makes this
                // true.
                if(!setting.getBoolean(settingKey))
                    return true;
            }
        }

        return false;
    }

    public boolean getSettingString(String settingKey){

        for (Users user: this) {
            for (UserSettings setting: user.getAllSettings()) {
                if(!setting.getString(settingKey).equals(""))
                    return true;
            }
        }

        return false;
    }
}
