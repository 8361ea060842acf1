/*
 * Runs the game for a tile-based forest game: the packed tile grid of the loaded level, the
 * creatures on it, a world map of levels and shops, a shop and inventory of owned items,
 * collectible tasks, tone sounds and saving to a record store. onKey drives play: it branches on
 * the phase kept in byte 0 of counters[1] through packedCounter, then moves actors or steps
 * through menus. Afterwards it rebuilds the y-sorted creatures list when dirty bit 2 is set and
 * asks the canvas to repaint, and draw paints according to that same phase. enterLevel loads a
 * level through the canvas, places the hero and creates an Actor for every grid cell that has a
 * value or a state, and grid cells keep five bit fields read and written through getGridBits and
 * setGridBits. saveGame writes one record in a fixed order that restoreGame reads back in the same
 * order, while loadGame reads just its leading part.
 */
package Forest;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game state and rules, owned by a ForestCanvas that supplies loading, text, sprite drawing and
 * repaint.
 */
public class ForestGame {

	protected ForestCanvas canvas;

	/**
	 * Gates every sound method and the music start, and is saved and restored as the second item
	 * of the record.
	 */
	public static boolean soundOn = true;
		
	/**
	 * saveGame deletes and recreates this store before adding its record, so the store holds one
	 * saved game.
	 */
	private String recordStoreName = "gameForest60";
	
	// creatures on screen, sorted by their y position for drawing
	protected Vector creatures;
	protected short[] levelImageIds;
	protected String label;
	// layout[1..5]: bit shifts of the grid layers, layout[6..9]: tile steps, layout[10..11]: tile size
	protected byte[] layout;
	// bit masks of the grid layers
	protected int[] fieldMasks;
	/**
	 * Read in pairs by drawMainLayer: a main-layer value v uses entry 2*(v-1), so v = 3 draws
	 * tileSprites[4].
	 */
	protected short[] tileSprites;
	/**
	 * Row 0 maps second-layer values, and row 1 maps creature kinds, to entries of
	 * canvas.levelCells; row 1 entry 15 is the sheet for HUD icons, items, tasks and the map, and
	 * entry 0 is the hero.
	 */
	protected byte[][] tileIndices;
	int sceneIndex;
	protected String[][] texts;
	protected int[][] mapData;
	protected Vector inventory;
	protected Vector messages;
	// packed map cells, one int per tile holding all layers
	protected int[][] grid;
	static short frameRate = 60;
	/**
	 * [0],[1]: result of coordinate conversions, [2]..[5]: visible tile range,
	 * [6],[7]: view offset, [8],[9]: map size in pixels
	 */
	protected short[] scratch;
	// 1: view moved, 2: creatures need re-sorting, 4: HUD changed
	protected byte dirtyFlags = 127;
	/**
	 * {left, top, right, bottom} of the drawing area in pixels, set to the full screen; used for
	 * clipping and for clamping the view.
	 */
	private short[] clipBounds;

	/**
	 * While set, onKey ignores every key; startNewGame, startLevel and a successful restoreGame
	 * clear it.
	 */
	private boolean firstRun = true;

	/**
	 * One state array per level, created on the first visit with every entry 1 and handed to each
	 * placed Actor; null means the level has not been entered since the last reset.
	 */
	private byte[][] levelStates;
	private int[] variables = new int[32];
	/**
	 * [0]: frame counter, [1]: four packed byte values, [2]: two packed short
	 * values; see packedCounter()
	 */
	protected int[] counters = new int[3];

	/**
	 * Phase values kept in packedCounter(0); onKey and draw branch on them.
	 */
	static final byte PHASE_0 = 0;
	static final byte PHASE_REVISIT = 1;
	static final byte PHASE_FIRST_VISIT = 2;
	static final byte PHASE_RESUME = 3;
	static final byte PHASE_PLAY = 4;
	static final byte PHASE_5 = 5;
	static final byte PHASE_SHOP = 6;
	static final byte PHASE_INVENTORY = 7;
	static final byte PHASE_8 = 8;
	static final byte PHASE_MAP = 9;

	protected PlayerActor hero;
	/**
	 * Every actor of the level, including the companion (state[18] == 1); creatures is rebuilt
	 * from the hero plus these actors.
	 */
	protected Vector placedCreatures;
	private Random random = new Random();
	private boolean loading = false;
	// {type (0: shop, 1: level), unlocked, x, y on the map}
	private short[][] levelTable = {
			{0,1,27,58},
			{1,0,80,34},
			{1,0,126,54},
			{1,0,40,110},
			{1,0,80,92},
			{1,0,120,111},
			{1,0,26,155},
			{1,0,80,156},
			{0,0,133,148},
	};
	/**
	 * Selected row of levelTable on the map; levelSetup and levelColors are read at currentLevel -
	 * 1, because row 0 of levelTable is a shop.
	 */
	protected byte currentLevel = 0;
	/**
	 * Set by startLevel to 80 - (currentLevel - 1) * 2, so map entry 3 gives 76.
	 */
	protected int attackThreshold = 0;
	// {price, reward, health, bonus, kind (1: consumable, 2: equipment), target (0: hero, 1: companion), shop (0: all, 1: first, 2: others)}
	private short[][] itemTable = {
		{0,20,0,0,0,0,0},
		{0,50,0,0,0,0,0},
		{0,80,0,0,0,0,0},
		{0,100,0,0,0,0,0},
		{0,150,0,0,0,0,0},
		{0,200,0,0,0,0,0},
		{400,0,1,0,1,0,1},
		{700,0,2,0,1,0,1},
		{1500,0,10,0,1,0,2},
		{1000,0,2,0,1,1,1},
		{8000,0,0,0,2,0,0},
		{3500,0,0,1,2,0,1},
		{8000,0,0,2,2,0,2},
		{3000,0,1,0,2,0,1},
		{6500,0,2,0,2,0,2},
		{9000,0,3,0,2,0,2},
		{3200,0,1,0,2,1,1},
		{9990,0,2,0,2,1,2},
		{4000,0,1,0,2,1,1},
		{8880,0,1,1,2,1,2},
		{9990,0,2,1,2,1,2},
		{0,0,0,0,1,0,0},
		{200,0,0,0,1,0,1},
		{2000,0,0,0,1,0,2},
	};
	/**
	 * Capacity for owned pieces, checked against ownedTotal when buying; item 10 adds 2 while the
	 * result stays below 8, so it goes 2, 4, 6 and then stays at 6.
	 */
	private short maxOwned = 2;
	/**
	 * Column 0 holds the number of owned pieces of the itemTable row with the same index.
	 */
	private short[][] ownedCounts = new short[itemTable.length][2];
	// item ids shown in the shop or inventory grid, -1 for an empty slot
	private short[] slotTypes = new short[itemTable.length];
	/**
	 * Selection inside the visible page; the slot index is (selectedRow + pageOffset) * 4 +
	 * selectedCol.
	 */
	private short selectedRow = 0; 
	private short selectedCol = 0; 

	/**
	 * slotCount is the number of filled slots, pageCount the number of four-wide rows, pageRows
	 * the rows on screen and pageOffset the first row shown.
	 */
	private short slotCount = 0;
	private short pageCount = 0;
	private short pageRows = 4;
	private short pageOffset = 0;

	/**
	 * -1 while the item menu is closed, 0 while it is open.
	 */
	private byte menuOpen = -1;
	private byte menuIndex = 0;
	private String[] menuOptions = null;

	// {sprite frame, x, y}, frame -1 for a free entry
	private short[][] tasks = {
		{-1,0,0},
		{-1,0,0},
		{-1,0,0},
		{-1,0,0},
		{-1,0,0},
	};

	// start tile {x,y} of each level
	private byte[][] levelSetup = {
		{0,11},{0,11},{0,11},{0,11},
		{0,14},
		{0,11},{0,14},
	};

	/**
	 * Background fill of each level, indexed by currentLevel - 1.
	 */
	private int[] levelColors = {0x0,0xa0,0x0,0x80ff,0x80ffff,0x80ff,0x80ffff};
	private Font font;
	/**
	 * Height of one text line in menus and item details: font height plus 3 pixels.
	 */
	private int lineSpacing;

	/**
	 * Set when a restored save was on the map phase; the next key in PHASE_RESUME then starts a
	 * new game.
	 */
	private boolean gameOver = false;
	/**
	 * Set while startLevel loads the level; stays set if the load fails.
	 */
	public static boolean pausedForLevel = false;

	/**
	 * Tone sequences handed to the Sound objects in the constructor with Sound.FORMAT_TONE.
	 */
	byte hitSoundData[] = { 2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 51, 38, -125, 112, 33, 4, -108, -127, 8, 27,
			-127, 8, 27, -95, 8, 27, -95, 10, 27, -127, 8, 27, 97, -104, 16, -127, -120, 16, -127, 68, 16, 1, 0, 16,
			33, 4, 0, 35, 0 };
	byte coinSoundData[] = { 2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 53, 30, -110, 84, 33, 66, 84, 33, 66, 84, 0 };
	byte clickSoundData[] = { 2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 33, 38, -126, 84, 81, -102, 18, -95, -102,
			44, -107, 8, 0 };
	private Sound clickSound;
	private Sound coinSound;
	private Sound hitSound;
	private Player music;
	private InputStream is = null;

	/**
	 * Sets up fonts, clipping, lists and sounds, then reads the saved sound setting before
	 * creating the music player.
	 */
	public ForestGame(ForestCanvas guiCanvas, int saveSlots, Font font) {
		this.font=font;
		lineSpacing=this.font.getHeight()+3;
		canvas = guiCanvas;
		scratch = new short[12];
		inventory = new Vector();
		messages = new Vector();
		tileIndices = new byte[2][];
		clipBounds = new short[4];
		clipBounds[0] = 0;
		clipBounds[1] = 0;
		clipBounds[2] = ForestCanvas.screenWidth;
		clipBounds[3] = ForestCanvas.screenHeight;
		levelStates = new byte[saveSlots][];
		placedCreatures = new Vector();
		creatures = new Vector();
		hero = new PlayerActor(this);
		random.setSeed(System.currentTimeMillis());
		canvas.loadStringTable(1, inventory);
		canvas.loadStringTable(0, messages);
		clickSound = new Sound(clickSoundData, Sound.FORMAT_TONE);
		coinSound = new Sound(coinSoundData, Sound.FORMAT_TONE);
		hitSound = new Sound(hitSoundData, Sound.FORMAT_TONE);
		
		// loadGame runs before the music player exists so the saved soundOn decides whether the
		// music starts.
		loadGame();
		// A failure to open the MIDI resource or to create or start the player is ignored here.
		try {
			is = getClass().getResourceAsStream("/1.mid");
			music = Manager.createPlayer(is,"audio/midi");
			if(soundOn) music.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Plays nothing while any of the three tone sounds is still playing, so effects never overlap;
	 * the gain is set before each play.
	 */
	void playClickSound() {
		if(!soundOn) return;
		if (clickSound.getState() == Sound.SOUND_PLAYING)
			return;
		if (coinSound.getState() == Sound.SOUND_PLAYING)
			return;
		if (hitSound.getState() == Sound.SOUND_PLAYING)
			return;
		clickSound.setGain(240);
		clickSound.play(1); // once
	}

	/**
	 * Same rule as playClickSound: skipped while sound is off or any effect is playing.
	 */
	void playCoinSound() {
		if(!soundOn) return;
		if (clickSound.getState() == Sound.SOUND_PLAYING)
			return;
		if (coinSound.getState() == Sound.SOUND_PLAYING)
			return;
		if (hitSound.getState() == Sound.SOUND_PLAYING)
			return;
		coinSound.setGain(240);
		coinSound.play(1); // once
	}		
	
	/**
	 * Same rule as playClickSound: skipped while sound is off or any effect is playing.
	 */
	void playHitSound() {
		if(!soundOn) return;
		if (clickSound.getState() == Sound.SOUND_PLAYING)
			return;
		if (coinSound.getState() == Sound.SOUND_PLAYING)
			return;
		if (hitSound.getState() == Sound.SOUND_PLAYING)
			return;
		hitSound.setGain(240);
		hitSound.play(1); // once
	}	
	
	void stopMusic() {
		try {
			music.stop();
		} catch (Exception e2) {
		}
	}
	
	void addTask(short tid, short tx, short ty) {
		// Only ids 0..5 are accepted, matching the reward rows 0..5 of itemTable. When all five
		// entries are in use, the task is dropped.
		if(tid > 5) {
			System.out.println("tid:"+tid);
			return;
		}
		// Takes the first entry whose frame is -1.
		for(int i=0; i< tasks.length; i++) {
			if(tasks[i][0] == -1){
				tasks[i][0] = tid;
				tasks[i][1] = tx;
				tasks[i][2] = ty;
				break;
			}
		}
	}
	
	/**
	 * The task id is also the sprite frame; adding the view offset scratch[6], scratch[7] turns
	 * map pixels into screen pixels.
	 */
	void drawTasks(Graphics g) {
		for (int i = 0; i < tasks.length; i++)
			if (tasks[i][0] != -1) {
				canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], tasks[i][1]+scratch[6], tasks[i][2]+scratch[7], tasks[i][0],
						-1, clipBounds);
			}
	}

	// collects the first task whose sprite touches the given box
	void checkTaskCollision(short[] box) {
		// Collects the first task whose sprite touches the box: the task's sprite bounds are built
		// in screen pixels from an empty box, and on an overlap the reward column of its itemTable
		// row is added to the hero's money in stats[9] and the entry is freed, so task 2 adds 80.
		// One task at most is collected per call.
		for (int i = 0; i < tasks.length; i++)
			if (tasks[i][0] != -1) {
				short[] tmp = new short[] { 0, 0, 0, 0 };
				canvas.unionBounds(tasks[i][1]+scratch[6], tasks[i][2]+scratch[7], canvas.levelCells[tileIndices[1][15]][0][tasks[i][0]], tmp, -1);
				if(ForestCanvas.intersect(box, tmp)) {
					hero.stats[9] += itemTable[tasks[i][0]][1];
					tasks[i][0] = -1;
					return;
				}
			}
	}

	boolean onSelect(int[] selectionList, int selectedIndex, int state,
			int targetPhase, String[] texts, Actor parent) {
		return true;
	}

	/**
	 * Returns false, after showing a message with the level number, when the canvas cannot load
	 * the level.
	 */
	private boolean enterLevel(int level, int x, int y, int facingRight) {
		canvas.wipe(1);
		if(!canvas.loadLevel(level, this, true)) {
			canvas.showMessage(canvas.format(canvas.strings[9],new String[]{""+level}),null);
			return false;
		}
		// Byte 2 of counters[1] holds the current level; levelState and restoreGame read it back.
		packedCounter(2, level, true);
		counters[2]=0;

		byte kind = tileIndices[1][0];
		// A negative x keeps the hero where it is and swaps only its frames, which restoreGame
		// uses before loading the hero's saved data.
		if(x < 0) {
			hero.frames=canvas.levelCells[kind];
			hero.animCode=canvas.levelIds[kind];
		}else
			hero.spawn(x, y, 
					facingRight, canvas.levelIds[kind],
					canvas.levelCells[kind]);
		// drop everything except the active companion
		for(int i=placedCreatures.size() - 1; i >= 0; i--) {
			if(((Actor)placedCreatures.elementAt(i)).state[18] != 1)
			placedCreatures.removeElementAt(i);
		}

		// The first visit creates the state array with mapData.length + 1 entries, every one 1,
		// and sets the phase to PHASE_FIRST_VISIT; a later visit keeps the old array.
		if (levelStates[level] == null) {
			levelStates[level] = new byte[mapData.length + 1];
			for (int j = 0; j < levelStates[level].length; j++) levelStates[level][j] = 1;
			packedCounter(0, PHASE_FIRST_VISIT, true);
		} else {
			packedCounter(0, PHASE_REVISIT, true);
		}
		
		// Every cell whose value field (layer 2) or state field (layer 3) is nonzero becomes an
		// Actor.
		for (int j0 = 0; j0 < grid.length; j0++) {
			for (int i0 = 0; i0 < grid[j0].length; i0++) {
				int curValue = (grid[j0][i0] >> layout[3]) & fieldMasks[2];
				int curState = (grid[j0][i0] >> layout[4]) & fieldMasks[3];
				if (curValue > 0 || curState > 0) {
					Actor actor = new Actor(this);
					int an = 0;
					int[][] f = null;
					if(curValue > 0) {
						// A value v selects kind tileIndices[1][v - 1]; the actor receives that
						// kind minus one, or -1 when the cell has only a state.
						curValue = tileIndices[1][curValue - 1];
						an = canvas.levelIds[curValue];
						f = canvas.levelCells[curValue];
					}
					actor.reset(i0, j0, f, an, 
							curState, curValue-1, levelStates[level]);
					placedCreatures.addElement(actor);
				}
			}
		}
		return true;
	}	

	Actor findCreatureAt(int x0, int y0, int width, int height, Actor creature) {
		return null;
	}

	/**
	 * @return false while any unfinished placed creature is still alive
	 */
	boolean noActiveCreatures() {
		// A companion (state[18] == 1), a dying actor or one with no health left does not count.
		for (int i = 0; i < placedCreatures.size(); i++) {
			Actor level = (Actor) placedCreatures.elementAt(i);
			if(level.state[18]==0 && level.state[14] != Actor.ACTION_DIE && level.stats[7] > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Besides the ground test, an in-bounds call made while countEnemies is 0 unlocks the next map
	 * entry, evolves the companion, plays the hit sound and switches to the map phase.
	 */
	boolean canStandOn(int x0, int y0) {
		if (x0 >= 0 && y0 >= 0 && y0 < grid.length && x0 < grid[y0].length) {
			// all enemies defeated: unlock the next level
			if (countEnemies() == 0) {
				// Clearing map entry 4 also unlocks the last entry, the second shop.
				if(currentLevel+1 < levelTable.length) {
					levelTable[currentLevel+1][1] = 1;
					if(currentLevel==4) {
						levelTable[levelTable.length-1][1] = 1;
					}
				}
				evolveCompanion();
				playHitSound();
				packedCounter(0, PHASE_MAP, true);										
			}
			// The cell below must hold ground value 1 or 2 in layer 0; from (3,5) the test reads
			// (3,6).
			return getGridBits(x0, y0+1, 0) == 1 || getGridBits(x0, y0+1, 0) == 2;
		}
		return false;
	}

	/**
	 * Layer 0 values 1 and 2 block a cell; out-of-bounds cells are never free.
	 */
	boolean isFreeCell(int x0, int y0) {
		if (x0 >= 0 && y0 >= 0 && y0 < grid.length && x0 < grid[y0].length) {
			if ( getGridBits(x0, y0, 0) == 1) {
				return false;
			}
			if ( getGridBits(x0, y0, 0) == 2) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Searches the draw list creatures, not placedCreatures, and returns null when no companion is
	 * there.
	 */
	Actor findActiveCreature() {
		for (int i = 0; i < creatures.size(); i++) {
			Actor a = (Actor) creatures.elementAt(i);
			if(a.state[18] == 1) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Climbing is refused when the cell below holds layer-0 value 3, and allowed only from a cell
	 * whose value is 0 or 3.
	 */
	boolean canMoveUp(int x0, int y0) {
		if (x0 >= 0 && y0 >= 0 && y0 < grid.length && x0 < grid[y0].length) {
			if ( getGridBits(x0, y0+1, 0) == 3) {
				return false;
			}
			return getGridBits(x0, y0, 0) == 0 || getGridBits(x0, y0, 0) == 3;
		}
		return false;
	}

	/**
	 * Tries the actors in draw order and stops at the first one whose checkStrike accepts the
	 * strike.
	 */
	boolean attackWith(short[] coords, Actor actor, int power, boolean capture) {
		for (int i = 0; i < creatures.size(); i++) {
			Actor target = (Actor) creatures.elementAt(i);
			// Skipped pairings: an actor never hits itself, the hero and the companion never hit
			// each other, two enemies never hit each other, and the hurt hero takes no hits.
			if (target == actor)
				continue;
			if (actor == hero && target.state[18] == 1)
				continue;
			if (actor.state[18] == 1 && target == hero)
				continue;
			if (target.state[18] == 0 && actor.state[18] == 0 && target != hero && actor != hero)
				continue;
			if (target == hero && target.state[14] == Actor.ACTION_HURT)
				continue;
			// Only a successful strike ends the loop; a missed target lets the next one be tried.
			if (target.checkStrike(coords, power, capture)) {
				// an enemy hit may destroy one owned item
				if(actor.getType() == 1 && nextRandom(100) > 50) {
					// nextRandom(100) gives 0..99, so a loss happens for values 51..99, 49 times
					// in 100.
					short loss = pickRandomOwned();
					if(loss != -1) {
						ownedCounts[loss][0]--;
						canvas.showMessage(canvas.strings[21] + canvas.getText(8, loss),null);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the index of a randomly chosen owned item, each owned kind equally likely, or -1
	 * when nothing is owned.
	 */
	short pickRandomOwned() {
		short typeId = -1;
		short[] indices = new short[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		short count = 0;
		for (short i = 0; i < ownedCounts.length; i++)
			if (ownedCounts[i][0] > 0) {
				indices[count] = i;
				count++;
			}

		if (count > 0) {
			typeId = indices[nextRandom(count)];
		}
		return typeId;
	}
	
	// places the companion beside the hero
	void alignActiveCreature() {
		// The first companion is used; a dying companion stops the search.
		for (int i = 0; i < placedCreatures.size(); i++) {
			Actor ac = (Actor) placedCreatures.elementAt(i);
			if(ac.state[18] != 1) continue;
			if(ac.state[14] == Actor.ACTION_DIE) return;
			// The companion stands 8 pixels to one side of the hero. The side follows
			// hero.state[13] and flips while hero.swapped is set. A dying companion is left
			// alone.
			if(hero.state[13] == 0) {
				if(!hero.swapped)
					ac.stats[0] = (short) (hero.stats[0]-8);
				else
					ac.stats[0] = (short) (hero.stats[0]+8);
			} else {
				if(!hero.swapped)
					ac.stats[0] = (short) (hero.stats[0]+8);
				else
					ac.stats[0] = (short) (hero.stats[0]-8);
			}
			// Copies y, the grid cell in state[0..1] and the facing, then setState refreshes the
			// sprite with the current action; with the hero at x 100 facing 0 and not swapped, the
			// companion goes to x 92.
			ac.stats[1] = hero.stats[1];
			ac.state[0] = hero.state[0];
			ac.state[1] = hero.state[1];
			ac.state[13] = hero.state[13];
			ac.setState(ac.state[13], ac.state[14]);
			break;
		}		
	}
	/**
	 * Clears the companion flag of the first companion in creatures and lets it respawn as an
	 * ordinary actor.
	 */
	void deactivateActiveCreature() {
		for (int i = 0; i < creatures.size(); i++) {
			Actor ac = (Actor) creatures.elementAt(i);
			if(ac.state[18] != 1) continue;
			ac.state[18] = 0;
			ac.respawn();
			break;
		}
	}
	/**
	 * Exchanges the pixel positions of the hero and the first companion in creatures.
	 */
	void swapPositions() {
		for (int i = 0; i < creatures.size(); i++) {
			Actor ac = (Actor) creatures.elementAt(i);
			if(ac.state[18] != 1) continue;
			// Only a living companion swaps. The view then follows the hero, or the companion
			// while hero.swapped is set.
			if(ac.stats[7] <= 0)continue;
			short x = ac.stats[0];
			short y = ac.stats[1];
			ac.stats[0] = hero.stats[0];
			ac.stats[1] = hero.stats[1];
			hero.stats[0] = x;
			hero.stats[1] = y;
			if(!hero.swapped)
				centerViewOn(hero.stats[0], hero.stats[1], false , false);
			else
				centerViewOn(ac.stats[0], ac.stats[1], false , false);
			break;
		}		
	}
	/**
	 * Orders the first living companion to attack.
	 */
	void attackWithCompanion() {
		for (int i = 0; i < creatures.size(); i++) {
			Actor ac = (Actor) creatures.elementAt(i);
			if(ac.state[18] != 1) continue;
			if(ac.stats[7] <= 0) continue;
			// state[17] is set to 4 on an attack, and a new attack starts only once it is at or
			// below zero.
			if(ac.state[17] <= 0) {
				ac.setState(ac.state[13], Actor.ACTION_ATTACK);
				ac.state[17] = 4;
			}
			break;
		}		
	}	
	
	// evolves the companion after a cleared level
	void evolveCompanion() {
		// Acts on the first companion in creatures.
		for (int i = 0; i < creatures.size(); i++) {
			Actor ac = (Actor) creatures.elementAt(i);
			if(ac.state[18] != 1) continue;
			switch(ac.getType()) {
			// Every call counts up stats[12]. Type 5 changes frames at once, type 9 once
			// stats[12] is above 2, and type 13 once it is above 3, picking a random entry from
			// the list.
			case 5:
				ac.stats[12]++;
				setCreatureKind(ac, 9);
				break;
			case 9:
				ac.stats[12]++;
				if(ac.stats[12] > 2) {
					setCreatureKind(ac, 13);
				}
				break;
			case 13:
				ac.stats[12]++;
				if(ac.stats[12] > 3) {
					byte[] randomt = new byte[] {1,2,3,4,8};
					setCreatureKind(ac, randomt[nextRandom(randomt.length)]);
				}
				break;
			default:
				break;
			}
			break;
		}		
	}	

	/**
	 * Maps the kind through tileIndices[1] to the canvas frames and animation id.
	 */
	void setCreatureKind(Actor ac, int kindIndex) {
		byte kind = tileIndices[1][kindIndex];
		ac.setFrames(canvas.levelCells[kind], canvas.levelIds[kind]);
	}
	
	/**
	 * Returns false for a layer outside 0..4, a layer with a zero mask, or a cell off the grid.
	 */
	boolean setGridBits(int x, int y, int layer, int value) {
		if(layer <0 || layer > 4) return false;
		int mask = fieldMasks[layer];
		if(mask == 0) return false;
		int shift = layout[layer + 1];
		if (x >= 0 && y >= 0 && y < grid.length && x < grid[y].length) {
			// With mask 7, shift 4, cell 0x35 and value 2, clearing bits 4-6 leaves 0x05 and the
			// OR gives 0x25; bits of value beyond the mask are dropped.
			value&=mask;
			grid[y][x] &= ~(mask << shift);
			grid[y][x] |= value << shift;
			return true;
		}
		return false;
	}

	/**
	 * Draws layer 0 of the visible tile range, starting at the rightmost visible column of the top
	 * row.
	 */
	private void drawMainLayer(Graphics g) {
		if (grid == null)
			return;
		// gridToPixel writes the tile's center into scratch[0..1]; adding the view offset gives
		// its screen position.
		gridToPixel(scratch[4]-1, scratch[3], scratch);
		int x = scratch[0]+scratch[6];
		int y = scratch[1]+scratch[7];
		for (int j = scratch[3]; j < scratch[5]; j++) {
			int x0 = x;
			int y0 = y;
			// Columns run right to left, stepping x by -layout[6] and y by layout[7]; each new row
			// adds layout[9] to x and layout[8] to y.
			for (int x0_ = scratch[4]-1; x0_ >= scratch[2]; x0_--) {
				// A value v becomes index 2v, so 0 draws nothing and values past half the sprite
				// table are skipped.
				int index0 = ((grid[j][x0_] >> layout[1]) & fieldMasks[0]) * 2;
				if (index0 > 0 && index0 <= tileSprites.length) {
					canvas.drawTile(g, tileSprites[index0 - 2], x0, y0, clipBounds, 0);
				}
				x0 -= layout[6];
				y0 += layout[7];
			}
			x += layout[9];
			y += layout[8];
		}
	}

	/**
	 * Draws layer 1 over the same tile order as drawMainLayer, each value v using sheet
	 * tileIndices[0][v - 1] animated by the frame counter counters[0].
	 */
	private void drawSecondLayer(Graphics g) {
		if (grid == null)
			return;
		gridToPixel(scratch[4]-1, scratch[3], scratch);
		int[] yOffsets = new int[] { 10276434, 10276434, 13037444 };
		byte[] sizes = new byte[] { 4, 8, 6 };
		int x = scratch[0]+scratch[6];
		int y = scratch[1]+scratch[7];
		for (int j = scratch[3]; j < scratch[5]; j++) {
			int x0 = x;
			int y0 = y;
			for (int x0_ = scratch[4]-1; x0_ >= scratch[2]; x0_--) {
				int index1 = (grid[j][x0_] >> layout[2]) & fieldMasks[1];
				// In the levels at currentLevel - 1 equal to 0 or 2, only values above 3 are
				// drawn.
				if (currentLevel - 1 != 0 && currentLevel - 1 != 2) {
					if(index1 > 0)
						canvas.drawFrames(g, canvas.levelCells[tileIndices[0][index1-1]][0], x0, y0, counters[0]
								, -1, clipBounds);
				} else if(index1 > 3) {
					canvas.drawFrames(g, canvas.levelCells[tileIndices[0][index1-1]][0], x0, y0, counters[0]
							, -1, clipBounds);
				} else if(index1 > 0) {
					index1--;
				}
				x0 -= layout[6];
				y0 += layout[7];
			}
			x += layout[9];
			y += layout[8];
		}
	}

	/**
	 * Returns 0 for a bad layer, a zero mask or a cell off the grid, so these cannot be told apart
	 * from an empty field.
	 */
	int getGridBits(int x, int y, int layerIndex) {
		if(layerIndex <0 || layerIndex > 4) return 0;
		int mask = fieldMasks[layerIndex];
		if(mask == 0) return 0;
		int shiftX1 = layout[layerIndex + 1];
		if (x >= 0 && y >= 0 && y < grid.length && x < grid[y].length) {
			// With mask 7 and shift 4, cell 0x25 gives 2.
			return (grid[y][x] >> shiftX1) & mask;
		}
		return 0;
	}
	
	/**
	 * Returns the pixel center of a tile; a null results array falls back to scratch and
	 * overwrites scratch[0..1].
	 */
	short[] gridToPixel(int x, int y, short[] results) {
		if (results == null)
			results = scratch;
		results[0] = (short) (x * layout[6]);
		results[1] = (short) (y * layout[8]);
		// With layout[6] = 16 and layout[10] = 16, tile x 3 gives 48 + 8 = 56.
		results[0] += layout[10] >> 1;
		results[1] += layout[11] >> 1;
		return results;
	}

	/**
	 * Integer division truncates, so pixel 56 with layout[6] = 16 gives tile 3.
	 */
	short[] pixelToGrid(int x, int y, short[] result) {
		if (result == null)
			result = scratch;
		result[0] = (short) (x / layout[6]);
		result[1] = (short) (y / layout[8]);
		return result;
	}

	/**
	 * Centers the view on the given point, clamped to the map edges.
	 * @return false if the view did not move and force is not set
	 */
	boolean centerViewOn(int newCenterX, int newCenterY, boolean pixels,
			boolean force) {
		// When pixels is set, the inputs are treated as grid cells and turned into the tile's
		// center pixel.
		if (pixels) {
			gridToPixel(newCenterX, newCenterY, scratch);
			newCenterX = scratch[0];
			newCenterY = scratch[1];
		}
		short oldX = scratch[6], oldY = scratch[7];
		// The offset puts the point mid-screen, then is clamped so no area left of or above the
		// map shows: with a 176-pixel width and center x 40, 88 - 40 = 48 is clamped to 0.
		scratch[6] = (short) (((clipBounds[2] - clipBounds[0]) >> 1) - newCenterX);
		if (scratch[6] > clipBounds[0])
			scratch[6] = clipBounds[0];
		// scratch[8] and scratch[9] are the map size in pixels; the offset is also limited so the
		// right and bottom edges stay on the map.
		if (clipBounds[2] - scratch[6] > scratch[8])
			scratch[6] = (short) (clipBounds[2] - scratch[8]);
		scratch[7] = (short) (((clipBounds[3] - clipBounds[1]) >> 1) - newCenterY);
		if (scratch[7] > clipBounds[1])
			scratch[7] = clipBounds[1];
		if (clipBounds[3] - scratch[7] > scratch[9])
			scratch[7] = (short) (clipBounds[3] - scratch[9]);
		// Without force an unchanged view leaves the tile range and dirty flags as they were.
		if (!force && oldX == scratch[6] && oldY == scratch[7])
			return false;
		// visible tile range
		scratch[2] = (short) ((this.clipBounds[0] - scratch[6]) / layout[10]);
		// Rounded-up division covers partly visible tiles: offset -100, tile width 16 and right
		// edge 176 give first column 100 / 16 = 6 and end column (276 + 15) / 16 = 18.
		scratch[4] = (short) (((this.clipBounds[2] - scratch[6]) + layout[10] - 1) / layout[10]);
		scratch[3] = (short) ((this.clipBounds[1] - scratch[7]) / layout[11]);
		scratch[5] = (short) (((this.clipBounds[3] - scratch[7]) + layout[11] - 1) / layout[11]);
		// The end row and column are cut to the grid size; the column end uses the length of the
		// first visible row.
		if (scratch[5] > grid.length)
			scratch[5] = (short) grid.length;
		if (scratch[4] > grid[scratch[3]].length)
			scratch[4] = (short) grid[scratch[3]].length;
		// Bit 1 makes draw repaint the play screen.
		dirtyFlags |= 1;
		return true;
	}

	// inserts the actor into creatures, keeping them sorted by y
	private boolean addCreature(Actor actor) {
		// Actors for which updateInBounds returns false are left out and false is returned.
		if(!actor.updateInBounds()) return false;
			if(creatures.size() == 0) {
				creatures.addElement(actor);
			} else {
				short yMapPos = actor.stats[1];
				int deleteStart = 0;
				int deleteEnd = creatures.size() - 1;
				int centerIndex = (deleteStart + deleteEnd)/ 2;
				if(yMapPos <= ((Actor)creatures.elementAt(deleteStart)).stats[1]) {
					creatures.insertElementAt(actor, deleteStart);
				}else if(yMapPos >= ((Actor)creatures.elementAt(deleteEnd)).stats[1]) {
					creatures.insertElementAt(actor, deleteEnd + 1);					
				}else {
					// Binary search for the insert point: with ys 10, 20, 30, 40 and a new y of
					// 25, the range narrows from 0..3 to 1..3 to 1..2 and the actor goes in at
					// index 2.
					while(deleteEnd-deleteStart > 1) {
						if(yMapPos == ((Actor)creatures.elementAt(centerIndex)).stats[1]) {
							deleteStart = centerIndex;
							break;
						}else if(yMapPos > ((Actor)creatures.elementAt(centerIndex)).stats[1]){
					       deleteStart = centerIndex;
						}else {
						deleteEnd = centerIndex;
						}
						centerIndex = (deleteStart + deleteEnd)/ 2;
					}
		// Equal y values go after the matching actor.
		creatures.insertElementAt(actor, deleteStart+1);					
				}
			}
		return true;
	}

	protected boolean isGameOver() {
		if (packedCounter(0, 0, false) != PHASE_PLAY)
			return false;
		return false;
	}

	/**
	 * Reopens only the first shop and the first level, clears bought items and tasks, and resets
	 * the hero.
	 */
	void resetGameState() {
		// only the first shop and level are open
		for(int i=0;i<levelTable.length; i++) {
			levelTable[i][1] = 0;
		}
		// Rows 0 and 1 are the first shop and the first level.
		levelTable[0][1] = 1;
		levelTable[1][1] = 1;
		// clear bought items
		for (int i = 6; i < ownedCounts.length; i++) {
			// Rows 0..5 are task rewards, not bought items, so clearing starts at row 6.
			ownedCounts[i][0] = 0;
		}
		// clear tasks
		for (int i = 0; i < tasks.length; i++) {
			tasks[i][0] = -1;
		}
		hero.reset();
	}

	/**
	 * Same clearing as resetGameState, but the unlocked levels and the hero stay.
	 */
	void resetShopAndTasks() {
		// clear bought items
		for (int i = 6; i < ownedCounts.length; i++) {
			ownedCounts[i][0] = 0;
		}
		// clear tasks
		for (int i = 0; i < tasks.length; i++) {
			tasks[i][0] = -1;
		}
	}

	/**
	 * Clears all level states, variables and counters, which also sets the phase and level to 0,
	 * then opens the map.
	 */
	boolean startNewGame() {
		for (int i = 0; i < levelStates.length; i++) {
			levelStates[i] = null;
		}
		for (int i = 0; i < variables.length; i++) {
			variables[i] = 0;
		}
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		// Cleared before loading so keys are accepted even if enterLevel fails.
		firstRun = false;
		// Loads level 7 at the hero's stored grid cell and centers the view there.
		if(enterLevel(7, hero.state[0], hero.state[1], 0)) {
			centerViewOn(hero.state[0], hero.state[1], false, true);
			packedCounter(0, PHASE_MAP, true);
			firstRun = false;
		}
		notifyLevel(0, false);
		return true;
	}
	
	/**
	 * Enters the level chosen on the map, at index currentLevel - 1, from its start tile in
	 * levelSetup.
	 */
	void startLevel()	 {
		
		// Map entry 1 gives 80 and each later entry 2 less.
		attackThreshold = 80 - (currentLevel-1)* 2;
		
		// Level states are dropped, so every start is a first visit.
		for (int i = 0; i < levelStates.length; i++) {
			levelStates[i] = null;
		}
		for (int i = 0; i < variables.length; i++) {
			variables[i] = 0;
		}
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		firstRun = false;
		pausedForLevel = true;
		if(enterLevel(currentLevel-1, levelSetup[currentLevel-1][0], levelSetup[currentLevel-1][1], 0)) {
			// The start tile is multiplied by 16 and passed as pixels: tile (0,11) centers on
			// (0,176).
			centerViewOn(levelSetup[currentLevel-1][0]*16, levelSetup[currentLevel-1][1]*16, false, true);
			packedCounter(0, PHASE_PLAY, true);
			// Puts the companion beside the hero once the hero has spawned.
			alignActiveCreature();
			firstRun = false;
			pausedForLevel = false;
		}
		notifyLevel(0, false);
	}	

	/**
	 * With first set and the player agreeing, it notifies, updates the placed creatures with
	 * action 3 and saves; a failed save shows a message and returns false without unloading the
	 * level.
	 */
	boolean continueGame(boolean first) {
		if (first && canvas.confirm(canvas.getText(7, -1))) {
			notifyLevel(3, false);
			notifyLevel(3, true);
			updateCreatures(3, 0);
			if(!saveGame()) {
				canvas.showMessage(canvas.getText(4, 5),null);
				return false;
			} 
		}
		// Unloads the level whenever no save was attempted or the save succeeded.
		canvas.unloadLevel(this);
		return true;
	}

	/**
	 * Returns false with no level loaded. Record order: the tasks, soundOn, counters, the count of
	 * every item, maxOwned, the unlock flag of every map entry, currentLevel, the hero, each level
	 * state as a length byte and its bytes, then every placed creature.
	 */
	boolean saveGame() {
		if (grid == null)
			return false;
		boolean valid = false;
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(ostream);
		try {
			try {
				// Three shorts per task: frame, x, y.
				for (int i = 0; i < tasks.length; i++) {
					out.writeShort(tasks[i][0]);
					out.writeShort(tasks[i][1]);
					out.writeShort(tasks[i][2]);
				}
				out.writeBoolean(soundOn);
				// counters goes through canvas.writeArray, and restoreGame reads it with
				// canvas.readArray.
				canvas.writeArray(out, counters, 1);
				for (int i = 0; i < ownedCounts.length; i++) {
					out.writeShort(ownedCounts[i][0]);
				}
				out.writeShort(maxOwned);
				for (int i = 0; i < levelTable.length; i++) {
					out.writeByte(levelTable[i][1]);
				}
				out.writeByte(currentLevel);
				hero.save(out);
				for (int i = 0; i < levelStates.length; i++) {
					if (levelStates[i] == null) {
						out.writeByte(0);
					} else {
						// A length of 0 marks a level without state.
						out.writeByte(levelStates[i].length);
						out.write(levelStates[i]);
					}
				}
				for (int i = 0; i < placedCreatures.size(); i++) {
					((Actor) placedCreatures.elementAt(i)).save(out);
				}
				// the store keeps a single record
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Exception e) {
			}
			// The inner try also holds deleteRecordStore, so a store that does not exist yet does
			// not stop the save.
			out.close();
			byte[] array = ostream.toByteArray();
			// The store is reopened with create set and the whole buffer added as one record;
			// valid turns true only after addRecord and the close succeed.
			RecordStore store = RecordStore.openRecordStore(
					recordStoreName, true);
			try {
				store.addRecord(array, 0, array.length);
			} finally {
				store.closeRecordStore();
			}
			valid = true;
		} catch (Exception e) {
		}
		return valid;
	}

	// reads only the tasks and the sound setting of the saved game
	void loadGame() {
		// Reads the tasks and the sound setting from the first nonempty record; on any failure the
		// defaults stay.
		try {
			RecordStore store1 = RecordStore.openRecordStore(
					recordStoreName, true);
			// Record ids start at 1; empty or missing ids are skipped, and the loop ends after the
			// first record read.
			for (int id = 1; id < store1.getNextRecordID(); id++) {
				if (store1.getRecordSize(id) > 0) {
					byte[] recordBuffer = store1.getRecord(id);
					if (recordBuffer != null) {
						ByteArrayInputStream is = new ByteArrayInputStream(
								recordBuffer, 0, recordBuffer.length);
						DataInputStream in = new DataInputStream(is);
						try {
							for (int i = 0; i < tasks.length; i++) {
								tasks[i][0] = in.readShort();
								tasks[i][1] = in.readShort();
								tasks[i][2] = in.readShort();
							}
							// Just the leading part of the record is read, in the order saveGame
							// wrote it.
							soundOn = in.readBoolean();
						} catch(Exception e) {
						}
						in.close();
						break;
					}
				}
			}
			store1.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	/**
	 * When defaults is set and the player declines, nothing is loaded and true is returned.
	 */
	boolean restoreGame(boolean defaults) {
		gameOver = false;
		if (defaults && !canvas.confirm(canvas.getText(6, -1)))
			return true;
		// The current level is unloaded before anything is read.
		canvas.unloadLevel(this);
		boolean restored = false;
		try {
			loading = true;
			RecordStore store = RecordStore.openRecordStore(
					recordStoreName, true);
			for (int id = 1; id < store.getNextRecordID(); id++) {
				if (store.getRecordSize(id) > 0) {
					byte[] recordBuffer = store.getRecord(id);
					if (recordBuffer != null) {
						ByteArrayInputStream is = new ByteArrayInputStream(
								recordBuffer, 0, recordBuffer.length);
						DataInputStream in = new DataInputStream(is);
						try {
							for (int i = 0; i < tasks.length; i++) {
								tasks[i][0] = in.readShort();
								tasks[i][1] = in.readShort();
								tasks[i][2] = in.readShort();
							}
							soundOn = in.readBoolean();
							// Counters are read before the rest because enterLevel takes the
							// saved level from packedCounter(2). It also rebuilds placedCreatures,
							// whose per-actor data comes later in the record.
							counters = (int[]) canvas.readArray(in, 0, 1);
							// A save made on the map screen loads no level; gameOver makes the
							// next key start a new game.
							if (packedCounter(0, 0, false) == PHASE_MAP) {
								gameOver = true;
							} else {
								enterLevel(packedCounter(2, 0, false), -1, -1, 0);
								centerViewOn(hero.stats[0], hero.stats[1], false, true);
							}
							for (int i = 0; i < ownedCounts.length; i++) {
								ownedCounts[i][0] = in.readShort();
							}
							maxOwned = in.readShort();
							for (int i = 0; i < levelTable.length; i++) {
								levelTable[i][1] = in.readByte();
							}
							currentLevel = in.readByte();
							hero.load(in);
							for (int i = 0; i < levelStates.length; i++) {
								// A length byte of 0 means no state for that level.
								byte size = in.readByte();
								if (size == 0) {
									levelStates[i] = null;
								} else {
									levelStates[i] = new byte[size];
									in.read(levelStates[i]);
								}
							}
							// placedCreatures was rebuilt by enterLevel just above, so the saved
							// actor data lines up with it.
							for (int i = 0; i < placedCreatures.size(); i++) {
								((Actor)placedCreatures.elementAt(i)).load(in);
							}
							// PHASE_RESUME waits for a key before play continues; restored turns
							// true only after every read succeeded.
							packedCounter(0, PHASE_RESUME, true);
							restored = true;
							firstRun = false;
						} catch (Exception e) {
						}
						in.close();
						break;
					}
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		loading = false;
		return restored;
	}

	/**
	 * Returns a value in 0..d-1 for positive d, and the nonnegative value unreduced otherwise;
	 * nextRandom(100) gives 0..99.
	 */
	protected int nextRandom(int d) {
		int n = Math.abs(random.nextInt());
		if (d > 0)
			n %= d;
		return n;
	}

	/**
	 * Draws the shop or inventory grid: four cells per row from (24,44), 32 pixels apart, rows 48
	 * pixels apart.
	 */
	void drawShop(Graphics g) {
		drawFrame(g);
		int x = 24;
		int y = 44;
		int textY = 12;
		int cellWidth = 32;
		int rowHeight = 24;
		// With no slots a message is shown and pageRows becomes 2, so two empty rows are drawn.
		if (slotCount == 0) {
			pageRows = 2;
			g.setColor(0xFF0000);
			g.drawString(canvas.getText(9, 9), 12, textY, Graphics.LEFT | Graphics.TOP);
		}
		// Rows are counted from pageOffset, so slot row * 4 + col reads the visible page.
		for (int row = pageOffset; row < pageOffset + pageRows; row++) {
			for (int col = 0; col < 4; col++) {
				g.setColor(221, 221, 221);
				g.fillArc(x, y, 24, 10, 0, 360);
				short item = slotTypes[row * 4 + col];
				// The selected cell shows the item's name, its kind and its effects at the top.
				if (row == selectedRow + pageOffset && col == selectedCol) {
					if (item != -1) {
						// name, kind and effects of the selected item
						g.setColor(0);
						g.drawString(canvas.getText(8, item), ForestCanvas.screenWidth - 36, 2, Graphics.LEFT | Graphics.TOP);
						g.drawString(canvas.getText(19, itemTable[item][4]), ForestCanvas.screenWidth - 48, 20, Graphics.LEFT | Graphics.TOP);
						g.setColor(255, 0, 0);
						// Items for the hero: items 10, 21, 22 and 23 get fixed texts, and the
						// others list their reward, health and bonus columns that are above 0.
						if (itemTable[item][5] == 0) {
							switch (item) {
							case 10:
								g.drawString(canvas.getText(9, 3) + "2", 12, textY, Graphics.LEFT | Graphics.TOP);
								break;
							case 21:
								g.drawString(canvas.getText(9, 6), 12, textY, Graphics.LEFT | Graphics.TOP);
								break;
							case 22:
								g.drawString(canvas.getText(9, 7) + "30%", 12, textY, Graphics.LEFT | Graphics.TOP);
								break;
							case 23:
								g.drawString(canvas.getText(9, 7) + "100%", 12, textY, Graphics.LEFT | Graphics.TOP);
								break;
							default:
								for (int k = 1; k < 4; k++) {
									if (itemTable[item][k] > 0) {
										g.drawString(canvas.getText(9, k - 1) + Integer.toString(itemTable[item][k]),
												12, textY, Graphics.LEFT | Graphics.TOP);
										textY += lineSpacing;
									}
								}
								break;
							}
						} else {
							// Items for the companion list only their health and bonus columns.
							for (int k = 2; k < 4; k++) {
								if (itemTable[item][k] > 0) {
									g.drawString(canvas.getText(9, k + 2) + Integer.toString(itemTable[item][k]),
											12, textY, Graphics.LEFT | Graphics.TOP);
									textY += lineSpacing;
								}
							}
						}
					}
					g.setColor(255, 0, 0);
					g.drawArc(x, y, 24, 10, 0, 360);
				} else {
					g.setColor(204, 236, 255);
					g.drawArc(x, y, 24, 10, 0, 360);
				}
				if (item != -1) {
					// The item id is its sprite frame; the price is printed under it.
					canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], x + cellWidth / 2, y + 2, item, -1, clipBounds);
					canvas.drawNumber(g, x + cellWidth / 2 - 8, y + 4 + 8, Integer.toString(itemTable[item][0]), false, clipBounds);
				}
				x += cellWidth;
			}
			x = 24;
			y += rowHeight * 2;
		}
		int menuX = 24;
		int menuY = 32;
		// The menu is drawn beside the selected cell.
		if (menuOpen != -1) {
			drawMenu(g, menuX + selectedCol * cellWidth, menuY + selectedRow * rowHeight * 2);
		}
	}

	/**
	 * Draws hero hearts from stats[3] at the top left, the first companion's hearts at the top
	 * right, stats[4] at the bottom right and the money in stats[9] at the bottom left.
	 */
	void drawHud(Graphics g) {
		int x = 4;
		int y = 8;
		short hearts = hero.stats[3];
		// Hearts are 7 pixels apart, so three hearts cover x 4, 11 and 18.
		for (short i = 0; i < hearts; i++) {
			canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], x, y, 24, -1, clipBounds);
			x += 7;
		}
		// Only the first companion in placedCreatures is shown.
		for (int i = 0; i < placedCreatures.size(); i++) {
			Actor ac = (Actor) placedCreatures.elementAt(i);
			if (ac.state[18] != 1) continue;
			int companionX = clipBounds[2] - 36;
			short companionHearts = ac.stats[3];
			for (short j = 0; j < companionHearts; j++) {
				canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], companionX, y, 24, -1, clipBounds);
				companionX += 7;
			}
			break;
		}
		int rightX = clipBounds[2] - 36;
		int rightY = clipBounds[3] - 8;
		canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], rightX, rightY, 23, -1, clipBounds);
		canvas.drawNumber(g, rightX + 12, rightY - 4, Integer.toString(hero.stats[4]), false, clipBounds);
		int leftX = 16;
		int leftY = clipBounds[3] - 8;
		canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], leftX, leftY, 25, -1, clipBounds);
		canvas.drawNumber(g, leftX + 12, leftY - 4, Integer.toString(hero.stats[9]), false, clipBounds);
	}

	/**
	 * Counts placed actors that are not companions, still have health in stats[7] and have
	 * state[11] other than -1; zero means the level is cleared.
	 */
	int countEnemies() {
		int count = 0;
		for (int i = 0; i < placedCreatures.size(); i++) {
			Actor ac = (Actor) placedCreatures.elementAt(i);
			if (ac.state[11] != -1 && ac.stats[7] > 0 && ac.state[18] == 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Compares by identity and removes the first match.
	 */
	void removePlacedCreature(Actor actor) {
		for (int i = 0; i < placedCreatures.size(); i++) {
			if (placedCreatures.elementAt(i) == actor) {
				placedCreatures.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * The box is shifted up so it stays on screen: with screen height 208 and line spacing 15 the
	 * height is 35, so y 190 becomes 173.
	 */
	void drawMenu(Graphics g, int x, int y) {
		int width = 36;
		int height = lineSpacing * 2 + 5;
		if (y + height > ForestCanvas.screenHeight) {
			y = ForestCanvas.screenHeight - height;
		}
		g.setColor(51, 51, 0);
		g.drawRoundRect(x, y, width, height, 2, 2);
		g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);
		g.setColor(255, 204, 0);
		g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 2, 2);
		g.setColor(255, 255, 255);
		g.fillRoundRect(x + 3, y + 3, width - 6, height - 6, 2, 2);
		canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], x, y, 26, -1, clipBounds);
		x += 3;
		y += 3;
		for (byte i = 0; i < menuOptions.length; i++) {
			// The highlighted line is menuIndex.
			if (menuIndex == i) {
				g.setColor(255, 204, 0);
				g.fillRect(x, y, width - 6, lineSpacing);
			}
			g.setColor(0);
			g.drawString(menuOptions[i], x, y, Graphics.LEFT | Graphics.TOP);
			y += lineSpacing;
		}
	}

	/**
	 * Empties every slot and resets selection and paging; rows 0 selects the default of 4 visible
	 * rows.
	 */
	void resetSlots(short rows) {
		for (int i = 0; i < slotTypes.length; i++) {
			slotTypes[i] = -1;
		}
		selectedRow = 0;
		slotCount = 0;
		pageCount = 0;
		if (rows == 0) {
			pageRows = 4;
		} else {
			pageRows = rows;
		}
		pageOffset = 0;
	}

	// lists the items sold in the current shop
	void fillShopSlots() {
		// Fills the slots with items that have a price and belong to this shop.
		resetSlots((short) 3);
		for (short s = 0; s < itemTable.length; s++) {
			if (itemTable[s][0] > 0) {
				// Map entry 0 is the first shop and sells shop codes 0 and 1; the other shop sells
				// codes 0 and 2.
				if (currentLevel == 0) {
					if (itemTable[s][6] == 0 || itemTable[s][6] == 1) {
						slotTypes[slotCount] = s;
						slotCount++;
					}
				} else if (itemTable[s][6] == 0 || itemTable[s][6] == 2) {
					slotTypes[slotCount] = s;
					slotCount++;
				}
			}
		}
		// pageCount is the rounded-up row count: 11 slots give 3 rows, 8 give 2; pageRows is
		// lowered when fewer rows exist.
		pageCount = slotCount % 4 == 0 ? (short) (slotCount / 4) : (short) (1 + slotCount / 4);
		if (pageCount < pageRows) {
			pageRows = pageCount;
		}
	}

	// lists every owned item once per piece
	void fillInventorySlots() {
		// Fills the slots with every owned item, once per piece.
		resetSlots((short) 3);
		for (short s = 0; s < ownedCounts.length; s++) {
			if (ownedCounts[s][0] > 0) {
				// Two pieces of item 7 and one of item 13 give slots 7, 7, 13, so pageCount 1 and
				// pageRows 1.
				for (int i = 0; i < ownedCounts[s][0]; i++) {
					slotTypes[slotCount] = s;
					slotCount++;
				}
			}
		}
		pageCount = slotCount % 4 == 0 ? (short) (slotCount / 4) : (short) (1 + slotCount / 4);
		if (pageCount < pageRows) {
			pageRows = pageCount;
		}
	}

	/**
	 * Paints the green background, the white panel with its border and the three corner tabs, then
	 * icons from the item sheet.
	 */
	void drawFrame(Graphics g) {
		int margin = 6;
		g.setColor(102, 153, 51);
		g.fillRect(0, 0, ForestCanvas.screenWidth, ForestCanvas.screenHeight);
		g.setColor(0);
		g.drawRect(5, 5, ForestCanvas.screenWidth - margin * 2, ForestCanvas.screenHeight - margin * 2);
		g.setColor(255, 255, 255);
		g.fillRect(margin + 1, margin + 1, ForestCanvas.screenWidth - (1 + margin) * 2, ForestCanvas.screenHeight - (1 + margin) * 2);
		int tabWidth = 54;
		int tabHeight = 18;
		g.setColor(255, 255, 255);
		g.fillRoundRect(-4, ForestCanvas.screenHeight - tabHeight + 2, tabWidth, tabHeight, 6, 6);
		g.fillRoundRect(ForestCanvas.screenWidth - tabWidth + 4, ForestCanvas.screenHeight - tabHeight + 2, tabWidth, tabHeight, 6, 6);
		g.fillRoundRect(ForestCanvas.screenWidth - tabWidth + 4, -2, tabWidth, tabHeight, 6, 6);
		g.setColor(0);
		g.drawRoundRect(-4, ForestCanvas.screenHeight - tabHeight + 2, tabWidth, tabHeight, 6, 6);
		g.drawRoundRect(ForestCanvas.screenWidth - tabWidth + 4, ForestCanvas.screenHeight - tabHeight + 2, tabWidth, tabHeight, 6, 6);
		g.drawRoundRect(ForestCanvas.screenWidth - tabWidth + 4, -2, tabWidth, tabHeight, 6, 6);
		canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], 170, 15, 26, -1, clipBounds);
		canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], 134, 6, 27, -1, clipBounds);
		canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], 168, 6, 27, -1, clipBounds);
		canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], 126, 4, 26, -1, clipBounds);
	}

	/**
	 * Draws the world map: an icon for every map entry, a marker at the selected entry and its
	 * label.
	 */
	void drawMap(Graphics g) {
		drawFrame(g);
		drawHud(g);
		// Frame 28 + type draws a shop (type 0) or a level (type 1), offset 7 pixels from the
		// stored point.
		for (int i = 0; i < levelTable.length; i++) {
			canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], levelTable[i][2] + 7, levelTable[i][3] + 7, 28 + levelTable[i][0], -1, clipBounds);
		}
		// The marker moves 1 pixel right when counters[0] is a multiple of 4, giving a small
		// flicker.
		canvas.drawFrames(g, canvas.levelCells[tileIndices[1][15]][0], levelTable[currentLevel][2] - 4 + (counters[0] % 4 == 0 ? 1 : 0),
				levelTable[currentLevel][3] + 8, 30, -1, clipBounds);
		if (levelTable[currentLevel][0] == 0) {
			g.drawString(canvas.getText(20, 0), ForestCanvas.screenWidth - 36, 2, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawString(canvas.getText(20, 1), ForestCanvas.screenWidth - 36, 2, Graphics.LEFT | Graphics.TOP);
		}
		// An unlocked entry shows the hero sprite on it, bobbing 1 pixel when counters[0] is a
		// multiple of 8.
		if (levelTable[currentLevel][1] == 1) {
			canvas.drawFrames(g, canvas.levelCells[tileIndices[1][0]][0], levelTable[currentLevel][2] + 7,
					levelTable[currentLevel][3] + 4 + (counters[0] % 8 == 0 ? 1 : 0), 0, -1, clipBounds);
		}
	}

	/**
	 * Paints the screen for the current phase.
	 */
	void draw(Graphics g) {
		switch (packedCounter(0, 0, false)) {
		case PHASE_PLAY:
			// The play screen is repainted only when the view moved (bit 1) or the creatures were
			// re-sorted (bit 2).
			if ((dirtyFlags & 3) != 0) {
				g.setColor(levelColors[currentLevel - 1]);
				g.fillRect(clipBounds[0], clipBounds[1], clipBounds[2] - clipBounds[0], clipBounds[3] - clipBounds[1]);
				// In the levels at currentLevel - 1 equal to 0 or 2 the second layer goes under
				// the main layer, and tasks are drawn in those levels only.
				if (currentLevel - 1 != 0 && currentLevel - 1 != 2) {
					drawMainLayer(g);
					drawSecondLayer(g);
				} else {
					drawSecondLayer(g);
					drawMainLayer(g);
					drawTasks(g);
				}
				// creatures is sorted by y, so actors lower on the map are painted over those
				// above them.
				for (int i = 0; i < creatures.size(); i++) {
					((Actor) creatures.elementAt(i)).paint(g, clipBounds);
				}
				drawHud(g);
				// The number of remaining enemies is printed at the top center.
				canvas.drawNumber(g, clipBounds[2] / 2, 1, Integer.toString(countEnemies()), false, clipBounds);
			}
			return;
		case PHASE_SHOP:
		case PHASE_INVENTORY:
			drawShop(g);
			drawHud(g);
			break;
		case PHASE_MAP:
			drawMap(g);
			break;
		default:
			break;
		}
		if ((dirtyFlags & 4) != 0) {
		}
		dirtyFlags = 0;
	}

	/**
	 * Reads or writes an entry of a level's state array.
	 * @return 7 if the level or index has no state
	 */
	byte levelState(int level, int index, int value, boolean write) {
		// A negative level means the current level from packedCounter(2).
		if (level < 0) {
			level = packedCounter(2, 0, false);
		}
		byte[] states = levelStates[level];
		if (states == null) {
			return 7;
		}
		// An index past the array returns 7, as an unvisited level does.
		if (index >= 0 && index < states.length) {
			if (states == null) {
				return 0;
			}
			// A write stores the value's low byte and returns 0; a read returns the stored byte.
			if (write) {
				states[index] = (byte) value;
				return 0;
			}
			return states[index];
		}
		return 7;
	}

	/**
	 * Reads or writes a value packed into counters: indices below 4 are bytes
	 * of counters[1], the others shorts of counters[2]. Index 0 holds the game
	 * phase, index 2 the current level.
	 */
	protected int packedCounter(int index, int value, boolean write) {
		// Writing index 0 with 4 clears bits 0-7 of counters[1] and ORs in 4; index 2 uses bits
		// 16-23.
		int result = 0;
		if (write) {
			if (index < 4) {
				int shift = index * 8;
				counters[1] &= ~(255 << shift);
				counters[1] |= value << shift;
			} else {
				// Java uses only the low five bits of an int shift count, so index 4 uses bits
				// 0-15 and index 5 bits 16-31 of counters[2].
				int shift = index * 16;
				counters[2] &= ~(65535 << shift);
				counters[2] |= value << shift;
			}
		} else if (index < 4) {
			// Shifts bind tighter than &, so the field is shifted down first and then masked to
			// one byte.
			result = counters[1] >> index * 8 & 0xff;
		} else {
			result = counters[2] >> index * 16 & 0xffff;
		}
		return result;
	}

	/**
	 * Stops at the first placed actor whose update returns true.
	 */
	private void updateCreatures(int action, int key) {
		for (int i = 0; i < placedCreatures.size(); i++) {
			if (((Actor) placedCreatures.elementAt(i)).update(action, key)) {
				return;
			}
		}
	}

	private void notifyLevel(int selectedIndex, boolean fromMap) {
		int selected = packedCounter(1, 0, false);
		if (fromMap) {
			if (mapData != null) {
				onSelect(mapData[0], selectedIndex, levelState(-1, 0, 0, false), selected, texts[0], null);
			}
		} else {
			onSelect(canvas.palette, selectedIndex, selected, selected, canvas.strings, null);
		}
	}

	void idleStep(int i) {
	}

	/**
	 * Moves the selection up a row, or scrolls the page up at its top row; false when already at
	 * the first row.
	 */
	boolean scrollUp() {
		if (selectedRow > 0) {
			selectedRow--;
		} else {
			if (pageOffset <= 0) {
				return false;
			}
			pageOffset--;
		}
		return true;
	}

	/**
	 * From the first column the selection wraps to the last column of the row above, for example
	 * row 1, column 0 to row 0, column 3.
	 */
	void moveLeft() {
		if (selectedCol > 0) {
			selectedCol--;
		} else if (scrollUp()) {
			selectedCol = 3;
		}
	}

	void moveRight() {
		if (selectedCol < 3) {
			selectedCol++;
		} else if (scrollDown()) {
			selectedCol = 0;
		}
	}

	/**
	 * Moves down a row, or scrolls once the selection is on the last visible row.
	 */
	boolean scrollDown() {
		if (selectedRow + 1 < pageRows) {
			selectedRow++;
		} else {
			// With 5 rows, 3 on screen and offset 2, 2 + 3 >= 5, so nothing moves and false is
			// returned.
			if (pageOffset + pageRows >= pageCount) {
				return false;
			}
			pageOffset++;
		}
		return true;
	}

	/**
	 * Sum of all owned pieces; buying is refused when one more would exceed maxOwned.
	 */
	short ownedTotal() {
		short total = 0;
		for (int i = 0; i < ownedCounts.length; i++) {
			if (ownedCounts[i][0] > 0) {
				total += ownedCounts[i][0];
			}
		}
		return total;
	}

	// base health of the hero (0) or companion (1) plus owned equipment
	short maxHealth(short target) {
		// Target 1 reads the companion from findActiveCreature, so a companion must be in
		// creatures.
		short max = hero.stats[5];
		if (target == 1) {
			max = findActiveCreature().stats[5];
		}
		// Owned equipment for the same target adds its health column: base 3 with items 13 and 14
		// owned gives 3 + 1 + 2 = 6.
		for (int i = 0; i < ownedCounts.length; i++) {
			if (ownedCounts[i][0] > 0 && itemTable[i][4] == 2 && itemTable[i][5] == target) {
				max += itemTable[i][2];
			}
		}
		return max;
	}

	/**
	 * Sums the bonus column of owned equipment for the target: items 11 and 12 owned give 1 + 2 =
	 * 3.
	 */
	short equipmentBonus(short target) {
		short bonus = 0;
		for (int i = 0; i < ownedCounts.length; i++) {
			if (ownedCounts[i][0] > 0 && itemTable[i][4] == 2 && itemTable[i][5] == target) {
				bonus += itemTable[i][3];
			}
		}
		return bonus;
	}

	/**
	 * Handles one key for the current phase, counts a frame and repaints when dirty; it returns
	 * false once a key has been handled and true while firstRun is set.
	 */
	boolean onKey(int key) {
		if (firstRun) {
			return true;
		}
		int phase = packedCounter(0, 0, false);
		switch (phase) {
		// Any key leaves the resume screen: back to play, or a new game when the save was on the
		// map.
		case PHASE_RESUME:
			if (gameOver) {
				packedCounter(0, PHASE_MAP, true);
				startNewGame();
				break;
			}
			packedCounter(0, PHASE_PLAY, true);
			centerViewOn(hero.stats[0], hero.stats[1], false, false);
			break;
		case PHASE_PLAY:
			try {
				// Music that stopped is restarted on the next key while sound is on.
				if (soundOn && music.getState() != Player.STARTED) {
					music.start();
				}
			} catch (Exception e) {
			}
			// Key -7 opens the inventory instead of moving the hero.
			if (key == -7) {
				packedCounter(0, PHASE_INVENTORY, true);
				fillInventorySlots();
				break;
			}
			// The hero moves first, then the placed creatures until one of them handles the key.
			hero.update(-1, key);
			updateCreatures(-1, key);
			break;
		case PHASE_SHOP:
		case PHASE_INVENTORY:
		case PHASE_8:
			switch (key) {
			// Key -7 leaves the shop to the map and the inventory to play; bit 2 rebuilds the
			// creature list.
			case -7:
				switch (phase) {
				case PHASE_SHOP:
					packedCounter(0, PHASE_MAP, true);
					break;
				case PHASE_INVENTORY:
					packedCounter(0, PHASE_PLAY, true);
					break;
				default:
					break;
				}
				dirtyFlags |= 2;
				break;
			case -5:
			case 53: {
				// The first select opens the menu for the selected slot, with options split from a
				// string that depends on the phase and, in the inventory, on the item kind; an
				// empty slot opens nothing.
				if (menuOpen == -1) {
					short item = slotTypes[(selectedRow + pageOffset) * 4 + selectedCol];
					if (item == -1) {
						break;
					}
					switch (phase) {
					case PHASE_SHOP:
						menuOptions = canvas.splitLines(canvas.strings[11]);
						break;
					case PHASE_INVENTORY:
						menuOptions = canvas.splitLines(canvas.strings[itemTable[item][4] - 1 + 13]);
						break;
					case PHASE_8:
						menuOptions = canvas.splitLines(canvas.strings[12]);
						break;
					default:
						break;
					}
					menuOpen = 0;
					break;
				}
				// A second select runs option 0, buy or use; any other option just closes the
				// menu.
				short item = slotTypes[(selectedRow + pageOffset) * 4 + selectedCol];
				switch (menuIndex) {
				case 0:
					switch (phase) {
					// A purchase needs enough money in hero.stats[9] and room for one more piece
					// under maxOwned.
					case PHASE_SHOP:
						// buy
						if (hero.stats[9] < itemTable[item][0]) {
							canvas.showMessage(canvas.strings[15], null);
							break;
						}
						if (ownedTotal() + 1 > maxOwned) {
							canvas.showMessage(canvas.strings[16], null);
							break;
						}
						canvas.showMessage(canvas.strings[17] + canvas.getText(8, item), null);
						hero.stats[9] -= itemTable[item][0];
						// Item 10 raises maxOwned by 2 instead of becoming an owned piece.
						if (item == 10) {
							if (maxOwned + 2 < 8) {
								maxOwned += 2;
							}
							break;
						}
						ownedCounts[item][0]++;
						break;
					case PHASE_INVENTORY:
						// use
						switch (itemTable[item][4]) {
						// Consumables are used up: one piece is removed and the slot list
						// refilled.
						case 1: {
							if (itemTable[item][5] == 0) {
								// Items 22 and 23 set hero.stats[4]: 5 is added when hero.stats[6]
								// equals item - 22, otherwise it is set to 5, and the result is
								// capped at 10, so 7 plus 5 becomes 10.
								if (item > 21) {
									if (hero.stats[6] == item - 22) {
										hero.stats[4] += 5;
									} else {
										hero.stats[4] = 5;
									}
									if (hero.stats[4] > 10) {
										hero.stats[4] = 10;
									}
									ownedCounts[item][0]--;
									fillInventorySlots();
									break;
								}
								// Hero consumables heal by their health column, up to maxHealth.
								hero.stats[3] += itemTable[item][2];
								if (hero.stats[3] > maxHealth(itemTable[item][5])) {
									hero.stats[3] = maxHealth(itemTable[item][5]);
								}
								ownedCounts[item][0]--;
								fillInventorySlots();
								break;
							}
							// Companion consumables need a companion in creatures, else a message
							// is shown and nothing is used.
							Actor companion = findActiveCreature();
							if (companion == null) {
								canvas.showMessage(canvas.strings[18], null);
								break;
							}
							companion.stats[3] += itemTable[item][2];
							if (companion.stats[3] > maxHealth(itemTable[item][5])) {
								companion.stats[3] = maxHealth(itemTable[item][5]);
							}
							ownedCounts[item][0]--;
							fillInventorySlots();
							break;
						}
						// Using equipment removes one piece after the wearer's health is limited
						// to maxHealth.
						case 2:
							// The wearer is the hero, or for a companion piece the active
							// companion, if there is one.
							Actor wearer = itemTable[item][5] == 0 ? hero : findActiveCreature();
							if (wearer != null && wearer.stats[3] > maxHealth(itemTable[item][5])) {
								wearer.stats[3] = maxHealth(itemTable[item][5]);
							}
							ownedCounts[item][0]--;
							fillInventorySlots();
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				menuOpen = -1;
				break;
			}
			case -4:
				if (menuOpen == -1) {
					moveRight();
				}
				break;
			case -3:
				if (menuOpen == -1) {
					moveLeft();
				}
				break;
			case -2: {
				// With the menu open, key -2 moves to the next option and wraps from the last to
				// the first.
				if (menuOpen != -1) {
					if (menuIndex < menuOptions.length - 1) {
						menuIndex++;
						break;
					}
					menuIndex = 0;
					break;
				}
				scrollDown();
				break;
			}
			case -1: {
				// With the menu open, key -1 jumps from any later option to the first, and from
				// the first to the last.
				if (menuOpen != -1) {
					if (menuIndex > 0) {
						menuIndex = 0;
						break;
					}
					menuIndex = (byte) (menuOptions.length - 1);
					break;
				}
				scrollUp();
				break;
			}
			default:
				break;
			}
			canvas.repaintNow();
			break;
		case PHASE_MAP:
			switch (key) {
			case -5:
			case 53:
				// Select opens the shop or starts the level at the chosen entry when it is
				// unlocked.
				if (levelTable[currentLevel][0] == 0 && levelTable[currentLevel][1] == 1) {
					fillShopSlots();
					packedCounter(0, PHASE_SHOP, true);
					break;
				}
				if (levelTable[currentLevel][0] == 1 && levelTable[currentLevel][1] == 1) {
					startLevel();
				}
				break;
			// Keys -4 and -2 move to the next map entry and wrap from the last to entry 0.
			case -4:
			case -2:
				if (currentLevel + 1 < levelTable.length) {
					currentLevel++;
					break;
				}
				currentLevel = 0;
				break;
			// Keys -3 and -1 move to the previous map entry and wrap from entry 0 to the last.
			case -3:
			case -1:
				if (currentLevel > 0) {
					currentLevel--;
					break;
				}
				currentLevel = (byte) (levelTable.length - 1);
				break;
			default:
				break;
			}
			dirtyFlags |= 2;
			break;
		default:
			break;
		}
		// counters[0] counts handled keys and serves as the animation frame for sprites and the
		// map markers.
		counters[0]++;
		if (dirtyFlags != 0) {
			// Bit 2 rebuilds the y-sorted draw list from the hero and all placed creatures.
			if ((dirtyFlags & 2) != 0) {
				creatures.removeAllElements();
				addCreature(hero);
				for (int i = 0; i < placedCreatures.size(); i++) {
					addCreature((Actor) placedCreatures.elementAt(i));
				}
			}
			canvas.repaintNow();
		}
		return false;
	}

	/**
	 * Limits x to x2..y: clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0; when x2 exceeds y
	 * the result is y.
	 */
	protected int clamp(int x, int x2, int y) {
		if (x < x2)
			x = x2;
		if (x > y)
			x = y;
		return x;
	}

}
