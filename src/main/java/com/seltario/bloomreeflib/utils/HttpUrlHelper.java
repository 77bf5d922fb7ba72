/*
 * Sends one HTTP GET or POST and returns the reply as a JSONObject. The request is configured, an
 * optional body is written, then the status is read, and only a 200 reply is decoded (gunzipped if
 * the server says so) and parsed. Each call overwrites the shared connection field, so one
 * instance can handle only one request at a time.
 */
package com.seltario.bloomreeflib.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class HttpUrlHelper {
	HttpURLConnection connection = null;
	
	/**
	 * 
	 * Commons HTTP URL GET-POST
	 * 
	 * @param url the address to request
	 * @param post the body to send; an empty string sends none
	 * @param isPost whether to use POST instead of GET
	 * @return the parsed JSON response, a failure object on 404, or null otherwise
	 * @throws IOException
	 * @throws JSONException
	 */
	
	public JSONObject sendHttp(String url, String post, boolean isPost) throws IOException, JSONException{
        
        connection = (HttpURLConnection) new URL(url).openConnection();
        
		if(isPost){
			connection.setRequestMethod("POST");
			// Output must be enabled, or getOutputStream would refuse to write a body.
			connection.setDoOutput(true); //which triggers POST method
		} else {
			connection.setRequestMethod("GET");
		}
		
		// Requesting gzip explicitly means the response arrives compressed and has to be unzipped
		// by hand below.
		connection.setRequestProperty("Accept-Encoding", "gzip");
		
        connection.setUseCaches(false);
        connection.setDoInput(true);
        
        // Both limits are 600,000 ms, which is ten minutes each.
        connection.setConnectTimeout(600000);
        connection.setReadTimeout(600000);
        
        // An empty string sends no body, and a null string throws. writeBytes sends only the low
        // eight bits of each char, one byte per character.
        if (!post.equals("")){
	        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
	        dos.writeBytes(post);
	        dos.flush();
	        dos.close();
        }
        
        int status = connection.getResponseCode();
        StringBuffer re = null;
        BufferedReader reader = null;
        JSONObject jsonObject = null;
        
        if(status == HttpURLConnection.HTTP_OK){
        	String encoding = connection.getContentEncoding();
        	
            // The reply is read through GZIPInputStream only when the server reports gzip;
            // otherwise the fallback below reads plain text.
            if (encoding != null && encoding.contains("gzip")){
                GZIPInputStream zipStream = new GZIPInputStream(connection.getInputStream());
                reader = new BufferedReader(new InputStreamReader(zipStream));
            }

            if (reader == null){
            	reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }
            
        	re = new StringBuffer();
        	String line = "";
    	       
            try {
                // readLine drops line breaks, so the joined text has none; that is harmless for
                // JSON.
                while ((line = reader.readLine()) != null) {
                    re.append(line);
                }
            } catch (IOException e) {
                // The reader and the connection are both released before the read error is passed
                // on.
                reader.close();
                connection.disconnect();
                throw e;
            }
            
            reader.close();
            
            try {

            	// A body that is not valid JSON is logged, and the method then returns null.
            	jsonObject = new JSONObject(re.toString());
            	
            } catch (Exception e) {
				LOG.saveLOG(e);
			}
            
		} else if (status == HttpURLConnection.HTTP_NOT_FOUND){
			// A 404 gets a synthetic reply such as success 0 with the message "404|Not Found"; any
			// other status apart from 200 returns null.
			jsonObject = new JSONObject();
			jsonObject.put("success", 0);
			jsonObject.put("message", status + "|" + connection.getResponseMessage());
		}

		connection.disconnect();
        
		return jsonObject;
	}
}
