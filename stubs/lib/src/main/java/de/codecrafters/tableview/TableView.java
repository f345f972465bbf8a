// Stand-in for de.codecrafters.tableview (not served by any registry here): only the members this app calls.
package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import de.codecrafters.tableview.listeners.TableDataClickListener;
import de.codecrafters.tableview.model.TableColumnWeightModel;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

/** A header row above a list of data rows; a tapped row is reported to the click listeners. */
public class TableView<T> extends LinearLayout {
    private final LinearLayout header;
    private final ListView rows;
    private final List<TableDataClickListener<T>> clickListeners = new ArrayList<>();
    private SimpleTableHeaderAdapter headerAdapter;
    private TableDataAdapter<T> dataAdapter;
    private TableColumnWeightModel columnModel;

    /**
     * Attributes go only to LinearLayout here, unlike the library's TableView, which can read a
     * column count from XML; without setColumnModel each data row has a single column.
     */
    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rows = new ListView(context);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        rows.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (TableDataClickListener<T> listener : clickListeners) {
                    listener.onDataClicked(position, dataAdapter.getRowData(position));
                }
            }
        });
    }

    public void setHeaderBackgroundColor(int color) {
        header.setBackgroundColor(color);
    }

    public void setHeaderAdapter(SimpleTableHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        renderHeader();
    }

    public void setColumnModel(TableColumnWeightModel columnModel) {
        this.columnModel = columnModel;
        if (dataAdapter != null) {
            dataAdapter.columnModel = columnModel;
            dataAdapter.notifyDataSetChanged();
        }
        renderHeader();
    }

    public void setDataAdapter(TableDataAdapter<T> dataAdapter) {
        this.dataAdapter = dataAdapter;
        dataAdapter.columnModel = columnModel;
        rows.setAdapter(dataAdapter);
    }

    public void addDataClickListener(TableDataClickListener<T> listener) {
        clickListeners.add(listener);
    }

    private void renderHeader() {
        header.removeAllViews();
        if (headerAdapter == null) {
            return;
        }
        for (int c = 0; c < headerAdapter.getColumnCount(); c++) {
            int weight = columnModel != null && c < columnModel.getColumnCount() ? columnModel.getColumnWeight(c) : 1;
            header.addView(headerAdapter.getHeaderView(c, header),
                    new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        }
    }
}
