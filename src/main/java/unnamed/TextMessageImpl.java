package unnamed;

import javax.wireless.messaging.TextMessage;

// SMS message implementation.
public final class TextMessageImpl extends SmsMessage implements TextMessage
{

  /**
   * Holds the text returned by getPayloadText and toString; it may be null.
   */
  public String payload2;

  public final String getPayloadText()  {return payload2;} 
  public final void setPayloadText(String s) {payload2 = s;}
  public final String toString() {return payload2;}
  
}
