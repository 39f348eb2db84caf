/*
 * Defines the Room entity for one logged event, stored in table ActivityLog as a timestamp, an
 * integer event code and an optional comment, plus the DAO that writes, deletes and reads those
 * rows. Events come in as EVENT values but are stored as fixed integer codes through
 * getEventValue. getEventString turns a stored code back into display text, so the two switches
 * must stay in step. The codes are explicit rather than enum ordinals, so reordering EVENT does
 * not change the meaning of rows already stored.
 */
package com.calranex.wifi_analyzer.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Insert;
import androidx.room.PrimaryKey;
import androidx.room.Query;

import java.util.List;

@Entity(tableName = "ActivityLog")
public class ActivityLog{
    public enum EVENT{
        REASSOCIATION_ATTEMPTED,
        REASSOCIATION_FAILED,
        REASSOCIATION_SUCCEEDED,
        WIFI_STATE_CHANGED,
        NO_WIFI_NETWORK_ACCESS_DETECTED,
        CONNECTIVITY_CHANGED,
        CONNECTIVITY_CHANGED_LINK_PROPERTIES,
        CONNECTIVITY_CHANGED_CAPABILITIES,
        CONNECTIVITY_CHANGED_BLOCKED,
        CONNECTIVITY_CHANGED_NETWORK_AVAILABLE,
        SERVICE_STARTED,
        SERVICE_STARTED_ON_SYSTEM_STARTUP,
        SERVICE_STARTED_ON_APPLICATION_UPDATE,
        SERVICE_STOPPED,
        SERVICE_STOPPED_UNEXPECTEDLY,
        /**
         * UNKNOWN has no case in getEventValue, so it is stored as -1, which getEventString shows
         * as "Unknown".
         */
        UNKNOWN
    }

    /**
     * Left at 0 on new entries so the database assigns the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;

    /**
     * getLastEntry returns the row with the largest value here.
     */
    private long timestamp;
    /**
     * Holds a code from getEventValue, not an EVENT.
     */
    private int event_type;
    private String comment;

    /**
     * Room uses this no-argument constructor and the setters to rebuild rows read from the table.
     */
    public ActivityLog(){

    }

    @Ignore
    public ActivityLog(long timestamp, @NonNull ActivityLog.EVENT event, @Nullable String comment) {
        this.timestamp = timestamp;
        this.comment = comment;
        this.event_type = getEventValue(event);
    }

    /**
     * The codes do not follow declaration order: REASSOCIATION_ATTEMPTED is 3 while
     * REASSOCIATION_FAILED is 2. Each number from 1 to 15 is used once. Any event without a case,
     * which here is only UNKNOWN, yields -1. The method reads no instance state.
     */
    public int getEventValue(@NonNull ActivityLog.EVENT event){
        switch (event) {
            case REASSOCIATION_ATTEMPTED:
                return 3;
            case REASSOCIATION_FAILED:
                return 2;
            case REASSOCIATION_SUCCEEDED:
                return 4;
            case WIFI_STATE_CHANGED:
                return 1;
            case NO_WIFI_NETWORK_ACCESS_DETECTED:
                return 5;
            case CONNECTIVITY_CHANGED:
                return 10;
            case CONNECTIVITY_CHANGED_LINK_PROPERTIES:
                return 12;
            case CONNECTIVITY_CHANGED_CAPABILITIES:
                return 13;
            case CONNECTIVITY_CHANGED_BLOCKED:
                return 14;
            case CONNECTIVITY_CHANGED_NETWORK_AVAILABLE:
                return 15;
            case SERVICE_STARTED:
                return 6;
            case SERVICE_STOPPED:
                return 7;
            case SERVICE_STOPPED_UNEXPECTEDLY:
                return 11;
            case SERVICE_STARTED_ON_SYSTEM_STARTUP:
                return 8;
            case SERVICE_STARTED_ON_APPLICATION_UPDATE:
                return 9;
            default:
                return -1;
        }
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getEvent_type() {
        return event_type;
    }

    public void setEvent_type(int event_type) {
        this.event_type = event_type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Dao
    public interface DaoActivityLog {
        /**
         * An id of 0 gets a fresh id, while an insert whose id clashes with an existing row
         * aborts.
         */
        @Insert
        void insert(ActivityLog activityLog);

        /**
         * Deletes by id alone; the other fields of the passed entries are ignored.
         */
        @Delete
        void delete(List<ActivityLog> logs);

        @Query("SELECT * FROM ActivityLog WHERE id = :id LIMIT 1")
        ActivityLog get(int id);

        /**
         * Both LiveData queries rerun whenever the ActivityLog table changes.
         */
        @Query("SELECT COUNT(*) FROM ActivityLog")
        LiveData<Integer> getCountLive();

        /**
         * Returns null when the table is empty.
         */
        @Query("SELECT * FROM ActivityLog ORDER BY timestamp DESC LIMIT 1")
        ActivityLog getLastEntry();

        /**
         * There is no ORDER BY, so rows come back in whatever order SQLite returns them.
         */
        @Query("SELECT * FROM ActivityLog")
        LiveData<List<ActivityLog>> getAllLive();
    }

    /**
     * The inverse of getEventValue, used for display; any code outside 1 to 15, including -1,
     * gives "Unknown".
     */
    public static String getEventString(int event_type) {
        switch (event_type) {
            case 2:
                return "Reassociation Failed";
            case 3:
                return "Reassociation Attempted";
            case 4:
                return "Reassociation Succeeded";
            case 1:
                return "Wi-Fi State Changed";
            case 5:
                return "No WiFi Network Access Detected";
            case 10:
                return "Connectivity Changed";
            case 12:
                return "Link Properties Changed";
            case 13:
                return "Network Capabilities Changed";
            case 14:
                return "Connection Blocked Status";
            case 15:
                return "Network Available";
            case 6:
                return "Event Logging Service Started";
            case 7:
                return "Event Logging Service Stopped";
            case 11:
                return "Event Logging Service Stopped Unexpectedly";
            case 8:
                return "Service Starting On Startup Trigger";
            case 9:
                return "Service Starting On Application Update";
            default:
                return "Unknown";
        }
    }
}
