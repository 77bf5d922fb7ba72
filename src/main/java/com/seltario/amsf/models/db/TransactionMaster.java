/*
 * A configuration row keyed by transaction type, subtype and item. It holds descriptions, day
 * limits and option fields such as NeedPhoto, NeedApproval and OnlyOneTime, stored as ints rather
 * than booleans. There is no logic, so the readers of these fields decide what each value means.
 */
package com.seltario.amsf.models.db;

public class TransactionMaster {
    public String TransactionType;
    public String TransactionSubType;
    public String TransactionItem;
    public String ShortDesc;
    public String Description;
    public int MaxDay;
    public int NeedPhoto;
    public int NeedReason;
    public int NeedEscalation;
    public String EscalationBeginAt;
    public int NotificationEvery;
    public int AutoCalculate;
    public int OnlyOneTime;
    public int NeedApproval;
    public int MaxBackDateDay;
    public String RecordStatus;
    public long SyncKey;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;
}
