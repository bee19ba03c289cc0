/*
 * Editor kit for HTML files: install records the pane's path, each default document is an
 * HTMLDocument carrying it, and views come from one shared HTMLContext.
 */
package language.html;

import application.EditorPane;

import javax.swing.JEditorPane;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.ViewFactory;

/**
 * kit for editing, viewing, formating and parsing html documents.
 * @see {@link HTMLDocument}
 *
 */
public class HTMLEditorKit extends DefaultEditorKit {
	HTMLContext preferences = new HTMLContext();
	String filePath;
	
	public void install(JEditorPane editor) {
		// The pane must be an EditorPane, or the cast fails; documents created before install get
		// a null path.
		filePath = ((EditorPane)editor).getPath();
	}
	
	public HTMLContext getStylePreferences() {
		return preferences;
	}
	
	public Document createDefaultDocument() {
		return new HTMLDocument(filePath);
	}

	public String getContentType() {
		return "text/html";
	}

	public ViewFactory getViewFactory() {
		return getStylePreferences();
	}
}
