/*
 * Holds one setting as a ParamKey/ParamValue pair of strings, with status, sync key and audit
 * fields.
 */
package com.seltario.amsf.models.db;

public class Parameter {
    public String ParamKey;
    public String ParamValue;
    public String RecordStatus;
    public long SyncKey;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;
}
