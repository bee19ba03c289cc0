/*
 * Supplies the views that paint HTML source with syntax colors. The factory makes an HTMLView per
 * element; on each insert or removal that wrapped plain view asks HTMLDocument to recompute
 * comment flags on the touched lines, then repaints. To paint a range it runs eight regular
 * expressions over the whole lines covering it and keys the hits by start offset. It then draws
 * the text in runs: comment spans taken from line attributes, matched tokens in their HTMLToken
 * color and style, and the rest in plain black, or everything in white when selected.
 */
package language.html;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Shape;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.WrappedPlainView;

/**
 * class to preparing document for viewing in EditorPane
 * @see EditorPane
 * method draw overrided to change different painting style for
 * tag, value, attribute, comment, etc.
 * @see HTMLToken 
 */
public class HTMLContext extends StyleContext implements ViewFactory {
	public View create(Element elem) {
		return new HTMLView(elem);
	}

	/**
	 * method draw overrided to change different painting style for
	 * tag, value, attribute, comment, cdata, doctype.
	 */
	static class HTMLView extends WrappedPlainView {
		/**
		 * Static, so all views share one map; each constructor replaces it with a fresh copy of
		 * the same patterns, keyed by token kind so iteration runs in ascending kind.
		 */
		private static TreeMap<Integer, Pattern> patternTokens;
		
		/**
		 * In every pattern group 1 marks where the token begins, while the end of the whole match
		 * marks where it stops.
		 */
		private static final String TAG_CDATA_START = "(\\<!\\[CDATA\\[).*";
		private static final String TAG_CDATA_END = ".*(]]>)";
		private static final String TAG_PATTERN = "(</?\\w*)\\s?>?";
		private static final String TAG_ATTRIBUTE_PATTERN = "(^|\\s)(\\w*)\\=";
		private static final String TAG_END_PATTERN = "(>|/>)";
		/**
		 * Example: on id="a" group 1 starts at the opening quote and the match ends after the
		 * closing one, so only the quoted value gets the value color.
		 */
		private static final String TAG_ATTRIBUTE_VALUE = "\\w*\\=(\"[^\"]*\")";
		private static final String TAG_COMMENT = "(<!--(.*?-->|.*))";
		private static final String TAG_DOCTYPE = "(<!DOCTYPE.*(>)?)";
		
		public HTMLView(Element element) {
			// True turns on wrapping at word boundaries.
			super(element, true);
			patternTokens = new TreeMap<Integer, Pattern>();
			patternTokens.put(HTMLToken.TAG_CDATA_START, Pattern.compile(TAG_CDATA_START));
			patternTokens.put(HTMLToken.TAG_CDATA_END, Pattern.compile(TAG_CDATA_END));
			patternTokens.put(HTMLToken.TAG_PATTERN, Pattern.compile(TAG_PATTERN));
			patternTokens.put(HTMLToken.TAG_ATTRIBUTE_PATTERN, Pattern.compile(TAG_ATTRIBUTE_PATTERN));
			patternTokens.put(HTMLToken.TAG_END_PATTERN, Pattern.compile(TAG_END_PATTERN));
			patternTokens.put(HTMLToken.TAG_ATTRIBUTE_VALUE, Pattern.compile(TAG_ATTRIBUTE_VALUE));
			patternTokens.put(HTMLToken.TAG_COMMENT, Pattern.compile(TAG_COMMENT));
			patternTokens.put(HTMLToken.TAG_DOCTYPE, Pattern.compile(TAG_DOCTYPE));
		}
		
        public void insertUpdate(DocumentEvent chng, Shape a, ViewFactory f) {
            super.insertUpdate(chng, a, f);
            HTMLDocument doc = (HTMLDocument) getDocument();
            Element root = doc.getDefaultRootElement();
            DocumentEvent.ElementChange changes = chng.getChange(root);
            // A change record exists only when lines were added or removed; then every new line is
            // rescanned, otherwise only the line holding the offset.
            if (changes != null) {
                Element[] elems = changes.getChildrenAdded();
                doc.updateComments(elems);
            } else {
                Element []elems = new Element[1];
                elems[0] = root.getElement(root.getElementIndex(chng.getOffset()));
                doc.updateComments(elems);
            }
    		// The whole container is repainted, since a comment opened or closed here can change
    		// the flags of later lines.
    		getContainer().repaint();
        }
		
        public void removeUpdate(DocumentEvent chng, Shape a, ViewFactory f) {
            super.removeUpdate(chng, a, f);
            HTMLDocument doc = (HTMLDocument) getDocument();
            Element root = doc.getDefaultRootElement();
            // After a removal the surrounding text is joined into the line at the offset, so that
            // single line is rescanned.
            Element []elems = new Element[1];
            elems[0] = root.getElement(root.getElementIndex(chng.getOffset()));
            doc.updateComments(elems);
    		getContainer().repaint();
        }

		protected int drawUnselectedText(Graphics g, int x, int y,
				int startPos, int endPos) throws BadLocationException {
			return draw(g, x, y, startPos, endPos, true);
		}
		
		protected int drawSelectedText(Graphics g, int x, int y,
				int startPos, int endPos) throws BadLocationException {
			return draw(g, x, y, startPos, endPos, false);
		}
		
		private int draw(Graphics g, int x, int y,
				int startPos, int endPos, boolean withColors) throws BadLocationException {
			Document doc = getDocument(); //TODO get document from here its ok ???
			Element root = doc.getDefaultRootElement();
			// The scan widens to whole lines so the patterns see full context; keys in tokenMap
			// are offsets relative to startScan.
			int startScan = root.getElement(root.getElementIndex(startPos)).getStartOffset();
			int endScan = root.getElement(root.getElementIndex(endPos)).getEndOffset();
			String text = doc.getText(startScan, endScan-startScan);
			TreeMap<Integer, HTMLToken> tokenMap = new TreeMap<Integer, HTMLToken>();
			for (Map.Entry<Integer, Pattern> entry : patternTokens.entrySet()) {
				Matcher matcher = entry.getValue().matcher(text);
	        	// TreeMap.put replaces an entry at the same start, and kinds are visited in
	        	// ascending order, so the higher kind wins: at "<!--" the tag pattern also matches
	        	// "<", but the comment entry, kind 6, overwrites kind 2.
	        	while (matcher.find())
	        		tokenMap.put(matcher.start(1), new HTMLToken(matcher.end(), entry.getKey()) );
			}
			Segment segment = this.getLineBuffer();
			Font font = g.getFont();
			// A plain copy of the current font; each run derives its style from this family and
			// size.
			font = new Font(font.getFamily(), Font.PLAIN, font.getSize());
			// selected text is painted white
			if (!withColors) g.setColor(Color.WHITE);
			HTMLToken lastToken = null;
			for (Map.Entry<Integer, HTMLToken> entry : tokenMap.entrySet()) {
				if (startPos >= endPos)
					break;
				HTMLToken token = entry.getValue();
				int start = startScan + entry.getKey(), endComment;
				int end = startScan + token.getEndPos();
				// search first appeared comment
				int pos;
				// Walks forward while the line's comment attribute marks the character, with its
				// position taken relative to its line, as inside a comment; endComment is the
				// first position that is not.
				for(pos = startPos; pos < endPos; pos++) {
					Element elem = root.getElement(root.getElementIndex(pos));
					if (elem == null) break;
					AttributeSet ats = elem.getAttributes();
					if (ats.isDefined(HTMLDocument.CommentAttribute.comment) && ((HTMLDocument.CommentAttribute)(ats.getAttribute(HTMLDocument.CommentAttribute.comment))).isComment(pos-elem.getStartOffset()) == true) continue;
					break;
				}
				endComment = pos;
				if (startPos < endComment) { // paint text with special comment ...
					HTMLToken comment = new HTMLToken(startPos, HTMLToken.TAG_COMMENT);
					if (withColors) g.setColor(comment.getColor());
					g.setFont(new Font(font.getFamily(), comment.getFontStyle(), font.getSize()));
					doc.getText(startPos, endComment-startPos, segment);
					x = Utilities.drawTabbedText(segment, x, y, g, this, startPos);
					startPos = endComment;
				}
				// Skips tokens that end at or before the paint position or begin at or after the
				// end of the range.
				if (end <= startPos || start >= endPos || (lastToken != null && start < lastToken.getEndPos()))
					continue;
				if (startPos < start) {
					// paint text with default color ...
					if(withColors) g.setColor(Color.BLACK);
					g.setFont(font);
					doc.getText(startPos, start-startPos, segment);
					x = Utilities.drawTabbedText(segment, x, y, g, this, startPos);
					startPos = start;
				}
				// paint token text ...
				if(withColors) g.setColor(token.getColor());
				g.setFont(new Font(font.getFamily(), token.getFontStyle(), font.getSize()));
				// Clamped so a token running past this range is cut: a token from 10 to 20 painted
				// with endPos 15 draws only 10 to 15.
				end = Math.min(end, endPos);
				doc.getText(startPos, end-startPos, segment);
				x = Utilities.drawTabbedText(segment, x, y, g, this, startPos);
				startPos = end;
			}
			// Text after the last token gets the same comment check, and whatever remains is then
			// painted plain.
			if (startPos < endPos) {
				int endComment;
				int pos;
				for(pos = startPos; pos < endPos; pos++) {
					Element elem = root.getElement(root.getElementIndex(pos));
					if (elem == null) break;
					AttributeSet ats = elem.getAttributes();
					if (ats.isDefined(HTMLDocument.CommentAttribute.comment) && ((HTMLDocument.CommentAttribute)(ats.getAttribute(HTMLDocument.CommentAttribute.comment))).isComment(pos-elem.getStartOffset()) == true) continue;
					break;
				}
				endComment = pos;
				if (startPos < endComment) { // paint text with special comment ...
					HTMLToken comment = new HTMLToken(startPos, HTMLToken.TAG_COMMENT);
					if (withColors) g.setColor(comment.getColor());
					g.setFont(new Font(font.getFamily(), comment.getFontStyle(), font.getSize()));
					doc.getText(startPos, endComment-startPos, segment);
					x = Utilities.drawTabbedText(segment, x, y, g, this, startPos);
					startPos = endComment;
				}
				if (startPos < endPos) {
					// paint ending text with default color ...
					if (withColors) g.setColor(Color.BLACK);
					g.setFont(font);
					doc.getText(startPos, endPos-startPos, segment);
					x = Utilities.drawTabbedText(segment, x, y, g, this, startPos);
				}
			}
			// The advanced x lets the caller continue on the same row.
			return x;
		}
	}
}
