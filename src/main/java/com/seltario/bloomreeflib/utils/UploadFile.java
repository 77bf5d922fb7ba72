/*
 * The constructor fixes the local path, the name sent as the part's filename, and the target
 * address. execute then does the whole exchange as a blocking call. Every exception is logged and
 * turned into false, and the connection is disconnected in all cases.
 */
package com.seltario.bloomreeflib.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one file to the server as a multipart form POST, on the calling thread: one file part
 * named "uploaded_file" whose filename is the identifier the server stores it under.
 */
public class UploadFile {
    /**
     * The boundary is written between parts and in the Content-Type header. The file bytes must
     * not contain this string, or the server would end the part early.
     */
    private static final String BOUNDARY = "*****bloomreef*****";
    private final String filePath;
    private final String fileName;
    private final String url;

    public UploadFile(String filePath, String fileName, String url) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.url = url;
    }

    /** True when the server answered 200. */
    public boolean execute() {
        HttpURLConnection conn = null;
        try {
            File file = new File(filePath);
            // A missing path or a directory returns false before any connection is opened.
            if (!file.isFile()) return false;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + BOUNDARY + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + fileName + "\"\r\n");
            dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            // The file is streamed in 8 KB blocks, so it is never held whole in memory.
            while ((length = in.read(buffer)) > 0) {
                dos.write(buffer, 0, length);
            }
            in.close();
            // The closing delimiter adds two dashes after the boundary; without it the form has no
            // end.
            dos.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            dos.flush();
            dos.close();
            // Reading the response code completes the request. Any status other than 200,
            // including other 2xx codes, gives false.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            LOG.saveLOG(e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
