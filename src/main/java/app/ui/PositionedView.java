/*
 * Pairs a view with its list position. compareTo sorts by descending position, so positions 2 and
 * 5 sort as 5, 2.
 */
package app.ui;

import android.view.View;

public final class PositionedView implements Comparable {

    public final int position;

    public final View view;

    public PositionedView(int position, View view) {
        this.position = position;
        this.view = view;
    }

    @Override
    public final int compareTo(Object o) {
        // Subtracting this position from the other's gives descending order: comparing 2 with 5
        // returns 3, which puts 5 first.
        return ((PositionedView) o).position - this.position;
    }
}
