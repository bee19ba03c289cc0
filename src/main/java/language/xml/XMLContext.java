/*
 * Supplies wrapped-line views that color XML text by regular-expression matches. After every
 * insert or remove, a view asks XMLDocument to recompute the per-line comment state for the
 * affected lines and then repaints. When painting, draw scans the whole lines around the requested
 * range and records the token matches by start offset. It then paints, left to right, runs inside
 * multi-line comments, plain gaps and tokens, each with its own color and font style.
 */
package language.xml;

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

public class XMLContext extends StyleContext implements ViewFactory{

	public View create(Element elem) {
		return new XMLView(elem);
	}
	
	static class XMLView extends WrappedPlainView{
		
		/**
		 * Static, but replaced by every XMLView constructor. Keyed by XMLToken kind, so the
		 * TreeMap iterates the patterns in kind order.
		 */
		private static TreeMap<Integer, Pattern> patternTokens;
		
		private static final String TAG_CDATA_START = "(\\<!\\[CDATA\\[).*"; 
		private static final String TAG_CDATA_END = ".*(]]>)";
		private static final String TAG_PATTERN = "(</?\\w*)\\s?>?";
		private static final String TAG_ATTRIBUTE_PATTERN = "(^|\\s)(\\w*)\\="; 
		private static final String TAG_END_PATTERN = "(>|/>)";
		private static final String TAG_ATTRIBUTE_VALUE = "\\w*\\=(\"[^\"]*\")";
		private static final String TAG_COMMENT = "(<!--(.*?-->|.*))";
		
		public XMLView(Element element) {
			super(element, true);
			
			patternTokens = new TreeMap<Integer, Pattern>();
			
			patternTokens.put(XMLToken.TAG_CDATA_START, Pattern.compile(TAG_CDATA_START));
			patternTokens.put(XMLToken.TAG_CDATA_END, Pattern.compile(TAG_CDATA_END));
			patternTokens.put(XMLToken.TAG_PATTERN, Pattern.compile(TAG_PATTERN));
			patternTokens.put(XMLToken.TAG_ATTRIBUTE_PATTERN, Pattern.compile(TAG_ATTRIBUTE_PATTERN));
			patternTokens.put(XMLToken.TAG_END_PATTERN, Pattern.compile(TAG_END_PATTERN));
			patternTokens.put(XMLToken.TAG_ATTRIBUTE_VALUE, Pattern.compile(TAG_ATTRIBUTE_VALUE));
			patternTokens.put(XMLToken.TAG_COMMENT, Pattern.compile(TAG_COMMENT));
		}
		
		/**
		 * New lines are rescanned when lines were added; otherwise only the line at the edit
		 * offset is. The comment state is updated before repainting, so draw reads fresh
		 * attributes.
		 */
		public void insertUpdate(DocumentEvent changes, Shape a, ViewFactory f){
			super.insertUpdate(changes, a, f);
			XMLDocument doc = (XMLDocument) getDocument();
			Element root = doc.getDefaultRootElement();
			DocumentEvent.ElementChange ec = changes.getChange(root);
			if(ec != null){
				Element[] elems = ec.getChildrenAdded();
				doc.updateComments(elems);
			}else{
				Element[] elems = new Element[1];
				elems[0] = root.getElement(root.getElementIndex(changes.getOffset()));
				doc.updateComments(elems);
			}
			
			getContainer().repaint();
		}
		
		/**
		 * After a removal, only the line now containing the offset is rescanned; the forward walk
		 * in updateComments fixes the lines after it.
		 */
		public void removeUpdate(DocumentEvent changes, Shape a, ViewFactory f){
			super.removeUpdate(changes, a, f);
			XMLDocument doc = (XMLDocument) getDocument();
			Element root = doc.getDefaultRootElement();
			Element[] elems = new Element[1];
			elems[0] = root.getElement(root.getElementIndex(changes.getOffset()));
			doc.updateComments(elems);
			getContainer().repaint();
		}

		protected int drawUnselectedText(Graphics g, int x, int y,
				int p0, int p1) throws BadLocationException {
			return draw(g, x, y, p0, p1, true);
		}
		
		/**
		 * Selected text is drawn in white, not in token colors.
		 */
		protected int drawSelectedText(Graphics g, int x, int y,
				int p0, int p1) throws BadLocationException {
			return draw(g, x, y, p0, p1, false);
		}
		
		private int draw(Graphics g, int x, int y, int p0, int p1, boolean drawColor) throws BadLocationException{
			Document doc = getDocument();
			Element root = doc.getDefaultRootElement();
			// The scan is widened to whole lines so the patterns see complete tags; keys in the
			// map are offsets relative to startScan.
			int startScan = root.getElement(root.getElementIndex(p0)).getStartOffset();
			int endScan = root.getElement(root.getElementIndex(p1)).getEndOffset();
			String line = doc.getText(startScan, endScan - startScan);
			
			// Keyed by the start of group 1. A later pattern matching at the same start overwrites
			// the earlier entry, so the higher kind wins, for example a comment (6) over a tag
			// (2). The stored end is the end of the whole match.
			TreeMap<Integer, XMLToken> map = new TreeMap<Integer, XMLToken>();
			for(Map.Entry<Integer, Pattern> e : patternTokens.entrySet()){
				Matcher m = e.getValue().matcher(line);
				while(m.find()){
					map.put(m.start(1), new XMLToken(m.end(), e.getKey()));
				}
			}
			Segment segment = getLineBuffer();
			Font f = g.getFont();
			// Base plain font, used for untokenized text and as the family and size for styled
			// runs.
			f = new Font(f.getFamily(), Font.PLAIN, f.getSize());
			
			if(!drawColor){
				g.setColor(Color.WHITE);
			}
			
			XMLToken previousToken = null;
			for(Map.Entry<Integer, XMLToken> e : map.entrySet()){
				if(p0 >= p1) break;
				
				XMLToken currentToken = e.getValue();
				int tokenStart = startScan + e.getKey();
				int tokenEnd = startScan + currentToken.getEndPos();
				// skip ahead over characters that lie inside a multi-line comment
				int cp0 = p0;
				while(cp0 < p1){
					Element e1 = root.getElement(root.getElementIndex(cp0));
					if(e1 == null) break;
					AttributeSet attr = e1.getAttributes();
					if(!attr.isDefined("comment")) break;
					if(!((XMLDocument.CommentAttribute)attr.getAttribute("comment")).isComment(cp0-e1.getStartOffset())) break;
					cp0++;
				}
				// Paints the comment run found above in the comment color and style, then
				// continues after it.
				if(p0 < cp0){
					XMLToken comment = new XMLToken(p0, XMLToken.TAG_COMMENT);
					if(drawColor){
						g.setColor(comment.getColor());
					}
					g.setFont(new Font(f.getFamily(), comment.getFontStyle(), f.getSize()));
					doc.getText(p0, cp0 - p0, segment);
					x = Utilities.drawTabbedText(segment, x, y, g, this, p0);
					p0 = cp0;
				}
				
				if((tokenEnd > p0 && tokenStart < p1) && 
						(previousToken == null || tokenStart >= previousToken.getEndPos())){
					// Text between the current position and the token's start is drawn plain
					// black.
					if(p0 < tokenStart){
						if(drawColor) g.setColor(Color.BLACK);
						g.setFont(f);
						doc.getText(p0, tokenStart - p0, segment);
						x = Utilities.drawTabbedText(segment, x, y, g, this, p0);
						p0 = tokenStart;
					}
					if(drawColor) g.setColor(currentToken.getColor());
					g.setFont(new Font(f.getFamily(), currentToken.getFontStyle(), f.getSize()));
					// Matches were found over whole lines, so the token is clipped to the
					// requested range. For example, a token spanning 10–20 with p1 = 15 paints
					// only 10–15.
					tokenEnd = Math.min(tokenEnd, p1);
					doc.getText(p0, tokenEnd - p0, segment);
					x = Utilities.drawTabbedText(segment, x, y, g, this, p0);
					p0 = tokenEnd;
				}
				
			}
			
			// Whatever remains after the last token is painted as a comment run where the line
			// attributes say so, and as plain black otherwise.
			if(p0 < p1){
				int cp0 = p0;
				while(cp0 < p1){
					Element e1 = root.getElement(root.getElementIndex(cp0));
					if(e1 == null) break;
					AttributeSet attr = e1.getAttributes();
					if(!attr.isDefined("comment")) break;
					if(!((XMLDocument.CommentAttribute)attr.getAttribute("comment")).isComment(cp0-e1.getStartOffset())) break;
					cp0++;
				}
				if(p0 < cp0){
					XMLToken comment = new XMLToken(p0, XMLToken.TAG_COMMENT);
					if(drawColor){
						g.setColor(comment.getColor());
					}
					g.setFont(new Font(f.getFamily(), comment.getFontStyle(), f.getSize()));
					doc.getText(p0, cp0 - p0, segment);
					x = Utilities.drawTabbedText(segment, x, y, g, this, p0);
					p0 = cp0;
				}
				if(p0 < p1){
					if(drawColor){
						g.setColor(Color.BLACK);
					}
					g.setFont(f);
					doc.getText(p0, p1 - p0, segment);
					x = Utilities.drawTabbedText(segment, x, y, g, this, p0);
				}
			}
			
			// The returned x is where the wrapped view continues drawing.
			return x;
		}
		
		
		
	}
	
}
