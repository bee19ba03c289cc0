package project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Observable;

import logging.Logging;

/**
 * A file opened in the editor. It keeps the path exactly as given, so paths can be compared with
 * equals, and notifies its observers (the tab's EditorPane) when its content has been loaded.
 */
public class File extends Observable {
	private String path;
	private String content = "";

	/**
	 * A path that does not exist yet is created as an empty file.
	 * @throws IOException if the path names a folder or the file cannot be created
	 */
	public File(String path) throws IOException {
		this.path = path;
		java.io.File f = new java.io.File(path);
		if (f.isDirectory())
			throw new IOException(path + " is a folder.");
		if (!f.exists() && !f.createNewFile())
			throw new IOException(path + " cannot be created.");
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return new java.io.File(path).getName();
	}

	public String getContentType() {
		String name = getName().toLowerCase();
		if (name.endsWith(".java"))
			return "text/java";
		if (name.endsWith(".html") || name.endsWith(".htm"))
			return "text/html";
		if (name.endsWith(".xml"))
			return "text/xml";
		return "text/plain";
	}

	/**
	 * Reads the whole text, then notifies the observers. A read error is logged.
	 */
	public void load() {
		try {
			content = new String(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			Logging.logger.throwing("project.File", "load", e);
		}
		setChanged();
		notifyObservers();
	}

	public String getContent() {
		return content;
	}

	public void save(String data) throws IOException {
		Files.write(Paths.get(path), data.getBytes());
	}

	/**
	 * Puts the content of the file at source into this one; a null source leaves it as it is.
	 */
	public void copy(String source) throws IOException {
		if (source != null)
			Files.copy(Paths.get(source), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
	}

	public static boolean exists(String path) {
		return new java.io.File(path).exists();
	}

	/**
	 * Removes the file, or the folder with all it holds.
	 */
	public static void delete(String path) {
		java.io.File f = new java.io.File(path);
		java.io.File[] children = f.listFiles();
		if (children != null)
			for (java.io.File child : children)
				delete(child.getPath());
		f.delete();
	}

	/**
	 * Leaves an empty folder at path.
	 */
	public static void recreate(String path) {
		delete(path);
		new java.io.File(path).mkdirs();
	}
}
