/*
 * Builds the main toolbar: icon buttons in file, editing and compile/run groups split by
 * separators, each wired to a listener from Actions. activateRun and deactivateRun switch between
 * a ready state, with Run and Run with arguments enabled and Stop disabled, and the opposite
 * running state. The constructor ends in the ready state.
 */
package application;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

@SuppressWarnings("serial")

/**
 * JToolBar extension
 *
 */
public class ToolBar extends JToolBar{

	/**
	 * Buttons are kept as fields so activateRun and deactivateRun can toggle run, runArg and stop
	 * after construction.
	 */
	JButton open;
	JButton save;
	JButton saveAll;
	JButton undo;
	JButton redo;
	JButton cut;
	JButton copy;
	JButton paste;
	JButton compile;
	JButton run;
	JButton runArg;
	JButton stop;

	public ToolBar(){
	
		// Icon paths are relative, so they resolve against the working directory; a missing image
		// file gives an empty icon rather than an exception.
		open = new JButton(new ImageIcon("images/open.png"));
		open.setToolTipText("Open");
		open.addActionListener(new Actions.OpenProjectAction());
		add(open);
		
		save = new JButton(new ImageIcon("images/save.png"));
		save.setToolTipText("Save");
		save.addActionListener(new Actions.SaveAction());
		add(save);
		
		saveAll = new JButton(new ImageIcon("images/saveall.png"));
		saveAll.setToolTipText("Save all");
		saveAll.addActionListener(new Actions.SaveAllAction());
		add(saveAll);
		
		addSeparator(); 
		undo = new JButton(new ImageIcon("images/undo.png"));
		undo.setToolTipText("Undo");
		undo.addActionListener(new Actions.UndoAction());
		add(undo);
		
		redo = new JButton(new ImageIcon("images/redo.png"));
		redo.setToolTipText("Redo");
		redo.addActionListener(new Actions.RedoAction());
		add(redo);
		
		cut = new JButton(new ImageIcon("images/cut.png"));
		cut.setToolTipText("Cut");
		cut.addActionListener(new Actions.CutAction());
		add(cut);
		
		copy = new JButton(new ImageIcon("images/copy.png"));
		copy.setToolTipText("Copy");
		copy.addActionListener(new Actions.CopyAction());
		add(copy);
		
		paste = new JButton(new ImageIcon("images/paste.png"));
		paste.setToolTipText("Paste");
		paste.addActionListener(new Actions.PasteAction());
		add(paste);
		
		addSeparator(); 
		compile = new JButton(new ImageIcon("images/compile.png"));
		compile.setToolTipText("Compile");
		compile.addActionListener(new Actions.CompileAction());
		add(compile);
		
		run = new JButton(new ImageIcon("images/run.png"));
		run.setToolTipText("Run");
		run.addActionListener(new Actions.RunAction());
		add(run);
		
		runArg = new JButton(new ImageIcon("images/runarg.png"));
		runArg.setToolTipText("Run with arguments");
		runArg.addActionListener(new Actions.RunArgAction());
		add(runArg);
		
		stop = new JButton(new ImageIcon("images/stop.png"));
		stop.setToolTipText("Stop");
		stop.addActionListener(new Actions.StopAction());
		add(stop);
		
		// Starts in the ready state, with nothing running and Stop disabled.
		this.activateRun();
	}

	/**
	 * The run buttons and Stop are kept mutually exclusive: exactly one side is enabled after
	 * either call.
	 */
	public void activateRun(){
		
		this.run.setEnabled(true);
		this.runArg.setEnabled(true);
		this.stop.setEnabled(false);
		
	}
	
	public void deactivateRun(){
		
		this.run.setEnabled(false);
		this.runArg.setEnabled(false);
		this.stop.setEnabled(true);
		
	}
	
}
