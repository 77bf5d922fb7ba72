/*
 * Builds a request form with a single-choice spinner of request kinds, two date fields that only a
 * date dialog fills, and a reason field. The kinds are loaded once in onCreate, and each spinner
 * item's id is its index into that list; save uses the id to find the chosen kind's limits. save
 * checks the input in a fixed order and stops at the first failure with a toast. Only a form that
 * passes every check is turned into a Timeline and a Sender, written as JSON into a new row and
 * followed by the sync modals.
 */
package com.seltario.amsf.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.androidbuts.multispinnerfilter.SingleSpinnerSearch;
import com.androidbuts.multispinnerfilter.SpinnerListener;
import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.models.api.Sender;
import com.seltario.amsf.models.api.Timeline;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.amsf.models.db.TransactionMaster;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.LOG;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * HR request (off, sick, permit, leave) opened from the Absentee HR menu, which sets TITLE and
 * TRANSACTION_SUBTYPE first. The request's kind comes from the TransactionMaster rows of that
 * subtype; the dates and reason go into a Timeline saved as a REQUES Cabinet row for the sync.
 */
public class HRActivity extends BasicActivity {

    /**
     * These fields are static, so the caller sets them before starting the activity; onCreate
     * reads both, and save reads TITLE again.
     */
    public static String TITLE = "";
    public static String TRANSACTION_SUBTYPE = "";

    private String transactionSubType;
    private List<TransactionMaster> transactions = new ArrayList<>();

    private SingleSpinnerSearch spnItem;
    private EditText etFromDate, etToDate, etReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hr);

        // The subtype is copied at creation, so a later change to the static field alters neither
        // the kinds listed nor the subtype saved; TITLE is not copied and is read again at save
        // time.
        transactionSubType = TRANSACTION_SUBTYPE;

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(TITLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        spnItem = (SingleSpinnerSearch) findViewById(R.id.spnItem);
        etFromDate = (EditText) findViewById(R.id.etFromDate);
        etToDate = (EditText) findViewById(R.id.etToDate);
        etReason = (EditText) findViewById(R.id.etReason);

        try {
            // Single quotes in the subtype are doubled so the value stays inside the SQL string
            // literal, and rows with RecordStatus 'D' are left out. If the query fails, the error
            // is logged and the list stays empty, which leaves the spinner with no choices.
            transactions = core().db().getDataList("select * from TransactionMaster where RecordStatus != 'D' and TransactionSubType = '"
                    + transactionSubType.replace("'", "''") + "' order by Description", TransactionMaster.class);
        } catch (Exception e) {
            LOG.saveLOG(e);
        }

        List<KeyPairBoolData> items = new ArrayList<>();
        for (int i = 0; i < transactions.size(); i++) {
            KeyPairBoolData item = new KeyPairBoolData();
            // The id is the row's index in transactions, which save casts back to pick the
            // matching TransactionMaster.
            item.setId(i);
            item.setName(transactions.get(i).Description);
            item.setSelected(false);
            items.add(item);
        }
        // When there is exactly one kind it is preselected (index 0); otherwise nothing is
        // selected (-1) and the user must choose. The listener is empty because save reads the
        // selection itself.
        spnItem.setItems(items, items.size() == 1 ? 0 : -1, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> selectedItems) {
            }
        });

        setDateField(etFromDate);
        setDateField(etToDate);

        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void setDateField(final EditText et) {
        // The field is not focusable in touch mode, so a tap opens neither the keyboard nor a text
        // cursor, and its text is set only through the date dialog.
        et.setFocusableInTouchMode(false);
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the press opens the dialog, and returning true consumes it; other events
                // return false, so one tap opens one dialog.
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) return false;
                baseHideKeyboard();
                baseGetDateDialog(et, new Interfaces.DateListener() {
                    @Override
                    public void onDateSet() {
                    }
                });
                return true;
            }
        });
    }

    private void save() {
        // Each check below stops at its first failure with a toast and saves nothing.
        if (spnItem.getSelectedItems().size() == 0) {
            core().present().showToast(getString(R.string.NoRequestSelected));
            return;
        }
        TransactionMaster trx = transactions.get((int) spnItem.getSelectedItems().get(0).getId());
        String reason = etReason.getText().toString().trim();

        Date fromDate, toDate;
        try {
            // Both fields must hold text in the yyyy-MM-dd form; an empty field fails to parse and
            // is reported as a blank date.
            fromDate = Config.sdfDate.parse(etFromDate.getText().toString());
            toDate = Config.sdfDate.parse(etToDate.getText().toString());
        } catch (Exception e) {
            core().present().showToast(getString(R.string.DateBlank));
            return;
        }
        int numOfDay = getDateDiff(fromDate, toDate);
        // A day count from getDateDiff below 1 is refused as an invalid range.
        if (numOfDay < 1) {
            core().present().showToast(getString(R.string.DateInvalid));
            return;
        }
        // A MaxDay of 0 or less means no limit; otherwise the count is capped, so MaxDay 3 refuses
        // a count of 4.
        if (trx.MaxDay > 0 && numOfDay > trx.MaxDay) {
            core().present().showToast(getString(R.string.MaxDayExceeded) + " " + trx.MaxDay);
            return;
        }
        // This measures from the from-date to now, subtracts 1 and compares the result with
        // MaxBackDateDay; unlike MaxDay, a zero here is still enforced as a limit.
        if (getDateDiff(fromDate, Config.getNewDate()) - 1 > trx.MaxBackDateDay) {
            core().present().showToast(getString(R.string.BackdatedMax) + " " + trx.MaxBackDateDay);
            return;
        }
        // Only NeedReason 1 demands a reason, and since the text was trimmed, a reason of spaces
        // alone counts as empty.
        if (trx.NeedReason == 1 && reason.equals("")) {
            core().present().showToast(getString(R.string.ReasonBlank));
            return;
        }

        try {
            // The Timeline's summary joins the kind, both date strings and the day count, so a
            // kind Sick over 2 days reads Sick: <from> - <to> (2).
            String timestamp = Config.sdfLong.format(Config.getNewDate());
            Timeline tl = new Timeline(trx.TransactionType, trx.TransactionSubType, trx.TransactionItem,
                    trx.NeedApproval, trx.NeedEscalation, trx.EscalationBeginAt, trx.NotificationEvery,
                    transactionSubType, etFromDate.getText().toString(), etToDate.getText().toString(), numOfDay, reason,
                    TITLE + " " + core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", ""),
                    trx.Description + ": " + etFromDate.getText() + " - " + etToDate.getText() + " (" + numOfDay + ")",
                    timestamp, 0, 0, "", "");
            Sender s = new Sender(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", ""),
                    core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""),
                    core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_DESC", ""),
                    core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_EXTERNAL_URL", ""));
            // The employee code is read from persistent info and written in two places; when it is
            // missing, both get an empty string.
            Cabinet c = new Cabinet("REQUES",
                    core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""),
                    core().helper().json().toJson(s),
                    core().helper().json().toJson(tl),
                    core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
            core().db().insert(c);
        } catch (Exception e) {
            LOG.saveLOG(e);
        }

        // Starts the sync through BasicActivity once validation has passed.
        basicExecuteSyncModals();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the toolbar's up arrow included, closes the screen with a fade-out and
        // no enter animation; returning true marks the item as handled.
        finish();
        overridePendingTransition(0, R.anim.fade_out);
        return true;
    }
}
