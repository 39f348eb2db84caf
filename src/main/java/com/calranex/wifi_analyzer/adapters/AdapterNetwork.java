/*
 * Shows Wi-Fi scan results as RecyclerView rows, and keeps the full scan aside so that a band
 * filter and a sort order can be applied again to a working list at any time. setData replaces
 * both lists and then runs filter followed by sort with the last chosen band and sort id, so each
 * new scan appears under the current settings. Binding reads only from the working list. Neither
 * filter nor sort notifies the RecyclerView, so the caller must do that. The hosting fragment must
 * implement InterfaceWifiNetwork, which receives a scan result when its name is tapped below
 * Android Q.
 */
package com.calranex.wifi_analyzer.adapters;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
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

public class AdapterNetwork extends RecyclerView.Adapter<AdapterNetwork.ViewHolderWifiNetwork> {
    /**
     * Rows are bound from this working list, which holds the filtered and then sorted subset of
     * scanResultListCopy.
     */
    List<ScanResult> scanResultList= new ArrayList<>();
    /**
     * Holds the full, unfiltered scan in the order given to setData. Filter always rebuilds from
     * here, so switching back to a wider band brings hidden rows back without a new scan.
     */
    List<ScanResult> scanResultListCopy = new ArrayList<>();
    /**
     * The last sort menu id, which starts as strongest signal first; setData applies it again to
     * each new scan.
     */
    int sortById=R.id.signalStrengthDESC;
    /**
     * The last band chosen. It starts with both bands, so nothing is hidden until filter is
     * called.
     */
    ViewHelper.WIFI_BAND wifiBand = ViewHelper.WIFI_BAND.GHZ_BOTH;
    Context context;
    InterfaceWifiNetwork mInterface;

    public AdapterNetwork(Fragment fragment, List<ScanResult> scanResultList){
        context=fragment.getContext();
        // setData runs before mInterface is assigned, which works because it only touches the
        // lists, the band and the sort id.
        setData(scanResultList);
        try{
            // The cast happens here, so a fragment that lacks the interface fails at construction
            // with its class name in the message, not later on a tap.
            mInterface=(AdapterNetwork.InterfaceWifiNetwork)fragment;
        }catch (ClassCastException e){
            throw new ClassCastException(fragment.getClass().getSimpleName()+" did not implement " + InterfaceWifiNetwork.class.getSimpleName());
        }
    }

    @NonNull
    @Override
    public ViewHolderWifiNetwork onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolderWifiNetwork(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wifi_network, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderWifiNetwork holder, int position) {
        ScanResult scanResult = scanResultList.get(position);

        holder.networkName.setText(String.format(Locale.getDefault(), "%s", scanResult.SSID));
        // the network name is only linkified and clickable below Android Q
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ViewHelper.linkifyText(context, holder.networkName);
            holder.networkName.setOnClickListener(view ->{
                mInterface.handleScanResultSelected(scanResult);
            });
        }
        holder.signalStrength.setText(String.format(Locale.getDefault(),"%s dBm", scanResult.level));
        // Maps dBm onto the bar by its distance from 0: a level of -60 gives 40, -30 gives 70 and
        // -100 gives 0.
        holder.networkSignalStrengthProgressBar.setProgress(100 - Math.abs(scanResult.level));
        // The BSSID is shown uppercased, so aa:bb:cc:dd:ee:ff appears as AA:BB:CC:DD:EE:FF.
        holder.macAddress.setText(String.format(Locale.getDefault(),"Mac ID: %s", scanResult.BSSID.toUpperCase()));
        holder.cap.setText(scanResult.capabilities);
        // Shows the channel from ViewHelper beside the raw frequency; a result at 2437 prints as
        // "Ch: <channel> (2437 MHz)".
        holder.channelNumber.setText(String.format(Locale.getDefault(),"Ch: %s (%d MHz)", ViewHelper.getFrequencyChannelNumber(scanResult.frequency), scanResult.frequency));
        ViewHelper.setNetworkClarity(context,holder.networkStatusIcon,scanResult.level);

    }

    @Override
    public int getItemCount() {
        return scanResultList.size();
    }

    /**
     * Copies the entries into both lists instead of keeping the caller's list, so later changes to
     * that list don't reach the adapter. Filter must run before sort, because filter rebuilds the
     * working list in scan order and would undo a sort done first. The caller still has to notify
     * the adapter.
     */
    public void setData(List<ScanResult> scanResultList){
        this.scanResultList.clear();
        this.scanResultListCopy.clear();

        this.scanResultList.addAll(scanResultList);
        this.scanResultListCopy.addAll(scanResultList);

        filter(wifiBand);
        sort(sortById);

    }

    /**
     * 2484 MHz, channel 14, splits the bands. Frequencies up to and including it count as 2.4 GHz
     * (2437 stays), and anything above counts as 5 GHz (5180). The result is in scan order, so any earlier sort
     * is lost until sort runs again. Nothing is notified here.
     */
    public void filter(ViewHelper.WIFI_BAND wifiBand){
        this.wifiBand= wifiBand;
        List<ScanResult> filteredScanResultList = new ArrayList<>();

        // With both bands, every result is copied unchanged and no frequency test runs.
        if (wifiBand==ViewHelper.WIFI_BAND.GHZ_BOTH){
            filteredScanResultList.addAll(scanResultListCopy);
        }else{
            for(ScanResult scanResult:scanResultListCopy){
                if(wifiBand==ViewHelper.WIFI_BAND.GHZ_5 && scanResult.frequency>ViewHelper.MAX_2_4_GHZ_FREQUENCY_IN_MHZ){
                    filteredScanResultList.add(scanResult);
                }else if(wifiBand==ViewHelper.WIFI_BAND.GHZ_2_4 && scanResult.frequency<=ViewHelper.MAX_2_4_GHZ_FREQUENCY_IN_MHZ){
                    filteredScanResultList.add(scanResult);
                }
            }
        }
        // The working list is refilled in place, so the list object the adapter reads from stays
        // the same.
        scanResultList.clear();
        scanResultList.addAll(filteredScanResultList);
    }

    /**
     * Sorts the working list in place by menu id. An id that matches none of the six cases is
     * still stored, but it leaves the order as it was. Collections.sort is stable, so equal levels
     * or frequencies keep their current relative order.
     */
    public void sort(int id){
        this.sortById = id;
        if(id == R.id.signalStrengthASC){
            Collections.sort(scanResultList, (obj1, obj2) -> Integer.compare(obj1.level, obj2.level));
        }else if(id == R.id.signalStrengthDESC){
            Collections.sort(scanResultList, (obj1, obj2) -> Integer.compare(obj2.level, obj1.level));
        }else if(id == R.id.channelNumberASC){
            Collections.sort(scanResultList, (obj1, obj2) -> Integer.compare(obj1.frequency, obj2.frequency));
        }else if(id == R.id.channelNumberDESC){
            Collections.sort(scanResultList, (obj1, obj2) -> Integer.compare(obj2.frequency, obj1.frequency));
        }else if(id == R.id.networkNameASC){
            // Name order uses String.compareTo, so it is case-sensitive: "Zeta" sorts before
            // "alpha", and an empty SSID sorts first.
            Collections.sort(scanResultList, (obj1, obj2) -> obj1.SSID.compareTo(obj2.SSID));
        }else if(id == R.id.networkNameDESC){
            Collections.sort(scanResultList, (obj1, obj2) -> obj2.SSID.compareTo(obj1.SSID));
        }

    }

    /**
     * Returns the last id passed to sort, which setData applies again.
     */
    public int getSortById(){
        return sortById;
    }

    /**
     * Returns the last band passed to filter, which setData applies again.
     */
    public ViewHelper.WIFI_BAND getWifiBand() {
        return wifiBand;
    }

    //region Helpers

    // View Holder
    static class ViewHolderWifiNetwork extends RecyclerView.ViewHolder{
        TextView signalStrength, networkName, macAddress, cap, channelNumber;
        ProgressBar networkSignalStrengthProgressBar;
        ImageView networkStatusIcon;
        /**
         * Each view is looked up once, when the row is inflated, and reused every time the holder
         * is rebound.
         */
        ViewHolderWifiNetwork(View itemView){
            super(itemView);
            signalStrength= itemView.findViewById(R.id.itemNetworkSignalStrength);
            networkName =itemView.findViewById(R.id.itemNetworkName);
            macAddress= itemView.findViewById(R.id.itemNetworkMacAddress);
            cap =itemView.findViewById(R.id.itemNetworkCapabilities);
            channelNumber=itemView.findViewById(R.id.itemNetworkChannelNumber);
            networkSignalStrengthProgressBar=itemView.findViewById((R.id.itemNetworkSignalStrengthProgressBar));
            networkStatusIcon=itemView.findViewById(R.id.networkStatusIcon);
        }
    }

    // Interface
    public interface InterfaceWifiNetwork{
        /**
         * Receives the bound scan result when its name is tapped; the listener is only wired up
         * below Android Q.
         */
        void handleScanResultSelected(ScanResult scanResult);
    }

    //endregion
}
