/*
 * Plain record for one datapool row: a caption key, its info value and creation and update audit
 * strings. DatabaseHelper maps it by reflection, using the public field names as column names.
 */
package com.seltario.bloomreeflib.models;

public class DataPool {
    public String Caption;
    public String Info;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;

    public DataPool() {
    }

    public DataPool(String caption, String info, String createdBy, String createdAt, String updatedBy, String updatedAt) {
        this.Caption = caption;
        this.Info = info;
        this.CreatedBy = createdBy;
        this.CreatedAt = createdAt;
        this.UpdatedBy = updatedBy;
        this.UpdatedAt = updatedAt;
    }
}
