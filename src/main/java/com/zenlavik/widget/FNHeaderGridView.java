/*
 * Puts full-width header rows in front of any grid adapter by wrapping it in HeaderAdapter. The
 * wrapper reserves headers.size() times the column count positions at the start, shifts every
 * other position back by that amount before asking the wrapped adapter, and forwards the wrapped
 * adapter's change notices. HeaderCell widens a header row's first cell to the grid's full width
 * and makes the row's other cells as tall as the header. Adding a header rewraps the adapter and
 * changing the column count refreshes the wrapper, so the offset stays right.
 */
package com.zenlavik.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header views above its items. Each header takes one full row, that is
 * getNumColumns() adapter positions: the row's first cell shows the header across the whole width
 * and the other cells are empty. So with 3 columns and one header, the adapter's item 0 is at grid
 * position 3. Header cells are disabled and their getItemAtPosition() is null. Headers may be
 * added before or after setAdapter().
 */
public class FNHeaderGridView extends GridView {
    /**
     * Kept in insertion order; header i fills grid row i.
     */
    private final ArrayList<View> headers = new ArrayList<View>();
    /**
     * Kept so that addHeaderView can wrap the same adapter again.
     */
    private ListAdapter innerAdapter;
    private HeaderAdapter headerAdapter;
    /**
     * The column count last asked for; getNumColumns() only follows it at the next layout. Set
     * from the super constructor too, so it has no initializer.
     */
    private int requestedColumns;

    public FNHeaderGridView(Context context) {
        super(context);
    }

    public FNHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        headers.add(view);
        if (innerAdapter != null) {
            // Rewrapping resets the grid to the new count, which now includes the added header's
            // row.
            setAdapter(innerAdapter);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerAdapter != null) {
            // Unregisters from the old adapter, so an adapter that was replaced no longer
            // refreshes this grid.
            headerAdapter.release();
        }
        innerAdapter = adapter;
        // A null adapter gets no wrapper, and release() is then skipped on the next call.
        headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Recorded because getNumColumns() keeps the old count until the next layout, while the
        // header offset must change now.
        requestedColumns = numColumns;
        // The number of header cells follows the column count.
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    private int columns() {
        // A positive request wins; AUTO_FIT (-1) or 0 falls back to the laid-out count, never
        // below 1, so the division and modulo in getView never divide by zero.
        return requestedColumns > 0 ? requestedColumns : Math.max(1, getNumColumns());
    }

    /**
     * Puts headers.size() rows of header cells before the wrapped adapter's items and passes the
     * wrapped adapter's change notices on.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        private int headerCells() {
            // Example: 2 headers with 3 columns reserve positions 0 to 5, and the adapter's item 0
            // is at position 6.
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            // Header positions report id -1.
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False as soon as there is a header, since header cells are disabled.
            return headers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells are never recycled.
            return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            // Example with 3 columns: position 4 lies in row 1, so it belongs to header 1, and as
            // 4 % 3 is 1 it is one of that row's empty cells.
            View header = headers.get(position / columns());
            // A new cell on every call, since header cells are never offered for reuse.
            HeaderCell cell = new HeaderCell(getContext());
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            if (position % columns() == 0) {
                // A view can have only one parent, so the header leaves the cell an earlier
                // getView put it in before it joins this one.
                if (header.getParent() != null) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                cell.fullWidth = true;
                cell.addView(header);
            } else {
                // An empty cell as tall as its row's header.
                cell.sameHeightAs = header;
                // INVISIBLE keeps the cell's room in the row while drawing nothing.
                cell.setVisibility(View.INVISIBLE);
            }
            return cell;
        }
    }

    /**
     * The first cell of a header row, measured across the grid's whole inner width, or an empty
     * cell with the header's height.
     */
    private class HeaderCell extends FrameLayout {
        boolean fullWidth;
        View sameHeightAs;

        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (fullWidth) {
                // The grid's inner width, so the header spans all columns from the row's first
                // cell.
                int width = FNHeaderGridView.this.getMeasuredWidth() - FNHeaderGridView.this.getPaddingLeft() - FNHeaderGridView.this.getPaddingRight();
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (sameHeightAs != null) {
                // Uses the header's last measured height; before the header has been measured,
                // that height is 0.
                setMeasuredDimension(getMeasuredWidth(), sameHeightAs.getMeasuredHeight());
            }
        }
    }
}
