/*
 * Starts the game as a MIDlet: the constructor builds the ForestCanvas and records the instance,
 * startApp shows the canvas, and quit ends the application through that instance.
 */
package Forest;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet 
{
   private ForestCanvas gameScreen;
   private static CatMID instance;

   public CatMID() 
   {
      gameScreen = new ForestCanvas();
      instance = this;
   }

   public void startApp() 
   {
      if (gameScreen == null) gameScreen = new ForestCanvas();
      Display.getDisplay(this).setCurrent(gameScreen);
   }

   public void pauseApp() {}

   public void destroyApp(boolean unconditional) {}

   public static void quit() {instance.destroyApp(true); instance.notifyDestroyed(); instance = null;}
}
