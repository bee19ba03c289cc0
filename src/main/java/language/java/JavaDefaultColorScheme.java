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
		colors[COMMENT] = Color.blue;
		
		/* Tokens 80 bis 84 teilen sich eine Farbe und sind fett */
		Color gold = new Color(140, 0, 60);
		for(int token = TRUE; token <= NULL; token++)
		{
			colors[token] = gold;
			styles[token] = Font.BOLD;
		}
		
		/* grüne Symbole */
		for(int op = COMMA; op <= ARRAY; op++)
		{
			colors[op] = new Color(0, 150, 0);
		}
		
		/* Fette Operatoren... */
		int[] specialOperators = {INSTANCEOF, NEWARRAY, NEWINSTANCE, NEWFROMNAME, FIELD, NEW, INC, DEC, GOTO};
		// This runs after the green loop, so its entries win: NEWARRAY to NEWFROMNAME end up bold
		// in (140, 0, 60), not green. Every constructor call rewrites the same static entries in
		// this order.
		for(int op : specialOperators)
		{
			colors[op] = new Color(140, 0, 60);
			styles[op] = Font.BOLD;
		}
		
		/* auch fett, eigene Farbe */
		for(int type = BYTE; type <= BOOLEAN; type++)
		{
			colors[type] = new Color(0, 160, 50);
			styles[type] = Font.BOLD; 			
		}
		
		for(int statement = IF; statement <= VARDECLARATION; statement++)
		{
			colors[statement] = new Color(140, 0, 60);
			styles[statement] = Font.BOLD; 			
		}
		
		/* Werte */
		for(int value = BOOLEANVAL; value <= STRINGVAL; value++)
		{
			colors[value] = Color.magenta;
		}
		
		for(int declaration = CLASS; declaration <= INTERFACE; declaration++)
		{
			colors[declaration] = new Color(0, 160, 50);
			styles[declaration] = Font.BOLD;
		}
		
		colors[IMPORT] = colors[PACKAGE] = new Color(200, 0, 0);
		styles[PACKAGE] = Font.BOLD;
		styles[IMPORT] = Font.BOLD;
		
		colors[THROWS] = new Color(0, 160, 50);
		styles[THROWS] = Font.BOLD;
		
		for(int modifier = PRIVATE; modifier <= STRICTFP; modifier++)
		{
			colors[modifier] = new Color(0, 160, 50);
			styles[modifier] = Font.BOLD; 			
		}
	}
}
