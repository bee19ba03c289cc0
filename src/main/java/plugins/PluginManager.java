/*
 * Builds the plugin list on the first call of any public method and keeps that one list for the
 * program's life, so jars added to the plugins folder afterwards are not found. Whether a plugin
 * is active is read from Config on every document change, so toggling its menu item takes effect
 * from the next edit.
 */
package plugins;

import application.Application;
import application.Config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.ServiceLoader;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;

import language.XDocument;

import logging.Logging;

/**
 * Finds the plugins once, on the class path and in the jars of the plugins folder of the working
 * folder, and passes the documents' changes on to the active ones.
 */
public class PluginManager {
	private static LinkedList<Plugin> plugins = null;

	/**
	 * Synchronized so that two first calls from different threads cannot both build the list.
	 */
	private static synchronized LinkedList<Plugin> getPlugins() {
		if (plugins == null) {
			plugins = new LinkedList<Plugin>();
			LinkedList<URL> jars = new LinkedList<URL>();
			File[] files = new File("plugins").listFiles();
			if (files != null) {
				for (File f : files) {
					try {
						// The test is case-sensitive: a.jar is loaded, a.JAR is not.
						if (f.getName().endsWith(".jar"))
							jars.add(f.toURI().toURL());
					} catch (MalformedURLException e) {
						Logging.logger.throwing("plugins.PluginManager", "getPlugins", e);
					}
				}
			}
			// With this class's loader as parent, providers on the class path are found too, even
			// when the folder held no jars.
			ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), PluginManager.class.getClassLoader());
			for (Plugin plugin : ServiceLoader.load(Plugin.class, loader))
				plugins.add(plugin);
		}
		return plugins;
	}

	/**
	 * A new Plugins menu with a check box item per plugin, checked when it is active.
	 */
	public static JMenu getJMenu() {
		JMenu menu = new JMenu("Plugins");
		for (Plugin plugin : getPlugins()) {
			final String name = plugin.getName();
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem(name, Config.isActivePlugin(name));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// By the time the action fires the item has already toggled, so isSelected
					// gives the new state.
					Config.setActivatedPlugin(name, item.isSelected());
					Application.getMenuBar().updatePluginsMenu();
				}
			});
			menu.add(item);
		}
		return menu;
	}

	public static void insertUpdate(XDocument doc, AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr) {
		for (Plugin plugin : getPlugins())
			if (Config.isActivePlugin(plugin.getName()))
				plugin.insertUpdate(doc, chng, attr);
	}

	public static void removeUpdate(XDocument doc, AbstractDocument.DefaultDocumentEvent chng) {
		for (Plugin plugin : getPlugins())
			if (Config.isActivePlugin(plugin.getName()))
				plugin.removeUpdate(doc, chng);
	}
}
