/*
 * A plain province row with no parent key; regencies point to it by ProvinceID.
 */
package com.seltario.amsf.models.db;

public class SA_Provinces {
    public String ProvinceID;
    public String Description;
    public String RecordStatus;
    public long SyncKey;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;
}
