/*
 * Appends time-stamped text entries to a file under external storage /LOG when
 * BaseConfig.SaveLog2File is on, then asks the media scanner to index the file. Every overload
 * funnels into saveLOG(String, String): exceptions are turned into their stack trace text first.
 * The file name combines the app label with app_id, or with today's date when app_id is empty.
 */
package com.seltario.bloomreeflib.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.core.BaseConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LOG {

	private static void makeFileDiscoverable(File file, Context context){

		// It both calls scanFile and sends the scan broadcast, so the file is indexed on either
		// path.
		MediaScannerConnection.scanFile(context, new String[] { file.getPath() }, null, null);

		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));

		context.sendBroadcast(intent);

	}
	/**
	 * Record error log to file
	 * 
	 * @param e the exception whose stack trace is written
	 */
	
	public static void saveLOG(Exception e){
		saveLOG(e, "");
	}
	
	public static void saveLOG(Exception e, String app_id){
		
		// A null exception is silently ignored.
		if (e != null){
			
			StringWriter errors = new StringWriter();
			
			e.printStackTrace(new PrintWriter(errors));

			saveLOG(errors.toString(), app_id);
		}
	}

	public static void saveLOG(String log){
		saveLOG(log, "");
	}
	
	public static void saveLOG(String log, String app_id){

		if (log == null) return;
		
		File file;

		// With the flag off, nothing is written and no folder is created.
		if (BaseConfig.SaveLog2File) {
			SimpleDateFormat sdfFile = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat currentDtLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String path = Environment.getExternalStorageDirectory().getPath() + "/LOG";

			File folder = new File(path);
			if ((!folder.exists() && !folder.isDirectory())) {
				folder.mkdirs();
			}

			Date date = new Date();
			String apps = app_id;
			if (apps == null){
				apps = "";
			}
			// A null or empty app_id gives one file per day named with yyyyMMdd; a non-empty id
			// keeps a single file across days.
			if (apps.equals("")){
				apps = sdfFile.format(date);
			}

			// For example, the label Demo with no app_id gives LOG_Demo_ followed by the yyyyMMdd
			// date and .txt.
			String fileName = "LOG" + "_" + BaseApplication.getContext().getApplicationInfo().loadLabel(BaseApplication.getContext().getPackageManager()).toString() + "_" + apps + ".txt";

			file = new File(path + "/" + fileName);
			try {

				BufferedWriter bw;
				if (!file.exists()) {
					file.createNewFile();
				}

				// Append mode keeps earlier entries; each one is a single line that starts with
				// yyyy-MM-dd HH:mm:ss.
				FileWriter fw = new FileWriter(file.getAbsolutePath(),true); //the true will append the new data

				bw = new BufferedWriter(fw);

				try {
					bw.write(currentDtLog.format(date) + " " + log);
					bw.newLine();
				} finally {
					// The writers are closed even when write fails.
					bw.close();
					fw.close();
				}

				makeFileDiscoverable(file, BaseApplication.getContext());

			} catch (Exception ex) {
			}

		}
	}

}
