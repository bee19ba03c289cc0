package application;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import project.ProjectManager;
import project.ProjectStructure;

/**
 * Test helper: starts the program once, as its main class does, and drives its window the way a
 * user does: menu items, dialogs, file choosers and keys.
 */
public class Gui {
	/** config.ini as the first start wrote it. */
	public static String firstConfig;

	public static synchronized void start() throws Exception {
		if (Application.getFrame() != null)
			return;
		new File("config.ini").delete();
		Application.main(new String[0]);
		firstConfig = Files.readString(Path.of("config.ini"));
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (onEdt(() -> condition.getAsBoolean()))
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** The menu item at the given path of texts, e.g. "File", "New...", "Project". */
	public static JMenuItem menuItem(String... path) throws Exception {
		return onEdt(() -> {
			MenuBar bar = Application.getMenuBar();
			Container menu = null;
			for (int i = 0; i < bar.getMenuCount(); i++)
				if (bar.getMenu(i).getText().equals(path[0]))
					menu = bar.getMenu(i);
			for (int i = 1; i < path.length; i++) {
				JMenu parent = (JMenu)menu;
				menu = null;
				for (Component c : parent.getMenuComponents())
					if (c instanceof JMenuItem && ((JMenuItem)c).getText().equals(path[i]))
						menu = (Container)c;
			}
			return (JMenuItem)menu;
		});
	}

	/** Clicks later, so that a modal dialog the click opens does not block the test. */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(() -> button.doClick(0));
	}

	public static void click(String... menuPath) throws Exception {
		click(menuItem(menuPath));
	}

	public static JDialog dialog() throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor("a dialog", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					found.set((JDialog)w);
			return found.get() != null;
		});
		return found.get();
	}

	public static <T extends Component> T find(Container root, Class<T> type) {
		Component[] children = root instanceof JMenu ? ((JMenu)root).getMenuComponents() : root.getComponents();
		for (Component c : children) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T inner = find((Container)c, type);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	public static AbstractButton button(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))
				return (AbstractButton)c;
			if (c instanceof Container) {
				AbstractButton inner = button((Container)c, text);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	/** Presses a button of the dialog that is showing. */
	public static void answer(String buttonText) throws Exception {
		JDialog d = dialog();
		onEdt(() -> button(d, buttonText).doClick(0));
		waitFor("the dialog to close", () -> !d.isShowing());
	}

	/** Types text into the input dialog that is showing and presses OK. */
	public static void input(String text) throws Exception {
		JDialog d = dialog();
		onEdt(() -> find(d, JTextField.class).setText(text));
		answer("OK");
	}

	/** Chooses the file in the file chooser that is showing. */
	public static void choose(File file) throws Exception {
		JDialog d = dialog();
		onEdt(() -> {
			JFileChooser chooser = find(d, JFileChooser.class);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		waitFor("the file chooser to close", () -> !d.isShowing());
	}

	public static EditorPane currentEditor() throws Exception {
		return onEdt(() -> Actions.getCurrentEditor());
	}

	public static String tabTitle(int index) throws Exception {
		return onEdt(() -> find((Container)Application.getEditor().getTabComponentAt(index), javax.swing.JLabel.class).getText());
	}

	/** Types text at the caret as the keyboard does. */
	public static void type(EditorPane pane, String text) throws Exception {
		for (char ch : text.toCharArray())
			onEdt(() -> pane.replaceSelection(String.valueOf(ch)));
	}

	/** Sends a key press to the editor's key listeners. */
	public static void press(Component target, int keyCode, int modifiers) throws Exception {
		onEdt(() -> {
			KeyEvent e = new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
			for (KeyListener l : target.getKeyListeners())
				l.keyPressed(e);
		});
	}

	/** Opens a file through File › Open File. */
	public static EditorPane openFile(File file) throws Exception {
		click("File", "Open File");
		choose(file);
		waitFor("the file's tab", () -> Actions.getCurrentEditor() != null && file.getPath().equals(Actions.getCurrentEditor().getPath()));
		return currentEditor();
	}

	/** Writes a project file with the given files under src, and opens it through File › Open Project. */
	public static String openProject(Path dir, String title, String... files) throws Exception {
		StringBuilder xml = new StringBuilder("<project><title>" + title + "</title><config/><tree><folder name=\"src\">");
		for (String f : files)
			xml.append("<file name=\"" + f + "\"/>");
		xml.append("</folder></tree></project>");
		Files.createDirectories(dir.resolve("src"));
		Path proj = dir.resolve(title + ".proj");
		Files.writeString(proj, xml);
		click("File", "Open Project");
		choose(proj.toFile());
		waitFor("the project in the tree", () -> treeText().contains(title));
		return proj.toString();
	}

	/** The tree's rows, one line each. */
	public static String treeText() {
		JTree tree = Application.getProjectsTree();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < tree.getRowCount(); i++)
			text.append(tree.getPathForRow(i).getLastPathComponent()).append('\n');
		return text.toString();
	}

	/** Right-clicks (button 3) or double-clicks (button 1) the tree row showing name. */
	public static void clickTreeRow(String name, int button) throws Exception {
		onEdt(() -> {
			JTree tree = Application.getProjectsTree();
			for (int i = 0; i < tree.getRowCount(); i++) {
				if (!tree.getPathForRow(i).getLastPathComponent().toString().equals(name))
					continue;
				java.awt.Rectangle r = tree.getRowBounds(i);
				MouseEvent e = new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
						button == 3 ? InputEvent.BUTTON3_MASK : InputEvent.BUTTON1_MASK, r.x + 5, r.y + r.height / 2,
						button == 3 ? 1 : 2, button == 3, button == 3 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
				for (MouseListener l : tree.getMouseListeners())
					if (l instanceof ProjTree.MouseAction)
						l.mouseClicked(e);
				return;
			}
			fail(name + " is not in the tree");
		});
	}

	/** The item at the given path of texts in the right-click menu that is showing. */
	public static JMenuItem popupItem(String... path) throws Exception {
		AtomicReference<Container> menu = new AtomicReference<>();
		waitFor("the right-click menu", () -> {
			for (Window w : Window.getWindows()) {
				PopupMenu popup = find(w, PopupMenu.class);
				if (popup != null && popup.isShowing())
					menu.set(popup);
			}
			return menu.get() != null;
		});
		return onEdt(() -> {
			Container current = menu.get();
			for (String text : path) {
				Component[] items = current instanceof JMenu ? ((JMenu)current).getMenuComponents() : current.getComponents();
				current = null;
				for (Component c : items)
					if (c instanceof JMenuItem && ((JMenuItem)c).getText().equals(text))
						current = (Container)c;
			}
			return (JMenuItem)current;
		});
	}

	/** Closes every tab, saving changed files, and every project. */
	public static void reset() throws Exception {
		onEdt(() -> {
			Editor editor = Application.getEditor();
			while (editor.getTabCount() > 0) {
				EditorPane pane = ((EditorContent)editor.getComponentAt(0)).getEditorPane();
				pane.save();
				assertTrue(pane.close());
				editor.remove(0);
			}
			for (ProjectStructure p : ProjectManager.getProjectTrees())
				ProjectManager.closeProject(p.getTitle());
		});
	}
}
