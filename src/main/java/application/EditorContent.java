package application;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
 * Defines window as editor with all functionality for code editing, 
 * i.e. scrollable window with editor pane.
 *
 */
@SuppressWarnings("serial")
public class EditorContent extends JScrollPane{
    private EditorPane editorPane = null;
    
    public EditorContent() {
        // There is never a horizontal scrollbar. ChangeAction keeps the pane as wide as the
        // viewport.
        super(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        editorPane = new EditorPane();
        getViewport().add(editorPane);
        getViewport().addChangeListener(new ChangeAction());

    }

    public EditorPane getEditorPane(){
        return editorPane;
    }
    
    class ChangeAction implements ChangeListener{
        public void stateChanged(ChangeEvent e) {
            // Any scroll or resize closes the completion popup, whose position would no longer
            // match.
            CCPopup.hide();
            // Keep editor pane as wide as the viewport
            editorPane.setSize(getViewport().getWidth(), editorPane.getHeight());
        }
    }
    
	
}
