/*
 * Tabbed container that gives each open file an EditorContent tab. Every tab change interrupts the
 * live parser threads of all XDocument tabs, hides CCPopup, refreshes the function tree and
 * repaints the editor.
 */
package application;

import java.util.Observer;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Document;

import language.XDocument;

import logging.Logging;

public class Editor extends  JTabbedPane {
    public Editor(){
        super();
        addChangeListener(new TabChangeListener());
    }

    /**
     * Adds new tab to editor
     */
    public Observer addTab(String tabName){
        EditorContent newTab = new EditorContent();
        add(newTab);
        // Replaces the default title with an EditorTab component showing tabName.
        setTabComponentAt(indexOfComponent(newTab), new EditorTab(tabName));
        // Selecting the new tab fires TabChangeListener, so running parser threads are interrupted
        // and the function tree is refreshed before the pane is returned.
        setSelectedComponent(newTab);
        return	newTab.getEditorPane();
    }

    public void killParseThreads() {
        try {
            int cnt = getTabCount();
            Document doc;
            for (int i = 0; i < cnt; i++) {
            	// Casts every tab component to EditorContent; any Throwable here is logged and the
            	// method returns without hiding CCPopup.
            	doc = ((EditorContent)getComponentAt(i)).getEditorPane().getDocument();
            	if(doc instanceof XDocument) {
            		Thread parser = ((XDocument)doc).getParser();
            		if (parser != null && parser.isAlive()) {
            			parser.interrupt();
            		}
            	}
            }
       } catch(Throwable t) {
    	   Logging.logger.throwing("application.Editor", "killParseThreads", t);
    	   return;
       }
        CCPopup.hide();
    }
    
    public class TabChangeListener implements ChangeListener{

        public void stateChanged(ChangeEvent e) {
            ((Editor)(e.getSource())).killParseThreads();
        	Application.getFunctionTree().update();
        	// also repaint view
        	Editor.this.repaint();
        }
    }
}
