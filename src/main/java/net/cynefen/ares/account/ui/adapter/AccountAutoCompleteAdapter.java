/*
 * Adapter behind the address field's dropdown. getFilter builds the suggestions from the account
 * and domain lists given at construction, in the Filter's background step, and publishResults
 * swaps in the new list and refreshes the rows. getView shows each suggestion in the platform's
 * one-line dropdown layout, reusing the row view it is offered.
 */
package net.cynefen.ares.account.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Completes the address typed on the login screen: the addresses that signed in here which start
 * with it, then its name with each domain that starts with what follows its "@".
 */
public class AccountAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    /**
     * Both lists are kept as passed, not copied, so a caller's later changes show up at the next
     * filtering.
     */
    private final List<String> mAccounts;
    private final List<String> mDomains;
    /**
     * Replaced as a whole by publishResults, never edited in place; empty until the first
     * filtering.
     */
    private List<String> mItems = new ArrayList<>();

    public AccountAutoCompleteAdapter(Context context, List<String> accounts, List<String> domains) {
        mContext = context;
        mAccounts = accounts;
        mDomains = domains;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast straight to TextView; every row here comes from
        // simple_dropdown_item_1line, whose root is a TextView.
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext)
                .inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        view.setText(mItems.get(position));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String> items = new ArrayList<>();
                String typed = constraint == null ? "" : constraint.toString();
                // Splits at the first "@": "jo@ex" gives name "jo" and domainTyped "ex"; "jo"
                // gives domainTyped "", which every domain starts with.
                int at = typed.indexOf('@');
                String name = at < 0 ? typed : typed.substring(0, at);
                String domainTyped = at < 0 ? "" : typed.substring(at + 1);
                // An empty name, as for "" or "@ex", yields no suggestions at all.
                if (!name.isEmpty()) {
                    for (String account : mAccounts) {
                        if (account.startsWith(typed)) {
                            items.add(account);
                        }
                    }
                    for (String domain : mDomains) {
                        String address = name + "@" + domain;
                        if (domain.startsWith(domainTyped) && !items.contains(address)) {
                            items.add(address);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = items;
                results.count = items.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering always stores an ArrayList of String in
                // values.
                mItems = (List<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
