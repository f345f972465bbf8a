// Stand-in for de.codecrafters.tableview (not served by any registry here): only the members this app calls.
package de.codecrafters.tableview.model;

/** Relative width of each column; every column starts at weight 1. */
public class TableColumnWeightModel {
    private final int[] weights;

    public TableColumnWeightModel(int columnCount) {
        weights = new int[columnCount];
        java.util.Arrays.fill(weights, 1);
    }

    public void setColumnWeight(int columnIndex, int weight) {
        weights[columnIndex] = weight;
    }

    public int getColumnCount() {
        return weights.length;
    }

    public int getColumnWeight(int columnIndex) {
        return weights[columnIndex];
    }
}
