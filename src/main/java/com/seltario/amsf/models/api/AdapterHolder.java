/*
 * Plain public-field holder for one event's photo, date, header, detail, reason, record status,
 * subtype and approval flag.
 */
package com.seltario.amsf.models.api;

public class AdapterHolder {
    public String PhotoURL;
    public String EventDate;
    public String EventHeader;
    public String EventDetail;
    public String Reason;
    public String RecordStatus;
    public String TransactionSubType;
    public int NeedApproval;
}
