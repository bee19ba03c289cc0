/*
 * Starts the program by building the whole Swing window on the event thread and keeps each part in
 * a static field that other classes read through getters. The build order matters: editor kits are
 * registered first, Config is loaded before the Plugins menu is filled, and Editor is created
 * before FunctionsTree. Closing the window goes through ExitAction, so the user can cancel it.
 */
package application;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Observer;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Main class: creates the window and its parts, which reach each other through the static getters.
 */
public class Application {
	/**
	 * All these fields stay null until createWindow runs, and until then the getters return null.
	 */
	private static JFrame frame;
	private static MenuBar menuBar;
	private static ToolBar toolBar;
	private static ProjTree projectsTree;
	private static Editor editor;
	private static FunctionsTree functionTree;
	private static Console console;

	public static void main(String[] args) throws Exception {
		// invokeAndWait blocks main until the window is built; an exception thrown while building
		// reaches main wrapped, which is why main declares Exception.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				createWindow();
			}
		});
	}

	private static void createWindow() {
		// Only class names are registered here; JEditorPane loads the kit class when a pane is set
		// to that content type.
		JEditorPane.registerEditorKitForContentType("text/java", "language.java.JavaEditorKit");
		JEditorPane.registerEditorKitForContentType("text/html", "language.html.HTMLEditorKit");
		JEditorPane.registerEditorKitForContentType("text/xml", "language.xml.XMLEditorKit");

		frame = new JFrame("Java Editor");
		menuBar = new MenuBar();
		frame.setJMenuBar(menuBar);
		// Config fills the recent-files menu, and the Plugins menu then shows the saved states.
		Config.init();
		menuBar.updatePluginsMenu();

		toolBar = new ToolBar();
		projectsTree = new ProjTree();
		// The FunctionsTree's updater asks for the editor at once.
		editor = new Editor();
		functionTree = new FunctionsTree();
		console = new Console();

		JSplitPane editorAndFunctions = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editor, functionTree);
		// A weight of 1 gives all extra width to the editor, so the functions tree keeps its
		// width.
		editorAndFunctions.setResizeWeight(1);
		JSplitPane treeAndEditor = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(projectsTree), editorAndFunctions);
		// The project tree starts 200 pixels wide.
		treeAndEditor.setDividerLocation(200);
		JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treeAndEditor, console);
		// Three quarters of any extra height go to the upper area, and the rest to the console.
		main.setResizeWeight(0.75);

		frame.getContentPane().add(toolBar, BorderLayout.NORTH);
		frame.getContentPane().add(main, BorderLayout.CENTER);

		// With DO_NOTHING_ON_CLOSE, the window stays open unless ExitAction actually exits.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// ExitAction does not read the event, so null is enough here.
				new Actions.ExitAction().actionPerformed(null);
			}
		});
		frame.setSize(1024, 768);
		// Passing null centres the frame on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	public static JFrame getFrame() {
		return frame;
	}

	public static MenuBar getMenuBar() {
		return menuBar;
	}

	public static ToolBar getToolBar() {
		return toolBar;
	}

	public static ProjTree getProjectsTree() {
		return projectsTree;
	}

	public static Editor getEditor() {
		return editor;
	}

	public static FunctionsTree getFunctionTree() {
		return functionTree;
	}

	public static Console getConsole() {
		return console;
	}

	public static Observer addEditorTab(String name) {
		return editor.addTab(name);
	}
}
