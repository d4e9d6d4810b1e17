/*
 * Runs the real game inside this JVM under a headless emulator and drives it as a player would.
 * startGame tees standard output into printed and waits for the canvas; press and tap send key
 * events through the host; get, set and table read and write GameCanvas fields by name through
 * reflection. Every wait polls a condition against a deadline. The helpers share the static canvas
 * and printed, which startGame must fill before any other call.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game the way its host does, MicroEmulator's Headless starting MetalPanic in this
 * JVM, and drives the running GameCanvas with the phone's key codes. Each test class gets a fresh
 * JVM and so a fresh game.
 */
abstract class GameHarness {
   /**
    * The phone's key codes for the joystick and soft keys. Digits go to the game as their
    * character codes, such as 56 for 8.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   /**
    * The value that the game's keyCode field holds when no key is down; release waits for it.
    */
   static final int NO_KEY = 8888;
   /** What the game and its host print, for the platform's URL requests. */
   static final StringBuffer printed = new StringBuffer();
   static Canvas canvas;

   /** Starts the MIDlet and waits until its canvas is shown and the intro runs. */
   static void startGame() throws Exception {
      final PrintStream original = System.out;
      // Copies every byte to the old stream as well, one char per byte, which keeps ASCII text
      // such as the URL line searchable. Autoflush is on.
      System.setOut(new PrintStream(new OutputStream() {
         public void write(int b) {
            printed.append((char)b);
            original.write(b);
         }
      }, true));
      // Runs the host on a thread of its own so this thread can go on waiting. The system class
      // loader makes MetalPanic here the same class that the host loads, so its instance is
      // visible to the tests.
      new Thread(() -> Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "MetalPanic"})).start();
      waitFor("the MIDlet to start", () -> MetalPanic.instance != null, 20000);
      // Asked while the MIDlet is still starting, the display may stay empty.
      Thread.sleep(300);
      waitFor("the canvas to show", () -> Display.getDisplay(MetalPanic.instance).getCurrent() != null, 20000);
      canvas = (Canvas)Display.getDisplay(MetalPanic.instance).getCurrent();
   }

   /** Starts the game and passes the intro with a key, as a player does, up to the main menu. */
   static void startAtMainMenu() throws Exception {
      startGame();
      waitFor("the intro's prompt", () -> get("screenState") == 0 && get("subState") == 3, 30000);
      press(SELECT, "the main menu", () -> get("screenState") == 1);
   }

   /** Holds a key, through the host's key events, until the game has acted on it. */
   static void press(int code, String what, BooleanSupplier acted) {
      hold(code);
      // The key is released in finally, so a timed-out wait, which throws, never leaves it held
      // into the next test.
      try {
         waitFor(what, acted, 20000);
      } finally {
         release(code);
      }
   }

   /** Holds a key for a few frames, for a key that the game takes without a visible change. */
   static void tap(int code) {
      hold(code);
      frames(3);
      release(code);
   }

   static void hold(int code) {
      // Sending the key through the host's display access gives it the same path as a key event
      // from the device.
      MIDletBridge.getMIDletAccess(MetalPanic.instance).getDisplayAccess().keyPressed(code);
   }

   static void release(int code) {
      MIDletBridge.getMIDletAccess(MetalPanic.instance).getDisplayAccess().keyReleased(code);
      // Waiting for the game to see the release keeps the next press of the same key from merging
      // with this one.
      waitFor("the key's release", () -> get("keyCode") == NO_KEY, 5000);
   }

   static void waitFor(String what, BooleanSupplier condition, long millis) {
      long end = System.currentTimeMillis() + millis;
      // The condition is checked before the deadline, so one that holds at the last poll still
      // passes. fail throws and so ends the wait.
      while(!condition.getAsBoolean()) {
         if(System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         sleep(5);
      }
   }

   /** Lets the game's own thread run for about this many frames. */
   static void frames(int count) {
      sleep(count * 80L);
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static Field field(String name) {
      try {
         // Looked up by class name on every call, private fields included, since the tests reach
         // straight into GameCanvas.
         Field field = Class.forName("GameCanvas").getDeclaredField(name);
         field.setAccessible(true);
         return field;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** A number or boolean field of the game, as an int. */
   static int get(String name) {
      Object value = value(name);
      // A boolean reads as 1 or 0; a field of any other non-number type throws ClassCastException.
      return value instanceof Boolean ? ((Boolean)value ? 1 : 0) : ((Number)value).intValue();
   }

   static Object value(String name) {
      try {
         return field(name).get(canvas);
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }

   static void set(String name, int value) {
      Field field = field(name);
      try {
         // Field.setInt does not narrow to short or byte, so those types get their own setter. The
         // cast truncates, so 200 written to a byte field reads back as -56.
         if(field.getType() == short.class) {
            field.setShort(canvas, (short)value);
         } else if(field.getType() == byte.class) {
            field.setByte(canvas, (byte)value);
         } else if(field.getType() == boolean.class) {
            field.setBoolean(canvas, value != 0);
         } else {
            field.setInt(canvas, value);
         }
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }

   static short[][] table(String name) {
      // This is the game's own array, not a copy, so writing into a row changes the running game.
      return (short[][])value(name);
   }

   /** The first active row of a pool whose column 1 holds this type, or -1. */
   static int find(String pool, int type) {
      return find(pool, 1, type);
   }

   /** The first active row of a pool with this value in this column, or -1. */
   static int find(String pool, int column, int value) {
      short[][] rows = table(pool);
      for(int i = 0; i < rows.length; ++i) {
         // Column 0 is 1 for an active row; inactive rows are skipped whatever they hold.
         if(rows[i][0] == 1 && rows[i][column] == value) {
            return i;
         }
      }
      return -1;
   }

   /** The RGB of a pixel of the screen that the host shows. */
   static int pixel(int x, int y) {
      J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
      int[] rgb = new int[1];
      ((J2SEMutableImage)display.getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   /**
    * Before each test of a class: play is left with the keys; any other screen that an earlier
    * test left behind is set back to the main menu. The cursor goes to the first entry.
    */
   static void backToMainMenu() {
      if(get("screenState") == 2) {
         // Play is left through the in-game menu, so the stage is closed the way a player closes
         // it.
         quitToMainMenu();
      }

      // Any other screen is forced straight to the menu through its fields.
      if(get("screenState") != 1 || get("subState") != 0) {
         set("screenState", 1);
         set("subState", 0);
      }

      // Each press waits for the index to change, so from entry 2 it takes two presses, 2 to 1 and
      // then 1 to 0.
      while(get("menuIndex") != 0) {
         int index = get("menuIndex");
         press(UP, "the cursor to move up", () -> get("menuIndex") != index);
      }
   }

   /** From the main menu: new game, the instructions, then left soft loads stage 0. */
   static void newGame() {
      press(SELECT, "the instructions", () -> get("screenState") == 5);
      press(LEFT_SOFT, "the stage to load", () -> get("screenState") == -2);
      waitFor("play", () -> get("screenState") == 2, 10000);
   }

   /** From play: the in-game menu, return to the main menu, and yes. */
   static void quitToMainMenu() {
      press(RIGHT_SOFT, "the in-game menu", () -> get("screenState") == 8);
      press(RIGHT_SOFT, "the confirmation", () -> get("screenState") == -6);
      press(LEFT_SOFT, "the main menu", () -> get("screenState") == 1);
   }

   /** Whether the host has ended the MIDlet: its launcher is current again. */
   static boolean ended() {
      return MIDletBridge.getCurrentMIDlet() != MetalPanic.instance;
   }

   static void assertPrinted(String text) {
      assertTrue("printed: " + text, printed.indexOf(text) >= 0);
   }
}
