package language.html;

import java.awt.Color;
import java.awt.Font;

/**
 * class for keeping information about token read from a document defined
 * by HTMLEditorKit.
 * @see {@link EditorPane}
 * @see {@link HTMLEditorKit}
 * these constants represents different token and their different styles
 */
public class HTMLToken {
	/**
	 * Kind values also order the patterns in HTMLView, where a higher kind replaces a lower one
	 * starting at the same offset.
	 */
	public static final int TAG_CDATA_START = 0;
	public static final int TAG_CDATA_END = 1;
	public static final int TAG_PATTERN = 2;
	public static final int TAG_ATTRIBUTE_PATTERN = 3;
	public static final int TAG_END_PATTERN = 4;
	public static final int TAG_ATTRIBUTE_VALUE = 5;
	public static final int TAG_COMMENT = 6;
	public static final int TAG_DOCTYPE = 7;

	/**
	 * Indexed by kind, so entry order must match constants 0..7; fontStyles likewise.
	 */
	private static final Color[] colors = {
		   new Color( 0, 160, 50),	// TAG_CDATA_START
		   new Color(0, 160, 50),	// TAG_CDATA_END
		   new Color(0, 160, 50),	// TAG_PATTERN
		   new Color(140, 0, 60),	// TAG_ATTRIBUTE_PATTERN
		   new Color(0, 160, 50),	// TAG_END_PATTERN
		   Color.MAGENTA,			// TAG_ATTRIBUTE_VALUE
		   Color.BLUE,				// TAG_COMMENT
		   Color.decode("#707070")	// TAG_DOCTYPE
	};

	private static final int[] fontStyles={
		Font.BOLD,		// TAG_CDATA_START
		Font.BOLD,		// TAG_CDATA_END
		Font.BOLD,		// TAG_PATTERN
		Font.BOLD,		// TAG_ATTRIBUTE_PATTERN
	 	Font.BOLD,		// TAG_END_PATTERN
	 	Font.PLAIN,		// TAG_ATTRIBUTE_VALUE
	 	Font.PLAIN,		// TAG_COMMENT
	 	Font.ITALIC,	// TAG_DOCTYPE
	};
	
	/**
	 * Relative to the text scanned in HTMLView.draw, this is the end of the whole match, not just
	 * group 1.
	 */
	private int endPos;	// token end position (start position comes in TreeMap as key)
	private int kind;
	
	public HTMLToken(int endPos, int kind) {
		this.endPos = endPos;
		this.kind = kind;
	}

	public int getKind() { return kind; }
	public int getEndPos() { return endPos; }
	/**
	 * Kinds outside 0..7 fall back to black and plain style.
	 */
	public Color getColor() { if ( kind >= TAG_CDATA_START && kind <= TAG_DOCTYPE ) return colors[kind]; else return Color.BLACK; }
	public int getFontStyle() { if ( kind >= TAG_CDATA_START && kind <= TAG_DOCTYPE ) return fontStyles[kind]; else return Font.PLAIN; }
	
}
