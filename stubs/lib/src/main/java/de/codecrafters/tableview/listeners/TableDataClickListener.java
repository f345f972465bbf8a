// Stand-in for de.codecrafters.tableview (not served by any registry here): only the members this app calls.
package de.codecrafters.tableview.listeners;

public interface TableDataClickListener<T> {
    void onDataClicked(int rowIndex, T clickedData);
}
