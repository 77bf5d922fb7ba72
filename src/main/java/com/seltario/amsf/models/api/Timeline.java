/*
 * Plain record of one timeline event: transaction type fields, approval and escalation settings,
 * an event type with a from–to date range and day count, reason, event text, photo, location and
 * audit fields. The full constructor copies most arguments as given. It rewrites the two range
 * dates through sdfDate and sets fixed starting values for the ID, status, sync key and audit
 * fields.
 */
package com.seltario.amsf.models.api;

import com.seltario.amsf.codes.Config;
import com.seltario.bloomreeflib.utils.CryptoHelper;
import com.seltario.bloomreeflib.utils.LOG;

public class Timeline {
    public String TimelineID;

    public String TransactionType;
    public String TransactionSubType;
    public String TransactionItem;
    public int NeedApproval;
    public int NeedEscalation;
    public String EscalationBeginAt;
    public int NotificationEvery;
    public String EventType;
    public String FromDate;
    public String ToDate;
    public int NumOfDay;
    public String Reason;

    public String EventHeader;
    public String EventDetail;

    //Photo that one to one with Timeline
    public String PhotoURL;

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

    public Timeline() {

    }

    public Timeline(
            String TransactionType
            , String TransactionSubType
            , String TransactionItem
            , int NeedApproval
            , int NeedEscalation
            , String EscalationBeginAt
            , int NotificationEvery
            , String EventType
            , String FromDate
            , String ToDate
            , int NumOfDay
            , String Reason
            , String EventHeader
            , String EventDetail
            , String EventDate
            , double Latitude
            , double Longitude
            , String LocationDescr
            , String PhotoURL) {
        // Each full construction draws a fresh ID from CryptoHelper.generateRunningNumber(). The
        // empty constructor leaves it null.
        this.TimelineID = CryptoHelper.generateRunningNumber();

        this.TransactionType = TransactionType;
        this.TransactionSubType = TransactionSubType;
        this.TransactionItem = TransactionItem;
        this.NeedApproval = NeedApproval;

        // The escalation settings are copied unchanged. Nothing here relates EscalationBeginAt or
        // NotificationEvery to the other fields.
        this.NeedEscalation = NeedEscalation;
        this.EscalationBeginAt = EscalationBeginAt;
        this.NotificationEvery = NotificationEvery;

        this.EventType = EventType;
        // Reformats both dates through sdfDate. A value that fails to parse is logged and its
        // field stays null. Each date is tried on its own, so a bad one leaves the other set.
        try {
            // The parsed date is written back with the same formatter, so the stored string is
            // sdfDate's rendering rather than the raw argument.
            this.FromDate = Config.sdfDate.format(Config.sdfDate.parse(FromDate));
        } catch (Exception ex) {
            LOG.saveLOG(ex);
        }
        try {
            this.ToDate = Config.sdfDate.format(Config.sdfDate.parse(ToDate));
        } catch (Exception ex) {
            LOG.saveLOG(ex);
        }
        // NumOfDay is taken as given. Nothing here checks it against FromDate and ToDate.
        this.NumOfDay = NumOfDay;
        // Unlike the other line records, Timeline takes Reason as a parameter instead of forcing
        // "".
        this.Reason = Reason;

        this.EventHeader = EventHeader;
        this.EventDetail = EventDetail;
        this.PhotoURL = PhotoURL;
        // Only null falls back to the current time in sdfLong format. An empty string is kept.
        this.EventDate = EventDate == null ? Config.sdfLong.format(Config.getNewDate()) : EventDate;

        this.Latitude = Latitude;
        this.Longitude = Longitude;
        this.LocationDescr = LocationDescr;

        // RecordStatus "N", SyncKey 0 and CreatedBy "ARM" are fixed for new records. CreatedAt is
        // the current sdfLong time, and the update fields start null.
        this.RecordStatus = "N";

        this.SyncKey = 0;

        this.CreatedBy = "ARM";
        this.CreatedAt = Config.sdfLong.format(Config.getNewDate());

        this.UpdatedBy = null;
        this.UpdatedAt = null;
    }
}
