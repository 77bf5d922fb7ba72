/*
 * Holds one store row, including GPS coordinates, an int Radius and OnDuty/OffDuty strings. Stores
 * are ordered by StoreName so a list of them can be sorted.
 */
package com.seltario.amsf.models.db;

public class Store implements Comparable<Store> {
    public int ID;
    public String StoreName;
    public String Address;
    public String Category;
    public String PhoneNumber;
    public String OwnerName;
    public String Province;
    public String City;
    public double GPSLatitude;
    public double GPSLongitude;
    public int Radius;
    public String OnDuty;
    public String OffDuty;
    public String RecordStatus;
    public long SyncKey;
    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;

    /**
     * Uses String.compareTo, so the order is case-sensitive by UTF-16 code unit ("Zeta" sorts
     * before "alpha"). A null StoreName on either side throws NullPointerException.
     */
    @Override
    public int compareTo(Store b) {
        return this.StoreName.compareTo(b.StoreName);
    }
}
