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

import javax.swing.text.AbstractDocument;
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

public class JavaDocument extends XDocument {
	String filePath = null;
	int expectedOffset = 0;
	int state = 0;
	LinkedList<Character> filter = null;

	public JavaDocument(String path) {
		super(new GapContent(1024));
		filePath = path;
		setDocumentFilter(new JavaDocumentFilter());
	}

	// States of the completion filter; values above STATE_FIRST_BRACKET count nested brackets
	static final int STATE_INVALID = 0;
	static final int STATE_POINT_INSERTED = 1;
	static final int STATE_WRITING = 2;
	static final int STATE_FIRST_BRACKET = 3;

	/**
	 * Feeds one typed character to the completion state machine. The filter holds the identifier
	 * typed after the last dot, plus '(' and one ',' per top-level argument.
	 */
	private void insertUpdateState(char ch) {
		switch (state) {
		case STATE_INVALID:
			if (ch == '.') {
				state = STATE_POINT_INSERTED;
				filter = new LinkedList<Character>();
			}
			break;
		case STATE_POINT_INSERTED:
			if (Character.isJavaIdentifierStart(ch)) {
				state = STATE_WRITING;
				filter.add(ch);
			} else if (ch == '.') {
				// A second dot right after a dot hides the popup but keeps the state.
				CCPopup.hide();
			} else {
				state = STATE_INVALID;
				filter = null;
			}
			break;
		case STATE_WRITING:
			if (Character.isJavaIdentifierPart(ch)) {
				state = STATE_WRITING;
				filter.add(ch);
			} else if (ch == '.') {
				state = STATE_POINT_INSERTED;
				filter = new LinkedList<Character>();
			} else if (ch == '(') {
				state = STATE_FIRST_BRACKET;
				filter.add('(');
			} else {

				state = STATE_INVALID;
				filter = null;
			}
			break;
		default:
			switch (ch) {
			case '(':
				// Each further '(' adds one nesting level, so "foo(bar(" leaves state at 4. Only
				// top-level commas at STATE_FIRST_BRACKET are recorded.
				state++;
				break;
			case ')':
				if (state == STATE_FIRST_BRACKET) {
					state = STATE_INVALID;
					filter = null;
				} else {
					state--;
				}
				break;
			case ',':
				if (state == STATE_FIRST_BRACKET) {
					filter.add(',');
				}
				break;
			case '.':
				state = STATE_POINT_INSERTED;
				filter = new LinkedList<Character>();
				break;
			default:
			}
		}
	}

	private void removeUpdateState(char ch) {
		switch (state) {
		case STATE_INVALID:
			break;
		case STATE_POINT_INSERTED:
			state = STATE_INVALID;
			filter = null;
			break;
		case STATE_WRITING:
			// Deleting the last identifier character returns to the state right after the dot.
			filter.removeLast();
			if (filter.isEmpty()) {
				state = STATE_POINT_INSERTED;
			}
			break;
		case STATE_FIRST_BRACKET:
			switch (ch) {
			case '(':
				// Deleting the opening bracket undoes the '(' added to the filter and resumes
				// identifier typing.
				filter.removeLast();
				state = STATE_WRITING;
				break;
			case ')':
				state++;
				break;
			case ',':
				filter.removeLast();
				break;
			default:
			}
			break;
		default:
			if (ch == '(') {
				state--;
			} else if (ch == ')') {
				state++;
			}
			break;
		}
	}

	@Override
	protected synchronized void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr) {
		super.insertUpdate(chng, attr);
		try {
			if (chng.getLength() == 1 && getText(chng.getOffset(), 1).equals(".")) {
				CCPopup.show();
			}
		} catch (BadLocationException e) {
			Logging.logger.throwing("language.java.JavaDocument", "insertUpdate", e);
		}
		// An insert anywhere other than right after the previous edit breaks the typed sequence,
		// so completion tracking starts over.
		if (expectedOffset != chng.getOffset()) {
			state = STATE_INVALID;
			filter = null;
		}
		if (chng.getLength() == 1) {
			try {
				insertUpdateState(getText(chng.getOffset(), 1).charAt(0));
			} catch (BadLocationException e) {
				Logging.logger.throwing("language.java.JavaDocument", "insertUpdate", e);
			}
		} else {
			state = STATE_INVALID;
			filter = null;
		}
		// The next single character must land here to continue the sequence, e.g. typing at 10
		// sets 11.
		expectedOffset = chng.getOffset() + chng.getLength();
		if (filter != null) {
			CCPopup.setFilter(filter);
		} else {
			CCPopup.hide();
		}
		try {
			if (chng.getLength() == 1 && getText(chng.getOffset(), 1).equals(".")) {
				if (parser != null && parser.isAlive()) {
					parser.interrupt();
				}
				CCPopup.show();
				// The parser gets a snapshot of the text and the dot's offset. Any earlier parser
				// still running is interrupted first, so only the newest request produces results.
				parser = new JavaParser(filePath, chng.getOffset(), getText(0, getLength()), false);
				parser.start();
			}
		} catch (BadLocationException e) {
			Logging.logger.throwing("language.java.JavaDocument", "insertUpdate", e);
		}
		try {
			if (chng.getLength() == 1 && getText(chng.getOffset(), 1).equals("(")) {
				// Adds the closing bracket only when the '(' is outside comments and string
				// literals.
				if (!shouldIgnorePosition(chng.getOffset())) {
					insertString(chng.getOffset() + 1, ")", null);
				}
			}
		} catch (BadLocationException e) {
			Logging.logger.throwing("language.java.JavaDocument", "insertUpdate", e);
		}
	}

	@Override
	protected synchronized void removeUpdate(DefaultDocumentEvent chng) {
		super.removeUpdate(chng);
		// Only a backspace, meaning a removal of the character just before the last edit point,
		// continues the sequence.
		if (expectedOffset - 1 != chng.getOffset()) {
			state = STATE_INVALID;
			filter = null;
		}
		if (chng.getLength() == 1) {
			try {
				// removeUpdate runs before the content is removed, so the deleted character can
				// still be read at this offset.
				removeUpdateState(getText(chng.getOffset(), 1).charAt(0));
			} catch (BadLocationException e) {
				Logging.logger.throwing("language.java.JavaDocument", "removeUpdate", e);
			}
		} else {
			state = STATE_INVALID;
			filter = null;
		}
		expectedOffset = chng.getOffset();
		if (filter != null) {
			CCPopup.setFilter(filter);
		} else {
			CCPopup.hide();
		}
	}

	@Override
	public synchronized int startParserCurrentScope(int caretPos) {
		int pos = caretPos - 1;
		CCPopup.hide();
		try {
			String data = getText(0, getLength());
			expectedOffset = caretPos;
			filter = new LinkedList<Character>();
			// Rebuilds the filter from the identifier before the caret. For "foo.ba" with the
			// caret at 6, the filter is "ba", pos stops at the dot (3), and 2 is returned.
			while (pos >= 0 && Character.isJavaIdentifierPart(data.charAt(pos))) {
				filter.addFirst(data.charAt(pos));
				pos--;
			}
			// isSpaceChar skips spaces but not tabs or line breaks.
			while (pos >= 0 && Character.isSpaceChar(data.charAt(pos))) {
				pos--;
			}
			if (filter.size() == 0) {
				state = STATE_POINT_INSERTED;
			} else {
				state = STATE_WRITING;
			}
			// When the prefix reaches the start of the document, no parser is started.
			if (pos >= 0) {
				if (parser != null && parser.isAlive()) {
					parser.interrupt();
				}
				CCPopup.show();
				CCPopup.setFilter(filter);
				// A dot before the prefix asks for member completion at the dot. Anything else
				// asks for completion of the current scope at the caret.
				if (data.charAt(pos) == '.') {
					parser = new JavaParser(filePath, pos, data, false);
				} else {
					parser = new JavaParser(filePath, caretPos, data, true);
				}
				parser.start();
			}
		} catch (BadLocationException e) {
			Logging.logger.throwing("language.java.JavaDocument", "startParserCurrentScope", e);
			return 0;
		}
		return filter.size();
	}

	private void buildTree(FunctionsTree tree, JCTree jctree) {
		List<JCTree> defs = null;
		// Only compilation units and classes supply defs. Methods get an entry but never children.
		if (jctree.tag == JCTree.TOPLEVEL) {
			defs = ((JCTree.JCCompilationUnit) jctree).defs;
		}
		if (jctree.tag == JCTree.CLASSDEF) {
			defs = ((JCTree.JCClassDecl) jctree).defs;
		}
		if (defs != null) {
			for (final JCTree t : defs) {
				if (t.tag == JCTree.CLASSDEF) {
					JCTree.JCClassDecl cls = (JCTree.JCClassDecl) t;
					StringBuffer buffer = new StringBuffer();
					buffer.append(new StringBuilder("class ").append(cls.getSimpleName()).toString());
					FunctionsTree entry = new FunctionsTree(t.getStartPosition(), buffer.toString());
					tree.list.add(entry);
					buildTree(entry, t);
				} else if (t.tag == JCTree.METHODDEF) {
					JCTree.JCMethodDecl mth = (JCTree.JCMethodDecl) t;
					StringBuffer buffer = new StringBuffer();
					// Constructors have no result type, so their label starts with a space.
					if (mth.restype != null) {
						buffer.append(mth.restype.toString());
					}
					buffer.append(new StringBuilder(" ").append(mth.name).append("(").toString());
					for (int i = 0; i < mth.params.size(); i++) {
						if (i != 0) {
							buffer.append(", ");
						}
						buffer.append(mth.params.get(i).toString());
					}
					buffer.append(")");
					FunctionsTree entry = new FunctionsTree(t.getStartPosition(), buffer.toString());
					tree.list.add(entry);
					buildTree(entry, t);
				}
			}
		}
	}

	@Override
	public FunctionsTree getFunctionsTree() {
		try {
			// The compiler parses from a path, so the current text goes through a temp file. Its
			// console output is captured while it runs.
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
		} catch (Exception e) {
			Logging.logger.throwing("language.java.JavaDocument", "getFunctionsTree", e);
			return null;
		}
	}

	// Tells whether pos lies inside a comment or a string literal of its line
	private boolean shouldIgnorePosition(int pos) {
		Element root = getDefaultRootElement();
		Element elem = root.getElement(root.getElementIndex(pos));
		pos = pos - elem.getStartOffset();
		AttributeSet attributes = elem.getAttributes();
		if (attributes != null && attributes.isDefined(CommentAttribute.comment)) {
			CommentAttribute comm = (CommentAttribute) attributes.getAttribute(CommentAttribute.comment);
			if (comm.isComment(pos)) {
				return true;
			}
		}
		int commentStart, lineCommentStart, stringStart;
		String line = null;
		try {
			line = getText(elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset());
		} catch (BadLocationException e) {
			Logging.logger.throwing("language.java.JavaDocument", "inComments", e);
			return false;
		}
		while (line.length() > 0) {
			if ((commentStart = line.indexOf("/*")) == -1) {
				commentStart = line.length();
			}
			if ((lineCommentStart = line.indexOf("//")) == -1) {
				lineCommentStart = line.length();
			}
			if ((stringStart = line.indexOf("\"")) == -1) {
				stringStart = line.length();
			}
			int min = Math.min(commentStart, Math.min(lineCommentStart, stringStart));
			if (pos < min) {
				return false;
			}
			if (min == lineCommentStart) {
				return true;
			}
			if (min == stringStart) {
				int stringEnd = line.substring(stringStart + 1).indexOf("\"");
				if (stringEnd == -1) {
					return true;
				}
				stringEnd = stringEnd + stringStart + 1;
				if (pos < stringEnd) {
					return true;
				}
				// After a closed string or comment, the consumed prefix is dropped and pos shifted
				// to stay relative to the shorter line.
				line = line.substring(stringEnd + 1);
				pos = pos - (stringEnd + 1);
			}
			if (min == commentStart) {
				int commentEnd = line.substring(commentStart + 2).indexOf("*/");
				if (commentEnd == -1) {
					return true;
				}
				commentEnd = commentEnd + commentStart + 2;
				if (pos < commentEnd) {
					return true;
				}
				line = line.substring(commentEnd + 2);
				pos = pos - (commentEnd + 2);
			}
		}
		return false;
	}

	private int getCommentStart(String line) {
		int commentStart = line.indexOf("/*");
		int lineCommentStart = line.indexOf("//");
		int stringStart = line.indexOf("\"");
		if (commentStart == -1) {
			return -1;
		}
		if (lineCommentStart == -1) {
			lineCommentStart = line.length();
		}
		if (stringStart == -1) {
			stringStart = line.length();
		}
		int min = Math.min(commentStart, Math.min(lineCommentStart, stringStart));
		if (min == lineCommentStart) {
			return -1;
		}
		if (min == stringStart) {
			int stringEnd = line.substring(stringStart + 1).indexOf("\"");
			if (stringEnd == -1) {
				return -1;
			}
			stringEnd = stringEnd + stringStart + 1;
			int comm = getCommentStart(line.substring(stringEnd + 1));
			return comm == -1 ? comm : (stringEnd + 1 + comm);
		}
		if (min == commentStart) {
			int commentEnd = line.substring(commentStart + 2).indexOf("*/");
			if (commentEnd == -1) {
				return commentStart;
			}
			commentEnd = commentEnd + commentStart + 2;
			int comm = getCommentStart(line.substring(commentEnd + 2));
			return comm == -1 ? comm : (commentEnd + 2 + comm);
		}
		return -1;
	}

	void updateComments(Element elements[]) {
		Element root = getDefaultRootElement();
		boolean commentStarted = false;
		// Seeds the open-comment flag from whether the previous line ends inside a block comment.
		int index = root.getElementIndex(elements[0].getStartOffset());
		if (index > 0) {
			Element elem = root.getElement(index - 1);
			AttributeSet attributes = elem.getAttributes();
			if (attributes.isDefined(CommentAttribute.comment)) {
				CommentAttribute comm = (CommentAttribute) attributes.getAttribute(CommentAttribute.comment);
				commentStarted = comm.isComment(elem.getEndOffset());
			}
		}
		int commentStart;
		for (Element elem : elements) {
			CommentAttribute comm = null;
			String line = null;
			try {
				line = getText(elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset());
			} catch (BadLocationException e) {
				Logging.logger.throwing("JavaDocument", "updateComments", e);
				continue;
			}
			if (commentStarted) {
				comm = new CommentAttribute();
				comm.setInComment(true);
			}
			boolean nextLineComment = commentStarted;
			if ((index = line.indexOf("*/")) != -1) {
				if (comm == null) {
					comm = new CommentAttribute();
				}
				comm.setCommentEnd(index + 1);
				nextLineComment = false;
				int newCommentStart = getCommentStart(line.substring(index + 2));
				if (newCommentStart >= 0) {
					comm.setNewCommentStart(index + 2 + newCommentStart);
					// A line that closes a comment and opens a new one still carries the comment
					// forward.
					if (commentStarted) {
						nextLineComment = true;
					}
				}
			}
			if ((commentStart = getCommentStart(line)) >= 0) {
				if (comm == null) {
					comm = new CommentAttribute();
				}
				comm.setCommentStart(commentStart);
				if (!commentStarted) {
					nextLineComment = true;
				}
			}
			commentStarted = nextLineComment;
			MutableAttributeSet attributes = (MutableAttributeSet) elem.getAttributes();
			attributes.removeAttribute(CommentAttribute.comment);
			if (comm != null) {
				attributes.addAttribute(CommentAttribute.comment, comm);
			}
		}
		// Propagates the resulting comment state to following lines. It stops at the line that
		// closes the comment or at the first line whose state does not change.
		index = root.getElementIndex(elements[elements.length - 1].getStartOffset());
		while (true) {
			index++;
			Element elem = root.getElement(index);
			if (elem == null) {
				break;
			}
			MutableAttributeSet attributes = (MutableAttributeSet) elem.getAttributes();
			if (attributes.isDefined(CommentAttribute.comment)) {
				CommentAttribute comm = (CommentAttribute) attributes.getAttribute(CommentAttribute.comment);
				if (commentStarted) {
					comm.inComment = true;
					if (comm.commentEnd >= 0) {
						break;
					}
				} else if (comm.inComment) {
					comm.inComment = false;
				} else {
					break;
				}
			} else {
				if (commentStarted) {
					CommentAttribute comm = new CommentAttribute();
					comm.setInComment(true);
					attributes.addAttribute(CommentAttribute.comment, comm);
				} else {
					break;
				}
			}
		}
	}

	public static class CommentAttribute {
		private int commentEnd;
		private int commentStart;
		private int newCommentStart = -1;
		private boolean inComment;
		public static final String comment = "comment";

		public CommentAttribute() {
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

		public boolean isComment(int pos) {
			if (inComment && (pos <= commentEnd || commentEnd < 0) ||
					!inComment && commentStart >= 0 && pos >= commentStart ||
					inComment && newCommentStart >= 0 && pos >= newCommentStart) {
				return true;
			}
			return false;
		}
	}

	public static class Scanner extends sun.tools.java.Scanner {
		private boolean valid = false;
		private int start = 0;

		public Scanner() {
			super(new Environment());
			scanComments = true;
		}

		/**
		 * The scan restarts at the start of the line holding startPos, clamped to the last
		 * character. It then runs until the current token ends past startPos. A scan stays in use
		 * until setValid(false).
		 */
		public void restartScan(Document doc, int startPos) {
			if (!valid) {
				try {
					startPos = Math.min(startPos, doc.getLength() - 1);
					Element root = doc.getDefaultRootElement();
					startPos = root.getElement(root.getElementIndex(startPos)).getStartOffset();
					useInputStream(new ByteArrayInputStream(doc.getText(startPos, doc.getLength() - startPos).getBytes()));
					start = startPos;
					valid = true;
				} catch (IOException e) {
					Logging.logger.throwing("JavaDocument", "startScan", e);
				} catch (BadLocationException e) {
					Logging.logger.throwing("JavaDocument", "startScan", e);
				}
			}
			while (startPos >= (int) getEndPos()) {
				try {
					scan();
				} catch (IOException e) {
					Logging.logger.throwing("JavaDocument", "startScan", e);
				}
			}
		}

		public long getStartPos() {
			// Scanner positions are relative to the scanned text, so start converts them to
			// document offsets.
			return start + super.pos;
		}

		@Override
		public long getEndPos() {
			return start + super.getEndPos();
		}

		public void setValid(boolean valid) {
			this.valid = valid;
		}
	}

	public static class Environment extends sun.tools.java.Environment {
		@Override
		public void error(Object source, long where, String err, Object arg1, Object arg2, Object arg3) {}
	}

	// Keeps the indentation on new lines and turns tabs into spaces
	class JavaDocumentFilter extends DocumentFilter {

		private String filter(FilterBypass fb, int offset, String string) throws BadLocationException {
			PlainDocument doc = (PlainDocument) fb.getDocument();
			if (string.equals("\n") || string.equals("\r\n")) {
				int start = doc.getParagraphElement(offset).getStartOffset();
				String line = doc.getText(start, offset - start);
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < line.length() && line.charAt(i) == ' '; i++) {
					buffer.append(' ');
				}
				string = string + buffer.toString();
			} else if (string.equals("\t")) {
				int start = doc.getParagraphElement(offset).getStartOffset();
				int cnt = (offset - start) % Config.TAB_SIZE;
				cnt = Config.TAB_SIZE - cnt;
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < cnt; i++) {
					buffer.append(' ');
				}
				string = buffer.toString();
			}
			return string;
		}

		@Override
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
			string = filter(fb, offset, string);
			super.insertString(fb, offset, string, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			text = filter(fb, offset, text);
			super.replace(fb, offset, length, text, attrs);
		}
	}
}
