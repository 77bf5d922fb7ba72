/*
 * Holds one cabinet record as public fields. The no-argument constructor leaves every field at its
 * default, while the five-argument one builds a new record with a generated ID, the current time
 * in three forms, the device's UTC offset and fixed starting status values.
 */
package com.seltario.amsf.models.db;

import com.seltario.amsf.codes.Config;
import com.seltario.bloomreeflib.utils.CryptoHelper;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Cabinet {
    public String CabinetID;
    public String OwnerID;
    public String RecordStatus;
    public String CabinetType;
    public String Header;
    public String Body;
    public double Latitude;
    public double Longitude;
    public String EventDate;
    public long EventDateLong; // Epoch time in seconds
    public String SyncType;
    public long SyncKey;
    public String SyncDate;
    public String GMTOffset; // +HH:MM or -HH:MM
    public String OriginOwnerID;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;

    public Cabinet() {
    }

    public Cabinet(String CabinetType, String OwnerID, String Header, String Body, String CreatedBy) {
        // The ID is the owner ID, a dash and a running number, so cabinets from different owners
        // cannot collide even if their running numbers match.
        this.CabinetID = OwnerID + "-" + CryptoHelper.generateRunningNumber();
        this.CabinetType = CabinetType;
        this.OwnerID = OwnerID;
        this.Header = Header;
        this.Body = Body;
        this.Latitude = 0;
        this.Longitude = 0;
        this.EventDate = Config.sdfLong.format(Config.getNewDate());
        // getTimeInMillis is measured from the UTC epoch whatever the time zone, and dividing by
        // 1000 truncates it to whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        this.EventDateLong = GregorianCalendar.getInstance(TimeZone.getDefault()).getTimeInMillis() / 1000L;
        this.SyncType = "S";
        this.SyncKey = 0L;
        this.SyncDate = null;
        this.GMTOffset = getCurrentTimezoneOffset();
        this.RecordStatus = "N";
        this.CreatedBy = CreatedBy;
        this.CreatedAt = Config.sdfLong.format(Config.getNewDate());
        this.UpdatedBy = "N2S";
        this.UpdatedAt = null;
    }

    /**
     * Uses the default zone's offset at this instant, so daylight saving is included. For +05:30
     * the offset is 19800000 ms, which gives 5 hours and 330 % 60 = 30 minutes, so "+05:30".
     * Math.abs is needed because Java's / and % keep the sign: -12600000 ms gives -3 and -30,
     * which are printed as "03:30" with a "-" prefix.
     */
    private String getCurrentTimezoneOffset() {
        // Example: +07:00
        TimeZone tz = TimeZone.getDefault();

        long ct = GregorianCalendar.getInstance(tz).getTimeInMillis();

        int offsetInMillis = tz.getOffset(ct);

        String offset = String.format("%02d:%02d",
                Math.abs(offsetInMillis / 3600000),
                Math.abs((offsetInMillis / 60000) % 60));

        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
        return (offset);
    }
}
