/*
 * Keeps the editor settings, the five most recent files and the names of deactivated plugins in
 * static fields, and mirrors them to config.ini in the working directory. init fills the fields
 * from that file, or creates the file from the defaults when it is absent. save writes the fields
 * back in the same line order that init reads, so the two must change together. addFile and
 * setActivatedPlugin save at once, and addFile and init rebuild the reopen menu, which needs
 * Application's menu bar to exist first.
 */
package application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import logging.Logging;

public class Config {

    /**
     * Indentation width; reset to 4 when the first line of the file is not an integer.
     */
    public static int TAB_SIZE = 4;
    public static boolean AUTOSAVE = false;
    public static String javaColorScheme = "default";
    /**
     * Recent files, oldest first; addFile keeps at most five entries.
     */
    public static ArrayDeque<String> lastFiles = new ArrayDeque<String>();
    
    /**
     * Maps a plugin name to its active flag; a name missing from the map counts as active, and
     * only names mapped to false are written to the file.
     */
    private static HashMap<String, Boolean> activatedPlugins = new HashMap<String, Boolean>();
    
    public static void init(){
        
        BufferedReader in;
        try{
            in = new BufferedReader(new FileReader("config.ini"));
        }
        catch(FileNotFoundException e){
            // With no file yet, an empty one is created and filled with the current defaults; the
            // early return skips updateMenu.
            Logging.logger.throwing("Config", "init", e);
            try {
				new File("config.ini").createNewFile();
				save();
			} catch (IOException e1) {
				Logging.logger.throwing("Config", "init", e);
			}
            return;
        }
        
        try{
            try {
				// On an empty file readLine returns null and parseInt then throws
				// NumberFormatException as well, so both cases fall back to 4.
				TAB_SIZE = Integer.parseInt(in.readLine());
			} catch (NumberFormatException e) {
				TAB_SIZE = 4;
			}
            // Only the text "true", in any letter case, gives true; anything else, including null
            // from a short file, gives false.
            AUTOSAVE = new Boolean(in.readLine());
            javaColorScheme = in.readLine();
            
            lastFiles = new ArrayDeque<String>();
            // Always reads five lines, matching the five slots save writes; blank padding lines
            // are not taken as recent files.
            for(int i = 0; i < 5; i++){
                String file = in.readLine();
                if(file != null && file.length() > 0)
                    lastFiles.add(file);
            }
            
            activatedPlugins = new HashMap<String, Boolean>();
            // Every line after the five recent-file slots is the name of a deactivated plugin.
            while(in.ready()){
            	activatedPlugins.put(in.readLine(), false);
            }
            
            updateMenu();
            
        }
        catch(IOException e){
            Logging.logger.throwing("Config", "init", e);
        }
        finally{
            try {
                in.close();
            } catch (IOException e) {
                Logging.logger.throwing("Config", "init", e);
            }
        }
        
    }
    
    public static void updateMenu(){
    	JMenu menuOpen = Application.getMenuBar().getMenuOpen();
    	menuOpen.removeAll();
    	// Descending order puts the newest file at the top of the menu.
    	Iterator<String> it = lastFiles.descendingIterator();
    	JMenuItem item;
    	while(it.hasNext()){
    		item = new JMenuItem(it.next());
    		item.addActionListener(new Actions.FileReopenAction());
    		menuOpen.add(item);
    	}
    }
    
    public static void save(){
        try{
            FileWriter out = new FileWriter("config.ini");
            
            out.write(TAB_SIZE+"\n");
            out.write(AUTOSAVE+"\n");
            out.write(javaColorScheme+"\n");
            
            Iterator<String> iter = lastFiles.iterator();
            int i = 0;
            while(iter.hasNext()){
                out.write(iter.next() +"\n");
                i++;
            }
            // Pads the list to five lines so the plugin names always start on the ninth line; for
            // example, two recent files write two names and then three blank lines.
            while(i++ < 5){
                out.write("\n");
            }
            // save list of deactivated plugins
            for(Map.Entry<String, Boolean> entry : activatedPlugins.entrySet()) {
            	if(!entry.getValue().booleanValue())
            		out.write(entry.getKey() +"\n");
            }
            
            out.close();
		} catch (IOException e) {
			Logging.logger.throwing("Config", "save", e);
		}
    }
    
    /**
     * A duplicate returns without saving. When five files are already kept, the oldest at the head
     * is dropped first, so [a,b,c,d,e] plus f gives [b,c,d,e,f].
     */
    public static void addFile(String file){
        for(String entry : lastFiles){
            if(entry.equals(file)) return;
        }
        if(lastFiles.size() == 5)
            lastFiles.removeFirst();
        lastFiles.add(file);
        
        save();
        updateMenu();
    }

    public static boolean isActivePlugin(String name) {
    	Boolean b = activatedPlugins.get(name);
    	// Names never configured are treated as active by default.
    	if(b == null || b.equals(true))
    		return true;
    	else
    		return false;
	}

	public static void setActivatedPlugin(String name, boolean isActivated) {
		activatedPlugins.put(name, isActivated);
		save();
	}
}
