/*
 * A join row linking a store to a unit. Both IDs are long here, although Store.ID is an int.
 */
package com.seltario.amsf.models.db;

public class StoreInUnit {
    public long StoreID;
    public long UnitID;
    public String RecordStatus;
    public long SyncKey;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;
}
