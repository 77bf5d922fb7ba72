/*
 * A plain district row that points up to its regency through RegencyID. It has no logic.
 */
package com.seltario.amsf.models.db;

public class SA_Districts {
    public String DistrictID;
    public String RegencyID;
    public String Description;
    public String RecordStatus;
    public long SyncKey;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;
}
