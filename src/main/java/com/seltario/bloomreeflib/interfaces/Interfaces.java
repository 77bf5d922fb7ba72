/*
 * Groups nine callback interfaces as nested types of one holder class. Each declares the method or
 * methods an implementer supplies so it can be called back when a date is set, a sync finishes, a
 * task completes or is cancelled, a location or barcode result arrives, a list item view is built,
 * or a photo is saved.
 */
package com.seltario.bloomreeflib.interfaces;

import android.location.Location;
import android.view.View;

import java.util.List;

public class Interfaces {
    public interface DateListener {
        public void onDateSet();
    }
    public interface SyncListener {
        public void onFinish();
    }
    public interface ActivityListener {
        public void onRefresh();
    }
    public interface CoreAsyncTaskListener {
        public void onPostExecuted(int result, String message, String tag, String response);
        public void onCancelled();
    }
    public interface HandlerListener {
        public void onRun();
    }
    public interface LocationListener {
        public void onLocationUpdated(Location location, List<String> addressLines);
    }
    public interface GenericAdapter {
        public View onItemCreated(View v, Object item, int position);
    }
    public interface BarCodeListener {
        public void OnRead(String result);
    }
    public interface TakePhotoListener {
        public void onPhotoSaved(String path);
    }
}
