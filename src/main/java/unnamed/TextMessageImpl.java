/*
 * Holds an SMS text payload in a public field; the getter, setter and toString all read or write
 * that field.
 */
package unnamed;

import javax.wireless.messaging.TextMessage;

// SMS message implementation.
public final class TextMessageImpl extends SmsMessage implements TextMessage
{

  public String text;

  public final String getPayloadText()  {return text;} 
  public final void setPayloadText(String s) {text = s;}
  public final String toString() {return text;}
  
}
