/*
 * A plain-text Swing document that, after the base class has updated its line elements for an
 * insert or removal, passes the same change event on to PluginManager. It also holds a parser
 * thread handle and hook methods for scope parsing and a tree of named positions, which here
 * return fixed defaults for subclasses to override.
 */
package language;

import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;

import plugins.PluginManager;

public class XDocument extends PlainDocument {
	protected Thread parser = null;
	
	public XDocument(AbstractDocument.Content c) {
		super(c);
	}
	
    protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr) {
    	// The base update runs first, so the plugin manager sees line elements already rebuilt for
    	// this change.
    	super.insertUpdate(chng, attr);
    	PluginManager.insertUpdate(this, chng, attr);
    }
    
    protected void removeUpdate(AbstractDocument.DefaultDocumentEvent chng){
    	super.removeUpdate(chng);
    	PluginManager.removeUpdate(this, chng);
    }
    
    public Thread getParser() { return parser; }
    
    /**
     * should run parser from the current scope up to the root.
     * @param pos position in document
     * @return position where parsing started.
     */
    public int startParserCurrentScope(int pos) { return 0; }
    /**
     * @return functions tree built
     */
    public FunctionsTree getFunctionsTree() { return null; }
    
    public class FunctionsTree {
    	public int pos;
    	public String name;
    	public List<FunctionsTree> list = new LinkedList<FunctionsTree>();
    	
    	public FunctionsTree(int pos, String name) {
    		this.pos = pos;
    		this.name = name;
    	}
    	
    	public String toString() { return name; }
    }
}
