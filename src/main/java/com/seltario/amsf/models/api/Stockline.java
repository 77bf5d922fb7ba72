/*
 * Plain record of one stock transaction line: transaction type fields, event text, photo,
 * location, a JSON detail string and audit fields. The full constructor copies its arguments,
 * draws a fresh ID, and sets fixed starting values for the other fields. The no-argument
 * constructor leaves everything at Java defaults.
 */
package com.seltario.amsf.models.api;

import com.seltario.amsf.codes.Config;
import com.seltario.bloomreeflib.utils.CryptoHelper;

public class Stockline {
    public String StocklineID;

    public String TransactionType;
    public String TransactionSubType;
    public String TransactionItem;
    public int NeedApproval;
    public String Reason;

    public String EventHeader;
    public String EventDetail;

    //Photo that one to one related with Stockline
    public String PhotoURL;

    public String EventDate;

    public double Latitude;
    public double Longitude;
    public String LocationDescr;

    public String RecordStatus;

    public String JSONSalesDetail;

    public long SyncKey;

    public String CreatedBy;
    public String CreatedAt;

    public String UpdatedBy;
    public String UpdatedAt;

    public Stockline() {

    }

    public Stockline(
            String TransactionType
            , String TransactionSubType
            , String TransactionItem
            , int NeedApproval
            , String EventHeader
            , String EventDetail
            , String EventDate
            , double Latitude
            , double Longitude
            , String LocationDescr
            , String PhotoURL
            , String JSONSalesDetail) {
        // A new ID comes from CryptoHelper.generateRunningNumber(). The empty constructor leaves
        // it null.
        this.StocklineID = CryptoHelper.generateRunningNumber();

        this.TransactionType = TransactionType;
        this.TransactionSubType = TransactionSubType;
        this.TransactionItem = TransactionItem;
        this.NeedApproval = NeedApproval;
        // Reason is not a parameter and starts as "".
        this.Reason = "";

        this.EventHeader = EventHeader;
        this.EventDetail = EventDetail;
        this.PhotoURL = PhotoURL;
        // A null EventDate becomes the current time in sdfLong format. Any non-null value, even
        // "", is kept.
        this.EventDate = EventDate == null ? Config.sdfLong.format(Config.getNewDate()) : EventDate;

        this.Latitude = Latitude;
        this.Longitude = Longitude;
        this.LocationDescr = LocationDescr;

        // RecordStatus "N", SyncKey 0 and CreatedBy "ARM" are fixed for each new line. The update
        // fields stay null.
        this.RecordStatus = "N";
        this.JSONSalesDetail = JSONSalesDetail;

        this.SyncKey = 0;

        this.CreatedBy = "ARM";
        this.CreatedAt = Config.sdfLong.format(Config.getNewDate());

        this.UpdatedBy = null;
        this.UpdatedAt = null;
    }
}
