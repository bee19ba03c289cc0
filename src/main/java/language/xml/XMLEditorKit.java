/*
 * Editor kit for text/xml. install records the editor's path, which documents created afterwards
 * receive. XMLContext serves as the view factory.
 */
package language.xml;

import application.EditorPane;

import javax.swing.JEditorPane;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.ViewFactory;

public class XMLEditorKit extends DefaultEditorKit{

	XMLContext preferences = new XMLContext();
	String filePath;
	
	/**
	 * Must run before createDefaultDocument, or the document gets a null path; the editor has to
	 * be an EditorPane.
	 */
	public void install(JEditorPane editor){
		filePath = ((EditorPane)editor).getPath();
	}
	
	public XMLContext getStylePreferences(){
		return preferences;
	}
	
	public Document createDefaultDocument() {
		return new XMLDocument(filePath);
	}
	
	public String getContentType(){
		return "text/xml";
	}
	
	public ViewFactory getViewFactory() {
		return getStylePreferences();
	}
	
	
}
