/*
 * List adapter that shows two text columns per row, a name and its count, taken from parallel
 * string arrays at the same index.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows pair name[i] with itemCount[i]. The row count comes from names, so count must have at least
 * as many entries.
 */
public class CustomDetailsAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] name;
    private final String[] itemCount;
    /**
     * Both arrays are kept by reference, and the names array also backs the ArrayAdapter's item
     * list.
     */
    public CustomDetailsAdapter(Activity context, String[] names, String[] count) {
        super(context, R.layout.detail_list_item, names);
        this.context = context;
        this.name = names;
        this.itemCount = count;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call and the recycled view argument is not used, so each
        // row's text views are looked up fresh.
        View rowView= inflater.inflate(R.layout.detail_list_item, null, true);
        TextView txtName = rowView.findViewById(R.id.name);
        TextView txtCount = rowView.findViewById(R.id.count);

        txtName.setText(name[position]);
        txtCount.setText(itemCount[position]);
        return rowView;
    }
}
