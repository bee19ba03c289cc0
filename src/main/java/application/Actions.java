/*
 * Turns menu and toolbar choices into work on the window parts, which it reaches through
 * Application's static getters. Commands on the open text extend EditorAction, which looks up the
 * selected tab's EditorPane and skips the command when there is none. File commands get a path
 * from choosePath and pass it to ProjectManager. Closing goes through closeTab, where the pane can
 * refuse. ExitAction saves Config and exits only after closeAll has closed every tab. The search
 * commands collect Result entries and hand the whole list to the console.
 */
package application;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;

import language.java.JavaEditorKit;
import language.java.JavaRunner;

import logging.Logging;

import project.ProjectManager;

/**
 * The commands of the menus and the toolbar. The current editor is the EditorPane of the selected
 * tab; with no tab open, a command that needs it does nothing.
 */
public class Actions {

	static EditorPane getCurrentEditor() {
		// The cast assumes every tab component is an EditorContent; with no tab selected,
		// getSelectedComponent gives null.
		EditorContent content = (EditorContent)Application.getEditor().getSelectedComponent();
		return content == null ? null : content.getEditorPane();
	}

	/**
	 * A command on the current editor, which does nothing with no tab open.
	 */
	abstract static class EditorAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			EditorPane editor = getCurrentEditor();
			if (editor != null)
				perform(editor);
		}

		abstract void perform(EditorPane editor);
	}

	/**
	 * Closes the tab at index as its close button does.
	 * @return false if the user cancelled
	 */
	static boolean closeTab(int index) {
		Editor editor = Application.getEditor();
		// Selecting the tab first makes it the visible one while its pane's close() runs and the
		// user may be asked about it.
		editor.setSelectedIndex(index);
		// When close() answers false, the tab stays in place and nothing else changes.
		if (!((EditorContent)editor.getComponentAt(index)).getEditorPane().close())
			return false;
		editor.remove(index);
		return true;
	}

	/**
	 * @return false if the user cancelled one of the tabs
	 */
	static boolean closeAll() {
		// Tabs are closed from the last one back, so removing a tab never shifts the index of the
		// tabs still waiting; with three tabs it closes 2, then 1, then 0. The first cancel stops
		// the loop and leaves the lower tabs open.
		while (Application.getEditor().getTabCount() > 0)
			if (!closeTab(Application.getEditor().getTabCount() - 1))
				return false;
		return true;
	}

	/**
	 * @return the path chosen in a save or open dialog, or null
	 */
	static String choosePath(JFileChooser chooser, boolean save) {
		int option = save ? chooser.showSaveDialog(Application.getFrame()) : chooser.showOpenDialog(Application.getFrame());
		// Cancel and dialog errors both give null, which every caller treats as "do nothing".
		if (option != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile().getAbsolutePath();
	}

	public static class NewProjectAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String title = JOptionPane.showInputDialog(Application.getFrame(), "Project title:");
			// A null title means the dialog was cancelled; an empty title also stops here, before
			// any file dialog appears.
			if (title == null || title.length() == 0)
				return;
			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter(new FileNameExtensionFilter("Project files", "proj"));
			String path = choosePath(chooser, true);
			if (path == null)
				return;
			// The extension is added only when it is missing: "demo" becomes "demo.proj", and
			// "demo.proj" stays as it is.
			if (!path.endsWith(".proj"))
				path += ".proj";
			ProjectManager.openProject(path, title);
		}
	}

	public static class NewFileAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// A save dialog lets the user type a name that does not exist yet; the path then goes
			// to the same openFile as Open.
			String path = choosePath(new JFileChooser(), true);
			if (path != null)
				ProjectManager.openFile(path);
		}
	}

	public static class OpenProjectAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileFilter(new FileNameExtensionFilter("Project files", "proj"));
			String path = choosePath(chooser, false);
			if (path != null)
				ProjectManager.openProject(path);
		}
	}

	public static class OpenFileAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String path = choosePath(new JFileChooser(), false);
			if (path != null)
				ProjectManager.openFile(path);
		}
	}

	/**
	 * The recent-files item chosen; its text is the path.
	 */
	public static class FileReopenAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The source must be a JMenuItem, because its text is used as the path.
			ProjectManager.openFile(((JMenuItem)e.getSource()).getText());
		}
	}

	public static class SaveAction extends EditorAction {
		void perform(EditorPane editor) {
			editor.save();
		}
	}

	public static class SaveAllAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Editor editor = Application.getEditor();
			// Saves every tab in order, not only the selected one.
			for (int i = 0; i < editor.getTabCount(); i++)
				((EditorContent)editor.getComponentAt(i)).getEditorPane().save();
		}
	}

	public static class CloseAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int index = Application.getEditor().getSelectedIndex();
			// -1 means no tab is selected.
			if (index != -1)
				closeTab(index);
		}
	}

	public static class CloseAllAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			closeAll();
		}
	}

	public static class ExitAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// A cancelled tab stops the exit, and the config is then not saved.
			if (!closeAll())
				return;
			Config.save();
			System.exit(0);
		}
	}

	public static class UndoAction extends EditorAction {
		void perform(EditorPane editor) {
			editor.undo();
		}
	}

	public static class RedoAction extends EditorAction {
		void perform(EditorPane editor) {
			editor.redo();
		}
	}

	public static class CutAction extends EditorAction {
		void perform(EditorPane editor) {
			editor.cut();
		}
	}

	public static class CopyAction extends EditorAction {
		void perform(EditorPane editor) {
			editor.copy();
		}
	}

	public static class PasteAction extends EditorAction {
		void perform(EditorPane editor) {
			editor.paste();
		}
	}

	public static class SelectAllAction extends EditorAction {
		void perform(EditorPane editor) {
			editor.selectAll();
		}
	}

	/**
	 * Tab size, autosave and Java colour scheme; OK stores them in config.ini and recolours the
	 * open Java editors.
	 */
	public static class PreferencesAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The lower bound of 1 keeps TAB_SIZE from being 0, which JavaDocumentFilter uses as a
			// divisor when it expands a tab.
			JSpinner tabSize = new JSpinner(new SpinnerNumberModel(Config.TAB_SIZE, 1, Integer.MAX_VALUE, 1));
			JCheckBox autosave = new JCheckBox("Autosave", Config.AUTOSAVE);
			JComboBox colorScheme = new JComboBox(new String[] {"default", "JavaShineColorScheme"});
			// The name is matched ignoring case; any other stored value shows as "default".
			if ("JavaShineColorScheme".equalsIgnoreCase(Config.javaColorScheme))
				colorScheme.setSelectedIndex(1);

			JPanel panel = new JPanel(new GridLayout(3, 2));
			panel.add(new JLabel("Tab size:"));
			panel.add(tabSize);
			panel.add(new JLabel("Save on close:"));
			panel.add(autosave);
			panel.add(new JLabel("Java colour scheme:"));
			panel.add(colorScheme);

			int option = JOptionPane.showConfirmDialog(Application.getFrame(), panel, "Preferences", JOptionPane.OK_CANCEL_OPTION);
			if (option != JOptionPane.OK_OPTION)
				return;
			// These values are stored only after OK; Cancel leaves Config as it was.
			Config.TAB_SIZE = (Integer)tabSize.getValue();
			Config.AUTOSAVE = autosave.isSelected();
			Config.javaColorScheme = (String)colorScheme.getSelectedItem();
			Config.save();

			Editor editor = Application.getEditor();
			for (int i = 0; i < editor.getTabCount(); i++) {
				EditorPane pane = ((EditorContent)editor.getComponentAt(i)).getEditorPane();
				// Only panes with a JavaEditorKit are recoloured; panes with other kits keep their
				// colours.
				if (pane.getEditorKit() instanceof JavaEditorKit) {
					((JavaEditorKit)pane.getEditorKit()).getStylePreferences().updateColorScheme();
					pane.repaint();
				}
			}
		}
	}

	/**
	 * A place where the searched text occurs: the file and the offset in it.
	 */
	public static class Result {
		public String fileName;
		public int position;
		private String label;

		public Result(String fileName, int position, String text) {
			this.fileName = fileName;
			this.position = position;
			// The line is found around position. For "ab\ncd x" at 5, the search for '\n' from 4
			// finds 2, so start is 3. No '\n' follows, so end is 7, and the label text is "cd x".
			// At position 0 the lookup from -1 gives -1, so start is 0.
			int start = text.lastIndexOf('\n', position - 1) + 1;
			int end = text.indexOf('\n', position);
			if (end == -1)
				end = text.length();
			int line = 1;
			for (int i = 0; i < start; i++)
				if (text.charAt(i) == '\n')
					line++;
			label = Paths.get(fileName).getFileName() + ":" + line + ": " + text.substring(start, end).trim();
		}

		public String toString() {
			return label;
		}
	}

	static void search(String fileName, String text, String searched, LinkedList<Result> results) {
		// Each search resumes one character after the last hit, so overlapping hits count: "aa" in
		// "aaa" gives 0 and 1.
		for (int index = text.indexOf(searched); index != -1; index = text.indexOf(searched, index + 1))
			results.add(new Result(fileName, index, text));
	}

	static String askSearchText() {
		String searched = JOptionPane.showInputDialog(Application.getFrame(), "Search for:");
		return searched == null || searched.length() == 0 ? null : searched;
	}

	public static class SearchInFileAction extends EditorAction {
		void perform(EditorPane editor) {
			String searched = askSearchText();
			if (searched == null)
				return;
			LinkedList<Result> results = new LinkedList<Result>();
			try {
				// The label is built from the editor's path, while the text searched is the
				// document as it is now.
				search(editor.getPath(), editor.getDocument().getText(0, editor.getDocument().getLength()), searched, results);
			} catch (BadLocationException ex) {
				// If the text cannot be read, the console still gets the list, which is then
				// empty.
				Logging.logger.throwing("application.Actions", "SearchInFileAction", ex);
			}
			Application.getConsole().setResults(results);
		}
	}

	public static class SearchInProjectAction extends EditorAction {
		void perform(EditorPane editor) {
			String searched = askSearchText();
			if (searched == null)
				return;
			LinkedList<Result> results = new LinkedList<Result>();
			// The project is chosen from the current editor's path. Each file is read from disk,
			// so unsaved edits in open tabs are not seen here.
			for (String path : ProjectManager.getAllFilePaths(editor.getPath())) {
				try {
					// new String(byte[]) decodes with the platform's default charset.
					search(path, new String(Files.readAllBytes(Paths.get(path))), searched, results);
				} catch (IOException ex) {
					// A file that cannot be read is skipped, and the other files are still
					// searched.
					Logging.logger.throwing("application.Actions", "SearchInProjectAction", ex);
				}
			}
			Application.getConsole().setResults(results);
		}
	}

	public static class GoToAction extends EditorAction {
		void perform(EditorPane editor) {
			editor.goToLine();
		}
	}

	public static class CompileAction extends EditorAction {
		void perform(EditorPane editor) {
			editor.compile();
		}
	}

	public static class RunAction extends EditorAction {
		void perform(EditorPane editor) {
			editor.run();
		}
	}

	public static class RunArgAction extends EditorAction {
		void perform(EditorPane editor) {
			// The dialog has no parent frame; on cancel, null is passed straight to run.
			editor.run(JOptionPane.showInputDialog("Arguments:"));
		}
	}

	public static class StopAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// StopAction does not need an editor, so it works even with no tab open.
			JavaRunner.kill();
		}
	}
}
