package project;

import application.Application;
import application.Config;
import application.Editor;
import application.EditorContent;
import application.EditorPane;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;

import language.java.JavaCompiler;
import language.java.JavaRunner;

import logging.Logging;

/** Responsible for file and project management */
public class ProjectManager {

	/**
	 * Holds at most one entry per path, because openFile returns early for a path already in the
	 * list.
	 */
	private static LinkedList<File> openedFiles = new LinkedList<File>();

	private static LinkedList<Project> openedProjects = new LinkedList<Project>();

	/**
	 * Open a file
	 * 
	 * @param path
	 *            to the file which is to be opened
	 */
	public static void openFile(String path) {
		// A path that is already open is not loaded again. Its existing tab is selected and
		// focused instead.
		for (File file : openedFiles) {
			if (path.equals(file.getPath())) {
				Logging.logger.info("File " + path + " is already opened.");
				Editor editor = Application.getEditor();
				for (int i = 0; i < editor.getTabCount(); i++) {
					// Every tab component is expected to be an EditorContent; any other component
					// makes this cast throw.
					EditorContent content = (EditorContent) editor.getComponentAt(i);
					EditorPane pane = content.getEditorPane();
					if (path.equals(pane.getPath())) {
						editor.setSelectedIndex(i);
						pane.grabFocus();
						break;
					}
				}
				return;
			}
		}
		File file;
		try {
			file = new File(path);
		} catch (IOException e) {
			Logging.logger.throwing("project.ProjectManager", "openFile", e);
			return;
		}
		openedFiles.add(file);

		// The tab is attached as an observer before load(), so it is already registered when
		// load() notifies its observers.
		file.addObserver(Application.addEditorTab(file.getName()));
		file.load();

		Config.addFile(path);
	}

	/**
	 * Open a file in project
	 * 
	 * @param path
	 *            the relative path of the file
	 * @param project
	 *            the title of the project
	 */
	public static void openFile(String path, String project) {
		Project p = getProject(project);
		if (p != null) {
			// The relative path is appended directly, so getPathToDir() must end with a separator,
			// e.g. "/w/p/" + "src/A.java".
			openFile(p.getPathToDir() + path);
		}
	}

	/**
	 * Close a file
	 * 
	 * @param path
	 *            to the file
	 */
	public static void closeFile(String path) {
		for (File file : openedFiles) {
			if (path.equals(file.getPath())) {
				// Returning right after remove() ends the loop before the iterator can see the
				// changed list.
				openedFiles.remove(file);
				return;
			}
		}
	}

	/**
	 * Save a file
	 * 
	 * @param path
	 *            to the file which is to be saved
	 * @param data
	 *            the content which is to be saved
	 * 
	 * @return false if the file could not be written
	 */
	public static boolean saveFile(String path, String data) {
		try {
			File f = new File(path);
			f.save(data);
			return true;
		} catch (IOException e) {
			Logging.logger.throwing("ProjectManager", "saveFile", e);
			return false;
		}
	}

	/**
	 * Save files iteratively
	 * 
	 * @param files
	 *            a list of paths of the files
	 * 
	 * @return false if a file could not be written
	 */
	public static boolean saveFiles(Iterable<String> files) {
		Editor editor = Application.getEditor();
		int count = editor.getTabCount();
		boolean saved = true;
		// Paths that have no open tab are skipped, so only edited buffers are written.
		for (String f : files) {
			for (int i = 0; i < count; i++) {
				EditorContent content = (EditorContent) editor.getComponentAt(i);
				EditorPane pane = content.getEditorPane();
				if (f.equals(pane.getPath())) {
					if (saveFile(f, pane.getText()))
						pane.setSaved();
					else
						saved = false;
					break;
				}
			}
		}
		return saved;
	}

	/**
	 * Open a project (with no title)
	 * 
	 * @param path
	 *            to the project file
	 */
	public static void openProject(String path) {
		openProject(path, null);
	}

	/**
	 * Open a project (with given title)
	 * 
	 * @param path
	 *            to the project file
	 * @param title
	 *            what we want the title to be
	 */
	public static void openProject(String path, String title) {
		for (Project project : openedProjects) {
			// Projects are matched by project file path, not by title.
			if (path.equals(project.getPath())) {
				Logging.logger.info("Project " + path + " is already opened.");
				return;
			}
		}
		Project project;
		try {
			project = new Project(path, title);
		} catch (IOException e) {
			Logging.logger.throwing("project.ProjectManager", "openProject", e);
			return;
		}
		openedProjects.add(project);
		project.addObserver(Application.getProjectsTree());
		project.load();
	}

	/**
	 * Close a project
	 * 
	 * @param title
	 *            the title of the project
	 */
	public static void closeProject(String title) {
		Project p = getProject(title);
		if (p != null) {
			openedProjects.remove(p);
			// Removing the project sends no notification, so the tree is refreshed by hand.
			Application.getProjectsTree().update(null, null); // refresh tab
		}
	}

	/**
	 * Copy a file from local path into the project
	 * 
	 * @param source
	 *            the local path of the file, or null
	 * @param path
	 *            the relative path of the file in the project
	 * @param project
	 *            the title of the project
	 */
	public static void addFileToProject(String source, String path, String project) throws FileNotFoundException {
		// A null source skips this check entirely, which is how the two-argument overload creates
		// a file with no source.
		if (source != null && !File.exists(source)) {
			throw new FileNotFoundException("Source file " + source + " does not exist.");
		}
		Project p = getProject(project);
		if (p != null) {
			try {
				File f = new File(p.getPathToDir() + path);
				f.copy(source);
				p.addFile(path);
			} catch (IOException e) {
				Logging.logger.throwing("ProjectManager", "addFileToProject", e);
			}
		}
	}

	public static void addFileToProject(String to, String project) {
		try {
			// With a null source the existence check cannot throw, so the empty catch never loses
			// a missing-file error.
			addFileToProject(null, to, project);
		} catch (FileNotFoundException e) {
		}
	}

	/**
	 * Add a folder to project's path
	 * 
	 * @param path
	 *            the relative path of the folder
	 * @param project
	 *            the title of the project
	 */
	public static void addFolderToProject(String path, String project) {
		Project p = getProject(project);
		if (p != null) {
			// Fully qualified because project.File hides java.io.File in this package.
			java.io.File f = new java.io.File(p.getPathToDir() + path);
			f.mkdir();
			p.addFolder(path);
		}
	}

	/**
	 * Delete a file in project
	 * 
	 * @param path
	 *            the relative path of the file
	 * @param project
	 *            the title of the project
	 */
	public static void removeFileFromProject(String path, String project) {
		Project p = getProject(project);
		if (p != null) {
			File.delete(p.getPathToDir() + path);
			p.removeFile(path);
		}
	}

	/**
	 * Move a file from path1 to path2
	 * 
	 * @param source
	 *            the original relative path of the file
	 * @param destination
	 *            the new relative path of the file
	 * @param project
	 *            the title of the project
	 */
	public static void moveFile(String source, String destination, String project) throws FileNotFoundException {
		Project p = getProject(project);
		if (p != null) {
			java.io.File from = new java.io.File(p.getPathToDir() + source);
			if (!from.exists()) {
				throw new FileNotFoundException("The soure file " + from.getAbsolutePath() + " does not exist.");
			}
			java.io.File to = new java.io.File(p.getPathToDir() + destination);
			if (!from.renameTo(to)) {
				Logging.logger.severe("The file " + source + " cannot be moved to " + destination + ".");
				return;
			}
			p.removeFile(source);
			p.addFile(destination);
		}
	}

	/**
	 * Compile the project
	 * 
	 * @param project
	 *            the project to be compiled
	 */
	public static boolean compileProject(Project project) {
		if (project != null) {
			File.recreate(project.getPathToDir() + "bin");
			Iterable<String> files = project.getFilePaths();
			// Open editor buffers are written to disk first, so the compiler reads the text
			// currently shown; if one cannot be written, nothing is compiled.
			if (!saveFiles(files)) {
				Application.getConsole().getErrorConsole().setText("A changed file could not be saved, so nothing was compiled.");
				Application.getConsole().setSelectedIndex(0);
				return false;
			}
			return JavaCompiler.compile(files, project);
		} else {
			return false;
		}
	}

	/**
	 * Compile the project
	 * 
	 * @param project
	 *            the title of the project to be compiled
	 */
	public static void compileProject(String project) {
		compileProject(getProject(project));
	}

	/**
	 * Compile the project which contains the specific file
	 * 
	 * @param file
	 *            one file in the project
	 */
	public static void compileProjectForFile(String file) {
		Project p = getProjectForFile(file);
		compileProject(p);
	}

	/**
	 * Compile and run the project which contains the specific file
	 * 
	 * @param file
	 *            one file in the project
	 * 
	 * @return false if the project has no main class, true otherwise
	 */
	public static boolean compileAndRunProjectForFile(String file, String args) {
		Project p = getProjectForFile(file);
		if (p != null) {
			// A failed compile returns true; false is kept to mean only that no main class is set.
			if (!compileProject(p)) {
				return true;
			}
			String mainClass = p.getMainClass();
			if (mainClass == null) {
				return false;
			}
			// The extension is dropped, e.g. "a/Main.java" becomes "a/Main". mainClass must
			// contain a '.', otherwise substring throws.
			JavaRunner.run(p, mainClass.substring(0, mainClass.lastIndexOf('.')), args);
		}
		return true;
	}

	/**
	 * Compile and run the project
	 * 
	 * @param project
	 *            the title of the project
	 * 
	 * @return false if the project has no main class, true otherwise
	 */
	public static boolean compileAndRunProject(String project, String args) {
		Project p = getProject(project);
		if (p != null) {
			if (!compileProject(p)) {
				return true;
			}
			String mainClass = p.getMainClass();
			if (mainClass == null) {
				return false;
			}
			JavaRunner.run(p, mainClass.substring(0, mainClass.lastIndexOf('.')), args);
		}
		return true;
	}

	/**
	 * Run the main() function of a file
	 * 
	 * @param file
	 *            one file in the opened project
	 */
	public static void runProjectMain(String file, String args) {
		Project p = getProjectForFile(file);
		if (p != null) {
			String pathToDir = p.getPathToDir();
			// Skips the project dir plus the 4 characters of "src/" and drops the extension. For
			// example, dir "/w/p/" (5 chars) and file "/w/p/src/a/Main.java" give substring(9, 15)
			// = "a/Main".
			JavaRunner.run(p, file.substring(pathToDir.length() + 4, file.lastIndexOf('.')), args);
		}
	}

	/**
	 * Determine whether a path in the project is a directory or a file
	 * 
	 * @param path
	 *            the relative path of the file
	 * @param project
	 *            the title of the project
	 * 
	 * @return true if is a folder, false if is a file
	 */
	public static boolean isDirectory(String path, String project) {
		Project p = getProject(project);
		if (p != null) {
			java.io.File f = new java.io.File(p.getPathToDir() + path);
			return f.isDirectory();
		} else {
			return false;
		}
	}

	/**
	 * Get a list of trees of opened projects
	 * 
	 * @return a list of trees of opened projects
	 */
	public static LinkedList<ProjectStructure> getProjectTrees() {
		LinkedList<ProjectStructure> trees = new LinkedList<ProjectStructure>();
		for (Project project : openedProjects) {
			trees.add(project.getStructure());
		}
		return trees;
	}

	/**
	 * Get the project by title
	 * 
	 * @param title
	 *            of the project
	 * 
	 * @return the project class or null if not found
	 */
	public static Project getProject(String title) {
		for (Project project : openedProjects) {
			// title must not be null. An unknown title logs a severe message and returns null.
			if (title.equals(project.getTitle())) {
				return project;
			}
		}
		Logging.logger.severe("Project " + title + " is not opened.");
		return null;
	}

	/**
	 * Get the project which contains a specific file
	 * 
	 * @param file
	 *            one file in the opened project
	 * 
	 * @return the project class or null if not found
	 */
	public static Project getProjectForFile(String file) {
		for (Project project : openedProjects) {
			String dir = project.getPathToDir();
			// Prefix match: the file belongs to the first opened project whose directory starts
			// its path. With nested project directories, the earlier-opened one wins.
			if (file.indexOf(dir) == 0) {
				return project;
			}
		}
		Logging.logger.severe("File " + file + " is not contained in any opened project.");
		return null;
	}

	/**
	 * Get paths of files in the project
	 * 
	 * @param file
	 *            one file in the opened project
	 * 
	 * @return a list of paths of files
	 */
	public static LinkedList<String> getAllFilePaths(String file) {
		Project project = getProjectForFile(file);
		if (project != null) {
			return project.getAllFilePaths();
		} else {
			return new LinkedList<String>();
		}
	}

	/**
	 * Get path of 'src' directory for a whole project
	 * 
	 * @param file
	 *            one file in the opened project
	 * 
	 * @return the path to the src directory of this project
	 */
	public static String getProjectPathForFile(String file) {
		for (Project project : openedProjects) {
			String dir = project.getPathToDir();
			if (file.indexOf(dir) == 0) {
				return dir + "src/";
			}
		}
		Logging.logger.severe("File " + file + " is not contained in any opened project.");
		return null;
	}

	/**
	 * Get path of 'bin' directory for a whole project
	 * 
	 * @param file
	 *            one file in the opened project
	 * 
	 * @return the path to the bin directory of this project
	 */
	public static String getProjectBinPathForFile(String file) {
		for (Project project : openedProjects) {
			String dir = project.getPathToDir();
			if (file.indexOf(dir) == 0) {
				return dir + "bin/";
			}
		}
		Logging.logger.severe("File " + file + " is not contained in any opened project.");
		return null;
	}

	/**
	 * Get bin Path of a whole project
	 * 
	 * @param project
	 *            the name of the project
	 * 
	 * @return the path to the bin directory of this project
	 */
	public static String getProjectBinPath(String project) {
		Project prj = getProject(project);
		if (prj != null)
			return prj.getPathToDir() + "bin/";
		else
			return null;
	}

	/**
	 * Open the editor to the given file and return the editor
	 * 
	 * @param path
	 *            to the file
	 */
	public static EditorPane getFileEditor(String path) {
		// Makes sure a tab exists; if the file is already open, this only selects it. If opening
		// fails, no tab matches and null is returned.
		openFile(path);
		Editor editor = Application.getEditor();
		for (int i = 0; i < editor.getTabCount(); i++) {
			EditorContent content = (EditorContent) editor.getComponentAt(i);
			if (content != null) {
				EditorPane pane = content.getEditorPane();
				// Every EditorPane is expected to have a non-null path here.
				if (pane.getPath().equals(path)) {
					editor.setSelectedComponent(content);
					return pane;
				}
			}
		}
		return null;
	}
}
