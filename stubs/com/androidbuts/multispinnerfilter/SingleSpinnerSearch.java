/*
 * Stand-in for com.androidbuts:multispinnerfilter's SingleSpinnerSearch (1.0.x API), not served from Maven
 * Central: a spinner that opens a searchable single-choice list and reports the selection
 * (work in SearchList). Only the members the app calls.
 */
package com.androidbuts.multispinnerfilter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import java.util.List;

public class SingleSpinnerSearch extends Spinner {
    private final SearchList list = new SearchList(this, false);

    public SingleSpinnerSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<KeyPairBoolData> items, int position, SpinnerListener listener) {
        list.setItems(items, position, listener);
    }

    public List<KeyPairBoolData> getSelectedItems() {
        return list.getSelectedItems();
    }

    @Override
    public boolean performClick() {
        return list.open();
    }
}
