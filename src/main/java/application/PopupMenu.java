package application;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JPopupMenu;

/**
 * Remembers the invoker-relative x and y of its last show call; getLocation returns that same
 * mutable point, not the on-screen position.
 */
public class PopupMenu extends JPopupMenu {
	Point location;
	
	public PopupMenu() {
		super();
		location = new Point(0,0);
	}
	public void show(Component invoker, int x, int y) {
		super.show(invoker, x, y);
		
		location.x = x;
		location.y = y;
	}
	public Point getLocation() {
		return location;
	}
}
