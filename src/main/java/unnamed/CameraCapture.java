/*
 * Runs a camera viewfinder on a GameScreen, takes one snapshot and reports the result to a
 * StateListener. The constructor makes this object the canvas's menu and listener and opens the
 * viewfinder. FIRE, or command 1 or 2, takes the photo on a background thread and then accepts it;
 * command 3 or 0 cancels, retakes or dismisses an error. The state field decides the soft-key
 * labels and which command applies. Separate static helpers build the list of JPEG snapshot
 * encodings from a system property.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture implements StateListener, Widget
{

  // Enumeration of snapshot encodings.
  public static String snapshotEncodings = null;
  /**
   * Parallel to snapshotUrls: the label at index i names the encoding at index i.
   */
  public static Vector snapshotUrls = null;
  public static Vector snapshotLabels = null;
  
  // Camera states.
  private static final int CAPTURING     = 0;
  private static final int SNAPSHOT      = 1; 
  private static final int CANCELED      = 2;
  private static final int START_CAPTURE = 3;
  private static final int ERROR         = -1;
  
  // Internals.
  private VideoControl videoControl = null;
  /**
   * Holds one of the constants above; dispatchState picks its action from this value.
   */
  private int state;
  private int screenWidth, screenHeight, topOffset;
  private StateListener listener;
  private GameScreen canvas;
  /**
   * Holds the encoded snapshot after a successful take; retaking or canceling clears it to null.
   */
  public byte[] snapshotData;
  private Image snapshotImage;
  private String snapshotEncoding;
  private Player player = null;
  private Localizer textProvider;
  private String message;
  /**
   * Both rectangles are results of fitRect, so their y already includes topOffset.
   */
  private Rect imageRect = new Rect();
  private Rect displayRect = new Rect();
  
  public CameraCapture(AppContext context, StateListener listener, GameScreen canvas, String snapshotEncoding)
  {
    this.listener = listener;
    this.canvas = canvas;
    this.snapshotEncoding = snapshotEncoding;
    textProvider = context.getTextProvider();
    Theme theme = context.getStyle();
    // The viewfinder area comes from theme values: fitRect centers content inside screenWidth by
    // screenHeight, starting topOffset below the top.
    topOffset = theme.getColor(202);
    screenWidth = theme.getColor(200);
    screenHeight = theme.getColor(204);
    // With this object as menu and listener, canvas key events and commands reach onKeyPressed and
    // onStateChanged.
    this.canvas.setActiveItem(null);
    this.canvas.setMenu(this);
    this.canvas.listener = this;
    
    // Start the viewfinder.
    setState(CAPTURING);
    startCamera();
  }

  public final void paint(Graphics g) 
  {
    // Draw image.
    g.translate(0, -topOffset);
    if( snapshotImage != null )
      g.drawImage(snapshotImage, imageRect.x, imageRect.y, Graphics.TOP | Graphics.LEFT );
    g.translate(0, topOffset);
  }

  public final void onShow()
  {
    // While capturing, the viewfinder stays open.
    if( state != CAPTURING )
      stopCamera();
    canvas.setFullScreenMode(true);
  }

  public final void onKeyPressed(int keyCode, int gameAction) 
  {
    // Only FIRE acts, and it acts as a take or accept command.
    if( gameAction == Canvas.FIRE )
      dispatchState(2); 
  }

  public final void onPointerReleased(int x, int y) {}

  public final boolean onKeyRepeated(int gameAction)
  {
    return false;
  }

  public final boolean isSelectable() {return false;}
  public final boolean isActive()     {return false;}

  public final void onStateChanged(Object src, int state, Object val)
  {
    switch( state )
    {
      // Listener code 0 is handled like command 3, that is, cancel or back.
      case 0: dispatchState(3); break;
      default: dispatchState(state); break;
    }
  }
  
  private void startCapture() 
  {
    // START_CAPTURE matches no case in dispatchState, so further FIRE presses do nothing while the
    // thread runs. Each exception type maps to its own error text.
    setState(START_CAPTURE);
    new Thread() {
        public void run() 
               {
	         try { 
                   takeSnapshot();
	           stopCamera();
		   setState(SNAPSHOT);
	         }
	         catch(SecurityException e) {showErrorById(1027);}
	         catch(javax.microedition.media.MediaException e)    {showErrorById(1028);}
	         catch(Exception e)         {showError(e.toString());}
               }
      }.start();
  }

  // Dispatch widget state change.
  // 1 and 2 take or accept the snapshot; 3 cancels or goes back.
  private synchronized void dispatchState(final int command)
  {
    switch( command )
    {
      case 1:
      case 2: 
      {
        switch( state )
        {
          case CAPTURING: {startCapture(); break;}
          // After a snapshot the player is normally already null, so stopCamera returns at once
          // before the listener gets 1.
          case SNAPSHOT:  {stopCamera(); listener.onStateChanged(this, 1, null); break;}
        }
        break; 
      }
      case 3: 
      {
        switch( state ) 
        {
          // Canceling the viewfinder drops any snapshot and reports 0; retaking from SNAPSHOT
          // reopens the camera; an error reports -1.
          case CAPTURING:    // Stop capture, mark as canceled.
            stopCamera();
            snapshotData = null;
            snapshotImage = null;
            setState(CANCELED);
            stopCamera();
            listener.onStateChanged(this, 0, null);
            break;
          case SNAPSHOT:  // Back to capturing.
            snapshotData = null;
            snapshotImage = null;
            setState(CAPTURING);
            startCamera();
            break;
          case ERROR:
            canvas.closeDialog();
            stopCamera();
            listener.onStateChanged(this, -1, null);
            break;
        }
        break; 
      }
    }
  }

  /** Resize a rectangle to fit within the screen bounds. */
  private void fitVideoToScreen() throws MediaException
  {
    // initDisplayMode must already have run, because display size and location are set from the
    // fitted source size.
    int w = videoControl.getSourceWidth();
    int h = videoControl.getSourceHeight();
    fitRect(displayRect, w, h);
    videoControl.setDisplaySize(displayRect.width, displayRect.height);
    videoControl.setDisplayLocation(displayRect.x, displayRect.y);
  }

  private void showErrorById(int id)
  {
    String text = textProvider.getIdText(id);
    showError(text);
  }

  private void showError(String text)
  {
    stopCamera();
    // message must be set before setState(ERROR), because setState shows it in the dialog.
    message = textProvider.getText(text);
    setState(ERROR);
  }
  
  private void setState(int newState)
  {
    state = newState;
    // Any state other than CAPTURING or SNAPSHOT gets label ids of 0 for both soft keys.
    int lsoft = 0; 
    int rsoft = 0;
    switch( newState )
    {
      case ERROR: 
      {
        canvas.setInputTextTemporarily(textProvider.getIdText(2057)); 
        canvas.showDialog(message, 0, 1010); 
        // ERROR returns early, so it does not change the full-screen mode or the soft-key labels.
        return; 
      }
      case CAPTURING: {lsoft = 1013; rsoft = 1001; break;}
      case SNAPSHOT:  {lsoft = 1015; rsoft = 1016; break;}
      case START_CAPTURE: {canvas.setInputTextTemporarily(textProvider.getIdText(1014)); break;}
    }
    canvas.setFullScreenMode(true);
    canvas.setSoftKeyLabels(lsoft, rsoft);
  }

  /** Resize the rectangle r to maximize area within screen bounds. */
  private void fitRect(Rect r, int w, int h)
  {
    int screenW = screenWidth;
    int screenH = screenHeight;

    // Shrink rectangle to fit the screen.
    if( w > screenW || h > screenH ) 
    {
      // Example: a 176x208 screen and a 640x480 source give 640 < 176*480/208 = 406 false, so
      // width is 176 and height is 176*480/640 = 132.
      if( w < screenW * h / screenH ) 
      {
        r.height = screenH;
        r.width = screenH * w / h;
      }
      else
      {
        r.width = screenW;
        r.height = screenW * h / w; 
      }
    }
    else 
    {
      r.width = w;
      r.height = h;
    }
    // Center video in viewfinder.
    r.x = (screenWidth - r.width) / 2;
    r.y = topOffset + (screenHeight - r.height) / 2;
  }
 
  private void startCamera()
  {
    try 
    {
      // Get the video control for the viewfinder.
      try
      {
        // The image locator is tried first; any failure, including a null player, falls back to
        // the video locator.
        player = Manager.createPlayer("capture://image");
        if( player == null )
          throw new RuntimeException("");
      }
      catch(Exception e)
      {
        player = Manager.createPlayer("capture://video");
      }    
      // The player must be realized before getControl can return the VideoControl.
      player.realize();
      videoControl = (VideoControl)player.getControl("VideoControl");
      
      videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);      
      fitVideoToScreen();
      videoControl.setVisible(true);
      player.start();
      canvas.repaint();
    }
    catch(Exception e)
    {
      // Any failure while opening moves the widget to the ERROR state instead of throwing.
      showError("V:NOCAM");
    }
  }
  
  private void stopCamera()
  {
    if( player != null )
    {
      try {
        // stop is only called on a started player; a realized player is closed directly.
        if( player.getState() == Player.STARTED ) 
          player.stop();
        videoControl.setVisible(false);
        
        // Sony Ericsson K700: shrink the display before closing.
        String platform = System.getProperty("microedition.platform");
        if (platform != null && platform.indexOf("SonyEricssonK700") != -1) 
        {
          videoControl.setDisplaySize(1, 1);
          videoControl.setDisplayLocation(0, 0);
    	}
      }
      catch(MediaException e) {player.close(); player = null; showError(e.toString()); return;}
      // Closing and nulling the player makes later calls return at once. In the catch, player is
      // nulled first, so the stopCamera inside showError does not repeat the close.
      player.close();
      player = null;
    }
  }

  /** Take snapshot of viewfinder. */
  private void takeSnapshot() throws Exception
  {
    // Capture viewfinder.
    try {
      // Try the requested encoding.
      snapshotData = videoControl.getSnapshot(snapshotEncoding);
   
    }
    catch(Exception e) {
      // Let the phone decide the encoding.
      snapshotData = videoControl.getSnapshot(null);
    }
    // The camera is closed right after capture, before the image is decoded and scaled.
    stopCamera();

    // These failures are thrown as RuntimeExceptions with short text keys; the catch in
    // startCapture passes them to showError.
    if( snapshotData == null )
      throw new RuntimeException("V:SNAP");

    Image image = Image.createImage(snapshotData, 0, snapshotData.length);
    if( image == null )
      throw new RuntimeException("V:CREIMG");
      
    fitRect(imageRect, image.getWidth(), image.getHeight());

    // Scaling only happens when the fitted width differs: a 640x480 shot becomes 176x132, while a
    // 160x120 shot on that screen is used as is.
    snapshotImage = (imageRect.width != image.getWidth()) 
                  ? AppUtil.scaleImage(image, imageRect.width, imageRect.height) : image;
    if( snapshotImage == null )
      throw new RuntimeException("V:RSZIMG");
  }

private static int getIntParam(String str, String param)
{
  // Returns -1 when the parameter is absent or not numeric, because getParam then returns "" and
  // parseInt throws.
  int ret = -1;
  try {
    String svalue = getParam(str, param);
    ret = Integer.parseInt(svalue);
  }
  catch(Exception e) { }  // assume -1
  return ret;
}

private static String getParam(String str, String param)
{
  String ret = "";
  
  // Example: "encoding=jpeg&width=160&height=120" with "width" skips "width" and the '=' and stops
  // at the next '&', giving "160".
  int istart = str.indexOf(param);
  if( istart == -1 )
    return ret;

  int iend = str.indexOf("&", istart);
  
  if( iend == -1 )
    ret = str.substring( istart + param.length() + 1);
  else
    ret = str.substring( istart + param.length() + 1, iend );
  
  return ret;
}

 
  public static void initEncodings()
  {
    // If the property is null, both vectors stay empty but are not null.
    snapshotEncodings = System.getProperty("video.snapshot.encodings");
    snapshotUrls   = new Vector();
    snapshotLabels = new Vector();
    if( snapshotEncodings != null )
    {
      int width, height;
      Vector jpegEncodings = filterTokens(snapshotEncodings, "encoding=jpeg");
      String encoding, defUrl = null;

      for(int i = 0; i < jpegEncodings.size(); i++)
      {
        encoding = (String)jpegEncodings.elementAt(i);
        width  = getIntParam(encoding, "width");
        height = getIntParam(encoding, "height");
        // An encoding with neither width nor height is listed as "Default" and kept as the base
        // for generated sizes.
        if( width == -1 && height == -1 ) {
          defUrl = encoding;
          addEncoding(encoding, "Default");
        }
        else if( width <= 320 && height <= 320) {
          addEncoding(encoding, sizeLabel(width, height));
        }
      }

      // If the only JPEG encoding has no size, two sized variants are added from it.
      if( jpegEncodings.size() == 1 && defUrl != null) { 
        addSizedEncoding(defUrl, 160, 120);
        addSizedEncoding(defUrl, 320, 240);
      }
    }
  }

  private static void addSizedEncoding(String base, int w, int h)
  {
    // Example: "encoding=jpeg" becomes "encoding=jpeg&width=160&height=120" with the label "160 x
    // 120".
    base += "&width=" + w + "&height=" + h;
    addEncoding(base, sizeLabel(w, h));
  }

  private static void addEncoding(String enc, String label)
  {
    // A URL already in the list is skipped, so both vectors keep the same length.
    if( snapshotUrls.contains(enc) )
      return;
    snapshotUrls.addElement(enc);
    snapshotLabels.addElement(label);
  }
  
  private static String sizeLabel(int width, int height)
  {
    String label = width + " x " + height;
    return label; 
  }

  private static Vector filterTokens(String str, String pattern)
  {
    Vector tokens = new Vector();
    if( str == null )
      return tokens;
    int tend = 0;
    int tstart = 0;
    String token;

    // Splits on single spaces and skips the empty tokens that double spaces leave. Example:
    // "encoding=JPEG  encoding=png" keeps only "encoding=JPEG", because the match is made on the
    // lowercased token.
    while( tend != -1 ) 
    {
      tend = str.indexOf(" ", tstart);
      int tstop = (tend == -1) ? str.length() : tend;
    
      if( tstop != tstart ) {  
        token = str.substring(tstart, tstop);
        if( pattern != null && token.toLowerCase().indexOf(pattern) != -1 )
          tokens.addElement(token);
      }
    
      tstart = tend + 1;
    }
  
    return tokens;
  }

}
