/*
 * A plain-text document for the XML editor. It stores a "comment" attribute on each line element
 * describing which parts of that line lie inside a <!-- --> comment spanning several lines.
 * XMLView calls updateComments after each edit; it rescans the given lines, then walks forward
 * propagating whether a comment is still open. A document filter turns typed newlines into
 * auto-indented ones and tabs into spaces.
 */
package language.xml;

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

public class XMLDocument extends XDocument{

	String filePath = null;
	
	public XMLDocument(String path){
		super(new GapContent(1024));
		filePath = path;
		setDocumentFilter(new XMLDocumentFilter());
	}
	
	protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr){
		super.insertUpdate(chng, attr);
	}
	
	protected void removeUpdate(AbstractDocument.DefaultDocumentEvent chng){
		super.removeUpdate(chng);
	}
	
	/**
	 * leftTo is the offset of the '>' closing a comment carried in from earlier lines (negative
	 * means no close on this line). rightFrom is where an unclosed "<!--" starts (negative means
	 * none). inComment says whether the line begins inside a comment.
	 */
	static class CommentAttribute{

		private int leftTo;
		private int rightFrom;
		private boolean inComment;
		public final static String comment = "comment";
		
		public CommentAttribute(int left, int right, boolean inComm){
			leftTo = left;
			rightFrom = right;
			inComment = inComm;
		}
		
		public void setLeftTo(int left){
			leftTo = left;
		}
		
		public void setRightFrom(int right){
			rightFrom = right;
		}
		
		public void setinComment(boolean inComm){
			inComment = inComm;
		}
		
		/**
		 * For example, inComment with leftTo 5 marks positions 0–5, and rightFrom 12 marks 12
		 * onward. inComment with leftTo -1 marks the whole line.
		 */
		public boolean isComment(int pos){
			if((inComment && (pos <= leftTo || leftTo < 0)) ||
					(rightFrom >= 0 && pos >= rightFrom)){
				return true;
			}else{
				return false;
			}
		}
		
	}
	
	void updateComments(Element ae[]){
		Element root = getDefaultRootElement();
		boolean commentStarted = false;
		// The entry state comes from the line before: a comment is open if that line began in one
		// without closing it, or left one open.
		int index = root.getElementIndex(ae[0].getStartOffset());
		if(index > 0){
			AttributeSet as = root.getElement(index-1).getAttributes();
			if(as.isDefined("comment")){
				CommentAttribute comm = (CommentAttribute) as.getAttribute("comment");
				if((comm.inComment && comm.leftTo < 0) || (comm.rightFrom >= 0)){
					commentStarted = true;
				}
			}
		}
		for(Element e : ae){
			String text;
			CommentAttribute comm = null;
			try {
				text = getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset());
			} catch (BadLocationException ble) {
				Logging.logger.throwing("XMLDocument", "updateComments", ble);
				continue;
			}
			if(commentStarted){
				// Until a close is found, the whole line counts as comment.
				comm = new CommentAttribute(-1, -1, commentStarted);
			}
			// offset of what is left of text within the whole line
			int dropped = 0;
			// Runs at most once; only the first "-->" is taken as closing the carried comment. For
			// example, "ab-->" gives leftTo 4, the '>'.
			while((index = text.indexOf("-->")) != -1){
				if(comm == null) comm = new CommentAttribute(index+2, -1, commentStarted);
				else comm.setLeftTo(index+2);
				text = text.substring(index+3);
				dropped = index+3;
				commentStarted = false;
				break;
			}
			// Each opening consumes its own closing; the first one without a closing leaves the
			// comment open for the next line, and rightFrom counts from the line's start.
			while(text.length() > 0 && (index = text.indexOf("<!--")) != -1){
				text = text.substring(index+2);
				int cindex = text.indexOf("-->");
				if(cindex == -1){
					if(comm == null) comm = new CommentAttribute(-1, dropped+index, commentStarted);
					else comm.setRightFrom(dropped+index);
					commentStarted = true;
					break;
				}
				text = text.substring(cindex+3);
				dropped += index+2+cindex+3;
			}
			// The old attribute is always dropped, so a line with no comment involvement ends up
			// with none.
			MutableAttributeSet attr = (MutableAttributeSet) e.getAttributes();
			attr.removeAttribute("comment");
			if(comm != null)
				attr.addAttribute("comment", comm);
		}
		// carry the comment state over to the following lines
		index = root.getElementIndex(ae[ae.length-1].getStartOffset());
		for(;;){
			index++;
			Element e = root.getElement(index);
			if(e == null) break;
			MutableAttributeSet attr = (MutableAttributeSet) e.getAttributes();
			if(attr.isDefined("comment")){
				CommentAttribute comm = (CommentAttribute)attr.getAttribute("comment");
				// After a line that closes the comment, or opens one of its own, the state is what it
				// was before, so the walk ends there.
				if(commentStarted){
					if(!comm.inComment){
						comm.inComment = true;
						if(comm.leftTo < 0) continue;
					}
				}else if(comm.inComment){
					comm.inComment = false;
					if(comm.rightFrom < 0) continue;
				}
			}else{
				// A line with no attribute that follows an open comment becomes a whole-line
				// comment, and the walk continues. If no comment is open, the walk stops here.
				if(commentStarted){
					attr.addAttribute("comment", new CommentAttribute(-1,-1, true));
					continue;
				}
			}
			break;
		}
	}
	
	class XMLDocumentFilter extends DocumentFilter{
		
		/**
		 * A lone newline gets the current line's leading spaces (up to the caret) appended. A lone
		 * tab becomes spaces up to the next multiple of Config.TAB_SIZE; for example, size 4 at
		 * column 6 gives 2 spaces, and at column 8 gives 4. Any other string passes unchanged.
		 */
		private String filter(DocumentFilter.FilterBypass fb, int offset,
				String newLine) throws BadLocationException{
			PlainDocument doc = (PlainDocument) fb.getDocument();
			
			if(newLine.equals("\n") || newLine.equals("\r\n")){
				int start = doc.getParagraphElement(offset).getStartOffset();
				String text = doc.getText(start, offset - start);
				
				StringBuffer result = new StringBuffer();
				for(int i = 0; i < text.length(); i++){
					// Counts only leading spaces; tabs stop the count.
					if(text.charAt(i) != ' ') break;
					result.append(' ');
				}
				
				newLine+=result.toString();
			}else if(newLine.equals("\t")){
				int start = doc.getParagraphElement(offset).getStartOffset();
				int cnt = (offset - start) % Config.TAB_SIZE;
				cnt = Config.TAB_SIZE - cnt;
				StringBuffer result = new StringBuffer();
				for(int i = 0 ; i < cnt; i++){
					result.append(' ');
				}
				newLine = result.toString();
			}
			return newLine;
		}
		
		public void insertString(FilterBypass fb, int offset, String string,
				AttributeSet attr) throws BadLocationException {
			string = filter(fb, offset, string);
			super.insertString(fb, offset, string, attr);
		}

		/**
		 * Both entry points filter, so insertString and replace treat a lone newline or tab the
		 * same way.
		 */
		public void replace(FilterBypass fb, int offset, int length, String text,
				AttributeSet attrs) throws BadLocationException {
			text = filter(fb, offset, text);
			super.replace(fb, offset, length, text, attrs);
		}
		
	}
}
