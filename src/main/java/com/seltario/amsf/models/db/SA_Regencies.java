/*
 * A plain regency row, linked up to its province by ProvinceID and pointed to by districts through
 * RegencyID.
 */
package com.seltario.amsf.models.db;

public class SA_Regencies {
    public String RegencyID;
    public String ProvinceID;
    public String Description;
    public String RecordStatus;
    public long SyncKey;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;
}
