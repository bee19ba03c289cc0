package application;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;

import language.XDocument;
import plugins.Plugin;

/** A plugin registered for ServiceLoader among the test sources; it counts the changes it receives. */
public class RecordingPlugin implements Plugin {
	static int inserts;
	static int removes;

	public String getName() {
		return "Recorder";
	}

	public void insertUpdate(XDocument doc, AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr) {
		inserts++;
	}

	public void removeUpdate(XDocument doc, AbstractDocument.DefaultDocumentEvent chng) {
		removes++;
	}
}
