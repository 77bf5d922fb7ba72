/*
 * Plain record of one sales transaction line: transaction type fields, customer name and contact
 * details, province, regency and district IDs with descriptions, event text, photo, location, a
 * JSON sales detail string and audit fields. The no-argument constructor leaves all fields at Java
 * defaults. The full constructor copies the given values, draws a fresh ID, and sets fixed
 * starting values for status, sync key, reason and audit fields.
 */
package com.seltario.amsf.models.api;

import com.seltario.amsf.codes.Config;
import com.seltario.bloomreeflib.utils.CryptoHelper;

public class Salesline {
    public String SaleslineID;

    public String TransactionType;
    public String TransactionSubType;
    public String TransactionItem;
    public int NeedApproval;
    public String Reason;

    public String CustomerName;
    public String ProvinceID;
    public String ProvinceDescription;
    public String RegencyID;
    public String RegencyDescription;
    public String DistrictID;
    public String DistrictDescription;
    public String CustomerAddress;
    public String PhoneNumber;
    public String EmailAddress;

    public String EventHeader;
    public String EventDetail;

    //Photo that one to one related with Salesline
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

    public Salesline() {

    }

    public Salesline(
            String TransactionType
            , String TransactionSubType
            , String TransactionItem
            , int NeedApproval
            , String CustomerName
            , String ProvinceID
            , String ProvinceDescription
            , String RegencyID
            , String RegencyDescription
            , String DistrictID
            , String DistrictDescription
            , String CustomerAddress
            , String PhoneNumber
            , String EmailAddress
            , String EventHeader
            , String EventDetail
            , String EventDate
            , double Latitude
            , double Longitude
            , String LocationDescr
            , String PhotoURL
            , String JSONSalesDetail) {
        // A fresh ID is drawn from CryptoHelper.generateRunningNumber() on every full
        // construction. The empty constructor leaves it null.
        this.SaleslineID = CryptoHelper.generateRunningNumber();

        this.TransactionType = TransactionType;
        this.TransactionSubType = TransactionSubType;
        this.TransactionItem = TransactionItem;
        this.NeedApproval = NeedApproval;
        // Reason is not a parameter and always starts as an empty string.
        this.Reason = "";

        this.CustomerName = CustomerName;
        this.ProvinceID = ProvinceID;
        this.ProvinceDescription = ProvinceDescription;
        this.RegencyID = RegencyID;
        this.RegencyDescription = RegencyDescription;
        this.DistrictID = DistrictID;
        this.DistrictDescription = DistrictDescription;
        this.CustomerAddress = CustomerAddress;
        this.PhoneNumber = PhoneNumber;
        this.EmailAddress = EmailAddress;

        this.EventHeader = EventHeader;
        this.EventDetail = EventDetail;
        this.PhotoURL = PhotoURL;
        // Only a null EventDate is replaced, by the current time in sdfLong format. An empty
        // string is kept as is.
        this.EventDate = EventDate == null ? Config.sdfLong.format(Config.getNewDate()) : EventDate;

        this.Latitude = Latitude;
        this.Longitude = Longitude;
        this.LocationDescr = LocationDescr;

        // RecordStatus "N" and SyncKey 0 below are fixed starting values for every new line.
        this.RecordStatus = "N";
        // JSONSalesDetail is stored as the raw string passed in. Nothing here parses or checks it.
        this.JSONSalesDetail = JSONSalesDetail;

        this.SyncKey = 0;

        // CreatedBy is the literal "ARM" and CreatedAt is the current sdfLong time. UpdatedBy and
        // UpdatedAt stay null.
        this.CreatedBy = "ARM";
        this.CreatedAt = Config.sdfLong.format(Config.getNewDate());

        this.UpdatedBy = null;
        this.UpdatedAt = null;
    }
}
