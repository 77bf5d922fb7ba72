/*
 * Plain record of one POSM branding transaction line: item, store, unit, supervisor, manager,
 * price, event text, photo, location and audit fields. The no-argument constructor leaves every
 * field at its Java default. The full constructor builds a new line: it draws a fresh ID, copies
 * the caller's values, and fills the fields it does not take with fixed starting values.
 */
package com.seltario.amsf.models.api;

import com.seltario.amsf.codes.Config;
import com.seltario.bloomreeflib.utils.CryptoHelper;

public class POSMBrandingline {
    /**
     * Set by the full constructor from CryptoHelper.generateRunningNumber(). The no-argument
     * constructor leaves it null.
     */
    public String POSMBrandinglineID;

    public String TransactionType;
    public String TransactionSubType;
    public String TransactionItem;
    public int NeedApproval;
    public String ItemCode;
    public int ItemType;
    public int ItemCount;
    public String ItemDescription;
    public String ItemNotes;
    public int StoreID;
    public String StoreName;
    public int UnitID;
    public String UnitDescription;
    public String SPVID;
    public String SPVName;
    public String ASMID;
    public String ASMName;
    public String RSMID;
    public String RSMName;
    public Double TotalPrice;
    public String EventHeader;
    public String EventDetail;

    //Photo that one to one related with POSMBrandingline
    public String PhotoURL;

    public String Reason;
    public String EventDate;

    public double Latitude;
    public double Longitude;
    public String LocationDescr;

    public String RecordStatus;

    public long SyncKey;

    public String CreatedBy;
    public String CreatedAt;

    public String UpdatedBy;
    public String UpdatedAt;

    public POSMBrandingline() {

    }

    public POSMBrandingline(
            String TransactionType
            , String TransactionSubType
            , String TransactionItem
            , int NeedApproval
            , String ItemCode
            , int ItemType
            , int ItemCount
            , String ItemDescription
            , String ItemNotes
            , int StoreID
            , String StoreName
            , int UnitID
            , String UnitDescription
            , String SPVID
            , String SPVName
            , String EventHeader
            , String EventDetail
            , String EventDate
            , double Latitude
            , double Longitude
            , String LocationDescr
            , String PhotoURL) {
        this.POSMBrandinglineID = CryptoHelper.generateRunningNumber();

        this.TransactionType = TransactionType;
        this.TransactionSubType = TransactionSubType;
        this.TransactionItem = TransactionItem;
        this.NeedApproval = NeedApproval;
        this.ItemCode = ItemCode;
        this.ItemType = ItemType;
        this.ItemCount = ItemCount;
        this.ItemDescription = ItemDescription;
        this.ItemNotes = ItemNotes;
        this.StoreID = StoreID;
        this.StoreName = StoreName;
        this.UnitID = UnitID;
        this.UnitDescription = UnitDescription;
        this.SPVID = SPVID;
        this.SPVName = SPVName;

        // The ASM and RSM fields are not constructor parameters, so they start as empty strings
        // rather than null.
        this.ASMID = "";
        this.ASMName = "";
        this.RSMID = "";
        this.RSMName = "";

        // TotalPrice is a boxed Double. Without this assignment it would stay null instead of 0.0.
        this.TotalPrice = 0.0;

        this.EventHeader = EventHeader;
        this.EventDetail = EventDetail;
        this.PhotoURL = PhotoURL;
        this.Reason = "";
        // Only null triggers the fallback, the current time formatted with sdfLong. An empty
        // string is stored as given.
        this.EventDate = EventDate == null ? Config.sdfLong.format(Config.getNewDate()) : EventDate;
        this.Latitude = Latitude;
        this.Longitude = Longitude;
        this.LocationDescr = LocationDescr;
        // RecordStatus "N" and SyncKey 0 are fixed starting values, not parameters. Reason above
        // is likewise always "".
        this.RecordStatus = "N";
        this.SyncKey = 0;

        // CreatedBy is the literal "ARM" and CreatedAt is the current time in sdfLong format. The
        // update fields stay null until something else sets them.
        this.CreatedBy = "ARM";
        this.CreatedAt = Config.sdfLong.format(Config.getNewDate());

        this.UpdatedBy = null;
        this.UpdatedAt = null;
    }
}
