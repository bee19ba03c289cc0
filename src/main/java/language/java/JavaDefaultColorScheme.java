package language.java;

import java.awt.Color;
import java.awt.Font;

/**
 * Farbschema des Codes (bzw. einzelner Token)
 */
public class JavaDefaultColorScheme implements JavaColorScheme
{
	/**
	 * The tables are static and shared by all instances. Valid indices are 0 to 150; anything else
	 * reads as black and Font.PLAIN.
	 */
	private static final Color[] colors;
	private static final int[] styles;

	/* initialisieren der Klassenvariablen */
	static
	{
		colors = new Color[151];
		styles = new int[151];
	}

	/** 
	 * Liefert die Farbe eines Tokens, schwarz falls keine gesetzt ist
	 */
	public Color getColor(int token)
	{
		if(((token >= colors.length) || (token < 0)) || (colors[token] == null))
			return Color.black;
		else
			return colors[token];
	}
	
	/**
	 * Unset entries hold 0, which equals Font.PLAIN.
	 */
	public int getStyle(int token)
	{
		if(((token < 0) || (token >= styles.length)))
			return Font.PLAIN;
		else
			return styles[token];
	}	
	
	/**
	 * Konstruktor
	 * Setzt Standards des Default-Color Scheme
	 */
	public JavaDefaultColorScheme()
	{
		/* Kommentare */
		colors[146] = Color.blue;
		
		/* Tokens 80 bis 84 teilen sich eine Farbe und sind fett */
		Color gold = new Color(140, 0, 60);
		for(int token = 80; token <= 84; token++)
		{
			colors[token] = gold;
			styles[token] = Font.BOLD;
		}
		
		/* grüne Symbole */
		for(int op = 0; op <= 57; op++)
		{
			colors[op] = new Color(0, 150, 0);
		}
		
		/* Fette Operatoren... */
		int[] specialOperators = {25, 41, 42, 43, 46, 49, 50, 51, 58};
		// This runs after the green loop, so its entries win: 41 to 43 end up bold in (140, 0,
		// 60), not green. Every constructor call rewrites the same static entries in this order.
		for(int op : specialOperators)
		{
			colors[op] = new Color(140, 0, 60);
			styles[op] = Font.BOLD;
		}
		
		/* auch fett, eigene Farbe */
		for(int type = 70; type <= 78; type++)
		{
			colors[type] = new Color(0, 160, 50);
			styles[type] = Font.BOLD; 			
		}
		
		for(int statement = 90; statement <= 108; statement++)
		{
			colors[statement] = new Color(140, 0, 60);
			styles[statement] = Font.BOLD; 			
		}
		
		/* Werte */
		for(int value = 61; value <= 69; value++)
		{
			colors[value] = Color.magenta;
		}
		
		for(int declaration = 111; declaration <= 114; declaration++)
		{
			colors[declaration] = new Color(0, 160, 50);
			styles[declaration] = Font.BOLD;
		}
		
		colors[110] = colors[115] = new Color(200, 0, 0);
		styles[115] = Font.BOLD;
		styles[110] = Font.BOLD;
		
		colors[144] = new Color(0, 160, 50);
		styles[144] = Font.BOLD;
		
		for(int modifier = 120; modifier <= 131; modifier++)
		{
			colors[modifier] = new Color(0, 160, 50);
			styles[modifier] = Font.BOLD; 			
		}
	}
}
