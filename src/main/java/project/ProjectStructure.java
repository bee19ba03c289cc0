package project;

import java.util.LinkedList;

import logging.Logging;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Class to represent the structure of a project for display in project tree */
public class ProjectStructure {
	/** The title of the project */
	String title = null;
	/** The path to the project root directory */
	String path = null;
	/** The tree representing the project structure */
	Tree tree = null;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTree(Tree tree) {
		this.tree = tree;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public Tree getTree() {
		return tree;
	}

	/**
	 * Class to represent the dir/file structure of a project as a linked tree
	 */
	public static class Tree {

		public static final int TYPE_FILE = 0;
		public static final int TYPE_FOLDER = 1;

		/** Name of file or folder */
		String name = null;

		/** Type of tree node (folder/file) */
		int type;

		/** Children list of this tree node */
		LinkedList<Tree> children = null;

		public Tree(String name, int type) {
			this.name = name;
			this.type = type;
			// children is never null, so callers can iterate a file node's empty list.
			this.children = new LinkedList<Tree>();
		}

		public void addChild(Tree child) {
			children.add(child);
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return type;
		}

		public LinkedList<Tree> getChildren() {
			return children;
		}

		/**
		 * Construct the Tree structure for the project from the first
		 * &lt;tree&gt; tag of the document
		 * 
		 * @param doc
		 *            the project document
		 */
		public static Tree constructFromDoc(Document doc) {
			// Searches the whole document in document order; only the first <tree> element is used
			// and any later ones are ignored.
			NodeList rootNodes = doc.getElementsByTagName("tree");
			if (rootNodes.getLength() > 0) {
				return createTree(rootNodes.item(0));
			} else {
				Logging.logger.severe("No <tree> tag in the project file!");
				return null;
			}
		}

		/**
		 * Construct the Tree structure with the specified root node
		 * 
		 * @param rootNode
		 *            the root node in the doc
		 */
		private static Tree createTree(Node rootNode) {
			// A tree or folder element without a name attribute is named "/".
			String name = "/";
			if (rootNode.getAttributes().getNamedItem("name") != null) {
				name = rootNode.getAttributes().getNamedItem("name").getNodeValue();
			}
			// The node built here is a folder; file children are added below it.
			Tree root = new Tree(name, TYPE_FOLDER);
			NodeList children = rootNode.getChildNodes();
			// Only "file" and "folder" elements become nodes; text, whitespace and other elements
			// are skipped.
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeName().equals("file")) {
					// A file element must carry a name attribute, otherwise getNamedItem returns
					// null and this throws.
					root.addChild(new Tree(children.item(i).getAttributes().getNamedItem("name").getNodeValue(), TYPE_FILE));
				} else if (children.item(i).getNodeName().equals("folder")) {
					// Folders recurse, so nesting depth follows the XML.
					root.addChild(createTree(children.item(i)));
				}
			}
			return root;
		}
	}
}
