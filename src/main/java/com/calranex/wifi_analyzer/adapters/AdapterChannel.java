/*
 * Shows one row per occupied Wi-Fi channel, with the channel number, a bar and a count of the
 * networks on it, and a clarity label taken from their average RSSI. setData takes a list of
 * FragmentWiFiStatus.ChannelMetrics, works out a shared bar scale and re-sorts the list in place
 * by the last chosen order. sort can also be called on its own with one of six R.id sort ids.
 * Neither method notifies the RecyclerView, so the caller has to refresh it afterwards.
 */
package com.calranex.wifi_analyzer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calranex.wifi_analyzer.R;
import com.calranex.wifi_analyzer.ViewHelper;
import com.calranex.wifi_analyzer.fragments.FragmentWiFiStatus;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

/**
 * This is the adapter used to display the information regarding the occupied Wi-FI channels
 * on the Wi-fi status view.
 */

public class AdapterChannel extends RecyclerView.Adapter<AdapterChannel.ViewHolderWifiChannel> {
    /**
     * Holds the list passed to setData itself rather than a copy, so sorting here also reorders
     * the caller's list.
     */
    LinkedList<FragmentWiFiStatus.ChannelMetrics> channelMetrics = new LinkedList<>();

    static class ViewHolderWifiChannel extends RecyclerView.ViewHolder {
        TextView channelNumber;
        ProgressBar networksOnChannelBar;
        TextView networksOnChannel;
        TextView networkChannelClarity;

        ViewHolderWifiChannel(View itemView) {
            super(itemView);
            networkChannelClarity = itemView.findViewById(R.id.itemChannelSignalStrength);
            channelNumber = itemView.findViewById(R.id.itemChannelName);
            networksOnChannelBar = itemView.findViewById(R.id.itemChannelNetworkCountProgressBar);
            networksOnChannel = itemView.findViewById(R.id.itemChannelNetworkCount);
        }
    }

    Context context;
    /**
     * The last requested sort id, reapplied whenever setData receives new data; it starts as
     * channel number ascending.
     */
    int sortById = R.id.channelNumberASC;
    /**
     * A maximum shared by every row's progress bar, so bar lengths can be compared across
     * channels.
     */
    int max = 10;
    public AdapterChannel(Context context){
        this.context = context;
    }

    @Override
    public AdapterChannel.ViewHolderWifiChannel onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi_channel, parent, false);
        return new AdapterChannel.ViewHolderWifiChannel(v);
    }

    @Override
    public void onBindViewHolder(AdapterChannel.ViewHolderWifiChannel holder, final int position) {
        // The clarity label uses integer division of the RSSI sum by the network count; for
        // example, a sum of -150 over 2 networks gives -75.
        FragmentWiFiStatus.ChannelMetrics item = channelMetrics.get(position);
        holder.channelNumber.setText(String.format(Locale.getDefault(),"%s", item.getChannelNumber()));
        // Every row uses the same max, so with a scale of 12 a channel with 3 networks fills a
        // quarter of its bar.
        holder.networksOnChannelBar.setMax(max);
        holder.networksOnChannelBar.setProgress(item.getNetworksOnChannel());
        holder.networksOnChannel.setText(String.valueOf(item.getNetworksOnChannel()));

        //show avg signal level
        ViewHelper.setNetworkClarity(context,holder.networkChannelClarity,(item.getRssiSum()/item.getNetworksOnChannel()));
    }

    @Override
    public int getItemCount() {
        return channelMetrics.size();
    }

    public void setData(LinkedList<FragmentWiFiStatus.ChannelMetrics> channelMetrics) {
        //progress bar scale is at least 10, or the highest network count
        max = 10;
        this.channelMetrics = channelMetrics;
        // With counts 3, 12 and 7 the scale becomes 12; with counts 2 and 4 it stays at 10.
        // Resetting to 10 first stops a larger maximum from an earlier call from carrying over.
        for(FragmentWiFiStatus.ChannelMetrics item : channelMetrics){
            if(item.getNetworksOnChannel()>max){
                max = item.getNetworksOnChannel();
            }

        }
        sort(sortById);
    }

    public LinkedList<FragmentWiFiStatus.ChannelMetrics>getItems(){
        return channelMetrics;
    }

    public void sort(int id){
        try {
            // The id is stored before sorting, so the choice is kept, and reapplied by setData,
            // even if this sort throws.
            sortById = id;
            // Under every order, null entries sort after all non-null ones.
            Collections.sort(channelMetrics, (o1, o2) -> {
                if (o1 == null && o2 == null) {
                    return 0;
                } else if (o1 == null) {
                    return 1;
                } else if (o2 == null) {
                    return -1;
                }

                if (id == R.id.channelNumberASC) {
                    return Integer.compare(o1.getChannelNumber(), o2.getChannelNumber());
                } else if (id == R.id.channelNumberDESC) {
                    return Integer.compare(o2.getChannelNumber(), o1.getChannelNumber());
                } else if (id == R.id.networksOnChannelASC) {
                    return Integer.compare(o1.getNetworksOnChannel(), o2.getNetworksOnChannel());
                } else if (id == R.id.networksOnChannelDESC) {
                    return Integer.compare(o2.getNetworksOnChannel(), o1.getNetworksOnChannel());
                } else if (id == R.id.channelClarityASC) {
                     // Ascending clarity negates the descending comparison, which puts POOR
                     // channels first and BEST channels last.
                     return -getClarityOrderDesc(ViewHelper.getClarity((o1.getRssiSum()/o1.getNetworksOnChannel())),
                             ViewHelper.getClarity((o2.getRssiSum()/o2.getNetworksOnChannel())));

                } else if (id == R.id.channelClarityDESC) {
                    return getClarityOrderDesc(ViewHelper.getClarity((o1.getRssiSum()/o1.getNetworksOnChannel())),
                            ViewHelper.getClarity((o2.getRssiSum()/o2.getNetworksOnChannel())));
                }

                // An id that matches none of the six orders treats all items as equal, and because
                // Collections.sort is stable the existing order is kept.
                return 0;
            });
        }catch (Exception e){
            // Exceptions raised during sorting, such as one from the comparator, are printed
            // instead of reaching the caller.
            e.printStackTrace();
        }
    }

    public int getSortById(){
        return sortById;
    }

    /**
     * Ranks clarity as BEST, GOOD, AVERAGE, POOR. It returns -1 when clarity1 ranks better, 1 when
     * it ranks worse and 0 when they are equal; for example, (GOOD, AVERAGE) gives -1, so GOOD
     * sorts first. Any value outside these four compares as 0.
     */
    int getClarityOrderDesc(ViewHelper.CLARITY clarity1, ViewHelper.CLARITY clarity2){
        switch (clarity1){
            case BEST:
                switch (clarity2){
                    case BEST:
                        return 0;
                    case GOOD:
                    case AVERAGE:
                    case POOR:
                        return -1;
                    default:
                        return 0;
                }
            case AVERAGE:
                switch (clarity2){
                    case BEST:
                    case GOOD:
                        return 1;
                    case AVERAGE:
                        return 0;
                    case POOR:
                        return -1;
                    default:
                        return 0;
                }
            case GOOD:
                switch (clarity2){
                    case BEST:
                        return 1;
                    case GOOD:
                        return 0;
                    case AVERAGE:
                    case POOR:
                        return -1;
                    default:
                        return 0;
                }
            case POOR:
                switch (clarity2){
                    case BEST:
                    case GOOD:
                    case AVERAGE:
                        return 1;
                    case POOR:
                        return 0;
                    default:
                        return 0;
                }
        }
        return 0;
    }

}
