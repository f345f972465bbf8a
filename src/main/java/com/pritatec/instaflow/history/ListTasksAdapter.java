/*
 * Adapts a list of Task objects to history rows: it inflates list_task_item or reuses a recycled
 * row, then fills in type, subtype, target, owner login, date and conversion percent. The adapter
 * keeps the list it was constructed with, and setObjects refills that same list in place before
 * notifying the ListView, so callers holding the list see the new contents.
 */
package com.pritatec.instaflow.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pritatec.instaflow.Classes.Users;
import com.pritatec.instaflow.R;
import com.pritatec.instaflow.Util;

import java.util.List;

public class ListTasksAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    List<Task> objects;

    ListTasksAdapter(Context context, List<Task> products) {
        ctx = context;
        objects = products;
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
        // Positions double as ids, so ids are not stable across setObjects.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view =
                    lInflater.inflate(R.layout.list_task_item, parent, false);
        }

        Task p = getTask(position);

        // Dates are normalized with the yyyy-MM-dd pattern, the same one DialogTaskActivity uses.
        DateTimeFormatter dtf = new DateTimeFormatter(ctx, "yyyy-MM-dd");

        ((TextView) view.findViewById(R.id.txtJobType)).setText(p.getTranslateType());
        ((TextView) view.findViewById(R.id.txtJobSubType)).setText(p.getTranslateSubType());
        ((TextView) view.findViewById(R.id.txtTarget)).setText(p.getFollowName());
        ((TextView) view.findViewById(R.id.txtAccount)).setText(getAccountName(p.getOwnerUserId()));
        ((TextView) view.findViewById(R.id.txtDate)).setText(dtf.getFormattedDate(p.getDate()));
        ((TextView) view.findViewById(R.id.txtCon)).setText(p.getConvers().toString() + "%");

        return view;
    }

    public Task getTask(int position) {
        return (Task) getItem(position);
    }

    /**
     * Because of the clear followed by addAll, the argument must be a different list from objects;
     * otherwise the adapter ends up empty.
     */
    public void setObjects(List<Task> objects) {
        this.objects.clear();
        this.objects.addAll(objects);
        notifyDataSetChanged();
    }

    public List<Task> getObjects() {
        return objects;
    }

    /**
     * Owner ids are mapped to logins through the shared Util.users list, with an empty string for
     * unknown ids.
     */
    private String getAccountName(String accountId){
        for (Users user:Util.users) {
            if(user.getUserID().equals(accountId)) {
                return user.getLogin();
            }
        }
        return "";
    }
}
