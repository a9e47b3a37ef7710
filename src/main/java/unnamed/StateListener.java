/*
 * Callback that receives a source object, an integer state code and an optional value.
 */
package unnamed;

public interface StateListener
{
  
  public abstract void onStateChanged(Object src, int state, Object val);
  
}
