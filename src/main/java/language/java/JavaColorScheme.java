package language.java;

import java.awt.Color;

import sun.tools.java.Constants;

/**
 * JavaColorScheme Interface 
 */
public interface JavaColorScheme extends Constants
{
	/* Farbinformationen eines Tokens zurückliefert, muss vergeben sein */
	public Color getColor(int token);
	/* Stil des Texts Normal oder Fett */
	public int getStyle(int token);
}
