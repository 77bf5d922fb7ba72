package com.seltario.amsf.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.seltario.amsf.R;
import com.seltario.amsf.activities.ApprovalActivity;
import com.seltario.amsf.activities.BasicActivity;
import com.seltario.amsf.adapter.TimelineListAdapter;
import com.seltario.amsf.codes.SyncEngine;
import com.seltario.amsf.models.TimelineDataPump;
import com.seltario.amsf.models.api.POSMBrandingline;
import com.seltario.amsf.models.api.Salesline;
import com.seltario.amsf.models.api.Stockline;
import com.seltario.amsf.models.api.Timeline;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.bloomreeflib.core.BaseFragment;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.CustomHelper;
import com.seltario.bloomreeflib.utils.LOG;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Shows one sender's entries grouped under headers. Tapping an entry marks it read in the database
 * and opens ApprovalActivity.
 */
public class TimelineFragment extends BaseFragment {

    public static String TITLE = "";
    public static String SYNC_TYPE = "";
    public static String CABINET_TYPE = "";
    public static String ORIGIN_OWNER_ID = "";

    ExpandableListView elvMain;
    ExpandableListAdapter timelineAdapter;
    List<String> headers;
    LinkedHashMap<String, List<Cabinet>> details;

    private String syncType;
    private String cabinetType;
    private String originOwnerID;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The static parameters are copied into fields and then cleared, so each value is consumed
        // once. A later instance without fresh values gets empty strings.
        this.syncType = SYNC_TYPE;
        SYNC_TYPE = "";

        this.cabinetType = CABINET_TYPE;
        CABINET_TYPE = "";

        this.originOwnerID = ORIGIN_OWNER_ID;
        ORIGIN_OWNER_ID = "";

        ((BasicActivity) getActivity()).setActionBarTitle(TITLE.toUpperCase());

        elvMain = (ExpandableListView) view.findViewById(R.id.elvMain);
        elvMain.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
            }
        });
        elvMain.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
            }
        });
        elvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                try {
                    Cabinet resultObj = details.get(headers.get(groupPosition)).get(childPosition);

                    //SETUP UPDATE
                    String body = "";
                    String cabinetID = resultObj.CabinetID;
                    String originOwnerID = resultObj.OriginOwnerID;
                    String ownerID = resultObj.OwnerID;

                    // The new status goes into the Body JSON as well as the RecordStatus column,
                    // so both agree after the update.
                    if (resultObj.CabinetType.equals("SALES")) {
                        Salesline lineObj = new CustomHelper().json().fromJson(resultObj.Body, Salesline.class);
                        lineObj.RecordStatus = "R";

                        body = core().helper().json().toJson(lineObj);
                    } else if (resultObj.CabinetType.equals("STOCK")) {
                        Stockline lineObj = new CustomHelper().json().fromJson(resultObj.Body, Stockline.class);
                        lineObj.RecordStatus = "R";

                        body = core().helper().json().toJson(lineObj);
                    } else if (resultObj.CabinetType.equals("PSMBRD") || resultObj.CabinetType.equals("PDGPBD")) {
                        POSMBrandingline lineObj = new CustomHelper().json().fromJson(resultObj.Body, POSMBrandingline.class);
                        lineObj.RecordStatus = "R";

                        body = core().helper().json().toJson(lineObj);
                    } else {
                        Timeline lineObj = new CustomHelper().json().fromJson(resultObj.Body, Timeline.class);

                        //REQUEST ?
                        if (cabinetType.contains("PDGITM") || cabinetType.contains("INBOXS")) {
                            lineObj.RecordStatus = "R";

                            body = core().helper().json().toJson(lineObj);
                        } else if (cabinetType.contains("REQUES")) {
                            // For requests, P becomes Q, B becomes C and E becomes F, as in the
                            // column. Any other status stays as it is in the Body.
                            lineObj.RecordStatus = lineObj.RecordStatus.equals("P") ? "Q" : lineObj.RecordStatus.equals("B") ? "C" : lineObj.RecordStatus.equals("E") ? "F" : lineObj.RecordStatus;

                            body = core().helper().json().toJson(lineObj);
                        }
                        //END REQUEST
                    }

                    //UPDATE DB
                    if (cabinetType.contains("PDGITM") || cabinetType.contains("INBOXS") || cabinetType.contains("SALES") ||
                            cabinetType.contains("STOCK") || cabinetType.contains("PSMBRD") || cabinetType.contains("PDGPBD")) {
                        // Only rows still N or E are changed, so tapping an entry that is already
                        // read leaves it as is. The OriginOwnerID filter is added only when that
                        // value is non-empty.
                        String sql = "update Cabinet set RecordStatus = 'R', UpdatedBy = 'N2S', Body = '" + body.replace("'", "''") + "' " +
                                "where CabinetID = '" + escapeLiteral(cabinetID) + "' and RecordStatus in ('N', 'E') and SyncType = 'R' and CabinetType = '" + escapeLiteral(resultObj.CabinetType) + "' and OwnerID = '" + escapeLiteral(ownerID) + "' ";

                        if (originOwnerID != null && !originOwnerID.equals(""))
                            sql += "and OriginOwnerID = '" + escapeLiteral(originOwnerID) + "'";

                        core().db().executeSQLNoReturn(sql);
                    } else if (cabinetType.contains("REQUES")) {
                        // The CASE has no else, but the WHERE clause limits the update to P, B and
                        // E, so every matched row gets Q, C or F.
                        String sql = "update Cabinet set RecordStatus = case when RecordStatus = 'P' then 'Q' when RecordStatus = 'B' then 'C' when RecordStatus = 'E' then 'F' end, UpdatedBy = 'N2S', Body = '" + body.replace("'", "''") + "' " +
                                "where CabinetID = '" + escapeLiteral(cabinetID) + "' and RecordStatus in ('P', 'B', 'E') and SyncType = 'R' and CabinetType = '" + escapeLiteral(resultObj.CabinetType) + "' and OwnerID = '" + escapeLiteral(ownerID) + "' ";

                        if (originOwnerID != null && !originOwnerID.equals(""))
                            sql += "and OriginOwnerID = '" + escapeLiteral(originOwnerID) + "'";

                        core().db().executeSQLNoReturn(sql);
                    }
                    //END UPDATE DB

                    //DETAIL
                    ApprovalActivity.CABINET = resultObj;

                    core().helper().startActivity(getContext(), ApprovalActivity.class);
                    //END DETAIL
                } catch (Exception e) {
                    LOG.saveLOG(e);
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
    }

    public void initialization() {
        // Group order follows the key order of the returned LinkedHashMap, and headers copies that
        // order.
        TimelineDataPump dp = new TimelineDataPump((BasicActivity) getActivity(), this.syncType, this.cabinetType, this.originOwnerID);
        details = dp.getData();
        headers = new ArrayList<String>(details.keySet());

        timelineAdapter = new TimelineListAdapter(getContext(), headers, details);

        elvMain.setAdapter(timelineAdapter);
        elvMain.expandGroup(0);
    }

    /**
     * Doubles single quotes for an SQL string literal. A null value becomes the text "null".
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set to Y while visible and reset to N in onPause.
        core().dp().addPersistentInfo("MESSAGE_IN_FOREGROUND", "Y");

        initialization();

        br.com.goncalves.pugnotification.notification.PugNotification.with(getContext()).cancel(0);

        //listener
        SyncEngine.listenerInbox = new Interfaces.ActivityListener() {
            @Override
            public void onRefresh() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) initialization();
                    }
                });
            }
        };
        //end listener
    }

    @Override
    public void onPause() {
        super.onPause();

        core().dp().addPersistentInfo("MESSAGE_IN_FOREGROUND", "N");

        SyncEngine.listenerInbox = null;
    }
}
