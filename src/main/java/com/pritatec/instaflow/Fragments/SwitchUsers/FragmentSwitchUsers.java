/*
 * Dialog listing the stored accounts and letting the user add, switch, re-enter the credentials
 * of, or delete an account. The list is the shared Util.users, loaded from Util.dbs the first time
 * it is needed and shown through the inner List adapter. Tapping a card opens a three-item menu
 * that calls setAccount, setLoginPassword or delAccount. Switching and deletion are reported to
 * the host activity through ChangeUser. New credentials come back through onAddUser, which saves
 * them and rebinds the list.
 */
package com.pritatec.instaflow.Fragments.SwitchUsers;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melrazo.seekbarpreference.Loaders.ImageLoader;
import com.pritatec.instaflow.Classes.ListUsers;
import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.DB;
import com.pritatec.instaflow.Encrypt;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;

import info.hoang8f.widget.FButton;

public class FragmentSwitchUsers extends DialogFragment {

    View v;
    Encrypt en;
    FButton addButton;
    RecyclerView recView;
    FragmentAddUser addUser;
    /**
     * The same key goes to LoadUsersLogAndPas and to SaveUser, so it affects both reading and
     * writing of stored users.
     */
    String key = "YOUR_16CHAR_KEY_";
    /**
     * Host activity, cast in onAttach; receives the chosen position, or -1 after a deletion.
     */
    ChangeUser changeUser;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        v = inflater.inflate(R.layout.switch_user, container, false);

        Events(v);

        return v;
    }

    private void Events(View view) {
        addButton = (FButton)view.findViewById(R.id.add);
        recView = (RecyclerView) view.findViewById(R.id.recView);
        en = new Encrypt();
        // One add dialog instance is kept; onAddUser and setLoginPassword replace it with a fresh
        // one.
        addUser = new FragmentAddUser();

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addUser.show(getActivity().getFragmentManager(), "addUser");
            }
        });

        // Loads the users only when the shared list is still null, so a list already held in
        // Util.users is reused across dialogs.
        if(Util.users==null)
            Util.users = Util.dbs.LoadUsersLogAndPas(en, key, key);

        recView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recView.setAdapter(new List(Util.users));
    }

    public void onAddUser(String login, String pass, String userID, String ProfilePicUri, String proxyServer, String proxyLogin, String proxyPass){
        // A null login, pass or userID, as sent by the add dialog's Cancel, skips saving, but the
        // add dialog is still replaced below.
        if (login != null && pass != null && userID != null) {
            Util.dbs.SaveUser(new Encrypt(), login, pass, key, userID, ProfilePicUri, proxyServer, proxyLogin, proxyPass);
            recView.setAdapter(new List(Util.users));
        }
        // A fresh instance starts with empty fields, so values prefilled by setLoginPassword do
        // not carry over to the next Add.
        addUser = new FragmentAddUser();
    }

    /**
     * Adapter over a ListUsers snapshot; each change builds a new List rather than notifying this
     * one.
     */
    public class List extends RecyclerView.Adapter<List.DrawerViewHolder> {
        private ListUsers mValues;

        List(ListUsers list){
            mValues = list;
        }

        @Override
        public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate the custom layout
            View contactView;
            // The switch has only a default branch, so every view type uses the same row layout.
            switch(viewType) {
                default:
                    contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_switch_users, parent, false);
                break;
            }
            // Return a new holder instance
            return new DrawerViewHolder(contactView);
        }

        public void delAccount(final int position){
            new MaterialDialog.Builder(getActivity())
                    .content(Util.getWrapContext().getResources().getString(R.string.DelAccount)+": " + mValues.get(position).getLogin())
                    .positiveText("Ок")
                    .negativeText("Отмена")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Deletion is refused when only one account remains, and when the
                            // account is the active Util.user, compared by id.
                            if(mValues.size()==1){
                                Util.SnackBarShort(v, R.string.ErrorOneAcc);
                            }
                            else if(mValues.get(position).getId()==Util.user.getId()) {
                                Util.MesL(getActivity(), R.string.ErrorAccIsUseNow);
                            } else {
                                // DeleteUser returns the list that is rebound here; the host then
                                // gets -1 rather than a position.
                                recView.setAdapter(new List( Util.dbs.DeleteUser(mValues.get(position), mValues) ));
                                changeUser.onChanged(-1);
                            }
                        }
                    })
                    .show();
        }

        public void setAccount(int position){
            // The position is passed as it stands; the host resolves it to an account.
            changeUser.onChanged(position);
        }

        public void setLoginPassword(int position){

            Users user=mValues.get(position);
            DB db=user.getDb();
            // Clears the stored "Cookie" preference before the credentials are re-entered.
            db.setPrefs("Cookie", "");
            addUser = new FragmentAddUser();
            // Prefills the dialog with the stored login and password and with the proxy values
            // from the account's prefs, read under "proxy_server", "proxy_user" and
            // "proxy_password".
            addUser.setLogin(user.getLogin()).setPassword(user.getPass()).setProxyServer(db.getPrefs("proxy_server")).setProxyLogin(db.getPrefs("proxy_user")).setProxyPass(db.getPrefs("proxy_password"));
            addUser.show(getFragmentManager(), "addUser");
        }

        @Override
        public void onBindViewHolder(DrawerViewHolder holder, final int position) {

            Users m = mValues.get(position);

            holder.mIdView.setText(m.getLogin());
            // A new ImageLoader is made for each bound row to load the profile picture from its
            // stored uri.
            new ImageLoader(getActivity()).DisplayImage(m.getUri(), holder.imageView);

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.menu_account_title)
                            .items(R.array.menu_account_job)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // The menu items are matched by index: 0 switches, 1 re-enters
                                    // the credentials, 2 deletes; any other index does nothing.
                                    switch (which){
                                        case 0: setAccount(position); break;
                                        case 1: setLoginPassword(position); break;
                                        case 2: delAccount(position); break;
                                    }
                                }
                            })
                            .show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        class DrawerViewHolder extends RecyclerView.ViewHolder {
            TextView mIdView;
            ImageView imageView;
            CardView cardView;
            ImageView menu;

            DrawerViewHolder(View itemView) {
                super(itemView);
                mIdView = (TextView) itemView.findViewById(R.id.text);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                cardView = (CardView) itemView.findViewById(R.id.cardView);
                menu = (ImageView) itemView.findViewById(R.id.menu);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try{
            // A host that does not implement ChangeUser fails when the dialog attaches.
            changeUser = (ChangeUser) activity;
        }
        catch (ClassCastException e){
            throw new ClassCastException(activity.toString() +
                    " must implement OnCompleteListener");
        }
    }

    public interface ChangeUser {
        void onChanged(int position);
    }
}
