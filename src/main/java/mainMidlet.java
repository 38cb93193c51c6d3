/*
 * MIDlet entry point that owns the GameScreen canvas. The constructor builds it, and startApp
 * shows it and starts its loop on first launch. exitApp drops the canvas and tells the platform
 * the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mainMidlet extends MIDlet
{
   private GameScreen gameCanvas;

   // optional APIs whose presence turns on the register captcha (GraphicsHelper.hasRequiredClasses)
   static byte[] encodedNameA = encodeName("javax.microedition.m3g.Graphics3D");
   static byte[] encodedNameB = encodeName("javax.microedition.m2g.ScalableGraphics");
   static byte[] encodedNameC = encodeName("javax.microedition.location.LocationProvider");

   // u16 LE byte length, then the name in UTF-16LE
   private static byte[] encodeName(String name)
   {
      // Two bytes per character plus the 2-byte prefix: the 33-character Graphics3D name gives 66
      // bytes of text in a 68-byte array.
      byte[] data = new byte[2 + (name.length() << 1)];
      GraphicsHelper.writeShortLE(data, 0, name.length() << 1);
      GraphicsHelper.writeString(data, 2, name);
      return data;
   }

   public mainMidlet()
   {
      gameCanvas = new GameScreen(this);
   }

   public void startApp()
   {
      // On first launch nothing is current yet, so the loop starts once; a resume after pause only
      // shows the canvas again.
      if (Display.getDisplay(this).getCurrent() == null)
      {
         Display.getDisplay(this).setCurrent(gameCanvas);
         gameCanvas.startLoop();
      }
      else
         Display.getDisplay(this).setCurrent(gameCanvas);
   }

   protected void pauseApp()
   {
   }

   protected void destroyApp(boolean unconditional)
   {
   }

   protected final void exitApp()
   {
      gameCanvas = null;
      destroyApp(true);
      notifyDestroyed();
   }
}
