package language.html;

import application.Config;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.PlainDocument;

import language.XDocument;

import logging.Logging;

/**
 * class for keeping html document defined by HTMLEditorKit.
 * updateComments finds comments in the text of changed lines
 * and puts a flag for showing comment into the line attributes.
 * @see {@link EditorPane}
 * @see {@link HTMLEditorKit}
 */
public class HTMLDocument extends XDocument {
	String filePath = null;
	
	public HTMLDocument(String path) {
		super(new GapContent(1024));
		filePath = path;
		this.setDocumentFilter(new HTMLDocumentFilter());
	}

	protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr){
		super.insertUpdate(chng, attr);
	}
	
	protected void removeUpdate(AbstractDocument.DefaultDocumentEvent chng){
		super.removeUpdate(chng);
	}
	
	/**
	 * Recomputes the comment attribute of the given lines, which must be consecutive root
	 * elements, in order, with at least one. Then it carries the open or closed comment state
	 * forward to following lines until one already agrees.
	 */
	void updateComments(Element[] elems) {
		Element root = this.getDefaultRootElement();
		boolean commentStarted = false;
		int index = root.getElementIndex(elems[0].getStartOffset());
		if (index > 0) {
			AttributeSet attributes = root.getElement(index-1).getAttributes();
			if (attributes.isDefined(CommentAttribute.comment) == true) {
				CommentAttribute comm = (CommentAttribute) attributes.getAttribute(CommentAttribute.comment);
				// The previous line leaves a comment open if it was inside one that never closes,
				// or opened one of its own.
				if (comm.inComment == true && comm.leftTo < 0 || comm.rightFrom >= 0)
					commentStarted = true;
			}
		}
		for (Element elem : elems) {
			CommentAttribute comm = null;
			String line = null;
			try { line = getText(elem.getStartOffset(), elem.getEndOffset()-elem.getStartOffset()); }
			catch (BadLocationException e) { Logging.logger.throwing("HTMLDocument", "updateComments", e); continue; }
			// create comment attribute for this line if comment started ...
			if (commentStarted) {
				comm = new CommentAttribute(-1, -1, commentStarted);
			}
			// offset of what is left of line within the whole line
			int dropped = 0;
			// test if comment ends on this line ...
			if ((index = line.indexOf("-->")) != -1) {
				// leftTo is the index of the ">" in "-->"; "-->" at index 5 gives 7.
				if (comm == null) { comm = new CommentAttribute(index+2, -1, commentStarted); }
				else comm.setLeftTo(index+2);
				commentStarted = false;
				// Text up to the close is dropped, so only what follows it is searched for new
				// comments.
				line = line.substring(index+3);
				dropped = index+3;
			}
			// finding full comments ?
			while ( line.length() > 0 && (index = line.indexOf("<!--")) != -1) {
				line = line.substring(index+2);
				int cindex = line.indexOf("-->");
				if (cindex == -1) {
					// rightFrom counts from the line's start; the first unclosed opening holds the
					// rest of the line.
					if (comm == null) { comm = new CommentAttribute(-1, dropped+index, commentStarted); }
					else comm.setRightFrom(dropped+index);
					commentStarted = true;
					break;
				}
				line = line.substring(cindex+3);
				dropped += index+2+cindex+3;
			}
			MutableAttributeSet attributes = (MutableAttributeSet) elem.getAttributes();
			// The old attribute is always removed, so a line with no comment state ends up with
			// none.
			attributes.removeAttribute(CommentAttribute.comment);
			if (comm != null)
				attributes.addAttribute(CommentAttribute.comment, comm);
		}
		index = root.getElementIndex(elems[elems.length-1].getStartOffset());
		do {
			Element next = root.getElement(++index);
			if (next == null) break;
			MutableAttributeSet attributes = (MutableAttributeSet) next.getAttributes();
			if (attributes.isDefined(CommentAttribute.comment) == true) {
				CommentAttribute comm = (CommentAttribute) attributes.getAttribute(CommentAttribute.comment);
				if (commentStarted) {
					// A line reached while a comment is open is marked; the walk stops at a line
					// already marked, or after marking one that closes the comment.
					if (comm.inComment == false) {
						comm.inComment = true;
						if (comm.leftTo >= 0) break;
					}
					else break;
				} else {
					// Once the comment is closed, the in-comment flag is cleared; the walk stops at a
					// line already outside a comment, or after clearing one that opens a comment of
					// its own.
					if (comm.inComment == true) {
						comm.inComment = false;
						if (comm.rightFrom >= 0) break;
					}
					else break;
				}
			} else {
				if (commentStarted) {
					// Lines without an attribute get one marking them inside the open comment.
					attributes.addAttribute(CommentAttribute.comment, new CommentAttribute(-1,-1,true));
				} else break;
			}
		} while (true);
	}

	static class CommentAttribute {
		private int leftTo; // index of the last char of a comment continued from previous lines, else -1
		private int rightFrom; // index where a comment not closed on this line starts, else -1
		private boolean inComment; // contains true if context of line before it is in comment, else false
		
		public static final String comment = "comment";
		
		public CommentAttribute(int leftTo, int rightFrom, boolean inComment) {
			this.leftTo = leftTo;
			this.rightFrom = rightFrom;
			this.inComment = inComment;
		}
		
		public void setLeftTo(int leftTo) { this.leftTo = leftTo; }
		public void setRightFrom(int rightFrom) { this.rightFrom = rightFrom; }
		public void setinComment(boolean inComment) { this.inComment = inComment; }
		
		/**
		 * pos is relative to the line start. With inComment and leftTo 7, positions 0..7 count;
		 * with rightFrom 12, 12 onward counts.
		 */
		public boolean isComment(int pos) {
			if ((inComment == true && (pos <= leftTo || leftTo < 0)) || rightFrom >= 0 && pos >= rightFrom)
				return true;
			return false;
		}
	}
	
	class HTMLDocumentFilter extends DocumentFilter {
		private String filter(FilterBypass fb, int offset, String string) throws BadLocationException {
			PlainDocument doc = (PlainDocument)fb.getDocument();
			// A newline copies the leading spaces of the current line up to the caret, so the new
			// line keeps its indent.
			if (string.equals("\n") || string.equals("\r\n")) {
				int start = doc.getParagraphElement(offset).getStartOffset();
				String line = doc.getText(start, offset-start);
				StringBuffer buffer = new StringBuffer();
				for(int i = 0; i<line.length() && line.charAt(i) == ' '; i++)
					buffer.append(' ');
				string += buffer.toString();
			} else if (string.equals("\t")) {
				int start = doc.getParagraphElement(offset).getStartOffset();
				// A tab becomes spaces to the next tab stop. With a tab size of 4 and the caret 6
				// characters into the line, 6 % 4 = 2, so 2 spaces reach column 8.
				int cnt = (offset - start) % Config.TAB_SIZE;
				cnt = Config.TAB_SIZE - cnt;
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < cnt; i++)
					buffer.append(' ');
				string = buffer.toString();
			}
			return string;
		}
		
	    public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
	    	string = filter(fb, offset, string);
	    	super.insertString(fb, offset, string, attr);
	    }

	    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
	    	text = filter(fb, offset, text);
	    	super.replace(fb, offset, length, text, attrs);
	    }
	}
}
