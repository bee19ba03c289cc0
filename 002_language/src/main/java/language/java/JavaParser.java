package language.java;

import application.CCPopup;

import com.sun.tools.javac.code.Flags;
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
 * Background thread that parses the document text and fills the completion popup with suggestions
 * for the name just before the caret.
 */
public class JavaParser extends Thread {

	String filePath;
	int offset;
	
	String data = null;
	boolean localOnly;
	JCTree.JCCompilationUnit tree = null;
	List<JCTree.JCVariableDecl> visibleDecl = null;
	LinkedList<CCInfo> result = null;

	public JavaParser(String filePath, int offset, String data, boolean localOnly) {
		this.filePath=filePath;
		this.data=data;
		this.offset=offset;
		this.localOnly=localOnly;
	}
	
	/**
	 * Returns without calling CCPopup.setList when the caret is in a comment, the text fails to
	 * parse, or no name precedes the caret.
	 */
	public void run() {
		int index = 0;
		// A caret inside a // comment gets no suggestions. A "//" with no line break after it
		// covers the rest of the text. A caret exactly at the line break counts as outside.
		while ((index = data.indexOf("//", index)) != -1) {
			if (index < offset) {
				index = data.indexOf('\n', index);
				if (index == -1) return;
				if (offset < index) return;;
			} else break;
		}	
		index = 0;
		while ((index = data.indexOf("/*", index)) != -1) {
			if (index < offset) {
				index = data.indexOf("*/", index+2);
				if (index == -1) return;
				if (offset < index) return;;
			} else break;
		}		
		
		compileCurrentDocument();
		if (tree == null) return;
		
		result = new LinkedList<CCInfo>();
		
		// Every visible variable is offered. addFirst reverses the collection order, so
		// inner-scope declarations come first.
		if (localOnly) {
			visibleDecl = new LinkedList<JCTree.JCVariableDecl>();
			listVisibleDecl(tree);
			for (JCTree.JCVariableDecl decl : visibleDecl) {
				result.addFirst(new FieldInfo(decl, null));
			}
			CCPopup.setList(result);
			return;
		}

		String name = getDotSeparatedName(offset);
		int pos = getDotSeparatedStartPos(offset);
		if (name == null || name.equals("")) {
			return;
		}
		
		// After "import" packages and classes are listed. After "import static" the named class's
		// static members are listed too. Anything else is resolved as a name in scope.
		int ppos = pos-1;		
		ppos = readBackward("import", ppos);
		if (ppos != -1) {
			getImportSgg(name);
		}
		else {
			ppos = readBackward("static", pos-1);
			if (ppos != -1) {
				// With "static" at index 0 nothing precedes it. Reading from 0 then fails the
				// length check and yields -1.
				ppos = readBackward("import", ppos>0 ? ppos-1 : 0);		
			}		
			if (ppos != -1) {
				getStaticMembersSgg(name);
				getImportSgg(name);
			}
			else {				
				visibleDecl = new LinkedList<JCTree.JCVariableDecl>();
				listVisibleDecl(tree);
				getNameSgg(getDotSeparatedName(offset), offset);
			}
		}

		CCPopup.setList(result);
	}
	
	/**
	 * Tree positions are used as offsets into data, so the temporary file must decode back to the
	 * same characters. On IOException, tree stays null and run stops.
	 */
	private void compileCurrentDocument() {
		try {
			File tmp = File.createTempFile("java-parser-"+System.currentTimeMillis(), ".java");
			FileOutputStream out = new FileOutputStream(tmp);
			out.write(data.getBytes());
			out.close();

			// compiling...
			Logging.startLoggingSystemOut("language.java.JavaParser", "run");
			Logging.startLoggingSystemErr("language.java.JavaParser", "run");
			Context context = new Context();
			Options options = Options.instance(context);
			// -Xjcov makes the parser record end positions in tree.endPositions, which checkInside
			// and checkAfter depend on.
			options.put("-Xjcov", "");
			com.sun.tools.javac.main.JavaCompiler compiler = new com.sun.tools.javac.main.JavaCompiler(context);
			tree = (JCCompilationUnit) compiler.parse(tmp.getAbsolutePath());

			Logging.stopLoggingSystemOut();
			Logging.stopLoggingSystemErr();
			tmp.delete();
		}
		catch (IOException e) {
			Logging.logger.throwing("language.java.JavaParser", "run", e);
			return;
		}
	}

	/**
	 * Half-open range: a node spanning 10 to 15 contains offsets 10 to 14. At 15 the caret counts
	 * as after it. A null node, such as an absent else or finally, is never inside.
	 */
	private boolean checkInside(int offset, JCTree t) {
		if (t == null) return false;		
		if (t.getStartPosition() <= offset &&
				offset < t.getEndPosition(tree.endPositions)) return true;
		else return false;
	}

	private boolean checkAfter(int offset, JCTree t) {
		if (t == null) return false;		
		if (offset >= t.getEndPosition(tree.endPositions)) return true;		
		else return false;
	}

	@SuppressWarnings("unchecked")
	private void listVisibleDecl(JCTree t) {
		if (t == null) return;		
		switch (t.tag) {
		case JCTree.TOPLEVEL:
			for (JCTree def : ((JCCompilationUnit)t).defs) {
				if (def.tag == JCTree.CLASSDEF && checkInside(offset, def)) listVisibleDecl(def);
			}
			break;

		case JCTree.CLASSDEF:
			for (JCTree def : ((JCClassDecl)t).defs) {
				// Fields are collected before the method or nested class holding the caret, so
				// they precede its locals in visibleDecl.
				if (def.tag == JCTree.VARDEF) listVisibleDecl(def);
			}
			for (JCTree def : ((JCClassDecl)t).defs) {
				if ((def.tag == JCTree.METHODDEF || def.tag == JCTree.CLASSDEF) && checkInside(offset, def)) listVisibleDecl(def);
			}
			break;

		case JCTree.METHODDEF:
			for (JCVariableDecl def : ((JCMethodDecl)t).params) {
				listVisibleDecl(def);
			}
			if (checkInside(offset, ((JCMethodDecl)t).body)) listVisibleDecl(((JCMethodDecl)t).body);
			break;

		case JCTree.VARDEF:
			// A declaration containing the caret is left out, so a variable is not offered inside
			// its own initializer.
			if (!checkInside(offset, t)) visibleDecl.add((JCVariableDecl)t);
			break;

		case JCTree.BLOCK:
			// Only declarations ending at or before the caret are taken. The statement holding the
			// caret is descended into, and later statements are ignored.
			for (JCStatement st : ((JCBlock)t).stats) {
				if (checkInside(offset, st)) {
					listVisibleDecl(st);
					break;
				}
				if (checkAfter(offset, st) && st instanceof JCVariableDecl) {
					listVisibleDecl(st);					
				}
			}
			break;

		case JCTree.DOLOOP:
			JCStatement body = ((JCDoWhileLoop)t).body;
			if (checkInside(offset, body)) listVisibleDecl(body);
			break;

		case JCTree.WHILELOOP:
			body = ((JCWhileLoop)t).body;
			if (checkInside(offset, body)) listVisibleDecl(body);
			break;

		case JCTree.FORLOOP:
			boolean ok = true;
			// Init declarations before the one holding the caret are kept. If the caret is in the
			// init part, the body is not visited.
			for (JCStatement st : ((JCForLoop)t).init) {
				if (checkInside(offset, st)) {
					ok = false;
					break; 
				}
				if (st instanceof JCVariableDecl) {
					listVisibleDecl(st);
				}
			} if (!ok) break;
			body = ((JCForLoop)t).body;
			if (checkInside(offset, body)) listVisibleDecl(body);
			break;

		case JCTree.FOREACHLOOP:
			// The loop variable is collected whenever this loop is reached, even with the caret in
			// the iterated expression.
			listVisibleDecl(((JCEnhancedForLoop)t).var);
			body = ((JCEnhancedForLoop)t).body;
			if (checkInside(offset, body)) listVisibleDecl(body);
			break;

		case JCTree.LABELLED:
			body = ((JCLabeledStatement)t).body;
			if (checkInside(offset, body)) listVisibleDecl(body);
			break;

		case JCTree.SWITCH:
			// Nothing is collected unless the caret is inside some case, so a caret in the
			// selector expression gets no declarations from this switch.
			ok = false;
			for (JCCase c : ((JCSwitch)t).cases) {
				if (checkInside(offset, c)) {
					ok = true;					
					break;
				}
			} if (!ok) break;
			// Cases are visited in order up to and including the one holding the caret, because a
			// declaration in an earlier case stays in scope for the rest of the switch block.
			for (JCCase c : ((JCSwitch)t).cases) {
				listVisibleDecl(c);
				if (checkInside(offset, c)) break;
			} break;

		case JCTree.CASE:
			// There is no end-position check here. In earlier cases every statement precedes the
			// caret, and in the caret's case the loop stops at the statement holding it. If the
			// caret lies between statements, every declaration of that case is added.
			for (JCStatement st : ((JCCase)t).stats) {
				if (checkInside(offset, st)) {
					listVisibleDecl(st);
					break;
				}
				if (st instanceof JCVariableDecl) {
					listVisibleDecl(st);
				}
			} break;

		case JCTree.SYNCHRONIZED:
			JCBlock body_ = ((JCSynchronized)t).body;
			if (checkInside(offset, body_)) listVisibleDecl(body_);
			break;

		case JCTree.TRY:
			if (checkInside(offset, ((JCTry)t).body)) listVisibleDecl(((JCTry)t).body);
			for (JCCatch c : ((JCTry)t).catchers) {
				if (checkInside(offset, c)) listVisibleDecl(c);
			}
			if (checkInside(offset, ((JCTry)t).finalizer)) listVisibleDecl(((JCTry)t).finalizer);
			break;

		case JCTree.CATCH:
			listVisibleDecl(((JCCatch)t).param);
			if (checkInside(offset, ((JCCatch)t).body)) listVisibleDecl(((JCCatch)t).body);
			break;

		case JCTree.IF:
			if (checkInside(offset, ((JCIf)t).thenpart)) listVisibleDecl(((JCIf)t).thenpart);
			if (checkInside(offset, ((JCIf)t).elsepart)) listVisibleDecl(((JCIf)t).elsepart);
			break;
		}
	}

	/**
	 * Example: for data "x = foo.bar.ba" with offset at its end, this returns "foo.bar.ba". Only
	 * Character.isSpaceChar characters are skipped around dots, so tabs and line breaks end the
	 * name. Returns null if the caret directly follows a dot or no identifier precedes it.
	 */
	private String getDotSeparatedName(int pos) {
		StringBuffer out = new StringBuffer();
		pos -= 1;
		while (true) {
			{
				char _ch;
				while (pos >= 0 && Character.isSpaceChar(_ch = data.charAt(pos))) pos -= 1;
			}
			boolean found=false;
			for (; pos >= 0; pos -= 1) {
				char ch = data.charAt(pos);
				if (Character.isJavaIdentifierPart(ch)) {
					found = true;
					out.append(ch);
				}
				else break;
			}
			if (!found) return null;	
			{
				char _ch;
				while (pos >= 0 && Character.isSpaceChar(_ch = data.charAt(pos))) pos -= 1;
			}
			if (pos < 0 || data.charAt(pos) != '.') break;
			out.append('.');
			pos -= 1;
		}	
		String result = out.reverse().toString();
		if (result.charAt(0) == '.') return null;
		return result;
	}

	/**
	 * Same walk as getDotSeparatedName and must stay in step with it. Returns the index of the
	 * leftmost segment's first character, 4 in the example above, or -1.
	 */
	private int getDotSeparatedStartPos(int pos) {
		int firstPos = -1;
		pos -= 1;
		while (true) {
			{
				char _ch;
				while (pos >= 0 && Character.isSpaceChar(_ch = data.charAt(pos))) pos -= 1;
			}
			boolean found=false;
			for (; pos >= 0; pos -= 1) {
				char ch = data.charAt(pos);
				if (Character.isJavaIdentifierPart(ch)) {
					firstPos = pos;
					found = true;
				}
				else break;
			}
			if (!found) return -1;
			{
				char _ch;
				while (pos >= 0 && Character.isSpaceChar(_ch = data.charAt(pos))) pos -= 1;
			}
			if (pos < 0 || data.charAt(pos) != '.') break;
			pos -= 1;
		}	
		return firstPos;
	}

	/**
	 * Skips spaces backwards from pos and returns where str starts if it ends there, else -1.
	 * Example: "import java.u" with pos 6 returns 0.
	 */
	private int readBackward(String str, int pos) {
		{
			char _ch;
			while (pos>= 0 && Character.isSpaceChar(_ch = data.charAt(pos))) pos -= 1;
		}
		if (pos-str.length()+1 < 0) return -1;
		if (data.substring(pos-str.length()+1, pos+1).equals(str))
			return pos-str.length()+1;
		else return -1;
	}

	/**
	 * Project subdirectories become package names and .java files class names. Jar results follow,
	 * sorted and deduplicated by the TreeSet, but not against the project entries.
	 */
	private void getImportSgg(String name) {
		// The project path is joined to the name with no separator added.
		String dir = ProjectManager.getProjectPathForFile(filePath)+name.replace('.', '/');
		File f = new File(dir);
		if (f.exists() && f.isDirectory()) {
			for (String str : f.list()) {
				File ff = new File(dir+"/"+str);
				if (ff.isDirectory()) {
					result.add(new ImportInfo(str));
				}
				else if (str.endsWith(".java")) {
					result.add(new ImportInfo(str.substring(0, str.length()-5)));
				}
			}
		}

		Set<String> set = new TreeSet<>();
		dir = System.getProperty("java.home")+"/lib";
		f = new File(dir);
		for (String str : f.list()) {
			if (str.endsWith(".jar"))
				searchInJar(name, dir+"/"+str, set);
		}
		
		final String[] extDirs = System.getProperty("java.ext.dirs").split(System.getProperty("path.separator"));
		for (String extDir : extDirs) {
			f = new File(extDir);
			if (!f.exists() || !f.isDirectory()) continue;
			for (String str : f.list()) {
				if (str.endsWith(".jar"))
					searchInJar(name, extDir+"/"+str, set);
			}
		}

		// Only class-path entries that are directories are used, and only for jars directly inside
		// them.
		final String[] classPath = System.getProperty("java.class.path").split(System.getProperty("path.separator"));
		for (String classPathI : classPath) {
			f = new File(classPathI);
			if (!f.exists() || !f.isDirectory()) continue;
			for (String str : f.list()) {
				if (str.endsWith(".jar"))
					searchInJar(name, classPathI+"/"+str, set);
			}
		}
		
		for (String test : set) {
			result.add(new ImportInfo(test));
		}
	}

	/**
	 * Class.forName loads and initializes the class. Only public static nested classes and fields
	 * are listed, then again from the project source of the same path.
	 */
	private void getStaticMembersSgg(String name) {
		try {
			Class<?> c = Class.forName(name);

			for (Class<?> cls : c.getClasses()) {
				int mod = cls.getModifiers();
				if (Modifier.isStatic(mod) && Modifier.isPublic(mod))
					result.add(new ClassInfo(cls));
			}

			for (Field field : c.getFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) && Modifier.isPublic(mod))
					result.add(new FieldInfo(field));
			}
		}
		catch (ClassNotFoundException e) {
			Logging.logger.finer("Class not found (CC): "+e.getMessage());
		}
		
		// Search among current project

		String projectPath = ProjectManager.getProjectPathForFile(filePath);
		String className = name.substring(name.lastIndexOf('.')+1);
		String jpath = projectPath+name.replace('.', '/')+".java";
		File f = new File(jpath);
		if (f.exists() && !f.isDirectory()) {
			Logging.startLoggingSystemOut("language.java.JavaParser", "getStaticMembersSgg");
			Logging.startLoggingSystemErr("language.java.JavaParser", "getStaticMembersSgg");
			Context context = new Context();
			com.sun.tools.javac.main.JavaCompiler compiler = new com.sun.tools.javac.main.JavaCompiler(context);
			try {
				JCCompilationUnit treeFile = (JCCompilationUnit) compiler.parse(jpath);
				for (JCTree t : treeFile.defs) {
					if (t.tag == JCTree.CLASSDEF && className.equals(((JCClassDecl)t).getSimpleName().toString())) {
						for (JCTree tt : ((JCClassDecl)t).defs) {
							if (tt.tag == JCTree.CLASSDEF) {
								JCClassDecl cls = (JCClassDecl)tt;
								long mod = cls.mods.flags;
								if ((mod & Flags.STATIC)!=0 && (mod & Flags.PUBLIC)!=0)
									result.add(new ClassInfo(cls, name));
							}
						}
						for (JCTree tt : ((JCClassDecl)t).defs) {
							if (tt.tag == JCTree.VARDEF) {
								JCVariableDecl var = (JCVariableDecl)tt;
								long mod = var.mods.flags;
								if ((mod & Flags.STATIC)!=0 && (mod & Flags.PUBLIC)!=0)
									result.add(new FieldInfo(var, name));
							}
						}
						break;
					}
				}
			}
			catch (IOException e) {
				Logging.logger.throwing("language.java.JavaParser", "getStaticMembersSgg", e);
			}
			Logging.stopLoggingSystemOut();
			Logging.stopLoggingSystemErr();			
		}
	}

	private void searchInJar(String name, String jar, Set<String> set) {		
		try {
			JarFile file = new JarFile(jar);
			Enumeration<JarEntry> entries = file.entries();
			// Example: "java.util" gives cnt 2 and prefix "java/util/". "java/util/List.class"
			// yields "List", and "java/util/concurrent/Future.class" yields "concurrent". Entries
			// containing '$' are skipped, as are non-class names with a dot.
			int cnt = name.split("\\.").length;
			name = name.replace('.', '/')+"/";
			while (entries.hasMoreElements()) {
				String str = entries.nextElement().getName();
				if (str.startsWith(name) && str.indexOf('$')==-1) {
					String [] parts = str.split("/");
					// The directory entry "java/util/" itself splits into two parts and is skipped
					// here.
					if (parts.length < cnt+1) continue;
					if (parts[cnt].indexOf('.') == -1)
						set.add(parts[cnt]);
					else if (parts[cnt].endsWith(".class"))
						set.add(parts[cnt].substring(0, parts[cnt].length()-6));
				}
			}
		}
		catch (IOException e) {
			Logging.logger.throwing("language.java.JavaParser", "searchInJar", e);
			return;
		}
	}

	/**
	 * Without a matching variable the name is a type and only static members are offered. With
	 * one, its declared type's instance and static members are. The lookups run from innermost
	 * scope to fully qualified name, and the first hit stops the search.
	 */
	private void getNameSgg(String name, int pos) {
		if (name.equals("this")) {
			getThisSgg(tree, pos);
			return;
		}			
		
		JCVariableDecl declaration = null;
		// The last match wins. visibleDecl runs from outer scopes to inner ones, so a local hides
		// a field of the same name. A dotted name never equals a simple variable name, so it
		// always takes the type path.
		for (JCVariableDecl var : visibleDecl) {			
			if (var.getName().toString().equals(name)) declaration = var; 
		}
		if (declaration == null) {						
			if (getInnerClassSgg(tree, pos, name, true)) return;
			if (getClassSgg(tree, name, true)) return;
			if (getLocalImportSgg(tree, name, true)) return;
			if (getLocalPackageSgg(name, true)) return;			
			if (getStarImportSgg(tree, name, true)) return;
			if (getJavaLangSgg(name, true)) return;
			getStaticMembersSgg(name);
			getImportSgg(name);
		}
		else {
			name = declaration.getType().toString();
			if (getInnerClassSgg(tree, pos, name, false)) return;
			if (getClassSgg(tree, name, false)) return;
			if (getLocalImportSgg(tree, name, false)) return;
			if (getLocalPackageSgg(name, false)) return;
			if (getStarImportSgg(tree, name, false)) return;
			if (getJavaLangSgg(name, false)) return;
			getFullNameClassSgg(name, false);
		}
	}

	/**
	 * Example: with the caret in Outer.Inner, name "Node" tries "Outer.Node", then
	 * "Outer.Inner.Node".
	 */
	private boolean getInnerClassSgg(JCCompilationUnit tree, int pos, String name, boolean isStatic) {
		List<String> classes = new LinkedList<String>();
		List<JCTree> defs = tree.defs;
		while (true) {
			boolean found = false;
			for (JCTree t : defs) {
				if (t.tag == JCTree.CLASSDEF && checkInside(pos, t)) {
					found = true;
					classes.add(((JCClassDecl)t).getSimpleName().toString());
					defs = ((JCClassDecl)t).defs;
					break;
				}
			} if (!found) break;
		}
		String prefix="";
		for (String str : classes) {
			prefix = prefix+str+".";
			if (getClassSgg(tree, prefix+name, isStatic)) return true;
		}
		return false;
	}

	/**
	 * Resolves a dotted name through classes declared in this file. Returns false if a segment is
	 * missing, otherwise true even when no public member passes the filter.
	 */
	private boolean getClassSgg(JCCompilationUnit tree, String name, boolean isStatic) {
		List<JCTree> defs = tree.defs;
		JCClassDecl declaringClass = null;
		String [] parts = name.split("\\.");
		for (int i=0; i<parts.length; i++) {
			boolean found = false;
			for (JCTree t : defs) {
				if (t.tag == JCTree.CLASSDEF && parts[i].equals(((JCClassDecl)t).getSimpleName().toString())) {
					found = true;
					declaringClass = (JCClassDecl)t;
					defs = declaringClass.defs;
					break;
				}				
			}
			if (!found) return false;
		}
		
		// defs now holds the members of the named class
		for (JCTree t : defs) {
			if (t.tag == JCTree.CLASSDEF) {
				JCClassDecl cls = (JCClassDecl)t;
				long clsFlags = cls.mods.flags;
				if ((clsFlags & Flags.PUBLIC)!=0 &&
						(!isStatic || (clsFlags & Flags.STATIC)!=0))
					result.add(new ClassInfo(cls, declaringClass == null ? null : declaringClass.getSimpleName().toString()));
			}				
		}
		
		for (JCTree t : defs) {
			if (t.tag == JCTree.VARDEF) {
				JCVariableDecl var = (JCVariableDecl)t;
				long varFlags = var.mods.flags;
				if ((varFlags & Flags.PUBLIC)!=0 &&
						(!isStatic || (varFlags & Flags.STATIC)!=0)) {
					result.add(new FieldInfo(var, declaringClass == null ? null : declaringClass.getSimpleName().toString()));
				}
			}				
		}

		for (JCTree t : defs) {
			if (t.tag == JCTree.METHODDEF) {
				JCMethodDecl mth = (JCMethodDecl)t;
				long mthFlags = mth.mods.flags;
				if ((mthFlags & Flags.PUBLIC)!=0 &&
						(!isStatic || (mthFlags & Flags.STATIC)!=0)) {
					result.add(new MethodInfo(mth, declaringClass == null ? null : declaringClass.getSimpleName().toString()));
				}
			}				
		}

		return true;		
	}

	/**
	 * Example: with "import java.util.Map;", name "Map.Entry" becomes "java.util.Map.Entry". A
	 * match returns true whatever is found, so later lookups are skipped.
	 */
	private boolean getLocalImportSgg(JCCompilationUnit tree, String name, boolean isStatic) {
		String [] tmp = name.split("\\.", 2);
		String partA = tmp[0];
		String partB = tmp.length < 2 ? null : tmp[1];
		for (JCTree t : tree.defs) {
			if (t.tag == JCTree.IMPORT) {
				JCImport imp = (JCImport)t;
				if (imp.isStatic()) continue;
				String impName = imp.getQualifiedIdentifier().toString();
				if (impName.endsWith("."+partA)) {					
					getFullNameClassSgg(impName+(partB == null ? "" : "."+partB), isStatic);
					return true;
				}
			}
		}
		return false;		
	}

	/**
	 * True only if name + ".java" beside the current file declares a top-level class of that name.
	 */
	private boolean getLocalPackageSgg(String name, boolean isStatic) {
		int index = filePath.lastIndexOf('/');
		// Without a '/', the whole filePath is taken as the folder.
		if (index == -1) index = filePath.length();
		String currentFolder = filePath.substring(0, index);
		if (name.indexOf('.') != -1) return false;
		String jpath = currentFolder+"/"+name+".java";
		File f = new File(jpath);
		if (f.exists() && !f.isDirectory()) {
			Logging.startLoggingSystemOut("language.java.JavaParser", "getLocalPackageSgg");
			Logging.startLoggingSystemErr("language.java.JavaParser", "getLocalPackageSgg");
			Context context = new Context();
			com.sun.tools.javac.main.JavaCompiler compiler = new com.sun.tools.javac.main.JavaCompiler(context);
			try {
				JCCompilationUnit treeFile = (JCCompilationUnit) compiler.parse(jpath);
				for (JCTree t : treeFile.defs) {
					if (t.tag == JCTree.CLASSDEF && name.equals(((JCClassDecl)t).getSimpleName().toString())) {
						for (JCTree tt : ((JCClassDecl)t).defs) {
							if (tt.tag == JCTree.CLASSDEF) {
								JCClassDecl cls = (JCClassDecl)tt;
								long mod = cls.mods.flags;
								if ((mod & Flags.PUBLIC)!=0 &&
										(!isStatic || (mod & Flags.STATIC)!=0))
								result.add(new ClassInfo(cls, name));
							}
						}
						for (JCTree tt : ((JCClassDecl)t).defs) {
							if (tt.tag == JCTree.VARDEF) {
								JCVariableDecl var = (JCVariableDecl)tt;
								long mod = var.mods.flags;
								if ((mod & Flags.PUBLIC)!=0 &&
										(!isStatic || (mod & Flags.STATIC)!=0))
								result.add(new FieldInfo(var, name));
							}
						}
						for (JCTree tt : ((JCClassDecl)t).defs) {
							if (tt.tag == JCTree.METHODDEF) {
								JCMethodDecl mth = (JCMethodDecl)tt;
								long mod = mth.mods.flags;
								if ((mod & Flags.PUBLIC)!=0 &&
										(!isStatic || (mod & Flags.STATIC)!=0))
								result.add(new MethodInfo(mth, name));
							}
						}
						Logging.stopLoggingSystemOut();
						Logging.stopLoggingSystemErr();
						return true;
					}
				}
			}
			catch (IOException e) {
				Logging.logger.throwing("language.java.JavaParser", "getLocalPackageSgg", e);
			}
			Logging.stopLoggingSystemOut();
			Logging.stopLoggingSystemErr();
			return false;
		}
		return false;
	}

	/**
	 * Example: "java.util.*" with "List" tries "java.util.List", keeping the dot before the star.
	 * Static star imports are tried too.
	 */
	private boolean getStarImportSgg(JCCompilationUnit tree, String name, boolean isStatic) {
		if (name.indexOf('.') != -1) return false;
		for (JCTree t : tree.defs) {
			if (t.tag == JCTree.IMPORT) {
				JCImport imp = (JCImport)t;				
				String impName = imp.getQualifiedIdentifier().toString();
				if (impName.endsWith("*")) {
					if (getFullNameClassSgg(impName.substring(0, impName.length()-1)+name, isStatic)) return true;
				}
			}
		}
		return false;
	}

	private boolean getJavaLangSgg(String name, boolean isStatic) {
		return getFullNameClassSgg("java.lang."+name, isStatic);
	}	

	/**
	 * getClasses, getFields and getMethods return public members, inherited ones included. Returns
	 * true whenever the class loads, and the project source is read only when loading fails.
	 */
	private boolean getFullNameClassSgg(String name, boolean isStatic) {
		try {
			Class<?> c = Class.forName(name);

			for (Class<?> cls : c.getClasses()) {
				int mod = cls.getModifiers();
				if (Modifier.isPublic(mod) && (!isStatic || Modifier.isStatic(mod)))
					result.add(new ClassInfo(cls));
			}

			for (Field field : c.getFields()) {
				int mod = field.getModifiers();
				if (Modifier.isPublic(mod) && (!isStatic || Modifier.isStatic(mod)))
					result.add(new FieldInfo(field));
			}

			for (Method m : c.getMethods()) {
				int mod = m.getModifiers();
				if (Modifier.isPublic(mod) && (!isStatic || Modifier.isStatic(mod)))
					result.add(new MethodInfo(m));
			}
		}
		catch (ClassNotFoundException e) {
			Logging.logger.finer("Class not found (CC): "+e.getMessage());
			
			// Search among current project

			String projectPath = ProjectManager.getProjectPathForFile(filePath);
			String className = name.substring(name.lastIndexOf('.')+1);
			String jpath = projectPath+name.replace('.', '/')+".java";
			File f = new File(jpath);
			if (f.exists() && !f.isDirectory()) {
				Logging.startLoggingSystemOut("language.java.JavaParser", "getFullNameClassSgg");
				Logging.startLoggingSystemErr("language.java.JavaParser", "getFullNameClassSgg");
				Context context = new Context();
				com.sun.tools.javac.main.JavaCompiler compiler = new com.sun.tools.javac.main.JavaCompiler(context);
				try {
					JCCompilationUnit treeFile = (JCCompilationUnit) compiler.parse(jpath);
					for (JCTree t : treeFile.defs) {
						if (t.tag == JCTree.CLASSDEF && className.equals(((JCClassDecl)t).getSimpleName().toString())) {
							for (JCTree tt : ((JCClassDecl)t).defs) {
								if (tt.tag == JCTree.CLASSDEF) {
									JCClassDecl cls = (JCClassDecl)tt;
									long mod = cls.mods.flags;
									if ((mod & Flags.PUBLIC)!=0 &&
											(!isStatic || (mod & Flags.STATIC)!=0))
									result.add(new ClassInfo(cls, name));
								}
							}
							for (JCTree tt : ((JCClassDecl)t).defs) {
								if (tt.tag == JCTree.VARDEF) {
									JCVariableDecl var = (JCVariableDecl)tt;
									long mod = var.mods.flags;
									if ((mod & Flags.PUBLIC)!=0 &&
											(!isStatic || (mod & Flags.STATIC)!=0))
									result.add(new FieldInfo(var, name));
								}
							}
							for (JCTree tt : ((JCClassDecl)t).defs) {
								if (tt.tag == JCTree.METHODDEF) {
									JCMethodDecl mth = (JCMethodDecl)tt;
									long mod = mth.mods.flags;
									if ((mod & Flags.PUBLIC)!=0 &&
											(!isStatic || (mod & Flags.STATIC)!=0))
									result.add(new MethodInfo(mth, name));
								}
							}
							Logging.stopLoggingSystemOut();
							Logging.stopLoggingSystemErr();
							return true;
						}
					}
				}
				catch (IOException ex) {
					Logging.logger.throwing("language.java.JavaParser", "getFullNameClassSgg", ex);
				}
				Logging.stopLoggingSystemOut();
				Logging.stopLoggingSystemErr();
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * Unlike the other lookups, members are listed without any modifier filter.
	 */
	private void getThisSgg(JCCompilationUnit tree, int pos) {
		JCClassDecl c = searchLastClass(tree, pos);
		if (c != null) {
			for (JCTree def : c.defs) {
				if (def.tag == JCTree.CLASSDEF)
					result.add(new ClassInfo((JCClassDecl)def, c.getSimpleName().toString()));
			}
			for (JCTree def : c.defs) {
				if (def.tag == JCTree.VARDEF)
					result.add(new FieldInfo((JCVariableDecl)def, c.getSimpleName().toString()));
			}
			for (JCTree def : c.defs) {
				if (def.tag == JCTree.METHODDEF)
					result.add(new MethodInfo((JCMethodDecl)def, c.getSimpleName().toString()));
			}
		}
	}

	/**
	 * Returns the innermost class containing pos, or null if pos is outside every top-level class.
	 * Only classes that are direct members of a class are followed.
	 */
	private JCClassDecl searchLastClass(JCTree tree, int pos) {
		JCClassDecl c = null;
		switch (tree.tag) {
		case JCTree.TOPLEVEL:
			for (JCTree def : ((JCCompilationUnit)tree).defs) {
				if (def.tag == JCTree.CLASSDEF && checkInside(pos, def))
					c = searchLastClass(def, pos);
			}
			break;
		case JCTree.CLASSDEF:
			for (JCTree def : ((JCClassDecl)tree).defs) {
				if (def.tag == JCTree.CLASSDEF && checkInside(pos, def))
					c = searchLastClass(def, pos);
			}
			if (c == null) c = (JCClassDecl)tree;
			break;
		}
		return c;
	}	
}
