/*
 * Plain public-field holder for a device's brand, product, model, info text, two IMEIs, GCMRegID
 * and serial number.
 */
package com.seltario.amsf.models.api;

public class DeviceDetail {
    public String Brand;
    public String Product;
    public String Model;
    public String DeviceInfo;
    public String IMEI_1;
    public String IMEI_2;
    public String GCMRegID;
    public String SerialNumber;
}
