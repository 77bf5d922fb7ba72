/*
 * Stand-in for com.androidbuts:multispinnerfilter (MultiSelectSpinnerSearchFilter, 1.0.x API), which is
 * not served from Maven Central: one entry of a searchable spinner list (id, name, selected flag).
 * Only the members the app calls.
 */
package com.androidbuts.multispinnerfilter;

public class KeyPairBoolData {
    private long id;
    private String name;
    private boolean isSelected;

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public boolean isSelected() { return isSelected; }

    public void setSelected(boolean selected) { isSelected = selected; }
}
