/*
 * Shows installed apps as a checkable list inside a preference dialog and saves the chosen apps
 * back to the preference. onBindDialogView builds the item list. It marks items whose address is
 * already in the preference's saved set, refreshes their summaries and sorts by summary before
 * handing the list to the adapter. onDialogClosed reads that same list, so it depends on the bind
 * step having run. On a positive close it replaces the saved set with the addresses of items still
 * marked connected.
 */
package app.popup;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lookup.InstalledApps;
import app.ui.TrackerItem;
import app.ui.TrackerListAdapter;

import com.syterex.assistantTrigger.R;
import com.syterex.assistantTrigger.activity.AppDialogPreference;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPickerFragment extends PreferenceDialogFragmentCompat {
    private static final Set DEFAULT_APP_NAMES = new HashSet<>(Arrays.asList("短信", "Messages", "YouTube", "Google Play Store", "Gmail", "Maps", "Contacts", "Chrome", "Calendar"));
    private RecyclerView recyclerView;
    private Set<String> selectedKeys = new HashSet<>();
    private List<TrackerItem> apps;
    private TrackerListAdapter adapter;

    /**
     * Stores the preference key under ARG_KEY, which the base dialog fragment uses to find the
     * preference that getPreference() returns.
     */
    public static AppPickerFragment newInstance(String key) {
        final AppPickerFragment fragment = new AppPickerFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);
        recyclerView = view.findViewById(R.id.app_picker_list);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        apps = InstalledApps.listInstalledApps(requireContext(), AppDialogPreference.defaultAppSet, DEFAULT_APP_NAMES);
        final DialogPreference preference = getPreference();
        if (preference instanceof AppDialogPreference) {
            // A copy is kept so that rebuilding it in onDialogClosed does not touch the
            // preference's own set. For any other preference type the set stays empty and nothing
            // starts checked.
            selectedKeys = new HashSet<>(((AppDialogPreference) preference).getSelectedApps());
        }

        // Items are marked and their summaries refreshed before the sort, because compareItems
        // orders by summary.
        for (TrackerItem trackerItem : apps) {
            if (selectedKeys.contains(trackerItem.getAddress())) {
                trackerItem.setConnected(true);
            }
            trackerItem.updateSummary();
        }

        Collections.sort(apps, (l, r) -> compareItems(l, r));

        adapter = new TrackerListAdapter(apps);
        recyclerView.setAdapter(adapter);

        super.onBindDialogView(view);
    }

    /**
     * String.compareTo orders by char value, so uppercase sorts before lowercase: "Zoom" comes
     * before "apps".
     */
    private static int compareItems(TrackerItem l, TrackerItem r) {
        return l.getSummary().compareTo(r.getSummary());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A negative or cancelled close leaves the saved selection unchanged. The set is rebuilt
        // from scratch, so unchecked apps drop out and repeated addresses collapse to one entry.
        if (positiveResult) {
            selectedKeys.clear();
            for (TrackerItem trackerItem : apps) {
                if (trackerItem.getConnected()) {
                    selectedKeys.add(trackerItem.getAddress());
                }
            }

            final DialogPreference preference = getPreference();
            if (preference instanceof AppDialogPreference) {
                ((AppDialogPreference) preference).setSelectedApps(selectedKeys);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Replaces the base class's negative button with empty text and no listener.
        builder.setNegativeButton("", null);
    }
}
