package com.calranex.wifi_analyzer.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Insert;
import androidx.room.PrimaryKey;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Room entity for one room's Wi-Fi reading: the RSSI in dBm and the link rate in Mbps, taken at
 * timestamp. A timestamp of 0 means the room has not been tested yet.
 */
@Entity(tableName = "SignalTestResult")
public class SignalTestResult {

    /**
     * An id of 0 lets SQLite assign the next row id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    private String name;
    private int rssi;
    private int linkRate;
    private long timestamp;

    public SignalTestResult() {

    }

    /**
     * A room with no reading yet: rssi, link rate and timestamp stay 0.
     */
    @Ignore
    public SignalTestResult(String name) {
        this.name = name;
    }

    @Ignore
    public SignalTestResult(String name, int rssi, int linkRate, long timestamp) {
        this.name = name;
        this.rssi = rssi;
        this.linkRate = linkRate;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getLinkRate() {
        return linkRate;
    }

    public void setLinkRate(int linkRate) {
        this.linkRate = linkRate;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * insert, update, delete and get block the calling thread. getAllLive re-runs whenever the
     * SignalTestResult table changes.
     */
    @Dao
    public interface DaoSignalTestResult {
        @Insert
        void insert(SignalTestResult signalTestResult);

        /**
         * Writes every field of the row with the same id. An id with no row changes nothing.
         */
        @Update
        void update(SignalTestResult signalTestResult);

        @Delete
        void delete(SignalTestResult signalTestResult);

        /**
         * Returns null when no row has that id.
         */
        @Query("SELECT * FROM SignalTestResult WHERE id = :id LIMIT 1")
        SignalTestResult get(int id);

        @Query("SELECT * FROM SignalTestResult")
        LiveData<List<SignalTestResult>> getAllLive();
    }
}
