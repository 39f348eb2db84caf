/*
 * Lists ActivityLog entries as rows showing a timestamp and event text, with a selection mode
 * driven by long-press and checkboxes. The hosting fragment must implement
 * InterfaceAdapterEventLog. The adapter calls showActionMode when selection mode starts and
 * handleEventSelected with the new count after each selection change. setData replaces the items
 * and reapplies the stored sort. checked keeps the selected entries across rebinds, and the host
 * reads them back through getSelectedItems.
 */
package com.calranex.wifi_analyzer.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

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

public class AdapterLoggedEvent extends RecyclerView.Adapter<AdapterLoggedEvent.ViewHolderLoggedEvent> {
    List<ActivityLog> events = new ArrayList<>(); //this is the item list we use normally. may contain selected or not selected items
    List<ActivityLog> eventsCopy = new ArrayList<>(); //copy of the full list, used when selecting all items
    /**
     * Holds the selected entries in the order they were picked; contains and remove match them
     * through ActivityLog.equals.
     */
    ArrayList<ActivityLog> checked = new ArrayList<>();
    private boolean showCheckbox = false; //default mode is to hide the check boxes
    private int sortById = R.id.eventDateDESC;
    private final SimpleDateFormat simpleDateFormat;

    static class ViewHolderLoggedEvent extends RecyclerView.ViewHolder {
        TextView timestamp;
        TextView event;
        CheckBox checkBox;
        View background;

        ViewHolderLoggedEvent(View itemView) {
            super(itemView);
            timestamp = itemView.findViewById(R.id.itemTimestamp);
            event = itemView.findViewById(R.id.itemEvent);
            checkBox = itemView.findViewById(R.id.itemActivityCheckBox);
            background = itemView.findViewById(R.id.itemBackground);
        }
    }

    Context context;
    private final InterfaceAdapterEventLog mListener;
    public AdapterLoggedEvent(Fragment fragment){
        // The pattern gives month-day-year with a 12-hour clock, seconds and an AM/PM marker, in
        // the device locale; this single formatter is reused for every row.
        simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy h:mm:ss a",Locale.getDefault());
        context = fragment.getContext();
        try {
            // The cast fails immediately with a message naming the fragment's class if the
            // fragment does not implement the callback interface.
            mListener = (InterfaceAdapterEventLog) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.getClass().getSimpleName()
                    + " did not implement " + InterfaceAdapterEventLog.class.getSimpleName());
        }
    }

    @Override
    public AdapterLoggedEvent.ViewHolderLoggedEvent onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity_log, parent, false);
        return new AdapterLoggedEvent.ViewHolderLoggedEvent(v);
    }

    @Override
    public void onBindViewHolder(AdapterLoggedEvent.ViewHolderLoggedEvent holder, final int position) {
        holder.setIsRecyclable(false);//do not allow items in this fragment to be used again

        ActivityLog item = events.get(position);
        // Relative time is the default when the preference is unset; with SECOND_IN_MILLIS as the
        // minimum resolution, recent entries can read as a number of seconds ago.
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_show_relative_time),true)) {
            holder.timestamp.setText(DateUtils.getRelativeTimeSpanString(item.getTimestamp(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
        }else{
            holder.timestamp.setText(simpleDateFormat.format(new Date(item.getTimestamp())));
        }
        // The row text is the event type's label, a period, then the entry's comment.
        holder.event.setText(String.format("%s. %s",ActivityLog.getEventString(item.getEvent_type()),item.getComment()));

        if(showCheckbox){
            holder.checkBox.setVisibility(View.VISIBLE);
        }else{
            holder.checkBox.setVisibility(View.GONE);
        }
        holder.checkBox.setChecked(checked.contains(item));

        // On check, the entry is added only if it is absent, so repeated callbacks cannot
        // duplicate it; then the new count is reported.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                if(!checked.contains(item)){
                    checked.add(item);
                }
            }else{
                checked.remove(item);
            }
            mListener.handleEventSelected(checked.size());
        });
        // Outside selection mode a tap does nothing; inside it, the tap toggles the checkbox,
        // which runs the listener above.
        holder.background.setOnClickListener(v -> {
            if(isCheckboxSetToShow())
            holder.checkBox.performClick();
        });
        // A long-press enters selection mode with this row already selected, then rebinds every
        // row so their checkboxes appear. Returning true consumes the press, so no tap follows it.
        holder.background.setOnLongClickListener((v) -> {
            if(!isCheckboxSetToShow()) {
                setShowCheckbox(true);
                if(!checked.contains(item)){
                    checked.add(item);
                }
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
     * Keeps the given list itself, which sort reorders in place, while eventsCopy gets its own
     * copy of the entries for selectAll.
     */
    public void setData(List<ActivityLog> items) {
        this.events = items;
        eventsCopy.clear();
        eventsCopy.addAll(items);
        sort(sortById);
    }

    public boolean isCheckboxSetToShow(){
        return showCheckbox;
    }
    public int getSelectedItemCount(){
        return checked.size();
    }
    public ArrayList<ActivityLog> getSelectedItems(){
        return checked;
    }
    /**
     * Clears the selection without calling the listener or refreshing any rows, so the caller has
     * to handle both.
     */
    public void clearSelectedItems(){
        checked.clear();
    }

    /**
     * Passing true selects every entry from the last setData and passing false clears the
     * selection; either way the host gets the new count and all rows rebind.
     */
    public void selectAll(boolean set){
        checked.clear();
        if(set){
            checked.addAll(eventsCopy);
        }
        mListener.handleEventSelected(checked.size());
        notifyDataSetChanged();
    }


    /**
     * Only stores the mode; rows change on their next bind, for example after
     * notifyDataSetChanged.
     */
    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
    }

    /**
     * An unknown id leaves the order unchanged but still becomes the stored sort, and no
     * notification is sent. Event-type orders compare the int type codes.
     */
    public void sort(int id) {
        this.sortById = id;
        if (id == R.id.eventDateASC) {
            Collections.sort(events, (o1, o2) -> Long.compare(o1.getTimestamp(), o2.getTimestamp()));
        } else if (id == R.id.eventDateDESC) {
            Collections.sort(events, (o1, o2) -> Long.compare(o2.getTimestamp(), o1.getTimestamp()));
        } else if (id == R.id.eventTypeASC) {
            Collections.sort(events, (o1, o2) -> Integer.compare(o1.getEvent_type(), o2.getEvent_type()));
        } else if (id == R.id.eventTypeDESC) {
            Collections.sort(events, (o1, o2) -> Integer.compare(o2.getEvent_type(), o1.getEvent_type()));
        }
    }

    public int getSortById(){
        return sortById;
    }

    public interface InterfaceAdapterEventLog {
        void showActionMode(boolean setting);
        void handleEventSelected(int selectedItemCount);
    }

}
