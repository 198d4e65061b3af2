/*
 * Reads and writes primitive fields across an object graph by dotted paths such as "a.b.c".
 * analyse flattens an object into a map from these paths to long values, and getValue and setValue
 * follow a path back down one segment at a time. Each segment is looked up with getDeclaredField,
 * which sees only fields declared on that object's own runtime class.
 */
package elrino.devicemanager.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ReflectionUtil {

	public static HashMap<String,Long> analyse(Object obj){
		
		HashMap<String,Long> result = new HashMap<String,Long>();
				
		Field[] fields=obj.getClass().getDeclaredFields();
		
		for (int i=0;i<fields.length;++i){
			
			String fieldName=fields[i].getName();
			
			try{
				// getLong succeeds for long fields and for types that widen to long (int, short,
				// byte, char). For any other field the value is flattened recursively and its keys
				// are prefixed with "fieldName.".
				long value=fields[i].getLong(obj);
				result.put(fieldName, value);
			} catch (Exception e){
				try {
					HashMap<String,Long> map = analyse(fields[i].get(obj));
					
					for (Map.Entry<String, Long> entry: map.entrySet()){
						result.put(fieldName+"."+entry.getKey(),entry.getValue());
					}
				} catch (Exception e1) {
					// When a nested value cannot be analysed, the error is printed and the field
					// is left out of the result.
					e1.printStackTrace();
				}
				
				
			}
		}
		return result;
	}


	public static void setValue(String fieldName,long value,Object obj) throws Exception{
		
		
		if (fieldName.contains(".")){
			int idx = fieldName.indexOf('.');
			String name = fieldName.substring(0, idx);
			String restOfPath = fieldName.substring(idx+1);
			
			// for arrays the path element is the element index
			if (obj.getClass().isArray()){
				// In an array, the segment is an element index. For example, "cfg.2.gain" means
				// field cfg, then element 2, then field gain.
				setValue(restOfPath,value,Array.get(obj, Integer.parseInt(name)));
				return;
			}
			
			Object child = obj.getClass().getDeclaredField(name).get(obj);
			
			setValue(restOfPath,value,child);
		} else {
	
			Field f = obj.getClass().getDeclaredField(fieldName);
						
			// An int, short, byte or char field needs its own setter, because a long cannot be
			// narrowed by setLong. All other types go through setLong.
			if (f.getType() == Integer.TYPE){
				f.setInt(obj,(int)value);
			} else if (f.getType() == Short.TYPE){
				f.setShort(obj,(short)value);
			} else if (f.getType() == Byte.TYPE){
				f.setByte(obj,(byte)value);
			} else if (f.getType() == Character.TYPE){
				f.setChar(obj,(char)value);
			} else {
				f.setLong(obj,value);
			}
		}


	}
	
	
	public static long getValue(String fieldName,Object obj) throws Exception{
		if (fieldName.contains(".")){
			int idx = fieldName.indexOf('.');
			String name = fieldName.substring(0, idx);
			String restOfPath = fieldName.substring(idx+1);
			
			// Here every segment is resolved as a declared field name, each one on the object
			// found by the previous segment.
			Object child = obj.getClass().getDeclaredField(name).get(obj);
	
			return getValue(restOfPath,child);
			
		}else{
			
			Field f = obj.getClass().getDeclaredField(fieldName);
						
			return f.getLong(obj);
		}

	}
}
