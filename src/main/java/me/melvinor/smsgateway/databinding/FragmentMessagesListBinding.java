package me.melvinor.smsgateway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import me.melvinor.smsgateway.R;

public final class FragmentMessagesListBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Chip filterAll;
    public final Chip filterCancelled;
    public final ChipGroup filterChipGroup;
    public final Chip filterDelivered;
    public final Chip filterFailed;
    public final Chip filterPending;
    public final Chip filterSent;
    public final RecyclerView recyclerView;

    private FragmentMessagesListBinding(LinearLayout rootView, Chip filterAll, Chip filterCancelled,
            ChipGroup filterChipGroup, Chip filterDelivered, Chip filterFailed, Chip filterPending,
            Chip filterSent, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.filterAll = filterAll;
        this.filterCancelled = filterCancelled;
        this.filterChipGroup = filterChipGroup;
        this.filterDelivered = filterDelivered;
        this.filterFailed = filterFailed;
        this.filterPending = filterPending;
        this.filterSent = filterSent;
        this.recyclerView = recyclerView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentMessagesListBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_messages_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentMessagesListBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.filterAll;
            Chip filterAll = ViewBindings.findChildViewById(rootView, id);
            if (filterAll == null) break missingId;
            id = R.id.filterCancelled;
            Chip filterCancelled = ViewBindings.findChildViewById(rootView, id);
            if (filterCancelled == null) break missingId;
            id = R.id.filterChipGroup;
            ChipGroup filterChipGroup = ViewBindings.findChildViewById(rootView, id);
            if (filterChipGroup == null) break missingId;
            id = R.id.filterDelivered;
            Chip filterDelivered = ViewBindings.findChildViewById(rootView, id);
            if (filterDelivered == null) break missingId;
            id = R.id.filterFailed;
            Chip filterFailed = ViewBindings.findChildViewById(rootView, id);
            if (filterFailed == null) break missingId;
            id = R.id.filterPending;
            Chip filterPending = ViewBindings.findChildViewById(rootView, id);
            if (filterPending == null) break missingId;
            id = R.id.filterSent;
            Chip filterSent = ViewBindings.findChildViewById(rootView, id);
            if (filterSent == null) break missingId;
            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) break missingId;
            return new FragmentMessagesListBinding((LinearLayout) rootView, filterAll,
                    filterCancelled, filterChipGroup, filterDelivered, filterFailed,
                    filterPending, filterSent, recyclerView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
