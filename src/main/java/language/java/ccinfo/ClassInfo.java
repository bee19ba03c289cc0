/*
 * Describes a class as a completion entry, built either by reflection from a loaded Class or from
 * a javac class declaration. The simple name is what gets shown, and the enclosing class name is
 * kept alongside it.
 */
package language.java.ccinfo;

import com.sun.tools.javac.tree.JCTree;

import language.CCInfo;

public class ClassInfo extends CCInfo{

	String declaringClass = null;
	
	public ClassInfo(Class<?> c){
		info = c.getSimpleName();
		// A top-level class has no declaring class, so the field stays null.
		if(c.getDeclaringClass() == null){
			declaringClass = null;
		}else
			declaringClass = c.getDeclaringClass().getName();
	}
	
	public ClassInfo(JCTree.JCClassDecl decl, String name){
		info = decl.getSimpleName().toString();
		declaringClass = name;
	}
	
	public String toString(){
		return info;
	}
	
	public int getType(){
		return CLASS;
	}

}
