/*
 * Backs an auto-complete field with a capped, case-insensitive substring filter over a fixed list.
 * The list passed in is kept by reference as the source. The shown items live in a separate list
 * that only publishResults replaces, so the adapter stays empty until the first filtering.
 * getCount, getItem and getView read that shown list alone.
 */
package com.raltanor.fancyhome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Suggestions of SSIDs: those containing the typed text, ignoring case, at most maxMatch.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {
    private Context mContext;
    private ArrayList<String> mAllItems;
    private ArrayList<String> mItems = new ArrayList<String>();
    private int mMaxMatch;
    private Filter mFilter;

    public AutoCompleteAdapter(Context context, ArrayList<String> items, int maxMatch) {
        mContext = context;
        mAllItems = items;
        mMaxMatch = maxMatch;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform's simple_dropdown_item_1line has a TextView as its root, which the cast
            // below relies on.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(mItems.get(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null constraint counts as empty text, and every item contains the empty
                    // string, so it yields the first maxMatch items.
                    String typed = constraint == null ? "" : constraint.toString().toLowerCase();
                    ArrayList<String> matches = new ArrayList<String>();
                    for (String item : mAllItems) {
                        // Checked before each item, so at most mMaxMatch are kept: with items
                        // HomeNet, Office and home2, typed text HOME and a cap of 1, only HomeNet
                        // is kept; a cap of 0 keeps none.
                        if (matches.size() >= mMaxMatch) {
                            break;
                        }
                        if (item.toLowerCase().contains(typed)) {
                            matches.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mItems = (ArrayList<String>) results.values;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        // With no match, the list is told its data is invalid rather than merely
                        // changed.
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return mFilter;
    }
}
