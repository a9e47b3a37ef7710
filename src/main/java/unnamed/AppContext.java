/*
 * Holds the objects the whole application shares: display, MIDlet, soft-key codes, localizer,
 * theme and a string-keyed attribute map. getStyle and getTextProvider throw when their field is
 * still null, so both fields must be assigned before any code calls them, as the CameraCapture
 * constructor does.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Top-level application data.
public class AppContext
{

  public Display display;
  public MIDlet midlet;
  /**
   * These defaults only apply until the constructor overwrites both codes with its arguments.
   */
  public int leftSoftKey = -6;
  public int rightSoftKey = -7;
  public Localizer textProvider;
  public Theme style;
  public boolean started = false;
  private Hashtable attributes = new Hashtable(); 
   
  public AppContext(MIDlet midlet, Display display, int leftSoftKey, int rightSoftKey)
  {
    this.midlet = midlet;
    this.display = display;
    this.leftSoftKey = leftSoftKey;
    this.rightSoftKey = rightSoftKey;
  }

  public final void removeAttribute(String key) {
    attributes.remove(key);
  }
 
  public final Object getAttribute(String key)
  {
    return attributes.get(key);
  }
  
  public final Theme getStyle()
  {
    if( style == null )
      throw new RuntimeException("style not set in context");
    return style;
  }
   
  public final Localizer getTextProvider()
  {
    if( textProvider == null )
      throw new RuntimeException("text provider not set in context");
    return textProvider;
  }
  
  /**
   * A null value removes the key instead of storing it, since Hashtable rejects null values;
   * getAttribute then returns null.
   */
  public final void setAttribute(String key, Object val)
  {
    if( val == null )
      attributes.remove(key);
    else
      attributes.put(key, val);
  }

}
