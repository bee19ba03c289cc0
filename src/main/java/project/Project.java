package project;

import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.main.JavaCompiler;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.util.Context;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Observable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import static logging.Logging.logger;
import static logging.Logging.startLoggingSystemErr;
import static logging.Logging.startLoggingSystemOut;
import static logging.Logging.stopLoggingSystemErr;
import static logging.Logging.stopLoggingSystemOut;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides method for working with a real project.
 */
public class Project extends Observable {

	// Path to the file this project is stored in (with .proj extension).
	private String path = null;

	// The XML document.
	private Document doc = null;

	/**
	 * Opens a project, writing a fresh empty project file with a specific title if none exists yet.
	 * @param path The path to the file the project is stored in.
	 * @param newTitle The title of the project.
	 * @throws IOException If the file is of the wrong type or cannot be created.
	 */
	public Project(String path, String newTitle) throws IOException{

		// Until load() runs, doc is set only when this constructor writes a new file; for an
		// existing file the other methods need load() first.
		this.path = path;
		if(newTitle == null)
			newTitle = "Null";

		// Check file type.
		int index = path.lastIndexOf('.');
		// index > 0 rejects a bare ".proj" with no base name, and a path with no dot at all.
		if(!(index > 0 && path.substring(index + 1).equals("proj")))
			throw new IOException("Wrong type of file!");

		// Create the path if it didn't exist yet.
		index = path.lastIndexOf('/');
		// mkdir creates only the last directory level, so the directory above it must already
		// exist.
		if(index > 0)
			new File(path.substring(0, index)).mkdir();

		// Generate a fresh new .proj file.
		File f = new File(path);
		if(!f.exists()){

			// Create the file.
			f.createNewFile();

			// Prepare the XML document.
			try {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			} catch (ParserConfigurationException e) {
				logger.throwing("project.Project", "Project", e);
			}

			Element root = doc.createElement("project");
			{
				// The "\n" text nodes only lay the saved XML out one element per line; lookups in
				// this class skip them because they carry no attributes.
				root.appendChild(doc.createTextNode("\n"));

				Element title = doc.createElement("title");
				{
					title.appendChild(doc.createTextNode(newTitle));
				}
				// project/title
				root.appendChild(title);
				root.appendChild(doc.createTextNode("\n"));

				Element config = doc.createElement("config");
				// project/config
				root.appendChild(config);
				root.appendChild(doc.createTextNode("\n"));

				Element tree = doc.createElement("tree");
				{
					tree.appendChild(doc.createTextNode("\n"));
				}
				// project/tree
				root.appendChild(tree);
				root.appendChild(doc.createTextNode("\n"));
			}
			// /project
			doc.appendChild(root);

			// Write to file.
			saveToDisk();
		}
	}

	/**
	 * Populating the project's structure from the file;
	 */
	public void load(){

		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));

			// Every lookup starts from the first <tree> element; the file is expected to hold
			// exactly one.
			Node root = doc.getElementsByTagName("tree").item(0);

			// Scan top level of the tree, see if there is a src folder.
			boolean hasSrcFolder = false;
			NodeList children = root.getChildNodes();
			for(int i = 0; i < children.getLength(); i++){
				Node child = children.item(i);
				if(child.getNodeName().equals("folder") && child.hasAttributes()){
					Node name = child.getAttributes().getNamedItem("name");
					if(name != null && name.getNodeValue().equals("src")){
						hasSrcFolder = true;
						break;
					}
				}
			}

			// Every later path lookup goes through "src", so a project loaded without one gets it
			// added here.
			if(!hasSrcFolder){
				ProjectManager.addFolderToProject("src", getTitle());
			}

			// setChanged() must come first, or notifyObservers() does nothing.
			setChanged();
			notifyObservers();

		} catch (Exception e) {
			logger.throwing("project.Project", "load", e);
		}
	}

	/**
	 * Add a new file to the project.
	 * @param file An absolute file path.
	 */
	public void addFile(String file){

		// Find a parent.
		Node root = getParent(file);

		if(root == null){
			logger.severe("The file " + file + "cannot be added: parent doesn't exist in the project.");
			return;
		}

		// Check if the file is already present.
		file = file.substring(file.lastIndexOf('/') + 1);
		// The duplicate check matches any named child, so a file and a folder can't share a name
		// under one parent.
		NodeList children = root.getChildNodes();
		for(int i = 0; i < children.getLength(); i++){
			Node child = children.item(i);
			if(!child.hasAttributes())
				continue;
			Node name = child.getAttributes().getNamedItem("name");
			if(name == null)
				continue;
			if(name.getNodeValue().equals(file)){
				logger.info("The file " + file + " already exists in the project.");
				return;
			}
		}

		// Add a file node.
		Element fileNode = doc.createElement("file");
		{
			fileNode.setAttribute("name", file);
		}
		root.appendChild(fileNode);
		root.appendChild(doc.createTextNode("\n"));

		// Save document.
		saveToDisk();

		setChanged();
		notifyObservers();
	}

	/**
	 * Remove the specific file from the project.
	 * @param file Absolute file path.
	 */
	public void removeFile(String file) {

		// Find a file and its parent.
		Node root = getParent(file);

		if(root == null){
			logger.severe("The file " + file + " cannot be removed: parent doesn't exist in the project.");
			return;
		}

		NodeList children = root.getChildNodes();
		// Only the last segment is compared, as in addFile.
		file = file.substring(file.lastIndexOf('/') + 1);
		for(int i = 0; i < children.getLength(); i++){
			Node child = children.item(i);
			if(!child.hasAttributes())
				continue;
			Node name = child.getAttributes().getNamedItem("name");
			if(name == null)
				continue;

			// Delete the node and white spaces.
			if(name.getNodeValue().equals(file)){
				// After the node goes, the following text nodes are removed too, so the "\n" left
				// behind by addFile or addFolder doesn't pile up. The list is live, so the next node
				// moves up to index i.
				Node p = child.getParentNode();
				p.removeChild(child);

				while((child = children.item(i)) != null)
					if(child.getNodeType() == Node.TEXT_NODE)
						p.removeChild(child);
					else
						break;

				break;
			}
		}

		// Save document.
		saveToDisk();

		setChanged();
		notifyObservers();
	}

	/**
	 * Add a new folder to the project;
	 * @param folder Absolute folder path
	 */
	public void addFolder(String folder){

		// Find a parent.
		Node root = getParent(folder);

		if(root == null){
			logger.severe("The folder " + folder + "cannot be added: parent doesn't exist in the project.");
			return;
		}

		// Check if the folder is already present.
		folder = folder.substring(folder.lastIndexOf('/') + 1);
		NodeList children = root.getChildNodes();
		for(int i = 0; i < children.getLength(); i++){
			Node child = children.item(i);
			if(!child.hasAttributes())
				continue;
			Node name = child.getAttributes().getNamedItem("name");
			if(name == null)
				continue;
			if(name.getNodeValue().equals(folder)){
				logger.info("The folder " + folder + " already exists in the project.");
				return;
			}
		}

		// Add a folder node.
		Element folderNode = doc.createElement("folder");
		{
			folderNode.setAttribute("name", folder);
			folderNode.appendChild(doc.createTextNode("\n"));
		}
		root.appendChild(folderNode);
		root.appendChild(doc.createTextNode("\n"));

		// Save document.
		saveToDisk();

		setChanged();
		notifyObservers();
	}

	/**
	 * Write the XML form to the disk.
	 */
	private void saveToDisk(){
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(path));
		try {
			TransformerFactory.newInstance().newTransformer().transform(source, result);
		} catch (TransformerException e) {
			logger.throwing("project.Project", "saveToDisk", e);
		}
	}

	/**
	 * Parsing the files in the structure for recognizing the main class.
	 * @return Path to the class file containing the main method, relative to the src folder,
	 * or null if none or more than one is found.
	 */
	public String getMainClass() {

		LinkedList<String> files = getFilePaths();

		String mainClass = null;

		// The counting spans all files: a second qualifying main anywhere makes the result null.
		for (String path : files) {

			if(!path.endsWith(".java"))
				continue;

			startLoggingSystemOut("project.Project", "getMainClass");
			startLoggingSystemErr("project.Project", "getMainClass");

			// Construct the parser.
			JavaCompiler compiler = new JavaCompiler(new Context());
			JCCompilationUnit tree;
			try {
				tree = compiler.parse(path);

				for (JCTree def : tree.defs) {

					if(def.getTag() == JCTree.Tag.CLASSDEF){
						JCClassDecl classDecl = (JCClassDecl)def;
						for (JCTree member : classDecl.defs) {

							if(member.getTag() != JCTree.Tag.METHODDEF)
								continue;

							JCMethodDecl method = (JCMethodDecl)member;

							// Matching is textual: only "public static void main(String[] x)"
							// qualifies. "String... args" or "java.lang.String[]" does not.
							if(method.getName() == null ||
									!method.getName().toString().equals("main") ||
									method.mods == null ||
									(method.mods.flags & Flags.PUBLIC) == 0 ||
									(method.mods.flags & Flags.STATIC) == 0 ||
									method.getParameters() == null ||
									method.getParameters().length() != 1 ||
									!method.getParameters().get(0).getType()
									.toString().equals("String[]") ||
									!method.getReturnType().toString().equals("void"))
								continue;

							if(mainClass == null){
								// Example: getPathToDir() "/home/p/", file
								// "/home/p/src/a/b/Main.java" gives "a/b/Main.java", then "a/b/",
								// then "a/b/" + class name + ".class". The declared class name is
								// used, not the file name.
								mainClass = path.substring((getPathToDir() + "src/").length());
								int index = mainClass.lastIndexOf("/");
								if(index == -1)
									mainClass = "";
								else
									mainClass = mainClass.substring(0, index + 1);
								mainClass = mainClass + classDecl.getSimpleName().toString() + ".class";
							}
							else{
								// More than one main method found.
								stopLoggingSystemOut();
								stopLoggingSystemErr();
								return null;
							}
						}
					}
				}

			} catch (Exception e) {
				logger.throwing("project.Project", "getMainClass", e);
			}

			stopLoggingSystemOut();
			stopLoggingSystemErr();
		}

		return mainClass;
	}

	/**
	 * Searching for a parent node, name of the child is the rest of the path.
	 * @param path Absolute path to the child.
	 * @return If there is a node satisfying the destiny, returns it, otherwise, null.
	 */
	private Node getParent(String path){

		Node root = doc.getElementsByTagName("tree").item(0);
		// Each pass consumes one leading segment, which must name a <folder> child of the current
		// node. The final segment, after the last '/', is never matched. Example: "src/a/B.java"
		// returns the folder node "a" inside "src".
		for(int index; (index = path.indexOf('/')) != -1;){
			NodeList children = root.getChildNodes();
			int nr = children.getLength();
			int i;
			for(i = 0; i < nr; i++){
				Node child = children.item(i);
				if(child.getNodeName().equals("folder") && child.hasAttributes()){
					Node name = child.getAttributes().getNamedItem("name");
					if(name == null)
						continue;
					if(name.getNodeValue().equals(path.substring(0, index))){
						root = child;
						path = path.substring(index + 1);
						break;
					}
				}
			}
			// i == nr means no folder matched this segment, so the parent chain is broken.
			if(i == nr)
				return null;
		}

		return root;
	}

	/**
	 * Get a list of all file contained in the project structure, even those are undisplayed
	 * @return A list of file paths under the src folder.
	 */
	public LinkedList<String> getAllFilePaths(){

		LinkedList<String> list = new LinkedList<>();

		// Recursively searching for files in the tree.
		String dirPath = getPathToDir();
		// The starting path is the directory without its trailing '/'. This assumes the project
		// path has a directory part: with "" from getPathToDir the substring throws.
		getAllFilePaths(list, getPathToDir() + "src", doc.getElementsByTagName("tree").item(0), dirPath.substring(0, dirPath.length() - 1));

		return list;
	}

	/**
	 * Recursively searching for the rest of file under a specific node.
	 * @param list List used for storing found result.
	 * @param file The path of a file.
	 * @param root The specific node under which we search.
	 * @param path The path corresponding to the root node.
	 */
	private void getAllFilePaths(LinkedList<String> list, String file, Node root, String path){

		NodeList children = root.getChildNodes();
		for(int i = 0; i < children.getLength(); i++){
			Node child = children.item(i);
			if(!child.hasAttributes())
				continue;
			Node name = child.getAttributes().getNamedItem("name");
			if(name == null)
				continue;
			String childPath = path + "/" + name.getNodeValue();

			// Check if the file is under the directory.
			if(file.indexOf(childPath) == 0 || childPath.indexOf(file) == 0){
				if(child.getNodeName().equals("folder"))
					getAllFilePaths(list, file, child, childPath);
				else if(child.getNodeName().equals("file"))
					list.add(childPath);
			}
		}
	}

	/**
	 * Get all file paths of Java files inside the project.
	 * @return A list of file paths.
	 */
	public LinkedList<String> getFilePaths(){
		// The argument is relative to the project directory, so "src" covers the whole source
		// tree.
		return getFilePaths("src");
	}

	/**
	 * Get paths of Java files under a specific file or directory.
	 * @param file The specific file which is under the directory.
	 */
	public LinkedList<String> getFilePaths(String file){
		LinkedList<String> list = new LinkedList<>();
		String dirPath = getPathToDir();
		// As in getAllFilePaths: the root path has no trailing '/', and the project path must
		// contain a directory.
		getFilePaths(list, getPathToDir() + file, doc.getElementsByTagName("tree").item(0), dirPath.substring(0, dirPath.length() - 1));
		return list;
	}

	/**
	 * Recursively get Java source file under the root node.
	 * @param list List to store all found results.
	 * @param file The file or directory under which we search.
	 * @param root The root node of the project tree.
	 * @param path The path corresponding to the root node.
	 */
	private void getFilePaths(LinkedList<String> list, String file, Node root, String path){

		NodeList children = root.getChildNodes();
		for(int i = 0; i < children.getLength(); i++){
			Node child = children.item(i);
			if(!child.hasAttributes())
				continue;
			Node name = child.getAttributes().getNamedItem("name");
			if(name == null)
				continue;
			String childPath = path + "/" + name.getNodeValue();

			// Check if the file is under the directory.
			if(file.indexOf(childPath) == 0 || childPath.indexOf(file) == 0){
				if(child.getNodeName().equals("folder"))
					getFilePaths(list, file, child, childPath);
				else if(child.getNodeName().equals("file"))
					if(language.java.JavaCompiler.isValid(childPath))
						list.add(childPath);
			}
		}
	}

	/**
	 * Get the path to the containing directory of the project file.
	 * @return The path ending with an '/', or an empty string if there is no directory part.
	 */
	public String getPathToDir(){
		// Example: "/home/p/demo.proj" gives "/home/p/", while "demo.proj" gives "".
		int index = path.lastIndexOf('/');
		if(index == -1)
			return "";
		return path.substring(0, index + 1);
	}

	/**
	 * Get the title of the project.
	 * @return Title.
	 */
	public String getTitle(){
		return doc.getElementsByTagName("title").item(0).getTextContent();
	}

	/**
	 * Get the project's structure information.
	 * @return A package describing the structure of the project.
	 */
	public ProjectStructure getStructure(){
		ProjectStructure structure = new ProjectStructure();
		structure.setTitle(doc.getElementsByTagName("title").item(0).getTextContent());
		structure.setPath(path);
		structure.setTree(ProjectStructure.Tree.constructFromDoc(doc));
		return structure;
	}

	public String getPath(){
		return path;
	}
}
