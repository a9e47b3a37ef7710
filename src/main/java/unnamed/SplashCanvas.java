/*
 * A full-screen canvas that a timer repaints every 100 ms. The first paint builds the widget tree,
 * because only then are the full-screen width and height settled. At that point it also picks
 * soft-key codes from the platform property. Every paint afterwards advances the spinner and
 * paints the tree. ready turns true once that setup is done, and stopTimer ends the repaints.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends Canvas
{

  private Spinner spinner;
  private Panel root;
  private Timer repaintTimer;

  public SplashCanvas()
  {
    this.root = null;
    this.ready = false;
    this.leftSoftKey = -6;
    this.rightSoftKey = -7;
    this.isNokia = false;
    this.setFullScreenMode(true);
    this.repaintTimer = new Timer();
    this.repaintTimer.schedule(new TimerTask()
    {
      public final void run()
      {
        SplashCanvas.this.repaint();
      }
    }, 100L, 100L);
  }

  private void initialize()
  {
    Panel panel;
    ImageView splash;
    try
    {
      String platform;
      this.isNokia = (platform = System.getProperty("microedition.platform")) != null && platform.startsWith("Nokia");

      // Known platform prefixes keep the -6/-7 codes, and a 3-character prefix found in the list
      // selects -1/-4.
      if ((platform != null) && (this.isNokia || platform.startsWith("Sony")))
      {
        this.leftSoftKey = -6;
        this.rightSoftKey = -7;
      }
      else if (platform != null && platform.length() >= 3 && "M65 M6C M6V C65 CX6 S65 S6V S6C SK6 SIE SXG".indexOf(platform.substring(0, 3)) != -1)
      {
        this.leftSoftKey = -1;
        this.rightSoftKey = -4;
      }
      else if (this.getGameAction(-3) != Canvas.LEFT)
      {
        this.leftSoftKey = -21;
        this.rightSoftKey = -22;
      }
    }
    catch (Exception e)
    {
      this.leftSoftKey = -21;
      this.rightSoftKey = -22;
    }

    this.root = new Panel();
    this.root.setWidth(this.getWidth());
    this.root.setHeight(this.getHeight());
    this.root.setBackgroundColor(16777215);
    // A vertical stack: the root has a fixed size, so the plain Panel spacers split whatever
    // height the spinner and the inner panel leave.
    this.root.layoutMode = 1;
    // Plain Panel children have no fixed height, so they share the leftover vertical space as
    // spacers.
    this.root.addChild(new Panel());
    this.root.addChild(this.spinner = new Spinner(9945102, 13361287, 13953170, 15266503));
    // 3 is HCENTER|VCENTER. In a vertical stack only the horizontal part has an effect, because
    // positionY is not called.
    this.spinner.alignment = 3;
    (panel = new Panel()).layoutMode = 1;
    panel.addChild(new Panel());
    panel.addChild(new Panel());
    (splash = new ImageView("/splash.png")).alignment = 1;
    panel.addChild(splash);
    panel.addChild(new Panel());
    this.root.addChild(panel);
    this.root.layout();
    this.ready = true;
  }

  public final void paint(Graphics g)
  {
    if (this.root == null)
    {
      this.initialize();
    }

    // The spinner is advanced once per paint, so the 100 ms timer sets its pace.
    this.spinner.advance();
    this.root.paint(g);
  }

  public final void stopTimer()
  {
    this.repaintTimer.cancel();
  }

  public boolean ready;
  public int leftSoftKey;
  public int rightSoftKey;
  public boolean isNokia;
}
