package com.seltario.amsf.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltario.amsf.R;
import com.seltario.amsf.activities.BasicActivity;
import com.seltario.amsf.activities.InboxDetailActivity;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.codes.SyncEngine;
import com.seltario.amsf.models.api.AdapterHolder;
import com.seltario.amsf.models.api.Salesline;
import com.seltario.amsf.models.api.Sender;
import com.seltario.amsf.models.api.Stockline;
import com.seltario.amsf.models.api.Timeline;
import com.seltario.amsf.models.db.CabinetExt;
import com.seltario.bloomreeflib.core.BaseFragment;
import com.seltario.bloomreeflib.core.GenericAdapter;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.CustomHelper;
import com.seltario.bloomreeflib.utils.LOG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lists one row per sender (OriginOwnerID) for the current employee, showing that sender's newest
 * cabinet entry and a count. TITLE and CABINET_TYPE are static and must be set before the fragment
 * is shown; initialization reads CABINET_TYPE on every run.
 */
public class DrawerFragment extends BaseFragment {

    public static String TITLE = "";
    /**
     * Either one bare type, or a comma-separated list of types that already carry their own
     * quotes. The value goes into the SQL as written.
     */
    public static String CABINET_TYPE = "";

    ListView elvMain;

    List<CabinetExt> cabinetExts = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((BasicActivity) getActivity()).setActionBarTitle(TITLE.toUpperCase());

        elvMain = (ListView) view.findViewById(R.id.elvMain);
    }

    public void initialization() {
        // For example, SALES becomes " = 'SALES' " and 'SALES','STOCK' becomes " in
        // ('SALES','STOCK') ". A quote anywhere in the value selects the list form.
        String cabinetType = (CABINET_TYPE.contains("'") ? " in (" + CABINET_TYPE + ") " : " = '" + CABINET_TYPE + "' ");
        // The subquery counts, per sender, the rows still counted as pending: the listed types
        // with status N, E, Z or V, and REQUES with P, B, E, 9, V, U or 8. It only counts SyncType
        // 'R' rows with a non-null OriginOwnerID. The outer query keeps each sender's row with the
        // largest EventDateLong, so two rows tied on that value both appear. The inner join drops
        // senders absent from the subquery. Newest sender comes first.
        String sql = "select c.*, cb.MessageCount from Cabinet c " +
                "inner join (" +
                "SELECT OriginOwnerID, sum(case when CabinetType in ('PDGITM', 'INBOXS', 'SALES', 'STOCK', 'PSMBRD', 'PDGPBD') and RecordStatus in ('N', 'E', 'Z', 'V') then 1 " +
                "when CabinetType in ('REQUES') and RecordStatus in ('P', 'B', 'E', '9', 'V', 'U', '8') then 1 " +
                "else 0 end) as MessageCount from Cabinet where CabinetType " + cabinetType + " and SyncType = 'R' and OriginOwnerID is not null group by OriginOwnerID" +
                ") cb on c.OriginOwnerID = cb.OriginOwnerID " +
                "where c.CabinetType " + cabinetType + " and c.EventDateLong = (select max(EventDateLong) from Cabinet where OriginOwnerID = c.OriginOwnerID and CabinetType " + cabinetType + " ) " +
                "and c.OwnerID = '" + escapeLiteral(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "")) + "' order by c.EventDateLong desc";

        // If the query throws, cabinetExts keeps its previous contents, which start as an empty
        // list, and the adapter below is built from that.
        try {
            cabinetExts = core().db().getDataList(sql, CabinetExt.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //ADAPTER
        GenericAdapter adapterMain = new GenericAdapter(getContext(), cabinetExts, R.layout.list_item_by_sender, new Interfaces.GenericAdapter() {
            @Override
            public View onItemCreated(View view, Object data, int i) {

                // Both formats use the default locale, so month names follow the device language.
                // For example, 05 Mar 24 and 14:30.
                SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yy");
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
                DrawerViewHolder holder;
                // Recycled row views carry their holder in the tag, so findViewById runs only once
                // per view.
                if (view.getTag() == null) {
                    holder = new DrawerViewHolder();
                    holder.ivEventTypeIcon = (ImageView) view.findViewById(R.id.ivEventTypeIcon);
                    holder.tvSender = (TextView) view.findViewById(R.id.tvSender);
                    holder.tvMessage = (TextView) view.findViewById(R.id.tvMessage);
                    holder.tvEventDate = (TextView) view.findViewById(R.id.tvEventDate);
                    holder.tvEventTime = (TextView) view.findViewById(R.id.tvEventTime);
                    holder.tvUnreadCount = (TextView) view.findViewById(R.id.tvUnreadCount);

                    view.setTag(holder);
                } else {
                    holder = (DrawerViewHolder) view.getTag();
                }

                //GET DATA
                CabinetExt item = (CabinetExt) data;
                // If Header fails to parse, the sender text is cleared and the icon shows the
                // placeholder, so a recycled view does not keep another row's data.
                try {
                    Sender senderObj = core().helper().json().fromJson(item.Header, Sender.class);
                    holder.tvSender.setText(senderObj.EmployeeName + " " + senderObj.JobDesc);

                    core().multimedia().loadMultimediaNoAnimation(holder.ivEventTypeIcon, senderObj.ProfilePicture);
                } catch (Exception e) {
                    LOG.saveLOG(e);
                    holder.tvSender.setText("");
                    holder.ivEventTypeIcon.setImageResource(R.drawable.place_holder);
                }
                //END GET DATA

                //EVENT COUNT
                if (item.MessageCount > 0) {
                    holder.tvUnreadCount.setVisibility(View.VISIBLE);
                    holder.tvUnreadCount.setText(String.valueOf(item.MessageCount));

                    holder.tvEventDate.setTextColor(getResources().getColor(R.color.red));
                } else {
                    holder.tvUnreadCount.setVisibility(View.GONE);

                    holder.tvEventDate.setTextColor(getResources().getColor(R.color.black));
                }
                //END EVENT COUNT

                //CUSTOM GETTER SETTER BODY
                try {
                    AdapterHolder lineObj = new AdapterHolder();

                    // The Body JSON shape depends on CabinetType. SALES and STOCK have their own
                    // line classes, and every other type is read as Timeline. All three are copied
                    // into the same AdapterHolder fields, so the display code below is shared.
                    if (item.CabinetType.equals("SALES")) {
                        Salesline cabObj = new CustomHelper().json().fromJson(item.Body, Salesline.class);

                        lineObj.TransactionSubType = cabObj.TransactionSubType;
                        lineObj.EventHeader = cabObj.EventHeader;
                        lineObj.EventDetail = cabObj.EventDetail;
                        lineObj.PhotoURL = cabObj.PhotoURL;
                        lineObj.Reason = cabObj.Reason;
                        lineObj.NeedApproval = cabObj.NeedApproval;
                        lineObj.EventDate = cabObj.EventDate;
                        lineObj.RecordStatus = cabObj.RecordStatus;
                    } else if (item.CabinetType.equals("STOCK")) {
                        Stockline cabObj = new CustomHelper().json().fromJson(item.Body, Stockline.class);

                        lineObj.TransactionSubType = cabObj.TransactionSubType;
                        lineObj.EventHeader = cabObj.EventHeader;
                        lineObj.EventDetail = cabObj.EventDetail;
                        lineObj.PhotoURL = cabObj.PhotoURL;
                        lineObj.Reason = cabObj.Reason;
                        lineObj.NeedApproval = cabObj.NeedApproval;
                        lineObj.EventDate = cabObj.EventDate;
                        lineObj.RecordStatus = cabObj.RecordStatus;
                    } else {
                        Timeline cabObj = core().helper().json().fromJson(item.Body, Timeline.class);

                        lineObj.TransactionSubType = cabObj.TransactionSubType;
                        lineObj.EventHeader = cabObj.EventHeader;
                        lineObj.EventDetail = cabObj.EventDetail;
                        lineObj.PhotoURL = cabObj.PhotoURL;
                        lineObj.Reason = cabObj.Reason;
                        lineObj.NeedApproval = cabObj.NeedApproval;
                        lineObj.EventDate = cabObj.EventDate;
                        lineObj.RecordStatus = cabObj.RecordStatus;
                    }

                    holder.tvMessage.setText(lineObj.EventHeader + " " + lineObj.EventDetail);

                    //convert time
                    Calendar cal_list = Calendar.getInstance();
                    // EventDate must match Config.sdfLong. If parsing fails, the message text is
                    // already set, and the date and time views are cleared below.
                    cal_list.setTime(Config.sdfLong.parse(lineObj.EventDate));
                    int day_list = cal_list.get(Calendar.DAY_OF_MONTH);
                    int month_list = cal_list.get(Calendar.MONTH);
                    int year_list = cal_list.get(Calendar.YEAR);

                    Calendar cal_today = Calendar.getInstance();
                    cal_today.setTime(new Date());
                    int day_today = cal_today.get(Calendar.DAY_OF_MONTH);
                    int month_today = cal_today.get(Calendar.MONTH);
                    int year_today = cal_today.get(Calendar.YEAR);

                    //EVENT IS TODAY: SHOW TIME ONLY
                    if (day_list == day_today && month_list == month_today && year_list == year_today) {
                        holder.tvEventDate.setVisibility(View.INVISIBLE);
                        holder.tvEventTime.setText(sdfTime.format(Config.sdfLong.parse(lineObj.EventDate)));
                    } else {
                        holder.tvEventDate.setVisibility(View.VISIBLE);
                        holder.tvEventDate.setText(sdfDate.format(Config.sdfLong.parse(lineObj.EventDate)));
                        holder.tvEventTime.setText(sdfTime.format(Config.sdfLong.parse(lineObj.EventDate)));
                    }
                    //end convert time
                } catch (Exception e) {
                    LOG.saveLOG(e);
                    holder.tvEventDate.setText("");
                    holder.tvEventTime.setText("");
                }
                //END CUSTOM GETTER SETTER BODY

                return view;
            }
        });

        // A new adapter is built on every call, so each resume and each sync refresh reloads the
        // list from the database.
        elvMain.setAdapter(adapterMain);
        //END ADAPTER

        //ON CLICK
        elvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Values reach InboxDetailActivity only through its static fields, so they must
                // all be set before the activity starts. Any exception is logged, so an
                // unparsable Header makes the tap do nothing.
                try {
                    Sender senderObj = core().helper().json().fromJson(cabinetExts.get(position).Header, Sender.class);
                    InboxDetailActivity.TITLE = senderObj.EmployeeName;
                    InboxDetailActivity.SUB_TITLE = TITLE;
                    InboxDetailActivity.CABINET_TYPE = CABINET_TYPE;
                    InboxDetailActivity.ORIGIN_OWNER_ID = cabinetExts.get(position).OriginOwnerID;

                    core().helper().startActivity(getActivity(), InboxDetailActivity.class);
                } catch (Exception e) {
                    LOG.saveLOG(e);
                }
            }
        });
        //END ON CLICK
    }

    /**
     * Doubles single quotes for an SQL string literal, so O'Neil becomes O''Neil. A null value
     * becomes the text "null" through String.valueOf.
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drawer, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set to Y while this screen is visible and back to N in onPause.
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
                        initialization();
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
