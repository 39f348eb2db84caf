/*
 * Shows Wi-Fi scan results with SSID, RSSI, BSSID, capabilities, channel and a clarity icon. A tap
 * on the network name asks the host fragment to connect to that result. scanResultListCopy holds
 * the full set from the last setData, and scanResultList is what is shown. filter rebuilds the
 * shown list from the copy, and sort reorders it in place. None of setData, filter or sort
 * notifies the adapter, so the caller must refresh after them. Because filter starts from the copy
 * in setData order, a sort done before filtering is lost.
 */
package com.calranex.wifi_analyzer.adapters;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.wifi_analyzer.R;
import com.calranex.wifi_analyzer.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AdapterNetworkInfo extends RecyclerView.Adapter<AdapterNetworkInfo.ViewHolderWifiNetwork> {

    List<ScanResult> scanResultList = new ArrayList<>();
    List<ScanResult> scanResultListCopy = new ArrayList<>();
    InterfaceWifiNetwork mInterface;
    Context context;

    /**
     * Fills both lists from the initial results, then requires the fragment to implement
     * InterfaceWifiNetwork or throws ClassCastException naming both types.
     */
    public AdapterNetworkInfo(Fragment fragment, List<ScanResult> scanResultList) {
        context = fragment.getContext();
        setData(scanResultList);
        try {
            mInterface = (InterfaceWifiNetwork) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.getClass().getSimpleName() + " did not implement " +
                    InterfaceWifiNetwork.class.getSimpleName());
        }
    }

    @Override
    public ViewHolderWifiNetwork onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return (new ViewHolderWifiNetwork(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_wifi_network, parent, false)));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderWifiNetwork holder, int position) {
        final ScanResult scanResult = scanResultList.get(position);
        holder.networkName.setText(String.format(Locale.getDefault(), "%s", scanResult.SSID));
        holder.signalStrength.setText(String.format(Locale.getDefault(), "%s dBm", scanResult.level));
        // Maps dBm to a 0-100 bar: -40 dBm gives 60 and -90 gives 10. A signal weaker than -100
        // would give a negative value, which ProgressBar clamps to 0.
        holder.networkSignalStrengthProgressBar.setProgress(100 - Math.abs(scanResult.level));
        holder.macAddress.setText(String.format(Locale.getDefault(), "Mac ID: %s", scanResult.BSSID.toUpperCase()));
        holder.cap.setText(scanResult.capabilities);
        holder.channelNumber.setText(String.format(Locale.getDefault(), "Ch: %s (%d MHz)",
                ViewHelper.getFrequencyChannelNumber(scanResult.frequency), scanResult.frequency));
        ViewHelper.setNetworkClarity(context, holder.networkStatusIcon, scanResult.level);
        // Only the name text is clickable; the rest of the row has no click handling.
        holder.networkName.setOnClickListener(v -> {
            mInterface.connectToNetwork(scanResult);
        });
    }

    @Override
    public int getItemCount() {
        return scanResultList.size();
    }

    /**
     * Elements are copied into both lists, so later changes to the caller's list do not reach the
     * adapter. The shown list also resets to unfiltered.
     */
    public void setData(List<ScanResult> results) {
        scanResultList.clear();
        scanResultListCopy.clear();
        scanResultList.addAll(results);
        scanResultListCopy.addAll(results);
    }

    /**
     * 2484 MHz, channel 14, is the cut line: frequencies at or below it count as 2.4 GHz, anything
     * above as 5 GHz. The result replaces the shown list, and the adapter is not notified here.
     */
    public void filter(ViewHelper.WIFI_BAND selectedBand) {
        List<ScanResult> filteredList = new ArrayList<>();
        // GHZ_BOTH restores the full unfiltered set.
        if (selectedBand == ViewHelper.WIFI_BAND.GHZ_BOTH)
            filteredList.addAll(scanResultListCopy);
        else
            for (ScanResult result : scanResultListCopy) {
                if (selectedBand == ViewHelper.WIFI_BAND.GHZ_5) {
                    if (result.frequency > ViewHelper.MAX_2_4_GHZ_FREQUENCY_IN_MHZ)
                        filteredList.add(result);
                } else if (selectedBand == ViewHelper.WIFI_BAND.GHZ_2_4) {
                    if (result.frequency <= ViewHelper.MAX_2_4_GHZ_FREQUENCY_IN_MHZ)
                        filteredList.add(result);
                }
            }
        // The shown list is refilled in place rather than replaced by a new list.
        scanResultList.clear();
        scanResultList.addAll(filteredList);
    }

    /**
     * sortType is a menu item id, and unknown ids leave the order unchanged. The channel options
     * compare frequency, which orders channels within a band. SSID comparison is case-sensitive,
     * by UTF-16 code, so uppercase names sort before lowercase ones. Only the shown list is
     * sorted, and the next filter rebuilds it from the copy without this order.
     */
    public void sort(int sortType) {
        if (sortType == R.id.signalStrengthASC) {
            Collections.sort(scanResultList, ((o1, o2) -> Integer.compare(o1.level, o2.level)));
        } else if (sortType == R.id.signalStrengthDESC) {
            Collections.sort(scanResultList, ((o1, o2) -> Integer.compare(o2.level, o1.level)));
        } else if (sortType == R.id.channelNumberASC) {
            Collections.sort(scanResultList, ((o1, o2) -> Integer.compare(o1.frequency, o2.frequency)));
        } else if (sortType == R.id.channelNumberDESC) {
            Collections.sort(scanResultList, ((o1, o2) -> Integer.compare(o2.frequency, o1.frequency)));
        } else if (sortType == R.id.networkNameASC) {
            Collections.sort(scanResultList, ((o1, o2) -> o1.SSID.compareTo(o2.SSID)));
        } else if (sortType == R.id.networkNameDESC) {
            Collections.sort(scanResultList, ((o1, o2) -> o2.SSID.compareTo(o1.SSID)));
        }
    }

    /**
     * Implemented by the host fragment; called with the scan result whose name was tapped.
     */
    public interface InterfaceWifiNetwork {
        void connectToNetwork(ScanResult scanResult);
    }

    static class ViewHolderWifiNetwork extends RecyclerView.ViewHolder {
        TextView signalStrength;
        TextView networkName;
        TextView macAddress;
        TextView cap;
        TextView channelNumber;
        ProgressBar networkSignalStrengthProgressBar;
        ImageView networkStatusIcon;

        ViewHolderWifiNetwork(View v) {
            super(v);
            signalStrength = v.findViewById(R.id.itemNetworkSignalStrength);
            networkName = v.findViewById(R.id.itemNetworkName);
            macAddress = v.findViewById(R.id.itemNetworkMacAddress);
            cap = v.findViewById(R.id.itemNetworkCapabilities);
            channelNumber = v.findViewById(R.id.itemNetworkChannelNumber);
            networkSignalStrengthProgressBar = v.findViewById(R.id.itemNetworkSignalStrengthProgressBar);
            networkStatusIcon = v.findViewById(R.id.networkStatusIcon);
        }
    }
}
