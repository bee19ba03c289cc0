/*
 * Maps each token-kind constant from JavaColorScheme to a color and a font style for Java
 * highlighting. The constructor fills two static tables, mostly by ranges of constant values, and
 * getColor and getStyle read them. Because the tables are static, every new instance rewrites the
 * same shared entries.
 */
package language.java;

import java.awt.Color;
import java.awt.Font;

public class JavaShineColorScheme implements JavaColorScheme{

	/**
	 * Kinds that never get a color stay null here and are drawn black by getColor.
	 */
	private final static Color[] colors = new Color[151];
	private final static int[] styles = new int[151];
	
	public JavaShineColorScheme(){
		colors[COMMENT] = Color.BLUE;
		colors[TRUE] = colors[FALSE] = colors[THIS] = colors[SUPER] = colors[NULL] =
			new Color(60, 200, 60);
		styles[TRUE] = styles[FALSE] = styles[THIS] =
		styles[SUPER] = styles[NULL] = Font.BOLD;
		
		// Covers every value from COMMA to ARRAY inclusive, so it depends on how those constants
		// are ordered numerically.
		for(int i = COMMA; i <= ARRAY; i++){
			colors[i] = new Color(60, 200, 60);
		}
		
		int [] specialOperators = new int[]{
				INSTANCEOF, NEWARRAY, NEWINSTANCE, NEWFROMNAME,
				FIELD, NEW, INC, DEC, GOTO};
		
		// Runs after the COMMA to ARRAY loop so these entries override its green; GOTO lies outside
		// that range and is set only here.
		for(int op : specialOperators){
			colors[op] = new Color(150, 0, 0);
			styles[op] = Font.BOLD;
		}
		for(int i = BYTE; i <= BOOLEAN; i++){
			colors[i] = new Color(60, 200, 60);
			styles[i] = Font.BOLD;
		}
		for(int i = IF; i <= VARDECLARATION; i++){
			colors[i] = new Color(60, 200, 60);
			styles[i] = Font.BOLD;
		}
		for(int i = BOOLEANVAL; i <= STRINGVAL; i++){
			colors[i] = Color.MAGENTA;
		}
		
		for(int i = CLASS; i <= INTERFACE; i++){
			colors[i] = Color.RED;
			styles[i] = Font.BOLD;
		}
		
		colors[IMPORT] =
		colors[PACKAGE] = new Color(130, 0, 150);
		styles[IMPORT] =
		styles[PACKAGE] = Font.BOLD;
		
		colors[THROWS] = Color.RED;
		styles[THROWS] = Font.BOLD;
		
		for(int i = PRIVATE; i <= STRICTFP; i++){
			colors[i] = Color.RED;
			styles[i] = Font.BOLD;
		}
	}
	
	/**
	 * Out-of-range kinds and kinds the constructor never assigned both fall back to black.
	 */
	public Color getColor(int i){
		if(i >= colors.length || i < 0){
			return Color.BLACK;
		}
		if(colors[i] == null){
			return Color.BLACK;
		}
		return colors[i];
	}
	
	/**
	 * Unassigned entries hold 0, which is Font.PLAIN, so only out-of-range kinds need the explicit
	 * fallback.
	 */
	public int getStyle(int i){
		if(i >= styles.length || i < 0){
			return Font.PLAIN;
		}
		return styles[i];
	}
	
}
