/*
 * Checks with the app's own server whether an email address is activated and grants a one-time
 * welcome bonus. Both operations report back through the single InterfaceInstaflow callback passed
 * to the constructor, using a process name and a String map. GetActivateEmail runs an AsyncTask
 * that posts DeviceID and Email to the server, then delivers Status and Active from onPostExecute.
 * WelcomeActivate runs on a plain thread and makes a chain of server calls. Only its fully
 * successful path credits the local balance, sets the WelcomeActivate pref and fires the callback.
 */
package com.pritatec.instaflow.Instagramm;

import android.os.AsyncTask;

import com.pritatec.instaflow.JSONParser;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.SystemDB;
import com.pritatec.instaflow.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiInstaflow {
    /**
     * Set once in the constructor from Util.getDeviceID and sent as the DeviceID parameter of the
     * email check.
     */
    public String DeviceID = "";
    /**
     * Process is "GetActivateEmail" or "WelcomeActivate". Answer always holds Status plus one
     * operation-specific key: Active for the email check, Message for the bonus.
     */
    public interface InterfaceInstaflow {
        public void ApiInstaflowCallback(String Process,
                                             Map<String, String> Answer);
    }
    InterfaceInstaflow myCallback;
    public ApiInstaflow(InterfaceInstaflow cont) {
        myCallback = cont;
        DeviceID = Util.getDeviceID();
    }
    public void GetActivateEmail(String Email){
        // A fresh task is made on each call because an AsyncTask instance can be executed only
        // once.
        EmailIsActivate EIA = new EmailIsActivate();
        EIA.Email = Email;
        EIA.execute();
    }
    public void WelcomeActivate(){
        // This flow runs on a plain Thread rather than an AsyncTask, so its callback fires on this
        // worker thread, not the UI thread.
        Thread goServiceB = new Thread(new Runnable(){
            public void run(){
                Boolean Welcome = Util.getBooleanSystemPref("WelcomeActivate");
                String UserEmail = Util.getStringSystemPref("Email");
                String UserName = Util.getStringSystemPref("Name");
                Boolean Activated = false;
                Boolean Registred = false;
                // Each server call happens only if the previous check passed: the bonus is not yet
                // flagged locally, an email is stored, and the server confirms that email.
                if (!Welcome) {
                    if (!UserEmail.equals("")) {
                        Activated = Util.servEmailConfirmed(UserEmail);
                        if (Activated) {
                            // When the server already knows of the bonus, only the local flag is
                            // set: there is no balance change and no callback.
                            if (Util.servWelcomeCheck()) {
                                //Check if activated in cloud - Active Welcome bonus
                                Util.setBooleanSystemPref("WelcomeActivate",true);
                            }else{
                                Registred = Util.servRegisterUser(UserName,UserEmail);
                                if (Registred){
                                    //Get activate Welcome bonus
                                    int Value = Util.servWelcomeActivate();
                                    // Value only acts as a gate. The local balance always grows by
                                    // the fixed 1000, whatever positive amount the server
                                    // returned.
                                    if (Value>0){
                                        // Util.dbs is a shared static handle, created lazily here
                                        // if nothing has opened it yet.
                                        if (Util.dbs==null){
                                            Util.dbs = new SystemDB(Util.getWrapContext());
                                        }
                                        //Add LocalValue
                                        Util.dbs.addBalance(1000);
                                        //Add signal activate
                                        Util.setBooleanSystemPref("WelcomeActivate",true);
                                        Map<String, String> Result = new HashMap<>();
                                        Result.put("Status", "ok");
                                        Result.put("Message", Util.getWrapContext().getResources().getString(R.string.BalanceAdded));
                                        // This is the only path that calls back; every other
                                        // outcome of the welcome flow ends silently.
                                        myCallback.ApiInstaflowCallback("WelcomeActivate", Result);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        goServiceB.start();
    }

    class EmailIsActivate extends AsyncTask<Void, Void, Void> {
        public String Email;
        /**
         * Filled in doInBackground and read in onPostExecute, which Android runs afterwards on the
         * UI thread.
         */
        Map<String, String> Result = new HashMap<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... param) {
            // Building Parameters
            String url_serv = Util.getWrapContext().getString(R.string.url_serv);
            int success = 0;
            String message = "";
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("DeviceID", DeviceID));
            params.add(new BasicNameValuePair("Email", Email));
            // getting JSON Object
            JSONObject json = jsonParser.makeHttpRequest(url_serv + "/api/getactiveemail.php", "POST", params);
            if (json==null) {
                Result.put("Status","error");
                Result.put("Active", "error result from server");
            }else{
                try {
                    // Checking for SUCCESS TAG
                    success = json.getInt(TAG_SUCCESS);
                    message = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (success == 1) {
                    Result.put("Status","ok");
                    Result.put("Active", message);
                } else {
                    Result.put("Status","error");
                    Result.put("Active", message);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground, so the callback may touch views.
            myCallback.ApiInstaflowCallback("GetActivateEmail", Result);
        }
    }

    /**
     * Instance field initializers run during construction, so jsonParser is ready before any task
     * executes, even though it is declared after the inner class.
     */
    JSONParser jsonParser = new JSONParser();
    private static final String TAG_SUCCESS = "success";

}
