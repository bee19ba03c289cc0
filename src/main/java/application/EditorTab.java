/*
 * A tab header that shows the file name and a close button. EditorPane adds or removes a '*'
 * prefix through setUnsaved and setSaved. The button asks the tab's pane to close its file and
 * removes the tab only when that succeeds.
 */
package application;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.metal.MetalIconFactory;

//custom tab component
public class EditorTab extends JPanel implements ActionListener {
	private JLabel nameLabel;
	/**
	 * Kept without the prefix so setSaved can restore the plain label.
	 */
	private String name;
	
	public EditorTab(final String name) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setOpaque(false);
		
		this.name = name;
		nameLabel = new JLabel(name);
		nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		
		JButton closeButton = new JButton(new MetalIconFactory.PaletteCloseIcon());
		closeButton.setBorder(BorderFactory.createEmptyBorder());
		closeButton.setContentAreaFilled(false);
		closeButton.addActionListener(this);
		
		add(nameLabel);
		add(closeButton);
	}
	
	//remove * symbol from tab name
	public void setSaved() {
		nameLabel.setText(name);
	}
	
	//add * symbol to tab name
	public void setUnsaved() {
		nameLabel.setText('*' + name);
	}

	public void actionPerformed(ActionEvent e) {
		Editor editor = (Editor)getParent().getParent();
		// The tab's index is looked up at click time, because earlier tabs may have been closed
		// since this header was created.
		int index = editor.indexOfTabComponent(this);
		
		EditorContent editorContent = (EditorContent)editor.getComponentAt(index);
		
		//close the tab only if its file was closed successfully
		if(editorContent.getEditorPane().close()) {
			editor.remove(index);
		}
	}
}
