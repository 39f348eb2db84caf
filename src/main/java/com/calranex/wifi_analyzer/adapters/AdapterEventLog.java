/*
 * Shows activity-log entries in a RecyclerView and lets the user select several of them. The
 * constructor requires the host fragment to implement InterfaceAdapterActivityLog, which is told
 * when selection mode starts and how many rows are checked. setData keeps the passed list itself
 * as the shown list and fills a separate copy that selectAll draws from. Bind, long-press and
 * selectAll all share the checked list. A long press turns on checkboxes and selection mode, and
 * from then on a tap on a row toggles its checkbox.
 */
package com.calranex.wifi_analyzer.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.wifi_analyzer.R;
import com.calranex.wifi_analyzer.data.ActivityLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdapterEventLog extends RecyclerView.Adapter<AdapterEventLog.ViewHolderEventLog> {

    /**
     * Callbacks to the host fragment: whether selection mode should be shown, and the current
     * count of checked entries.
     */
    public interface InterfaceAdapterActivityLog {
        void showActionMode(boolean show);

        void selectedItems(int selected);
    }

    Context context;
    List<ActivityLog> events = new ArrayList<>();
    List<ActivityLog> eventsCopy = new ArrayList<>();
    /**
     * Selected entries; contains and remove use ActivityLog's equals, and the checkbox listener
     * and long-press handler check before adding so an entry is not added twice.
     */
    ArrayList<ActivityLog> checked = new ArrayList<>();
    private boolean showCheckbox = false;
    private final InterfaceAdapterActivityLog mListener;
    /**
     * 12-hour clock with an AM/PM marker, used only when the relative-time preference is off.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy h:mm:ss a", Locale.getDefault());

    /**
     * The cast is done once here, so a fragment without the interface fails at construction with a
     * ClassCastException naming both types, not at the first callback.
     */
    public AdapterEventLog(Fragment fragment) {
        context = fragment.getContext();
        try {
            mListener = (InterfaceAdapterActivityLog) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.getClass().getSimpleName() + " did not implement " +
                    InterfaceAdapterActivityLog.class.getSimpleName());
        }
    }

    @Override
    public ViewHolderEventLog onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return (new ViewHolderEventLog(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity_log, parent, false)));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderEventLog holder, int position) {
        // Marked not recyclable, so RecyclerView does not hand this view to another position while
        // its listeners still capture this entry.
        holder.setIsRecyclable(false);
        ActivityLog activityLog = events.get(position);
        CharSequence timestamp;
        // The preference defaults to true when unset, giving text such as "5 seconds ago" at
        // one-second resolution.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_show_relative_time), true))
            timestamp = DateUtils.getRelativeTimeSpanString(activityLog.getTimestamp(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
        else {
            timestamp = simpleDateFormat.format(new Date(activityLog.getTimestamp()));
        }
        holder.timestamp.setText(timestamp);
        holder.event.setText(String.format("%s. %s", ActivityLog.getEventString(activityLog.getEvent_type()), activityLog.getComment()));
        if (showCheckbox)
            holder.checkBox.setVisibility(View.VISIBLE);
        else
            holder.checkBox.setVisibility(View.GONE);
        // The box is set from checked before the new listener is attached, so the state shown
        // follows the selection list.
        holder.checkBox.setChecked(checked.contains(activityLog));
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!checked.contains(activityLog))
                    checked.add(activityLog);
            } else {
                checked.remove(activityLog);
            }
            // The fragment gets the new count after every check or uncheck.
            mListener.selectedItems(checked.size());
        });
        holder.background.setOnClickListener(v -> {
            if (isCheckboxSetToShow()) {
                // performClick flips the box, which runs the checked-change listener above, so a
                // tap and a direct checkbox click update selection the same way.
                holder.checkBox.performClick();
            }
        });
        // Only enters selection mode when it is not already on: it shows all checkboxes,
        // preselects this row and redraws every row. Returning true consumes the press even in
        // selection mode.
        holder.background.setOnLongClickListener(v -> {
            if (!isCheckboxSetToShow()) {
                setShowCheckbox(true);
                if (!checked.contains(activityLog))
                    checked.add(activityLog);
                mListener.showActionMode(true);
                notifyDataSetChanged();
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * The list is stored by reference, so sort reorders the caller's list. The adapter is not
     * notified here; the caller must refresh it.
     */
    public void setData(List<ActivityLog> data) {
        this.events = data;
        this.eventsCopy.clear();
        this.eventsCopy.addAll(data);
    }

    public boolean isCheckboxSetToShow() {
        return showCheckbox;
    }

    public int getSelectedItemCount() {
        return checked.size();
    }

    /**
     * Returns the live selection list, so changes the caller makes to it change the adapter's
     * selection.
     */
    public ArrayList<ActivityLog> getSelectedItems() {
        return checked;
    }

    /**
     * Clears without calling the listener or redrawing.
     */
    public void clearSelected() {
        checked.clear();
    }

    /**
     * true selects every entry from the last setData, and false empties the selection; both report
     * the count and redraw.
     */
    public void selectAll(boolean select) {
        checked.clear();
        if (select)
            checked.addAll(eventsCopy);
        mListener.selectedItems(checked.size());
        notifyDataSetChanged();
    }

    /**
     * Only sets the flag; rows change visibility at their next bind.
     */
    public void setShowCheckbox(boolean show) {
        this.showCheckbox = show;
    }

    /**
     * sortType is a menu item id, and any other id leaves the order unchanged. The DESC
     * comparators swap the operands. Sorting is in place with no notify.
     */
    public void sort(int sortType) {
        if (sortType == R.id.activitySortDateASC) {
            Collections.sort(events, ((o1, o2) -> {
                long t1 = o1.getTimestamp();
                long t2 = o2.getTimestamp();
                return (t1 < t2 ? -1 : (t1 == t2 ? 0 : 1));
            }));
        } else if (sortType == R.id.activitySortDateDESC) {
            Collections.sort(events, ((o1,o2)->{
                long t1 = o2.getTimestamp();
                long t2 = o1.getTimestamp();
                return (t1 < t2 ? -1 : (t1 == t2 ? 0 : 1));
            }));
        } else if (sortType == R.id.activitySortEventASC) {
            Collections.sort(events, ((o1, o2) -> Integer.compare(o1.getEvent_type(), o2.getEvent_type())));
        } else if (sortType == R.id.activitySortEventDESC) {
            Collections.sort(events, ((o1,o2)-> Integer.compare(o2.getEvent_type(), o1.getEvent_type())));
        }
    }

    static class ViewHolderEventLog extends RecyclerView.ViewHolder {
        TextView timestamp;
        TextView event;
        CheckBox checkBox;
        View background;

        ViewHolderEventLog(View v) {
            super(v);
            timestamp = v.findViewById(R.id.itemTimestamp);
            event = v.findViewById(R.id.itemEvent);
            checkBox = v.findViewById(R.id.itemActivityCheckBox);
            background = v.findViewById(R.id.itemBackground);
        }
    }
}
