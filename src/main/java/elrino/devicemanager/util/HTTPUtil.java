/*
 * Sends HTTP requests through HttpURLConnection: form-encoded POSTs that return text or raw bytes,
 * a multipart POST that uploads one file with extra fields, and GET downloads of text or bytes.
 * Each method opens its own connection and shares no state with the others. Connection settings
 * are applied before the first call to getOutputStream or getInputStream, because those calls
 * connect. Text responses are read line by line and each line is re-ended with "\n".
 */
package elrino.devicemanager.util;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

public class HTTPUtil {
	
	
	//Upload a single name/value pair as form data
	public static String uploadString(String serverURL, String name, String data) throws IOException{
		// Wraps the single pair in a one-element vector so the vector overload builds the body.
		Vector<Pair<String, String>> dataVec = new Vector<Pair<String,String>>();
		dataVec.add(new Pair<String, String>(name,data));
		return uploadString(serverURL,dataVec);
	}
	
	/**
	 * Builds an application/x-www-form-urlencoded body from the pairs in vector order and returns
	 * the response text. Example: ("id","7") and ("msg","a b") give "id=7&msg=a+b", because
	 * URLEncoder turns a space into '+'.
	 */
	public static String uploadString(String serverURL, Vector<Pair<String, String>> data) throws IOException{
		
        HttpURLConnection connection = null;
        
        URL url = new URL(serverURL);
        // openConnection does not connect yet, so the settings below can still be changed.
        connection = (HttpURLConnection) url.openConnection();       

        // Allow Inputs & Outputs
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        // Enable POST method
        connection.setRequestMethod("POST");

        connection.setRequestProperty("Connection", "Keep-Alive");

        StringBuilder postData = new StringBuilder();

        for (Pair<String, String> nv : data){
        	// Puts '&' only between pairs, so there is none before the first pair or after the
        	// last.
        	if (postData.length() != 0) postData.append('&');
        	postData.append(URLEncoder.encode(nv.first, "UTF-8") + '=' + URLEncoder.encode(nv.second, "UTF-8"));
        }
        
        // With an empty vector no body is written and the output stream is never opened.
        if (postData.length() != 0){
              // The default charset is enough here, because URLEncoder output is plain ASCII.
              OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
              writer.write(postData.toString());
              writer.flush();

        }
        
        
        // getInputStream sends the request if needed and waits for the response; for an HTTP error
        // status it throws IOException instead of returning a stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        StringBuilder sb = new StringBuilder();
        String line;

        // readLine removes "\n", "\r\n" or "\r". Appending "\n" after each line turns "a\r\nb"
        // into "a\nb\n", so the result always ends with a newline when the body is not empty.
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }

		return sb.toString();
	}
	
	
	
	
	/**
	 * Sends the same form body as uploadString but returns the response as raw bytes, so binary
	 * content is kept unchanged.
	 */
	public static byte[] uploadStringByteArray(String serverURL, Vector<Pair<String, String>> data) throws IOException{
		
        HttpURLConnection connection = null;
        
        URL url = new URL(serverURL);
        connection = (HttpURLConnection) url.openConnection();       

        // Allow Inputs & Outputs
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        // Enable POST method
        connection.setRequestMethod("POST");

        connection.setRequestProperty("Connection", "Keep-Alive");

        StringBuilder postData = new StringBuilder();

        for (Pair<String, String> nv : data){
          	if (postData.length() != 0) postData.append('&');
          	postData.append(URLEncoder.encode(nv.first, "UTF-8") + '=' + URLEncoder.encode(nv.second, "UTF-8"));
        }
        
        
        if (postData.length() != 0){
              OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
              writer.write(postData.toString());
              writer.flush();
        }
        
        
      
        // The buffer is reused for each read, and the loop runs until read returns -1 at the end
        // of the stream.
        byte[] buffer = new byte[16384];
        
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        
        while (true) {
        	// read may fill less than the buffer, so only count bytes are copied each time.
        	int count = connection.getInputStream().read(buffer, 0 ,buffer.length);
       	
        	if (count == -1) break;
        	outBuffer.write(buffer, 0, count);

        }
        
        
        
        return outBuffer.toByteArray();
	}
	
	
	/**
	 * Same request and byte loop as uploadStringByteArray, but it reads in 1 KB chunks.
	 */
	public static byte[] postResultByteArray(String serverURL, Vector<Pair<String, String>> data) throws IOException{
		
        HttpURLConnection connection = null;
        
        URL url = new URL(serverURL);
        connection = (HttpURLConnection) url.openConnection();       

        // Allow Inputs & Outputs
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        // Enable POST method
        connection.setRequestMethod("POST");

        connection.setRequestProperty("Connection", "Keep-Alive");

        StringBuilder postData = new StringBuilder();

        for (Pair<String, String> nv : data){
          	if (postData.length() != 0) postData.append('&');
          	postData.append(URLEncoder.encode(nv.first, "UTF-8") + '=' + URLEncoder.encode(nv.second, "UTF-8"));
        }
        
        
        if (postData.length() != 0){
              OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
              writer.write(postData.toString());
              writer.flush();
        }
        
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        byte[] buffer = new byte[1024];
        
        while (true) {
      
        int count = connection.getInputStream().read(buffer, 0, buffer.length);
       	
        if (count == -1) break;
        out.write(buffer,0,count);
        }


        return out.toByteArray();

	}

	
	
	
    /**
     * Uploads the file with no extra fields and uses the last path component as the part's
     * filename. For example, "/sdcard/log/a.txt" is sent as "a.txt".
     */
    public static String uploadFile(String serverURL, String name, String filePath) throws IOException{
    	
    	Vector<Pair<String,String>> data = new Vector<Pair<String, String>>();
    	String fileName = new File(filePath).getName();
    	
    	return uploadFile(serverURL,data,name,fileName,filePath);
    	
    	
    }
	
	
	/**
	 * Writes a multipart/form-data body: one part for each pair, then the file part, then the
	 * closing boundary. The response is returned as text in the same way as uploadString.
	 */
	public static String uploadFile(String serverURL, Vector<Pair<String, String>> data, String name, String fileName, String filePath) throws IOException{
		
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        
        // The same boundary string goes in the Content-Type header and in every part delimiter, so
        // the two must match.
        String multiPartBoundary = "*****-_____________1234235435_____------***";
        
        int    bytesRead, bytesAvailable, bufferSize;
        // Each read from the file is capped at 1024*1024 = 1048576 bytes.
        int	maxBufferSize = 1024*1024;
        
        URL url = new URL(serverURL);
        connection = (HttpURLConnection) url.openConnection();       

        // Allow Inputs & Outputs
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        // Enable POST method
        connection.setRequestMethod("POST");

        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + multiPartBoundary);

        // Opening the output stream connects, so every request property must already be set.
        outputStream = new DataOutputStream(connection.getOutputStream()); 
        
        
        for (Pair<String, String> nv : data){
        	
        	// Each field part is a delimiter line, a Content-Disposition header, a blank line and
        	// then the value. The value is URL-encoded even here, so "a b" arrives as "a+b".
        	outputStream.writeBytes("--" + multiPartBoundary + "\r\n");
        	outputStream.writeBytes("Content-Disposition: form-data; name=\"" + URLEncoder.encode(nv.first, "UTF-8") + "\"\r\n");
        	outputStream.writeBytes("\r\n");
        	outputStream.writeBytes(URLEncoder.encode(nv.second, "UTF-8") +"\r\n");
        }
        
 	
        outputStream.writeBytes("--" + multiPartBoundary + "\r\n");
        // writeBytes keeps only the low byte of each char. The file name is therefore written with
        // getBytes("UTF-8"), which keeps names with non-ASCII characters intact.
        outputStream.writeBytes("Content-Disposition: form-data; name=\""+ URLEncoder.encode(name, "UTF-8") + "\";filename=\"" );
        outputStream.write(fileName.getBytes("UTF-8"));
        outputStream.writeBytes("\"\r\n");
        outputStream.writeBytes("\r\n");

        
        FileInputStream fileInputStream = new FileInputStream(new File(filePath));
        
        // The chunk size is min(available, 1 MiB). For a 2.5 MiB file this gives reads of 1 MiB, 1
        // MiB and 0.5 MiB. Then available is 0, the read asks for 0 bytes and returns 0, and the
        // "> 0" test ends the loop.
        bytesAvailable = fileInputStream.available();

        bufferSize = Math.min(bytesAvailable, maxBufferSize);


        byte[] buffer = new byte[bufferSize];
        
        bytesRead = fileInputStream.read(buffer, 0, bufferSize);

		while (bytesRead > 0) {
        
            	outputStream.write(buffer, 0, bufferSize);
                
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        }
		
		
		// A CRLF ends the file content, and the trailing "--" on the last boundary marks the end
		// of the multipart body.
		outputStream.writeBytes("\r\n");
        
        outputStream.writeBytes("--" + multiPartBoundary + "--\r\n");             

        fileInputStream.close();


        // The body must be complete before getInputStream is called for the response.
        outputStream.flush();
        outputStream.close();

        
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }


		return sb.toString();
	}
	
	
	
/**
 * Posts the form-encoded pairs and collects the response bytes in 16 KB chunks, using the same
 * steps as uploadStringByteArray.
 */
public static byte[] downloadFile(String serverURL,Vector<Pair<String, String>> data) throws IOException{
		
        HttpURLConnection connection = null;
        
        URL url = new URL(serverURL);
        connection = (HttpURLConnection) url.openConnection();       

        // Allow Inputs & Outputs
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);

        // Enable POST method
        connection.setRequestMethod("POST");

        connection.setRequestProperty("Connection", "Keep-Alive");

        StringBuilder postData = new StringBuilder();

        for (Pair<String, String> nv : data){
          	if (postData.length() != 0) postData.append('&');
          	postData.append(URLEncoder.encode(nv.first, "UTF-8") + '=' + URLEncoder.encode(nv.second, "UTF-8"));
        }
        
        
        if (postData.length() != 0){
              OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
              writer.write(postData.toString());
              writer.flush();
        }
        
        
      
        byte[] buffer = new byte[16384];
        
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        
        while (true) {
        	int count = connection.getInputStream().read(buffer, 0 ,buffer.length);
       	
        	if (count == -1) break;
        	outBuffer.write(buffer, 0, count);

        }
        
        
        
        return outBuffer.toByteArray();
	}
	
	

	/**
	 * Plain GET with no body that returns the response bytes, read in 1 KB chunks.
	 */
	public static byte[] download(URL url) throws IOException{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();       

		// No request body: with output enabled, Android's client sends a GET as POST.
		connection.setDoOutput(false);
		connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        
        byte[] buffer = new byte[1024];
            
        while (true) {
       
        	int count = connection.getInputStream().read(buffer);
        	
        	if (count == -1) break;
        	outBuffer.write(buffer,0,count);
        }

        outBuffer.flush();
                      
        return outBuffer.toByteArray();
	}
	
	/**
	 * GET that returns the response as text, with each line re-ended with "\n".
	 */
	public static String download(String serverURL) throws IOException{
		
		URL url = new URL(serverURL);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();       

		connection.setDoOutput(false);
		connection.setRequestMethod("GET");
		
        connection.setUseCaches(false);
        
      
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }


		return sb.toString();
	}	
	

}
