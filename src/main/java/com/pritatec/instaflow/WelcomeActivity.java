/*
 * Collects a name and email address, posts them with a device ID to the server's welcome endpoint
 * on a background thread, and reports the outcome in a dialog. Send copies both text fields into
 * NAME and MAIL, checks the address shape and starts SendUserEmail. That task's doInBackground
 * reads those fields and returns an empty string on success or an error text otherwise.
 * onPostExecute stores the name and email as system preferences only on success. Either result
 * dialog closes the activity once it is dismissed or cancelled, and pDialog is shared between the
 * task's pre- and post-execute steps.
 */
package com.pritatec.instaflow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pritatec.instaflow.util.MyContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity  {
    /**
     * Filled by Send just before the task starts and read later by doInBackground and
     * onPostExecute, so both work with the values that were submitted.
     */
    String NAME = "";
    String MAIL = "";
    private static final String TAG_SUCCESS = "success";

    /**
     * Created in onPreExecute and dismissed in onPostExecute of the same task run.
     */
    private ProgressDialog pDialog;

    EditText etMAIL,etNAME;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow closes this screen and starts MainActivity with a slide-from-left
            // transition instead of plain back navigation.
            case android.R.id.home:
                finish();
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }


    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);



        // The action bar can be absent depending on the theme, hence the null check before
        // enabling the up arrow.
        final ActionBar abar = getSupportActionBar();
        if (abar != null) {
            abar.setDisplayHomeAsUpEnabled(true);
        }

        // editText3 holds the email and editText2 the name; Send reads both when the user submits.
        etMAIL = findViewById(R.id.editText3);
        etNAME= findViewById(R.id.editText2);




    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Wraps the base context through MyContextWrapper with the value from Util.getLang before
        // the activity is attached, so this screen's resources are looked up through that wrapper.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, Util.getLang(newBase)));

    }


    @Override
    public void onBackPressed() {


            // Back hands the starting activity a result of -1, the value of RESULT_OK, with
            // success -1, an empty Code and value 0, then closes.
            Intent intent = new Intent();
            intent.putExtra("Code", "");
            intent.putExtra("value", 0);
            intent.putExtra("success",-1);
            setResult(-1, intent);

        finish();

    }


    public void Send(View v) {

        NAME=etNAME.getText().toString();
        MAIL=etMAIL.getText().toString();

        if ((MAIL.contains("@")) && (MAIL.contains("."))){
            new SendUserEmail().execute();
        } else {
            new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.Error2))
                    .content(getResources().getString(R.string.EmailError))
                    .show();

        }

    }



    /**
     * Its string result is the contract with onPostExecute: empty means the server accepted the
     * entry, and anything else is shown as the error text.
     */
    class SendUserEmail extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so back or an outside touch cannot dismiss it while the request
            // runs.
            pDialog = new ProgressDialog(WelcomeActivity.this);
            pDialog.setMessage(getResources().getString(R.string.Subscribe));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

        }


        protected String doInBackground(String... args) {

            // Sent together with the name and email as the form fields DeviceID, NAME and EMAIL.
            String _DeviceID=Util.getDeviceID();

            JSONParser jsonParser = new JSONParser();

            int success = 0;
            String message="";

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("DeviceID", _DeviceID));
            params.add(new BasicNameValuePair("NAME", NAME.toString()));
            params.add(new BasicNameValuePair("EMAIL", MAIL));

            // The endpoint is the url_serv resource with "/api/welcome.php" appended, resolved
            // through Util.getWrapContext rather than through this activity.
            String url_serv = Util.getWrapContext().getString(R.string.url_serv);
            url_serv = url_serv + "/api/welcome.php";


            // send the subscription by HTTP request
            JSONObject json = jsonParser.makeHttpRequest(url_serv, "POST", params);

            // A null reply from makeHttpRequest is reported with the generic Err10 text.
            if (json==null){
                return getResources().getString(R.string.Err10);
            }


            try {
                // Both keys must be present with the right types. A success other than 1 is a
                // refusal and returns the server's message (Err10 when it is empty).
                success = json.getInt(TAG_SUCCESS);
                message=json.getString("message");
                Log.d("MyLog", "success: "+success+" message:"+message);

            } catch (JSONException e) {
                Log.d("MyLog", "err json parser");
                e.printStackTrace();
                return getResources().getString(R.string.Err10);
            }


            // For example, success 0 with message "" returns Err10, while success 0 with "Already
            // registered" returns that text unchanged.
            if (success != 1) return message.equals("") ? getResources().getString(R.string.Err10) : message;

            // an empty result means the request went through
            return "";




        }

        @Override
        protected void onPostExecute(String message) {
            // The progress dialog is removed before either result dialog appears.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // A null or non-empty result means failure, and that text becomes the error dialog's
            // content.
            if ((message==null)||(message.compareTo("")!=0)){
                new MaterialDialog.Builder(WelcomeActivity.this)
                        .title(getResources().getString(R.string.SorryEror))
                        .content(message)
                        .positiveText(getResources().getString(R.string.Ok))
                        .showListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                            }
                        })
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            // Cancelling or dismissing the error dialog closes the activity, so
                            // the user cannot retry from this screen.
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                                finish();

                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {


                                finish();
                            }
                        })
                        .show();
            } else {

                // At this point the result is the empty string, which is the success case of
                // doInBackground.
                if (message.compareTo("")==0){

                    // The name and email are saved only after the server accepted them, using the
                    // values captured by Send.
                    Util.setStringSystemPref("Email", MAIL);
                    Util.setStringSystemPref("Name", NAME);
                    new MaterialDialog.Builder(WelcomeActivity.this)
                            .title(getResources().getString(R.string.Subscribe2))
                            .content(getResources().getString(R.string.Subscribe3))
                            .positiveText(getResources().getString(R.string.Ok))
                            .showListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                }
                            })
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                // As with the error dialog, any way of closing the success message
                                // finishes the activity.
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {

                                    finish();

                                }
                            })
                            .dismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {


                                    finish();
                                }
                            })
                            .show();
                }
            }


        }



    }



}
