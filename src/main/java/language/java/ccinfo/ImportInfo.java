/*
 * Completion entry that holds an import string exactly as given and shows it unchanged.
 */
package language.java.ccinfo;

import language.CCInfo;

public class ImportInfo extends CCInfo {

	public ImportInfo(String s){
		info = s;
	}
	
	public String toString(){
		return info;
	}
	
	public int getType(){
		return IMPORT;
	}
	
}
