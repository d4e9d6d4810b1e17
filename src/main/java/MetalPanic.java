/*
 * Gives the game's one canvas to the phone's display and lets that canvas end the run. Because
 * startApp reuses the canvas, a resume after a pause keeps the game where it stood.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It holds the one GameCanvas: the first startApp creates it,
 * and a later startApp, after a pause, shows the same canvas again. GameCanvas reaches the
 * MIDlet through instance, and ends it with destroyApp(true) when its loop stops.
 */
public final class MetalPanic extends MIDlet {
   static MetalPanic instance;
   private GameCanvas canvas;

   public MetalPanic() {
      instance = this;
   }

   protected void startApp() {
      if(this.canvas == null) {
         this.canvas = new GameCanvas();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      // notifyDestroyed tells the host that the MIDlet has ended, whatever unconditional says.
      this.notifyDestroyed();
   }
}
