/*
 * Mirrors a tree of definition files from a server into a local directory. It reads a text
 * listing, recurses for each DIR entry with the URL and the local path both extended by the entry
 * name, and downloads each FILE entry that is missing locally or has a different MD5. isWithin
 * keeps each target inside the current local directory, and download fetches both listings and
 * file contents.
 */
package elrino.devicemanager.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MessageDefinitionHelper {
	
	/**
	 * Mirrors a server listing into localPath. "INFO <product> <date>" must match or the sync
	 * stops. "DIR <name>" recurses. "FILE <md5> <name>" downloads when the local copy is missing
	 * or its MD5 differs. Any exception is printed and passed on to the caller.
	 */
	public static void downloadDefinition(String serverURL, String localPath, String product, String date) throws Exception{
		try{
		
			// The listing bytes are decoded with the platform default charset.
			String listing = new String(download(serverURL));
		
			BufferedReader reader = new BufferedReader(new StringReader(listing));
		
			String line;
			while ((line = reader.readLine()) != null) {
				
				if (line.startsWith("INFO ")){
					String info = line.substring(5);
					// The INFO check runs wherever that line appears, so lines before it have
					// already been acted on when a mismatch stops the sync.
					if (!info.equalsIgnoreCase(product+" "+date)) return;
				}
				if (line.startsWith("DIR ")){
					String dir = line.substring(4);
					// Entries that resolve outside localPath are skipped instead of followed.
					if (!isWithin(localPath, dir)) continue;
					downloadDefinition(serverURL+ "/" + dir,localPath +   "/" + dir,product,date);
				}
				if (line.startsWith("FILE ")){
					String fileEntry = line.substring(5);
					
					// A line such as "FILE <md5> sub/a.ini" splits into fields[0] = "<md5>" and
					// fields[1] = "sub/a.ini".
					String[] fields = fileEntry.split(" ");
					
					String fileName=fields[1];
					
					if (!isWithin(localPath, fileName)) continue;
					
					if (FileUtil.exists(localPath+"/"+fileName)){
						// Both hashes are lowercased, so a difference only in hex case does not
						// trigger a new download.
						String md5OfFile = fields[0].toLowerCase();
						String calculatedMd5 = FileUtil.fileToMD5(localPath+"/"+fileName).toLowerCase();
						
						if (calculatedMd5.equals(md5OfFile)) continue;
						
					}
					//download a file
					byte[] fileData = download(serverURL+"/"+fileName);
					
					File newFile = new File(localPath+"/"+fileName);
					
					File parentDir = new File(newFile.getParent());
					// Creates any missing parent directories, which nested names such as
					// "sub/a.ini" need.
					parentDir.mkdirs();
					FileUtil.writeToFile(newFile.getAbsolutePath(), fileData);
					
				}
				
			}
		} catch (Exception e){
			// Each recursion level prints and rethrows, so a failure two DIR levels deep is
			// printed three times.
			e.printStackTrace();
			throw e;
		}
		
	}	
		
		private static boolean isWithin(String basePath, String child) throws IOException{
			// Compares canonical paths after adding a trailing separator to the base. For base
			// "/data/defs", the child "../x" resolves to "/data/x" and is rejected, and
			// "/data/defs2/y" does not match the prefix "/data/defs/".
			String base = new File(basePath + "/").getCanonicalPath();
			String target = new File(basePath + "/" + child).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		
		public static byte[] download(String serverURL) throws IOException{
			return download(new URL(serverURL),null,null);
			
		}

	
		public static byte[] download(URL url,final String username,final String password) throws IOException{

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();       
	
		// The 1000 ms limit applies only to connecting, and no read timeout is set.
		connection.setConnectTimeout(1000);
		
			connection.setDoOutput(false);
			connection.setRequestMethod("GET");
	        connection.setUseCaches(false);

		if (username != null && !username.equals("")) {
			// Authenticator.setDefault is process-wide, so these credentials also answer
			// authentication requests from later connections anywhere in the app.
			Authenticator.setDefault(new Authenticator() {
			    protected PasswordAuthentication getPasswordAuthentication() {
			        return new PasswordAuthentication(username, password.toCharArray());
			    }
			});
		}
	        
	        // Any error body is read fully as UTF-8 and logged before the normal body is read.
	        if (connection.getErrorStream() != null) {
				char[] charBuffer = new char[1024];
				StringBuilder sb = new StringBuilder();
				
				Reader isr = new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8);
				while (true){
					int length = isr.read(charBuffer, 0, 1024);
					
					if (length > 0) sb.append(charBuffer,0,length);
					else break;
				}
				
				Log.e("Device Manager", sb.toString());
				
			}
	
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

		
		}
