/*
 * Feeds a list of saved-profile maps into a list view, one row per map, showing its "date" value
 * formatted as "yyyy-MM-dd HH:mm" and its "name" value. The adapter keeps the list it was built
 * with, and setObjects refills that same list in place before notifying the view.
 */
package com.pritatec.instaflow.prefProfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pritatec.instaflow.R;
import com.pritatec.instaflow.history.DateTimeFormatter;

import java.util.List;
import java.util.Map;

public class ListProfilesAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    List<Map<String, String>> objects;

    ListProfilesAdapter(Context context, List<Map<String, String>> profiles) {
        ctx = context;
        objects = profiles;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays valid only until the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is and only a null convertView inflates a new one; both
        // text views are rewritten below, so no stale values remain.
        if (view == null) {
            view = lInflater.inflate(R.layout.list_profile_item, parent, false);
        }

        Map<String, String> p = getObject(position);

        DateTimeFormatter dateTimeFormatter = new DateTimeFormatter(ctx, "yyyy-MM-dd HH:mm");
        ((TextView) view.findViewById(R.id.txtProfileDate)).setText(dateTimeFormatter.getFormattedDate(p.get("date")));
        ((TextView) view.findViewById(R.id.txtProfileName)).setText(p.get("name"));

        return view;
    }

    // профиль по позиции
    public Map<String, String> getObject(int position) {
        return ((Map<String, String>)getItem(position));
    }

    /**
     * Clears and refills the list passed to the constructor instead of swapping references, so the
     * caller's list object changes too.
     */
    public void setObjects(List<Map<String, String>> ob) {
        objects.clear();
        objects.addAll(ob);
        notifyDataSetChanged();
    }

    public List<Map<String, String>> getObjects() {
        return objects;
    }

}
