// Stand-in for de.codecrafters.tableview (not served by any registry here): only the members this app calls.
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Header cells showing one string resource per column. */
public class SimpleTableHeaderAdapter {
    private final Context context;
    private final int[] headers;
    private int textColor = Color.BLACK;
    private int textSize = 18;

    public SimpleTableHeaderAdapter(Context context, int... headerStringResources) {
        this.context = context;
        this.headers = headerStringResources;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getColumnCount() {
        return headers.length;
    }

    public View getHeaderView(int columnIndex, ViewGroup parentView) {
        TextView view = new TextView(context);
        view.setPadding(20, 30, 20, 30);
        view.setText(headers[columnIndex]);
        view.setTextColor(textColor);
        view.setTextSize(textSize);
        return view;
    }
}
