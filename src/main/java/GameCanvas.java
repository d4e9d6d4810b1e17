/*
 * Runs a side-scrolling shooter on one MIDP canvas: a background thread calls repaint and
 * serviceRepaints about every 80 ms, and paint draws the screen that screenState selects, usually
 * advancing that screen's logic too, from intro and menus through loading, play, shop, win, game
 * over and exit. Input is latched rather than queued: keyPressed stores one code, keyReleased
 * writes 8888 back, and each screen consumes a key by resetting it to 8888. During play, map cells
 * that enter the drawn window spawn enemies and pickups into fixed slot arrays, which drawEnemies,
 * drawBullets, updateBullet, drawEffects and checkPlayerHit update in place while scrollWorld
 * shifts them as the view advances. Progress is written to and read back from a record store in
 * one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Most game state is changed inside paint and the methods it calls, which the run thread drives
 * through serviceRepaints; the key callbacks only write keyCode, and hideNotify switches to the
 * pause screen. Most images are loaded lazily when first drawn and set back to null, followed by
 * System.gc, when their screen is left.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Used only by enemy type 23 to pick its next attack phase.
    */
   private Random random = new Random();
   /**
    * Static, so shared by every instance; playBgm closes any previous player before creating a new
    * one, while stopBgm and closeBgm leave this reference in place.
    */
   private static Player bgmPlayer;
   /**
    * Copied from SoundSettings.soundOn on the first intro frame, flipped by the sound menu, and
    * checked before music restarts after a pause.
    */
   private boolean soundOn = true;
   /**
    * Set to 240 in the constructor rather than read from the canvas; menu, HUD and playfield
    * coordinates throughout are laid out for a 240 by 320 screen.
    */
   private static int screenWidth;
   private static int screenHeight;
   private int score = 0;
   /**
    * Clamped to 0..999 by the run loop after every frame, so rewards and purchases can leave it
    * out of range for at most one frame.
    */
   private int coins = 0;
   /**
    * Static bitmap fonts loaded on first use by drawText and kept afterwards.
    */
   private static Image fontImage;
   private static Image numberImage;
   /**
    * Face 0, style 0 and size 8 are the system face, plain style and small size.
    */
   private Font font = Font.getFont(0, 0, 8);
   /**
    * Loop flag for run; the exit prompt and closing screen clear it, after which run calls
    * destroyApp on MetalPanic.instance.
    */
   private static boolean running;
   /**
    * Stage index used here as 0 to 2: it picks the map file, the backdrop and boss sheets, and
    * whether a win returns to the menu or opens the shop.
    */
   private short stage;
   /**
    * World scroll in pixels. Only scrollWorld raises it, 4 at a time, and resetLevel sets it back
    * to 0; tile drawing and isGroundFree add it to screen x to find world columns.
    */
   private short scrollX = 0;
   private short scrollY = 0;
   /**
    * Read from the map file as unsigned bytes, so each can be 0 to 255.
    */
   private short mapWidth = 0;
   private short mapHeight = 0;
   /**
    * Indexed [column][row]. Each value is a tile number in map.png, whose tiles are laid out six
    * per row; 0 is left undrawn.
    */
   private byte[][] tileMap = null;
   /**
    * Same shape as tileMap; isGroundFree treats 0 as passable and every other value as solid.
    */
   private byte[][] collisionMap = null;
   /**
    * Spawn codes per cell: 3 to 8 and 20 and above create enemies, 0 to 2 and 9 to 19 create
    * pickups, and -1 marks a consumed cell, which matches neither range.
    */
   private byte[][] spawnMap = null;
   // per bullet: active, owner (0 player, 1 enemy), type, x, y, dx, dy, frame
   private short[][] bullets = new short[100][8];
   // per bullet type: [1] speed, [2] fire delay, [3] damage
   private static byte[][] bulletStats;
   // per enemy: active, type, x, y, hp, death frames, frame, facing, phase, timer
   private short[][] enemies = new short[10][10];
   // per effect: active, kind, x, y, image index, frame
   private short[][] effects = new short[50][6];
   // per pickup: active, type, x, y, hp
   private short[][] pickups = new short[10][5];
   /**
    * Sprite frame chosen in paint: each value 0 to 10 selects a region of hero.png or hero1.png,
    * and any other value draws no player.
    */
   private int playerPose = 0;
   /**
    * Player position in playfield coordinates, that is, 112 pixels below screen y. Rightward moves
    * stop at x 200 unless the world scrolls instead.
    */
   private int playerX = 20;
   private int playerY = 20;
   /**
    * Extra lives; when health falls to zero or below, onStageEvent spends one, or ends the game if
    * none are left.
    */
   private short lives = 2;
   /**
    * Kept at or below 100 by pickups and the shop; the HUD shows health / 8 of 12 segments. Damage
    * can drive it below zero before paint checks it.
    */
   private short health = 100;
   /**
    * Grenade count shown on the HUD; each throw with key 48 spends one, and pickups and the shop
    * add ten.
    */
   private short bombs = 10;
   /**
    * Movement state run by the switch in paint: 0 standing, 1 walking, 2 rising jump, 3 aiming up,
    * 4 low pose, 5 falling, 7 on a ladder, 8 and 9 jumping left and right. It starts at 5, so the
    * player first falls until isGroundFree finds ground.
    */
   private byte playerState = 5;
   /**
    * Row of bulletStats used for auto-fire: weapons 0 to 2 fire one bullet of that type, and
    * weapon 3 fires five bullets of types 3 to 7.
    */
   private byte weapon = 0;
   /**
    * Shot direction: 0 right, 1 left, 3 and 2 up (set while moveDir is 0 and 1), and 4 while
    * jumping or on a ladder, a value for which auto-fire spawns nothing.
    */
   private byte facing = 0;
   /**
    * 0 faces right and draws from hero.png; 1 faces left and draws from hero1.png.
    */
   private byte moveDir = 0;
   /**
    * With 7, a jump rises on six frames: stateTimer is decremented first, and the player climbs 10
    * pixels while the new value is 6 down to 1, 60 pixels in all, then falls.
    */
   private int jumpFrames = 7;
   /**
    * Set by the diagonal jump keys so that the following fall keeps drifting 6 pixels per frame
    * sideways; both flags are cleared on landing.
    */
   private boolean moveLeft = false;
   private boolean moveRight = false;
   /**
    * Title art; loaded in intro step 2 and dropped once a key leaves the title.
    */
   private Image titleImage;
   /**
    * Background shared by the main menu, the in-game menu and the sound menu; freed when a game
    * starts or resumes.
    */
   private Image backgroundImage;
   /**
    * Per-stage playfield backdrop, swapped along with the boss sheets whenever a stage is loaded.
    */
   private Image stageBackground;
   private Image mapTiles;
   private Image heroSprite;
   private Image heroSpriteAlt;
   private Image bloodBar;
   /**
    * Enemy sheets loaded once at the end of the intro and kept for all stages.
    */
   private Image[] enemyImages = new Image[5];
   /**
    * Boss sheets per stage: slot 2 is drawn for enemy type 21, slot 1 for type 22 and slot 0 for
    * type 23.
    */
   private Image[] bossImages = new Image[3];
   /**
    * Filled from six bullet sheets at the end of the intro; drawBullets chooses the slot by owner
    * and bullet type.
    */
   private Image[] bulletImages = new Image[6];
   /**
    * Effect sheets; an effect's image index 0 to 3 selects one of the four that are loaded.
    */
   private Image[] explosionImages = new Image[5];
   private Image propertyImage;
   private Image hudSymbol;
   private Image hudIcon;
   private Image shopMarker;
   /**
    * Screen selector for paint: -6 menu-return confirmation, -4 exit prompt, -3 closing screen, -2
    * loading bar, -1 pause, 0 intro, 1 main menu, 2 play, 4 game over, 5 instructions, 6 win, 7
    * shop, 8 in-game menu.
    */
   private int screenState = 0;
   /**
    * Step within the intro, main menu or instructions screen; each of those switches on it.
    */
   private int subState = 0;
   /**
    * Last key seen, with 8888 meaning none. keyPressed and keyReleased write it from the event
    * thread, and screens that act on a press set it back to 8888 so each press is handled once.
    */
   private int keyCode = 0;
   /**
    * Shown through drawDialog, which breaks it at newlines and shows eight lines per page.
    */
   private String helpText = "[操作说明]\n上键/2键：向上跳\n下键/8键：趴下\n左键/4键：左移\n右键/6键：右移\n5键/中键确认：\n向上开火\n1键：左跳\n3键：右跳\n0键：投掷手雷\n右软键：呼出菜单\n左软键：确认";
   private String aboutText = "关于\n示例游戏工作室\n客服电话：\n000-00000000\n联系邮箱：service@studio.example";
   private String[] mainMenuItems = new String[]{
      "开始游戏", "继续游戏", "游戏帮助", "游戏设置", "游戏关于", "更多游戏", "游戏结束"
   };
   private Image sceneImage;
   private long nowMillis = 0L;
   private long lastSlideMillis = 0L;
   private int sceneFrame = 0;
   private long frameStartMillis;
   private long sleepMillis = 0L;
   /**
    * Screen to return to after a pause; -5 means not paused, which hideNotify checks so a second
    * hide does not record the pause screen itself.
    */
   private int stateBeforePause = -5;
   /**
    * Zero-based page for drawDialog; the help and about texts share it and nothing resets it
    * between them.
    */
   private int textPage = 0;
   /**
    * Set by callers before drawDialog to show a page hint; the about text leaves it as it is.
    */
   private boolean hasMorePages;
   /**
    * Cell widths in num.png and Font.png as used by drawText.
    */
   private int digitWidth = 7;
   private int charWidth = 8;
   private int idleCounter = 0;
   /**
    * Frame counter for the blinking prompt on the title.
    */
   private int promptBlink;
   private Image[] introImages;
   /**
    * Frames of the title animation, counted 0 to 33.
    */
   private int introFrame;
   private Image loadingBackground;
   private Image loadingBarFill;
   private Image loadingBarFrame;
   /**
    * Frames shown on the loading screen; the bar is revealed 6 pixels per frame and the screen
    * ends after frame 30.
    */
   private int loadingProgress;
   private Image cgImage;
   /**
    * Frames of the opening scroll; the art moves 10 pixels per frame for 48 frames.
    */
   private int cgFrame;
   /**
    * Random jitter for the title shake and the instruction image.
    */
   private Random shakeRandom = new Random();
   /**
    * Main-menu cursor 0 to 6; confirming sets subState to this value plus one.
    */
   private byte menuIndex = 0;
   private Image menuBackground;
   private Image menuCursor;
   /**
    * In-game menu cursor 0 to 3; confirming sets gameSubState to this value plus one.
    */
   private byte gameMenuIndex = 0;
   private String[] gameMenuItems = new String[]{"返回游戏", "战斗帮助", "战斗设置", "回主菜单"};
   private Image soundMenuImage;
   /**
    * 0 when sound is on and 1 when off; recomputed every frame to place the cursor.
    */
   private int soundIndex;
   private Image gameMenuImage;
   /**
    * Step of the in-game menu: 0 list, 1 resume, 2 help, 3 sound, 4 save.
    */
   private int gameSubState;
   private Image recordImage;
   /**
    * Frames the save confirmation has shown; the record is written only while it is 0.
    */
   private int saveFrame;
   private Image winImage;
   private Image overImage;
   /**
    * Frames shown on the win or game-over screen; both leave once it passes 50 and set it back to
    * 0.
    */
   private int endFrame;
   private byte aboutPage = 0;
   private String[] instructionLines;
   private Image buttonImage;
   private Image instructionImage;
   /**
    * True from a new game until its first stage loads; tells the shop whether leaving loads the
    * first stage or advances to the next.
    */
   private boolean firstEntry = true;
   /**
    * Set by a purchase the player cannot afford; cleared by any cursor move or by leaving the
    * shop.
    */
   private boolean notEnoughCoins = false;
   /**
    * Shop cursor as a grid of three columns by two rows; shopCursor stays equal to shopRow * 3 +
    * shopCol and indexes shopItems.
    */
   private int shopCol = 0;
   private int shopRow = 0;
   /**
    * Left edge of the blinking highlight for each shop column.
    */
   private int[] shopSlotX = new int[]{33, 85, 142};
   private int shopCursor = 0;
   /**
    * Row 0 holds price lines and row 1 descriptions, six entries each in cursor order. Entry
    * [0][0] is rewritten every shop frame from the player's health.
    */
   private String[][] shopItems = new String[][]{
      {"售价50金币", "售价20金币", "售价60金币", "售价120金币", "售价180金币", "售价50金币"},
      {"购买后体力加满", "自带武器威力一般", "攻击速度加快", "火箭筒威力很大", "霰弹枪，攻击范围大", "手雷，1捆10枚"}
   };
   /**
    * Flipped every shop frame, so the highlight shows on alternate frames.
    */
   private boolean blinkToggle;
   private Image titleBackground = null;
   /**
    * Scratch values for drawing the tile map, recomputed on every play frame.
    */
   private int sheetCol;
   private int sheetRow;
   private int firstCol;
   private int firstRow;
   /**
    * Set to 1 by checkPlayerHit when a ladder pickup exists and up or down is held.
    */
   private byte climbFacing;
   /**
    * Shared frame counter: jump states count it down from jumpFrames, and the standing, walking
    * and aiming states use it as a two-frame toggle.
    */
   private int stateTimer = 0;
   /**
    * Counts up to the weapon's fire delay; 0 marks the frame a shot leaves, and jump states hold
    * it at 1.
    */
   private short fireTimer = 0;
   /**
    * Frames of invulnerability after contact damage; the player sprite blinks while it runs.
    */
   private short hurtTimer = 0;
   /**
    * Drive the sway of pickups 18 and 19. The counter advances once per active pickup per frame,
    * and the direction flips on every eleventh step.
    */
   private short waveCounter = 0;
   private short waveDirection = 0;
   private Image lastImage;
   /**
    * 1 when the exit prompt asks about opening the link and leaving, 0 for a plain exit question.
    */
   private int exitConfirm;
   /**
    * Opened with platformRequest from the exit prompt and the closing screen.
    */
   private String officialUrl = "http://portal.example/more";

   static {
      bgmPlayer = null;
      // Rows are bullet types 0 to 12. The player fires types 0 to 7 and 9 (the grenade); enemies
      // spawn types 0 to 3 and 8 to 11.
      bulletStats = new byte[][]{{0, 10, 6, 5, 0}, {0, 10, 3, 5, 10}, {0, 22, 10, 20, 2}, {0, 7, 10, 5, 5}, {0, 8, 10, 5, 5},
         {0, 9, 10, 5, 5}, {0, 8, 10, 5, 5}, {0, 7, 10, 5, 5}, {0, 9, 10, 10, 10}, {0, 10, 0, 20, 10},
         {0, 9, 10, 20, 10}, {0, 9, 10, 20, 10}, {0, 14, 10, 20, 10}};
   }

   /**
    * Fixes the screen size and loop flag, starts the frame thread (whose run sets screenState to
    * 0), then loads saved progress and switches to full screen.
    */
   public GameCanvas() {
      try {
         RecordStore store = RecordStore.openRecordStore("dycxj", true);
         if(store.getNumRecords() > 0) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            in.readInt();
            in.readBoolean();
            in.readUTF();
            in.close();
            bytes.close();
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Can't load Role RMS");
      }

      // Must be true before the thread starts, because run leaves its loop as soon as it reads
      // false.
      running = true;
      // 8888 is the no-key value every screen compares against.
      this.keyCode = 8888;
      screenWidth = 240;
      screenHeight = 320;
      (new Thread(this)).start();
      // Loads score, coins, stage, lives, health and weapon from the save so the continue option
      // can resume them.
      this.loadRecord();
      this.setFullScreenMode(true);
   }

   /**
    * Draws one frame of the current screen and, for most screens, also advances its logic and
    * consumes keyCode; run calls this about every 80 ms through serviceRepaints.
    */
   protected final void paint(Graphics graphics) {
      switch(this.screenState) {
      // Confirmation before leaving a stage for the main menu: -7 returns to the in-game menu, and
      // -6 frees the backdrop and boss sheets and opens the main menu.
      case -6:
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         this.applyGameFont(graphics);
         graphics.setColor(16777215);
         graphics.drawString("确认回主菜单", screenWidth / 2, screenHeight / 2, 17);
         graphics.drawString("是", 3, screenHeight - this.font.getHeight() - 2, 20);
         graphics.drawString("否", screenWidth - this.font.stringWidth("否") - 3, screenHeight - this.font.getHeight() - 2, 20);
         switch(this.keyCode) {
         case -7:
            this.keyCode = 8888;
            this.screenState = 8;
            this.gameSubState = 0;
            return;
         case -6:
            this.keyCode = 8888;
            this.stageBackground = null;
            this.bossImages[0] = null;
            this.bossImages[1] = null;
            this.bossImages[2] = null;
            System.gc();
            this.screenState = 1;
            this.subState = 0;
            this.gameMenuIndex = 0;
            return;
         default:
            return;
         }
      case -4:
         this.drawExitPrompt(graphics);
         return;
      case -3:
         this.drawClosingScreen(graphics);
         return;
      case -2:
         this.drawLoading(graphics);
         return;
      // Pause screen entered from hideNotify: any key restores the saved screen, marks the game
      // unpaused and restarts music if it is enabled.
      case -1:
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setColor(16777215);
         graphics.drawString("按任意键继续", screenWidth / 2, screenHeight / 2, 17);
         if(this.keyCode != 8888) {
            this.keyCode = 8888;
            this.screenState = this.stateBeforePause;
            this.stateBeforePause = -5;
            if(this.soundOn) {
               this.playBgm();
            }
         }

         return;
      case 0:
         this.drawIntro(graphics);
         return;
      case 1:
         this.drawMainMenu(graphics);
         return;
      case 2:
         // the playfield is drawn 112 pixels below the HUD
         graphics.translate(0, 112);
         // The clip starts at -112 in translated coordinates, so it still covers the whole screen,
         // and the backdrop drawn at -112 lands at the top.
         graphics.setClip(0, -112, screenWidth, screenHeight);
         if(this.stage <= 2) {
            graphics.drawImage(this.stageBackground, 0, -112, 20);
         }

         // firstCol is the first visible map column. Sixteen columns of 16 pixels (256) cover the
         // 240-pixel width, including a partly visible column. For example, scrollX 100 gives
         // columns 6 to 21. Rows 0 to 12 fill 13 × 16 = 208 pixels below the 112-pixel HUD. The
         // map must therefore be at least firstCol + 16 columns wide and 13 rows tall.
         this.firstCol = this.scrollX / 16;
         this.firstRow = 0;

         for(int col = this.firstCol; col < this.firstCol + 16; ++col) {
            for(int row = this.firstRow; row < 13; ++row) {
               // Tile number t sits at row t / 6 and column t % 6 of the six-wide sheet; for
               // example t 14 is row 2, column 2, so the sheet is drawn 32 pixels left of and
               // above the cell.
               this.sheetRow = this.tileMap[col][row] / 6;
               this.sheetCol = this.tileMap[col][row] - this.sheetRow * 6;
               // Clipping to this one 16-pixel cell lets the whole sheet be drawn while only the
               // chosen tile shows.
               graphics.setClip((col << 4) - this.scrollX, row << 4, 16, 16);
               if(this.tileMap[col][row] != 0) {
                  graphics.drawImage(this.mapTiles, (col << 4) - (this.sheetCol << 4) - this.scrollX, (row << 4) - (this.sheetRow << 4), 20);
               }

               // Enemy codes spawn the moment their cell enters the drawn window. The cell is set
               // to -1 even when all ten enemy slots are busy, so such an enemy is lost rather
               // than retried.
               if(this.spawnMap[col][row] >= 3 && this.spawnMap[col][row] <= 8 || this.spawnMap[col][row] >= 20) {
                  // spawnX and spawnY are this cell's screen coordinates after scrolling.
                  short type = this.spawnMap[col][row];
                  int spawnX = (col << 4) - this.scrollX;
                  int spawnY = row << 4;
                  int hp = 0;
                  int startFrame = 0;
                  // Starting hit points and animation frame per enemy type; codes above 23 keep 0
                  // hp and frame 0. Frame -1 fits the walkers, whose frame counter cycles -1, 0,
                  // 1.
                  if(type == 3) {
                     hp = 5;
                     startFrame = -1;
                  }

                  if(type == 4) {
                     hp = 30;
                     startFrame = 8;
                  }

                  if(type == 5) {
                     hp = 15;
                     startFrame = 8;
                  }

                  if(type == 6) {
                     hp = 20;
                     startFrame = -1;
                  }

                  if(type == 7) {
                     hp = 80;
                  }

                  if(type == 8) {
                     hp = 50;
                  }

                  if(type == 20) {
                     hp = 50;
                  }

                  if(type == 21) {
                     hp = 300;
                  }

                  if(type == 22) {
                     hp = 400;
                  }

                  if(type == 23) {
                     hp = 600;
                  }

                  // The first free slot is taken; a new enemy starts with 5 death frames, facing
                  // 1, phase 0 and a 30-frame attack timer.
                  for(int slot = 0; slot < 10; ++slot) {
                     if(this.enemies[slot][0] == 0) {
                        this.enemies[slot][0] = 1;
                        this.enemies[slot][1] = type;
                        this.enemies[slot][2] = (short)spawnX;
                        this.enemies[slot][3] = (short)spawnY;
                        this.enemies[slot][4] = (short)hp;
                        this.enemies[slot][5] = 5;
                        this.enemies[slot][6] = (short)startFrame;
                        this.enemies[slot][7] = 1;
                        this.enemies[slot][8] = 0;
                        this.enemies[slot][9] = 30;
                        break;
                     }
                  }

                  this.spawnMap[col][row] = -1;
               }

               // Pickup codes spawn the same way; only type 9, a breakable block, gets hit points
               // (40). Codes 0 to 2 also take a slot, and checkPlayerHit skips them for collection
               // because it requires a type above 2.
               if(this.spawnMap[col][row] >= 0 && this.spawnMap[col][row] <= 2 || this.spawnMap[col][row] >= 9 && this.spawnMap[col][row] <= 19) {
                  short type = this.spawnMap[col][row];
                  int spawnX = (col << 4) - this.scrollX;
                  int spawnY = row << 4;
                  int hp = 0;
                  if(type == 9) {
                     hp = 40;
                  }

                  for(int slot = 0; slot < 10; ++slot) {
                     if(this.pickups[slot][0] == 0) {
                        this.pickups[slot][0] = 1;
                        this.pickups[slot][1] = type;
                        this.pickups[slot][2] = (short)spawnX;
                        this.pickups[slot][3] = (short)spawnY;
                        this.pickups[slot][4] = (short)hp;
                        break;
                     }
                  }

                  this.spawnMap[col][row] = -1;
               }
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);

         // Pickups store screen positions, which scrollWorld keeps in step with the map; each is
         // checked and drawn here every frame.
         for(int i = 0; i < 10; ++i) {
            if(this.pickups[i][0] == 1) {
               // A pickup scrolled past the left edge frees its slot, but the rest of this pass
               // still runs for it.
               if(this.pickups[i][2] < 0) {
                  this.pickups[i][0] = 0;
               }

               // A breakable block whose hit points bullets have used up is freed, with an effect
               // of kind 3 placed over it.
               if(this.pickups[i][1] == 9 && this.pickups[i][4] <= 0) {
                  this.pickups[i][0] = 0;
                  this.spawnEffect((short)3, (short)(this.pickups[i][2] - 5), (short)(this.pickups[i][3] - 20));
               }

               // Types 10 to 17 are 16-pixel icons from property.png, most drawn 3 pixels low; the
               // source x and y pick the icon, and type 17 changes icon after stage 7.
               if(this.pickups[i][1] == 10) {
                  drawSprite(graphics, this.pickups[i][2], this.pickups[i][3] + 3, this.propertyImage, 32, 16, 16, 16, 20);
               }

               if(this.pickups[i][1] == 11) {
                  drawSprite(graphics, this.pickups[i][2], this.pickups[i][3] + 3, this.propertyImage, 0, 16, 16, 16, 20);
               }

               if(this.pickups[i][1] == 12) {
                  drawSprite(graphics, this.pickups[i][2], this.pickups[i][3] + 3, this.propertyImage, 0, 0, 16, 16, 20);
               }

               if(this.pickups[i][1] == 13) {
                  drawSprite(graphics, this.pickups[i][2], this.pickups[i][3] + 3, this.propertyImage, 16, 16, 16, 16, 20);
               }

               if(this.pickups[i][1] == 14) {
                  drawSprite(graphics, this.pickups[i][2], this.pickups[i][3] + 3, this.propertyImage, 32, 0, 16, 16, 20);
               }

               if(this.pickups[i][1] == 15) {
                  drawSprite(graphics, this.pickups[i][2], this.pickups[i][3] + 3, this.propertyImage, 16, 0, 16, 16, 20);
               }

               if(this.pickups[i][1] == 16) {
                  drawSprite(graphics, this.pickups[i][2] + 16, this.pickups[i][3], this.propertyImage, 16, 0, 16, 16, 20);
               }

               if(this.pickups[i][1] == 17) {
                  if(this.stage <= 7) {
                     drawSprite(graphics, this.pickups[i][2], this.pickups[i][3], this.propertyImage, 64, 0, 16, 16, 20);
                  } else {
                     drawSprite(graphics, this.pickups[i][2], this.pickups[i][3], this.propertyImage, 96, 16, 16, 16, 20);
                  }
               }

               if(this.waveCounter < 10) {
                  ++this.waveCounter;
               } else {
                  this.waveDirection = (short)(1 - this.waveDirection);
                  this.waveCounter = 0;
               }

               // Types 18 and 19 sway one pixel per frame in the shared wave direction and are
               // drawn as four 8-pixel pieces, 18 extending right of its x and 19 extending left.
               if(this.pickups[i][1] == 18) {
                  if(this.waveDirection == 0) {
                     ++this.pickups[i][2];
                  } else {
                     --this.pickups[i][2];
                  }

                  for(int part = 0; part < 4; ++part) {
                     drawSprite(graphics, this.pickups[i][2] + (part << 3), this.pickups[i][3], this.propertyImage, 120, 0, 8, 16, 20);
                  }
               }

               if(this.pickups[i][1] == 19) {
                  if(this.waveDirection == 0) {
                     ++this.pickups[i][2];
                  } else {
                     --this.pickups[i][2];
                  }

                  for(int part = 0; part < 4; ++part) {
                     drawSprite(graphics, this.pickups[i][2] - (part << 3), this.pickups[i][3], this.propertyImage, 112, 0, 8, 16, 20);
                  }
               }
            }
         }

         // Enemies are updated and drawn before the player, so damage they deal this frame is seen
         // by the health check just below.
         this.drawEnemies(graphics);
         // Zero or less health hands over to onStageEvent(2), which spends a life and respawns or
         // ends the game.
         if(this.health <= 0) {
            this.onStageEvent(2);
         }

         if(this.hurtTimer > 0) {
            --this.hurtTimer;
         }

         // The sprite is drawn only when hurtTimer, already decremented this frame, is 0, 2, 4 or
         // 6. A hit that sets 7 shows the player at 6, 4 and 2 and hides it at 5, 3 and 1; a boss
         // hit that sets 10 also hides it at 9, 8 and 7.
         if(this.moveDir == 0) {
            if(this.hurtTimer == 0 || this.hurtTimer == 2 || this.hurtTimer == 4 || this.hurtTimer == 6) {
               if(this.playerPose == 0 || this.playerPose == 2) {
                  // fireTimer is 0 only on the frame a shot was fired, so that frame shows the
                  // firing pose or flash.
                  if(this.fireTimer == 0) {
                     drawSprite(graphics, this.playerX, this.playerY, this.heroSprite, 0, 76, 33, 38, 20);
                  } else {
                     drawSprite(graphics, this.playerX, this.playerY, this.heroSprite, 0, 38, 24, 38, 20);
                  }
               }

               if(this.playerPose == 1) {
                  if(this.fireTimer == 0) {
                     drawSprite(graphics, this.playerX + 26, this.playerY + 14, this.heroSprite, 20, 78, 13, 7, 20);
                  }

                  drawSprite(graphics, this.playerX, this.playerY, this.heroSprite, 24, 38, 27, 38, 20);
               }

               if(this.playerPose == 3) {
                  if(this.fireTimer == 0) {
                     drawSprite(graphics, this.playerX + 26, this.playerY + 14, this.heroSprite, 20, 78, 13, 7, 20);
                  }

                  drawSprite(graphics, this.playerX, this.playerY, this.heroSprite, 51, 38, 27, 38, 20);
               }

               if(this.playerPose == 4) {
                  drawSprite(graphics, this.playerX, this.playerY, this.heroSprite, 34, 76, 19, 38, 20);
               }

               if(this.playerPose == 5) {
                  if(this.fireTimer == 0) {
                     drawSprite(graphics, this.playerX + 37, this.playerY + 14 + 11, this.heroSprite, 20, 78, 13, 7, 20);
                  }

                  drawSprite(graphics, this.playerX, this.playerY + 20, this.heroSprite, 56, 76, 37, 20, 20);
               }

               if(this.playerPose == 6) {
                  drawSprite(graphics, this.playerX, this.playerY, this.heroSprite, 34, 1, 21, 38, 20);
               }

               if(this.playerPose == 7) {
                  drawSprite(graphics, this.playerX, this.playerY + 16, this.heroSprite, 55, 0, 37, 23, 20);
               }

               if(this.playerPose == 8) {
                  if(this.fireTimer == 0) {
                     drawSprite(graphics, this.playerX, this.playerY - 13, this.heroSprite, 78, 18, 18, 46, 20);
                  }

                  drawSprite(graphics, this.playerX, this.playerY, this.heroSprite, 78, 30, 18, 44, 20);
               }

               if(this.playerPose == 9) {
                  drawSprite(graphics, this.playerX, this.playerY, this.heroSprite, 0, 0, 17, 29, 20);
               }

               if(this.playerPose == 10) {
                  drawSprite(graphics, this.playerX, this.playerY, this.heroSprite, 17, 0, 17, 29, 20);
               }
            }
         } else if(this.hurtTimer == 0 || this.hurtTimer == 2 || this.hurtTimer == 4 || this.hurtTimer == 6) {
            // Left-facing frames come from hero1.png, with the firing overlays placed to the left
            // of playerX instead of to the right.
            if(this.playerPose == 0 || this.playerPose == 2) {
               if(this.fireTimer == 0) {
                  drawSprite(graphics, this.playerX - 9, this.playerY, this.heroSpriteAlt, 0, 76, 33, 38, 20);
               } else {
                  drawSprite(graphics, this.playerX, this.playerY, this.heroSpriteAlt, 0, 38, 24, 38, 20);
               }
            }

            if(this.playerPose == 1) {
               if(this.fireTimer == 0) {
                  drawSprite(graphics, this.playerX - 12, this.playerY + 14, this.heroSpriteAlt, 0, 78, 13, 7, 20);
               }

               drawSprite(graphics, this.playerX, this.playerY, this.heroSpriteAlt, 26, 38, 27, 38, 20);
            }

            if(this.playerPose == 3) {
               if(this.fireTimer == 0) {
                  drawSprite(graphics, this.playerX - 12, this.playerY + 14, this.heroSpriteAlt, 0, 78, 13, 7, 20);
               }

               drawSprite(graphics, this.playerX, this.playerY, this.heroSpriteAlt, 55, 38, 27, 38, 20);
            }

            if(this.playerPose == 4) {
               drawSprite(graphics, this.playerX, this.playerY, this.heroSpriteAlt, 34, 76, 19, 38, 20);
            }

            if(this.playerPose == 5) {
               if(this.fireTimer == 0) {
                  drawSprite(graphics, this.playerX - 13, this.playerY + 14 + 11, this.heroSpriteAlt, 0, 78, 13, 7, 20);
               }

               drawSprite(graphics, this.playerX, this.playerY + 20, this.heroSpriteAlt, 56, 76, 37, 20, 20);
            }

            if(this.playerPose == 6) {
               drawSprite(graphics, this.playerX, this.playerY, this.heroSpriteAlt, 34, 1, 21, 32, 20);
            }

            if(this.playerPose == 7) {
               drawSprite(graphics, this.playerX, this.playerY + 20, this.heroSpriteAlt, 55, 0, 37, 23, 20);
            }

            if(this.playerPose == 8) {
               if(this.fireTimer == 0) {
                  drawSprite(graphics, this.playerX, this.playerY - 13, this.heroSpriteAlt, 78, 18, 18, 46, 20);
               }

               drawSprite(graphics, this.playerX, this.playerY, this.heroSpriteAlt, 78, 31, 18, 44, 20);
            }

            if(this.playerPose == 9) {
               drawSprite(graphics, this.playerX, this.playerY, this.heroSpriteAlt, 0, 0, 17, 29, 20);
            }

            if(this.playerPose == 10) {
               drawSprite(graphics, this.playerX, this.playerY, this.heroSpriteAlt, 17, 0, 17, 29, 20);
            }
         }

         System.out.println("playerState:" + this.playerState);
         // The movement state is advanced first; the key switch below may then start a new state,
         // which takes effect from the next frame.
         switch(this.playerState) {
         case 0:
            this.facing = this.moveDir;
            // 38 is the standing sprite height, so this probes the cell just under the feet, at
            // the x + 14 that isGroundFree adds.
            if(this.isGroundFree(this.playerX, this.playerY + 38)) {
               this.playerState = 5;
            }

            // stateTimer toggles between 0 and 1, so the idle pose is reset to 0 on every second
            // frame.
            if(this.stateTimer == 0) {
               this.stateTimer = 1;
               break;
            }

            this.stateTimer = 0;
            this.playerPose = 0;
            break;
         case 1:
            // Walking continues only while a key is held; releasing it returns to standing, and
            // losing the ground underfoot starts a fall.
            if(this.isGroundFree(this.playerX, this.playerY + 38) && this.moveDir == 1 || this.isGroundFree(this.playerX, this.playerY + 38) && this.moveDir == 0) {
               this.playerState = 5;
            }

            if(this.keyCode != 8888) {
               // A step left needs a free cell at waist height (y + 22) and no block reported by
               // checkPlayerHit with direction 2; x stops at 0.
               if(this.moveDir == 1 && this.isGroundFree(this.playerX, this.playerY + 22) && this.checkPlayerHit(0, 2, this.playerX, this.playerY, graphics) != 0) {
                  if(this.playerX <= 0) {
                     this.playerX = 0;
                  } else {
                     this.playerX -= 10;
                  }
               } else if(this.moveDir == 0 && this.isGroundFree(this.playerX + 20, this.playerY + 22) && this.checkPlayerHit(0, 1, this.playerX, this.playerY, graphics) != 0) {
                  // Moving right scrolls the world instead of the player once x passes 56, as long
                  // as 1392 - scrollX is still at least the screen width, that is up to scrollX
                  // 1152; after that the player walks on up to x 200.
                  if(this.playerX > 56 && 1392 - this.scrollX >= screenWidth) {
                     this.scrollWorld();
                  } else if(this.playerX < 200) {
                     this.playerX += 10;
                  }
               }

               // Walking poses 1 to 3 advance on every second frame and wrap back to 0.
               if(this.playerPose < 3) {
                  if(this.stateTimer == 0) {
                     this.stateTimer = 1;
                     break;
                  }

                  this.stateTimer = 0;
                  ++this.playerPose;
                  break;
               }

               this.playerPose = 0;
               break;
            }

            this.playerState = 0;
            break;
         case 2:
            // Holding fireTimer at 1 keeps auto-fire below every weapon's delay (3 or more), so no
            // shots leave during the rise.
            this.fireTimer = 1;
            if(this.stateTimer > 0) {
               --this.stateTimer;
               if(this.stateTimer > 0 && this.playerY > 1) {
                  this.playerY -= 10;
                  this.playerPose = 1;
                  break;
               }

               this.playerState = 5;
               break;
            }

            this.playerState = 0;
            break;
         case 3:
            // Aiming lasts while a key is held; the aim pose 8 appears on the second frame and the
            // facing becomes 3 for right or 2 for left.
            if(this.keyCode != 8888) {
               if(this.moveDir == 0) {
                  this.facing = 3;
               }

               if(this.moveDir == 1) {
                  this.facing = 2;
               }

               if(this.stateTimer == 0) {
                  this.stateTimer = 1;
                  break;
               }

               this.stateTimer = 0;
               this.playerPose = 8;
               break;
            }

            this.playerState = 0;
            break;
         case 4:
            this.playerPose = 5;
            break;
         case 5:
            // Falling moves 10 pixels per frame while the cell under the feet is free and no block
            // is below the player; a diagonal jump adds 6 pixels of drift per frame.
            if(this.isGroundFree(this.playerX, this.playerY + 38) && this.checkPlayerHit(0, 4, this.playerX, this.playerY, graphics) != 0) {
               this.playerY += 10;
               this.playerPose = 1;
               if(this.moveRight) {
                  if(this.playerX > 56 && 1392 - this.scrollX >= screenWidth) {
                     this.scrollWorld();
                  } else if(this.playerX < 200) {
                     this.playerX += 6;
                  }
               }

               if(this.moveLeft) {
                  if(this.playerX <= 0) {
                     this.playerX = 0;
                  } else {
                     this.playerX -= 6;
                  }
               }
               break;
            }

            // After landing, the feet may sit partway into the tile row; this pulls them back to 1
            // pixel in. For example playerY 60 puts the feet at 98, 98 % 16 is 2, so playerY
            // becomes 59.
            if((this.playerY + 38) % 16 > 1) {
               this.playerY -= (this.playerY + 38) % 16 - 1;
            }

            this.moveLeft = false;
            this.moveRight = false;
            this.playerState = 0;
            break;
         case 6:
            if(this.playerPose != 15) {
               this.playerPose = 15;
            }

            if(this.stateTimer > 0) {
               --this.stateTimer;
               break;
            }

            this.playerState = 0;
            break;
         case 7:
            // On a ladder, keys -1 and -2 step 8 pixels and alternate poses 9 and 10. Moving up
            // always ends in the falling branch below, and the key switch later in the frame puts
            // the player back in state 7 while checkPlayerHit still finds the ladder.
            if(this.keyCode == -1 || this.keyCode == -2) {
               this.moveDir = this.climbFacing;
               if(this.playerPose < 9 || this.playerPose > 10) {
                  this.playerPose = 9;
               }

               if(this.playerPose < 10) {
                  ++this.playerPose;
               } else {
                  this.playerPose = 9;
               }

               if(this.keyCode == -1) {
                  this.playerY -= 8;
               }

               if(this.keyCode == -2 && this.isGroundFree(this.playerX, this.playerY + 38)) {
                  this.playerY += 8;
                  // y moves in steps of 8, so the step that reaches or passes 90 switches back
                  // to walking.
                  if(this.playerY >= 90) {
                     this.playerState = 1;
                  }
               } else if(this.playerY <= screenHeight - 84 && this.keyCode == -2) {
                  this.playerY += 8;
               } else {
                  this.playerState = 5;
               }
            }

            // Stepping off sideways stands the player only near a tile boundary, when (playerY -
            // 38) % 16 is below 2; playerY 70 gives 0, for example. Java keeps the remainder's
            // sign, so any playerY under 38 counts as well. Otherwise the player falls.
            if(this.keyCode == -4) {
               if(this.moveDir == 1) {
                  this.moveDir = 0;
               }

               if((this.playerY - 38) % 16 < 2) {
                  this.playerState = 0;
               } else {
                  this.playerState = 5;
               }
            }

            if(this.keyCode == -3) {
               if(this.moveDir == 0) {
                  this.moveDir = 1;
               }

               if((this.playerY - 38) % 16 < 2) {
                  this.playerState = 0;
                  break;
               }

               this.playerState = 5;
            }
            break;
         // Jump left: rises 10 pixels on each of six frames like state 2 while moving 8 pixels
         // left per frame; the falling state then keeps drifting through moveLeft.
         case 8:
            this.facing = 4;
            this.fireTimer = 1;
            if(this.stateTimer > 0) {
               --this.stateTimer;
               if(this.stateTimer > 0 && this.playerY > 1) {
                  this.playerY -= 10;
                  this.playerPose = 4;
               } else {
                  this.playerState = 5;
               }

               this.moveDir = 1;
               this.facing = this.moveDir;
               if(this.playerX <= 0) {
                  this.playerX = 0;
                  break;
               }

               this.playerX -= 8;
               break;
            }

            this.playerState = 0;
            break;
         // Jump right: the same rise, moving 8 pixels right per frame or scrolling the world under
         // the same limits as walking.
         case 9:
            this.facing = 4;
            this.fireTimer = 1;
            if(this.stateTimer > 0) {
               --this.stateTimer;
               if(this.stateTimer > 0 && this.playerY > 1) {
                  this.playerY -= 10;
                  this.playerPose = 4;
               } else {
                  this.playerState = 5;
               }

               this.moveDir = 0;
               this.facing = this.moveDir;
               if(this.playerX > 56 && 1392 - this.scrollX >= screenWidth) {
                  this.scrollWorld();
                  break;
               }

               if(this.playerX < 200) {
                  this.playerX += 8;
               }
               break;
            }

            this.playerState = 0;
            break;
         default:
            break;
         }

         // Key codes 48 to 57 are the Canvas number keys 0 to 9, so each arrow code shares its
         // case with a digit key.
         switch(this.keyCode) {
         case -5:
         case 53:
            if(this.playerState != 0 && this.playerState != 4) {
               break;
            }

            this.facing = 3;
            this.playerState = 3;
            break;
         case -4:
         case 54:
            // Right starts walking from standing, from the low pose, during a left jump, or
            // whenever moveDir is 1; it is ignored during a rising jump and in other states while
            // moveDir is already 0.
            if(this.playerState != 0 && this.moveDir != 1 && this.playerState != 8 && this.playerState != 4 || this.playerState == 2) {
               break;
            }

            this.playerState = 1;
            this.playerPose = 1;
            this.moveDir = 0;
            this.facing = this.moveDir;
            break;
         case -3:
         case 52:
            if(this.playerState != 0 && this.moveDir != 0 && this.playerState != 8 && this.playerState != 4 || this.playerState == 2) {
               break;
            }

            this.playerState = 1;
            this.playerPose = 1;
            this.moveDir = 1;
            this.facing = this.moveDir;
            break;
         case -2:
         case 56:
            // Down from standing enters the low pose; if checkPlayerHit finds a ladder 46 pixels
            // below the sprite's top, the player starts climbing instead.
            if(this.playerState == 0) {
               this.playerState = 4;
            }

            if(this.checkPlayerHit(0, 0, this.playerX, this.playerY + 46, graphics) == 0) {
               this.facing = 4;
               this.playerState = 7;
            }
            break;
         case -1:
         case 50:
            // Up starts a jump from the ground, except from the low pose, where the press only
            // stands the player up. A ladder at the player's position switches to climbing in any
            // state.
            if(this.playerState != 2 && this.playerState != 5 && this.playerState != 4 && this.playerState != 8 && this.playerState != 9) {
               this.playerState = 2;
               this.stateTimer = this.jumpFrames;
            }

            if(this.playerState == 4) {
               this.playerState = 0;
            }

            if(this.checkPlayerHit(0, 0, this.playerX, this.playerY, graphics) == 0) {
               this.facing = 4;
               this.playerState = 7;
            }
            break;
         case 48: {
            // throw a grenade
            int offsetY = 0;
            int offsetX = 0;
            if(this.playerState != 7) {
               this.playerPose = 6;
            }

            // From the low pose the grenade leaves 13 pixels lower.
            if(this.playerState == 4) {
               offsetY = 13;
               this.playerPose = 7;
            }

            // An up aim is turned into the matching side direction so the grenade flies sideways,
            // and facing right starts it 16 pixels ahead of the sprite.
            if(this.facing == 3) {
               this.facing = 0;
            }

            if(this.facing == 2) {
               this.facing = 1;
            }

            if(this.facing == 0) {
               offsetX = 16;
            }

            if(this.playerState != 7 && this.bombs > 0) {
               this.spawnBullet((short)0, (short)0, (short)9, this.playerX + offsetX, this.playerY + offsetY);
               --this.bombs;
            }

            // Clearing the key makes one press throw one grenade even while the key stays down.
            this.keyCode = 8888;
            break;
         }
         case 49:
            // Diagonal jump left, refused while already airborne; moveLeft keeps the drift going
            // through the fall.
            if(this.playerState != 8 && this.playerState != 5 && this.playerState != 2 && this.playerState != 9) {
               this.playerState = 8;
               this.stateTimer = this.jumpFrames;
               this.moveLeft = true;
            }
            break;
         case 51:
            if(this.playerState != 9 && this.playerState != 5 && this.playerState != 2 && this.playerState != 8) {
               this.playerState = 9;
               this.stateTimer = this.jumpFrames;
               this.moveRight = true;
            }
            break;
         default:
            break;
         }

         // automatic fire, paced by the weapon's fire delay
         if(this.fireTimer < bulletStats[this.weapon][2]) {
            // The fire delay comes from bulletStats[weapon][2]. Weapon 0 (delay 6) fires every 7
            // frames, about 560 ms. Weapon 1 (delay 3) fires every 4 frames. Weapons 2 and 3 fire
            // every 11 frames.
            ++this.fireTimer;
         } else {
            this.fireTimer = 0;
            int offsetX = 0;
            int offsetY;
            // Muzzle offsets from the sprite's top-left: 14 down when standing and 25 in the low
            // pose; 26 right when facing right (40 in the low pose), 9 left when facing left, and
            // 7 above the head when aiming up.
            if(this.playerState == 4) {
               offsetY = 25;
            } else {
               offsetY = 14;
            }

            if(this.facing == 0) {
               offsetX = 26;
               if(this.playerState == 4) {
                  offsetX = 40;
               }
            }

            if(this.facing == 1) {
               offsetX = -9;
            }

            if(this.facing == 3) {
               offsetX = 12;
               offsetY = -7;
            }

            if(this.facing == 2) {
               offsetX = 1;
               offsetY = -7;
            }

            // Facing 4 fires nothing. Weapon 3 spawns one bullet each of types 3 to 7, whose
            // cross-axis speeds -2 to 2 fan the shots out.
            if(this.weapon <= 2) {
               if(this.facing == 0 || this.facing == 1 || this.facing == 3 || this.facing == 2) {
                  this.spawnBullet((short)0, (short)0, this.weapon, this.playerX + offsetX, this.playerY + offsetY);
               }
            } else if(this.facing == 0 || this.facing == 1 || this.facing == 3 || this.facing == 2) {
               for(int shot = 0; shot < 5; ++shot) {
                  this.spawnBullet((short)0, (short)0, (short)(this.weapon + shot), this.playerX + offsetX, this.playerY + offsetY);
               }
            }
         }

         // Effects and bullets are drawn after the player so they appear on top; drawBullets also
         // moves bullets and resolves their hits.
         this.drawEffects(graphics);
         this.drawBullets(graphics);
         // Removes the playfield offset so the HUD is drawn in screen coordinates.
         graphics.translate(0, -112);
         graphics.setClip(0, -112, screenWidth, screenHeight);
         graphics.drawImage(this.hudIcon, 0, 0, 20);
         graphics.drawImage(this.hudSymbol, screenWidth, 0, 24);
         graphics.drawImage(this.bloodBar, this.hudIcon.getWidth(), 0, 20);
         // Style 0 draws from Font.png and style 1 from the digit strip num.png.
         this.drawText(graphics, 0, "X" + this.lives, 27, 16);
         this.drawText(graphics, 0, "X" + this.bombs, 63, 2);
         this.drawText(graphics, 0, "" + this.coins, screenWidth - 28, 3);
         this.drawText(graphics, 1, "" + this.score, 54, 13);
         // The bar has 12 two-pixel segments ending at x 47, and a black box covers the missing
         // ones. Health 60 gives 7 segments, so a 10-pixel box is drawn from x 37. Shift binds
         // looser than minus, so 12 - healthBars << 1 means (12 - healthBars) * 2.
         int healthBars = this.health / 8;
         graphics.setColor(0);
         graphics.fillRect(47 - (12 - healthBars << 1), 4, 12 - healthBars << 1, 5);
         // -7 during play opens the in-game menu.
         switch(this.keyCode) {
         case -7:
            this.screenState = 8;
            this.gameSubState = 0;
            this.keyCode = 8888;
            break;
         default:
            break;
         }

         return;
      case 4:
         this.drawGameOver(graphics);
         return;
      case 5:
         this.drawInstructions(graphics);
         return;
      case 6:
         this.drawWin(graphics);
         return;
      case 7:
         this.drawShop(graphics);
         return;
      case 8:
         this.drawGameMenu(graphics);
         return;
      case 60:
         this.drawSlideshow(graphics);
         return;
      default:
         break;
      }
   }

   /**
    * Frame loop: each pass paints synchronously and then sleeps the rest of an 80 ms budget. When
    * the loop stops, the MIDlet is destroyed.
    */
   public final void run() {
      this.screenState = 0;
      this.subState = 0;

      while(running) {
         try {
            this.repaint();
            this.serviceRepaints();
            // frameStartMillis is stamped after the sleep, so the elapsed time covers only the
            // paint: a 30 ms paint sleeps 50 ms, and a paint of 80 ms or more still sleeps 15 ms.
            // On the first pass frameStartMillis is 0, so that pass sleeps 15 ms.
            this.sleepMillis = 80L - (System.currentTimeMillis() - this.frameStartMillis);
            if(this.sleepMillis <= 0L) {
               this.sleepMillis = 15L;
            }

            Thread.sleep(this.sleepMillis);
            this.frameStartMillis = System.currentTimeMillis();
            if(this.coins > 999) {
               this.coins = 999;
            }

            if(this.coins < 0) {
               this.coins = 0;
            }
         } catch (Exception e) {
            // An exception during a frame is printed and the loop goes on with the next frame.
            e.printStackTrace();
         }
      }

      if(MetalPanic.instance != null) {
         MetalPanic.instance.destroyApp(true);
      }

   }

   /**
    * Called when the canvas is hidden: records the current screen once, switches to the pause
    * screen and stops music.
    */
   public final void hideNotify() {
      if(this.stateBeforePause == -5) {
         this.stateBeforePause = this.screenState;
         this.screenState = -1;
         this.keyCode = 8888;
         if(this.soundOn && this.screenState != 0) {
            stopBgm();
         }
      }
   }

   public final void showNotify() {
   }

   /**
    * Runs on the event thread and keeps only the latest code; a press and release that both fall
    * between two frames leave 8888, so paint never sees that press.
    */
   public final void keyPressed(int code) {
      this.keyCode = code;
   }

   public final void keyReleased(int code) {
      this.keyCode = 8888;
   }

   /**
    * Draws one page of a newline-separated text over the title art and handles the paging keys.
    * Returns 1 when -7 closes it and 0 otherwise; every key is consumed either way.
    */
   private byte drawDialog(Graphics graphics, String text) {
      try {
         if(this.titleBackground == null) {
            this.titleBackground = Image.createImage("/title.png");
         }

         if(this.buttonImage == null) {
            this.buttonImage = Image.createImage("/button2.png");
         }
      } catch (Exception e) {
         System.out.println(e);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(this.titleBackground, 0, 0, 0);
      // Clipping to the right half shows only that half of the button image.
      graphics.setClip(screenWidth / 2, 0, screenWidth / 2, screenHeight);
      graphics.drawImage(this.buttonImage, 0, screenHeight - this.buttonImage.getHeight(), 0);
      graphics.setColor(16711680);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.applyGameFont(graphics);
      int lines = 0;

      // skip the lines of earlier pages, eight lines per page
      int index;
      // Skips earlier pages by counting newlines: on page 1 the loop stops just after the eighth
      // newline, because 8 / 8 is no longer below 1.
      for(index = 0; index < text.length() && lines / 8 < this.textPage; ++index) {
         if(text.charAt(index) == '\n') {
            ++lines;
         }
      }

      // If the page starts past the end of the text, the page index steps back, so the next frame
      // shows the last page again.
      if(index < text.length()) {
         String line = "";
         int row = 0;
         int lineLength = 0;
         System.out.println(index);

         // Draws up to 8 rows; a row ends at a newline, at the last character, or after 1000
         // characters.
         for(int pos = index; pos < text.length() && row < 8; ++pos) {
            if(text.charAt(pos) != '\n') {
               line = line + text.charAt(pos);
            }

            if(++lineLength >= 1000 || text.charAt(pos) == '\n' || pos >= text.length() - 1) {
               // Rows start at y 34 and are spaced by the font height plus 3 pixels.
               graphics.drawString(line, 24, 32 + row * (this.font.getHeight() + 3) + 2, 0);
               ++row;
               System.out.println("行数：" + row);
               lineLength = 0;
               line = "";
            }
         }

         if(this.hasMorePages && this.textPage > 0) {
            graphics.drawString("上一页", screenWidth / 2, screenHeight - 30, 17);
         } else if(this.hasMorePages) {
            graphics.drawString("下一页", screenWidth / 2, screenHeight - 30, 17);
         }
      } else {
         --this.textPage;
      }

      switch(this.keyCode) {
      case -7:
         this.keyCode = 8888;
         return 1;
      case -2:
      case 53:
         // Next page advances only when the current page had text; previous page stops at 0.
         if(index < text.length()) {
            ++this.textPage;
         }
         break;
      case -1:
         if(this.textPage > 0) {
            --this.textPage;
         }
         break;
      default:
         break;
      }

      this.keyCode = 8888;
      return 0;
   }

   private void applyGameFont(Graphics graphics) {
      graphics.setFont(this.font);
   }

   /**
    * Draws text from a bitmap strip with fixed-width cells. The cell offset is the char code - 48,
    * so '0' is cell 0. For example, 'X' (88) is cell 40, drawn 320 pixels left in Font.png at 8
    * pixels per cell. num.png uses the same indexing with 7-pixel cells. The caller's clip is saved
    * and restored.
    */
   private void drawText(Graphics graphics, int style, String text, int x, int y) {
      try {
         if(fontImage == null) {
            fontImage = Image.createImage("/Font.png");
         }

         if(numberImage == null) {
            numberImage = Image.createImage("/num.png");
         }
      } catch (Exception e) {
         System.out.println(e);
      }

      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();

      for(int i = 0; i < text.length(); ++i) {
         int code = text.charAt(i);
         int charX = i * this.charWidth + x;
         int glyph = code - 32;
         if(style == 0) {
            // Both styles advance by charWidth, so digits from num.png sit 8 pixels apart even
            // though each cell is clipped to 7.
            graphics.setClip(charX, y, this.charWidth, fontImage.getHeight());
            graphics.drawImage(fontImage, charX - (glyph - 16) * this.charWidth, y, 20);
         }

         if(style == 1) {
            graphics.setClip(charX, y, this.digitWidth, numberImage.getHeight());
            graphics.drawImage(numberImage, charX - (glyph - 16) * this.digitWidth, y, 20);
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Draws the width by height region at srcX, srcY of a sheet with its top-left at x, y: the clip
    * limits drawing to the target box, and the whole sheet is offset so that region lands in it.
    * The clip is restored afterwards; anchor 20 is TOP | LEFT.
    */
   private static void drawSprite(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height, int anchor) {
      int[] clip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - srcX, y - srcY, anchor);
      graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   /**
    * Uses strict comparisons, so boxes that only share an edge do not overlap. A zero-width box
    * still overlaps when its x lies strictly inside the other, which checkPlayerHit uses as a thin
    * probe line.
    */
   private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 + w1 > x2 && x1 < x2 + w2 && y1 < y2 + h2 && y1 + h1 > y2;
   }

   /**
    * Intro by subState: 0 starts music, 1 scrolls the opening art, 2 animates the title, 3 waits
    * for a key with a blinking prompt, and 4 loads the play sprites and opens the main menu.
    */
   private void drawIntro(Graphics graphics) {
      switch(this.subState) {
      case 0:
         this.soundOn = SoundSettings.soundOn;
         if(this.soundOn) {
            this.playBgm();
         }

         // Music starts on the first intro frame only; the next frame moves on to the scroll.
         ++this.subState;
         return;
      case 1:
         try {
            if(this.cgImage == null) {
               this.cgImage = Image.createImage("/cg.png");
            }
         } catch (Exception e) {
         }

         // The art enters from the right edge at 10 pixels per frame; after frame 47 it has moved
         // 470 pixels and the image is released.
         graphics.drawImage(this.cgImage, screenWidth - this.cgFrame * 10, 0, 0);
         ++this.cgFrame;
         if(this.cgFrame > 47) {
            this.cgFrame = 0;
            ++this.subState;
            this.cgImage = null;
            System.gc();
         }

         return;
      case 2:
         if(this.introImages == null) {
            try {
               if(this.titleImage == null) {
                  this.titleImage = Image.createImage("/title.png");
               }

               this.introImages = new Image[2];

               for(int i = 0; i < 2; ++i) {
                  this.introImages[i] = Image.createImage("/s" + (i + 1) + ".png");
               }
            } catch (Exception e) {
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.drawImage(this.titleImage, 0, 0, 0);
         // Frames 0 to 15 slide introImages[0] in from the left at 30 pixels per frame while
         // introImages[1] slides until frame 8 and then rests at x 7; frames 16 to 19 hold still,
         // 20 to 29 shake, and 30 to 32 hold again.
         if(this.introFrame < 16) {
            graphics.drawImage(this.introImages[0], -this.introImages[0].getWidth() + this.introFrame * 30, 30, 0);
            if(this.introFrame < 8) {
               graphics.drawImage(this.introImages[1], -7 - this.introImages[1].getWidth() + this.introFrame * 30, 33, 0);
            } else {
               graphics.drawImage(this.introImages[1], 7, 33, 0);
            }
         } else if(this.introFrame < 20) {
            graphics.drawImage(this.introImages[1], 7, 33, 0);
         } else if(this.introFrame < 30) {
            // shake the title
            int shakeX = (this.shakeRandom.nextInt() >>> 1) % 7 - 3;
            int shakeY = (this.shakeRandom.nextInt() >>> 1) % 7 - 3;
            graphics.drawImage(this.titleImage, shakeX, shakeY, 0);
            graphics.drawImage(this.introImages[1], shakeX + 7, shakeY + 33, 0);
         } else if(this.introFrame < 33) {
            graphics.drawImage(this.introImages[1], 7, 33, 0);
         }

         // After frame 33 one still frame is drawn and the intro moves to the key prompt.
         if(this.introFrame < 33) {
            ++this.introFrame;
            return;
         }

         graphics.drawImage(this.introImages[1], 7, 33, 0);
         ++this.subState;
         return;
      case 3:
         try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.titleImage, 0, 0, 0);
            graphics.drawImage(this.introImages[1], 7, 33, 0);
            graphics.setColor(16777215);
            // The prompt is drawn while promptBlink is 0 to 5; at 6 it is hidden and reset, so it
            // shows for five frames and hides for one.
            if(this.promptBlink < 6) {
               graphics.setFont(this.font);
               graphics.drawString("按任意键继续", 75, screenHeight - 40, 0);
            } else if(this.promptBlink < 10) {
               this.promptBlink = 0;
            }

            ++this.promptBlink;
         } catch (Exception e) {
         }

         // Any key leaves the title and frees its image.
         if(this.keyCode != 8888) {
            this.keyCode = 8888;
            this.titleImage = null;
            System.gc();
            ++this.subState;
            return;
         }
         break;
      case 4:
         try {
            System.out.println(true);
            this.titleImage = null;
            System.gc();

            try {
               // All play sprites are loaded here once; an exception stops the remaining loads and
               // is only printed, leaving the later images null.
               this.heroSprite = Image.createImage("/hero.png");
               this.heroSpriteAlt = Image.createImage("/hero1.png");
               this.bloodBar = Image.createImage("/bloodbar.png");
               this.mapTiles = Image.createImage("/map.png");
               this.enemyImages[0] = Image.createImage("/enemies0.png");
               this.enemyImages[1] = Image.createImage("/arm.png");
               this.enemyImages[2] = Image.createImage("/airscrew1.png");
               this.enemyImages[3] = Image.createImage("/airscrew2.png");
               this.enemyImages[4] = Image.createImage("/enemies1.png");
               this.bulletImages[0] = Image.createImage("/bullet1.png");
               this.bulletImages[1] = Image.createImage("/bullet2.png");
               this.bulletImages[2] = Image.createImage("/bullet3.png");
               this.bulletImages[3] = Image.createImage("/bullet4.png");
               this.bulletImages[4] = Image.createImage("/bullet5.png");
               this.bulletImages[5] = Image.createImage("/20.png");
               this.explosionImages[0] = Image.createImage("/blood.png");
               this.explosionImages[1] = Image.createImage("/explode1.png");
               this.explosionImages[2] = Image.createImage("/explode2.png");
               this.explosionImages[3] = Image.createImage("/explode3.png");
               this.propertyImage = Image.createImage("/property.png");
               this.hudSymbol = Image.createImage("/12.png");
               this.hudIcon = Image.createImage("/13.png");
               this.shopMarker = Image.createImage("/10.png");
            } catch (Exception e) {
               System.out.println(e);
            }

            // Reached even when loading failed, so the main menu always follows the intro.
            this.screenState = 1;
            this.subState = 0;
            this.menuIndex = 0;
            return;
         } catch (Exception e) {
            break;
         }
      default:
         break;
      }
   }

   /**
    * Loading screen shown before each stage: the fill is revealed 6 pixels further per frame, and
    * after frame 30 play starts with subState 0 and the loading images freed.
    */
   private void drawLoading(Graphics graphics) {
      try {
         if(this.loadingBackground == null) {
            this.loadingBackground = Image.createImage("/loading0.png");
            this.loadingBarFill = Image.createImage("/loading1.png");
            this.loadingBarFrame = Image.createImage("/loading2.png");
         }
      } catch (Exception e) {
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(this.loadingBackground, (screenWidth >> 1) + 5, screenHeight - this.loadingBackground.getHeight(), 17);
      // The clip width loadingProgress * 6 reveals the bar; at progress 30 it is 180 pixels wide.
      graphics.setClip((screenWidth >> 1) - (this.loadingBackground.getWidth() >> 1) - 5, screenHeight - this.loadingBackground.getHeight() + 7, this.loadingProgress * 6, screenHeight - this.loadingBarFill.getHeight());
      graphics.drawImage(this.loadingBarFill, (screenWidth >> 1) - 5, screenHeight - this.loadingBackground.getHeight() + 7, 17);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(this.loadingBarFrame, screenWidth >> 1, screenHeight - 53 - this.loadingBarFrame.getHeight(), 17);
      ++this.loadingProgress;
      if(this.loadingProgress > 30) {
         this.loadingProgress = 0;
         this.screenState = 2;
         this.subState = 0;
         this.loadingBarFill = null;
         this.loadingBarFrame = null;
         this.loadingBackground = null;
         System.gc();
      }

   }

   private void drawSlideshow(Graphics graphics) {
      if(System.currentTimeMillis() < 0L) {
         try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.nowMillis = System.currentTimeMillis();
            if(this.nowMillis - this.lastSlideMillis >= 1000L) {
               this.lastSlideMillis = System.currentTimeMillis();
               ++this.sceneFrame;
               if(this.sceneFrame % 2 == 0) {
                  this.sceneImage = Image.createImage("/secen1.png");
                  System.out.println("secen1");
               }

               if(this.sceneFrame % 2 == 1) {
                  this.sceneImage = Image.createImage("/secen2.png");
                  System.out.println("secen2");
               }

               if(this.sceneFrame == 10) {
                  this.sceneFrame = 0;
               }
            }

            graphics.drawImage(this.sceneImage, screenWidth - this.sceneImage.getWidth() >> 1, screenHeight - this.sceneImage.getHeight() >> 1, 20);
            return;
         } catch (Exception e) {
            return;
         }
      }

      this.sceneImage = null;
      System.gc();
      this.screenState = 100;
   }

   /**
    * Main menu. Step 0 shows the list and moves the cursor with wrap-around; confirming with -6,
    * -5 or 53 sets subState to the item index plus one, and those steps start a new game,
    * continue, show help, open sound settings, show the about text, or open the exit prompt in one
    * of its two forms.
    */
   private void drawMainMenu(Graphics graphics) {
      switch(this.subState) {
      case 0:
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);

         try {
            if(this.backgroundImage == null) {
               this.backgroundImage = Image.createImage("/title.png");
            }

            if(this.menuBackground == null) {
               this.menuBackground = Image.createImage("/menu.png");
            }

            if(this.menuCursor == null) {
               this.menuCursor = Image.createImage("/menuindex.png");
            }
         } catch (Exception e) {
         }

         graphics.drawImage(this.backgroundImage, 0, 0, 20);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // Items are 29 pixels apart from y 74; anchor 3 centers the cursor image on that point.
         graphics.drawImage(this.menuCursor, screenWidth / 2, 74 + this.menuIndex * 29, 3);
         graphics.drawImage(this.menuBackground, screenWidth / 2, screenHeight / 2, 3);
         switch(this.keyCode) {
         case -6:
         case -5:
         case 53:
            this.subState = this.menuIndex + 1;
            this.keyCode = 8888;
            System.gc();
            break;
         case -2:
         case 56:
            if(this.menuIndex < this.mainMenuItems.length - 1) {
               ++this.menuIndex;
            } else {
               this.menuIndex = 0;
            }

            this.keyCode = 8888;
            return;
         case -1:
         case 50:
            if(this.menuIndex > 0) {
               --this.menuIndex;
            } else {
               this.menuIndex = (byte)(this.mainMenuItems.length - 1);
            }

            this.keyCode = 8888;
            return;
         default:
            break;
         }

         return;
      // New game: resets score, lives, health, coins and weapon and opens the instructions with
      // firstEntry set, so the shop reached from there leads into stage 0.
      case 1:
         this.backgroundImage = null;
         System.gc();
         this.screenState = 5;
         this.stage = 0;
         this.score = 0;
         this.lives = 2;
         this.health = 100;
         this.coins = 0;
         this.weapon = 0;
         this.subState = 0;
         this.keyCode = 8888;
         this.firstEntry = true;
         return;
      // Continue: reloads the save and jumps to instructions step 1, which loads the saved stage
      // directly.
      case 2:
         this.loadRecord();
         this.backgroundImage = null;
         System.gc();
         this.screenState = 5;
         this.subState = 1;
         this.keyCode = 8888;
         return;
      // Help is paged; the page hint is cleared again once drawDialog reports the close key.
      case 3:
         this.hasMorePages = true;
         if(this.drawDialog(graphics, this.helpText) != 0) {
            this.hasMorePages = false;
            this.subState = 0;
            this.titleBackground = null;
            this.buttonImage = null;
            System.gc();
            return;
         }
         break;
      case 4:
         this.drawSoundMenu(graphics);
         return;
      case 5:
         if(this.drawDialog(graphics, this.aboutText) != 0) {
            this.subState = 0;
            this.titleBackground = null;
            this.buttonImage = null;
            System.gc();
            return;
         }
         break;
      // Index 5 opens the exit prompt with the link question (exitConfirm 1); index 6 opens the
      // plain exit question.
      case 6:
         this.exitConfirm = 1;
         this.screenState = -4;
         this.subState = 0;
         this.keyCode = 8888;
         return;
      case 7:
         this.exitConfirm = 0;
         this.screenState = -4;
         this.subState = 0;
         this.keyCode = 8888;
         break;
      default:
         break;
      }
   }

   /**
    * Sound on/off screen shared by the main menu and the in-game menu. -1 and -2 both toggle and
    * start or stop music at once; -7 clears both subState and gameSubState, which returns to
    * whichever menu screenState is showing.
    */
   private void drawSoundMenu(Graphics graphics) {
      try {
         if(this.soundMenuImage == null) {
            this.soundMenuImage = Image.createImage("/soundmenu.png");
         }

         if(this.buttonImage == null) {
            this.buttonImage = Image.createImage("/button2.png");
         }
      } catch (Exception e) {
      }

      this.soundIndex = this.soundOn ? 0 : 1;
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(this.backgroundImage, 0, 0, 0);
      // Cursor rows are 48 pixels apart from y 100, row 0 for on and row 1 for off.
      graphics.drawImage(this.menuCursor, screenWidth / 2, 100 + this.soundIndex * 48, 17);
      graphics.drawImage(this.soundMenuImage, screenWidth / 2, screenHeight / 2, 3);
      graphics.setClip(screenWidth / 2, 0, screenWidth / 2, screenHeight);
      graphics.drawImage(this.buttonImage, 0, screenHeight - this.buttonImage.getHeight(), 0);
      switch(this.keyCode) {
      case -7:
         this.keyCode = 8888;
         this.gameSubState = 0;
         this.gameMenuIndex = 0;
         this.subState = 0;
         this.buttonImage = null;
         break;
      case -2:
         this.soundOn = !this.soundOn;
         if(this.soundOn) {
            this.playBgm();
         } else {
            stopBgm();
         }

         this.keyCode = 8888;
         return;
      case -1:
         this.soundOn = !this.soundOn;
         if(this.soundOn) {
            this.playBgm();
         } else {
            stopBgm();
         }

         this.keyCode = 8888;
         return;
      default:
         break;
      }

   }

   /**
    * In-game menu by gameSubState. Step 0 lists four items with a wrapping cursor; -7 asks to
    * confirm a return to the main menu, and confirming an item sets gameSubState to its index plus
    * one.
    */
   private void drawGameMenu(Graphics graphics) {
      switch(this.gameSubState) {
      case 0:
         try {
            if(this.backgroundImage == null) {
               this.backgroundImage = Image.createImage("/title.png");
            }

            if(this.gameMenuImage == null) {
               this.gameMenuImage = Image.createImage("/gamemenu.png");
            }
         } catch (Exception e) {
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.drawImage(this.backgroundImage, 0, 0, 0);
         graphics.drawImage(this.menuCursor, screenWidth / 2, 72 + this.gameMenuIndex * 29, 17);
         graphics.drawImage(this.gameMenuImage, screenWidth - this.gameMenuImage.getWidth(), screenHeight - this.gameMenuImage.getHeight() - 2, 0);
         switch(this.keyCode) {
         case -7:
            this.screenState = -6;
            this.gameMenuImage = null;
            this.buttonImage = null;
            System.gc();
            this.keyCode = 8888;
            break;
         case -6:
         case -5:
         case 53:
            this.gameSubState = this.gameMenuIndex + 1;
            this.keyCode = 8888;
            this.gameMenuImage = null;
            this.buttonImage = null;
            System.gc();
            break;
         case -2:
            if(this.gameMenuIndex < this.gameMenuItems.length - 1) {
               ++this.gameMenuIndex;
            } else {
               this.gameMenuIndex = 0;
            }

            this.keyCode = 8888;
            break;
         case -1:
            if(this.gameMenuIndex > 0) {
               --this.gameMenuIndex;
            } else {
               this.gameMenuIndex = (byte)(this.gameMenuItems.length - 1);
            }

            this.keyCode = 8888;
            break;
         default:
            break;
         }

         // Any key the list did not handle is discarded each frame.
         this.keyCode = 8888;
         return;
      // Resume: back to play without reloading anything; subState is reset and the menu art
      // released.
      case 1:
         this.subState = 0;
         this.screenState = 2;
         this.gameMenuIndex = 0;
         this.backgroundImage = null;
         System.gc();
         return;
      case 2:
         this.hasMorePages = true;
         if(this.drawDialog(graphics, this.helpText) != 0) {
            this.hasMorePages = false;
            this.gameSubState = 0;
            this.gameMenuIndex = 0;
            this.titleBackground = null;
            this.buttonImage = null;
            System.gc();
            return;
         }
         break;
      case 3:
         this.drawSoundMenu(graphics);
         return;
      case 4:
         // The save is written on the first frame of this step only: score and coins as ints,
         // stage, lives and health as shorts, weapon as a byte, the order loadRecord reads. Record
         // 1 is overwritten when present, otherwise added.
         if(this.saveFrame == 0) {
            try {
               RecordStore store = RecordStore.openRecordStore("csfksmzh", true);
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(bytes);
               out.writeInt(this.score);
               out.writeInt(this.coins);
               out.writeShort(this.stage);
               out.writeShort(this.lives);
               out.writeShort(this.health);
               out.writeByte(this.weapon);
               byte[] data = bytes.toByteArray();
               if(store.getNumRecords() > 0) {
                  store.setRecord(1, data, 0, data.length);
               } else {
                  store.addRecord(data, 0, data.length);
               }

               out.close();
               bytes.close();
               store.closeRecordStore();
            } catch (Exception e) {
               System.out.println("Can't save Role RMS");
            }
         }

         if(this.recordImage == null) {
            try {
               this.recordImage = Image.createImage("/isRecord.png");
            } catch (Exception e) {
            }
         }

         // The confirmation image stays for 21 frames, then the menu list returns.
         graphics.drawImage(this.recordImage, screenWidth / 2, screenHeight / 2, 3);
         ++this.saveFrame;
         if(this.saveFrame > 20) {
            this.saveFrame = 0;
            this.gameSubState = 0;
            this.recordImage = null;
            System.gc();
         }
         break;
      default:
         break;
      }
   }

   /**
    * Clears every object slot and the scroll, and starts the player falling at the left edge. Only
    * stage 0 also sets position 20, 20 and ten grenades; later stages start at x 0 and keep the
    * previous playerY.
    */
   private void resetLevel() {
      this.sheetCol = 0;
      this.sheetRow = 0;
      this.firstCol = 0;
      this.firstRow = 0;
      this.scrollX = 0;
      this.scrollY = 0;
      this.playerPose = 0;
      this.playerX = 0;
      this.playerState = 5;
      this.moveDir = 0;
      this.facing = 0;
      if(this.stage == 0) {
         this.playerX = 20;
         this.playerY = 20;
         this.bombs = 10;
      }

      for(int i = 0; i < 10; ++i) {
         this.enemies[i][0] = 0;
         this.pickups[i][0] = 0;
      }

      for(int i = 0; i < 100; ++i) {
         this.bullets[i][0] = 0;
      }

      for(int i = 0; i < 50; ++i) {
         this.effects[i][0] = 0;
      }

   }

   /**
    * Game-over picture for 51 frames, then the main menu with coins and health reset; score and
    * lives are reset when a new game starts.
    */
   private void drawGameOver(Graphics graphics) {
      if(this.overImage == null) {
         try {
            this.overImage = Image.createImage("/over.png");
         } catch (Exception e) {
         }
      }

      graphics.drawImage(this.overImage, 0, 0, 0);
      ++this.endFrame;
      if(this.endFrame > 50) {
         this.screenState = 1;
         this.subState = 0;
         this.coins = 0;
         this.health = 100;
         this.menuIndex = 0;
         this.keyCode = 8888;
         this.endFrame = 0;
      }

   }

   /**
    * Win picture for 51 frames. After stage 2 it returns to the main menu; after an earlier stage
    * it opens the shop, and leaving the shop then calls onStageEvent(0) to advance.
    */
   private void drawWin(Graphics graphics) {
      if(this.winImage == null) {
         try {
            this.winImage = Image.createImage("/win.png");
         } catch (Exception e) {
         }
      }

      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(this.winImage, 0, 0, 0);
      ++this.endFrame;
      if(this.stage == 2 && this.endFrame > 50) {
         this.screenState = 1;
         this.subState = 0;
         this.menuIndex = 0;
         this.endFrame = 0;
      }

      if(this.stage < 2 && this.endFrame > 50) {
         this.endFrame = 0;
         this.screenState = 7;
         this.keyCode = 8888;
      }

   }

   /**
    * Instructions before a game. Step 0 shows two pages of controls (-2 next, -1 back); -6 goes
    * straight to loading the stage and -7 visits the shop first, both resetting score and lives.
    * Step 1 loads the stage's art and map; step 2 is the shop.
    */
   private void drawInstructions(Graphics graphics) {
      switch(this.subState) {
      case 0:
         if(this.buttonImage == null) {
            try {
               this.buttonImage = Image.createImage("/button1.png");
            } catch (Exception e) {
            }
         }

         if(this.instructionImage == null) {
            try {
               this.instructionImage = Image.createImage("/jcindex.png");
            } catch (Exception e) {
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.drawImage(this.buttonImage, 0, screenHeight - this.buttonImage.getHeight(), 0);
         // nextInt() % 2 is -1, 0 or 1 because Java's remainder keeps the sign, which jitters the
         // image vertically.
         graphics.drawImage(this.instructionImage, (screenWidth - this.instructionImage.getWidth()) / 2, screenHeight - this.buttonImage.getHeight() / 2 + this.shakeRandom.nextInt() % 2, 0);
         graphics.setColor(16777215);
         graphics.setFont(this.font);
         // Wrapped once at 200 pixels and cached; the paging keys replace the cached lines.
         if(this.instructionLines == null) {
            this.instructionLines = wrapText("[操作说明]\n左键/4键：向左移动\n右键/6键：向右移动\n上键/2键：上跳\n下键/8键：趴下\n中键/5键：向上开火", this.font, 200);
         }

         int count = this.instructionLines.length;
         graphics.setClip(0, 100, screenWidth, screenHeight - 100);

         for(int i = 0; i < count; ++i) {
            graphics.drawString(this.instructionLines[i], 24, 100 + (this.font.getHeight() + 3) * i, 20);
         }

         switch(this.keyCode) {
         case -7:
            this.score = 0;
            this.lives = 2;
            this.subState = 2;
            this.keyCode = 8888;
            this.buttonImage = null;
            this.instructionImage = null;
            System.gc();
            return;
         case -6:
            this.score = 0;
            this.lives = 2;
            this.subState = 1;
            this.keyCode = 8888;
            this.buttonImage = null;
            this.instructionImage = null;
            System.gc();
            return;
         case -2:
            this.instructionLines = wrapText("1键/3键：左跳/右跳\n0键： 投掷手雷\n左软键：确定/菜单\n右软键：返回", this.font, 200);
            this.keyCode = 8888;
            return;
         case -1:
            this.instructionLines = wrapText("[操作说明]\n左键/4键：向左移动\n右键/6键：向右移动\n上键/2键：上跳\n下键/8键：趴下\n中键/5键：向上开火", this.font, 200);
            this.keyCode = 8888;
            return;
         default:
            return;
         }
      case 1:
         // Stage 0 loads its backdrop and three boss sheets; stages 1 and 2 first free the old set
         // and then load their own.
         if(this.stage == 0) {
            try {
               this.stageBackground = Image.createImage("/bg1.png");
               this.bossImages[0] = Image.createImage("/boss11.png");
               this.bossImages[1] = Image.createImage("/boss12.png");
               this.bossImages[2] = Image.createImage("/boss13.png");
            } catch (Exception e) {
               System.out.println(e);
            }
         }

         if(this.stage == 1) {
            this.stageBackground = null;
            this.bossImages[0] = null;
            this.bossImages[1] = null;
            this.bossImages[2] = null;
            System.gc();

            try {
               this.stageBackground = Image.createImage("/bg2.png");
               this.bossImages[0] = null;
               this.bossImages[1] = Image.createImage("/boss22.png");
               this.bossImages[2] = null;
            } catch (Exception e) {
               System.out.println(e);
            }
         }

         if(this.stage == 2) {
            this.stageBackground = null;
            this.bossImages[0] = null;
            this.bossImages[1] = null;
            this.bossImages[2] = null;
            System.gc();

            try {
               this.stageBackground = Image.createImage("/bg3.png");
               this.bossImages[0] = Image.createImage("/boss31.png");
            } catch (Exception e) {
               System.out.println(e);
            }
         }

         // The map is loaded before resetLevel, and the loading screen follows; firstEntry is
         // cleared so later shop exits advance the stage.
         this.loadMap(this.stage);
         this.resetLevel();
         this.screenState = -2;
         this.firstEntry = false;
         return;
      case 2:
         this.drawShop(graphics);
         return;
      default:
         break;
      }
   }

   /**
    * Weapon shop, shared by screenState 7 and instructions step 2. It shows coins, the selected
    * item's price and description, and a blinking highlight over the 3 by 2 grid; -6 buys, -7
    * leaves and the arrows move.
    */
   private void drawShop(Graphics graphics) {
      try {
         if(this.titleBackground == null) {
            this.titleBackground = Image.createImage("/title.png");
            this.buttonImage = Image.createImage("/button2.png");
         }
      } catch (Exception e) {
         System.out.println(e);
      }

      graphics.setColor(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(this.titleBackground, 0, 0, 0);
      graphics.drawImage(this.buttonImage, 0, screenHeight - this.buttonImage.getHeight(), 0);
      graphics.drawImage(this.hudIcon, 13, 8, 20);
      graphics.drawImage(this.hudSymbol, 13 + this.hudIcon.getWidth(), 8 + (this.hudIcon.getHeight() - this.hudSymbol.getHeight()) / 2, 20);
      this.drawText(graphics, 0, "" + this.coins, 13 + this.hudIcon.getWidth() + 12, 11 + (this.hudIcon.getHeight() - this.hudSymbol.getHeight()) / 2);
      graphics.setColor(250, 170, 14);
      graphics.drawRoundRect(23, 9 + this.hudIcon.getHeight() + 2, screenWidth - 42, 230, 1, 1);
      graphics.drawRoundRect(40, 9 + this.hudIcon.getHeight() + 2, screenWidth - 80, this.font.getHeight() + 5, 1, 1);
      graphics.drawRoundRect(23, 120, screenWidth - 44, this.font.getHeight() + 5, 1, 1);
      graphics.setColor(250, 214, 14);
      graphics.drawString("武器商店", screenWidth / 2, 8 + this.hudIcon.getHeight() + 3, 17);
      if(!this.notEnoughCoins) {
         // The health item's price line is replaced by a full-health notice while health is 100 or
         // more.
         if(this.health >= 100) {
            this.shopItems[0][0] = "体力满，不用购买";
         } else {
            this.shopItems[0][0] = "售价50金币";
         }

         graphics.drawString(this.shopItems[0][this.shopCursor], screenWidth / 2, 121, 17);
      } else {
         graphics.drawString("您的金币余额不足", screenWidth / 2, 121, 17);
      }

      // Descriptions are wrapped at 110 pixels and at most three lines are shown.
      String[] lines = wrapText(this.shopItems[1][this.shopCursor], this.font, 110);
      int count = lines.length;
      int lineY = 121 + this.font.getHeight() + 5;

      for(int i = 0; i < 3 && i < count; ++i) {
         graphics.drawString(lines[i], 25, lineY, 20);
         lineY += this.font.getHeight() + 3;
      }

      graphics.setColor(255, 255, 255);
      // Each 20 by 13 clip shows a different part of shopMarker by shifting the image; the first
      // slot clips at x 33 and draws the image at -47, which shows its columns 80 to 99.
      graphics.setClip(33, 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 12, 20, 13);
      graphics.drawImage(this.shopMarker, -47, 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 12, 0);
      graphics.setClip(85, 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 12, 20, 13);
      graphics.drawImage(this.shopMarker, 45, 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 12, 0);
      graphics.setClip(142, 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 12, 20, 13);
      graphics.drawImage(this.shopMarker, 142, 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 12, 0);
      graphics.setClip(33, 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 12 + 36, 20, 13);
      graphics.drawImage(this.shopMarker, -27, 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 12 + 36, 0);
      graphics.setClip(85, 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 12 + 36, 20, 13);
      graphics.drawImage(this.shopMarker, 65, 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 12 + 36, 0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(this.propertyImage, 144, 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 10 + 36, 0);
      // The highlight is drawn on alternate frames at the column's x, 36 pixels lower for row 1.
      this.blinkToggle = !this.blinkToggle;
      if(this.blinkToggle) {
         graphics.drawRoundRect(this.shopSlotX[this.shopCol], 15 + this.hudIcon.getHeight() + 2 + this.font.getHeight() + 10 + this.shopRow * 36, 20, 16, 1, 1);
      }

      switch(this.keyCode) {
      // Leaving loads the first stage when coming from a new game, otherwise advances to the next
      // stage; the cursor, warning and shop art are reset.
      case -7:
         if(this.firstEntry) {
            this.subState = 1;
         } else {
            this.onStageEvent(0);
         }

         this.shopCol = 0;
         this.shopRow = 0;
         this.shopCursor = 0;
         this.notEnoughCoins = false;
         this.keyCode = 8888;
         this.titleBackground = null;
         this.buttonImage = null;
         System.gc();
         break;
      case -6:
         // Items by grid cell: row 0 is full health for 50 (only when below 100), weapon 0 for 20
         // and weapon 1 for 60; row 1 is weapon 2 for 120, weapon 3 for 180 and ten grenades for
         // 50. A weapon purchase replaces the current weapon.
         if(this.shopRow == 0 && this.shopCol == 0 && this.health < 100) {
            if(this.coins >= 50) {
               this.health = 100;
               this.coins -= 50;
            } else {
               this.notEnoughCoins = true;
            }
         }

         if(this.shopRow == 0 && this.shopCol == 1) {
            if(this.coins >= 20) {
               this.weapon = 0;
               this.coins -= 20;
            } else {
               this.notEnoughCoins = true;
            }
         }

         if(this.shopRow == 0 && this.shopCol == 2) {
            if(this.coins >= 60) {
               this.weapon = 1;
               this.coins -= 60;
            } else {
               this.notEnoughCoins = true;
            }
         }

         if(this.shopRow == 1 && this.shopCol == 0) {
            if(this.coins >= 120) {
               this.weapon = 2;
               this.coins -= 120;
            } else {
               this.notEnoughCoins = true;
            }
         }

         if(this.shopRow == 1 && this.shopCol == 1) {
            if(this.coins >= 180) {
               this.weapon = 3;
               this.coins -= 180;
            } else {
               this.notEnoughCoins = true;
            }
         }

         if(this.shopRow == 1 && this.shopCol == 2) {
            if(this.coins >= 50) {
               this.bombs += 10;
               this.coins -= 50;
            } else {
               this.notEnoughCoins = true;
            }
         }

         this.keyCode = 8888;
         return;
      case -4:
         // Right moves one column and clamps at column 2, keeping the cursor at row * 3 + 2.
         if(this.shopCol < 2) {
            ++this.shopCursor;
            ++this.shopCol;
         } else {
            if(this.shopRow == 0) {
               this.shopCol = 2;
               this.shopCursor = 2;
            }

            if(this.shopRow == 1) {
               this.shopCol = 2;
               this.shopCursor = 5;
            }
         }

         this.notEnoughCoins = false;
         this.keyCode = 8888;
         return;
      case -3:
         if(this.shopCol > 0) {
            --this.shopCursor;
            --this.shopCol;
         } else {
            if(this.shopRow == 0) {
               this.shopCol = 0;
               this.shopCursor = 0;
            }

            if(this.shopRow == 1) {
               this.shopCol = 0;
               this.shopCursor = 3;
            }
         }

         this.notEnoughCoins = false;
         this.keyCode = 8888;
         return;
      case -2:
         // Down adds 3 to the cursor only when leaving row 0; row 1 is the last row.
         if(this.shopRow <= 0) {
            this.shopCursor += 3;
            ++this.shopRow;
         } else {
            this.shopRow = 1;
         }

         this.notEnoughCoins = false;
         this.keyCode = 8888;
         return;
      case -1:
         if(this.shopRow > 0) {
            this.shopCursor -= 3;
            --this.shopRow;
         } else {
            this.shopRow = 0;
         }

         this.notEnoughCoins = false;
         this.keyCode = 8888;
         return;
      default:
         break;
      }
   }

   /**
    * Splits text at newlines and wherever the next character would push a line past maxWidth
    * pixels in the given font. Consecutive newlines yield empty lines; null is returned when no
    * line results, as for an empty string.
    */
   private static String[] wrapText(String text, Font font, int maxWidth) {
      Vector lines = new Vector(10, 5);
      StringBuffer buffer = new StringBuffer();
      int length = text.length();

      int i;
      for(i = 0; i < length; ++i) {
         char c = text.charAt(i);
         if(c == '\n') {
            lines.addElement(buffer.toString());
            buffer.delete(0, buffer.length());
         } else {
            if(font.stringWidth(buffer.toString()) + font.charWidth(c) > maxWidth) {
               lines.addElement(buffer.toString());
               buffer.delete(0, buffer.length());
            }

            buffer.append(c);
         }
      }

      if(i == length && buffer.length() > 0) {
         lines.addElement(buffer.toString());
      }

      int size = lines.size();
      if(size > 0) {
         String[] result = new String[size];

         for(int j = 0; j < size; ++j) {
            result[j] = (String)lines.elementAt(j);
         }

         return result;
      } else {
         return null;
      }
   }

   /**
    * Stage transitions: 0 clears the stage, 1 restarts it, and 2 handles the player's death.
    */
   private void onStageEvent(int event) {
      switch(event) {
      case 0:
         // Before stage 2, moves to the next stage: loads its map, clears the level, swaps in its
         // art and shows the loading screen. At stage 2 it frees the art and shows the win screen
         // instead.
         if(this.stage < 2) {
            ++this.stage;
            this.loadMap(this.stage);
            this.resetLevel();
            if(this.stage == 1) {
               this.stageBackground = null;
               this.bossImages[0] = null;
               this.bossImages[1] = null;
               this.bossImages[2] = null;
               System.gc();

               try {
                  this.stageBackground = Image.createImage("/bg2.png");
                  this.bossImages[0] = null;
                  this.bossImages[1] = Image.createImage("/boss22.png");
                  this.bossImages[2] = null;
               } catch (Exception e) {
                  System.out.println(e);
               }
            }

            if(this.stage == 2) {
               this.stageBackground = null;
               this.bossImages[0] = null;
               this.bossImages[1] = null;
               this.bossImages[2] = null;
               System.gc();

               try {
                  this.stageBackground = Image.createImage("/bg3.png");
                  this.bossImages[0] = Image.createImage("/boss31.png");
               } catch (Exception e) {
                  System.out.println(e);
               }
            }

            this.screenState = -2;
            return;
         }

         this.stageBackground = null;
         this.bossImages[0] = null;
         this.bossImages[1] = null;
         this.bossImages[2] = null;
         System.gc();
         this.screenState = 6;
         this.subState = 0;
         return;
      case 1:
         // Restart: the same stage's map is read afresh, so its spawns come back, and play resumes
         // through the loading screen.
         this.loadMap(this.stage);
         this.resetLevel();
         this.screenState = -2;
         return;
      case 2:
         // With a life left, the player respawns falling at 20, 20 with full health, weapon 0 and
         // ten grenades; enemies, bullets and scroll stay as they were. Otherwise the art is freed
         // and the game-over screen shown.
         if(this.lives > 0) {
            --this.lives;
            this.playerX = 20;
            this.playerY = 20;
            this.health = 100;
            this.playerState = 5;
            this.weapon = 0;
            this.bombs = 10;
            this.moveDir = 0;
            this.facing = 0;
            return;
         }

         this.stageBackground = null;
         this.bossImages[0] = null;
         this.bossImages[1] = null;
         this.bossImages[2] = null;
         System.gc();
         this.screenState = 4;
         this.subState = 0;
         break;
      default:
         break;
      }
   }

   /**
    * Reads /map0N.dat for level N below 10 (/mapN.dat otherwise): a width byte, a height byte,
    * then for each column and each row within it three bytes, tile, collision and spawn. Width 90
    * and height 13 means 3510 cells. Any exception is swallowed, leaving the maps as far as they
    * got, possibly null.
    */
   private void loadMap(int level) {
      try {
         this.tileMap = null;
         this.collisionMap = null;
         this.spawnMap = null;
         System.gc();
         InputStream in;
         if(level < 10) {
            in = MetalPanic.instance.getClass().getResourceAsStream("/map0" + level + ".dat");
         } else {
            in = MetalPanic.instance.getClass().getResourceAsStream("/map" + level + ".dat");
         }

         DataInputStream data = new DataInputStream(in);
         this.mapWidth = data.readByte();
         // Bytes are signed in Java, so sizes above 127 read negative and are corrected; for
         // example -122 becomes 134.
         if(this.mapWidth < 0) {
            this.mapWidth = (short)(256 + this.mapWidth);
         }

         this.mapHeight = data.readByte();
         if(this.mapHeight < 0) {
            this.mapHeight = (short)(256 + this.mapHeight);
         }

         System.gc();
         this.tileMap = new byte[this.mapWidth][this.mapHeight];
         this.collisionMap = new byte[this.mapWidth][this.mapHeight];
         this.spawnMap = new byte[this.mapWidth][this.mapHeight];
         System.gc();

         for(int col = 0; col < this.mapWidth; ++col) {
            for(int row = 0; row < this.mapHeight; ++row) {
               this.tileMap[col][row] = data.readByte();
               this.collisionMap[col][row] = data.readByte();
               this.spawnMap[col][row] = data.readByte();
            }
         }

         data.close();
      } catch (Exception e) {
      }
   }

   /**
    * Tests the map cell at playfield point x, y: 14 is added to x as the probe offset and scrollX
    * converts it to a world column. For example x 50 with scrollX 100 probes column 164 / 16 = 10.
    * An index outside the map throws and is reported as not free.
    */
   private boolean isGroundFree(int x, int y) {
      int col = (x + 14 + this.scrollX) / 16;
      int row = y / 16;
      // Only when both the column is beyond 53 and the row beyond 12 does this return early; other
      // out-of-range cells go through the catch below.
      if(col > 53 && row > 12) {
         return false;
      }

      try {
         return this.collisionMap[col][row] == 0;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Mode 0 is the player, whose overlap with pickups above type 2 collects or triggers them.
    * Blocks (types 9 and 10) are probed in both modes and ladders (type 16) in mode 0. Returns 0
    * when a block stops the move in the given direction (1 right, 2 left, 4 down) or a ladder is
    * reached, and -1 otherwise.
    */
   private int checkPlayerHit(int mode, int direction, int x, int y, Graphics graphics) {
      for(int i = 0; i < 10; ++i) {
         if(this.pickups[i][0] == 1) {
            if(this.pickups[i][1] > 2 && mode == 0 && rectsOverlap(x, y, 20, 32, this.pickups[i][2], this.pickups[i][3], 16, 14)) {
               // Health adds 50 up to 100; types 12, 13 and 14 switch to weapons 1, 3 and 2; type
               // 15 adds ten grenades. Each of these is removed on pickup.
               if(this.pickups[i][1] == 11) {
                  this.health += 50;
                  if(this.health >= 100) {
                     this.health = 100;
                  }

                  this.pickups[i][0] = 0;
               }

               if(this.pickups[i][1] == 12) {
                  this.weapon = 1;
                  this.pickups[i][0] = 0;
               }

               if(this.pickups[i][1] == 13) {
                  this.weapon = 3;
                  this.pickups[i][0] = 0;
               }

               if(this.pickups[i][1] == 14) {
                  this.weapon = 2;
                  this.pickups[i][0] = 0;
               }

               if(this.pickups[i][1] == 15) {
                  this.bombs += 10;
                  this.pickups[i][0] = 0;
               }

               // Types 18 and 19 stay active: touching 18 opens the shop and touching 19 restarts
               // the stage through onStageEvent(1).
               if(this.pickups[i][1] == 18) {
                  this.screenState = 7;
               }

               if(this.pickups[i][1] == 19) {
                  this.onStageEvent(1);
               }
            }

            if(this.pickups[i][1] == 9 || this.pickups[i][1] == 10) {
               // Thin probes: for direction 1 the block's left edge, a zero-width line, must lie
               // strictly inside the 24 pixels right of x; for direction 2 the player's x must lie
               // strictly inside the block's 14-pixel width.
               if(direction == 1 && rectsOverlap(x, y, 24, 30, this.pickups[i][2], this.pickups[i][3] + 2, 0, 14)) {
                  return 0;
               }

               if(direction == 2 && rectsOverlap(x, y, 0, 30, this.pickups[i][2], this.pickups[i][3] + 2, 14, 16)) {
                  return 0;
               }

               // Downward probes use the block's full box, 28 pixels tall for type 9 and 16 for
               // type 10.
               if(direction == 4) {
                  if(this.pickups[i][1] == 9 && rectsOverlap(x, y, 20, 32, this.pickups[i][2], this.pickups[i][3], 16, 28)) {
                     return 0;
                  }

                  if(this.pickups[i][1] == 10 && rectsOverlap(x, y, 20, 32, this.pickups[i][2], this.pickups[i][3] - 1, 16, 16)) {
                     return 0;
                  }
               }
            }

            // climbFacing is set as soon as a type 16 pickup exists and up or down is held. State 7
            // later copies it into moveDir.
            if(this.pickups[i][1] == 16 && mode == 0 && (this.keyCode == -2 || this.keyCode == -1)) {
               this.climbFacing = 1;
               // The ladder is a 5-pixel strip 16 pixels right of the pickup's x; any overlap with
               // the 5 by 30 strip at x reports it.
               if(rectsOverlap(x, y, 5, 30, this.pickups[i][2] + 16, this.pickups[i][3], 5, 16) && (this.keyCode == -1 || this.keyCode == -2)) {
                  return 0;
               }
            }
         }
      }

      return -1;
   }

   /**
    * Fires a bullet into the first free of the 100 bullet slots. The bullet is dropped silently
    * when all slots are busy. Owner 0 takes its velocity from the player's facing. Owner 1 takes
    * it from the direction code. Speed is column 1 of bulletStats for the bullet type.
    */
   private void spawnBullet(short owner, short direction, short type, int x, int y) {
      // Velocity stays 0 on both axes for any facing or direction code not handled below.
      short dx = 0;
      short dy = 0;
      if(owner == 0) {
         // Types 0 to 2 fly straight along the facing at their bulletStats speed; up-aimed shots
         // move with negative dy.
         if(type <= 2) {
            if(this.facing == 0) {
               dx = bulletStats[type][1];
            }

            if(this.facing == 1) {
               dx = (short)(-1 * bulletStats[type][1]);
            }

            if(this.facing == 3 || this.facing == 2) {
               dy = (short)(-1 * bulletStats[type][1]);
            }
         } else {
            // Spread types 3 to 7 get a cross-axis drift of -2, -1, 0, 1 and 2 in that order,
            // fanning five shots out.
            if(this.facing == 0) {
               dx = bulletStats[type][1];
               if(type == 3) {
                  dy = -2;
               }

               if(type == 4) {
                  dy = -1;
               }

               if(type == 5) {
                  dy = 0;
               }

               if(type == 6) {
                  dy = 1;
               }

               if(type == 7) {
                  dy = 2;
               }
            }

            if(this.facing == 1) {
               dx = (short)(-1 * bulletStats[type][1]);
               if(type == 3) {
                  dy = -2;
               }

               if(type == 4) {
                  dy = -1;
               }

               if(type == 5) {
                  dy = 0;
               }

               if(type == 6) {
                  dy = 1;
               }

               if(type == 7) {
                  dy = 2;
               }
            }

            if(this.facing == 3 || this.facing == 2) {
               dy = (short)(-1 * bulletStats[type][1]);
               if(type == 3) {
                  dx = -2;
               }

               if(type == 4) {
                  dx = -1;
               }

               if(type == 5) {
                  dx = 0;
               }

               if(type == 6) {
                  dx = 1;
               }

               if(type == 7) {
                  dx = 2;
               }
            }
         }
      }

      // Enemy direction codes: 0 right, 1 left and 2 down use speed minus 3; 4 and 5 go down-right
      // and down-left at full horizontal speed and speed minus 3 downward; 6 and 7 likewise with
      // speed minus 6 downward. Type 0 (speed 10) in direction 1 moves -7 per frame.
      if(owner == 1) {
         if(direction == 0) {
            dx = (short)(bulletStats[type][1] - 3);
         }

         if(direction == 1) {
            dx = (short)(-1 * bulletStats[type][1] + 3);
         }

         if(direction == 2) {
            dy = (short)(bulletStats[type][1] - 3);
         }

         if(direction == 4) {
            dx = bulletStats[type][1];
            dy = (short)(bulletStats[type][1] - 3);
         }

         if(direction == 5) {
            dx = (short)(-1 * bulletStats[type][1]);
            dy = (short)(bulletStats[type][1] - 3);
         }

         if(direction == 6) {
            dx = bulletStats[type][1];
            dy = (short)(bulletStats[type][1] - 6);
         }

         if(direction == 7) {
            dx = (short)(-1 * bulletStats[type][1]);
            dy = (short)(bulletStats[type][1] - 6);
         }
      }

      for(int i = 0; i < 100; ++i) {
         if(this.bullets[i][0] == 0) {
            this.bullets[i][0] = 1;
            this.bullets[i][1] = owner;
            this.bullets[i][2] = type;
            this.bullets[i][3] = (short)x;
            this.bullets[i][4] = (short)y;
            this.bullets[i][5] = dx;
            this.bullets[i][6] = dy;
            // Column 7 starts at 0; it drives the grenade's spin frames and the gravity delay of
            // type 10.
            this.bullets[i][7] = 0;
            return;
         }
      }

   }

   /**
    * Kinds 1 to 3 use the explosion image matching the kind and count frames up from 0, kind 0
    * uses image 0 the same way, and kinds 4 and up use image kind - 2 counting down from 6; kind
    * 5, for example, uses explosionImages[3]. The effect is dropped when all 50 slots are busy.
    */
   private void spawnEffect(short kind, short x, short y) {
      short image = 0;
      int frame = 0;
      if(kind > 0 && kind <= 3) {
         image = kind;
         frame = 0;
      }

      if(kind >= 4) {
         image = (short)(kind - 2);
         frame = 6;
      }

      for(int i = 0; i < 50; ++i) {
         if(this.effects[i][0] == 0) {
            this.effects[i][0] = 1;
            this.effects[i][1] = kind;
            this.effects[i][2] = x;
            this.effects[i][3] = y;
            this.effects[i][4] = image;
            this.effects[i][5] = (short)frame;
            return;
         }
      }

   }

   /**
    * Short effects (kinds 0 to 3) step frames 0, 1, 2 and are freed at 2; long ones (kinds 4 and
    * up) step 6 down to 2 and are freed at 1, kind 4 rising 8 pixels each step. A freed effect is
    * still drawn on that frame.
    */
   private void drawEffects(Graphics graphics) {
      for(int i = 0; i < 50; ++i) {
         if(this.effects[i][0] == 1) {
            if(this.effects[i][1] == 0) {
               if(this.effects[i][5] < 2) {
                  ++this.effects[i][5];
               } else {
                  this.effects[i][0] = 0;
               }
            }

            if(this.effects[i][1] > 0 && this.effects[i][1] <= 3) {
               if(this.effects[i][5] < 2) {
                  ++this.effects[i][5];
               } else {
                  this.effects[i][0] = 0;
               }
            }

            if(this.effects[i][1] >= 4) {
               if(this.effects[i][5] / 2 > 0) {
                  --this.effects[i][5];
                  if(this.effects[i][1] == 4) {
                     this.effects[i][3] -= 8;
                  }
               } else {
                  this.effects[i][0] = 0;
               }
            }

            // Sheet layouts differ: image 3 holds three frames stacked vertically, image 2 six
            // frames side by side, and the others square frames as wide as the image is tall. The
            // frame index is frame / 2.
            if(this.effects[i][4] == 3) {
               drawSprite(graphics, this.effects[i][2], this.effects[i][3] - 10, this.explosionImages[this.effects[i][4]], 0, this.effects[i][5] / 2 * this.explosionImages[this.effects[i][4]].getHeight() / 3, this.explosionImages[this.effects[i][4]].getWidth(), this.explosionImages[this.effects[i][4]].getHeight() / 3, 20);
            } else if(this.effects[i][4] == 2) {
               drawSprite(graphics, this.effects[i][2], this.effects[i][3] - 10, this.explosionImages[this.effects[i][4]], this.effects[i][5] / 2 * this.explosionImages[this.effects[i][4]].getWidth() / 6, 0, this.explosionImages[this.effects[i][4]].getWidth() / 6, this.explosionImages[this.effects[i][4]].getHeight(), 20);
            } else {
               drawSprite(graphics, this.effects[i][2], this.effects[i][3] - 10, this.explosionImages[this.effects[i][4]], this.effects[i][5] / 2 * this.explosionImages[this.effects[i][4]].getHeight(), 0, this.explosionImages[this.effects[i][4]].getHeight(), this.explosionImages[this.effects[i][4]].getHeight(), 20);
            }
         }
      }

   }

   /**
    * For each active bullet: draw the sprite for its owner and type, test hits, move it by dx and
    * dy (types 9 and 10 follow their own paths), then test hits again at the new position.
    */
   private void drawBullets(Graphics graphics) {
      for(int i = 0; i < 100; ++i) {
         if(this.bullets[i][0] == 1) {
            if(this.bullets[i][1] == 0) {
               if(this.bullets[i][2] == 0) {
                  if(this.bullets[i][6] == 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4], this.bulletImages[4], 0, 0, 7, 6, 20);
                  }

                  if(this.bullets[i][5] == 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4], this.bulletImages[4], 0, 0, 7, 6, 20);
                  }
               }

               if(this.bullets[i][2] == 1) {
                  if(this.bullets[i][6] == 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4], this.bulletImages[4], 7, 0, 10, 6, 20);
                  }

                  if(this.bullets[i][5] == 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4], this.bulletImages[4], 7, 0, 10, 6, 20);
                  }
               }

               if(this.bullets[i][2] == 2) {
                  // Type 2 picks a right-flying, left-flying or upward frame from the sign of dx.
                  if(this.bullets[i][5] > 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[1], 0, 0, 16, 8, 20);
                  }

                  if(this.bullets[i][5] < 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[1], 0, 8, 16, 8, 20);
                  }

                  if(this.bullets[i][5] == 0) {
                     drawSprite(graphics, this.bullets[i][3] - 2, this.bullets[i][4], this.bulletImages[1], 16, 0, 8, 16, 20);
                  }
               }

               if(this.bullets[i][2] >= 3 && this.bullets[i][2] <= 7) {
                  drawSprite(graphics, this.bullets[i][3], this.bullets[i][4], this.bulletImages[4], 0, 0, 7, 6, 20);
               }

               if(this.bullets[i][2] == 9) {
                  // The grenade spins through seven 9-pixel frames; enemy grenades use frames
                  // starting 45 pixels into the same sheet.
                  if(this.bullets[i][7] < 6) {
                     ++this.bullets[i][7];
                  } else {
                     this.bullets[i][7] = 0;
                  }

                  if(this.bullets[i][5] >= 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[3], this.bullets[i][7] * 9, 0, 9, 9, 20);
                  }

                  if(this.bullets[i][5] < 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[3], this.bullets[i][7] * 9, 9, 9, 9, 20);
                  }
               }
            }

            if(this.bullets[i][1] == 1) {
               if(this.bullets[i][2] <= 1) {
                  drawSprite(graphics, this.bullets[i][3], this.bullets[i][4], this.bulletImages[0], 15, 0, 5, 5, 20);
               }

               if(this.bullets[i][2] == 2) {
                  if(this.bullets[i][5] > 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[1], 0, 0, 16, 8, 20);
                  }

                  if(this.bullets[i][5] < 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[1], 0, 8, 16, 8, 20);
                  }
               }

               if(this.bullets[i][2] == 3) {
                  drawSprite(graphics, this.bullets[i][3], this.bullets[i][4], this.bulletImages[4], 14, 0, 10, 6, 20);
               }

               if(this.bullets[i][2] == 8) {
                  drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[1], 24, 0, 8, 16, 20);
               }

               if(this.bullets[i][2] == 9) {
                  if(this.bullets[i][7] < 6) {
                     ++this.bullets[i][7];
                  } else {
                     this.bullets[i][7] = 0;
                  }

                  if(this.bullets[i][5] >= 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[3], 45 + this.bullets[i][7] * 9, 0, 9, 9, 20);
                  }

                  if(this.bullets[i][5] < 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[3], 45 + this.bullets[i][7] * 9, 9, 9, 9, 20);
                  }
               }

               if(this.bullets[i][2] == 10) {
                  int frame = 0;
                  // Type 10 switches to frame 1 after 10 frames of flight and to frame 2 after 15.
                  if(this.bullets[i][7] > 10) {
                     frame = 1;
                  }

                  if(this.bullets[i][7] > 15) {
                     frame = 2;
                  }

                  if(this.bullets[i][5] >= 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[2], frame * 24, 16, 24, 16, 20);
                  }

                  if(this.bullets[i][5] < 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[2], frame * 24, 0, 24, 16, 20);
                  }
               }

               if(this.bullets[i][2] == 11) {
                  if(this.bullets[i][5] > 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[5], 0, 0, 24, 4, 20);
                  }

                  if(this.bullets[i][5] < 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[5], 0, 4, 24, 4, 20);
                  }
               }

               if(this.bullets[i][2] == 12) {
                  if(this.bullets[i][5] > 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[6], 0, 0, 65, 15, 20);
                  }

                  if(this.bullets[i][5] < 0) {
                     drawSprite(graphics, this.bullets[i][3], this.bullets[i][4] - 2, this.bulletImages[6], 0, 15, 65, 15, 20);
                  }
               }
            }

            // Hits are tested before and after the move, so both the old and the new position
            // count.
            this.updateBullet(i);
            this.bullets[i][3] += this.bullets[i][5];
            if(this.bullets[i][2] >= 9) {
               // Grenades curve by screen x rather than by time, with truncating division. Moving
               // right, y changes by (x - 50) / 32: 0 for x 19 to 81, then 1 down per frame from
               // 82 and 2 from 114, and up left of 19. Moving left, y grows by (70 - x) / 25: 0
               // for x 46 to 94, 1 down at 45 and 2 at 20.
               if(this.bullets[i][2] == 9) {
                  if(this.bullets[i][5] >= 0) {
                     this.bullets[i][4] -= (50 - this.bullets[i][3]) / 32;
                  }

                  if(this.bullets[i][5] < 0) {
                     this.bullets[i][4] += (70 - this.bullets[i][3]) / 25;
                  }
               }

               // Type 10 falls under gravity: after its tenth frame dy grows by 1 per frame. Fired
               // left at speed 10, it moves -7 per frame level, then drops 1, 2, 3 pixels on
               // successive frames.
               if(this.bullets[i][2] == 10) {
                  ++this.bullets[i][7];
                  if(this.bullets[i][7] > 10) {
                     ++this.bullets[i][6];
                  }

                  this.bullets[i][4] += this.bullets[i][6];
               }
            } else {
               this.bullets[i][4] += this.bullets[i][6];
            }

            this.updateBullet(i);
         }
      }

   }

   /**
    * Resolves one bullet against the screen edges, walls, blocks, enemies and the player, clearing
    * column 0 on a hit. Type 2 uses a 10 by 8 box, all others 5 by 5.
    */
   private void updateBullet(int index) {
      int targetWidth = 0;
      int targetHeight = 0;
      int width;
      int height;
      if(this.bullets[index][2] != 2) {
         width = 5;
         height = 5;
      } else {
         width = 10;
         height = 8;
      }

      // Only the left, right and top edges free a bullet; one moving down is stopped by the
      // collision map instead.
      if(this.bullets[index][3] <= 0 || this.bullets[index][3] >= screenWidth || this.bullets[index][4] <= 0) {
         this.bullets[index][0] = 0;
      }

      // Wall hits leave a small spark (effect kind 1) for light types and a larger burst (kind 2)
      // for type 2 and types 8 and up.
      if(!this.isGroundFree(this.bullets[index][3], this.bullets[index][4]) && this.bullets[index][0] == 1) {
         this.bullets[index][0] = 0;
         if(this.bullets[index][2] != 2 && this.bullets[index][2] < 8) {
            this.spawnEffect((short)1, this.bullets[index][3], this.bullets[index][4]);
         } else {
            this.spawnEffect((short)2, (short)(this.bullets[index][3] - 5), (short)(this.bullets[index][4] - 12));
         }
      }

      // Blocking pickups 9 and 10 absorb bullets from either owner. Only type 9 loses hit points,
      // by the bullet type's damage (column 3 of bulletStats).
      for(int i = 0; i < 10; ++i) {
         if(this.pickups[i][0] == 1 && (this.pickups[i][1] == 9 || this.pickups[i][1] == 10) && this.bullets[index][0] == 1
            && rectsOverlap(this.bullets[index][3], this.bullets[index][4], width, height, this.pickups[i][2], this.pickups[i][3], 16, 16)) {
            this.bullets[index][0] = 0;
            if(this.bullets[index][2] != 2 && this.bullets[index][2] < 8) {
               this.spawnEffect((short)1, this.bullets[index][3], this.bullets[index][4]);
            } else {
               this.spawnEffect((short)2, (short)(this.bullets[index][3] - 5), (short)(this.bullets[index][4] - 12));
            }

            if(this.pickups[i][1] == 9) {
               this.pickups[i][4] -= bulletStats[this.bullets[index][2]][3];
            }
         }
      }

      // player bullets against enemies
      if(this.bullets[index][1] == 0 && this.bullets[index][0] == 1) {
         for(int i = 0; i < 10; ++i) {
            if(this.enemies[i][1] == 3) {
               targetWidth = 32;
               targetHeight = 32;
            }

            if(this.enemies[i][1] == 4) {
               targetWidth = 32;
               targetHeight = 32;
            }

            if(this.enemies[i][1] == 5) {
               targetWidth = 32;
               targetHeight = 32;
            }

            if(this.enemies[i][1] == 6) {
               targetWidth = 32;
               targetHeight = 32;
            }

            if(this.enemies[i][1] == 7) {
               targetWidth = 48;
               targetHeight = 32;
            }

            if(this.enemies[i][1] == 8) {
               targetWidth = 48;
               targetHeight = 32;
            }

            if(this.enemies[i][1] == 20) {
               targetWidth = 48;
               targetHeight = 40;
            }

            if(this.enemies[i][1] == 21) {
               targetWidth = 80;
               targetHeight = 56;
            }

            if(this.enemies[i][1] == 22) {
               targetWidth = 54;
               targetHeight = 52;
            }

            if(this.enemies[i][1] == 23) {
               targetWidth = 55;
               targetHeight = 55;
            }

            // Enemies already below 0 hp are skipped, so a dying enemy no longer absorbs shots.
            // The player bullet is tested 10 pixels below its drawn position, and damage is column
            // 3 of bulletStats.
            if(this.enemies[i][0] == 1 && this.bullets[index][0] == 1 && this.enemies[i][4] >= 0
               && rectsOverlap(this.bullets[index][3], this.bullets[index][4] + 10, width, height, this.enemies[i][2], this.enemies[i][3], targetWidth, targetHeight)) {
               this.bullets[index][0] = 0;
               if(this.bullets[index][2] != 2 && this.bullets[index][2] < 9) {
                  this.spawnEffect((short)1, this.bullets[index][3], this.bullets[index][4]);
               } else {
                  this.spawnEffect((short)2, (short)(this.bullets[index][3] - 5), (short)(this.bullets[index][4] - 12));
               }

               this.enemies[i][4] -= bulletStats[this.bullets[index][2]][3];
            }
         }
      }

      // enemy bullets against the player
      if(this.bullets[index][1] == 1 && this.bullets[index][0] == 1) {
         // The player's box is 24 by 30, or 20 by 5 in the low pose, so most shots at standing
         // height pass over a low player.
         int hitHeight = 30;
         int hitWidth = 24;
         if(this.playerState == 4) {
            hitHeight = 5;
            hitWidth = 20;
         }

         if(rectsOverlap(this.bullets[index][3], this.bullets[index][4], width, height, this.playerX, this.playerY, hitWidth, hitHeight)) {
            this.bullets[index][0] = 0;
            // Every hit on the player leaves effect kind 0, and types 8 and up add a burst.
            this.spawnEffect((short)0, this.bullets[index][3], this.bullets[index][4]);
            if(this.bullets[index][2] >= 8) {
               this.spawnEffect((short)2, (short)(this.bullets[index][3] - 5), (short)(this.bullets[index][4] - 12));
            }

            this.health -= bulletStats[this.bullets[index][2]][3];
         }
      }
   }

   /**
    * Enemies that move more than 16 pixels past the left edge are freed. Each enemy faces and
    * shoots left (dir 1) when at or right of the player, otherwise right (dir 0). dir is passed
    * straight to spawnBullet as the direction code.
    */
   private void drawEnemies(Graphics graphics) {
      for(int i = 0; i < 10; ++i) {
         if(this.enemies[i][0] == 1) {
            int shotX = 0;
            int shotY = 0;
            // Freed once fully past the left edge, though the rest of this pass still runs for the
            // enemy.
            if(this.enemies[i][2] + 16 < 0) {
               this.enemies[i][0] = 0;
            }

            int dir;
            if(this.enemies[i][2] >= this.playerX) {
               this.enemies[i][7] = 1;
               dir = 1;
            } else {
               this.enemies[i][7] = 0;
               dir = 0;
            }

            // Type 3 walker: its frame cycles -1, 0, 1, drawn from columns 0, 31 and 62. Touching
            // the player costs 2 health and the walker 5 hp, then 7 invulnerable frames. It steps
            // 1 pixel toward a player more than 30 pixels away only when the cell ahead is free,
            // the cell below it solid and no block is in the way, and fires type 0 every 31
            // frames.
            if(this.enemies[i][1] == 3) {
               drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[0], (this.enemies[i][6] + 1) * 31, this.enemies[i][7] * 30, 31, 30, 20);
               // Dying: frame 2 (column 93) shows while the death counter runs from 5 to below 0,
               // six frames, then 5 points and 10 coins.
               if(this.enemies[i][4] < 0) {
                  this.enemies[i][6] = 2;
                  --this.enemies[i][5];
                  if(this.enemies[i][5] < 0) {
                     this.enemies[i][0] = 0;
                     this.score += 5;
                     this.coins += 10;
                  }
               } else {
                  if(this.enemies[i][6] <= 0) {
                     ++this.enemies[i][6];
                  } else {
                     this.enemies[i][6] = -1;
                  }

                  shotY = -3;
                  if(this.enemies[i][3] - this.playerY < 30 && this.enemies[i][3] - this.playerY >= 0 && rectsOverlap(this.enemies[i][2], this.enemies[i][3], 20, 30, this.playerX, this.playerY, 26, 30)
                     && this.hurtTimer == 0) {
                     this.hurtTimer = 7;
                     this.health -= 2;
                     this.enemies[i][4] -= 5;
                  }

                  if(this.playerX + 30 < this.enemies[i][2] && this.isGroundFree(this.enemies[i][2], this.enemies[i][3]) && !this.isGroundFree(this.enemies[i][2], this.enemies[i][3] + 16)
                     && this.checkPlayerHit(1, 2, this.enemies[i][2], this.enemies[i][3], graphics) != 0) {
                     --this.enemies[i][2];
                  }

                  if(this.playerX - 30 > this.enemies[i][2] && this.isGroundFree(this.enemies[i][2] + 32, this.enemies[i][3])
                     && !this.isGroundFree(this.enemies[i][2] + 32, this.enemies[i][3] + 16) && this.checkPlayerHit(1, 1, this.enemies[i][2], this.enemies[i][3], graphics) != 0) {
                     ++this.enemies[i][2];
                  }

                  if(this.enemies[i][7] == 1) {
                     shotX = -5;
                  } else if(this.enemies[i][7] == 0) {
                     shotX = 30;
                  }

                  if(this.playerX == this.enemies[i][2]) {
                     this.enemies[i][6] = -1;
                  }

                  if(this.enemies[i][9] > 0) {
                     --this.enemies[i][9];
                  } else {
                     this.enemies[i][9] = 30;
                     this.spawnBullet((short)1, (short)dir, (short)0, this.enemies[i][2] + shotX, this.enemies[i][3] - 3);
                  }
               }
            }

            // Type 4 stands still and fires a three-shot burst of type 3 as its 60-frame timer
            // passes 18, 10 and 2; any hp below 0 removes it at once with a kind 4 effect and 15
            // points.
            if(this.enemies[i][1] == 4) {
               drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[0], 124, this.enemies[i][7] * 30, 34, 30, 20);
               if(this.enemies[i][4] < 0) {
                  this.spawnEffect((short)4, (short)(this.enemies[i][2] + 8), this.enemies[i][3]);
                  this.enemies[i][0] = 0;
                  this.score += 15;
               } else {
                  shotY = -6;
                  if(this.enemies[i][7] == 1) {
                     shotX = 0;
                  } else {
                     shotX = 30;
                  }

                  if(this.enemies[i][9] > 0) {
                     --this.enemies[i][9];
                     if(this.enemies[i][9] == 2 || this.enemies[i][9] == 10 || this.enemies[i][9] == 18) {
                        this.spawnBullet((short)1, (short)dir, (short)3, this.enemies[i][2] + shotX, this.enemies[i][3] - 6);
                     }
                  } else {
                     this.enemies[i][9] = 60;
                  }
               }
            }

            // Type 5 throws grenades (type 9) on a 41-frame cycle in column 8: the throw and frame
            // 10 at step 1, frame 8 from step 3, and frame 9 when the cycle restarts. It does not
            // walk.
            if(this.enemies[i][1] == 5) {
               // (facing + 2) << 5 is 64 or 96, so this type's frames come from the sheet's third
               // and fourth 32-pixel rows.
               drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[0], this.enemies[i][6] << 5, this.enemies[i][7] + 2 << 5, 32, 32, 20);
               if(this.enemies[i][4] < 0) {
                  this.enemies[i][6] = 11;
                  --this.enemies[i][5];
                  if(this.enemies[i][5] < 0) {
                     this.enemies[i][0] = 0;
                     this.score += 5;
                  }
               } else if(this.enemies[i][8] < 40) {
                  ++this.enemies[i][8];
                  if(this.enemies[i][8] == 1) {
                     this.enemies[i][6] = 10;
                     this.spawnBullet((short)1, (short)dir, (short)9, this.enemies[i][2] + shotX, this.enemies[i][3] - 16);
                  }

                  if(this.enemies[i][8] == 3) {
                     this.enemies[i][6] = 8;
                  }
               } else {
                  this.enemies[i][8] = 0;
                  this.enemies[i][6] = 9;
               }
            }

            // Type 6 behaves like type 3, with a 50-pixel-wide sheet and 3 health lost per touch.
            if(this.enemies[i][1] == 6) {
               drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[4], (this.enemies[i][6] + 1) * 50, this.enemies[i][7] << 5, 50, 32, 20);
               if(this.enemies[i][4] < 0) {
                  this.enemies[i][6] = 2;
                  --this.enemies[i][5];
                  if(this.enemies[i][5] < 0) {
                     this.enemies[i][0] = 0;
                     this.score += 5;
                     this.coins += 10;
                  }
               } else {
                  if(this.enemies[i][6] <= 0) {
                     ++this.enemies[i][6];
                  } else {
                     this.enemies[i][6] = -1;
                  }

                  shotY = -3;
                  if(this.enemies[i][3] - this.playerY < 30 && this.enemies[i][3] - this.playerY >= 0 && rectsOverlap(this.enemies[i][2], this.enemies[i][3], 20, 30, this.playerX, this.playerY, 26, 30)
                     && this.hurtTimer == 0) {
                     this.hurtTimer = 7;
                     this.health -= 3;
                     this.enemies[i][4] -= 5;
                  }

                  if(this.playerX + 30 < this.enemies[i][2] && this.isGroundFree(this.enemies[i][2], this.enemies[i][3]) && !this.isGroundFree(this.enemies[i][2], this.enemies[i][3] + 16)
                     && this.checkPlayerHit(1, 2, this.enemies[i][2], this.enemies[i][3], graphics) != 0) {
                     --this.enemies[i][2];
                  }

                  if(this.playerX - 30 > this.enemies[i][2] && this.isGroundFree(this.enemies[i][2] + 32, this.enemies[i][3])
                     && !this.isGroundFree(this.enemies[i][2] + 32, this.enemies[i][3] + 16) && this.checkPlayerHit(1, 1, this.enemies[i][2], this.enemies[i][3], graphics) != 0) {
                     ++this.enemies[i][2];
                  }

                  if(this.enemies[i][7] == 1) {
                     shotX = -5;
                  } else if(this.enemies[i][7] == 0) {
                     shotX = 30;
                  }

                  if(this.playerX == this.enemies[i][2]) {
                     this.enemies[i][6] = -1;
                  }

                  if(this.enemies[i][9] > 0) {
                     --this.enemies[i][9];
                  } else {
                     this.enemies[i][9] = 30;
                     this.spawnBullet((short)1, (short)dir, (short)0, this.enemies[i][2] + shotX, this.enemies[i][3] - 3);
                  }
               }
            }

            // Type 7: a 48 by 32 contact box costing 5 health; it walks 2 pixels toward a player
            // more than 40 pixels left or 50 pixels right when the cell ahead is free, and fires
            // type 2 twice per 13-frame cycle, at timer 6 and on the reset. Death takes six frames
            // and pays 25 points and 20 coins.
            if(this.enemies[i][1] == 7) {
               drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 24, this.enemyImages[1], 0, this.enemies[i][7] * 40, 55, 40, 20);
               if(this.enemies[i][4] < 0) {
                  this.enemies[i][6] = 1;
                  --this.enemies[i][5];
                  if(this.enemies[i][5] < 0) {
                     this.spawnEffect((short)4, (short)(this.enemies[i][2] + 8), this.enemies[i][3]);
                     this.spawnEffect((short)5, this.enemies[i][2], (short)(this.enemies[i][3] - 5));
                     this.enemies[i][0] = 0;
                     this.score += 25;
                     this.coins += 20;
                  }
               } else {
                  if(this.enemies[i][6] < 0) {
                     ++this.enemies[i][6];
                  } else {
                     this.enemies[i][6] = 0;
                  }

                  if(rectsOverlap(this.enemies[i][2], this.enemies[i][3], 48, 32, this.playerX, this.playerY, 26, 30) && this.hurtTimer == 0) {
                     this.hurtTimer = 7;
                     this.health -= 5;
                  }

                  shotY = -5;
                  if(this.playerX + 40 < this.enemies[i][2] && this.isGroundFree(this.enemies[i][2], this.enemies[i][3])) {
                     this.enemies[i][2] -= 2;
                     shotX = -10;
                  }

                  if(this.playerX - 50 > this.enemies[i][2] && this.isGroundFree(this.enemies[i][2] + 32, this.enemies[i][3])) {
                     this.enemies[i][2] += 2;
                     shotX = 88;
                  }

                  if(this.enemies[i][9] > 0) {
                     --this.enemies[i][9];
                     if(this.enemies[i][9] == 6) {
                        this.spawnBullet((short)1, (short)dir, (short)2, this.enemies[i][2] + shotX, this.enemies[i][3] - 5);
                     }
                  } else {
                     this.enemies[i][9] = 12;
                     this.spawnBullet((short)1, (short)dir, (short)2, this.enemies[i][2] + shotX, this.enemies[i][3] - 5);
                  }
               }
            }

            // Type 8 flies: it closes 3 pixels per frame on the player's x, animates a three-frame
            // part drawn beside its body, and drops a type 8 bullet straight down every 31 frames
            // from 20 pixels below its y.
            if(this.enemies[i][1] == 8) {
               drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[1], 0, this.enemies[i][7] + 2 << 5, 48, 32, 20);
               drawSprite(graphics, this.enemies[i][2] + (1 - this.enemies[i][7]) * 42, this.enemies[i][3], this.enemyImages[2], this.enemies[i][6] * 7, this.enemies[i][7] * 18, 7, 18, 20);
               if(this.enemies[i][4] < 0) {
                  this.spawnEffect((short)5, this.enemies[i][2], (short)(this.enemies[i][3] - 5));
                  this.enemies[i][0] = 0;
                  this.score += 25;
               } else {
                  if(this.enemies[i][6] < 2) {
                     ++this.enemies[i][6];
                  } else {
                     this.enemies[i][6] = 0;
                  }

                  shotY = 20;
                  if(this.playerX < this.enemies[i][2]) {
                     this.enemies[i][2] -= 3;
                  }

                  if(this.playerX >= this.enemies[i][2]) {
                     this.enemies[i][2] += 3;
                     shotX = 20;
                  }

                  dir = 2;
                  if(this.enemies[i][9] > 0) {
                     --this.enemies[i][9];
                  } else {
                     this.enemies[i][9] = 30;
                     this.spawnBullet((short)1, (short)2, (short)8, this.enemies[i][2] + shotX, this.enemies[i][3] + 20);
                  }
               }
            }

            // Type 20 moves 3 pixels per frame toward a distant player and shoots twice per
            // 31-frame cycle, at timer 8 and 2: type 1 bullets down-left (direction 5) or
            // down-right (4) when the player is far to one side, type 8 straight down otherwise.
            // Type 1 in direction 5 moves -10, 7 per frame.
            if(this.enemies[i][1] == 20) {
               drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[1], (this.enemies[i][7] + 1) * 48, 88, 48, 40, 20);
               drawSprite(graphics, this.enemies[i][2] + (1 - this.enemies[i][7]) * 14, this.enemies[i][3] - 8, this.enemyImages[3], this.enemies[i][6] * 34, this.enemies[i][7] * 17, 34, 17, 20);
               if(this.enemies[i][4] < 0) {
                  this.spawnEffect((short)5, this.enemies[i][2], (short)(this.enemies[i][3] - 5));
                  this.enemies[i][0] = 0;
                  this.score += 25;
               } else {
                  if(this.enemies[i][6] < 2) {
                     ++this.enemies[i][6];
                  } else {
                     this.enemies[i][6] = 0;
                  }

                  shotY = 20;
                  if(this.playerX + 40 < this.enemies[i][2]) {
                     dir = 5;
                     this.enemies[i][2] -= 3;
                  } else if(this.playerX - 50 >= this.enemies[i][2]) {
                     dir = 4;
                     this.enemies[i][2] += 3;
                     shotX = 32;
                  } else {
                     dir = 2;
                     shotX = 16;
                  }

                  if(this.enemies[i][9] > 0) {
                     --this.enemies[i][9];
                     if(this.enemies[i][9] == 2 || this.enemies[i][9] == 8) {
                        int bulletType = 1;
                        if(dir == 2) {
                           bulletType = 8;
                        }

                        this.spawnBullet((short)1, (short)dir, (short)bulletType, this.enemies[i][2] + shotX, this.enemies[i][3] + 20);
                     }
                  } else {
                     this.enemies[i][9] = 30;
                  }
               }
            }

            // Type 21 paces between x 1 and x 159 at 1 pixel per frame, column 8 holding the
            // direction; touching it costs 10 health with 10 invulnerable frames.
            if(this.enemies[i][1] == 21) {
               drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 28, this.bossImages[2], this.enemies[i][7] * 57, 0, 57, 48, 20);
               if(this.enemies[i][4] < 0) {
                  this.spawnEffect((short)4, (short)(this.enemies[i][2] + 20), this.enemies[i][3]);
                  this.spawnEffect((short)5, this.enemies[i][2], (short)(this.enemies[i][3] - 5));
                  this.spawnEffect((short)5, (short)(this.enemies[i][2] + 20), (short)(this.enemies[i][3] - 5));
                  // While dying, explosions spawn every frame and the timer counts up from its
                  // current value to 70; then the boss pays 300 points and 100 coins and the win
                  // screen opens.
                  if(this.enemies[i][9] < 70) {
                     ++this.enemies[i][9];
                  } else {
                     this.score += 300;
                     this.coins += 100;
                     this.enemies[i][0] = 0;
                     this.screenState = 6;
                  }
               } else {
                  if(this.enemies[i][6] < 2) {
                     ++this.enemies[i][6];
                  } else {
                     this.enemies[i][6] = 0;
                  }

                  if(rectsOverlap(this.enemies[i][2], this.enemies[i][3], 67, 40, this.playerX, this.playerY, 26, 30) && this.hurtTimer == 0) {
                     this.hurtTimer = 10;
                     this.health -= 10;
                  }

                  shotY = -10;
                  if(this.enemies[i][8] == 1) {
                     if(this.enemies[i][2] + 80 < screenWidth) {
                        ++this.enemies[i][2];
                        if(this.enemies[i][2] + 80 == 239) {
                           this.enemies[i][8] = 0;
                        }
                     }
                  } else if(this.enemies[i][2] > 0) {
                     --this.enemies[i][2];
                     if(this.enemies[i][2] == 1) {
                        this.enemies[i][8] = 1;
                     }
                  }

                  if(dir == 0) {
                     shotX = 67;
                  }

                  // 60-frame attack cycle: a fan of three type 1 bullets at timer 3 and again at
                  // 1, spaced 10 pixels apart and stepped 4 pixels down, plus a type 2 shot at 30.
                  if(this.enemies[i][9] > 0) {
                     --this.enemies[i][9];
                     if(this.enemies[i][9] == 1 || this.enemies[i][9] == 3) {
                        if(dir == 1) {
                           this.spawnBullet((short)1, (short)dir, (short)1, this.enemies[i][2] + shotX, this.enemies[i][3] - 10);
                           this.spawnBullet((short)1, (short)dir, (short)1, this.enemies[i][2] + shotX + 10, this.enemies[i][3] - 10 + 4);
                           this.spawnBullet((short)1, (short)dir, (short)1, this.enemies[i][2] + shotX + 20, this.enemies[i][3] - 10 + 8);
                        }

                        if(dir == 0) {
                           this.spawnBullet((short)1, (short)dir, (short)1, this.enemies[i][2] + shotX, this.enemies[i][3] - 10);
                           this.spawnBullet((short)1, (short)dir, (short)1, this.enemies[i][2] + shotX - 10, this.enemies[i][3] - 10 + 4);
                           this.spawnBullet((short)1, (short)dir, (short)1, this.enemies[i][2] + shotX - 20, this.enemies[i][3] - 10 + 8);
                        }
                     }

                     if(this.enemies[i][9] == 30) {
                        this.spawnBullet((short)1, (short)dir, (short)2, this.enemies[i][2] + shotX, this.enemies[i][3] - 10 - 8);
                     }
                  } else {
                     this.enemies[i][9] = 60;
                  }
               }
            }

            if(this.enemies[i][1] == 22) {
               // Type 22's sprite is drawn only by the live phases below, so while dying only its
               // explosions show.
               if(this.enemies[i][4] < 0) {
                  this.spawnEffect((short)4, (short)(this.enemies[i][2] + 8), this.enemies[i][3]);
                  this.spawnEffect((short)4, (short)(this.enemies[i][2] + 30), this.enemies[i][3]);
                  this.spawnEffect((short)5, this.enemies[i][2], (short)(this.enemies[i][3] - 5));
                  this.spawnEffect((short)5, (short)(this.enemies[i][2] + 20), (short)(this.enemies[i][3] - 5));
                  if(this.enemies[i][9] < 70) {
                     ++this.enemies[i][9];
                  } else {
                     this.score += 400;
                     this.coins += 150;
                     this.enemies[i][0] = 0;
                     this.screenState = 6;
                  }
               } else {
                  if(rectsOverlap(this.enemies[i][2], this.enemies[i][3], 25, 52, this.playerX, this.playerY, 26, 30) && this.hurtTimer == 0) {
                     this.hurtTimer = 10;
                     this.health -= 10;
                  }

                  // attack phases: shoot while centering, rise, sweep, land, rest
                  switch(this.enemies[i][8]) {
                  case 0:
                     drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 40, this.bossImages[1], 0, this.enemies[i][7] * 62, 95, 62, 20);
                     if(this.enemies[i][6] <= 0) {
                        ++this.enemies[i][6];
                     } else {
                        this.enemies[i][6] = 0;
                     }

                     // Phase 0 shoots type 10 at timer 7 and 1 while drifting 1 pixel per frame
                     // toward the screen center; when the timer runs out, x is stored in column 9
                     // for the sweep.
                     if(this.enemies[i][9] > 0) {
                        --this.enemies[i][9];
                        if(this.enemies[i][9] == 1 || this.enemies[i][9] == 7) {
                           this.spawnBullet((short)1, (short)dir, (short)10, this.enemies[i][2] + shotX, this.enemies[i][3] - 28);
                        }
                     } else {
                        this.enemies[i][9] = this.enemies[i][2];
                        ++this.enemies[i][8];
                     }

                     if(this.enemies[i][2] <= screenWidth / 2) {
                        ++this.enemies[i][2];
                     }

                     if(this.enemies[i][2] > screenWidth / 2) {
                        --this.enemies[i][2];
                     }
                     break;
                  case 1:
                     drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 40, this.bossImages[1], 0, this.enemies[i][7] * 62, 95, 62, 20);
                     // Phase 1 rises 10 pixels per frame until y is 60 or less.
                     if(this.enemies[i][3] > 60) {
                        this.enemies[i][3] -= 10;
                        break;
                     }

                     ++this.enemies[i][8];
                     break;
                  case 2:
                     drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 40, this.bossImages[1], 0, this.enemies[i][7] * 62, 95, 62, 20);
                     if(this.enemies[i][6] < 2) {
                        ++this.enemies[i][6];
                     } else {
                        this.enemies[i][6] = 0;
                     }

                     // Phase 2 sweeps 10 pixels per frame away from the side where phase 0 ended:
                     // from right of center to x 0, dropping type 8 bullets for x 50 to 80; from
                     // left of center to the right edge, settling at 190, dropping them for x 100
                     // to 130.
                     if(this.enemies[i][9] > screenWidth / 2) {
                        this.enemies[i][2] -= 10;
                        if(this.enemies[i][2] >= 50 && this.enemies[i][2] <= 80) {
                           this.spawnBullet((short)1, (short)2, (short)8, this.enemies[i][2] + shotX, this.enemies[i][3] + shotY);
                        }

                        if(this.enemies[i][2] <= 0) {
                           this.enemies[i][2] = 0;
                           ++this.enemies[i][8];
                        }
                     }

                     if(this.enemies[i][9] < screenWidth / 2) {
                        this.enemies[i][2] += 10;
                        if(this.enemies[i][2] >= 100 && this.enemies[i][2] <= 130) {
                           this.spawnBullet((short)1, (short)2, (short)8, this.enemies[i][2] + shotX, this.enemies[i][3] + shotY);
                        }

                        if(this.enemies[i][2] + 55 >= screenWidth) {
                           this.enemies[i][2] = 190;
                           ++this.enemies[i][8];
                        }
                     }
                     break;
                  case 3:
                     drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 40, this.bossImages[1], 0, this.enemies[i][7] * 62, 95, 62, 20);
                     if(this.enemies[i][6] < 2) {
                        ++this.enemies[i][6];
                     } else {
                        this.enemies[i][6] = 0;
                     }

                     // Phase 3 drops 10 pixels per frame while y + 50 stays within 208, then
                     // settles at y 160 with a 30-frame timer.
                     if(this.enemies[i][3] + 50 <= 208) {
                        this.enemies[i][3] += 10;
                        break;
                     }

                     this.enemies[i][3] = 160;
                     this.enemies[i][9] = 30;
                     ++this.enemies[i][8];
                     break;
                  case 4:
                     drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 40, this.bossImages[1], 0, this.enemies[i][7] * 62, 95, 62, 20);
                     // Phase 4 rests until column 6 counts up to 6, then starts over at phase 0.
                     if(this.enemies[i][6] < 6) {
                        ++this.enemies[i][6];
                        break;
                     }

                     this.enemies[i][6] = 0;
                     this.enemies[i][8] = 0;
                     break;
                  default:
                     break;
                  }
               }
            }

            // Type 23's death advances the stage through onStageEvent(0) after adding 600 points,
            // rather than opening the win screen directly.
            if(this.enemies[i][1] == 23) {
               if(this.enemies[i][4] < 0) {
                  this.spawnEffect((short)4, (short)(this.enemies[i][2] + 8), this.enemies[i][3]);
                  this.spawnEffect((short)4, (short)(this.enemies[i][2] + 30), this.enemies[i][3]);
                  this.spawnEffect((short)5, this.enemies[i][2], (short)(this.enemies[i][3] - 5));
                  this.spawnEffect((short)5, (short)(this.enemies[i][2] + 20), (short)(this.enemies[i][3] - 5));
                  if(this.enemies[i][9] < 70) {
                     ++this.enemies[i][9];
                  } else {
                     this.score += 600;
                     this.enemies[i][0] = 0;
                     this.onStageEvent(0);
                  }
               } else {
                  // The contact box is 40 by 60, starting 10 pixels right of and 30 pixels above
                  // the boss's position.
                  if(rectsOverlap(this.enemies[i][2] + 10, this.enemies[i][3] - 30, 40, 60, this.playerX, this.playerY, 26, 30) && this.hurtTimer == 0) {
                     this.hurtTimer = 10;
                     this.health -= 10;
                  }

                  switch(this.enemies[i][8]) {
                  case 0:
                     drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 30, this.bossImages[0], this.enemies[i][6] * 77, this.enemies[i][7] * 68, 77, 68, 20);
                     if(this.enemies[i][6] <= 0) {
                        ++this.enemies[i][6];
                     } else {
                        this.enemies[i][6] = 0;
                     }

                     // Phase 0 paces: while column 9 is positive it walks right 5 pixels per
                     // frame, counting column 9 up; once x + 60 passes the screen width it fires
                     // three type 11 bullets on every fifth of 20 frames, picks phase 0 or 1 at
                     // random and turns left by setting column 9 to 0. Walking left mirrors this,
                     // turning right with column 9 at 1 once x goes below 0.
                     if(this.enemies[i][9] > 0) {
                        if(this.enemies[i][2] + 60 > screenWidth) {
                           if(this.enemies[i][5] < 20) {
                              ++this.enemies[i][5];
                              if(dir == 0) {
                                 shotX = 60;
                              }

                              if(this.enemies[i][5] % 5 == 0) {
                                 this.spawnBullet((short)1, (short)dir, (short)11, this.enemies[i][2] + shotX, this.enemies[i][3] - 10 + 5);
                                 this.spawnBullet((short)1, (short)dir, (short)11, this.enemies[i][2] + shotX - 17, this.enemies[i][3] - 10 + 13);
                                 this.spawnBullet((short)1, (short)dir, (short)11, this.enemies[i][2] + shotX + 17, this.enemies[i][3] - 10 + 14);
                              }
                              break;
                           }

                           this.enemies[i][8] = (short)(Math.abs(this.random.nextInt()) % 2);
                           this.enemies[i][9] = 0;
                           this.enemies[i][5] = 0;
                           break;
                        }

                        ++this.enemies[i][9];
                        this.enemies[i][2] += 5;
                        break;
                     }

                     if(this.enemies[i][2] < 0) {
                        if(this.enemies[i][5] < 20) {
                           ++this.enemies[i][5];
                           if(dir == 0) {
                              shotX = 60;
                           }

                           if(this.enemies[i][5] % 5 == 0) {
                              this.spawnBullet((short)1, (short)dir, (short)11, this.enemies[i][2] + shotX - 20, this.enemies[i][3] - 10 + 5);
                              this.spawnBullet((short)1, (short)dir, (short)11, this.enemies[i][2] + shotX - 5, this.enemies[i][3] - 10 + 13);
                              this.spawnBullet((short)1, (short)dir, (short)11, this.enemies[i][2] + shotX - 34, this.enemies[i][3] - 10 + 14);
                           }
                           break;
                        }

                        this.enemies[i][8] = (short)(Math.abs(this.random.nextInt()) % 2);
                        this.enemies[i][9] = 1;
                        this.enemies[i][5] = 0;
                        break;
                     }

                     --this.enemies[i][9];
                     this.enemies[i][2] -= 5;
                     break;
                  // Phase 1 jumps: after one wind-up frame it rises 5 pixels per frame until y is
                  // below 120, dropping type 8 bullets from y 10 at the player's x + 15 on frames
                  // where y % 5 is 2, then sinks 5 pixels per frame and returns to phase 0.
                  case 1:
                     drawSprite(graphics, this.enemies[i][2], this.enemies[i][3] - 30, this.bossImages[0], (this.enemies[i][6] + 1) * 77, this.enemies[i][7] * 68, 77, 68, 20);
                     if(this.enemies[i][6] <= 0 && this.enemies[i][5] == 0) {
                        ++this.enemies[i][6];
                        break;
                     }

                     if(this.enemies[i][5] == 0) {
                        this.enemies[i][3] -= 5;
                        if(this.enemies[i][3] < 120) {
                           this.enemies[i][5] = 1;
                        }

                        if(dir == 1) {
                           dir = 2;
                        }

                        if(dir == 0) {
                           dir = 2;
                        }

                        if(this.enemies[i][3] % 5 == 2) {
                           this.spawnBullet((short)1, (short)dir, (short)8, this.playerX + 15, 10);
                        }
                        break;
                     }

                     // The descent ends when the 68-pixel sprite would pass the playfield's
                     // height, 208 pixels below the HUD.
                     if(this.enemies[i][3] + 68 > 208) {
                        if(this.enemies[i][6] > 0) {
                           this.enemies[i][6] = 0;
                           break;
                        }

                        this.enemies[i][5] = 0;
                        Math.abs(this.random.nextInt());
                        this.enemies[i][8] = 0;
                        break;
                     }

                     this.enemies[i][3] += 5;
                     break;
                  default:
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * Moves the view 4 pixels right by raising scrollX and shifting every active enemy, pickup,
    * bullet and effect 4 pixels left, since those store screen x; the player's x is left alone.
    */
   private void scrollWorld() {
      this.scrollX += 4;

      int i;
      for(i = 0; i < 10; ++i) {
         if(this.enemies[i][0] == 1) {
            this.enemies[i][2] -= 4;
         }

         if(this.pickups[i][0] == 1) {
            this.pickups[i][2] -= 4;
         }
      }

      for(i = 0; i < 100; ++i) {
         if(this.bullets[i][0] == 1) {
            this.bullets[i][3] -= 4;
         }
      }

      for(i = 0; i < 50; ++i) {
         if(this.effects[i][0] == 1) {
            this.effects[i][2] -= 4;
         }
      }

   }

   /**
    * Plays /1.mid with a loop count of 1000 on a fresh Player, stopping and closing any previous
    * one first. Any failure leaves music off without notice.
    */
   private void playBgm() {
      try {
         stopBgm();
         if(bgmPlayer != null) {
            bgmPlayer.close();
            bgmPlayer = null;
         }

         bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/1.mid"), "audio/midi");
         bgmPlayer.realize();
         bgmPlayer.setLoopCount(1000);
         bgmPlayer.start();
      } catch (Exception e) {
      }
   }

   /**
    * Stops playback but keeps the player; playBgm replaces it on the next start.
    */
   private static void stopBgm() {
      try {
         if(bgmPlayer != null) {
            bgmPlayer.stop();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Releases the player's resources; the static reference is not cleared.
    */
   private static void closeBgm() {
      try {
         if(bgmPlayer != null) {
            bgmPlayer.close();
         }
      } catch (Exception e) {
      }
   }

   /**
    * The prompt's image is also drawn by drawClosingScreen, which does not load it, so that screen
    * must only be reached from here. With exitConfirm 1, -6 stops music, ends the main loop and
    * asks the platform to open officialUrl. With exitConfirm 0, -7 moves to the closing screen and
    * -6 returns to the menu.
    */
   private void drawExitPrompt(Graphics graphics) {
      if(this.lastImage == null) {
         try {
            this.lastImage = Image.createImage("/last.png");
         } catch (IOException e) {
            System.out.println("图片加载错误！");
         }
      }

      graphics.drawImage(this.lastImage, 0, 0, 0);
      graphics.setColor(16777215);
      if(this.exitConfirm == 1) {
         graphics.drawString("你确认要访问游戏", screenWidth >> 1, screenHeight >> 1, 33);
         graphics.drawString("频道并退出游戏？", screenWidth >> 1, (screenHeight >> 1) + 20, 33);
         graphics.drawString("确定", 3, screenHeight - 2, 36);
         graphics.drawString("返回", screenWidth - 3, screenHeight - 2, 40);
      } else {
         graphics.drawString("退出游戏", screenWidth >> 1, screenHeight >> 1, 33);
         graphics.drawString("否", 3, screenHeight - 2, 36);
         graphics.drawString("是", screenWidth - 3, screenHeight - 2, 40);
      }

      switch(this.keyCode) {
      case -7:
         if(this.exitConfirm == 1) {
            this.screenState = 1;
            this.keyCode = 8888;
            return;
         }

         this.screenState = -3;
         this.keyCode = 8888;
         break;
      case -6:
         if(this.exitConfirm == 1) {
            stopBgm();
            closeBgm();
            // Clearing running ends the frame loop after this frame, and run then destroys the
            // MIDlet.
            running = false;

            try {
               MetalPanic.instance.platformRequest(this.officialUrl);
               return;
            } catch (ConnectionNotFoundException e) {
               e.printStackTrace();
               return;
            }
         }

         this.screenState = 1;
         this.keyCode = 8888;
         return;
      default:
         break;
      }

   }

   /**
    * Closing screen reached from the plain exit question; it reuses the lastImage loaded there.
    * Both -7 and -6 stop music and end the loop, and -6 also asks the platform to open
    * officialUrl.
    */
   private void drawClosingScreen(Graphics graphics) {
      String[] lines = new String[]{"更多精彩游戏", "尽在游戏频道", "m.portal.example"};
      graphics.drawImage(this.lastImage, 0, 0, 0);
      graphics.setColor(16777215);

      for(int i = 0; i < lines.length; ++i) {
         graphics.drawString(lines[i], screenWidth >> 1, screenHeight / 3 + i * (this.font.getHeight() + 4), 17);
      }

      graphics.drawString("确定", 3, screenHeight - 2, 36);
      graphics.drawString("退出", screenWidth - 3, screenHeight - 2, 40);
      switch(this.keyCode) {
      case -7:
         stopBgm();
         closeBgm();
         running = false;
         break;
      case -6:
         stopBgm();
         closeBgm();
         running = false;

         try {
            MetalPanic.instance.platformRequest(this.officialUrl);
            return;
         } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            return;
         }
      default:
         break;
      }

   }

   /**
    * Reads the save in the order the in-game menu writes it. Opening with create set to true makes
    * an empty store when none exists, which leaves every field unchanged. Fields are assigned as
    * they are read, so a short record updates the earlier ones before the exception is printed.
    */
   private void loadRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore("csfksmzh", true);
         if(store.getNumRecords() > 0) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            this.score = in.readInt();
            this.coins = in.readInt();
            this.stage = in.readShort();
            this.lives = in.readShort();
            this.health = in.readShort();
            this.weapon = in.readByte();
            in.close();
            bytes.close();
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Can't load Role RMS");
      }

   }
}
