/*
 * Builds a completion entry for a field, from either a reflected Field or a parsed variable
 * declaration, keeping its name, type text and declaring class.
 */
package language.java.ccinfo;

import com.sun.tools.javac.tree.JCTree;

import java.lang.reflect.Field;

import language.CCInfo;

public class FieldInfo extends CCInfo{


	String type;
	String declaringClass;
	
	public FieldInfo(Field f){
		info = f.getName();
		// Class.toString prefixes reference types, e.g. "class java.lang.String", while primitives
		// show bare, e.g. "int".
		type = f.getType().toString();
		declaringClass = f.getDeclaringClass().getName();
	}
	
	public FieldInfo(JCTree.JCVariableDecl decl, String clazz){
		info = decl.getName().toString();
		type = decl.getType().toString();
		declaringClass = clazz;
	}
	
	public String toString(){
		// Example: a reflected String field named s shows as "s - class java.lang.String".
		return info+" - "+type;
	}
	
	public int getType(){
		return FIELD;
	}

}
