package language.java;

import java.awt.Color;
import java.awt.Font;

public class JavaShineColorScheme implements JavaColorScheme{

	/**
	 * Static, so every constructor call rewrites the same shared tables; 151 entries cover indexes
	 * 0 to 150.
	 */
	private final static Color[] colors = new Color[151];
	private final static int[] styles = new int[151];
	
	public JavaShineColorScheme(){
		colors[146] = Color.BLUE;
		colors[80] = colors[81] = colors[82] = colors[83] = colors[84] =
			new Color(60, 200, 60);
		styles[80] = styles[81] = styles[82] =
		styles[83] = styles[84] = Font.BOLD;
		
		for(int i = 0; i <= 57; i++){
			colors[i] = new Color(60, 200, 60);
		}
		
		int [] specialOperators = new int[]{
				25, 41, 42, 43,
				46, 49, 50, 51, 58};
		
		// Runs after the 0–57 loop so these entries override its green; 58 lies outside that range
		// and is set only here.
		for(int op : specialOperators){
			colors[op] = new Color(150, 0, 0);
			styles[op] = Font.BOLD;
		}
		for(int i = 70; i <= 78; i++){
			colors[i] = new Color(60, 200, 60);
			styles[i] = Font.BOLD;
		}
		for(int i = 90; i <= 108; i++){
			colors[i] = new Color(60, 200, 60);
			styles[i] = Font.BOLD;
		}
		for(int i = 61; i <= 69; i++){
			colors[i] = Color.MAGENTA;
		}
		
		for(int i = 111; i <= 114; i++){
			colors[i] = Color.RED;
			styles[i] = Font.BOLD;
		}
		
		colors[110] =
		colors[115] = new Color(130, 0, 150);
		styles[110] =
		styles[115] = Font.BOLD;
		
		colors[144] = Color.RED;
		styles[144] = Font.BOLD;
		
		for(int i = 120; i <= 131; i++){
			colors[i] = Color.RED;
			styles[i] = Font.BOLD;
		}
	}
	
	/**
	 * Out-of-range or unset indexes fall back to black.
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
	
	public int getStyle(int i){
		if(i >= styles.length || i < 0){
			return Font.PLAIN;
		}
		// Unset entries hold 0, which is Font.PLAIN.
		return styles[i];
	}
	
}
