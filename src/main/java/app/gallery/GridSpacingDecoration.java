package app.gallery;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces grid cells evenly. With includeEdge set, the outer borders get the full spacing as well.
 */
class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int columns;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.columns = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item位置
        int column = position % columns; // item所在列

        // Each column's left and right shares add up across every gap. For example, 3 columns with
        // spacing 30 give lefts 30/20/10 and rights 10/20/30, so each inner gap is 10+20=30.
        if (includeEdge) {
            // left = spacing - column * ((1f / columns) * spacing)
            // right = (column + 1) * ((1f / columns) * spacing)

            outRect.left = spacing - column * spacing / columns;
            outRect.right = (column + 1) * spacing / columns;

            if (position < columns) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom

        } else {
            // left = column * ((1f / columns) * spacing)
            // right = spacing - (column + 1) * ((1f / columns) * spacing)

            outRect.left = column * spacing / columns;
            outRect.right = spacing - (column + 1) * spacing / columns;

            // Without edges, only rows after the first get top spacing, so the grid has no outer
            // border.
            if (position >= columns) { // top edge
                outRect.top = spacing;
            }
        }
    }
}
