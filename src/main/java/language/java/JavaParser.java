package language.java;

import application.CCPopup;

import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.main.JavaCompiler;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCCase;
import com.sun.tools.javac.tree.JCTree.JCCatch;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCCompilationUnit;
import com.sun.tools.javac.tree.JCTree.JCDoWhileLoop;
import com.sun.tools.javac.tree.JCTree.JCEnhancedForLoop;
import com.sun.tools.javac.tree.JCTree.JCForLoop;
import com.sun.tools.javac.tree.JCTree.JCIf;
import com.sun.tools.javac.tree.JCTree.JCImport;
import com.sun.tools.javac.tree.JCTree.JCLabeledStatement;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCSwitch;
import com.sun.tools.javac.tree.JCTree.JCSynchronized;
import com.sun.tools.javac.tree.JCTree.JCTry;
import com.sun.tools.javac.tree.JCTree.JCTypeApply;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.JCTree.JCWhileLoop;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import language.CCInfo;
import language.java.ccinfo.ClassInfo;
import language.java.ccinfo.FieldInfo;
import language.java.ccinfo.ImportInfo;
import language.java.ccinfo.MethodInfo;

import logging.Logging;

import project.ProjectManager;

/**
 * Parser for Java files. Makes use of JavaCompiler and is run in a separated
 * thread.
 */
public class JavaParser extends Thread {
	/**
	 * Path to the file to parse.
	 */
	String filePath;

	/**
	 * Offset where to get the list of completions.
	 */
	int offset;

	/**
	 * Content of the file to parse.
	 */
	String data = null;

	/**
	 * flag indicating if we need to show visible local variables only.
	 */
	boolean localOnly;

	/**
	 * AST for the current file.
	 */
	JCCompilationUnit tree = null;

	/**
	 * List of visible variables at the instant of the requested completion.
	 */
	List<JCVariableDecl> visibleDecl = null;

	/**
	 * Resulting completions.
	 */
	LinkedList<CCInfo> result = null;

	/**
	 * Creates a new JavaParser to parse the specified data.
	 *
	 * @param filePath
	 *            absolute path to the file to parse, used to find the list of
	 *            packages
	 * @param offset
	 *            offset where to get the list of completions
	 * @param data
	 *            data from the file to parse
	 * @param localOnly
	 *            true if we want to show local variables only
	 */
	public JavaParser(String filePath, int offset, String data, boolean localOnly) {
		this.filePath = filePath;
		this.data = data;
		this.offset = offset;
		this.localOnly = localOnly;
	}

	/**
	 * Start the parsing of the file.
	 */
	@Override
	public void run() {
		/* check if we are in a comment */
		int index = 0;
		// Each "//" before the offset needs a newline that also comes before the offset. Otherwise
		// the cursor sits inside that comment and no completion is offered. Example: in "a //
		// b\nc" with offset 5, "//" is at 2 and the newline at 6, so run returns.
		while (true) {
			index = data.indexOf("//", index);
			if (index == -1 || index >= offset)
				break;
			index = data.indexOf('\n', index);
			if (index == -1 || offset <= index)
				return;
		}
		index = 0;
		while (true) {
			index = data.indexOf("/*", index);
			if (index == -1 || index >= offset)
				break;
			index = data.indexOf("*/", index + 2);
			if (index == -1 || offset <= index)
				return;
		}

		/* try to compile the current file */
		compileCurrentDocument();

		/* could not get the AST tree */
		if (tree == null)
			return;
		// The result list exists only once parsing succeeded. Before that, run returns without
		// touching the popup.
		result = new LinkedList<>();

		/* we only want to show local variables */
		if (localOnly) {
			visibleDecl = new LinkedList<>();
			listVisibleDecl(tree);
			// addFirst reverses visibleDecl, so the innermost locals come first and class fields
			// last.
			for (JCVariableDecl decl : visibleDecl)
				result.addFirst(new FieldInfo(decl, null));
			CCPopup.setList(result);
			return;
		}

		/* get the name at the requested offset */
		String name = getDotSeparatedName(offset);

		/* get the start position of the long name */
		int pos = getDotSeparatedStartPos(offset);

		if (name == null || name.equals(""))
			return;

		/* check if we are looking for imports */
		int ppos = readBackward("import", pos - 1);
		if (ppos != -1) {
			getImportSgg(name);
			CCPopup.setList(result);
			return;
		}
		// For the static form, the name must be preceded by "static" and that by "import". Both
		// static members and packages or classes are offered.
		ppos = readBackward("static", pos - 1);
		if (ppos != -1)
			ppos = readBackward("import", ppos - 1);
		if (ppos != -1) {
			getStaticMembersSgg(name);
			getImportSgg(name);
			CCPopup.setList(result);
			return;
		}
		visibleDecl = new LinkedList<>();
		listVisibleDecl(tree);
		// The name is read again here. It equals name.
		getNameSgg(getDotSeparatedName(offset), offset);
		CCPopup.setList(result);
	}

	/**
	 * Compile the current content of the file and sets the tree JCTree variable.
	 */
	private void compileCurrentDocument() {
		try {
			/* create temp file and write data into it */
			File tmp = File.createTempFile("java-parser-" + System.currentTimeMillis(), ".java");
			FileOutputStream out = new FileOutputStream(tmp);
			out.write(data.getBytes());
			out.close();

			/*
			 * parse the file with JavaCompiler and fill tree, catching System.out and
			 * System.err while doing so
			 */
			Logging.startLoggingSystemOut("language.java.JavaParser", "run");
			Logging.startLoggingSystemErr("language.java.JavaParser", "run");
			Context context = new Context();
			Options options = Options.instance(context);
			// The -Xjcov option makes the parser record end positions in tree.endPositions.
			// checkInside and checkAfter read them through getEndPosition, and without them the
			// position checks cannot tell where a subtree ends.
			options.put("-Xjcov", "");
			JavaCompiler compiler = new JavaCompiler(context);
			tree = compiler.parse(tmp.getAbsolutePath());
			Logging.stopLoggingSystemOut();
			Logging.stopLoggingSystemErr();
			tmp.delete();
		} catch (IOException e) {
			Logging.logger.throwing("language.java.JavaParser", "run", e);
		}
	}

	/**
	 * Tells if the specified offset is inside the content of the tree
	 *
	 * @param offset
	 *            offset to check
	 * @param t
	 *            tree to check
	 * @return true if the offset is inside the content of the tree, false otherwise
	 */
	private boolean checkInside(int offset, JCTree t) {
		// The interval is half-open. With a start of 10 and an end of 15, offsets 10 to 14 are
		// inside and 15 counts as after. A null tree is never inside, so optional parts such as
		// elsepart or finalizer can be passed directly.
		if (t != null && t.getStartPosition() <= offset && offset < t.getEndPosition(tree.endPositions))
			return true;
		return false;
	}

	/**
	 * Tells if the specified offset is after the content of the tree
	 *
	 * @param offset
	 *            offset to check
	 * @param t
	 *            tree to check
	 * @return true if the offset is after the content of the tree, false otherwise
	 */
	private boolean checkAfter(int offset, JCTree t) {
		if (t != null && offset >= t.getEndPosition(tree.endPositions))
			return true;
		return false;
	}

	/**
	 * Recursively search for the local declarations visible at offset and add
	 * them to visibleDecl.
	 *
	 * @param t
	 *            tree to check
	 */
	private void listVisibleDecl(JCTree t) {
		if (t == null)
			return;
		// Only nodes that contain the offset are entered, so sibling scopes are never collected.
		// Declarations are added in source order, outer scopes first.
		switch (t.getTag()) {
		case TOPLEVEL:
			for (JCTree def : ((JCCompilationUnit) t).defs)
				if (def.getTag() == JCTree.Tag.CLASSDEF && checkInside(offset, def))
					listVisibleDecl(def);
			break;
		case CLASSDEF:
			// Fields are visible anywhere in the class, so they are added whatever the offset.
			// They come before the locals of the enclosing method or inner class.
			for (JCTree def : ((JCClassDecl) t).defs)
				if (def.getTag() == JCTree.Tag.VARDEF)
					listVisibleDecl(def);
			for (JCTree def : ((JCClassDecl) t).defs)
				if ((def.getTag() == JCTree.Tag.METHODDEF || def.getTag() == JCTree.Tag.CLASSDEF) && checkInside(offset, def))
					listVisibleDecl(def);
			break;
		case METHODDEF:
			for (JCTree def : ((JCMethodDecl) t).params)
				listVisibleDecl(def);
			if (checkInside(offset, ((JCMethodDecl) t).body))
				listVisibleDecl(((JCMethodDecl) t).body);
			break;
		case VARDEF:
			// A declaration that contains the offset is the one being typed, so it is left out.
			if (!checkInside(offset, t))
				visibleDecl.add((JCVariableDecl) t);
			break;
		case BLOCK:
			// Declarations before the statement holding the offset are visible. The loop stops at
			// that statement. When the offset falls between statements, nothing after it passes
			// checkAfter.
			for (JCStatement st : ((JCBlock) t).stats)
				if (checkInside(offset, st)) {
					listVisibleDecl(st);
					break;
				} else if (checkAfter(offset, st) && st instanceof JCVariableDecl)
					listVisibleDecl(st);
			break;
		case IF:
			if (checkInside(offset, ((JCIf) t).thenpart))
				listVisibleDecl(((JCIf) t).thenpart);
			if (checkInside(offset, ((JCIf) t).elsepart))
				listVisibleDecl(((JCIf) t).elsepart);
			break;
		case DOLOOP: {
			JCStatement body = ((JCDoWhileLoop) t).body;
			if (checkInside(offset, body))
				listVisibleDecl(body);
			break;
		}
		case WHILELOOP: {
			JCStatement body = ((JCWhileLoop) t).body;
			if (checkInside(offset, body))
				listVisibleDecl(body);
			break;
		}
		case FOREACHLOOP: {
			listVisibleDecl(((JCEnhancedForLoop) t).var);
			JCStatement body = ((JCEnhancedForLoop) t).body;
			if (checkInside(offset, body))
				listVisibleDecl(body);
			break;
		}
		case FORLOOP: {
			boolean ok = true;
			// Declarations in the init part are visible in the body. If the offset lies inside the
			// init part itself, the body is not searched.
			for (JCStatement st : ((JCForLoop) t).init)
				if (checkInside(offset, st)) {
					ok = false;
					break;
				} else if (st instanceof JCVariableDecl)
					listVisibleDecl(st);
			if (!ok)
				break;
			JCStatement body = ((JCForLoop) t).body;
			if (checkInside(offset, body))
				listVisibleDecl(body);
			break;
		}
		case LABELLED: {
			JCStatement body = ((JCLabeledStatement) t).body;
			if (checkInside(offset, body))
				listVisibleDecl(body);
			break;
		}
		case SYNCHRONIZED: {
			JCStatement body = ((JCSynchronized) t).body;
			if (checkInside(offset, body))
				listVisibleDecl(body);
			break;
		}
		case TRY:
			if (checkInside(offset, ((JCTry) t).body))
				listVisibleDecl(((JCTry) t).body);
			for (JCCatch c : ((JCTry) t).catchers)
				if (checkInside(offset, c))
					listVisibleDecl(c);
			if (checkInside(offset, ((JCTry) t).finalizer))
				listVisibleDecl(((JCTry) t).finalizer);
			break;
		case CATCH:
			listVisibleDecl(((JCCatch) t).param);
			if (checkInside(offset, ((JCCatch) t).body))
				listVisibleDecl(((JCCatch) t).body);
			break;
		case SWITCH: {
			// Nothing is collected unless the offset is inside one of the cases. A switch block is
			// one scope, so cases are walked in order up to the one holding the offset, and
			// earlier case declarations stay visible.
			boolean ok = false;
			for (JCCase c : ((JCSwitch) t).cases)
				if (checkInside(offset, c))
					ok = true;
			if (!ok)
				break;
			for (JCCase c : ((JCSwitch) t).cases) {
				listVisibleDecl(c);
				if (checkInside(offset, c))
					break;
			}
			break;
		}
		case CASE:
			// Declarations before the statement holding the offset are visible, as in a block. In a
			// case that does not hold the offset, every declaration is added.
			for (JCStatement st : ((JCCase) t).stats)
				if (checkInside(offset, st)) {
					listVisibleDecl(st);
					break;
				} else if (checkAfter(offset, st) && st instanceof JCVariableDecl)
					listVisibleDecl(st);
			break;
		default:
			break;
		}
	}

	/**
	 * Get the name at offset pos, search to before, and recreate the long dot
	 * separated name at cursor.
	 *
	 * @param pos
	 *            position of the cursor at which searching for long name
	 * @return dot separated name
	 */
	private String getDotSeparatedName(int pos) {
		// Characters are read backward and appended, so the buffer is reversed at the end. Only
		// Character.isSpaceChar characters may surround a dot, and tabs and line breaks end the
		// name. Example: for "x = a . b" with the offset at its end, the result is "a.b". The
		// result is null when no identifier part precedes the offset, as right after a dot.
		StringBuffer out = new StringBuffer();
		pos--;
		while (true) {
			while (pos >= 0) {
				char ch = data.charAt(pos);
				if (!Character.isSpaceChar(ch))
					break;
				pos--;
			}
			boolean found = false;
			while (pos >= 0) {
				char ch = data.charAt(pos);
				if (!Character.isJavaIdentifierPart(ch))
					break;
				found = true;
				out.append(ch);
				pos--;
			}
			if (!found)
				return null;
			while (pos >= 0) {
				char ch = data.charAt(pos);
				if (!Character.isSpaceChar(ch))
					break;
				pos--;
			}
			char ch = pos >= 0 ? data.charAt(pos) : ' ';
			if (ch != '.') {
				String result = out.reverse().toString();
				if (result.charAt(0) == '.')
					return null;
				return result;
			}
			out.append('.');
			pos--;
		}
	}

	/**
	 * Get the name at offset pos, search to before, and recreate the long dot
	 * separated name at cursor, then find back the start of this dot separated
	 * name.
	 *
	 * @param pos
	 *            position of the cursor at which searching for long name
	 * @return start of the dot separated name
	 */
	private int getDotSeparatedStartPos(int pos) {
		// This must walk exactly like getDotSeparatedName so both agree on the name. It returns
		// the first character of the leftmost segment, which is 4 for "x = a.b" with offset 7, and
		// -1 where the name would be null.
		int firstPos = -1;
		pos--;
		while (true) {
			while (pos >= 0) {
				char ch = data.charAt(pos);
				if (!Character.isSpaceChar(ch))
					break;
				pos--;
			}
			boolean found = false;
			while (pos >= 0) {
				char ch = data.charAt(pos);
				if (!Character.isJavaIdentifierPart(ch))
					break;
				firstPos = pos;
				found = true;
				pos--;
			}
			if (!found)
				return -1;
			while (pos >= 0) {
				char ch = data.charAt(pos);
				if (!Character.isSpaceChar(ch))
					break;
				pos--;
			}
			char ch = pos >= 0 ? data.charAt(pos) : ' ';
			if (ch != '.')
				return firstPos;
			pos--;
		}
	}

	/**
	 * Read backward, if the read text matches the specified text, return the
	 * position of the start of the text in the file, else return -1.
	 *
	 * @param str
	 *            string to check
	 * @param pos
	 *            position where to start reverse checking
	 * @return position of the match of the str param in data
	 */
	private int readBackward(String str, int pos) {
		// Example: for data "import java" and pos 6, the space is skipped and data[0..6) is
		// compared with "import", giving 0. Only the text ending at the first non-space character
		// is compared.
		while (pos >= 0) {
			char ch = data.charAt(pos);
			if (!Character.isSpaceChar(ch))
				break;
			pos--;
		}
		if (pos - str.length() + 1 < 0)
			return -1;
		if (data.substring(pos - str.length() + 1, pos + 1).equals(str))
			return pos - str.length() + 1;
		return -1;
	}

	/**
	 * Get all the import suggestions below name. It searches for packages
	 * directly in the project folder, in the jar files of the lib folder of the
	 * java.home, in the runtime image and in the java.ext.dirs and
	 * java.class.path folders.
	 *
	 * @param name
	 *            name of the possible import
	 */
	private void getImportSgg(String name) {
		/* packages in current project */
		String dir = ProjectManager.getProjectPathForFile(filePath) + name.replace('.', '/');
		File f = new File(dir);
		if (f.exists() && f.isDirectory()) {
			for (String str : f.list()) {
				f = new File(dir + "/" + str);
				if (f.isDirectory())
					result.add(new ImportInfo(str));
				else {
					if (str.endsWith(".java"))
						result.add(new ImportInfo(str.substring(0, str.length() - 5)));
				}
			}
		}

		/* put the result in a sorted set because found from different places */
		Set<String> set = new TreeSet<>();

		/* packages in java/lib */
		dir = System.getProperty("java.home") + "/lib";
		f = new File(dir);
		for (String str : f.list()) {
			if (str.endsWith(".jar"))
				searchInJar(name, dir + "/" + str, set);
		}

		/* packages and classes in the runtime image */
		searchInRuntimeImage(name, set);

		/* packages in java.ext.dirs, where the Java version still has them */
		String extDirsProperty = System.getProperty("java.ext.dirs");
		String[] extDirs = extDirsProperty == null ? new String[0] : extDirsProperty.split(System.getProperty("path.separator"));
		for (String extDir : extDirs) {
			f = new File(extDir);
			if (!f.exists() || !f.isDirectory())
				continue;
			for (String str : f.list()) {
				if (str.endsWith(".jar"))
					searchInJar(name, extDir + "/" + str, set);
			}
		}

		/* packages in java.class.path */
		String[] classPaths = System.getProperty("java.class.path").split(System.getProperty("path.separator"));
		// Only directories on the class path are scanned, for jar files inside them. Jars listed
		// directly on the class path fail isDirectory and are skipped.
		for (String classPath : classPaths) {
			f = new File(classPath);
			if (!f.exists() || !f.isDirectory())
				continue;
			for (String str : f.list()) {
				if (str.endsWith(".jar"))
					searchInJar(name, classPath + "/" + str, set);
			}
		}

		for (String s : set)
			result.add(new ImportInfo(s));
	}

	/**
	 * Get all the static members of the class with name name. To be used after a
	 * dot, when an import static is fired.
	 *
	 * @param name
	 *            name of the class
	 */
	private void getStaticMembersSgg(String name) {
		/* find using class loader */
		try {
			// Class.forName loads and initializes the class. Only public static member classes and
			// fields are offered here, no methods. The project source is checked afterwards as
			// well, so a class found both ways contributes both sets.
			Class<?> c = Class.forName(name);
			Class<?>[] classes = c.getClasses();
			for (Class<?> cls : classes) {
				int mod = cls.getModifiers();
				if (Modifier.isStatic(mod) && Modifier.isPublic(mod))
					result.add(new ClassInfo(cls));
			}
			for (Field f : c.getFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) && Modifier.isPublic(mod))
					result.add(new FieldInfo(f));
			}
		} catch (ClassNotFoundException e) {
			Logging.logger.finer("Class not found (CC): " + e.getMessage());
		}

		/* find in project */
		String projectPath = ProjectManager.getProjectPathForFile(filePath);
		String className = name.substring(name.lastIndexOf('.') + 1);
		String jpath = projectPath + name.replace('.', '/') + ".java";
		File f = new File(jpath);
		if (f.exists() && !f.isDirectory()) {
			Logging.startLoggingSystemOut("language.java.JavaParser", "getStaticMembersSgg");
			Logging.startLoggingSystemErr("language.java.JavaParser", "getStaticMembersSgg");
			JavaCompiler compiler = new JavaCompiler(new Context());
			try {
				JCCompilationUnit treeFile = compiler.parse(jpath);
				for (JCTree t : treeFile.defs) {
					if (t.getTag() != JCTree.Tag.CLASSDEF || !className.equals(((JCClassDecl) t).getSimpleName().toString()))
						continue;
					for (JCTree tt : ((JCClassDecl) t).defs) {
						if (tt.getTag() != JCTree.Tag.CLASSDEF)
							continue;
						JCClassDecl cls = (JCClassDecl) tt;
						long mod = cls.mods.flags;
						if ((mod & Flags.STATIC) == 0 || (mod & Flags.PUBLIC) == 0)
							continue;
						result.add(new ClassInfo(cls, name));
					}
					for (JCTree tt : ((JCClassDecl) t).defs) {
						if (tt.getTag() != JCTree.Tag.VARDEF)
							continue;
						JCVariableDecl var = (JCVariableDecl) tt;
						long mod = var.mods.flags;
						if ((mod & Flags.STATIC) == 0 || (mod & Flags.PUBLIC) == 0)
							continue;
						result.add(new FieldInfo(var, name));
					}
					break;
				}
			} catch (RuntimeException e) {
				Logging.logger.throwing("language.java.JavaParser", "getStaticMembersSgg", e);
			}
			Logging.stopLoggingSystemOut();
			Logging.stopLoggingSystemErr();
		}
	}

	/**
	 * Search in a jar file for the specified name.
	 *
	 * @param name
	 *            to search for
	 * @param jar
	 *            jar file absolute path to search in
	 * @param set
	 *            resulting set of completions
	 */
	private void searchInJar(String name, String jar, Set<String> set) {
		try {
			JarFile file = new JarFile(jar);
			Enumeration<JarEntry> entries = file.entries();
			// cnt is the index of the segment just below name. The trailing slash keeps
			// "java/util" from matching "java/utility". Example: for "java.util" the prefix is
			// "java/util/". "java/util/List.class" gives "List",
			// "java/util/concurrent/Future.class" gives "concurrent", and "java/util/" splits into
			// two parts and is skipped. The '$' test drops nested and anonymous class files.
			int cnt = name.split("\\.").length;
			name = name.replace('.', '/') + "/";
			while (entries.hasMoreElements()) {
				String str = entries.nextElement().getName();
				if (str.startsWith(name) && str.indexOf('$') == -1) {
					String[] parts = str.split("/");
					if (parts.length < cnt + 1)
						continue;
					if (parts[cnt].indexOf('.') == -1)
						set.add(parts[cnt]);
					else if (parts[cnt].endsWith(".class"))
						set.add(parts[cnt].substring(0, parts[cnt].length() - 6));
				}
			}
			file.close();
		} catch (IOException e) {
			Logging.logger.throwing("language.java.JavaParser", "searchInJar", e);
		}
	}

	/**
	 * Search in the modules of the runtime image (jrt:/) for the specified name, with the rules
	 * of searchInJar.
	 *
	 * @param name
	 *            to search for
	 * @param set
	 *            resulting set of completions
	 */
	private void searchInRuntimeImage(String name, Set<String> set) {
		try (DirectoryStream<Path> modules = Files.newDirectoryStream(FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules"))) {
			for (Path module : modules) {
				Path dir = module.resolve(name.replace('.', '/'));
				if (!Files.isDirectory(dir))
					continue;
				try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
					for (Path entry : entries) {
						String str = entry.getFileName().toString();
						if (str.indexOf('$') != -1)
							continue;
						if (str.indexOf('.') == -1)
							set.add(str);
						else if (str.endsWith(".class"))
							set.add(str.substring(0, str.length() - 6));
					}
				}
			}
		} catch (IOException e) {
			Logging.logger.throwing("language.java.JavaParser", "searchInRuntimeImage", e);
		}
	}

	/**
	 * Get all the members visible through the name name. The name can be a local
	 * variable, class or package.
	 *
	 * @param name
	 *            name to search for
	 * @param pos
	 *            position of the search
	 */
	private void getNameSgg(String name, int pos) {
		// The first lookup that finds something ends the search, so the order matters. Without a
		// matching local, the name is taken as a type and only static members are listed. With
		// one, the text of its declared type is looked up and instance members are included. Type
		// arguments are dropped, so "List<String>" is looked up as "List", and an array type is
		// looked up as "Object".
		if (name.equals("this")) {
			getThisSgg(tree, pos);
			return;
		}
		JCVariableDecl declaration = null;
		// The last match wins. visibleDecl runs from outer to inner scopes, so an inner
		// declaration hides an outer one of the same name.
		for (JCVariableDecl var : visibleDecl)
			if (var.getName().toString().equals(name))
				declaration = var;
		if (declaration == null) {
			if (getInnerClassSgg(tree, pos, name, true))
				return;
			if (getClassSgg(tree, name, true))
				return;
			if (getLocalImportSgg(tree, name, true))
				return;
			if (getLocalPackageSgg(name, true))
				return;
			if (getStarImportSgg(tree, name, true))
				return;
			if (getJavaLangSgg(name, true))
				return;
			getStaticMembersSgg(name);
			getImportSgg(name);
		} else {
			JCTree type = declaration.getType();
			if (type.getTag() == JCTree.Tag.TYPEAPPLY)
				type = ((JCTypeApply) type).clazz;
			name = type.getTag() == JCTree.Tag.TYPEARRAY ? "Object" : type.toString();
			if (getInnerClassSgg(tree, pos, name, false))
				return;
			if (getClassSgg(tree, name, false))
				return;
			if (getLocalImportSgg(tree, name, false))
				return;
			if (getLocalPackageSgg(name, false))
				return;
			if (getStarImportSgg(tree, name, false))
				return;
			if (getJavaLangSgg(name, false))
				return;
			getFullNameClassSgg(name, false);
		}
	}

	/**
	 * Get the members of the class name, looked up inside each of the classes
	 * enclosing position pos, from the outermost one.
	 *
	 * @param name
	 *            name of the class to search for
	 * @param isStatic
	 *            true to get static members only
	 * @return true if class has been found, false otherwise
	 */
	private boolean getInnerClassSgg(JCCompilationUnit tree, int pos, String name, boolean isStatic) {
		// Enclosing class names are collected from outermost to innermost. A cursor in B nested in
		// A gives ["A", "B"]. "A.name" is tried before "A.B.name", so the outermost match wins.
		List<String> classes = new LinkedList<>();
		List<JCTree> defs = tree.defs;
		while (true) {
			boolean found = false;
			for (JCTree t : defs) {
				if (t.getTag() != JCTree.Tag.CLASSDEF || !checkInside(pos, t))
					continue;
				found = true;
				classes.add(((JCClassDecl) t).getSimpleName().toString());
				defs = ((JCClassDecl) t).defs;
			}
			if (!found)
				break;
		}
		String prefix = "";
		for (String str : classes) {
			prefix += str + ".";
			if (getClassSgg(tree, prefix + name, isStatic))
				return true;
		}
		return false;
	}

	/**
	 * Get all the members of the class class with name name.
	 *
	 * @param name
	 *            name of the class to search for
	 * @param isStatic
	 *            true to get static members only
	 * @return true if class has been found, false otherwise
	 */
	private boolean getClassSgg(JCCompilationUnit tree, String name, boolean isStatic) {
		// Each segment must match a class at the next nesting level of this file, starting at top
		// level, so "Outer.Inner" resolves to Inner's members. Only public members are offered,
		// and only static ones when isStatic is set.
		List<JCTree> defs = tree.defs;
		JCClassDecl declaringClass = null;
		String[] parts = name.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			boolean found = false;
			for (JCTree t : defs) {
				if (t.getTag() != JCTree.Tag.CLASSDEF || !parts[i].equals(((JCClassDecl) t).getSimpleName().toString()))
					continue;
				found = true;
				declaringClass = (JCClassDecl) t;
				defs = declaringClass.defs;
				break;
			}
			if (!found)
				return false;
		}
		for (JCTree t : defs) {
			if (t.getTag() != JCTree.Tag.CLASSDEF)
				continue;
			JCClassDecl cls = (JCClassDecl) t;
			long clsFlags = cls.mods.flags;
			if ((clsFlags & Flags.PUBLIC) != 0 && (!isStatic || (clsFlags & Flags.STATIC) != 0))
				result.add(new ClassInfo(cls, declaringClass == null ? null : declaringClass.getSimpleName().toString()));
		}
		for (JCTree t : defs) {
			if (t.getTag() != JCTree.Tag.VARDEF)
				continue;
			JCVariableDecl var = (JCVariableDecl) t;
			long varFlags = var.mods.flags;
			if ((varFlags & Flags.PUBLIC) != 0 && (!isStatic || (varFlags & Flags.STATIC) != 0))
				result.add(new FieldInfo(var, declaringClass == null ? null : declaringClass.getSimpleName().toString()));
		}
		for (JCTree t : defs) {
			if (t.getTag() != JCTree.Tag.METHODDEF)
				continue;
			JCMethodDecl mth = (JCMethodDecl) t;
			long mthFlags = mth.mods.flags;
			if ((mthFlags & Flags.PUBLIC) != 0 && (!isStatic || (mthFlags & Flags.STATIC) != 0))
				result.add(new MethodInfo(mth, declaringClass == null ? null : declaringClass.getSimpleName().toString()));
		}
		return true;
	}

	/**
	 * Get local imports ending (after a dot) with name.
	 *
	 * @param name
	 *            name to search for
	 * @param isStatic
	 *            true to get static members only
	 * @return true if a matching import has been found, false otherwise
	 */
	private boolean getLocalImportSgg(JCCompilationUnit tree, String name, boolean isStatic) {
		/* split into the first name and the rest */
		String[] parts = name.split("\\.", 2);
		String partA = parts[0];
		String partB = parts.length < 2 ? null : parts[1];

		for (JCTree t : tree.defs) {
			if (t.getTag() != JCTree.Tag.IMPORT)
				continue;
			JCImport imp = (JCImport) t;
			if (imp.isStatic())
				continue;
			String impName = imp.getQualifiedIdentifier().toString();
			if (impName.endsWith("." + partA)) {
				getFullNameClassSgg(impName + (partB == null ? "" : "." + partB), isStatic);
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the members of the class name declared in a file of the same folder as
	 * the file from where the code completion is fired.
	 *
	 * @param name
	 *            name to search for
	 * @param isStatic
	 *            true to get static members only
	 * @return true if class has been found, false otherwise
	 */
	private boolean getLocalPackageSgg(String name, boolean isStatic) {
		// Only '/' is taken as a separator. Without one, the whole path is used as the folder.
		// Dotted names are not looked up here.
		int index = filePath.lastIndexOf('/');
		if (index == -1)
			index = filePath.length();
		String currentFolder = filePath.substring(0, index);

		if (name.indexOf('.') != -1)
			return false;
		String jpath = currentFolder + "/" + name + ".java";
		File f = new File(jpath);
		if (f.exists() && !f.isDirectory()) {
			Logging.startLoggingSystemOut("language.java.JavaParser", "getLocalPackageSgg");
			Logging.startLoggingSystemErr("language.java.JavaParser", "getLocalPackageSgg");
			JavaCompiler compiler = new JavaCompiler(new Context());
			try {
				JCCompilationUnit treeFile = compiler.parse(jpath);
				for (JCTree t : treeFile.defs) {
					if (t.getTag() != JCTree.Tag.CLASSDEF || !name.equals(((JCClassDecl) t).getSimpleName().toString()))
						continue;
					for (JCTree tt : ((JCClassDecl) t).defs) {
						if (tt.getTag() != JCTree.Tag.CLASSDEF)
							continue;
						JCClassDecl cls = (JCClassDecl) tt;
						long mod = cls.mods.flags;
						if ((mod & Flags.PUBLIC) == 0 || (isStatic && (mod & Flags.STATIC) == 0))
							continue;
						result.add(new ClassInfo(cls, name));
					}
					for (JCTree tt : ((JCClassDecl) t).defs) {
						if (tt.getTag() != JCTree.Tag.VARDEF)
							continue;
						JCVariableDecl var = (JCVariableDecl) tt;
						long mod = var.mods.flags;
						if ((mod & Flags.PUBLIC) == 0 || (isStatic && (mod & Flags.STATIC) == 0))
							continue;
						result.add(new FieldInfo(var, name));
					}
					for (JCTree tt : ((JCClassDecl) t).defs) {
						if (tt.getTag() != JCTree.Tag.METHODDEF)
							continue;
						JCMethodDecl mth = (JCMethodDecl) tt;
						long mod = mth.mods.flags;
						if ((mod & Flags.PUBLIC) == 0 || (isStatic && (mod & Flags.STATIC) == 0))
							continue;
						result.add(new MethodInfo(mth, name));
					}
					Logging.stopLoggingSystemOut();
					Logging.stopLoggingSystemErr();
					return true;
				}
			} catch (RuntimeException e) {
				Logging.logger.throwing("language.java.JavaParser", "getLocalPackageSgg", e);
			}
			Logging.stopLoggingSystemOut();
			Logging.stopLoggingSystemErr();
		}
		return false;
	}

	/**
	 * Get the members of the class name found through a star import.
	 *
	 * @param name
	 *            name to search for
	 * @param isStatic
	 *            true to get static members only
	 * @return true if class has been found, false otherwise
	 */
	private boolean getStarImportSgg(JCCompilationUnit tree, String name, boolean isStatic) {
		if (name.indexOf('.') != -1)
			return false;
		for (JCTree t : tree.defs) {
			if (t.getTag() != JCTree.Tag.IMPORT)
				continue;
			JCImport imp = (JCImport) t;
			String impName = imp.getQualifiedIdentifier().toString();
			if (!impName.endsWith("*"))
				continue;
			// "java.util.*" becomes "java.util." + name, and the first star import that resolves
			// wins.
			if (getFullNameClassSgg(impName.substring(0, impName.length() - 1) + name, isStatic))
				return true;
		}
		return false;
	}

	/**
	 * Search for fully name classes in java.lang.name
	 *
	 * @param name
	 *            name to search for
	 * @param isStatic
	 *            true to get static members only
	 * @return true if class has been found, false otherwise
	 */
	private boolean getJavaLangSgg(String name, boolean isStatic) {
		return getFullNameClassSgg("java.lang." + name, isStatic);
	}

	/**
	 * Get the members of the class with the fully qualified name name, using the
	 * class loader first and then the project sources.
	 *
	 * @param name
	 *            fully qualified name of the class
	 * @param isStatic
	 *            true to get static members only
	 * @return true if class has been found, false otherwise
	 */
	private boolean getFullNameClassSgg(String name, boolean isStatic) {
		try {
			// getClasses, getFields and getMethods return public members, inherited ones included.
			Class<?> c = Class.forName(name);
			Class<?>[] classes = c.getClasses();
			for (Class<?> cls : classes) {
				int mod = cls.getModifiers();
				if (Modifier.isPublic(mod) && (!isStatic || Modifier.isStatic(mod)))
					result.add(new ClassInfo(cls));
			}
			for (Field f : c.getFields()) {
				int mod = f.getModifiers();
				if (Modifier.isPublic(mod) && (!isStatic || Modifier.isStatic(mod)))
					result.add(new FieldInfo(f));
			}
			for (Method m : c.getMethods()) {
				int mod = m.getModifiers();
				if (Modifier.isPublic(mod) && (!isStatic || Modifier.isStatic(mod)))
					result.add(new MethodInfo(m));
			}
			return true;
		} catch (ClassNotFoundException e) {
			Logging.logger.finer("Class not found (CC): " + e.getMessage());
			// The fallback parses the project source. "a.b.C" maps to projectPath + "a/b/C.java",
			// and the top-level class named "C" in it is used.
			String projectPath = ProjectManager.getProjectPathForFile(filePath);
			String className = name.substring(name.lastIndexOf('.') + 1);
			String jpath = projectPath + name.replace('.', '/') + ".java";
			File f = new File(jpath);
			if (f.exists() && !f.isDirectory()) {
				Logging.startLoggingSystemOut("language.java.JavaParser", "getFullNameClassSgg");
				Logging.startLoggingSystemErr("language.java.JavaParser", "getFullNameClassSgg");
				JavaCompiler compiler = new JavaCompiler(new Context());
				try {
					JCCompilationUnit treeFile = compiler.parse(jpath);
					for (JCTree t : treeFile.defs) {
						if (t.getTag() != JCTree.Tag.CLASSDEF || !className.equals(((JCClassDecl) t).getSimpleName().toString()))
							continue;
						for (JCTree tt : ((JCClassDecl) t).defs) {
							if (tt.getTag() != JCTree.Tag.CLASSDEF)
								continue;
							JCClassDecl cls = (JCClassDecl) tt;
							long mod = cls.mods.flags;
							if ((mod & Flags.PUBLIC) == 0 || (isStatic && (mod & Flags.STATIC) == 0))
								continue;
							result.add(new ClassInfo(cls, name));
						}
						for (JCTree tt : ((JCClassDecl) t).defs) {
							if (tt.getTag() != JCTree.Tag.VARDEF)
								continue;
							JCVariableDecl var = (JCVariableDecl) tt;
							long mod = var.mods.flags;
							if ((mod & Flags.PUBLIC) == 0 || (isStatic && (mod & Flags.STATIC) == 0))
								continue;
							result.add(new FieldInfo(var, name));
						}
						for (JCTree tt : ((JCClassDecl) t).defs) {
							if (tt.getTag() != JCTree.Tag.METHODDEF)
								continue;
							JCMethodDecl mth = (JCMethodDecl) tt;
							long mod = mth.mods.flags;
							if ((mod & Flags.PUBLIC) == 0 || (isStatic && (mod & Flags.STATIC) == 0))
								continue;
							result.add(new MethodInfo(mth, name));
						}
						Logging.stopLoggingSystemOut();
						Logging.stopLoggingSystemErr();
						return true;
					}
				} catch (RuntimeException e1) {
					Logging.logger.throwing("language.java.JavaParser", "getFullNameClassSgg", e1);
				}
				Logging.stopLoggingSystemOut();
				Logging.stopLoggingSystemErr();
			}
		}
		return false;
	}

	/**
	 * Get all members from the current class at position pos.
	 *
	 * @param tree
	 *            tree of the document to search in
	 * @param pos
	 *            offset at which to search
	 */
	private void getThisSgg(JCCompilationUnit tree, int pos) {
		// Every member of the innermost enclosing class is listed, whatever its modifiers.
		JCClassDecl c = searchLastClass(tree, pos);
		if (c != null) {
			for (JCTree def : c.defs)
				if (def.getTag() == JCTree.Tag.CLASSDEF)
					result.add(new ClassInfo((JCClassDecl) def, c.getSimpleName().toString()));
			for (JCTree def : c.defs)
				if (def.getTag() == JCTree.Tag.VARDEF)
					result.add(new FieldInfo((JCVariableDecl) def, c.getSimpleName().toString()));
			for (JCTree def : c.defs)
				if (def.getTag() == JCTree.Tag.METHODDEF)
					result.add(new MethodInfo((JCMethodDecl) def, c.getSimpleName().toString()));
		}
	}

	/**
	 * Recursively searches and returns the last ClassDecl if found, otherwise null.
	 *
	 * @param tree
	 *            tree to search in
	 * @param pos
	 *            position of the search
	 * @return the tree class declaration at position pos
	 */
	private JCClassDecl searchLastClass(JCTree tree, int pos) {
		// Nested classes are searched first, so the innermost class containing pos is returned.
		// The result is null when pos lies outside every top-level class.
		JCClassDecl c = null;
		switch (tree.getTag()) {
		case TOPLEVEL:
			for (JCTree def : ((JCCompilationUnit) tree).defs)
				if (def.getTag() == JCTree.Tag.CLASSDEF && checkInside(pos, def))
					c = searchLastClass(def, pos);
			break;
		case CLASSDEF:
			for (JCTree def : ((JCClassDecl) tree).defs)
				if (def.getTag() == JCTree.Tag.CLASSDEF && checkInside(pos, def))
					c = searchLastClass(def, pos);
			if (c == null)
				c = (JCClassDecl) tree;
			break;
		default:
			break;
		}
		return c;
	}
}
