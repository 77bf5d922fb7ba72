/*
 * Links an employee code to a store ID over a period. FromDate and ToDate are java.util.Date
 * objects, while the audit times are strings.
 */
package com.seltario.amsf.models.db;

import java.util.Date;

public class EmployeeInStore {
    public String EmployeeCode;
    public int StoreID;
    public Date FromDate;
    public Date ToDate;
    public String RecordStatus;
    public long SyncKey;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;
}
