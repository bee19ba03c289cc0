/*
 * Describes a method as a completion entry, built either by reflection or from a javac
 * declaration, with the same fields filled either way.
 */
package language.java.ccinfo;

import com.sun.tools.javac.tree.JCTree;

import java.lang.reflect.Method;

import language.CCInfo;

public class MethodInfo extends CCInfo {

	String returnType;
	String parameters;
	String declaringClass;
	
	public MethodInfo(Method m){
		info = m.getName()+"(";
		// info gets one comma per gap between parameters. For example, three parameters give
		// foo(,,), while zero or one give foo().
		for(int i = 0; i < m.getParameterTypes().length-1; i++){
			info += ",";
		}
		info += ")";
		returnType = m.getReturnType().getSimpleName();
		
		parameters = "";
		for(Class<?> c : m.getParameterTypes()){
			if(!parameters.equals("")){
				parameters += ", ";
			}
			parameters += c.getSimpleName(); 
		}
		declaringClass = m.getDeclaringClass().getName();
	}
	
	public MethodInfo(JCTree.JCMethodDecl decl, String clazz){
		info = decl.getName().toString()+"(";
		for(int i = 0; i < decl.getParameters().size()-1; i++){
			info += ",";
		}
		info += ")";
		// A declaration that has no return-type tree is shown as returning void.
		returnType = (decl.getReturnType() == null) ?
				"void" :
				decl.getReturnType().toString();
		
		parameters = "";
		for(JCTree.JCVariableDecl v : decl.getParameters()){
			if(!parameters.equals("")){
				parameters += ", ";
			}
			parameters += v.getType().toString(); 
		}
		declaringClass = clazz;
	}
	
	public String toString(){
		// Keeps only the name from info and appends the parameter type names, for example
		// put(String, int) - void.
		return info.substring(0, info.indexOf('('))+"("+
				parameters+")" + " - " + returnType; 
	}
	
	public int getType(){
		return METHOD;
	}
	
}
