/*
 * Plain record pairing a caption with a language ID and an info value, plus audit strings. Its
 * public field names double as column names when DatabaseHelper reads or inserts it by reflection,
 * and that reading path also needs the no-argument constructor.
 */
package com.seltario.bloomreeflib.models;

public class Parameter {
    public String Caption;
    public String LanguageID;
    public String Info;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;

    public Parameter() {
    }

    public Parameter(String caption, String languageID, String info, String createdBy, String createdAt, String updatedBy, String updatedAt) {
        this.Caption = caption;
        this.LanguageID = languageID;
        this.Info = info;
        this.CreatedBy = createdBy;
        this.CreatedAt = createdAt;
        this.UpdatedBy = updatedBy;
        this.UpdatedAt = updatedAt;
    }
}
