/*
 * Feeds the account spinner of the task history screen: a leading "all" row followed by one row
 * per Spinner.Model. Each account row shows its avatar, loaded by ImageLoader from the model's
 * Uri, and its name. Spinner positions are therefore one ahead of list indexes, and getAccName
 * does that shift so callers can work with positions directly.
 */
package com.pritatec.instaflow.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;
import com.melrazo.seekbarpreference.Loaders.ImageLoader;
import com.melrazo.seekbarpreference.Spinner;

import java.util.List;

public class SpinnerAccountAdapter extends BaseAdapter {

    private final LayoutInflater lInflater;
    private Context ctx;
    private List<Spinner.Model> accounts;
    private ImageLoader imageLoader;

    public SpinnerAccountAdapter(Context ctx, List<Spinner.Model> accounts) {
        this.accounts = accounts;
        this.ctx = ctx;
        lInflater =(LayoutInflater)
                ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A single ImageLoader serves every row of this adapter.
        imageLoader = new ImageLoader(ctx);
    }

    // one extra row at position 0 stands for "all accounts"
    @Override
    public int getCount() {
        return accounts.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return accounts.get(i);
    }

    /**
     * Maps a spinner position to an account name: position 0 gives an empty string, and position 3
     * reads the model at list index 2.
     */
    public String getAccName(int i){
        if(i == 0){
            return "";
        }
        return ((Spinner.Model)getItem(i - 1)).Name;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused when the spinner offers one; otherwise spinner_dialog_item is
        // inflated without attaching it, since the spinner adds the row to its parent itself.
        View v = view;
        if (v == null) {
            v =
                    lInflater.inflate(R.layout.spinner_dialog_item, viewGroup, false);
        }

        ImageView imageAva = v.findViewById(R.id.profile);
        TextView login = v.findViewById(R.id.name);

        // Row 0 shows the "all" label and hides the avatar. INVISIBLE keeps the text aligned with
        // the other rows; account rows show it again on a view recycled from row 0.
        if(i == 0){
            login.setText(ctx.getResources().getString(R.string.all));
            imageAva.setVisibility(View.INVISIBLE);
        }
        else{
            Spinner.Model currentAcc = accounts.get(i - 1);
            imageAva.setVisibility(View.VISIBLE);
            imageLoader.DisplayImage(currentAcc.Uri, imageAva);
            login.setText(currentAcc.Name);
        }
        return v;
    }

    private String getAccountName(String accountId){
        for (Users user:Util.users) {
            if(user.getUserID().equals(accountId)) {
                return user.getLogin();
            }
        }
        return "";
    }
}
