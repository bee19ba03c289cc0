/*
 * Serves as the Swing text model for a Java editor: it drives a code-completion popup, auto-closes
 * "(", records where block comments lie on each line, builds an outline of classes and methods,
 * and expands tabs and newline indentation through a document filter. Each single-character insert
 * or removal feeds a small state machine (state, filter, expectedOffset); the identifier
 * characters it collects become the popup filter, and any longer edit, or one away from the
 * expected caret offset, resets it. Typing "." or calling startParserCurrentScope starts a
 * JavaParser thread on a snapshot of the text. Per-line CommentAttribute objects, kept current by
 * updateComments, let shouldIgnorePosition skip comments and strings.
 */
package language.java;

import application.CCPopup;
import application.Config;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.PlainDocument;

import language.XDocument;

import logging.Logging;

public class JavaDocument extends XDocument
{
	/**
	 * Passed to every JavaParser this document starts.
	 */
	String filePath = null;
		
	public JavaDocument(String path)
	{
		super(new GapContent(1024));
		filePath = path;
		// Installing the filter here makes every insert and replace pass through its tab and
		// indentation handling.
		setDocumentFilter (new JavaDocumentFilter());
	}
	
	/**
	 * Offset where the next single-character edit must land for the state machine to continue: the
	 * end of the last insert, or the offset of the last removal. Typing at 10 makes it 11, so a
	 * backspace removing offset 10 matches, while a click and typing elsewhere resets the state.
	 */
	int expectedOffset = 0;

	/**
	 * Values above STATE_WRITING count open brackets after a member name: 3 is the first "(", each
	 * further "(" adds one.
	 */
	int state = 0;
	/**
	 * Characters typed since the last ".", plus "(" and "," markers; it is set to null every time
	 * the state returns to STATE_INVALID.
	 */
	LinkedList<Character> filter = null;
	/**
	 * True while the ")" that closes a typed "(" is inserted; that insert leaves the state alone.
	 */
	boolean autoClosing = false;

	static final int STATE_INVALID = 0;
	static final int STATE_POINT_INSERTED = 1;
	static final int STATE_WRITING = 2;
	static final int STATE_FIRST_BRACKET = 3;
	
	/**
	 * Trace for ".fo(x)": "." gives STATE_POINT_INSERTED with an empty list, "f" and "o" give
	 * STATE_WRITING with [f, o], "(" gives STATE_FIRST_BRACKET with [f, o, (], "x" changes
	 * nothing, and ")" returns to STATE_INVALID so insertUpdate hides the popup.
	 */
	private void insertUpdateState(char ch)
	{
		switch(state)
		{
		case STATE_INVALID:
			if(ch == '.')
			{
				state = STATE_POINT_INSERTED;
				filter = new LinkedList<Character>();
			}
			break;
		case STATE_POINT_INSERTED:
			if(Character.isJavaIdentifierStart(ch))
			{
				state = STATE_WRITING;
				filter.add(ch);
			}
			else if(ch == '.')
			{
				// A second "." leaves the state and list untouched.
				CCPopup.hide(); //duplicated .., close popup
			}
			else
			{
				state = STATE_INVALID;
				filter = null;
			}
			break;
		case STATE_WRITING:
			if(Character.isJavaIdentifierPart(ch))
			{
				state = STATE_WRITING;
				filter.add(ch);
			}
			else if(ch == '.')
			{
				state = STATE_POINT_INSERTED;
				filter = new LinkedList<Character>();
			}
			else if(ch == '(')
			{
				state = STATE_FIRST_BRACKET;
				filter.add('(');
			}
			else
			{
				state = STATE_INVALID;
				filter = null;
			}
			break;
		// Bracket depth: "(" goes one deeper, ")" goes one shallower, and closing the first
		// bracket ends tracking. A "." inside brackets starts a new member access, and "," is
		// recorded only at the first bracket's depth.
		default:
			switch(ch)
			{
			case '(':
				state++;
				break;
			case ')':
				if(state == STATE_FIRST_BRACKET)
				{
					state = STATE_INVALID; //hide popup
					filter = null;
				}
				else
					state--;
				break;
			case '.':
				state = STATE_POINT_INSERTED;
				filter = new LinkedList<Character>();
				break;
			case ',':
				if(state == STATE_FIRST_BRACKET)
				{
					filter.add(',');
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * Undoes one step of insertUpdateState for the character being deleted; removeUpdate runs
	 * before the content changes, so that character is still readable.
	 */
	private void removeUpdateState(char ch)
	{
		switch(state)
		{
		case STATE_INVALID:
			break;
		case STATE_POINT_INSERTED:
			state = STATE_INVALID;
			filter = null;
			break;
		case STATE_WRITING:
			// Deleting back to an empty name returns to the state just after the ".".
			filter.removeLast();
			if(filter.isEmpty())
			{
				state = STATE_POINT_INSERTED;
			}
			break;
		case STATE_FIRST_BRACKET:
			switch(ch)
			{
			case '(':
				filter.removeLast();
				state = STATE_WRITING;
				break;
			case ')':
				// Deleting a ")" reopens a bracket, so the depth goes up.
				state++;
				break;
			case ',':
				filter.removeLast();
				break;
			}
			break;
		default:
			switch (ch) {
			case '(':
				state--;
				break;
			case ')':
				state++;
				break;
			}
			break;
		}
	}
	
	/**
	 * Calls super first so the new text is readable, and skips everything while the auto-inserted
	 * ")" goes in. Then it resets the state if the edit is not at expectedOffset, feeds a lone
	 * character to the state machine, updates expectedOffset, and pushes the filter to the popup
	 * or hides it. After that, "." starts a parser and "(" outside comments and strings gets its
	 * ")".
	 */
	protected synchronized void insertUpdate(DefaultDocumentEvent change, AttributeSet attr) 
	{
		super.insertUpdate(change, attr);
		if(autoClosing)
			return;
		
        try {
			if(change.getLength() == 1 && getText(change.getOffset(), 1).equals("."))
				CCPopup.show();
		} catch (BadLocationException e) {
			Logging.logger.throwing("language.java.JavaDocument", "insertUpdate", e);
		}
        
        if(expectedOffset != change.getOffset())
        {
        	state = STATE_INVALID;
        	filter = null;
        	
        }
        
        // Pastes and other multi-character inserts cannot be tracked character by character, so
        // they reset the state.
        if(change.getLength() == 1)
			try {
				insertUpdateState(getText(change.getOffset(), 1).charAt(0));
			} catch (BadLocationException e) {
				Logging.logger.throwing("language.java.JavaDocument", "insertUpdate", e);
			}
		else
		{
        	state = STATE_INVALID;
        	filter = null;
		}
        // An insert of length 1 at offset 10 sets this to 11.
        expectedOffset = change.getOffset() + change.getLength();
        
        if(filter != null)
        	CCPopup.setFilter(filter);
        else
        	CCPopup.hide();
		
		try {
			if(change.getLength() == 1 && getText(change.getOffset(), 1).equals("."))
			{
				// Only one parser thread is kept; a still-running one is interrupted before the
				// new one starts.
				if(parser != null && parser.isAlive())
					parser.interrupt();
				CCPopup.show();
				// Parses a full snapshot at the offset of the typed ".".
				parser = new JavaParser(filePath, change.getOffset(), getText(0, getLength()), false);
				parser.start();
			}
		} catch (BadLocationException e) {
			Logging.logger.throwing("language.java.JavaDocument", "insertUpdate", e);
		}
		
		try
		{
			if(change.getLength() == 1 && getText(change.getOffset(), 1).equals("(") 
					&& !shouldIgnorePosition(change.getOffset()))
			{
				// Auto-closes "(" unless it is inside a comment or string. The nested insert runs
				// insertUpdate again with ")", which skips the state tracking, so the caret stays
				// at the expected offset between the brackets.
				autoClosing = true;
				insertString(change.getOffset()+1, ")", null);
				autoClosing = false;
			}
		}
		catch(BadLocationException e)
		{
			Logging.logger.throwing("language.java.JavaDocument", "insertUpdate", e);
		}
				
	}
	
	/**
	 * Mirrors insertUpdate for deletions, without the popup or parser start.
	 */
	protected synchronized void removeUpdate(DefaultDocumentEvent change) 
	{
		super.removeUpdate(change);
		
		  
        // Only a backspace right before the expected offset continues tracking; a forward delete
        // at the caret resets it.
        if(expectedOffset - 1 != change.getOffset())
        {
        	state = STATE_INVALID;
        	filter = null;
        	
        }
        
        if(change.getLength() == 1)
			try {
				removeUpdateState(getText(change.getOffset(), 1).charAt(0));
			} catch (BadLocationException e) {
				Logging.logger.throwing("language.java.JavaDocument", "removeUpdate", e);
			}
		else
		{
        	state = STATE_INVALID;
        	filter = null;
		}
        // Successive backspaces at 9, then 8, keep matching because expectedOffset follows the
        // removal point.
        expectedOffset = change.getOffset();
        
        if(filter != null)
        	CCPopup.setFilter(filter);
        else
        	CCPopup.hide();
		
	}
	
	/**
	 * Rebuilds the completion state from the text left of the caret, without any typing history.
	 * For "a.fo" with caret 4 it collects [f, o], stops at the "." at 1, sets STATE_WRITING,
	 * parses at offset 1 with false, and returns 2. When no "." precedes the word, it parses at
	 * the caret with true. It returns the filter length, or 0 if the text cannot be read.
	 */
	public synchronized int startParserCurrentScope(int caretPos)
	{
		int pos = caretPos - 1;
		
		CCPopup.hide();
		
		try
		{
			String data = getText(0, getLength());
			
			expectedOffset = caretPos;
			
			filter = new LinkedList<Character>();
			while(pos >= 0 && Character.isJavaIdentifierPart(data.charAt(pos)))
			{
				filter.addFirst(data.charAt(pos));
				pos--;
			}
			
			// Character.isSpaceChar is false for newlines and tabs, so only spaces on the same
			// line are skipped.
			while(pos >= 0 && Character.isSpaceChar(data.charAt(pos)))
				pos--;
			
			if(filter.size() == 0)
				state = STATE_POINT_INSERTED;
			else
				state = STATE_WRITING;
			
			// When the scan reaches the document start, no parser is started and the popup stays
			// hidden, although state and filter are still set.
			if(pos >= 0)
			{
				if(parser != null && parser.isAlive())
					parser.interrupt();
				CCPopup.show();
				
				CCPopup.setFilter(filter);
				
				if(data.charAt(pos) == '.')
					parser = new JavaParser(filePath, pos, data, false);
				else
					parser = new JavaParser(filePath, caretPos, data, true);
				parser.start();
			}
		}
		catch(BadLocationException e)
		{
			Logging.logger.throwing("language.java.JavaDocument", "startParserCurrentScope", e);
			return 0;
		}
		
		return filter.size();
	}
	
	/**
	 * Each class and method under a compilation unit or class becomes a child node. Classes are
	 * labelled "class Name"; methods are labelled like "int add(int a, int b)", and constructors,
	 * having no return type, start with a space. A method has no defs here, so it ends up a leaf.
	 * Fields, imports and other members are skipped.
	 */
	private void buildTree(FunctionsTree tree, JCTree jctree)
	{
		List<JCTree> defs = null;
        if(jctree.getTag() == JCTree.Tag.TOPLEVEL)
        	defs = ((JCTree.JCCompilationUnit)jctree).defs;
        if(jctree.getTag() == JCTree.Tag.CLASSDEF)
        	defs = ((JCTree.JCClassDecl)jctree).defs;
        if(defs == null)
        	return;
        
        for(JCTree t : defs)
        {
        	if(t.getTag() == JCTree.Tag.CLASSDEF)
        	{
				JCTree.JCClassDecl cls = (JCTree.JCClassDecl)t;
				StringBuffer buffer = new StringBuffer();
            	buffer.append("class " + cls.getSimpleName());
            	
            	FunctionsTree entry = new FunctionsTree(t.getStartPosition(), buffer.toString());
            	tree.list.add(entry);
        		
        		buildTree(entry, t);
        	}
        	else if(t.getTag() == JCTree.Tag.METHODDEF)
        	{
        		JCTree.JCMethodDecl mth = (JCTree.JCMethodDecl)t;
				StringBuffer buffer = new StringBuffer();
				if(mth.restype != null)
					buffer.append(mth.restype.toString());
            	buffer.append(" " + mth.name + "(");
            	for(int i = 0; i < mth.params.size(); i++)
            	{
            		if(i != 0)
            			buffer.append(", ");
            		buffer.append(mth.params.get(i).toString());
            	}
            	buffer.append(")");
            	
            	FunctionsTree entry = new FunctionsTree(t.getStartPosition(), buffer.toString());
            	tree.list.add(entry);
        		
        		buildTree(entry, t);
        	}
        }

	}
	
	/**
	 * Writes the text to a temporary file because javac's parse works on a file path, then parses
	 * it while System.out and System.err are routed to logging, so parse messages do not reach the
	 * console. The returned root has position 0 and a null label. Any exception yields null.
	 */
	public FunctionsTree getFunctionsTree()
	{
		try
		{
			File tmp = File.createTempFile("java-document-" + System.currentTimeMillis(), ".java");

			FileOutputStream out = new FileOutputStream(tmp);
			out.write(getText(0, getLength()).getBytes());
			out.close();
		
			Logging.startLoggingSystemOut("language.java.JavaDocument", "getFunctionsTree");
			Logging.startLoggingSystemErr("language.java.JavaDocument", "getFunctionsTree");
			
			Context context = new Context();
			com.sun.tools.javac.main.JavaCompiler compiler = new com.sun.tools.javac.main.JavaCompiler(context);

			JCTree.JCCompilationUnit jctree = compiler.parse(tmp.getAbsolutePath());
			
			Logging.stopLoggingSystemOut();
			Logging.stopLoggingSystemErr();
			
			tmp.delete();
			
			FunctionsTree tree = new FunctionsTree(0, null);
			
			buildTree(tree, jctree);

			return tree;
		}
		catch(Exception e)
		{
			Logging.logger.throwing("language.java.JavaDocument", "getFunctionsTree", e);
		}
		
		return null;
		
	}
	
	private boolean shouldIgnorePosition(int pos)
	{
		Element root = getDefaultRootElement();
		Element elem = root.getElement(root.getElementIndex(pos));
		
		// From here on, pos is relative to the start of the line.
		pos -= elem.getStartOffset();
		
		AttributeSet attributes = elem.getAttributes();
		if(attributes != null && attributes.isDefined(CommentAttribute.comment))
		{
			CommentAttribute comm = (CommentAttribute)attributes.getAttribute(CommentAttribute.comment);
			if(comm.isComment(pos))
				return true;
		}
		
		String line = null;
		try {
			line = getText(elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset());
		} catch (BadLocationException e) {
			Logging.logger.throwing("language.java.JavaDocument", "inComments", e);
			return false;
		}

		// Each pass consumes one closed string or block comment and shifts pos by the same amount,
		// so pos stays relative to the shortened line.
		while(line.length() > 0)
		{
			int commentStart;
			if((commentStart = line.indexOf("/*")) == -1)
				commentStart = line.length();
			
			int lineCommentStart;
			if((lineCommentStart = line.indexOf("//")) == -1)
				lineCommentStart = line.length();
		
			int stringStart;
			if((stringStart = line.indexOf("\"")) == -1)
				stringStart = line.length();
			
			int min = Math.min(commentStart, Math.min(lineCommentStart, stringStart));
			if(pos < min) //pos is ok
				return false;
			else if(min == lineCommentStart) //line comment found
				return true;
			else if(min == stringStart) //string!
			{
				int stringEnd = line.substring(stringStart+1).indexOf("\"");
				
				if(stringEnd == -1)
					return true;
				
				stringEnd += stringStart + 1;
				
				if(pos < stringEnd)
					return true;
				else
				{
					line = line.substring(stringEnd + 1);
					pos -= stringEnd + 1;
				}
			}
			
			//no else-if, string starting to be in a comment must be detected
			if(min == commentStart) //comment!
			{
				int commentEnd = line.substring(commentStart+2).indexOf("*/");
				
				if(commentEnd == -1)
					return true;
				
				commentEnd += commentStart + 2;
				
				if(pos < commentEnd)
					return true;
				else
				{
					line = line.substring(commentEnd + 2);
					pos -= commentEnd + 2;
				}
			}
			
		}
		
		return false;
		
	}

	private int getCommentStart(String line)
	{
		int commentStart = line.indexOf("/*");
		int lineCommentStart = line.indexOf("//");
		int stringStart = line.indexOf("\"");
		
		if(commentStart == -1)
			return -1;
		
		if(lineCommentStart == -1)
			lineCommentStart = line.length();

		if(stringStart == -1)
			stringStart = line.length();
		
		int min = Math.min(commentStart, Math.min(lineCommentStart, stringStart));
		
		if(min == lineCommentStart)
		{
			return -1;
		}
		else if(min == stringStart)
		{
			int stringEnd = line.substring(stringStart+1).indexOf("\"");
			
			if(stringEnd == -1)
				return -1;
			
			stringEnd += stringStart + 1;
			
			int comm = getCommentStart(line.substring(stringEnd + 1));
			
			return comm == -1 ? comm : (stringEnd + 1 + comm);
		}
		
		//no else-if, string starting to be in a comment must be detected
		if(min == commentStart) //comment!
		{
			int commentEnd = line.substring(commentStart+2).indexOf("*/");
			
			if(commentEnd == -1)
				return commentStart;
			
			commentEnd += commentStart + 2;
			
			int comm = getCommentStart(line.substring(commentEnd + 2));
			
			return comm == -1 ? comm : (commentEnd + 2 + comm);
		}
		
		return -1;
	}
	
	/**
	 * Recomputes the CommentAttribute of the given lines, which must be non-empty and in order,
	 * carrying "inside a block comment" from one line to the next. It then walks on past the last
	 * line, fixing inComment on the following lines until their stored state agrees.
	 */
	void updateComments(Element[] elems) 
	{
		Element root = getDefaultRootElement();
		
		boolean commentStarted = false;
		
		// Seeds the carry-in from whether the previous line ends inside a block comment.
		int index = root.getElementIndex(elems[0].getStartOffset());

		if(index > 0)
		{
			Element elem = root.getElement(index - 1);
			AttributeSet attributes = elem.getAttributes();
			if(attributes.isDefined(CommentAttribute.comment))
			{
				CommentAttribute comm = (CommentAttribute)attributes.getAttribute(CommentAttribute.comment);
				commentStarted = comm.isComment(elem.getEndOffset());
			}
		}
		
		for(Element elem : elems)
		{
			CommentAttribute comm = null;
			
			String line = null;
			try {
				line = getText(elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset());
			} catch (BadLocationException e) {
				Logging.logger.throwing("JavaDocument", "updateComments", e);
				continue;
			}
				
			if(commentStarted)
			{
				comm = new CommentAttribute();
				comm.setInComment(true);
			}

			boolean nextLineComment = commentStarted; //this var is needed to avoid problems like: int foo = 0;/*hello*/
			
			if(((index = line.indexOf("*/")) != -1))
			{
				if(comm == null)
					comm = new CommentAttribute();
				comm.setCommentEnd(index + 1);
				nextLineComment = false;
				
				int newCommentStart = getCommentStart(line.substring(index + 2));
				if(newCommentStart >= 0)
				{
					comm.setNewCommentStart(index + 2 + newCommentStart);
					// A line that closes one comment and opens another leaves the next line inside
					// a comment.
					if(commentStarted)
						nextLineComment = true;
				}
			}
			
			int commentStart;
			if((commentStart = getCommentStart(line)) >= 0)
			{
				if(comm == null)
					comm = new CommentAttribute();
				comm.setCommentStart(commentStart);
				if(!commentStarted) //comments into comments not allowed
					nextLineComment = true;
			}
			
			commentStarted = nextLineComment;
			
			MutableAttributeSet attributes = (MutableAttributeSet)elem.getAttributes();
			attributes.removeAttribute(CommentAttribute.comment);
			if(comm != null)
				attributes.addAttribute(CommentAttribute.comment, comm);
		}
			
		// Propagation: while a comment is open, later lines are marked inComment up to the first
		// one that has a close. Otherwise, stale inComment flags are cleared until a line whose
		// attribute is not inComment, or a line with no attribute, is reached. getElement returns
		// null past the last line, which ends the loop.
		index = root.getElementIndex(elems[elems.length-1].getStartOffset()) + 1;
		Element elem = null;
		while( (elem = root.getElement(index++)) != null)
		{
			MutableAttributeSet attributes = (MutableAttributeSet)elem.getAttributes();
			CommentAttribute comm;
			if(attributes.isDefined(CommentAttribute.comment))
			{
				comm = (CommentAttribute)attributes.getAttribute(CommentAttribute.comment);
				if(commentStarted)
				{
					comm.inComment = true;
					if(comm.commentEnd >= 0)
						break;
				}
				else if(comm.inComment)
				{
					comm.inComment = false;
				}
				else
					break;					
			}
			else if(commentStarted)
			{
				comm = new CommentAttribute();
				comm.setInComment(true);
				attributes.addAttribute(CommentAttribute.comment, comm);
			}
			else 
				break;
		}
		
	}

	/**
	 * Block-comment extent for one line, with positions relative to the line start and -1 meaning
	 * none. With inComment set, commentEnd 5 and newCommentStart 9, isComment gives true at 3,
	 * false at 7 and true at 10.
	 */
	public static class CommentAttribute
	{
		private int commentEnd;
		private int commentStart;
		private int newCommentStart = -1;
		private boolean inComment;
		/**
		 * Key under which the object is stored in each line element's attribute set.
		 */
		public static final String comment = "comment";
		
		public CommentAttribute()
		{
			commentStart = -1;
			commentEnd = -1;
			inComment = false;
		}
		public void setCommentEnd(int commentEnd) {
			this.commentEnd = commentEnd;
		}
		public void setCommentStart(int commentStart) {
			this.commentStart = commentStart;
		}
		public void setNewCommentStart(int newCommentStart) {
			this.newCommentStart = newCommentStart;
		}
		public void setInComment(boolean inComment) {
			this.inComment = inComment;
		}
		public boolean isComment(int pos)
		{
			if((inComment && (pos <= commentEnd || commentEnd < 0)) ||
			  (!inComment && commentStart >= 0 && pos >= commentStart) ||
			  (inComment && newCommentStart >= 0 && pos >= newCommentStart))
				return true;
			else
				return false;
		}
	}
	
	public static class Environment extends sun.tools.java.Environment
	{
		/**
		 * Empty, so scanner errors are dropped.
		 */
		public void error(Object source, long where, String err, Object arg1, Object arg2, Object arg3)
		{
			
		}
	}
		
	public static class Scanner extends sun.tools.java.Scanner
	{

		private boolean valid = false;
		private int start = 0;
		
		public Scanner()
		{
			super(new Environment());
			scanComments = true;
		}
		
		/**
		 * When not valid, reloads the input from the start of the line containing startPos,
		 * clamped to the last character, and keeps that line start in start. For startPos 57 on a
		 * line starting at 50, it reads from 50. It then scans until the current token ends after
		 * startPos; setValid(false) forces a reload on the next call.
		 */
		public void restartScan(Document doc, int startPos)
		{
			if(!valid)
			{
				try
				{
					startPos = Math.min(startPos, doc.getLength() - 1);
					Element root = doc.getDefaultRootElement();
					startPos = root.getElement(root.getElementIndex(startPos)).getStartOffset();
					useInputStream(new ByteArrayInputStream(doc.getText(startPos, doc.getLength() - startPos).getBytes()));
					start = startPos;
					valid = true;
				}
				catch(IOException e)
				{
					Logging.logger.throwing("JavaDocument", "startScan", e);
				}
				catch(BadLocationException e)
				{
					Logging.logger.throwing("JavaDocument", "startScan", e);
				}
			}
			
			while(startPos >= (int)getEndPos())
			{
				try
				{
					scan();
				}
				catch(IOException e)
				{
					Logging.logger.throwing("JavaDocument", "startScan", e);
				}
			}
		}
		
		/**
		 * Scanner positions are offsets into the loaded substring, so both getters add the line
		 * base to turn them into document offsets.
		 */
		public long getStartPos()
		{
			return start + pos;
		}
		
		public long getEndPos()
		{
			return start + super.getEndPos();
		}
		
		public void setValid(boolean valid)
		{
			this.valid = valid;
		}
	}
	
	/**
	 * A lone newline gets the leading spaces of the current line, up to the caret. A tab becomes
	 * spaces up to the next multiple of Config.TAB_SIZE: with 4, a tab at column 6 becomes 2
	 * spaces, and one at column 8 becomes 4. Other text passes unchanged.
	 */
	class JavaDocumentFilter extends DocumentFilter
	{
		private String filter(DocumentFilter.FilterBypass fb, int offset, String string) throws BadLocationException
		{

			PlainDocument doc = (PlainDocument)fb.getDocument();
			
			if(string.equals("\n") || string.equals("\r\n"))
			{
				int start = doc.getParagraphElement(offset).getStartOffset();
				String line = doc.getText(start, offset - start);
				StringBuffer buffer = new StringBuffer();
				// Copies spaces only and stops at the first other character; tabs never reach the
				// text because they become spaces below.
				for(int i = 0; i < line.length(); i++)
				{
					if(line.charAt(i) == ' ')
						buffer.append(' ');
					else
						break;
				}
				string += buffer.toString();
			}
			else if(string.equals("\t"))
			{
				int start = doc.getParagraphElement(offset).getStartOffset();
				int cnt = (offset - start) % Config.TAB_SIZE;
				cnt = Config.TAB_SIZE - cnt;
				StringBuffer buffer = new StringBuffer();
				for(int i = 0; i < cnt; i++)
					buffer.append(' ');
				string = buffer.toString();
			}
			
			return string;
		}
		
		public void insertString(DocumentFilter.FilterBypass fb, int offset,
                 String string, 
                 AttributeSet attr) throws BadLocationException
        {
			string = filter(fb, offset, string);
        	super.insertString(fb, offset, string, attr);
        }
        
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length,
	            String text, 
	            AttributeSet attrs) throws BadLocationException
		{
			text = filter(fb, offset, text);
			super.replace(fb, offset, length, text, attrs);
		}
	}
}
