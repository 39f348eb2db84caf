/*
 * Lists rooms with their last signal test as RecyclerView rows under single selection. Tapping a
 * row's background makes it the selected room and redraws every row. Only the selected row shows a
 * test button, which hands that room's SignalTestResult to the hosting fragment. The selected id
 * is a static field, so every instance of this adapter shares it for the life of the process.
 * setData picks the first room when nothing is selected yet, and the fragment must implement
 * InterfaceAdapterRoomTest.
 */
package com.calranex.wifi_analyzer.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.wifi_analyzer.R;
import com.calranex.wifi_analyzer.data.SignalTestResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdapterRoomTest extends RecyclerView.Adapter<AdapterRoomTest.ViewHolderRoomTest> {
    List<SignalTestResult> rooms = new ArrayList<>();
    Context context;
    /**
     * -1 means no room is selected. Because the field is static, a new adapter starts with
     * whichever room was selected last.
     */
    private static int selectedRoomId=-1;
    private final InterfaceAdapterRoomTest mInterface;

    public AdapterRoomTest(Fragment fragment){
        context = fragment.getContext();
        try{
            // A fragment without the interface fails here, with its class name in the message.
            mInterface = (InterfaceAdapterRoomTest) fragment;
        }catch (ClassCastException e){
            throw new ClassCastException(fragment.getClass().getSimpleName()+" did not implement " + InterfaceAdapterRoomTest.class.getSimpleName());

        }

    }

    @NonNull
    @Override
    public ViewHolderRoomTest onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        return new ViewHolderRoomTest(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_test_result, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderRoomTest holder, int position){
        SignalTestResult data = rooms.get(position);
        // A timestamp of 0 marks a room that has never been tested. Such a room shows "Never" and
        // a bare "Last Result: " with no figures.
        String lastCheckedText = "Never";
        if(data.getTimestamp() != 0){
            // The time is shown relative to now at one-second resolution, so a test two minutes
            // ago prints as "2 minutes ago".
            lastCheckedText = String.format(Locale.getDefault(),"%s", DateUtils.getRelativeTimeSpanString(data.getTimestamp(),System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
        }
        holder.lastChecked.setText(String.format(Locale.getDefault(), "Last Checked: %s", lastCheckedText));
        holder.name.setText(data.getName());
        String lastResultString = "Last Result: ";
        if(data.getTimestamp() != 0){
            lastResultString +=String.format(Locale.getDefault(),"%s dBm and %s Mbps", data.getRssi(), data.getLinkRate());
        }
        holder.result.setText(lastResultString);
        // Both branches set the button visibility and the background, because a recycled holder
        // keeps whatever the previous row left on it.
        if (selectedRoomId==data.getId()){
            holder.testButton.setVisibility(View.VISIBLE);
            holder.testButton.setOnClickListener(view -> mInterface.updateRoomTest(data));
            holder.background.setBackgroundColor(ContextCompat.getColor(context,android.R.color.darker_gray));
        }else{
            holder.testButton.setVisibility(View.GONE);
            holder.background.setBackgroundColor(ContextCompat.getColor(context,android.R.color.transparent));
        }
        // Tapping an unselected row selects it and rebinds every row, so the old selection loses
        // its button and gray highlight. Tapping the row that is already selected does nothing.
        holder.background.setOnClickListener(view -> {
            if (data.getId()!=selectedRoomId){
                selectedRoomId=data.getId();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount(){
        return rooms.size();
    }

    public int getSelectedRoomId(){
        return selectedRoomId;
    }

    /**
     * Changes the selection without redrawing, so rows only update after the adapter is notified.
     */
    public void setSelectedRoomId(int roomId){
        selectedRoomId = roomId;
    }

    /**
     * Keeps the caller's list itself, not a copy, and does not notify the RecyclerView. On a
     * non-empty list with no selection, the first room becomes selected; an empty list leaves the
     * id at -1.
     */
    public void setData(List<SignalTestResult> data){
        this.rooms = data;
        if(this.rooms.size()>0 && selectedRoomId == -1){
            selectedRoomId = this.rooms.get(0).getId();
        }
    }

    //View Holder
    static class ViewHolderRoomTest extends RecyclerView.ViewHolder{
        Button testButton;
        TextView name, lastChecked, result;
        View background;
        ViewHolderRoomTest(View itemView){
            super(itemView);
            // The row views are found once per inflated row and reused on every rebind.
            testButton = itemView.findViewById(R.id.itemSignalTestButton);
            name = itemView.findViewById(R.id.itemSignalTestRoomName);
            lastChecked = itemView.findViewById(R.id.itemSignalTestLastChecked);
            result = itemView.findViewById(R.id.itemSignalTestResultSummary);
            background =itemView.findViewById(R.id.itemSignalTestBackground);
        }
    }

    // Interface
    public interface InterfaceAdapterRoomTest{
        /**
         * Called with the selected room's current result when its test button is tapped.
         */
        void updateRoomTest(SignalTestResult testResult);
    }
}
