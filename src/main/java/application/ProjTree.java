/*
 * Shows each open project as a Swing tree and turns clicks and popup-menu choices into calls on
 * ProjectManager. As an Observer, update rebuilds the whole tree on the event thread from
 * ProjectManager.getProjectTrees. It puts one node per project under a hidden root, and
 * createNodes descends into folders. getProjectPath turns a selection back into a slash-separated
 * string whose first segment is the project title. A string with no slash means a project node,
 * and that decides which popup opens. FileAction and FolderAction split the string at its first
 * slash into a project name and a path inside the project.
 */
package application;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import logging.Logging;

import project.ProjectManager;
import project.ProjectStructure;

@SuppressWarnings("serial")
public class ProjTree extends JTree implements Observer {
	
	/**
	 * filePopup serves nodes inside a project and projectPopup serves project nodes.
	 */
	private PopupMenu filePopup, projectPopup;
	
	
	public ProjTree(){
		
		// The root only holds project nodes and is hidden below, so projects appear as top-level
		// rows and index 1 of every path is a project.
		super(new DefaultMutableTreeNode("root"));
		this.filePopup = new PopupMenu();
		this.projectPopup = new PopupMenu();
		
		this.setRootVisible(false);
		this.addMouseListener(new MouseAction());


		// Listeners dispatch on the action command, which defaults to the item text, so renaming a
		// label here means changing the matching string in FileAction or FolderAction.
		JMenu menu = new JMenu("New...");
		JMenuItem item = new JMenuItem("File");
		item.addActionListener(new FileAction());
		menu.add(item);
		item = new JMenuItem("Package");
		item.addActionListener(new FileAction());
		menu.add(item);
		
		this.filePopup.add(menu);
		item = new JMenuItem("Add File");
		item.addActionListener(new FileAction());
		this.filePopup.add(item);
		
		item = new JMenuItem("Open");
		item.addActionListener(new FileAction());
		this.filePopup.add(item);
		
		item = new JMenuItem("Delete");
		item.addActionListener(new FileAction());
		this.filePopup.add(item);
		
		item = new JMenuItem("Compile");
		item.addActionListener(new FileAction());
		this.filePopup.add(item);
		
		// "Compile" appears in both menus but is handled by different listeners: FileAction
		// compiles the project part of a file path, and FolderAction compiles the project node.
		item = new JMenuItem("Close");
		item.addActionListener(new FolderAction());
		this.projectPopup.add(item);
		item = new JMenuItem("Compile");
		item.addActionListener(new FolderAction());
		this.projectPopup.add(item);
		item = new JMenuItem("Run");
		item.addActionListener(new FolderAction());
		this.projectPopup.add(item);
		item = new JMenuItem("Run With Arguments");
		item.addActionListener(new FolderAction());
		this.projectPopup.add(item);
	}
	
	public void update(Observable obs, Object arg) {
			
		// Observers may be notified from any thread, so the rebuild is deferred to the Swing event
		// thread, where the model may be changed.
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				
				LinkedList<ProjectStructure> list  = ProjectManager.getProjectTrees();
				DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
				// The tree is rebuilt from scratch rather than patched, so expansion state is lost
				// and restored by expanding every row below.
				root.removeAllChildren();
				
				for (ProjectStructure proj : list) {
					
					DefaultMutableTreeNode projectNode = new DefaultMutableTreeNode(proj.getTitle());
					root.add(projectNode);
					createNodes(projectNode, proj.getTree());
				}
				
				((DefaultTreeModel) getModel()).reload(root);
				
				// getRowCount is re-read each pass because expanding a row inserts its children as
				// new rows, so nested folders open too.
				for (int i = 0; i < getRowCount(); i++) {
					expandRow(i);
				}
				setRootVisible(false);
				repaint();	
			}
		});
    }


	/**
	 * Mirrors a ProjectStructure.Tree below parent, labelling each node with the child's name;
	 * non-folder children become leaves.
	 */
	private void createNodes(DefaultMutableTreeNode parent, ProjectStructure.Tree tree) {

		LinkedList<ProjectStructure.Tree> children = tree.getChildren();
		for (ProjectStructure.Tree child : children) {

			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child.getName());
			parent.add(childNode);
			// a folder: descend into its children
			if (child.getType() == ProjectStructure.Tree.TYPE_FOLDER) {
				createNodes(childNode, child);
			}
		}
	}
	
	public class MouseAction implements MouseListener {
		 
		 public void mouseEntered(MouseEvent e) {
		 }
		 
		 public void mouseExited(MouseEvent e) {
		 }
		 
		 public void mousePressed(MouseEvent e) {
		 }
		 
		 public void mouseReleased(MouseEvent e) {
		 }
		 
		 public void mouseClicked(MouseEvent e) {
		  
		  Point loc = e.getPoint();
		  // Any click first selects the row nearest the pointer, even when the click lands beside
		  // a row.
		  setSelectionRow(getClosestRowForLocation(loc.x, loc.y));
		  
		  
		  // The modifiers must equal the left-button mask exactly, so a double-click with a key
		  // held does nothing; "Demo/src/Main.java" opens "src/Main.java" in project "Demo", while
		  // a bare project node is ignored.
		  if (e.getModifiers() == InputEvent.BUTTON1_MASK && e.getClickCount() >= 2){
				TreePath treePath = getPathForLocation(loc.x, loc.y);
				if (treePath != null) {
					String path = getProjectPath(treePath);
					int index = path.indexOf('/');
					if (index != -1) ProjectManager.openFile(path.substring(index + 1), path.substring(0, index));
				}
	  	  }
		  // A slash in the path means a node inside a project gets the file popup; otherwise the
		  // project popup is used.
		  if (e.getModifiers() == InputEvent.BUTTON3_MASK){
			  
			  TreePath treePath = getPathForLocation(loc.x, loc.y);
			  if (treePath != null) {
				  String path = getProjectPath(treePath);
				  if (path.indexOf('/') != -1) {
					  filePopup.show(ProjTree.this, loc.x,loc.y);
				  } else {
					  projectPopup.show(ProjTree.this, loc.x,loc.y);
				  }
			  }
		  }
		 }
	}
	
	
	class FileAction implements ActionListener{
		public void actionPerformed(ActionEvent e){
			// The node is found from the popup's location, and every branch assumes the path has a
			// slash, as filePopup is shown only for such paths.
			Point loc = filePopup.getLocation();
			TreePath treePath = getClosestPathForLocation(loc.x, loc.y);
			if (treePath == null) return;
			String path = getProjectPath(treePath);
			int index = path.indexOf('/');
			if (e.getActionCommand().equals("Open")){
				String file = path.substring(index + 1);
				String projectName = path.substring(0, index);
				if (!ProjectManager.isDirectory(file, projectName)) ProjectManager.openFile(file, projectName);
				return;
			}
			else if (e.getActionCommand().equals("Compile")){
				ProjectManager.compileProject(path.substring(0, index));
				return;
			}
			else if (e.getActionCommand().equals("Delete")){
				ProjectManager.removeFileFromProject(path.substring(index + 1), path.substring(0, index));
				return;
			}
			else if (e.getActionCommand().equals("Add File")){
				JFileChooser choose = new JFileChooser();
				if (choose.showOpenDialog(ProjTree.this) == JFileChooser.APPROVE_OPTION){
					try {
						File file = choose.getSelectedFile();
						String folder = path.substring(index + 1);
						String projectName = path.substring(0, index);
						// When the selection is a file, its parent folder is used, so the new
						// entry goes beside it: "src/Main.java" becomes "src/", and a file at the
						// project's top level gives "".
						if (!ProjectManager.isDirectory(folder, projectName)) {
							folder = folder.substring(0, folder.lastIndexOf('/') + 1);
						}
						else folder += '/';
						ProjectManager.addFileToProject(file.getAbsolutePath(), folder + file.getName(), projectName);
					} catch (FileNotFoundException e1) {
						Logging.logger.throwing("ProjTree", "actionPerformed" , e1);
					}
				}
				return;
			}
			else if (e.getActionCommand().equals("File")){
				// A cancelled or empty name returns before anything is added; a selected folder
				// "src" gives "src/" and so the entry "src/Foo.java".
				String fileName = JOptionPane.showInputDialog("Insert file name");
				String folder = path.substring(index + 1);
				String projectName = path.substring(0, index);
				if (fileName == null || fileName.length() == 0) return;
				if (!ProjectManager.isDirectory(folder, projectName)) {
					folder = folder.substring(0, folder.lastIndexOf('/') + 1);
				}
				else folder += '/';
				ProjectManager.addFileToProject(folder + fileName, projectName);
				return;
			}
			
			else if (e.getActionCommand().equals("Package")){
				// Same steps as "File", but the name becomes a new folder in the project.
				String packageName = JOptionPane.showInputDialog("Insert package name");
				String folder = path.substring(index + 1);
				String projectName = path.substring(0, index);
				if (packageName == null || packageName.length() == 0) return;
				if (!ProjectManager.isDirectory(folder, projectName)) {
					folder = folder.substring(0, folder.lastIndexOf('/') + 1);
				}
				else folder += '/';
				ProjectManager.addFolderToProject(folder + packageName, projectName);
				return;
			}
		}
	}
	
	/**
	 * Compiles and runs through ProjectManager; if that returns false, the user picks a class file
	 * starting in the project's bin path, and it is run with the same args, which may be null.
	 */
	private void run(String projectName, String args) {
	
		if (!ProjectManager.compileAndRunProject(projectName, args)) {

			JFileChooser chooser = new JFileChooser();
			FileFilter filter = new FileFilter() {
				
				@Override
				public boolean accept(File f) {
					
					// Directories must pass the filter so the user can navigate into them.
					if (!f.getName().toLowerCase().endsWith(".class") && !f.isDirectory()) return false; 
					return true;
				
				}
				
				@Override
				public String getDescription() {
				
					return "Class Files";
				}
			};
			
			chooser.setFileFilter(filter);
			chooser.setCurrentDirectory(new File(ProjectManager.getProjectBinPath(projectName)));
			
			if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;  
			ProjectManager.runProjectMain(chooser.getSelectedFile().getAbsolutePath(), args);
		}
	}

	class FolderAction implements ActionListener{
		
		public void actionPerformed(ActionEvent e){
			
			// The path is normally a bare project name, but each branch also takes the part before
			// the first slash; index is -1 when there is none.
			Point loc = projectPopup.getLocation();
			TreePath treePath = getClosestPathForLocation(loc.x, loc.y);
			if (treePath == null) return;
			String path = getProjectPath(treePath);
			int index = path.indexOf('/');
			
			if (e.getActionCommand().equals("Close")) {
	
				if (index > 0) ProjectManager.closeProject(path.substring(0, index));
				else ProjectManager.closeProject(path);
				return;
			} else if (e.getActionCommand().equals("Compile")) {
				if (index > 0) path = path.substring(0, index);
				ProjectManager.compileProject(path);
				return;
			} else if (e.getActionCommand().equals("Run")) {
				if (index > 0) run(path.substring(0, index), null);
				else run(path, null);
				return;
			} else if (e.getActionCommand().equals("Run With Arguments")) {
				// A cancelled dialog gives null, so run gets the same null args as plain "Run".
				if (index > 0) run(path.substring(0, index), JOptionPane.showInputDialog("Arguments:"));
				else run(path, JOptionPane.showInputDialog("Arguments:"));
				return;
			}
			
		}
	}
	
	/**
	 * Joins node labels from index 1 onward with "/", skipping the hidden root: project "Demo",
	 * folder "src", file "Main.java" give "Demo/src/Main.java".
	 */
	private String getProjectPath(TreePath treePath) {
		
		Object[] nodes = treePath.getPath();
		String path = ((DefaultMutableTreeNode) nodes[1]).toString(); //the project
		
		
		DefaultMutableTreeNode node = null;
		for (int i = 2; i < nodes.length; i++) {
			node = (DefaultMutableTreeNode) nodes[i];
			path += "/" + node.toString();
		}
		
		return path;
	}

}
