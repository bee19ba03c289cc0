package language.java;

import application.EditorPane;

import javax.swing.JEditorPane;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.ViewFactory;

/**
 * Kit for Java files: a JavaDocument for the text, coloured by the kit's JavaContext.
 */
public class JavaEditorKit extends DefaultEditorKit {
	JavaContext preferences = new JavaContext();
	String filePath;

	/**
	 * Keeps the editor's path for the documents created afterwards; the editor must be an
	 * EditorPane.
	 */
	public void install(JEditorPane editor) {
		filePath = ((EditorPane)editor).getPath();
	}

	public JavaContext getStylePreferences() {
		return preferences;
	}

	/**
	 * JEditorPane gives each editor a clone of one registered kit; every clone gets its own
	 * JavaContext, with the colour scheme configured now.
	 */
	public Object clone() {
		JavaEditorKit kit = (JavaEditorKit)super.clone();
		kit.preferences = new JavaContext();
		return kit;
	}

	public Document createDefaultDocument() {
		return new JavaDocument(filePath);
	}

	public String getContentType() {
		return "text/java";
	}

	public ViewFactory getViewFactory() {
		return getStylePreferences();
	}
}
