/*
 * Lists bank entries in a vertical RecyclerView, showing only those whose country code equals the
 * current filter. The full list stays in mBanks, and filter rebuilds the visible subset in
 * mShownBanks before the adapter redraws every row. Clicks go to the listener from
 * setOnItemClickListener, which is read at click time and so can be set after construction.
 */
package com.galrabex.uimanager;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The list of the banks of one country code; filter switches the country.
 */
class GalrabexRecyclerView extends RecyclerView {
    private final List<UiList> mBanks;
    /**
     * The adapter reads only this list, and its positions index into it.
     */
    private final List<UiList> mShownBanks = new ArrayList<>();
    private final UiCustomizer mUiCustomizer;
    private IRecyclerViewItemClickListener<UiList> mListener;

    GalrabexRecyclerView(Context context, List<UiList> banks, UiCustomizer uiCustomizer,
                         String countryCode) {
        super(context);
        // Stored as given, so changes to the caller's list show after the next filter.
        mBanks = banks;
        mUiCustomizer = uiCustomizer;
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new BankAdapter());
        // Runs after setAdapter, because filter notifies the adapter.
        filter(countryCode);
    }

    void setOnItemClickListener(IRecyclerViewItemClickListener<UiList> listener) {
        mListener = listener;
    }

    void filter(String countryCode) {
        mShownBanks.clear();
        for (UiList bank : mBanks) {
            // For example, filter("BG") keeps only banks whose code is exactly "BG"; a null code
            // matches only banks with no code.
            if (Objects.equals(countryCode, bank.getCountryCode())) {
                mShownBanks.add(bank);
            }
        }
        // Every row is redrawn, since which banks changed is not tracked.
        getAdapter().notifyDataSetChanged();
    }

    private class BankAdapter extends Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are GalrabexTextView's padded TextViews; the empty anonymous subclass is there
            // because ViewHolder is abstract.
            return new ViewHolder(new GalrabexTextView(getContext(), "", mUiCustomizer).getView()) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            UiList bank = mShownBanks.get(position);
            ((TextView) holder.itemView).setText(bank.getName());
            holder.itemView.setOnClickListener(view -> {
                // A click with no listener set is ignored.
                if (mListener != null) {
                    mListener.onItemClick(bank);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mShownBanks.size();
        }
    }
}
