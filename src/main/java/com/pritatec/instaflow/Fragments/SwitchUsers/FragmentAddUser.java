/*
 * Dialog for entering an account's login, password and optional proxy settings, which are checked
 * with Util.AccIsAvalible before being handed on. Values given through the chained setters are
 * copied into the fields when the view is built in Events, so they must be set before the dialog
 * is shown. OK checks the input and on a status of "ok" reports the account through the host
 * activity's Add callback, then dismisses. Cancel reports all nulls. The header row rotates an
 * arrow and toggles the collapsible settings section.
 */
package com.pritatec.instaflow.Fragments.SwitchUsers;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;

import java.util.HashMap;

public class FragmentAddUser extends DialogFragment {

    EditText editLogin, editPassword;
    EditText ProxyServer, ProxyLogin, ProxyPass;
    Button cancel, ok;
    LinearLayout layoutLoginSettings;
    TextView txtLoginSettings;
    ExpandableRelativeLayout expandableLayout;
    ImageView imageArrow;

    /**
     * Current arrow angle, kept at 0 or 180 so each tap turns the arrow half a circle from where
     * it was left.
     */
    int rotationAngle = 0;

    /**
     * Prefill values for the edit fields; the setters store "" in place of null, so setText in
     * Events never gets null.
     */
    private String login="";
    private String password="";
    private String proxyServer="";
    private String proxyLogin="";
    private String proxyPass="";

    /**
     * Host activity, cast in onAttach; every OK or Cancel outcome is reported through it.
     */
    Add mAdd;
    public interface Add{
        void onAddUser(String login, String pass, String userID, String ProfilePicUri, String proxyServer, String proxyLogin, String proxyPass);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog's window is shown, so it is done before the layout is
        // inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.add_user, container, false);

        Events(v);

        return v;
    }

    private void Events(final View view) {
        editLogin = (EditText) view.findViewById(R.id.login);
        editPassword = (EditText) view.findViewById(R.id.pass);
        cancel = (Button) view.findViewById(R.id.cancel);
        ok = (Button) view.findViewById(R.id.ok);
        ProxyServer = (EditText) view.findViewById(R.id.textProxyServer);
        ProxyLogin = (EditText) view.findViewById(R.id.textProxyLogin);
        ProxyPass = (EditText) view.findViewById(R.id.textProxyPassword);

        editLogin.setText(login);
        editPassword.setText(password);
        ProxyServer.setText(proxyServer);
        ProxyLogin.setText(proxyLogin);
        ProxyPass.setText(proxyPass);

        layoutLoginSettings = (LinearLayout) view.findViewById(R.id.layoutLoginSettings);
        txtLoginSettings = (TextView) view.findViewById(R.id.txtLoginSettings);
        expandableLayout = (ExpandableRelativeLayout) view.findViewById(R.id.expandableLayout);
        imageArrow = (ImageView) view.findViewById(R.id.imageArrow);


        layoutLoginSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Animates from the stored angle to 180 degrees further, then stores the new angle
                // modulo 360, for example 0 to 180, then 180 to 360, which is stored as 0.
                ObjectAnimator anim = ObjectAnimator.ofFloat(imageArrow, "rotation",
                        rotationAngle, rotationAngle + 180);
                anim.setDuration(500);
                anim.start();
                rotationAngle += 180;
                rotationAngle = rotationAngle % 360;

                // Expands or collapses the proxy settings in step with the arrow.
                expandableLayout.toggle();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All-null arguments mean nothing was added; FragmentSwitchUsers.onAddUser, for
                // one, saves nothing when login, pass or userID is null.
                mAdd.onAddUser(null, null, null, null, null, null, null);
                dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String login=editLogin.getText().toString();
                String pass=editPassword.getText().toString();
                // The proxy fields are trimmed but login and password are not, so spaces inside
                // credentials are passed on unchanged.
                String eProxyServer=ProxyServer.getText().toString().trim();
                String eProxyLogin=ProxyLogin.getText().toString().trim();
                String eProxyPass=ProxyPass.getText().toString().trim();

                // If either credential is empty, a message is shown and the dialog stays open
                // without any check.
                if(Util.if_Str_Length_0(login) || Util.if_Str_Length_0(pass)) {
                    Snackbar snackbar = Snackbar.make(view, Util.getWrapContext().getResources().getString(R.string.EnterLoginPass), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    return;
                }

                HashMap<String, String> InstaCheck;

                // A blank proxy server selects the overload without proxy arguments; the proxy
                // login and password are then ignored for the check but are still passed on when
                // the check succeeds.
                if(eProxyServer.isEmpty()){
                    InstaCheck = Util.AccIsAvalible(login, pass, Util.getUSerDB(Util.getWrapContext(), null));
                }else{
                    InstaCheck = Util.AccIsAvalible(login, pass, Util.getUSerDB(Util.getWrapContext(), null), eProxyServer, eProxyLogin, eProxyPass);
                }
                // The result map is read by key: "status" picks the branch, "userID" and
                // "profilePic" go to the callback on success, and "message" is shown on failure.
                if(InstaCheck.get("status").equals("ok")){
                    mAdd.onAddUser(login, pass, InstaCheck.get("userID"), InstaCheck.get("profilePic"), eProxyServer, eProxyLogin, eProxyPass);
                    dismiss();
                } else {
                    Snackbar snackbar = Snackbar.make(view, InstaCheck.get("message"), Snackbar.LENGTH_LONG);
                    // Replaces the LENGTH_LONG duration, so the error stays for 5000 ms.
                    snackbar.setDuration(5000);
                    snackbar.show();
                }
            }
        });
    }

    /**
     * Returns this so the setters can be chained, as setLoginPassword in FragmentSwitchUsers does.
     */
    public FragmentAddUser setLogin(String login){
        this.login = login==null?"":login;
        return this;
    }

    public FragmentAddUser setPassword(String password){
        this.password = password==null?"":password;
        return this;
    }

    public FragmentAddUser setProxyServer(String proxyServer){
        this.proxyServer = proxyServer==null?"":proxyServer;
        return this;
    }

    public FragmentAddUser setProxyLogin(String proxyLogin){
        this.proxyLogin = proxyLogin==null?"":proxyLogin;
        return this;
    }

    public FragmentAddUser setProxyPass(String proxyPass){
        this.proxyPass = proxyPass==null?"":proxyPass;
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try{
            // A host that does not implement Add fails here, when the dialog attaches, rather than
            // on the first button press.
            mAdd = (Add) activity;
        }
        catch (ClassCastException e){
            throw new ClassCastException(activity.toString() +
                    " must implement OnCompleteListener");
        }
    }
}
