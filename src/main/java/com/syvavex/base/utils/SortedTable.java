/*
 * A LinearLayout around the ListView with id mainBody, found after inflation, plus an optional
 * header that supplies the current comparator and receives the list's adapter.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallAdapter;

import java.util.Comparator;

public class SortedTable<T> extends LinearLayout {

	ISortedTable<T> header = null;

	ListView listview;
	MainHallAdapter adapter;

	public SortedTable(Context context) {
		super(context, null);
	}

	public SortedTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Call this only after inflation has finished, because getAdapter reads listview, which
     * onFinishInflate assigns. The header gets whatever adapter the list holds right now, so set
     * the list's adapter first.
     */
    public void setHeader(ISortedTable<T> header) {
		this.header = header;
		this.header.setAdapter(getAdapter());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		listview = (ListView) findViewById(R.id.mainBody);
	}

	public void setAdapter(ListAdapter adapter) {
		listview.setAdapter(adapter);
	}

    public ListAdapter getAdapter() {
        return listview.getAdapter();
    }

	public ListView getListView() {
		return listview;
	}

	/**
	 * Returns null until a header is set; after that the header decides the comparator.
	 */
	public Comparator<? super T> getComparator() {
		if (header == null)
			return null;
		else
			return header.getHeader();
	}

	public interface ISortedTable<T> {

		public Comparator<? super T> getHeader();

		public void setAdapter(Adapter adapter);
	}
}
