/*
 * Parses Intel HEX text into a byte array. Data records are appended in the order they appear, and
 * an end-of-file record must be present or read throws.
 */
package elrino.devicemanager.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class IntelHex {
	private ByteArrayOutputStream hexData = new ByteArrayOutputStream();
	
	public void read(String data) throws IOException{
		String[] lines = data.split("\n");
		boolean finished=false;
		
		for (String line: lines){
			// 11 characters is the shortest record: colon, length, address, type and checksum. The
			// address (columns 3-6) and the checksum are not read. A length of "03" takes the 6
			// digits starting at column 9.
			if (line.length()<11 || !line.startsWith(":")) continue;
			
			String length = line.substring(1,3);
			String recordType = line.substring(7,9);
		
			if (recordType.equals("00")){
				int len = Integer.parseInt(length, 16);

				String dataDigits=line.substring(9,9+len*2);
				
				byte[] bytes=new byte[len];
				
				for (int i=0;i<len;++i){
					bytes[i]=(byte) Integer.parseInt(dataDigits.substring(i*2, i*2+2), 16);
				}
				
				hexData.write(bytes);
			} else if (recordType.equals("01")){
				//EOF
				finished=true;
			}
		}
	
		if (!finished) throw new IOException("No regular intel hex file end");
	}
	
	public byte[] getBuffer(){
		return hexData.toByteArray();
	}
}
