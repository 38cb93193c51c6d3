import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mainMidlet extends MIDlet
{
   private GameScreen gameCanvas;

   public mainMidlet()
   {
      gameCanvas = new GameScreen(this);
   }

   public void startApp()
   {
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
