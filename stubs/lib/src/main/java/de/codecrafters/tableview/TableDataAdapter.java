// Stand-in for de.codecrafters.tableview (not served by any registry here): only the members this app calls.
package de.codecrafters.tableview;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

import de.codecrafters.tableview.model.TableColumnWeightModel;

/** Row adapter: each row is a horizontal line of the cells getCellView builds, sized by the column weights. */
public abstract class TableDataAdapter<T> extends ArrayAdapter<T> {
    TableColumnWeightModel columnModel;

    public TableDataAdapter(Context context, List<T> data) {
        super(context, 0, data);
    }

    public abstract View getCellView(int rowIndex, int columnIndex, ViewGroup parentView);

    public T getRowData(int rowIndex) {
        return getItem(rowIndex);
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        int columns = columnModel != null ? columnModel.getColumnCount() : 1;
        for (int c = 0; c < columns; c++) {
            View cell = getCellView(position, c, row);
            if (cell == null) {
                cell = new View(getContext());
            }
            int weight = columnModel != null ? columnModel.getColumnWeight(c) : 1;
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        }
        return row;
    }
}
