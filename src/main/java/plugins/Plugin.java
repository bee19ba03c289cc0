package plugins;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;

import language.XDocument;

/**
 * A plugin, found by PluginManager through java.util.ServiceLoader. While it is active it receives
 * the changes of every editor's document.
 */
public interface Plugin {
	/** The name shown in the Plugins menu and kept in config.ini. */
	public String getName();

	public void insertUpdate(XDocument doc, AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr);

	public void removeUpdate(XDocument doc, AbstractDocument.DefaultDocumentEvent chng);
}
