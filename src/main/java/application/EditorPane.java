/*
 * A Swing code editor for one project file. It gets its path, content type and text when the
 * observed project.File calls update. A document listener marks the enclosing tab with '*' once an
 * edit arrives, and save or a confirmed close clears it through ProjectManager. It also offers
 * undo and redo, a right-click Undo/Redo/Cut/Copy/Paste menu, go-to-line, and compile or run of
 * the file's project. KeyAction drives the code-completion popup CCPopup: ctrl+space or period
 * places it, up and down move its selection, Enter inserts the choice, and most other navigation
 * keys hide it. update must run before undo or redo, because it creates the UndoManager.
 */
package application;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import language.XDocument;

import logging.Logging;

import project.ProjectManager;

public class EditorPane extends JEditorPane implements Observer {
	/**
	 * Stays null until update copies it from the observed file. It is the key for every
	 * ProjectManager call and appears in the close prompt.
	 */
	private String path = null;
	
	private Font font = null;
	
	/**
	 * A new UndoManager is created on each update and listens to the document that exists after
	 * the new text is loaded.
	 */
	private UndoManager undoManager;
	
	/**
	 * True while the text matches the last load or save. setSaved and DocumentAction.setUnsaved
	 * change the tab label only when this flag actually flips, so repeated edits do not rewrite
	 * the label.
	 */
	private boolean saved = true;
	
	public static final int LIMIT = 1024;
	
	/**
	 * Every item shares one PopupAction, which dispatches on the item's text, so the labels below
	 * must match the strings tested in PopupAction.
	 */
	JPopupMenu popup = null;
	PopupAction action = null;
	
	public EditorPane() {		
		setBackground(Color.white);
        // Kept in a field because ctrl+space measures one glyph of this monospaced font to offset
        // the completion popup.
        font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        setFont(font);
        setEditable(true);
        
        addKeyListener(new KeyAction());
        addFocusListener(new FocusAction());
        addMouseListener(new MouseAction());
        
        popup = new JPopupMenu();
        action = new PopupAction();
        
        JMenuItem item = new JMenuItem("Undo");
        item.addActionListener(action);
        popup.add(item);
        
        item = new JMenuItem("Redo");
        item.addActionListener(action);
        popup.add(item);
        
        popup.addSeparator();
        
        item = new JMenuItem("Cut");
        item.addActionListener(action);
        popup.add(item);
        
        item = new JMenuItem("Copy");
        item.addActionListener(action);
        popup.add(item);
        
        item = new JMenuItem("Paste");
        item.addActionListener(action);
        popup.add(item);
        
        add(popup);
	}
	
	/**
	 * Returns false when the user cancels or closes the prompt, or the changes cannot be saved,
	 * and then the file stays open. With AUTOSAVE on, changes are saved without asking. In every
	 * other case the file is closed in ProjectManager.
	 */
	public boolean close() {
		if(!saved) {
			if(Config.AUTOSAVE) {
				if(!save())
					return false;
			}else{
				int option = JOptionPane.showConfirmDialog(this, 
						path + " has been modified. Save changes?", 
						"Save", 
						JOptionPane.YES_NO_CANCEL_OPTION);
				
				switch(option) {
					case JOptionPane.YES_OPTION:
						if(!save())
							return false;
						break;
					case JOptionPane.NO_OPTION:
						break;
					default:
						return false;
				}					
			}
		}
		
		ProjectManager.closeFile(path);
		
		return true;
	}
	
	//saves changes, returns false if they could not be written
	public boolean save() {
		// Writes the current text and then clears the '*' mark in the tab; a failed write keeps it.
		if(!ProjectManager.saveFile(path, getText()))
			return false;
		setSaved();
		return true;
	}
	
	/**
	 * When there is nothing to undo, the exception is swallowed and the call does nothing; redo
	 * behaves the same way.
	 */
	public void undo() {
		try {
			undoManager.undo();
		}catch(CannotUndoException e) {}
	}
	
	public void redo() {
		try {
			undoManager.redo();
		}catch(CannotRedoException e) {}
	}
	
	public void compile() {
		ProjectManager.compileProjectForFile(path);
	}
	
	public void run() {
		run(null);
	}
	
	/**
	 * If compileAndRunProjectForFile returns false, the user picks a class file under the
	 * project's bin folder and runProjectMain runs it with the same args. run() passes null here.
	 * Cancelling the chooser does nothing.
	 */
	public void run(String args) {
		if(!ProjectManager.compileAndRunProjectForFile(path, args)) {
			JFileChooser chooser = new JFileChooser();
	        FileFilter filter = new FileFilter() {
				public boolean accept(final File f) {
					// Directories are accepted so the user can move through folders. Only file
					// names ending in .class, in any letter case, are shown otherwise.
					if (!(f.getName().toLowerCase().endsWith(".class")) && !f.isDirectory()) {
						return false;
					}
					return true;
				}
				
				public String getDescription() {
					return "Class Files";
				}
			};
	        
	        chooser.setFileFilter(filter);
	        chooser.setCurrentDirectory(new File(ProjectManager.getProjectBinPathForFile(path)));
	        int returnVal = chooser.showOpenDialog(this);
	        if(returnVal != JFileChooser.APPROVE_OPTION)
	             return;
	        
	        ProjectManager.runProjectMain(chooser.getSelectedFile().getAbsolutePath(), args);
		}
	}
	
	//helper class
	public class GotoLineDialog extends JDialog implements ActionListener, KeyListener {
		/**
		 * Holds the line count read when the dialog opens, so valid input is 1..lines even if the
		 * text changes while the dialog is up.
		 */
		private int lines;
		private JTextField text;
		
		public GotoLineDialog() {
			super(Application.getFrame(), "Goto Line");
			
			JPanel topPanel = new JPanel();
			PlainDocument doc = (PlainDocument)getDocument();
			Element root = doc.getDefaultRootElement();
			
			// Prefills the field with the caret's 1-based line: a caret on the third line has
			// element index 2 and shows "3". The text is selected so typing replaces it.
			text = new JTextField(new Integer(root.getElementIndex(getCaretPosition()) + 1).toString());
			text.selectAll();
			text.addKeyListener(this);
			lines = root.getElementCount();
			
			topPanel.setLayout(new GridLayout(2,1));
			topPanel.add(new JLabel("Enter line number (1.." + lines + ") :"));
			topPanel.add(text);
			
			JPanel buttonsPanel = new JPanel();
			
			JButton ok = new JButton("Ok");
			ok.addActionListener(this);
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(this);
			
			buttonsPanel.add(ok);
			buttonsPanel.add(cancel);
			
			setLayout(new BorderLayout());
			add(topPanel, BorderLayout.NORTH);
			add(buttonsPanel, BorderLayout.SOUTH);
			
			text.grabFocus();
			addKeyListener(this);
			
			// Passing null centres the dialog on the screen rather than over the editor.
			setLocationRelativeTo(null);			

			setVisible(true);
			pack();
		}
		
		/**
		 * Both buttons end in dispose. Only Ok with a whole number in range moves the caret, to
		 * the start offset of line value-1: entering 5 jumps to element 4. Out-of-range or
		 * non-numeric input closes the dialog without moving.
		 */
		public void actionPerformed(ActionEvent e) {
			if(e.getActionCommand() == "Ok") {
				try {
					int value = Integer.parseInt(text.getText());
					if(value > 0 && value <= lines) {
						Element root = getDocument().getDefaultRootElement();						
						setCaretPosition(root.getElement(value - 1).getStartOffset());					
					}
				}catch(NumberFormatException ex) {
					dispose();
				}
			}
			dispose();
		}

		/**
		 * Registered on both the text field and the dialog. Enter acts like Ok, including closing
		 * on bad input, and Escape acts like Cancel.
		 */
		public void keyPressed(KeyEvent e) {
			if(e.getKeyCode() == KeyEvent.VK_ENTER) {
				try {
					int value = Integer.parseInt(text.getText());
					if(value > 0 && value <= lines) {
						Element root = getDocument().getDefaultRootElement();						
						setCaretPosition(root.getElement(value - 1).getStartOffset());					
					}
					dispose();
				}catch(NumberFormatException ex) {
					dispose();
				}
			}else if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
				dispose();
			}
		}

		public void keyReleased(KeyEvent e) {}

		public void keyTyped(KeyEvent e) {}		
	}
	
	/**
	 * Any command other than the five menu labels is ignored.
	 */
	public class PopupAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			if(command.equals("Cut")) {
				cut();
			}else if(command.equals("Copy")) {
				copy();
			}else if(command.equals("Paste")) {
				paste();
			}else if(command.equals("Undo")) {
				undo();
			}else if(command.equals("Redo")) {
				redo();
			}
		}
	}
	
	/**
	 * Hides the completion popup whenever the editor loses focus, so it is not left floating over
	 * another component.
	 */
	public class FocusAction implements FocusListener {
		public void focusGained(FocusEvent e) {}

		public void focusLost(FocusEvent e) {
			CCPopup.hide();
		}	
	}
	
	public class MouseAction implements MouseListener {

		public void mouseClicked(MouseEvent e) {}

		public void mouseEntered(MouseEvent e) {}

		public void mouseExited(MouseEvent e) {}

		/**
		 * Any press, which may move the caret, hides the completion popup.
		 */
		public void mousePressed(MouseEvent e) {			
			CCPopup.hide();
		}

		public void mouseReleased(MouseEvent e) {}		
	}
	
	public class KeyAction implements KeyListener {
		public void keyPressed(KeyEvent e)  {
			switch(e.getKeyCode()) {
				case KeyEvent.VK_SPACE:
					//ctrl + space - code completion for the current scope
					if(e.isControlDown()) {
						XDocument doc = (XDocument)getDocument();
						
						// Starts parsing for the scope at the caret. The returned filterSize is
						// used below only to shift the popup left.
						int filterSize = doc.startParserCurrentScope(getCaretPosition());
						
						// The font is monospaced, so the width of "X" stands for every glyph.
						Rectangle2D rect = font.getStringBounds("X", new FontRenderContext(null, false, false));
						
						EditorPane editorPane = (EditorPane)e.getSource();						
						// The magic caret position is in the pane's coordinates and is converted
						// to screen coordinates before placing the popup 15 pixels lower. For
						// example, with filterSize 3 and a glyph 7 wide, x moves 21 to the left.
						Point p = new Point(editorPane.getCaret().getMagicCaretPosition());				
						SwingUtilities.convertPointToScreen(p, editorPane);
					
						CCPopup.setPosition((int)(p.x - filterSize * rect.getWidth()), p.y + 15);
					}
					break;
				case KeyEvent.VK_LEFT:
					//ctrl + left, go to prev tab
					if(e.isControlDown()) {
						EditorPane editorPane = (EditorPane)e.getSource();
						// Assumes the pane sits two containers below an EditorContent whose parent
						// is the Editor tabbed pane; the same chain is used in setSaved and
						// setUnsaved.
						EditorContent editorContent = (EditorContent)editorPane.getParent().getParent();
						Editor editor = (Editor)editorContent.getParent();
						
						int index = editor.indexOfComponent(editorContent);
						// Wraps from the first tab to the last: with 4 tabs, index 0 becomes 4,
						// and 4-1 selects tab 3.
						if(index == 0)
							index = editor.getTabCount();
						
						editor.setSelectedIndex(index - 1);
					}
					
					// Plain left arrow also lands here, so any caret move to the left hides the
					// popup.
					CCPopup.hide();
					break;
				case KeyEvent.VK_RIGHT:
					//ctrl + right, go to next tab
					if(e.isControlDown()) {
						EditorPane editorPane = (EditorPane)e.getSource();
						EditorContent editorContent = (EditorContent)editorPane.getParent().getParent();
						Editor editor = (Editor)editorContent.getParent();
						
						int index = editor.indexOfComponent(editorContent);
						//find last tab index
						if(index == editor.getTabCount() - 1)
							index = -1;
						
						editor.setSelectedIndex(index + 1);
					}
					
					CCPopup.hide();
					break;
				case KeyEvent.VK_UP:
					//navigate upwards in CC
					if(CCPopup.isVisible()) {
						CCPopup.selectPrev();
						// Consuming the event in the listener keeps the text component's own key
						// binding from also moving the caret while the popup selection changes.
						e.consume();
					}					
					break;
				case KeyEvent.VK_DOWN:
					//navigate downwards in CC
					if(CCPopup.isVisible()) {
						CCPopup.selectNext();
						e.consume();
					}	
					break;
				case KeyEvent.VK_PERIOD:
					Point point = new Point(((EditorPane)e.getSource()).getCaret().getMagicCaretPosition());				
					SwingUtilities.convertPointToScreen(point, ((EditorPane)e.getSource()));
					// Unlike ctrl+space, no filter offset applies here; the popup is placed
					// directly below the caret.
					CCPopup.setPosition(point.x, point.y + 15);
					break;
				case KeyEvent.VK_ENTER:
					//if CC is visible, submit choosen item
					if(CCPopup.isVisible()) {
						EditorPane editor = (EditorPane)e.getSource();
						editor.submitData();
						CCPopup.hide();
						// Consumed so Enter inserts the chosen item instead of a newline.
						e.consume();
					}
					break;
				case KeyEvent.VK_ESCAPE:
				case KeyEvent.VK_PAGE_DOWN:
				case KeyEvent.VK_PAGE_UP:
					//clean up
					CCPopup.hide();
					break;
			}			
		}

		public void keyReleased(KeyEvent e)  {} 
		public void keyTyped(KeyEvent e)  {}
	}
	
	public void goToLine() {
		// The dialog builds and shows itself in its constructor, so nothing else is needed here.
		new GotoLineDialog();
	}
	
	//sets tab name (remove * symbol) and sets saved var to true
	public void setSaved() {
		if(!saved) {
			// Looks up this pane's own tab header by finding the EditorContent's index in the
			// Editor.
			EditorContent editorContent = (EditorContent)getParent().getParent();
			Editor editor = (Editor)editorContent.getParent();
			EditorTab editorTab = (EditorTab)editor.getTabComponentAt(editor.indexOfComponent(editorContent));
			editorTab.setSaved();
			saved = true;
		}
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Registered on the document in update after the file text is set, so loading a file never
	 * marks it unsaved, but any later insert, removal or attribute change does.
	 */
	public class DocumentAction implements DocumentListener {
		
		//sets tab name (add * symbol) and sets saved var to false
		private void setUnsaved() {
			if(saved) {
				EditorContent editorContent = (EditorContent)getParent().getParent();
				Editor editor = (Editor)editorContent.getParent();
				EditorTab editorTab = (EditorTab)editor.getTabComponentAt(editor.indexOfComponent(editorContent));
				editorTab.setUnsaved();
				saved = false;
			}
		}
		
		public void changedUpdate(DocumentEvent arg0) {
			setUnsaved();
		}

		public void insertUpdate(DocumentEvent arg0) {
			setUnsaved();
		}

		public void removeUpdate(DocumentEvent arg0) {
			setUnsaved();
		}		
	}
	
	//performs tasks when observable object (File) is changed
	public void update(Observable obs, Object arg1) {
		// Only works when the observed object is a project.File; any other Observable causes a
		// ClassCastException.
		project.File file = (project.File)obs;
		
		path = file.getPath();		
		// setContentType can install a new editor kit and document, so the text is set afterwards
		// and the listeners are attached to whatever getDocument returns after both calls.
		setContentType(file.getContentType());
		setText(file.getContent());
		
		undoManager = new UndoManager();
		//limits the number of stored edits
		undoManager.setLimit(LIMIT);
		// Attached after setText, so the loaded content itself cannot be undone.
		getDocument().addUndoableEditListener(undoManager);
		getDocument().addDocumentListener(new DocumentAction());
		
		//set caret at the beginning of file
		setCaretPosition(0);
		grabFocus();
	}
	
	@Override
	public void processMouseEvent(MouseEvent e) {
		// Default handling runs first. The popup trigger is then checked on every mouse event,
		// because platforms raise it on press or on release.
		super.processMouseEvent(e);
		if (e.isPopupTrigger())
			popup.show(e.getComponent(), e.getX(), e.getY());
	}
	
	/**
	 * When the submitted text ends in '(', the name is inserted first and then "(" as a separate
	 * insert. This relies on the caret having moved past the first insert: "println(" arrives as
	 * "println" and then "(". Other text is inserted whole.
	 */
	public void submitData() {
		String data = CCPopup.getSubmitData();
		try {
			if(data.length() > 0 && data.charAt(data.length() - 1) == '(') {
				getDocument().insertString(getCaretPosition(), data.substring(0, data.length() - 1), null);
				getDocument().insertString(getCaretPosition(), "(", null);
			}else{
				getDocument().insertString(getCaretPosition(), data, null);
			}
		} catch (BadLocationException e) {
			// The failure is only logged, and the document keeps whatever was inserted before the
			// exception.
			Logging.logger.throwing("application.EditorPane", "submitData", e);
		}
	}
}
