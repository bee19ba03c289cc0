package language;

/**
 * all code completion items inherit from this class and implement its methods.
 */
public abstract class CCInfo {
	protected String info = null;
	/**
	 * getType returns one of these kinds; info stays null unless a subclass sets it.
	 */
	public static final int IMPORT = 1;
	public static final int CLASS = 2;
	public static final int FIELD = 3;
	public static final int METHOD = 4;
	
	public abstract String toString(); 
	public abstract int getType(); 
	public String getInfo() { return info; }
}
