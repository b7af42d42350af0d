import javax.microedition.lcdui.Image;

/**
 * A link from a response: its icon, the target it leads to and the index sent with it.
 */
public final class Callback {

	public Image icon;

	public String target;

	public int index;
}
