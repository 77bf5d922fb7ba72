/*
 * A plain holder with the same columns as Cabinet plus a MessageCount. It does not extend Cabinet,
 * so a column added to one class is not carried into the other.
 */
package com.seltario.amsf.models.db;

public class CabinetExt {
    public String CabinetID;
    public String OwnerID;
    public String RecordStatus;
    public String CabinetType;
    public String Header;
    public String Body;
    public double Latitude;
    public double Longitude;
    public String EventDate;
    public long EventDateLong;
    public String SyncType;
    public long SyncKey;
    public String SyncDate;
    public String GMTOffset;
    public String OriginOwnerID;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;
    public int MessageCount;
}
