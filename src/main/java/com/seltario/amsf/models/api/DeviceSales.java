/*
 * Plain public-field record of a device's type code and description, serial number, two IMEIs and
 * status.
 */
package com.seltario.amsf.models.api;

public class DeviceSales {
    public String TypeCode;
    public String TypeDescription;
    public String SerialNumber;
    public String IMEI_1;
    public String IMEI_2;
    public String Status;

    public DeviceSales() {
    }

    /**
     * Stores deviceinfo as TypeDescription, leaves TypeCode null, and sets Status to "E".
     */
    public DeviceSales(String serialnumber, String imei1, String imei2, String deviceinfo) {
        this.SerialNumber = serialnumber;
        this.IMEI_1 = imei1;
        this.IMEI_2 = imei2;
        this.TypeDescription = deviceinfo;
        this.Status = "E";
    }
}
