/*
 * Builds the main menu bar: File, Edit, Search, Project and a Plugins menu supplied by
 * PluginManager. Each item is wired to an Actions listener, and most get a keyboard accelerator.
 * Plugins is added last so that updatePluginsMenu can replace it by removing the last menu. The
 * "Open ..." submenu is created empty and exposed through getMenuOpen for other code to fill.
 */
package application;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import plugins.PluginManager;

public class MenuBar extends JMenuBar {	
	JMenu menuFile;
	JMenu menuOpen;
	JMenu menuEdit;
	JMenu menuSearch;
	JMenu menuProject;
	JMenu menuPlugins;
	
	public MenuBar() {	
		JMenuItem item = null;
		JMenu submenu = null;
		
		menuFile = new JMenu("File");
		menuFile.setMnemonic(KeyEvent.VK_F);
		
		submenu = new JMenu("New...");
		
		item = new JMenuItem("Project");
		// Ctrl+Shift+N creates a project, and plain Ctrl+N below creates a file; Open Project and
		// Open File split Ctrl+Shift+O and Ctrl+O the same way.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
		item.addActionListener(new Actions.NewProjectAction());
		submenu.add(item);
		
		item = new JMenuItem("File");
		item.addActionListener(new Actions.NewFileAction());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK));
		submenu.add(item);
		
		menuFile.add(submenu);
		menuFile.addSeparator();
		
		item = new JMenuItem("Open Project");
		item.addActionListener(new Actions.OpenProjectAction());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
		menuFile.add(item);
		
		item = new JMenuItem("Open File");
		item.addActionListener(new Actions.OpenFileAction());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK));
		menuFile.add(item);
		
		// Left empty here; callers reach it through getMenuOpen.
		menuOpen = new JMenu("Open ...");
		
		menuFile.add(menuOpen);
		menuFile.addSeparator();
		
		item = new JMenuItem("Save");
		item.addActionListener(new Actions.SaveAction());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK));
		menuFile.add(item);
		
		item = new JMenuItem("Save all");
		item.addActionListener(new Actions.SaveAllAction());
		menuFile.add(item);
		
		menuFile.addSeparator();
		
		item = new JMenuItem("Close");
		item.addActionListener(new Actions.CloseAction());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK));
		menuFile.add(item);
		
		item = new JMenuItem("Close all");
		item.addActionListener(new Actions.CloseAllAction());
		menuFile.add(item);
		
		menuFile.addSeparator();
		
		item = new JMenuItem("Exit");
		item.addActionListener(new Actions.ExitAction());
		menuFile.add(item);
		
		menuEdit = new JMenu("Edit");
		menuEdit.setMnemonic(KeyEvent.VK_E);
		
		item = new JMenuItem("Undo");
		item.addActionListener(new Actions.UndoAction());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK));
		menuEdit.add(item);
		
		item = new JMenuItem("Redo");
		item.addActionListener(new Actions.RedoAction());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK));
		menuEdit.add(item);
		
		menuEdit.addSeparator();
		
		item = new JMenuItem("Cut");
		item.addActionListener(new Actions.CutAction());
		menuEdit.add(item);
		
		item = new JMenuItem("Copy");
		item.addActionListener(new Actions.CopyAction());
		menuEdit.add(item);
		
		item = new JMenuItem("Paste");
		item.addActionListener(new Actions.PasteAction());
		menuEdit.add(item);
		
		menuEdit.addSeparator();
		
		item = new JMenuItem("Select all");
		item.addActionListener(new Actions.SelectAllAction());
		menuEdit.add(item);
		
		item = new JMenuItem("Preferences");
		item.addActionListener(new Actions.PreferencesAction());
		menuEdit.add(item);
		
		menuSearch = new JMenu("Search");
		menuSearch.setMnemonic(KeyEvent.VK_S);
		
		item = new JMenuItem("...in file");
		item.addActionListener(new Actions.SearchInFileAction());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK));
		menuSearch.add(item);
		
		item = new JMenuItem("...in project");
		item.addActionListener(new Actions.SearchInProjectAction());
		// Ctrl+P is taken by project search, Ctrl+F searches the current file, and Ctrl+L opens
		// the go-to-line dialog.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK));
		menuSearch.add(item);
		
		item = new JMenuItem("Go to line");
		item.addActionListener(new Actions.GoToAction());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK));
		menuSearch.add(item);
		
		menuProject = new JMenu("Project");
		// Project uses R as its mnemonic, leaving P for the Plugins menu.
		menuProject.setMnemonic(KeyEvent.VK_R);
		
		item = new JMenuItem("Compile");
		item.addActionListener(new Actions.CompileAction());
		// Compile, Run and Run with arguments use Ctrl+F9, Ctrl+F11 and Ctrl+F10 respectively.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, KeyEvent.CTRL_DOWN_MASK));
		menuProject.add(item);
		
		item = new JMenuItem("Run");
		item.addActionListener(new Actions.RunAction());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, KeyEvent.CTRL_DOWN_MASK));
		menuProject.add(item);
		
		item = new JMenuItem("Run with arguments");
		item.addActionListener(new Actions.RunArgAction());
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.CTRL_DOWN_MASK));
		menuProject.add(item);
		
		// The menu is built by PluginManager and fetched again on every updatePluginsMenu call.
		menuPlugins = PluginManager.getJMenu();
		menuPlugins.setMnemonic(KeyEvent.VK_P);
		
		add(menuFile);
		add(menuEdit);
		add(menuSearch);
		add(menuProject);
		add(menuPlugins);
	}
	
	
	public JMenu getMenuOpen() {
		return menuOpen;
	}
	
	/**
	 * Assumes the plugins menu is the last menu in the bar; a menu added after it would be removed
	 * instead. revalidate makes the bar lay out and repaint with the new menu.
	 */
	public void updatePluginsMenu() {
		remove(getMenuCount() - 1);
		menuPlugins = PluginManager.getJMenu();
		add(menuPlugins);
		//redraws menubar with new state
		revalidate();
	}
}
