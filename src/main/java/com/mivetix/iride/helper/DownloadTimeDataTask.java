package com.mivetix.iride.helper;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *	<p>The purpose of this class is to download the information from the API for all of the times and blackout dates.</p>
 *  <p>The downloaded data is handed to a {@link ParseDataTask}.</p>
 *  <p>The {@link #downloadUrl(String)} method executes an HTTP request to get the desired information.</p>
 */
public class DownloadTimeDataTask extends AsyncTask<String, Void, String>{
	
	private ParseDataResponse mParseDataResponse;
	
	/**
	 * <p>Constructor for the {@link DownloadTimeDataTask} class.</p>
	 * @param parseDataResponse receives the parsed time data.
	 */
	
	public DownloadTimeDataTask(ParseDataResponse parseDataResponse){
		mParseDataResponse = parseDataResponse;
	}
	
	@Override
	protected String doInBackground(String... params) {
		// params comes from the execute() call: params[0] is the url.
		
		  // Downloads the content
		String data = "";
		 try {
	            data = downloadUrl(params[0]);
	            
	            return data;
		 }
	        catch(Exception e){
	        	Log.d("Background Task", e.toString());
	           };
	       
	    return data;
	}
	
	
	  // onPostExecute hands the downloaded data to the parser.
    @Override
    protected void onPostExecute(String result) {
    	// The result is always passed to ParseDataTask, including the empty string produced by a
    	// failed download.
    	super.onPostExecute(result);
		try {
			 new ParseDataTask(mParseDataResponse).execute(result);
			} catch (Exception e) {
				e.printStackTrace();
			}

    }

	/**
	 * All exceptions inside the try block are swallowed and "" is returned. Only the close in
	 * finally can throw IOException to the caller.
	 */
	private String downloadUrl(String myurl) throws IOException{
		InputStream is = null;
		HttpURLConnection conn = null;
	    String data = "";
		try {
	        URL url = new URL(myurl);
	        conn = (HttpURLConnection) url.openConnection();
	        conn.connect();
	 
	        // Reads the input stream into a data string
	        is = conn.getInputStream();
	        // No charset is given, so the response is decoded with the platform default.
	        InputStreamReader isr = new InputStreamReader(is);

	        BufferedReader bufferedReader = new BufferedReader(isr);
	        StringBuffer stringBuffer = new StringBuffer();
	        String line;
	        while ((line = bufferedReader.readLine()) != null) {
	            // readLine strips line terminators, so multi-line responses are joined without
	            // separators.
	            stringBuffer.append(line);
	        }
	        data = stringBuffer.toString();
	        bufferedReader.close();
	        return data;
	        
	    
        } catch(Exception e){
        } finally{
	        if (is != null) is.close();
	        if (conn != null) conn.disconnect();
        }

        return data;
		
	}
}
