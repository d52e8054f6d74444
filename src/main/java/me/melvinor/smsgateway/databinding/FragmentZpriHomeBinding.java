/*
 * Binds the views of the fragment_zpri_home layout to typed fields. The inflate overloads build
 * the view tree and hand its root to bind. bind looks up the thirteen required children by id and
 * either returns a binding that holds all of them or throws an error naming the first id it could
 * not find. The fields are final and are set only by the private constructor, so every binding
 * comes through bind with no null fields.
 */
package me.melvinor.smsgateway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import me.melvinor.smsgateway.R;

public final class FragmentZpriHomeBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot. bind casts the root to ScrollView, so a layout
     * whose root is another view type fails with ClassCastException.
     */
    private final ScrollView rootView;

    public final MaterialButton buttonFix;

    public final MaterialButton buttonManual;

    public final MaterialButton buttonPair;

    public final MaterialButton buttonRefresh;

    public final MaterialButton buttonScan;

    public final MaterialCardView cardStats;

    public final LinearLayout layoutChecks;

    public final TextView textAbout;

    public final TextView textLastError;

    public final TextView textStatsToday;

    public final TextView textStatsWeek;

    public final TextView textStatus;

    public final TextView textStatusHint;

    /**
     * Only bind calls this, and only after every lookup has returned non-null.
     */
    private FragmentZpriHomeBinding(
            ScrollView rootView,
            MaterialButton buttonFix,
            MaterialButton buttonManual,
            MaterialButton buttonPair,
            MaterialButton buttonRefresh,
            MaterialButton buttonScan,
            MaterialCardView cardStats,
            LinearLayout layoutChecks,
            TextView textAbout,
            TextView textLastError,
            TextView textStatsToday,
            TextView textStatsWeek,
            TextView textStatus,
            TextView textStatusHint
    ) {
        this.rootView = rootView;
        this.buttonFix = buttonFix;
        this.buttonManual = buttonManual;
        this.buttonPair = buttonPair;
        this.buttonRefresh = buttonRefresh;
        this.buttonScan = buttonScan;
        this.cardStats = cardStats;
        this.layoutChecks = layoutChecks;
        this.textAbout = textAbout;
        this.textLastError = textLastError;
        this.textStatsToday = textStatsToday;
        this.textStatsWeek = textStatsWeek;
        this.textStatus = textStatus;
        this.textStatusHint = textStatusHint;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * With a null parent and no attaching, the inflater has no parent against which to resolve the
     * root's layout parameters.
     */
    public static FragmentZpriHomeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentZpriHomeBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Passing false makes the inflater return the inflated root itself rather than the parent,
        // which is what bind needs. Attaching is then done by hand below.
        View root = inflater.inflate(R.layout.fragment_zpri_home, parent, false);
        if (attachToParent) {
            // attachToParent set to true requires a non-null parent, or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentZpriHomeBinding bind(View rootView) {
        // Each lookup records its id first, so the error below can name the missing view.
        int id;
        // Any failed lookup breaks out of this labeled block, skipping the return and landing on
        // the throw with id still holding the failed lookup's id. Lookups run in field order, so
        // if both buttonPair and textStatus were absent, the error would name buttonPair.
        missingId: {
            id = R.id.buttonFix;
            MaterialButton buttonFix = ViewBindings.findChildViewById(rootView, id);
            if (buttonFix == null) {
                break missingId;
            }

            id = R.id.buttonManual;
            MaterialButton buttonManual = ViewBindings.findChildViewById(rootView, id);
            if (buttonManual == null) {
                break missingId;
            }

            id = R.id.buttonPair;
            MaterialButton buttonPair = ViewBindings.findChildViewById(rootView, id);
            if (buttonPair == null) {
                break missingId;
            }

            id = R.id.buttonRefresh;
            MaterialButton buttonRefresh = ViewBindings.findChildViewById(rootView, id);
            if (buttonRefresh == null) {
                break missingId;
            }

            id = R.id.buttonScan;
            MaterialButton buttonScan = ViewBindings.findChildViewById(rootView, id);
            if (buttonScan == null) {
                break missingId;
            }

            id = R.id.cardStats;
            MaterialCardView cardStats = ViewBindings.findChildViewById(rootView, id);
            if (cardStats == null) {
                break missingId;
            }

            id = R.id.layoutChecks;
            LinearLayout layoutChecks = ViewBindings.findChildViewById(rootView, id);
            if (layoutChecks == null) {
                break missingId;
            }

            id = R.id.textAbout;
            TextView textAbout = ViewBindings.findChildViewById(rootView, id);
            if (textAbout == null) {
                break missingId;
            }

            id = R.id.textLastError;
            TextView textLastError = ViewBindings.findChildViewById(rootView, id);
            if (textLastError == null) {
                break missingId;
            }

            id = R.id.textStatsToday;
            TextView textStatsToday = ViewBindings.findChildViewById(rootView, id);
            if (textStatsToday == null) {
                break missingId;
            }

            id = R.id.textStatsWeek;
            TextView textStatsWeek = ViewBindings.findChildViewById(rootView, id);
            if (textStatsWeek == null) {
                break missingId;
            }

            id = R.id.textStatus;
            TextView textStatus = ViewBindings.findChildViewById(rootView, id);
            if (textStatus == null) {
                break missingId;
            }

            id = R.id.textStatusHint;
            TextView textStatusHint = ViewBindings.findChildViewById(rootView, id);
            if (textStatusHint == null) {
                break missingId;
            }

            // Reached only when all thirteen lookups succeeded. The cast assumes the layout's root
            // is a ScrollView.
            return new FragmentZpriHomeBinding((ScrollView) rootView, buttonFix, buttonManual,
                    buttonPair, buttonRefresh, buttonScan, cardStats, layoutChecks, textAbout,
                    textLastError, textStatsToday, textStatsWeek, textStatus, textStatusHint);
        }
        // getResourceName gives the package-qualified form, for example
        // me.melvinor.smsgateway:id/buttonPair, so the message identifies the exact id.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as NullPointerException, so a caller catching other exception types will not see
        // this failure.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
