package application;

import java.util.LinkedList;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import language.CCInfo;

/**
 * The code completion list. It never takes the keyboard focus: the editor keeps it and forwards
 * Up, Down, Enter and Esc. It is on screen while completion is wanted and some entry starts with
 * the text typed since the dot.
 */
public class CCPopup {
	private static JWindow window = null;
	private static JList list = null;

	private static boolean wanted = false;
	private static LinkedList<CCInfo> entries = new LinkedList<CCInfo>();
	private static String filter = "";
	private static int x = 0;
	private static int y = 0;

	public static synchronized void setPosition(int x, int y) {
		CCPopup.x = x;
		CCPopup.y = y;
		refresh();
	}

	public static synchronized void show() {
		wanted = true;
		refresh();
	}

	/**
	 * The window goes away and its entries are dropped.
	 */
	public static synchronized void hide() {
		wanted = false;
		entries = new LinkedList<CCInfo>();
		refresh();
	}

	/**
	 * The suggestions of the latest parse. A list that arrives while completion is not wanted, or
	 * from a parser that a newer one has interrupted, is dropped.
	 */
	public static synchronized void setList(LinkedList<CCInfo> list) {
		if (!wanted || Thread.currentThread().isInterrupted())
			return;
		entries = list;
		refresh();
	}

	public static synchronized void setFilter(LinkedList<Character> typed) {
		StringBuffer buffer = new StringBuffer();
		for (Character ch : typed)
			buffer.append(ch);
		filter = buffer.toString();
		refresh();
	}

	public static boolean isVisible() {
		return window != null && window.isVisible();
	}

	public static void selectPrev() {
		select(list.getSelectedIndex() - 1);
	}

	public static void selectNext() {
		select(list.getSelectedIndex() + 1);
	}

	private static void select(int index) {
		if (index >= 0 && index < list.getModel().getSize()) {
			list.setSelectedIndex(index);
			list.ensureIndexIsVisible(index);
		}
	}

	/**
	 * The rest of the selected entry's info after the typed filter, up to and with the "(" of a
	 * method: "pend(" for "append(,)" after "ap". Empty when nothing is selected.
	 */
	public static synchronized String getSubmitData() {
		if (list == null || list.getSelectedValue() == null)
			return "";
		String info = ((CCInfo)list.getSelectedValue()).getInfo();
		if (!info.startsWith(filter))
			return "";
		String rest = info.substring(filter.length());
		int index = rest.indexOf('(');
		if (index != -1)
			return rest.substring(0, index + 1);
		// The "(" of the method has been typed already.
		if (info.indexOf('(') != -1)
			return "";
		return rest;
	}

	/**
	 * Shows the entries that pass the filter, on the event thread; the list is taken now.
	 */
	private static void refresh() {
		final LinkedList<CCInfo> shown = new LinkedList<CCInfo>();
		if (wanted)
			for (CCInfo info : entries)
				if (info.getInfo() != null && info.getInfo().startsWith(filter))
					shown.add(info);
		final int left = x;
		final int top = y;
		Runnable update = new Runnable() {
			public void run() {
				if (window == null) {
					if (shown.isEmpty())
						return;
					window = new JWindow(Application.getFrame());
					window.setFocusableWindowState(false);
					list = new JList();
					list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					list.setVisibleRowCount(10);
					window.getContentPane().add(new JScrollPane(list));
				}
				list.setListData(shown.toArray());
				if (shown.isEmpty()) {
					window.setVisible(false);
					return;
				}
				list.setSelectedIndex(0);
				list.ensureIndexIsVisible(0);
				window.pack();
				window.setLocation(left, top);
				window.setVisible(true);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			update.run();
		else
			SwingUtilities.invokeLater(update);
	}
}
