/*
 * Lists per-channel summaries built from FragmentWiFiStatus.ChannelMetrics. Each row shows the
 * channel number, the network count as text and as a bar, and a clarity indicator from the average
 * RSSI. setData stores the given list by reference without notifying the adapter, so the caller
 * must refresh it.
 */
package com.calranex.wifi_analyzer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.wifi_analyzer.R;
import com.calranex.wifi_analyzer.ViewHelper;
import com.calranex.wifi_analyzer.fragments.FragmentWiFiStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdapterFrequencySummary extends RecyclerView.Adapter<AdapterFrequencySummary.ViewHolderWifiChannel> {

    List<FragmentWiFiStatus.ChannelMetrics> channelMetrics = new ArrayList<>();
    Context context;

    public AdapterFrequencySummary(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolderWifiChannel onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return (new ViewHolderWifiChannel(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi_channel, parent, false)));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderWifiChannel holder, int position) {
        FragmentWiFiStatus.ChannelMetrics channelMetric = channelMetrics.get(position);
        holder.channelNumber.setText(String.format(Locale.getDefault(), "%s", channelMetric.getChannelNumber()));
        // The bar takes the raw network count; its scale is the ProgressBar max from the layout,
        // and larger values are clamped to it.
        holder.networksOnChannelBar.setProgress(channelMetric.getNetworksOnChannel());
        holder.networksOnChannel.setText(String.valueOf(channelMetric.getNetworksOnChannel()));
        // Integer division truncates toward zero: a sum of -150 over 2 networks gives -75, and
        // -151 over 2 also gives -75. A channel with a count of 0 would throw ArithmeticException
        // here.
        int averageChannelClarity = channelMetric.getRssiSum() / channelMetric.getNetworksOnChannel();
        ViewHelper.setNetworkClarity(context, holder.networkChannelClarity, averageChannelClarity);
    }

    @Override
    public int getItemCount() {
        return channelMetrics.size();
    }

    /**
     * The list itself is kept, not copied, and no notify is issued.
     */
    public void setData(List<FragmentWiFiStatus.ChannelMetrics> channelMetrics) {
        this.channelMetrics = channelMetrics;
    }

    static class ViewHolderWifiChannel extends RecyclerView.ViewHolder {
        TextView channelNumber;
        TextView networksOnChannel;
        TextView networkChannelClarity;
        ProgressBar networksOnChannelBar;

        ViewHolderWifiChannel(View v) {
            super(v);
            networkChannelClarity = v.findViewById(R.id.itemChannelSignalStrength);
            channelNumber = v.findViewById(R.id.itemChannelName);
            networksOnChannelBar = v.findViewById(R.id.itemChannelNetworkCountProgressBar);
            networksOnChannel = v.findViewById(R.id.itemChannelNetworkCount);
        }
    }
}
