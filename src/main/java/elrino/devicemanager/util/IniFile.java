package elrino.devicemanager.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * library for the handling of string based ini files
 * like messagedefinition files
 * 
 * possibility of direct string access (setString and getString)
 */


public class IniFile {
	/**
	 * Keyed by section name. Since this is a HashMap, save writes sections and keys in no fixed
	 * order.
	 */
	private final Map<String,Section> sections=new HashMap<String, Section>();
	
	
	/**
	 * Default constructor
	 * create an empty IniFile
	 */
	public IniFile(){
		
	}
	
	/**
	 * clone constructor
	 */
	public IniFile(IniFile ini){
	  // Each section is copied into a new Section, so later edits to either IniFile do not show up
	  // in the other.
	  for (Section source : ini.sections.values()){
		Section copy = new Section();
		copy.name=source.name;
		for (Map.Entry<String, String> value : source.values.entrySet()) 
			copy.setString(value.getKey(), value.getValue());
		
		sections.put(source.name,copy);
	  }
	  
	}
	
	/**
	 * insert another inifile to this file, depends in the insertmode how existing sections or values are overwritten
	 * @throws Exception
	 */
	public void insert(IniFile inifile, InsertMode mode) throws Exception{
		// CLASH_CAUSE_ERROR throws on the first existing section or key, and sections merged
		// before that stay merged. IF_NOT_EXISTS_SECTION skips existing sections entirely.
		// IF_NOT_EXISTS_KEY keeps existing values. OVERRIDE_ALL overwrites them.
		for (Section source : inifile.sections.values()){
			if (containsSection(source.name)){
				if (mode == InsertMode.INSERT_CLASH_CAUSE_ERROR) throw new Exception("Section already exists: "+source.name);
				else if (mode== InsertMode.INSERT_IF_NOT_EXISTS_SECTION) continue;
			} else {
				addSection(source.name);
			}
			
			Section target = getSection(source.name);
			for (Map.Entry<String, String> value : source.values.entrySet()) {
				 if (target.containsKey(value.getKey())){
					if (mode == InsertMode.INSERT_CLASH_CAUSE_ERROR) throw new Exception("Value already exists: "+source.name+"."+value.getKey());
					if (mode== InsertMode.INSERT_IF_NOT_EXISTS_KEY) continue;
				}
				target.setString(value.getKey(), value.getValue());
			}
			
		}
	}
	
	
	/**
	 * save this ini file to a specified file 
	 * @throws IOException
	 */
	public void save(String filename) throws IOException{
		// PrintWriter(String) creates or truncates the file; saveToWriter closes it.
		PrintWriter writer = new PrintWriter(filename);
		saveToWriter(writer);
	}
	
	
	public String saveToString(){
		StringWriter writer= new StringWriter(); 
		
		// saveToWriter closes the PrintWriter, but closing a StringWriter has no effect, so
		// toString still works afterwards.
		saveToWriter(new PrintWriter(writer));
		
		writer.flush();
		
		return writer.toString();
	}
	
	private void saveToWriter(PrintWriter writer){
		for (Section s : sections.values()){
			writer.println("["+s.name+"]");
			
			for (Map.Entry<String, String> value : s.values.entrySet()) 
				writer.println(value.getKey()+"="+value.getValue());
			
			writer.println();
			writer.println();
		}
		
		writer.flush();
		writer.close();
		
	}
	
	
	/**
	 * load an ini file from a specified file
	 * @throws IOException
	 */
	public void load(String filename) throws IOException{
		loadFromString(FileUtil.readTextFromFile(filename));
	}
	
	public void loadFromString(String text){
		 // Splits on "\r\n", a lone "\n" or a lone "\r".
		 loadFromLines(text.split("\\r?\\n|\\r"));
		}
	
	private void loadFromLines(String[] lines){
		Section section= null;
		
		for (String line : lines){
			line=line.trim();
			
			// Any trimmed line starting with "[" opens a section, and its last character is
			// dropped as the bracket, so "[a]" gives "a". Repeating a name replaces the earlier
			// section. Lines before the first section are ignored.
			if (line.startsWith("[")){
				String name = line.substring(1, line.length()-1);
				section=new Section();
				section.name=name;
				
				sections.put(name, section);
			} else if (section!=null){
				if (line=="" || line.startsWith(";")) continue;
				
				int idx = line.indexOf('=');
				
				// idx>0 skips lines with no "=" and lines starting with "=". Only the first "="
				// splits, so "a=b=c" gives key "a" and value "b=c".
				if (idx>0){
					String key=line.substring(0, idx);
					String value=line.substring(idx+1);
					
					section.setString(key.trim(), value.trim());
				}
			}
				
		}	
	}

	/**
	 * Check if specified section is in the inifile 
	 */
	public boolean containsSection(String name){
		return sections.containsKey(name);
	}
	
	/**
	 * get Section of the IniFile
	 * return null if no section found
	 */
	public Section getSection(String name){
		if (sections.containsKey(name)) return sections.get(name);
		else return null;
	}
	
	/**
	 * adds a new section to the IniFile
	 */
	public Section addSection(String name){
		Section s=new Section();
		s.name=name;
		sections.put(name, s);
		return s;
	}
	
	/**
	 * removes a section from the inifile
	 */
	public void removeSection(String name){
		sections.remove(name);
	}
	
	public void clear(){
		sections.clear();
	}
	
	public enum InsertMode{
		INSERT_CLASH_CAUSE_ERROR,
		INSERT_IF_NOT_EXISTS_SECTION,
		INSERT_IF_NOT_EXISTS_KEY,
		OVERRIDE_ALL
	}
	
	/**
	 * Returns the live map, so changes made through it change this file.
	 */
	public Map<String, Section> getSections(){
		return sections;
	}

	/**
	 * One Section of the Ini File
	 *
	 */
	public static class Section{
		public String name;
		private final Map<String, String> values = new HashMap<String, String>();
		
		
		
		public boolean containsKey(String key){
			return values.containsKey(key);
		}
		
		public void removeKey(String key){
			values.remove(key);
		}
		
		public void clear(){
			values.clear();
		}
		
		public int getNumber(String key,int def){
			// Throws NumberFormatException if the stored text is not a decimal int.
			if (values.containsKey(key)) return Integer.parseInt(values.get(key));
			else return def;
		}
		
		public void setNumber(String key,int value){
			values.put(key, String.valueOf(value));
		}

		public boolean getBool(String key,boolean def){
			if (values.containsKey(key)){
				// Only "1" reads as true; "true" or "yes" read as false.
				return values.get(key).equals("1");
			}
			else return def;
		}
		
		public void setBool(String key,boolean value){
			values.put(key, (value) ? "1":"0");
		}

		public String getString(String key,String def){
			if (values.containsKey(key)) return values.get(key);
			else return def;
		}
		
		public void setString(String key,String value){
			values.put(key, value);
		}

		public Map<String,String> getValues(){
			return values;
		}
	}
	
}
