/*
 * Hosts the output tabs: compiler messages, an interactive terminal for the running program,
 * search results and an extra read-only pane. processStarted installs a TerminalDocument wired to
 * the process streams. Its Reader thread appends the process output, while the document filter
 * confines user edits to the text after editStartPos and insertUpdate sends typed lines to the
 * process. When the output stream ends, the reader makes the pane read-only and tells JavaRunner
 * the run has ended. Double-clicking a search result opens that file's editor at the stored
 * position.
 */
package application;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;

import language.java.JavaRunner;

import logging.Logging;

import project.ProjectManager;

public class Console extends JTabbedPane {

    JEditorPane errorConsole = new JEditorPane();
    JEditorPane runnerConsole = new JEditorPane();
    JEditorPane seoConsole = new JEditorPane();
    /**
     * Holds the Actions.Result items given to setResults; the mouse listener reads them back on a
     * double click.
     */
    JList searchResults = new JList();
    
    public Console() {
        errorConsole.setEditable(false);
        errorConsole.setBackground(Color.white);
        runnerConsole.setEditable(false);
        runnerConsole.setBackground(Color.white);
        seoConsole.setEditable(false);
        seoConsole.setBackground(Color.decode("#CCF2FF"));
        
        searchResults.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        searchResults.addMouseListener(new SearchResultMouseAction());
        
        // Tab order matters: setResults selects index 2, which is the search results tab.
        add(new JScrollPane(errorConsole), "Compiler console");
        add(new JScrollPane(runnerConsole), "Runner console");
        add(new JScrollPane(searchResults), "Search results");
        add(new JScrollPane(seoConsole), "SEO console");
    }
    
    /**
     * Method called when running of program started
     */
    public void processStarted(InputStream in, OutputStream out){
        // Clears the previous run's text before a fresh document replaces it; each run gets its
        // own document and Reader thread.
        runnerConsole.setText(null);
        runnerConsole.setEditable(true);
        runnerConsole.setDocument(new TerminalDocument(in, out));
    }
    
    /**
     * Method called when running of program ended 
     */
    public void processEnded(){
        runnerConsole.setEditable(false);
    }

    public JEditorPane getErrorConsole() {
        return errorConsole;
    }

    public JEditorPane getRunnerConsole() {
        return runnerConsole;
    }
    
    public class TerminalDocument extends PlainDocument {
        /**
         * Attribute key that marks text inserted by the Reader as program output, so that text
         * passes the filter anywhere and insertUpdate treats it as output.
         */
        private static final int ATTRIBUTE = 0;
        private InputStream in = null;
        private OutputStream out = null;
        /**
         * Offset where user-editable text starts; everything before it is program output or input
         * already sent to the process.
         */
        private int editStartPos = 0;

        public TerminalDocument(InputStream in, OutputStream out) {
                super();
                this.in = in;
                this.out = out;
                setDocumentFilter(new TerminalFilter());
                // The Reader starts itself in its constructor, so output is read as soon as the
                // document exists.
                new Reader();
        }
                public class TerminalFilter extends DocumentFilter {
                @Override
                public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                throws BadLocationException {
                    // Output marked with ATTRIBUTE may land anywhere, but user typing is accepted
                    // only at or after editStartPos.
                    if((attr != null && attr.isDefined(ATTRIBUTE)) || (offset >= editStartPos))
                        super.insertString(fb, offset, string, attr);
                }
                @Override
                public void replace(FilterBypass fb, int offset, int length, String string, AttributeSet attr)
                throws BadLocationException {
                    if((attr != null && attr.isDefined(ATTRIBUTE)) || (offset >= editStartPos))
                        super.replace(fb, offset, length, string, attr);
                }
                @Override
                public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                    // Removal has no exception for output, so text before editStartPos cannot be
                    // deleted.
                    if(offset >= editStartPos)
                        super.remove(fb, offset, length);
                }
        }

        public class Reader extends Thread {
                Reader() {
                	start();
                }
                @Override
                public void run() {
                	// Each read takes up to 1024 bytes, which are decoded with the platform
                	// default charset.
                	byte[] buffer = new byte[1024];
                	int bytesRead = -1;
                	
                	try {
                		while ((bytesRead = in.read(buffer)) != -1) {
                			SimpleAttributeSet attrs = new SimpleAttributeSet();
                			attrs.addAttribute(ATTRIBUTE, ATTRIBUTE);
                			try {
                				insertString(getLength(), new String(buffer, 0, bytesRead), attrs);
                				// Keeps the caret at the end so new output stays visible.
                				runnerConsole.setCaretPosition(getLength());
                			}
                			catch (BadLocationException e) {
                				Logging.logger.throwing("Console", "Reader", e);
                			}
                		}
                	}
                	catch(IOException e) {
                		Logging.logger.throwing("Console", "Reader", e);
                		// On a read error the thread returns before clearing the streams or
                		// calling JavaRunner.ended.
                		return;
                	}
                	in = null;
                	out = null;
                	runnerConsole.setEditable(false);
                	JavaRunner.ended();
            }
        }
        @Override
        protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr) {
            super.insertUpdate(chng, attr);

            String buffer = null;
            // Before output is appended, the user's pending text from editStartPos up to the
            // insertion point is sent to the process, even without a newline. editStartPos then
            // moves past the output, so that text becomes read-only.
            if(attr != null && attr.isDefined(ATTRIBUTE)) {
                try {
                    buffer = getText(editStartPos, chng.getOffset() - editStartPos);
                }
                catch(BadLocationException e) {
                    Logging.logger.throwing("TerminalDocument", "insertUpdate", e);
                }
                try {
                    out.write(buffer.getBytes());
                    out.flush();
                }
                catch(IOException e) {
                    Logging.logger.throwing("TerminalDocument", "insertUpdate", e);
                }
                editStartPos = chng.getOffset() + chng.getLength();
                return;
            }

            // For user input only complete lines are sent; with editStartPos 10 and pending text
            // "abc\nde", the last newline is at 3, so "abc\n" is written and editStartPos becomes
            // 14, leaving "de" editable.
            try {
                buffer = getText(editStartPos, getLength() - editStartPos);
            }
            catch(BadLocationException e) {
                Logging.logger.throwing("TerminalDocument", "insertUpdate", e);
            }
            int index;
            if((index = buffer.lastIndexOf('\n')) != -1) {
                try {
                    out.write(buffer.substring(0, index+1).getBytes());
                    out.flush();
                }
                catch(IOException e) {
                    Logging.logger.throwing("TerminalDocument", "insertUpdate", e);
                }
                editStartPos += index + 1;
            }
        }
    }
    
    public void setResults(List<Actions.Result> list){
        searchResults.setListData(list.toArray());
        // Index 2 is the search results tab, added third in the constructor.
        setSelectedIndex(2);
    }
    
    class SearchResultMouseAction implements MouseListener{

        public void mouseClicked(MouseEvent e) {
            // Only double clicks open a result; a single click just selects it.
            if(e.getClickCount() == 2) {
                int index = searchResults.getSelectedIndex();
                if(index != -1) {
                    Actions.Result result = (Actions.Result)searchResults.getModel().getElementAt(index);
                    // Opens or fetches the editor of result.fileName, then moves its caret to the
                    // stored offset.
                    EditorPane editor = ProjectManager.getFileEditor(result.fileName);
                    editor.setCaretPosition(result.position);
                    editor.requestFocus();
                }
            }
            
        }

        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
        
    }
    
}
