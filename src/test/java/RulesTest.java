/*
 * Checks the single rules that the play jobs depend on, in a running game returned to the main
 * menu before each test. The helpers write rows straight into the game's live pickup and enemy
 * tables. A test can thus stage a pickup, block or enemy exactly where it wants and watch the
 * game's own thread react.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on: the shop's prices, the pickups, the blocks, and five faults
 * once seen in play.
 */
public class RulesTest extends GameHarness {
   /** explode3.png's colour. */
   static final int EXPLOSION = 0xffdc96;

   @BeforeClass
   public static void start() throws Exception {
      startAtMainMenu();
   }

   @Before
   public void atMainMenu() {
      backToMainMenu();
   }

   /** A new game, once the player stands on the floor and stage 0's first walker is down. */
   static void standingInStage0() {
      newGame();
      waitFor("the walker to fall", () -> get("score") == 5, 10000);
      waitFor("the player to stand", () -> get("playerState") == 0 && get("playerY") == 139, 5000);
   }

   /** Puts a pickup in the last pickup slot. */
   static short[] place(int type, int x, int y, int hp) {
      // Every call writes row 9, so a second place replaces the first, and any array returned
      // earlier now shows the new pickup.
      short[] pickup = table("pickups")[9];
      pickup[1] = (short)type;
      pickup[2] = (short)x;
      pickup[3] = (short)y;
      pickup[4] = (short)hp;
      // The active flag is written last, so the row is marked active only after its fields are
      // set.
      pickup[0] = 1;
      return pickup;
   }

   /** Drops the player from above onto a pickup on the floor; the fall collects it. */
   static short[] fallOnto(int type) {
      // The pickup goes at the player's x on the floor, y 139. Setting y 100 with state 5 makes
      // the player fall onto it.
      short[] pickup = place(type, get("playerX"), 139, 0);
      set("playerY", 100);
      set("playerState", 5);
      return pickup;
   }

   @Test
   public void shopPricesAtAndBelowAndRefillAtFullHealth() {
      press(SELECT, "the instructions", () -> get("screenState") == 5);
      press(RIGHT_SOFT, "the shop", () -> get("subState") == 2);
      // The refill is not sold at full health.
      set("coins", 100);
      tap(LEFT_SOFT);
      assertEquals(100, get("coins"));
      assertEquals(0, get("notEnoughCoins"));
      // At full health, the first slot's text is swapped for a message.
      assertEquals("体力满，不用购买", ((String[][])value("shopItems"))[0][0]);
      set("health", 50);
      // The refill costs 50, so 100 coins leave 50.
      press(LEFT_SOFT, "the refill", () -> get("health") == 100);
      assertEquals(50, get("coins"));
      // Weapon 0 costs 20: 19 coins are short, 20 are enough.
      set("weapon", 1);
      set("coins", 19);
      press(RIGHT, "weapon 0", () -> get("shopCursor") == 1);
      press(LEFT_SOFT, "the low balance message", () -> get("notEnoughCoins") == 1);
      assertEquals(19, get("coins"));
      assertEquals(1, get("weapon"));
      set("coins", 20);
      press(LEFT_SOFT, "weapon 0", () -> get("weapon") == 0);
      assertEquals(0, get("coins"));
      // Ten grenades for 50, in the last slot; the cursor stays there at both edges.
      set("coins", 50);
      int bombs = get("bombs");
      press(DOWN, "the second row", () -> get("shopCursor") == 4);
      // Slot 5 is row 1, column 2: 3 times 1 plus 2.
      press(RIGHT, "the grenades", () -> get("shopCursor") == 5);
      tap(RIGHT);
      tap(DOWN);
      assertEquals(5, get("shopCursor"));
      press(LEFT_SOFT, "ten grenades", () -> get("bombs") == bombs + 10);
      assertEquals(0, get("coins"));
      press(UP, "the first row", () -> get("shopCursor") == 2);
      tap(UP);
      assertEquals(2, get("shopCursor"));
      press(RIGHT_SOFT, "the stage to load", () -> get("screenState") == -2);
      waitFor("play", () -> get("screenState") == 2, 5000);
   }

   @Test
   public void pickupsApplyTheirEffects() {
      standingInStage0();
      set("health", 80);
      short[] pickup = fallOnto(11);
      waitFor("the health pickup", () -> pickup[0] == 0, 3000);
      // From 80, the 50-point health pickup stops at 100.
      assertEquals(100, get("health"));
      // Type 13 gives weapon 3, type 14 gives weapon 2, and type 15 gives ten grenades.
      fallOnto(13);
      waitFor("weapon 3", () -> get("weapon") == 3, 3000);
      fallOnto(14);
      waitFor("weapon 2", () -> get("weapon") == 2, 3000);
      int bombs = get("bombs");
      fallOnto(15);
      waitFor("ten grenades", () -> get("bombs") == bombs + 10, 3000);
      // The drifting platforms drift.
      short[] platform = place(18, 150, 40, 0);
      int x = platform[2];
      waitFor("a drift", () -> platform[2] != x, 3000);
      platform[0] = 0;
      // The restart pickup loads the stage again.
      set("scrollX", 40);
      // With the scroll set to 40, the reset to 0 after the reload shows.
      waitFor("the player to stand", () -> get("playerState") == 0, 3000);
      // Type 19 reloads the stage through screenState -2.
      fallOnto(19);
      waitFor("the stage to load again", () -> get("screenState") == -2, 3000);
      assertEquals(0, get("scrollX"));
      waitFor("play", () -> get("screenState") == 2, 5000);
   }

   @Test
   public void blocksStopWalkingAndAbsorbBullets() {
      standingInStage0();
      // Type 10 at x 40 stops the walk from x 20 and takes bullets without breaking.
      short[] block = place(10, 40, 150, 0);
      hold(RIGHT);
      waitFor("the walk", () -> get("playerState") == 1, 3000);
      waitFor("a shot to end on the block", () -> find("effects", 1) >= 0, 3000);
      frames(3);
      release(RIGHT);
      assertEquals(20, get("playerX"));
      assertEquals(0, get("scrollX"));
      assertEquals(1, block[0]);
      // Type 9 loses the bullet's damage on each hit and breaks at 0.
      place(9, 40, 150, 10);
      waitFor("a hit", () -> block[4] == 5, 3000);
      waitFor("the block to break", () -> block[0] == 0 && find("effects", 3) >= 0, 3000);
   }

   @Test
   public void kindFiveExplosionShows() {
      standingInStage0();
      // An enemy of type 8 with no hit points left dies on the next frame, with a kind 5 effect
      // 15 pixels above it.
      short[] enemy = table("enemies")[9];
      // Row 9 of enemies is filled with its flag written last, as in place.
      enemy[1] = 8;
      enemy[2] = 100;
      enemy[3] = 60;
      enemy[4] = -1;
      enemy[0] = 1;
      waitFor("the explosion on screen", () -> pixel(124, 112 + 45 + 24) == EXPLOSION, 3000);
   }

   @Test
   public void blockedLeftWalkStaysPut() {
      standingInStage0();
      place(10, 10, 150, 0);
      hold(LEFT);
      waitFor("the walk", () -> get("playerState") == 1, 3000);
      int most = 0;
      // Samples x every 5 ms for 800 ms, so even a one-frame step away from 20 would show.
      for(long end = System.currentTimeMillis() + 800; System.currentTimeMillis() < end; sleep(5)) {
         most = Math.max(most, get("playerX"));
      }

      release(LEFT);
      assertEquals(20, most);
   }

   @Test
   public void boss23StaysInThePlayfield() {
      standingInStage0();
      // Boss 23 in phase 1, coming down.
      short[] boss = table("enemies")[9];
      // The copy skips index 0, so the flag is set only after the other nine columns.
      short[] descending = {1, 23, 100, 100, 600, 1, 1, 1, 1, 0};
      System.arraycopy(descending, 1, boss, 1, 9);
      boss[0] = 1;
      int lowest = 0;
      // Column 8 stays 1 while the boss descends; the loop tracks its lowest y.
      while(boss[8] == 1) {
         lowest = Math.max(lowest, boss[3]);
         assertTrue("boss 23 at y " + lowest, lowest < 300);
         sleep(5);
      }

      // Its 68-pixel sprite is drawn from y - 30, above the playfield's bottom at 208.
      assertTrue("boss 23 down to y " + lowest, lowest - 30 + 68 <= 208);
   }

   @Test
   public void shopTakesKeysAfterBattleHelp() {
      standingInStage0();
      press(RIGHT_SOFT, "the in-game menu", () -> get("screenState") == 8);
      press(DOWN, "battle help", () -> get("gameMenuIndex") == 1);
      // Waiting for buttonImage makes sure the help's image has loaded before play resumes.
      press(SELECT, "the help", () -> get("gameSubState") == 2 && value("buttonImage") != null);
      press(RIGHT_SOFT, "the menu", () -> get("gameSubState") == 0);
      press(SELECT, "play", () -> get("screenState") == 2);
      // Walking right into a type 18 pickup placed beside the player opens the shop.
      place(18, get("playerX") + 4, get("playerY") + 10, 0);
      press(RIGHT, "the shop", () -> get("screenState") == 7);
      press(RIGHT, "the shop's cursor", () -> get("shopCol") == 1);
      press(RIGHT_SOFT, "the next stage", () -> get("screenState") == -2);
      waitFor("play", () -> get("screenState") == 2, 5000);
   }

   @Test
   public void climbDownEndsOnThePlatform() {
      standingInStage0();
      // map00's platform, row 8, spans columns 12 to 18; the climbable stands on it in column 13.
      set("playerX", 222);
      set("playerY", 91);
      press(UP, "a climb", () -> get("playerState") == 7 && get("playerY") < 91);
      // From y 59 down in steps of 8, the step to 91 reaches the platform.
      set("playerY", 59);
      // From y 59 the steps go 67, 75, 83 and 91; the climb must end there and not pass 128.
      press(DOWN, "the climb to end", () -> get("playerState") != 7 || get("playerY") > 128);
      assertEquals(91, get("playerY"));
   }
}
