/*
 * Writes a fixed set of province rows into the sa_provinces table each time execute runs. execute
 * builds one SQL REPLACE statement per province in a list and passes the whole list in one call to
 * the database helper reached through a Core instance held by the object. Each row carries a
 * quoted two-digit ProvinceID, a name, RecordStatus 'N', a SyncKey that counts up from 1 in list
 * order, creator 'ADMIN', the current time as CreatedAt, and NULL update fields.
 */
package com.seltario.amsf.codes;

import com.seltario.bloomreeflib.core.Core;

import java.util.ArrayList;
import java.util.List;

public class Provinces {
    /**
     * Created along with each Provinces object and used only in execute, to reach the database
     * helper through db().
     */
    Core core=new Core();
    public Provinces() {
    }
    /**
     * The list is rebuilt on every call, so calling execute twice sends the same 34 statements
     * twice. Because each statement is REPLACE INTO rather than INSERT, a repeated run replaces
     * any row that clashes on a primary or unique key instead of failing or adding a duplicate. A
     * replaced row then gets a fresh CreatedAt.
     */
    public void execute(){
        // Statements keep their insertion order, and the literal SyncKey values follow list
        // position: the first statement has SyncKey 1 and the last has 34.
        List<String> list=new ArrayList<>();

        // Every statement names all eight columns, so the column order in the table does not
        // matter. Text values sit in single quotes, so a name containing an apostrophe must double
        // it, as in 'Xa''b', or the statement will not parse.
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('11', 'Aceh', 'N', 1, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('12', 'Sumatera Utara', 'N', 2, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('13', 'Sumatera Barat', 'N', 3, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('14', 'Riau', 'N', 4, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('15', 'Jambi', 'N', 5, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('16', 'Sumatera Selatan', 'N', 6, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('17', 'Bengkulu', 'N', 7, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('18', 'Lampung', 'N', 8, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('19', 'Kepulauan Bangka Belitung', 'N', 9, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        // ProvinceID values are not contiguous: after '19' comes '21', then '31'. So neither
        // SyncKey nor ProvinceID can be derived from the other; here ProvinceID '21' pairs with
        // SyncKey 10.
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('21', 'Kepulauan Riau', 'N', 10, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('31', 'Dki Jakarta', 'N', 11, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('32', 'Jawa Barat', 'N', 12, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('33', 'Jawa Tengah', 'N', 13, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('34', 'Di Yogyakarta', 'N', 14, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('35', 'Jawa Timur', 'N', 15, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('36', 'Banten', 'N', 16, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('51', 'Bali', 'N', 17, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('52', 'Nusa Tenggara Barat', 'N', 18, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('53', 'Nusa Tenggara Timur', 'N', 19, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('61', 'Kalimantan Barat', 'N', 20, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('62', 'Kalimantan Tengah', 'N', 21, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('63', 'Kalimantan Selatan', 'N', 22, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('64', 'Kalimantan Timur', 'N', 23, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('65', 'Kalimantan Utara', 'N', 24, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('71', 'Sulawesi Utara', 'N', 25, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('72', 'Sulawesi Tengah', 'N', 26, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('73', 'Sulawesi Selatan', 'N', 27, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('74', 'Sulawesi Tenggara', 'N', 28, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('75', 'Gorontalo', 'N', 29, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('76', 'Sulawesi Barat', 'N', 30, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('81', 'Maluku', 'N', 31, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('82', 'Maluku Utara', 'N', 32, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('91', 'Papua Barat', 'N', 33, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");
        // Last entry, ProvinceID '94' with SyncKey 34; a province appended after it would take
        // SyncKey 35 to keep the count unbroken.
        list.add("replace into sa_provinces (ProvinceID, Description, RecordStatus, SyncKey, CreatedBy, CreatedAt, UpdatedBy, UpdatedAt) values ('94', 'Papua', 'N', 34, 'ADMIN', CURRENT_TIMESTAMP, NULL, NULL);");

        // Hands the complete list to the database helper in a single call; any result of that call
        // is not used here, so execute reports nothing about how many rows changed.
        core.db().executeSQLNoReturn(list);
    }
}
