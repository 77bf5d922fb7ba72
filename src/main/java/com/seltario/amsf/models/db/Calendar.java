/*
 * A plain holder for a calendar entry: a date string, a description, the affected areas and an int
 * DeleteFlag, plus status, sync key and audit fields.
 */
package com.seltario.amsf.models.db;

public class Calendar {
    public int ID;
    public String TransactionDate;
    public String Description;
    public String AffectedAreas;
    public int DeleteFlag;
    public String RecordStatus;
    public long SyncKey;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;
}
