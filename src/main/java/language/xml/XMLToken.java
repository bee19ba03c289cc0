/*
 * Pairs a token kind with an end offset for XML highlighting. Kinds 0 to 6 index parallel color
 * and style tables, and any other kind maps to plain black.
 */
package language.xml;

import java.awt.Color;
import java.awt.Font;

public class XMLToken{

	public final static int TAG_CDATA_START = 0; 
	public final static int TAG_CDATA_END = 1;
	public final static int TAG_PATTERN = 2;
	public final static int TAG_ATTRIBUTE_PATTERN = 3;
	public final static int TAG_END_PATTERN = 4; 
	public final static int TAG_ATTRIBUTE_VALUE = 5;
	public final static int TAG_COMMENT = 6;
	
	
	/**
	 * Entries must stay in the same order as the kind constants above, which index them.
	 */
	private final static Color[] colors = new Color[]{
		new Color(0, 160, 50),
		new Color(0, 160, 50),
		new Color(0, 160, 50),
		new Color(140, 0, 60),
		new Color(0, 160, 50),
		Color.MAGENTA,
		Color.BLUE
	};
	
	private final static int[] fontStyles = new int[]{
		Font.BOLD,
		Font.BOLD,
		Font.BOLD,
		Font.BOLD,
		Font.BOLD,
		Font.PLAIN,
		Font.PLAIN
	};
	
	private int endPos;
	private int kind;
	
	/**
	 * XMLView passes match ends relative to the scanned lines. For comment runs it passes an
	 * absolute offset, but only the color and style are read from those tokens.
	 */
	public XMLToken(int pos, int kind){
		endPos = pos;
		this.kind = kind;
	}
	
	public int getKind(){
		return kind;
	}
	
	public int getEndPos(){
		return endPos;
	}
	
	public Color getColor(){
		if(kind < 0 || kind > TAG_COMMENT)
			return Color.BLACK;
		return colors[kind];
	}
	
	public int getFontStyle(){
		if(kind < 0 || kind > TAG_COMMENT)
			return Font.PLAIN;
		return fontStyles[kind];
	}
	
}
