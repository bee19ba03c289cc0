/*
 * A side panel showing the current editor document's function outline as a tree. A background
 * thread rebuilds the tree every three seconds by posting the work to the event thread. The thread
 * is interrupted when the tree gains focus, so rebuilding does not reset the user's selection, and
 * a new thread starts when focus leaves. A double-click moves the selected editor's caret to the
 * clicked function's pos.
 */
package application;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import language.XDocument;

public class FunctionsTree extends JPanel {	
	JTabbedPane tabbedPane;
	JScrollPane scrollPane;
	JTree tree;
	
	TreeUpdater updater;
	
	public FunctionsTree() {
		super();
		
		setLayout(new BorderLayout());
		
		tabbedPane = new JTabbedPane();
		
		tree = new JTree();
		
		scrollPane = new JScrollPane(tree);
		
		tabbedPane.addTab("Functions tree", scrollPane);
		
		add(tabbedPane);
		
		// Stops a double-click from expanding or collapsing a node, which leaves double-click free
		// for navigation; rows are expanded by update instead.
		tree.setToggleClickCount(Integer.MAX_VALUE);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		tree.addFocusListener(new TreeFocusListener());
		tree.addMouseListener(new MouseAction());
		
		updater = new TreeUpdater();
		updater.start();
	}
	
	class TreeUpdater extends Thread {
		public void run() {
			// The loop ends only through an interrupt. An interrupt that arrives during update
			// stays pending and ends the next sleep at once.
			while(true) {
				update();
				try {
					sleep(3000);					
				}catch(InterruptedException e) {
					break;
				}
			}
		}
	}
	
	class TreeFocusListener implements FocusListener {

		public void focusGained(FocusEvent e) {
			updater.interrupt();
		}

		public void focusLost(FocusEvent e) {
			//automatic update starts on focus lost (on click on something else)
			updater = new TreeUpdater();
			updater.start();
		}		
	}
	
	/**
	 * Only schedules the rebuild on the event thread. The root is replaced every time, and it
	 * stays empty when no tab is selected or the document is not an XDocument.
	 */
	public synchronized void update() {		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DefaultMutableTreeNode root = new DefaultMutableTreeNode();
				
				Component editorTab = Application.getEditor().getSelectedComponent();
				
				if(editorTab != null) {
					Document doc = ((EditorContent)editorTab).getEditorPane().getDocument();
					if(doc instanceof XDocument) {
						XDocument.FunctionsTree func = ((XDocument)doc).getFunctionsTree();
						
						//if method return a result (tree is not empty)
						if(func != null) {
							buildTree(root, func);
						}
					}
				}
				
				((DefaultTreeModel)tree.getModel()).setRoot(root);
				tree.setRootVisible(false);
				
				// expandRow adds the children's rows as the loop runs, so getRowCount grows and
				// nested levels are expanded too.
				for(int i = 0; i < tree.getRowCount(); i++)
					tree.expandRow(i);
			}
		});
	}
	
	/**
	 * Recurses depth-first, mirroring func.list at each level. Each node's user object is the
	 * FunctionsTree entry itself, which the double-click handler reads back.
	 */
	void buildTree(DefaultMutableTreeNode root, XDocument.FunctionsTree func) {
		for(XDocument.FunctionsTree tree : func.list) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(tree);
			root.add(node);
			
			buildTree(node, tree);
		}	
	}
	
	class MouseAction extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			   if (e.getClickCount() == 2) {
			        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
			        if (path == null)
			            return;

			        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			        // The root is hidden, so every clickable row carries a FunctionsTree user
			        // object.
			        XDocument.FunctionsTree func = (XDocument.FunctionsTree)node.getUserObject();
			        
			        Component editorTab = Application.getEditor().getSelectedComponent();
			       
			        if(editorTab == null)
			        	return;
			        
			        EditorPane editorPane = ((EditorContent)editorTab).getEditorPane();
			        editorPane.setCaretPosition(func.pos);
			    }			
		}
	}
}
