package language.java;

import application.Config;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.WrappedPlainView;

import logging.Logging;

/**
 * Kontext für Java-Code
 */
public class JavaContext extends StyleContext implements ViewFactory
{
	JavaColorScheme colors;
	/**
	 * Konstruktor von JavaContext
	 * Erstellt JavaContext und setzt das konfigurierte ColorScheme
	 */
	public JavaContext()
	{
		updateColorScheme();
	}

	public JavaColorScheme getJavaColorScheme() 
	{
		return colors;
	}
	
	/**
	 * Only the name JavaShineColorScheme, in any letter case, selects that scheme; null or any
	 * other value falls back to the default. Views read colors on each draw, so a switch shows on
	 * the next repaint.
	 */
	public void updateColorScheme()
	{
		if (Config.javaColorScheme != null && Config.javaColorScheme.equalsIgnoreCase ("JavaShineColorScheme"))
			colors = new JavaShineColorScheme ();
		else
			colors = new JavaDefaultColorScheme ();
	}
	
	/**
	 * Erzeugt ein JavaView
	 */
    public View create(Element elem) 
    {
    	// Each element gets its own view and therefore its own scanner.
    	return new JavaView(elem);
    }

	/**
	 * Hilfsklasse für das Java-Highlighting
	 */
    class JavaView extends WrappedPlainView
    {
    	/** Java Scanner zum durchsuchen des Codes */
    	JavaDocument.Scanner scanner;
    	
    	public JavaView(Element elem)
    	{
    		// true turns on word wrapping.
    		super(elem, true);
    		scanner = new JavaDocument.Scanner();
    	}
    	
    	/**
    	 * setzt den Scanner auf nicht scannend
    	 */
    	public void paint(Graphics g, Shape a)
    	{
    		super.paint(g, a);
    		scanner.setValid(false);
    	}
    	
    	/**
    	 * Aktualisiert den Kommentarstatus einer Zeile (bzw. aller neuen Zeilen) wenn ein Zeichen eingefügt wurde.
    	 */
    	public void insertUpdate(DocumentEvent chng, Shape a, ViewFactory f)
    	{
    		super.insertUpdate(chng, a, f);
    		
    		/* Dokument, Wurzelelement und die Änderung holen */
    		JavaDocument doc = (JavaDocument)getDocument();
    		
	        Element root = doc.getDefaultRootElement();
	        Element[] elems;
    		// A change for the root exists only when lines were added or removed; in that case
    		// every added line is updated.
    		DocumentEvent.ElementChange changes = chng.getChange(root);
    		
    		/* Bei Element-Änderungen alle neuen Elemente abfragen */
    		if(changes != null)
    			elems = changes.getChildrenAdded();
    		else /* sonst Standard-Fall verwenden... */
    		{
    			// An edit inside one line only needs the line that contains the offset.
    			elems = new Element[1];
    			/* aktuelles Element an Event-Position abfragen */
    			elems[0] = root.getElement(root.getElementIndex(chng.getOffset()));
    		}
    		/* Dokument updaten (mit entsprechenden Elementen) */
    		doc.updateComments(elems);
    		// The whole container is repainted, not just the edited area.
    		getContainer().repaint();
    	}
    	
    	/**
    	 * Aktualisiert den Kommentarstatus einer Zeile wenn ein Zeichen entfernt wurde.
    	 */
    	public void removeUpdate(DocumentEvent chng, Shape a, ViewFactory f)
    	{
    		super.removeUpdate(chng, a, f);
    		
    		/* Dokument, Wurzelelement und die Änderung holen */
    		JavaDocument doc = (JavaDocument)getDocument();
    		
	        Element root = doc.getDefaultRootElement();
	        Element[] elems;
    		
			/* aktuelles Element an Event-Position abfragen */
			elems = new Element[1];
			// Removed lines no longer exist, so only the line left at the offset is updated, even
			// when several lines were joined.
			elems[0] = root.getElement(root.getElementIndex(chng.getOffset()));

    		/* Dokument updaten (mit entsprechenden Elementen) */
    		doc.updateComments(elems);
    		getContainer().repaint();
    	}    	
    	
    	protected int drawUnselectedText(Graphics g, int x, int y, int p0, int p1) throws BadLocationException
    	{
    		// Unselected text is drawn in scheme colours. Selected text is drawn white but keeps
    		// the scheme's font styles.
    		return draw(g, x, y, p0, p1, true);
    	}
    	
    	protected int drawSelectedText(Graphics g, int x, int y, int p0, int p1) throws BadLocationException
    	{
    		return draw(g, x, y, p0, p1, false);
    	}
    	
    	/**
    	 * Malt den Java-Code
    	 * 
    	 * @param g Grafikobjekt
    	 * @param x X-Koordinate
    	 * @param y Y-Koordinate
    	 * @param p0 Start-Position im Element (kann nachher "vergessen" werden)
    	 * @param p1 End-Position im Element
    	 * @param withColors Gibt an, ob mit Farben gezeichnet werden soll, oder ob selektierter Text (weißer Text) gezeichnet werden soll.
    	 * @return X-Koordinate des Endes des gezeichneten.
    	 * @exception BadLocationException Falls eine Position nicht gültig ist.
    	 */
    	private int draw(Graphics g, int x, int y, int p0, int p1, boolean withColors) throws BadLocationException
    	{
    		Document doc = this.getDocument();
    		
    		/* Standard-Font des Graphic-Objektes holen.
    		 * In diesem Font sollte der Text ausgegeben werden.
    		 */
    		Font font = g.getFont();
    		
    		/* Wenn kein Text farblich markiert, sondern selektiert gezeichnet werden soll, Weißen Text der Farbe bestimmen */
    		if(!withColors)
    			g.setColor(Color.WHITE);
    		
    		// Adjacent tokens with the same colour and style form one run starting at lastPos. A
    		// run is drawn only when the next token changes colour or style, or after the loop.
    		// lastColor stays null until the first token, so nothing is drawn on the first
    		// iteration.
    		Color lastColor = null;
    		int lastStyle = Font.PLAIN;
    		int lastPos = p0;
    		
    		while(p0 < p1)
    		{
    			/* Scanner neu starten */
    			scanner.restartScan(doc, p0);
    			Color actColor = colors.getColor(scanner.token);
    			int actStyle = colors.getStyle(scanner.token);
    			
    			/* Positionen des Tokens holen */
    			int startPos = (int)scanner.getStartPos();
    			int endPos = (int)scanner.getEndPos();
    			
    			/* Token selbst holen */
    			String token = null;
    			try
    			{
    				token = doc.getText(startPos, endPos - startPos);
    			}
    			catch(Exception e)
    			{
    				Logging.logger.throwing("JavaView", "draw", e);
    			}
    			
    			/* Kommentarstatus der Zeile an der Token-Position prüfen */
    			boolean comment = false;
    			Element elem = doc.getDefaultRootElement();
    			elem = elem.getElement(elem.getElementIndex((int)scanner.getStartPos()));
    			if(elem != null)
    			{
	    			AttributeSet attributes = elem.getAttributes();
	    			if(attributes.isDefined("comment"))
	    			{
		    			JavaDocument.CommentAttribute comments = (JavaDocument.CommentAttribute)attributes.getAttribute("comment");
		    			// isComment takes the offset relative to the start of the line.
		    			if(comments.isComment(startPos - elem.getStartOffset()))
		    				comment = true;
	    			}
    			}
    			
    			if((token.indexOf("/*") == 0 && token.indexOf("*/") == token.length() - 2) || comment)
    			{
    				actColor = colors.getColor(JavaColorScheme.COMMENT);
    				actStyle = colors.getStyle(JavaColorScheme.COMMENT);
    			}
    			    			
    			// Colours are compared by reference, so equal but separate Color objects still end
    			// a run.
    			if((lastColor != null) && ((actColor != lastColor) || (actStyle != lastStyle)))
    			{
    				if(withColors)
    					g.setColor(lastColor);
    				
    				/* Font setzen und ausgeben */
    				g.setFont(new Font(font.getFamily(), lastStyle, font.getSize()));
    				Segment txt = getLineBuffer();
    				
    				doc.getText(lastPos, p0 - lastPos, txt);
    				// Passing lastPos as the start offset keeps tab stops aligned with the
    				// document position.
    				x = Utilities.drawTabbedText(txt, x, y, g, this, lastPos);
    				lastPos = p0;
    			}
    			
    			lastColor = actColor;
    			lastStyle = actStyle;    			
    			
    			// If the token ends at or before p0, the scan cannot advance. The loop then jumps
    			// to p1 and the rest is drawn in the last style, which guarantees termination.
    			if(p0 >= endPos)
    				p0 = p1;
    			else
    				p0 = endPos;
    		}
    		
    		/* Rest auszeichnen */
    		if(withColors)
    			g.setColor(lastColor);
    		
    		/* Font setzen und ausgeben */
			g.setFont(new Font(font.getFamily(), lastStyle, font.getSize()));
			Segment txt = getLineBuffer();
			
			// Draws the last run; a token reaching past p1 is cut at p1.
			doc.getText(lastPos, p1 - lastPos, txt);
			x = Utilities.drawTabbedText(txt, x, y, g, this, lastPos);
		
    		return x;
    	}
    }
}
