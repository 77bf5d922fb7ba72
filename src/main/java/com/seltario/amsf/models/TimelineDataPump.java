/*
 * Loads Cabinet rows for one sync type, one cabinet type (or a quoted list of them) and the stored
 * employee code, optionally narrowed to one origin owner and ordered newest event first, then
 * sorts them into five age groups keyed by localized labels. The constructor only stores the
 * filters. getData builds the query text with quote and quoteList, runs it through the activity's
 * database, and places each row by the day count the helper returns for its event date. The groups
 * come back in a fixed order, and any of them may be empty.
 */
package com.seltario.amsf.models;

import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.bloomreeflib.core.BaseActivity;
import com.seltario.bloomreeflib.utils.LOG;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class TimelineDataPump {
    /**
     * These filters are read on every getData call. A null OriginOwnerID, SyncType or CabinetType
     * throws inside getData's try, so the call returns an empty map.
     */
    BaseActivity activity;
    String CabinetType;
    String SyncType;
    String OriginOwnerID;

    public TimelineDataPump(BaseActivity act, String SyncType, String cabinetType, String OriginOwnerID) {
        this.activity = act;
        this.SyncType = SyncType;
        this.CabinetType = cabinetType;
        this.OriginOwnerID = OriginOwnerID;
    }

    /**
     * A LinkedHashMap keeps insertion order, so callers iterate Today, Yesterday, last week, last
     * month, then last three months. Any exception before the puts leaves the map empty.
     */
    public LinkedHashMap<String, List<Cabinet>> getData() {
        LinkedHashMap<String, List<Cabinet>> expandableListDetail = new LinkedHashMap<String, List<Cabinet>>();
        try {
            String addSQL = "";

            // An empty OriginOwnerID drops the owner clause. The remaining clauses are appended
            // straight after "where" in both cases.
            if (!OriginOwnerID.equals("")) {
                addSQL = "Select * from Cabinet where OriginOwnerID = " + quote(OriginOwnerID) + " and ";
            } else {
                addSQL = "Select * from Cabinet where ";
            }
            // OwnerID comes from the persistent GLOBAL_EMPLOYEE_CODE value, with "" as the
            // fallback passed to getPersistentInfo.
            String sql = addSQL + "SyncType = " + quote(SyncType) + " and OwnerID = " + quote(String.valueOf(activity.core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""))) + " ";
            // A CabinetType containing quotes is an already quoted list of types
            if (CabinetType.contains("'")) {
                // Example: a CabinetType of "'A', 'B'" produces "CabinetType in ('A','B')".
                sql += "and CabinetType in (" + quoteList(CabinetType) + ") order by EventDateLong desc";
            } else {
                sql += "and CabinetType = " + quote(CabinetType) + " order by EventDateLong desc";
            }
            List<Cabinet> tblCabinet = activity.core().db().getDataList(sql, Cabinet.class);

            List<Cabinet> today;
            List<Cabinet> yesterday;
            List<Cabinet> lastWeek;
            List<Cabinet> lastMonth;
            List<Cabinet> lastThreeMonths;

            today = new ArrayList<Cabinet>();
            yesterday = new ArrayList<Cabinet>();
            lastWeek = new ArrayList<Cabinet>();
            lastMonth = new ArrayList<Cabinet>();
            lastThreeMonths = new ArrayList<Cabinet>();

            // A null result still yields all five groups, each empty.
            if (tblCabinet != null) {
                for (int i = 0; i < tblCabinet.size(); i++) {
                    // Each row has its own try, so a row that throws is logged and skipped while
                    // the others are still grouped.
                    try {
                        Cabinet cab = tblCabinet.get(i);
                        String eventDay = "";
                        try {
                            // If EventDate fails to parse, the error is logged and eventDay stays
                            // "". That empty value is still passed to getDays.
                            Date parseDate = Config.parse(cab.EventDate);
                            eventDay = Config.sdfDate.format(parseDate);
                        } catch (Exception ex) {
                            LOG.saveLOG(ex);
                        }
                        //Today
                        if (activity.core().helper().getDays(eventDay) == 0) {
                            today.add(cab);
                        } else if (activity.core().helper().getDays(eventDay) == 1) {
                            //Yesterday
                            yesterday.add(cab);
                        } else if (activity.core().helper().getDays(eventDay) > 1
                                && activity.core().helper().getDays(eventDay) <= 7) {
                            //Last week
                            lastWeek.add(cab);
                        } else if (activity.core().helper().getDays(eventDay) > 7
                                && activity.core().helper().getDays(eventDay) <= 30) {
                            //Last month
                            lastMonth.add(cab);
                        } else {
                            //Last 3 month
                            lastThreeMonths.add(cab);
                        }
                    } catch (Exception e) {
                        LOG.saveLOG(e);
                    }
                }
            }
            // Inside each group, rows keep the query's newest-first order because they are
            // appended in loop order.
            expandableListDetail.put(activity.getString(R.string.TimelineToday), today);
            expandableListDetail.put(activity.getString(R.string.TimelineYesterday), yesterday);
            expandableListDetail.put(activity.getString(R.string.TimelineLastWeek), lastWeek);
            expandableListDetail.put(activity.getString(R.string.TimelineLastMonth), lastMonth);
            expandableListDetail.put(activity.getString(R.string.TimelineLastThreeMonths), lastThreeMonths);
        } catch (Exception e) {

        }
        return expandableListDetail;
    }

    /**
     * Doubles each single quote and wraps the result in quotes, so O'Neil becomes 'O''Neil'.
     */
    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Splits on every comma, including commas inside quotes, and trims each item. It strips one
     * surrounding pair of quotes, un-doubles inner quotes, then re-quotes the item with quote. For
     * example, "'A', B" gives A and B, returned as 'A','B'.
     */
    private static String quoteList(String list) {
        StringBuilder sb = new StringBuilder();
        for (String item : list.split(",")) {
            String v = item.trim();
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1).replace("''", "'");
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(quote(v));
        }
        return sb.toString();
    }

}
