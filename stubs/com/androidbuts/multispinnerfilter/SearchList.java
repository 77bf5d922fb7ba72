/*
 * Part of the stand-in for com.androidbuts:multispinnerfilter (1.0.x API), not served from Maven
 * Central: the shared work of both spinners. The spinner shows one line (the chosen names or the
 * hint, android:prompt); a tap opens a dialog with a search field over the entries' names; a choice
 * marks the entries selected, refreshes the line and hands all entries to the SpinnerListener.
 */
package com.androidbuts.multispinnerfilter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

final class SearchList {
    private final Spinner spinner;
    private final boolean multi;
    List<KeyPairBoolData> items;
    SpinnerListener listener;

    SearchList(Spinner spinner, boolean multi) {
        this.spinner = spinner;
        this.multi = multi;
        showText();
    }

    void setItems(List<KeyPairBoolData> items, int position, SpinnerListener listener) {
        this.items = items;
        this.listener = listener;
        if (position != -1) {
            if (!multi) for (KeyPairBoolData item : items) item.setSelected(false);
            items.get(position).setSelected(true);
            done();
        } else {
            showText();
        }
    }

    List<KeyPairBoolData> getSelectedItems() {
        List<KeyPairBoolData> selected = new ArrayList<>();
        for (KeyPairBoolData item : items) if (item.isSelected()) selected.add(item);
        return selected;
    }

    void done() {
        showText();
        if (listener != null) listener.onItemsSelected(items);
    }

    private void showText() {
        StringBuilder text = new StringBuilder();
        if (items != null) for (KeyPairBoolData item : items) {
            if (!item.isSelected()) continue;
            if (text.length() > 0) text.append(", ");
            text.append(item.getName());
        }
        String shown = text.length() > 0 ? text.toString()
                : spinner.getPrompt() == null ? "" : spinner.getPrompt().toString();
        spinner.setAdapter(new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, new String[]{shown}));
    }

    boolean open() {
        if (items == null) return true;
        Context context = spinner.getContext();
        final List<KeyPairBoolData> shown = new ArrayList<>(items);
        final EditText search = new EditText(context);
        search.setSingleLine(true);
        final ListView list = new ListView(context);
        list.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search);
        layout.addView(list);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(layout);
        if (multi) builder.setPositiveButton(android.R.string.ok, (d, w) -> done());
        final AlertDialog dialog = builder.create();
        fill(list, shown);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                String q = s.toString().toLowerCase();
                shown.clear();
                for (KeyPairBoolData item : items)
                    if (item.getName() != null && item.getName().toLowerCase().contains(q)) shown.add(item);
                fill(list, shown);
            }
        });
        list.setOnItemClickListener((AdapterView<?> parent, android.view.View view, int pos, long id) -> {
            KeyPairBoolData item = shown.get(pos);
            if (multi) {
                item.setSelected(!item.isSelected());
            } else {
                for (KeyPairBoolData other : items) other.setSelected(false);
                item.setSelected(true);
                dialog.dismiss();
                done();
            }
        });
        dialog.show();
        return true;
    }

    private void fill(ListView list, List<KeyPairBoolData> shown) {
        List<String> names = new ArrayList<>();
        for (KeyPairBoolData item : shown) names.add(item.getName());
        list.setAdapter(new ArrayAdapter<>(list.getContext(),
                multi ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice, names));
        for (int i = 0; i < shown.size(); i++) list.setItemChecked(i, shown.get(i).isSelected());
    }
}
