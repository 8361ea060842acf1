/*
 * Loads a packed data file of offset tables, global strings, tile and sprite layouts and level
 * data, and runs every screen of the program except the play field, which it hands to ForestGame.
 * The constructor reads the global tables, loads the first splash sprite set and starts a thread
 * in run(), which plays a tone, counts down the splash, loads the interface sprites, builds
 * ForestGame and then loops over the menu and game states. Blocking helpers such as showOptions,
 * runDialog, runOverlay and wipe run on that thread and set shared fields (state, cursor, tick,
 * menuOptions, textLines, choices, flags, progress, pendingTransition) that paint() reads on each
 * repaintNow(). Key events only record keyCode, keyRepeat and keyPending, which the loops read
 * back through pollKey(). Images are shared by use counts in imageUsage, which loaders raise and
 * lower through refreshImages.
 */
package Forest;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas: reads the packed resource file, shows the splash screen and
 * the menus, runs dialogs and hands the game screen to ForestGame.
 */
public class ForestCanvas extends FullCanvas implements Runnable {
    /**
     * Values of state for the splash, loading, text and help screens; state also takes menuMode
     * (100) and gameMode (101), and paint() matches the text screen by its literal 2.
     */
    static final byte SCREEN_INTRO = 0;
    static final byte SCREEN_LOAD = 1;
    static final byte SCREEN_MENU = 2;
    static final byte SCREEN_HELP = 3;

    /**
     * Image id i is loaded by name from entry i of this list in refreshImages, so the 20 names
     * line up with the slots of images; an id at or past 20 has no name here.
     */
    private String[] resourceNames = new String[]{
        "/objs.png", "/st.png", "/mt.png", "/daoju.png", "/ren.png",
        "/map1.png", "/work.png", "/map3.png", "/mm.png", "/map2.png",
        "/num.png", "/ball.png", "/co.png", "/zhujiao.png", "/name.png",
        "/objsfv.png", "/objsfh.png", "/renfh.png", "/daojufh.png",
        "/renfv.png"
    };
    /**
     * Every loader reopens this one file and skips from its start by an offset taken from
     * tableOffsets, so all stored offsets count from the beginning of the file.
     */
    private String resourcePath = "/res.png";

    /**
     * Indexed by image id; a slot is null until refreshImages loads it and is set back to null
     * once its use count drops to zero or below.
     */
    protected Image[] images;
    private boolean showProgress = true;
    /**
     * Per-image use counts held as bytes; refreshImages raises or lowers them and frees or loads
     * images from them, with no clamping.
     */
    private byte[] imageUsage;
    /**
     * One offset list per table: in the loaders below, table 1 holds string tables, 2 raw byte
     * blocks, 3 embedded images, 4 sprite sets and 5 levels.
     */
    private int[][] tableOffsets;
    /**
     * Two ints per tile: the first packs the atlas image id in bits 24-31, source x plus 2048 in
     * bits 12-23 and source y plus 2048 in bits 0-11; the second packs orientation in bits 24-31,
     * width in bits 12-23 and height in bits 0-11.
     */
    private int[] tiles;
    /**
     * Part lists used when a frame value has its top bit set; each part packs a tile index in bits
     * 20-30, a dx plus 512 in bits 10-19 and a dy plus 512 in bits 0-9.
     */
    protected int[][] subSprites;
    /**
     * Read in the constructor for each level: an int id into levelIds and a list of int arrays per
     * level.
     */
    protected int[][][] levelCells;
    protected int[] levelIds;
    /**
     * Global strings; the code here uses entry 0 for main menu lines, 1 for the in-game menu, 2
     * for the text screen, 3 for help (set to null once wrapped), 4 for status and message lines
     * and 5 for dialog button labels.
     */
    protected String[] strings;
    protected int[] palette;

    static final byte ACTION_NONE = 0;
    static final byte ACTION_LEFT = 1;
    static final byte ACTION_RIGHT = 2;
    static final byte ACTION_UP = 3;
    static final byte ACTION_DOWN = 4;
    static final byte ACTION_FIRE = 5;
    static final byte ACTION_OK = 6;
    static final byte ACTION_BACK = 7;
    /**
     * -8 is handled together with -7 as the cancel or back key in showOptions, runDialog and
     * runOverlay.
     */
    static final int KEY_SOFT_LEFT = -8;
    static final int KEY_NONE = 0;

    /**
     * Defaults only; the constructor replaces both with the real canvas size before anything is
     * drawn.
     */
    static short screenWidth = 128;
    static short screenHeight = 128;

    private Thread thread;
    /**
     * keyCode is the key currently held, keyRepeat the auto-repeat countdown (-1 means the first
     * press is not yet delivered) and keyPending becomes nonzero on release so that the next poll
     * clears all three.
     */
    private int keyCode = 0;
    private int keyRepeat = 0;
    private int keyPending = 0;
    /**
     * Counts the splash down from 9 during boot, then serves as a frame counter for animation and
     * blinking.
     */
    private int tick = 9;
    /**
     * Shared by several modes: the highlighted item in showOptions, and the first visible line in
     * runDialog, runOverlay and the text screens; pageCount is the number of positions the cursor
     * can take while scrolling.
     */
    private int cursor;
    private int pageCount;
    /**
     * Position of the option list; a negative value makes drawOptionList centre it on that axis.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Loading percentage from 10 to 100 while refreshImages loads images, and -1 once it has
     * finished; paint() shows the bar only while it is above 0.
     */
    private byte progress;
    private byte menuRows;

    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row height used for every list and dialog: the font height plus two pixels of spacing.
     */
    protected byte lineHeight = (byte)(font.getHeight() + 2);
    private byte state;

    /**
     * Sprite sets built by loadSprites: element 0 is a short[] of image ids and element 1 an int[]
     * frame list; splashData holds the splash, spriteData the interface pieces.
     */
    protected Vector splashData = new Vector();
    protected Vector spriteData = new Vector();
    protected Vector textData = new Vector();
    private ForestGame game;
    private String[] helpText;
    private boolean quitting = false;
    private boolean paused = false;
    /**
     * These lie above every SCREEN_ value, so the test state >= SCREEN_LOAD in refreshImages also
     * holds in menu and game modes and only the intro hides the progress bar.
     */
    private final byte menuMode = 100;
    private final byte gameMode = 101;
    /**
     * False makes showOptions ignore the cancel keys and makes drawGame omit the right soft-key
     * icon.
     */
    private boolean hasRightButton = true;
    /**
     * Non-null only while showOptions runs; drawGame draws the option list whenever it is set.
     */
    private String[] menuOptions = null;
    /**
     * Non-null only while runDialog runs; paint() draws the dialog box whenever it is set.
     */
    private String[] textLines = null;
    private String[] choices = null;
    /**
     * Dialog box geometry: a fixed width, a height clamped to the screen, and a top edge that
     * runDialog slides up.
     */
    private short viewWidth;
    private short viewHeight;
    private short viewY;
    /**
     * Button flags of the open dialog; the low three bits (mask 7) are the OK, BACK and CLOSE
     * buttons and decide whether a button row is reserved.
     */
    private byte flags;
    private byte selected;
    private int[] dialogIcon = null;
    static final byte FLAG_OK = 1;
    static final byte FLAG_BACK = 2;
    static final byte FLAG_CLOSE = 4;
    static final byte FLAG_REDRAW = 8;
    /**
     * -1 means no wipe is drawn; 0 to 3 picks the wipe direction, and transitionStep is the stripe
     * thickness in pixels.
     */
    private byte pendingTransition = -1;
    private byte transitionStep;

    /**
     * Reads the header tables in file order: table offsets, a skipped string, global strings,
     * palette, tiles, sub-sprites, then levels; each read depends on the previous one ending at
     * the right byte.
     */
    public ForestCanvas() {
        try {
            // The static sizes are updated from the real canvas before any layout is computed.
            ForestCanvas.screenWidth = (short)this.getWidth();
            ForestCanvas.screenHeight = (short)this.getHeight();
            InputStream resourceStream = this.getClass().getResourceAsStream(this.resourcePath);
            DataInputStream stream = new DataInputStream(resourceStream);
            // Only the top byte of the first int gives the number of tables; its lower three bytes
            // are discarded.
            this.tableOffsets = new int[stream.readInt() >> 24][];
            for (int i = 0; i < this.tableOffsets.length; ++i) {
                // Each table is a short count followed by that many int offsets, read by readArray
                // with count 0.
                this.tableOffsets[i] = (int[]) this.readArray(stream, 0, 1);
            }
            // The image slots match table 3's entries, so the number of images equals the number
            // of image offsets.
            this.images = new Image[this.tableOffsets[3].length];
            this.imageUsage = new byte[this.images.length];
            for (int i = 0; i < this.imageUsage.length; ++i) {
                this.imageUsage[i] = 0;
            }
            // A UTF string sits here in the file and is read only to move past it.
            stream.readUTF();
            this.strings = (String[]) this.readArray(stream, 0, 0);
            this.palette = (int[]) this.readArray(stream, 0, 1);
            // The tile count is stored as a short and doubled because each tile takes two ints;
            // the exact count is then passed so readArray reads no length prefix.
            this.tiles = new int[stream.readShort() << 1];
            this.tiles = (int[]) this.readArray(stream, this.tiles.length, 1);
            short subSpriteCount = stream.readShort();
            this.subSprites = new int[subSpriteCount][];
            for (int i = 0; i < subSpriteCount; ++i) {
                this.subSprites[i] = (int[]) this.readArray(stream, 0, 1);
            }
            byte levelCount = stream.readByte();
            this.levelIds = new int[levelCount];
            this.levelCells = new int[levelCount][][];
            for (int i = 0; i < levelCount; ++i) {
                this.levelIds[i] = stream.readInt();
                // The cell count of a level is stored as a single byte.
                short cellCount = stream.readByte();
                this.levelCells[i] = new int[cellCount][];
                for (int j = 0; j < cellCount; ++j) {
                    this.levelCells[i][j] = (int[]) this.readArray(stream, 0, 1);
                }
            }
            stream.close();
            // Splash set 0 is loaded with loadNow so its images exist before the first paint;
            // state is still SCREEN_INTRO, so no progress bar shows.
            this.loadSprites(0, this.splashData, true);
            // The thread is started only if every read above succeeded; any exception skips
            // straight to the empty catch.
            this.thread = new Thread(this);
            this.thread.start();
        } catch (Exception e) {
        }
    }

    /** Release the current level's images and data; placed creatures are kept only when their state[18] is 1 */
    void unloadLevel(ForestGame game) {
        // Mode 0 only lowers the use counts of the level's images, so they stay in memory until a
        // later refreshImages call with bit 2 drops them, and images the next level shares are not
        // reloaded.
        this.refreshImages(game.levelImageIds, 0);
        game.creatures.removeAllElements();
        // Iterating from the end keeps removeElementAt from shifting elements that have not been
        // checked yet.
        for (int i = game.placedCreatures.size() - 1; i >= 0; --i) {
            if (((Actor)game.placedCreatures.elementAt(i)).state[18] != 1) {
                game.placedCreatures.removeElementAt(i);
            }
        }
        game.levelImageIds = null;
        game.label = null;
        game.layout = null;
        game.fieldMasks = null;
        game.tileSprites = null;
        game.texts = null;
        game.mapData = null;
        game.grid = null;
    }

    /** Load level N; returns false if out of range */
    boolean loadLevel(int levelId, ForestGame game, boolean keepSaved) {
        // The current level is unloaded first, so even an out-of-range id leaves the game with no
        // level data.
        this.unloadLevel(game);
        if (this.tableOffsets[5] != null && levelId >= 0 && levelId < this.tableOffsets[5].length) {
            InputStream resourceStream = this.getClass().getResourceAsStream(this.resourcePath);
            DataInputStream stream = new DataInputStream(resourceStream);
            try {
                try {
                    // Offsets in table 5 are absolute, so a freshly opened stream is skipped
                    // straight to the level record.
                    stream.skip(this.tableOffsets[5][levelId]);
                    game.label = stream.readUTF();
                    game.levelImageIds = (short[]) this.readArray(stream, 0, 2);
                    // These first text and data arrays come before the layout in the file and are
                    // stored as slot 0 of texts and mapData further down.
                    String[] firstTexts = (String[]) this.readArray(stream, 0, 0);
                    int[] firstData = (int[]) this.readArray(stream, 0, 1);
                    // Twelve raw layout bytes; entries 6 and 8 scale the column and row counts
                    // below.
                    game.layout = new byte[12];
                    stream.readFully(game.layout);
                    // Exactly five ints with no length prefix.
                    game.fieldMasks = (int[]) this.readArray(stream, 5, 1);
                    short spriteCount;
                    spriteCount = stream.readShort();
                    // Two shorts per tile sprite; a count of zero or less leaves tileSprites null.
                    if (spriteCount > 0) {
                        game.tileSprites = (short[]) this.readArray(stream, spriteCount * 2, 2);
                    }
                    // Two byte arrays, each with a short length prefix, fill the two slots of
                    // game.tileIndices.
                    for (int i = 0; i < 2; ++i) {
                        short length = stream.readShort();
                        game.tileIndices[i] = new byte[length];
                        stream.readFully(game.tileIndices[i]);
                    }
                    short extraCount = stream.readShort();
                    // One slot more than the stored count, because slot 0 takes the arrays read
                    // before the layout.
                    game.texts = new String[extraCount + 1][];
                    game.mapData = new int[extraCount + 1][];
                    game.texts[0] = firstTexts;
                    game.mapData[0] = firstData;
                    for (int i = 0; i < extraCount; ++i) {
                        game.texts[i + 1] = (String[]) this.readArray(stream, 0, 0);
                        game.mapData[i + 1] = (int[]) this.readArray(stream, 0, 1);
                    }
                    byte columns = stream.readByte();
                    byte rows = stream.readByte();
                    // The grid is stored row by row, each row exactly columns ints with no prefix.
                    game.grid = new int[rows][];
                    for (int i = 0; i < rows; ++i) {
                        game.grid[i] = (int[]) this.readArray(stream, columns, 1);
                    }
                    // Scratch entries 8 to 11 get the map size: columns times layout[6], rows
                    // times layout[8], then the raw column and row counts; for example 20 columns
                    // with layout[6] of 16 gives 320.
                    game.scratch[8] = (short)(columns * game.layout[6]);
                    game.scratch[9] = (short)(rows * game.layout[8]);
                    game.scratch[10] = (short) columns;
                    game.scratch[11] = (short) rows;
                } catch (Exception e) {
                }
                // Even after a read failure the stream is closed and whatever image ids were read
                // are counted, and the method still returns true.
                stream.close();
                // Mode 3 raises the counts and loads missing images at once with the progress bar;
                // mode 1 only raises the counts and leaves loading to a later call.
                this.refreshImages(game.levelImageIds, keepSaved ? 3 : 1);
                return true;
            } catch (Exception e) {
                return true;
            }
        } else {
            return false;
        }
    }

    /** Decode array of N elements of given type (0=str, 1=int, 2=short) */
    protected Object readArray(DataInputStream stream, int count, int type) throws Exception {
        // A count of zero or less means the count is read from the stream as a short prefix, the
        // format writeArray produces.
        if (count <= 0) {
            count = stream.readShort();
        }
        // A stored length of zero gives null, so writeArray of null or of an empty array both read
        // back as null.
        if (count <= 0) {
            return null;
        }
        switch (type) {
            case 0: {
                String[] str = new String[count];
                for (int i = 0; i < count; ++i) {
                    str[i] = stream.readUTF();
                }
                return str;
            }
            case 1: {
                int[] arr = new int[count];
                for (int i = 0; i < count; ++i) {
                    arr[i] = stream.readInt();
                }
                return arr;
            }
            case 2: {
                short[] arr = new short[count];
                for (int i = 0; i < count; ++i) {
                    arr[i] = stream.readShort();
                }
                return arr;
            }
            default:
                return null;
        }
    }

    /** Encode array of given type into stream */
    protected void writeArray(DataOutputStream stream, Object data, int type) throws Exception {
        // Null is written as a zero length, which readArray turns back into null.
        if (data == null) {
            stream.writeShort(0);
            return;
        }
        // A type other than 0, 1 or 2 writes nothing at all, not even the length.
        switch (type) {
            case 0: {
                String[] str = (String[]) data;
                stream.writeShort(str.length);
                for (int i = 0; i < str.length; ++i) {
                    stream.writeUTF(str[i]);
                }
                break;
            }
            case 1: {
                int[] arr = (int[]) data;
                stream.writeShort(arr.length);
                for (int i = 0; i < arr.length; ++i) {
                    stream.writeInt(arr[i]);
                }
                break;
            }
            case 2: {
                short[] arr = (short[]) data;
                stream.writeShort(arr.length);
                for (int i = 0; i < arr.length; ++i) {
                    stream.writeShort(arr[i]);
                }
                break;
            }
        }
    }

    /** Read or write a packed field of a table entry. Descriptor bits 0-7: 0 for a string field,
     *  bits 8-15: int row, bits 16-23: bit position (or string index), bits 24-31: bit width */
    int accessField(Vector group, int entry, int recIndex, int value, String[] text, boolean write) {
        // The group has the layout loadStringTable builds: element 0 the field names, element 1
        // the descriptors, then for entry e a String[] at 2 + 2e and an int[] at 3 + 2e.
        int barIndex = entry * 2 + 2;
        // Both elements of the entry must exist; a missing entry reads as 0 and a write to it does
        // nothing.
        if (barIndex + 1 >= group.size()) {
            return 0;
        }
        int[] packed = (int[]) group.elementAt(1);
        if (recIndex >= packed.length) {
            return 0;
        }
        int packedValue = packed[recIndex];
        // For a string field bitPos is reused as the index into the entry's strings, and text[0]
        // carries the value in or out.
        int row = packedValue >> 8 & 255;
        int bitPos = packedValue >> 16 & 255;
        int bitWidth = packedValue >> 24 & 255;
        if ((packedValue & 255) == 0) {
            if (text != null) {
                if (write) {
                    ((String[])group.elementAt(barIndex))[bitPos] = text[0];
                } else {
                    text[0] = ((String[])group.elementAt(barIndex))[bitPos];
                }
            }
            return 0;
        } else {
            int[] bitFields = (int[])group.elementAt(barIndex + 1);
            if (!write) {
                // Example: row 2, position 4, width 3 and bitFields[2] = 176 (binary 1011 0000)
                // give 176 >> 4 = 11 and 11 & 7 = 3.
                int result = bitFields[row];
                result >>= bitPos;
                // Width 32 skips the mask because Java masks shift counts to five bits, so 1 << 32
                // is 1 and the mask would be 0.
                if (bitWidth < 32) {
                    result &= (1 << bitWidth) - 1;
                }
                return result;
            } else {
                if (bitWidth >= 32) {
                    bitFields[row] = value;
                } else {
                    // Example: writing 5 at position 4 with width 3 gives mask 7; bits 4 to 6 are
                    // cleared and 5 << 4 = 80 is ORed in, leaving other bits as they were.
                    int mask = (1 << bitWidth) - 1;
                    int newBits = value & mask;
                    bitFields[row] &= ~(mask << bitPos);
                    bitFields[row] |= newBits << bitPos;
                }
                return 0;
            }
        }
    }

    /** Adjust use counts of images (mode bit 1 set: increment, else decrement); mode bit 2 drops unused and loads missing images */
    void refreshImages(short[] ids, int mode) {
        // Null ids are allowed and skip the counting, so a call with null and mode 2 only frees
        // and loads.
        if (ids != null) {
            for (int i = 0; i < ids.length; ++i) {
                short id = ids[i];
                if (id >= 0 && id < this.images.length) {
                    if ((mode & 1) != 0) {
                        ++this.imageUsage[id];
                    } else {
                        --this.imageUsage[id];
                    }
                }
            }
        }
        // First pass: images with a count of zero or less are released, and loaded-but-missing
        // images are counted so the progress can be scaled.
        if ((mode & 2) != 0) {
            int missing = 0;
            for (int i = 0; i < this.imageUsage.length; ++i) {
                if (this.imageUsage[i] <= 0) {
                    this.images[i] = null;
                } else if (this.images[i] == null) {
                    ++missing;
                }
            }
            if (missing > 0) {
                // The bar is shown in every state except SCREEN_INTRO.
                if (this.state >= SCREEN_LOAD) {
                    this.progress = 10;
                    this.repaintNow();
                }
                int loaded = 0;
                try {
                    for (int i = 0; i < this.imageUsage.length; ++i) {
                        if (this.imageUsage[i] > 0 && this.images[i] == null) {
                            this.images[i] = Image.createImage(this.resourceNames[i]);
                            ++loaded;
                            if (this.state >= SCREEN_LOAD) {
                                // Progress goes from 10 to 100 in proportion to images loaded;
                                // with 4 missing images the first one gives 10 + 90 * 1 / 4 = 32.
                                this.progress = (byte)(10 + 90 * loaded / missing);
                                this.repaintNow();
                            }
                        }
                    }
                    // Setting progress to -1 and repainting removes the bar once loading ends.
                    if (this.progress >= 0) {
                        this.progress = -1;
                        this.repaintNow();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Lowers the use counts of the set's image ids without freeing anything, then empties the
     * vector so loadSprites can refill it.
     */
    void releaseSprites(Vector sprite) {
        if (sprite.size() > 0) {
            this.refreshImages((short[])sprite.elementAt(0), 0);
        }
        sprite.removeAllElements();
    }

    /** Load sprite by index into reusable vector */
    boolean loadSprites(int index, Vector sprite, boolean loadNow) {
        // Releasing first lowers the old set's counts; because the new set is counted and then
        // loaded in one later call, images shared by both sets are not dropped and reloaded.
        this.releaseSprites(sprite);
        InputStream resourceStream = this.getClass().getResourceAsStream(this.resourcePath);
        DataInputStream stream = new DataInputStream(resourceStream);
        short[] imageIds = null;
        try {
            try {
                // Table 4 entries hold a short-prefixed list of image ids followed by a
                // short-prefixed int frame list.
                stream.skip(this.tableOffsets[4][index]);
                imageIds = (short[]) this.readArray(stream, 0, 2);
                int[] frames = (int[]) this.readArray(stream, 0, 1);
                sprite.addElement(imageIds);
                sprite.addElement(frames);
            } catch (Exception e) {
            }
            stream.close();
            // Mode 3 loads at once, mode 1 only counts; a read failure can leave the vector with
            // fewer than two elements, which drawSprite checks before drawing.
            this.refreshImages(imageIds, loadNow ? 3 : 1);
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Builds an image from a table 3 record, a short byte length followed by the encoded image
     * bytes; returns null if anything fails.
     */
    Image loadImage(int index) {
        InputStream resourceStream = this.getClass().getResourceAsStream(this.resourcePath);
        DataInputStream stream = new DataInputStream(resourceStream);
        Image image = null;
        try {
            try {
                stream.skip(this.tableOffsets[3][index]);
                short length = stream.readShort();
                byte[] buf = new byte[length];
                stream.readFully(buf);
                image = Image.createImage(buf, 0, length);
            } catch (Exception e) {
            }
            stream.close();
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Returns the bytes of a table 2 record, stored as a short length and the raw bytes, or null
     * on failure; run() plays entry 0 as tone data.
     */
    byte[] loadBytes(int index) {
        InputStream resourceStream = this.getClass().getResourceAsStream(this.resourcePath);
        DataInputStream stream = new DataInputStream(resourceStream);
        byte[] buf = null;
        try {
            try {
                stream.skip(this.tableOffsets[2][index]);
                buf = new byte[stream.readShort()];
                stream.readFully(buf);
            } catch (Exception e) {
            }
            stream.close();
        } catch (Exception e) {
        }
        return buf;
    }

    /**
     * Fills table with the field names, the field descriptors and then a string array and an int
     * array per entry, the layout accessField reads; on a read failure it keeps what was read so
     * far.
     */
    boolean loadStringTable(int index, Vector table) {
        table.removeAllElements();
        InputStream resourceStream = this.getClass().getResourceAsStream(this.resourcePath);
        DataInputStream stream = new DataInputStream(resourceStream);
        try {
            try {
                stream.skip(this.tableOffsets[1][index]);
                short fieldCount = stream.readShort();
                short entryCount = stream.readShort();
                // Names and descriptors are read with the explicit field count, so they carry no
                // prefix of their own.
                String[] names = (String[]) this.readArray(stream, fieldCount, 0);
                int[] descriptors = (int[]) this.readArray(stream, fieldCount, 1);
                table.addElement(names);
                table.addElement(descriptors);
                // Every entry has the same number of strings and ints, read once here for all
                // entries.
                short stringCount = stream.readShort();
                short intCount = stream.readShort();
                for (int i = 0; i < entryCount; ++i) {
                    String[] entryStrings = new String[stringCount];
                    for (int j = 0; j < stringCount; ++j) {
                        entryStrings[j] = stream.readUTF();
                    }
                    table.addElement(entryStrings);
                    int[] entryInts = new int[intCount];
                    for (int j = 0; j < intCount; ++j) {
                        entryInts[j] = stream.readInt();
                    }
                    table.addElement(entryInts);
                }
            } catch (Exception e) {
            }
            stream.close();
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /** Draw a frame of the sequence at (x, y); part selects one piece of it, -1 draws all */
    void drawFrames(Graphics g, int[] frame, int x, int y, int step, int part, short[] bounds) {
        // The step is taken modulo the frame count, so a running tick loops the animation; a frame
        // with its top bit set stands for a sub-sprite part list, otherwise it is itself the only
        // part.
        int frameIndex = step % frame.length;
        int[] drawFrames = new int[]{frame[frameIndex]};
        if (drawFrames[0] >> 31 != 0) {
            drawFrames = (int[]) this.subSprites[drawFrames[0] & Integer.MAX_VALUE];
        }
        for (int i = 0; i < drawFrames.length; ++i) {
            if (part < 0 || i == part) {
                // Part decoding example: 0x00A811FD gives tile 10, dx 516 - 512 = 4 and dy 509 -
                // 512 = -3.
                this.drawTile(g, drawFrames[i] >> 20 & 2047, x + ((drawFrames[i] >> 10 & 1023) - 512), y + ((drawFrames[i] & 1023) - 512), bounds, 0);
            }
        }
    }

    /**
     * Draws frame step of the set's frame list (element 1) unclipped; a set with fewer than two
     * elements is skipped.
     */
    void drawSprite(Graphics g, Vector sprite, int x, int y, int step, int part) {
        if (sprite.size() < 2) {
            return;
        } else {
            int[] frame = (int[]) sprite.elementAt(1);
            this.drawFrames(g, frame, x, y, step, part, null);
        }
    }

    /** Draw tile centred at (x, y), clipped to bounds if given; colOffset shifts the source region horizontally */
    void drawTile(Graphics g, int index, int x, int y, short[] bounds, int colOffset) {
        // Offsets are biased by 2048 so they fit as unsigned 12-bit fields; colOffset moves the
        // source rectangle, which drawNumber uses to pick a glyph from a strip.
        int idx = index << 1;
        Image atlas = this.images[this.tiles[idx] >> 24 & 255];
        int imgX = (this.tiles[idx] >> 12 & 4095) - 2048 + colOffset;
        int imgY = (this.tiles[idx] & 4095) - 2048;
        int orient = this.tiles[idx + 1] >> 24 & 255;
        int w = this.tiles[idx + 1] >> 12 & 4095;
        int h = this.tiles[idx + 1] & 4095;
        if (atlas == null) {
            return;
        } else {
            // The tile is centred on (x, y); the clip is the tile rectangle, cut down to bounds
            // (left, top, right, bottom) when given.
            int destX = x - (w >> 1);
            int destY = y - (h >> 1);
            int clipX = destX;
            int clipY = destY;
            int clipW = destX + w;
            int clipH = destY + h;
            if (bounds != null) {
                if (clipX < bounds[0]) {
                    clipX = bounds[0];
                }
                if (clipY < bounds[1]) {
                    clipY = bounds[1];
                }
                if (clipW > bounds[2]) {
                    clipW = bounds[2];
                }
                if (clipH > bounds[3]) {
                    clipH = bounds[3];
                }
            }
            g.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
            // The whole atlas is drawn offset so that only the tile shows through the clip;
            // DirectGraphics is fetched only for the rotated and mirrored cases.
            DirectGraphics dg = orient == 0 ? null : DirectUtils.getDirectGraphics(g);
            switch (orient) {
                case 0: {
                    g.drawImage(atlas, destX - imgX, destY - imgY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 1: {
                    // After rotating the whole atlas the tile moves within it; for 180 degrees it
                    // starts at atlas width - imgX - w, so a 20-wide tile at x 10 in a 100-wide
                    // atlas starts at 70.
                    dg.drawImage(atlas, destX - imgY, destY - (atlas.getWidth() - imgX - w), Graphics.TOP | Graphics.LEFT, 90);
                    break;
                }
                case 2: {
                    dg.drawImage(atlas, destX - (atlas.getWidth() - imgX - w), destY - (atlas.getHeight() - imgY - h), Graphics.TOP | Graphics.LEFT, 180);
                    break;
                }
                case 3: {
                    dg.drawImage(atlas, destX - (atlas.getHeight() - imgY - h), destY - imgX, Graphics.TOP | Graphics.LEFT, 270);
                    break;
                }
                case 4: {
                    // 8192 and 16384 are the Nokia DirectGraphics FLIP_HORIZONTAL and
                    // FLIP_VERTICAL values, so the mirrored axis uses the mirrored offset.
                    dg.drawImage(atlas, destX - (atlas.getWidth() - imgX - w), destY - imgY, Graphics.TOP | Graphics.LEFT, 8192);
                    break;
                }
                case 5: {
                    dg.drawImage(atlas, destX - imgX, destY - (atlas.getHeight() - imgY - h), Graphics.TOP | Graphics.LEFT, 16384);
                    break;
                }
            }
            // The clip is reset to the whole screen, replacing any clip the caller had set; a null
            // atlas returns earlier and leaves the clip alone.
            g.setClip(0, 0, ForestCanvas.screenWidth, ForestCanvas.screenHeight);
        }
    }

    /** Compute the bounds of the sprite's current frame at (x, y) */
    void drawFromVector(int x, int y, Vector sprite, int step, short[] bounds) {
        if (sprite.size() < 2) {
            return;
        } else {
            int[] frames = (int[]) sprite.elementAt(1);
            // Uses the same step-modulo frame choice as drawFrames, with part -1 so every part is
            // included.
            this.unionBounds(x, y, frames[step % frames.length], bounds, -1);
        }
    }

    /**
     * Writes the left, top, right and bottom edges of a tile centred at (x, y); a 16 by 10 tile at
     * (50, 40) gives 42, 35, 58, 45.
     */
    void computeBounds(int x, int y, int index, short[] bounds) {
        int idx = index << 1;
        int w = this.tiles[idx + 1] >> 12 & 4095;
        int h = this.tiles[idx + 1] & 4095;
        bounds[0] = (short)(x - (w >> 1));
        bounds[1] = (short)(y - (h >> 1));
        bounds[2] = (short)(bounds[0] + w);
        bounds[3] = (short)(bounds[1] + h);
    }

    /**
     * The first selected part sets bounds and every later one only widens it; if part matches no
     * index, bounds keeps its previous contents.
     */
    void unionBounds(int x, int y, int frame, short[] bounds, int part) {
        short[] partBounds = new short[]{0, 0, 0, 0};
        int[] parts = new int[]{frame};
        int started = 0;
        if (frame >> 31 != 0) {
            parts = (int[]) this.subSprites[frame & Integer.MAX_VALUE];
        }
        if (parts.length <= 0) {
            return;
        } else {
            for (int i = 0; i < parts.length; ++i) {
                if (part < 0 || part == i) {
                    int index = parts[i] >> 20 & 2047;
                    int dx = (parts[i] >> 10 & 1023) - 512;
                    int dy = (parts[i] & 1023) - 512;
                    if (started == 0) {
                        this.computeBounds(x + dx, y + dy, index, bounds);
                        started = 1;
                    } else {
                        this.computeBounds(x + dx, y + dy, index, partBounds);
                        if (bounds[0] > partBounds[0]) {
                            bounds[0] = partBounds[0];
                        }
                        if (bounds[1] > partBounds[1]) {
                            bounds[1] = partBounds[1];
                        }
                        if (bounds[2] < partBounds[2]) {
                            bounds[2] = partBounds[2];
                        }
                        if (bounds[3] < partBounds[3]) {
                            bounds[3] = partBounds[3];
                        }
                    }
                }
            }
        }
    }

    /**
     * Clips rect to clip in place, both as left, top, right, bottom, and returns false as soon as
     * one axis is empty; when x fails, the y edges are left unclipped.
     */
    static boolean intersect(short[] clip, short[] rect) {
        rect[0] = (short) Math.max(clip[0], rect[0]);
        rect[2] = (short) Math.min(clip[2], rect[2]);
        if (rect[2] <= rect[0]) {
            return false;
        } else {
            rect[1] = (short) Math.max(clip[1], rect[1]);
            rect[3] = (short) Math.min(clip[3], rect[3]);
            if (rect[3] <= rect[1]) {
                return false;
            } else {
                return true;
            }
        }
    }

    String format(String text, String[] args) {
        String result = "";
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch != '%') {
                result = result + ch;
            } else {
                ++i;
                char next = text.charAt(i);
                if (next >= '0' && next <= '9') {
                    int argIndex = next - '0';
                    if (argIndex < args.length && args[argIndex] != null) {
                        result = result + args[argIndex];
                    }
                } else {
                    text = text + next;
                }
            }
        }
        return result;
    }

    /**
     * serviceRepaints blocks until paint() has run, so each step of a blocking loop is on screen
     * before the thread sleeps.
     */
    void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for an index out of range, the whole string for a negative line and otherwise
     * that line of it.
     */
    String getText(int index, int line) {
        return index >= 0 && index < this.strings.length ? (line < 0 ? this.strings[index] : this.getLine(this.strings[index], line)) : null;
    }

    /** Return line N of text; \n is separator */
    String getLine(String text, int line) {
        while (text.length() > 0) {
            int newline = text.indexOf('\n');
            String current;
            if (newline < 0) {
                current = text;
                text = "";
            } else {
                current = text.substring(0, newline);
                text = text.substring(newline + 1);
            }
            if (line <= 0) {
                return current;
            }
            --line;
        }
        return "";
    }

    /**
     * Returns the widest line in font pixels and fills widths per line when given; lines must hold
     * at least one entry because lines[0] is measured first.
     */
    int measureLines(String[] lines, int[] widths) {
        if (lines == null) {
            return 0;
        } else {
            int maxWidth = this.font.stringWidth(lines[0]);
            if (widths != null) {
                widths[0] = maxWidth;
            }
            for (int i = 1; i < lines.length; ++i) {
                int width = this.font.stringWidth(lines[i]);
                if (widths != null) {
                    widths[i] = width;
                }
                if (maxWidth < width) {
                    maxWidth = width;
                }
            }
            return maxWidth;
        }
    }

    /**
     * Splits on newlines; only a newline after index 0 continues the loop, so once the remaining
     * text starts with a newline the rest is kept as one last line.
     */
    String[] splitLines(String text) {
        Vector lines = new Vector();
        int index;
        while ((index = text.indexOf('\n')) > 0) {
            lines.addElement(text.substring(0, index));
            text = text.substring(index + 1);
        }
        lines.addElement(text);
        String[] result = new String[lines.size()];
        for (index = 0; index < lines.size(); ++index) {
            result[index] = (String) lines.elementAt(index);
        }
        lines.removeAllElements();
        return result;
    }

    /**
     * A newline closes the current line; otherwise a line is closed once its width already exceeds
     * maxWidth, and the character then read starts the next line.
     */
    String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        int length = text.length();
        String line = "";
        for (int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                lines.addElement(line);
                line = "";
            } else {
                String extended = line + ch;
                if (this.font.stringWidth(line) > maxWidth) {
                    lines.addElement(line);
                    line = String.valueOf(ch);
                } else {
                    line = extended;
                }
            }
        }
        // A trailing empty line is dropped, so an empty text gives an empty array.
        if (line.length() > 0) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i) {
            result[i] = (String) lines.elementAt(i);
        }
        lines.removeAllElements();
        return result;
    }

    /**
     * The shadow is drawn first one pixel down and right, so the main colour lands on top.
     */
    static void drawShadowText(String text, int x, int y, Graphics g, int color, int shadowColor) {
        g.setColor(shadowColor);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draw a panel with text lines starting at line first, with an optional icon on the left */
    void drawTextBox(Graphics g, int x, int y, int width, int height, String[] lines, int first, int[] icon) {
        // The icon is measured at the origin and drawn so its bounds' top-left lands at (x, y),
        // and its width becomes the text indent.
        this.drawPanel(g, x, y, width, height, 15466420);
        int indent = 0;
        if (icon != null) {
            short[] iconBounds = new short[]{0, 0, 0, 0};
            this.unionBounds(0, 0, icon[0], iconBounds, -1);
            this.drawFrames(g, icon, x - iconBounds[0], y - iconBounds[1], this.tick, -1, null);
            indent += iconBounds[2] - iconBounds[0];
        }
        g.setClip(x, y, width, height);
        int lineY = y + 1;
        int visibleLines = height / this.lineHeight;
        // While a dialog with buttons is open, one row is left free at the bottom for the button
        // labels.
        if (this.textLines != null && (this.flags & 7) != 0) {
            --visibleLines;
        }
        for (int i = 0; i < visibleLines; ++i) {
            int lineIndex;
            if ((lineIndex = i + first) >= lines.length) {
                break;
            }

            if (i > 0) {
                g.setColor(13755801);
                g.drawLine(x + indent, lineY - 1, x + width - 1, lineY - 1);
            }

            // lines starting with '#' are drawn as headings
            if (lines[lineIndex].length() > 0 && lines[lineIndex].charAt(0) == '#') {
                ++lineY;
                drawShadowText(lines[lineIndex].substring(1), x + indent + 1, lineY, g, 127, 13619151);
                ++lineY;
            } else {
                drawShadowText(lines[lineIndex], indent + x + 1, lineY, g, 24320, 13619151);
            }

            lineY += this.lineHeight;
        }
        g.setClip(0, 0, ForestCanvas.screenWidth, ForestCanvas.screenHeight);
        // Scroll arrows: part 0 shows when the view is scrolled down, part 3 while more lines lie
        // below.
        if (this.cursor > 0) {
            this.drawSprite(g, this.spriteData, ForestCanvas.screenWidth / 2 + 1, ForestCanvas.screenHeight - 1, 1, 0);
        }
        if (this.cursor + 1 < this.pageCount) {
            this.drawSprite(g, this.spriteData, ForestCanvas.screenWidth / 2 - 1, ForestCanvas.screenHeight - 1, 1, 3);
        }
    }

    /**
     * Draws a string of 6-pixel glyphs from one strip tile; with alignRight the text ends at x,
     * since x is first moved left by 6 per character.
     */
    protected void drawNumber(Graphics g, int x, int y, String text, boolean alignRight, short[] bounds) {
        if (alignRight) {
            x -= text.length() * 6;
        }
        int[] parts = (int[]) this.spriteData.elementAt(1);
        if (parts.length < 4) {
            return;
        } else {
            // Entry 3 of the interface frame list is decoded as a single part giving the strip's
            // tile index and its offset.
            int tileIndex = parts[3] >> 20 & 2047;
            int dx = (parts[3] >> 10 & 1023) - 512;
            int dy = (parts[3] & 1023) - 512;
            for (int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                int digit = ch - '0';
                // Digits map to glyphs 0 to 9, '-' to 10, '/' to 11 and '+' to 12; the glyph is
                // picked by shifting the source 6 pixels per glyph index through colOffset.
                switch (ch) {
                    case '+': {
                        digit = 12;
                        break;
                    }
                    case '-': {
                        digit = 10;
                        break;
                    }
                    case '/': {
                        digit = 11;
                    }
                }
                if (digit >= 0 && digit <= 12) {
                    int offset = digit * 6;
                    int slot = digit << 1;
                    int savedTile = this.tiles[slot];
                    this.drawTile(g, tileIndex, dx + x, dy + y, bounds, offset);
                    this.tiles[slot] = savedTile;
                    x += 6;
                } else {
                    // Any other character leaves a blank 6-pixel gap.
                    x += 6;
                }
            }
        }
    }

    /** Fill a rectangle with the given color and draw a sprite frame around it */
    protected void drawPanel(Graphics g, int x, int y, int width, int height, int color) {
        // Corners are parts 0 to 3 of frame 0; edges repeat part 4 every 10 pixels and part 5
        // every 8, so a width of 40 puts edge pieces at offsets 10 and 20.
        g.setColor(color);
        g.fillRect(x, y, width, height);
        this.drawSprite(g, this.spriteData, x, y, 0, 0);
        this.drawSprite(g, this.spriteData, x + width, y, 0, 1);
        this.drawSprite(g, this.spriteData, x + width, y + height, 0, 2);
        this.drawSprite(g, this.spriteData, x, y + height, 0, 3);
        for (int i = 10; i < width - 10; i += 10) {
            this.drawSprite(g, this.spriteData, i + x, y, 0, 4);
            this.drawSprite(g, this.spriteData, i + x, y + height + 4, 0, 4);
        }
        for (int i = 8; i < height - 8; i += 8) {
            this.drawSprite(g, this.spriteData, x, y + i, 0, 5);
            this.drawSprite(g, this.spriteData, width + x + 4, y + i, 0, 5);
        }
    }

    /** Move a cursor by key; mask bit 2 enables keys -1/-2, bit 1 keys -3/-4, bit 4 wraps around */
    static int moveCursor(int value, int count, int key, int mask) {
        // Example with count 3 and value 2: key -2 under mask 7 wraps to 0, while under mask 2 the
        // value stays at 2.
        if (key == -2 && (mask & 2) != 0 || key == -4 && (mask & 1) != 0) {
            if (value + 1 < count) {
                ++value;
            } else if ((mask & 4) != 0) {
                value = 0;
            }
        }
        if (key == -1 && (mask & 2) != 0 || key == -3 && (mask & 1) != 0) {
            if (value > 0) {
                --value;
            } else if ((mask & 4) != 0) {
                value = count - 1;
            }
        }
        return value;
    }

    /** Show menu of options with cursor; returns the chosen index or -1 when cancelled */
    int showOptions(String[] options, int rows, int x, int y, boolean allowCancel) {
        // Runs until a choice: the loop polls keys and repaints every 50 ms so drawGame can draw
        // the list with the moving cursor.
        this.hasRightButton = allowCancel;
        this.menuOptions = options;
        this.cursor = 0;
        this.tick = 0;
        // rows is kept in menuRows and used by drawOptionList as the number of visible rows.
        this.menuRows = (byte) rows;
        this.anchorX = x;
        this.anchorY = y;
        // 127 marks every part of the game screen dirty so the list area is redrawn over a fresh
        // frame.
        this.game.dirtyFlags = 127;
        this.clearKeys();
        boolean running = true;
        while (running) {
            ++this.tick;
            int key;
            if ((key = this.pollKey()) != 0) {
                // Mask 7 lets all four arrow keys move the cursor and wraps it at both ends.
                this.cursor = moveCursor(this.cursor, this.menuOptions.length, key, 7);
                switch (key) {
                    case -8:
                    case -7:
                        if (!this.hasRightButton) {
                            break;
                        }
                        running = false;
                        // Cancel returns -1, which handleMenuAction matches with no case.
                        this.cursor = -1;
                        break;
                    case -6:
                    case -5:
                        running = false;
                        break;
                    default:
                        break;
                }
            }

            if (running) {
                this.repaintNow();
                this.sleep(50);
            }
        }

        this.clearKeys();
        // Clearing menuOptions stops drawGame from drawing the list on the next paint.
        this.menuOptions = null;
        this.game.dirtyFlags = 127;
        if (this.state != menuMode) {
            this.repaintNow();
        }
        return this.cursor;
    }

    /**
     * Shows a message box that closes on any key and returns nothing.
     */
    void showMessage(String msg, int[] iconData) {
        // Only FLAG_REDRAW is set: there are no buttons, any key closes the box, and the game is
        // redrawn afterwards.
        this.runDialog(msg, FLAG_REDRAW, 0, null, iconData);
    }

    boolean confirm(String msg) {
        // Flags 11 are FLAG_OK, FLAG_BACK and FLAG_REDRAW. Only -5/-6 returns 1 and so true.
        return this.runDialog(msg, 11, 0, null, null) == 1;
    }

    /**
     * Example: a result of 0x201 means OK with choice 2 selected, so 2 is returned; any other
     * button gives -1.
     */
    int choose(String msg, String[] options) {
        int result;
        return ((result = this.runDialog(msg, 11, 0, options, null)) & 255) != 1 ? -1 : result >> 8;
    }

    /** Show scrollable dialog; returns button + selected choice index */
    int runDialog(String msg, int buttons, int timeout, String[] choices, int[] iconData) {
        // buttons is stored as the flags. The result is 1 for FLAG_OK, 2 for FLAG_BACK, 4 for
        // FLAG_CLOSE or for any key when no button flag is set, and 1 on timeout. The chosen index
        // is ORed in at bit 8.
        this.viewWidth = (short)(ForestCanvas.screenWidth - 8);
        // The text width leaves 8 pixels of padding and the icon's width; with an icon, its height
        // replaces the two-line minimum height.
        this.dialogIcon = iconData;
        int textWidth = this.viewWidth - 8;
        int minViewHeight = this.lineHeight * 2;
        if (this.dialogIcon != null) {
            short[] iconBounds = new short[]{0, 0, 0, 0};
            this.unionBounds(0, 0, this.dialogIcon[0], iconBounds, -1);
            textWidth -= iconBounds[2] - iconBounds[0];
            minViewHeight = iconBounds[3] - iconBounds[1];
        }
        this.flags = (byte)buttons;
        this.textLines = this.wrapText(msg, textWidth);
        int boxHeight = Math.max(this.textLines.length * this.lineHeight, minViewHeight);
        // A button row adds one line plus 8 pixels, and each choice adds a line.
        if ((this.flags & 7) != 0) {
            boxHeight += this.lineHeight + 8;
        }
        if (choices != null) {
            this.choices = choices;
            boxHeight += choices.length * this.lineHeight;
        }
        boolean scrollable;
        if (boxHeight > ForestCanvas.screenHeight - 24) {
            scrollable = true;
            // Example: screen 128, line height 14, 10 lines and no buttons give 140 > 104, so
            // pageCount is (140 - 104) / 14 = 2; with buttons the box is 162 and pageCount (162 -
            // 104) / 14 + 2 = 6.
            this.pageCount = (boxHeight - ForestCanvas.screenHeight + 24) / this.lineHeight;
            this.viewHeight = (short)(ForestCanvas.screenHeight - 24);
            if ((this.flags & 7) != 0) {
                this.pageCount += 2;
            }
        } else {
            scrollable = false;
            this.pageCount = 0;
            this.viewHeight = (short)boxHeight;
        }
        int result = 0;
        this.cursor = 0;
        this.selected = 0;
        int stepSize = 2;
        this.viewY = ForestCanvas.screenHeight;
        int targetY = ForestCanvas.screenHeight - this.viewHeight - 4;
        // slide the box up from the bottom edge
        while (this.viewY > targetY) {
            // The step grows by 3 each frame (2, 5, 8, ...), so the box speeds up as it slides and
            // stops exactly on targetY.
            this.viewY -= stepSize;
            if (this.viewY < targetY) {
                this.viewY = (short)targetY;
            }
            stepSize += 3;
            this.repaintNow();
            this.sleep(10);
        }
        int waitTicks = 0;
        this.clearKeys();
        while (result == 0) {
            int key;
            if ((key = this.pollKey()) != 0) {
                if ((this.flags & 7) == 0) {
                    result = 4;
                } else {
                    if (this.choices != null) {
                        // Mask 6 moves the choice with -1 and -2 only and wraps; the scroll line
                        // moves down while more choices remain below than scroll positions left.
                        this.selected = (byte)moveCursor(this.selected, this.choices.length, key, 6);
                        if (scrollable && this.choices.length - this.selected > this.pageCount - this.cursor) {
                            ++this.cursor;
                        }
                    } else if (scrollable) {
                        // Without choices, -1 and -2 scroll the text one line, without wrapping.
                        this.cursor = moveCursor(this.cursor, this.pageCount, key, 2);
                    }
                    switch (key) {
                        case -8:
                        case -7:
                            if ((this.flags & FLAG_BACK) == FLAG_BACK) {
                                result = 2;
                            } else if ((this.flags & FLAG_CLOSE) == FLAG_CLOSE) {
                                result = 4;
                            }
                            break;
                        case -6:
                        case -5:
                            if ((this.flags & FLAG_OK) == FLAG_OK) {
                                result = 1;
                            }
                            // CLOSE is checked after OK, so a dialog with both flags returns 4 on
                            // this key.
                            if ((this.flags & FLAG_CLOSE) == FLAG_CLOSE) {
                                result = 4;
                            }
                    }
                }
            }
            this.repaintNow();
            this.sleep(50);
            ++waitTicks;
            ++this.tick;
            // timeout counts loop passes of at least 50 ms each, and it only closes dialogs with
            // FLAG_CLOSE or with no flags.
            if (timeout > 0 && waitTicks > timeout && ((this.flags & FLAG_CLOSE) == FLAG_CLOSE || this.flags == 0)) {
                result = 1;
            }
        }
        this.clearKeys();
        this.dialogIcon = null;
        if (this.choices != null) {
            // The chosen index is kept through the cleanup below because it is added before
            // choices is cleared.
            result |= this.selected << 8;
        }
        // Clearing textLines removes the box from paint() and choices ends the choice drawing.
        this.textLines = null;
        this.choices = null;
        // FLAG_REDRAW forces a full game redraw once the box is gone.
        if ((buttons & FLAG_REDRAW) != 0) {
            this.game.dirtyFlags = 127;
            this.repaintNow();
        }
        return result;
    }

    /** Draw scrolling list with cursor */
    protected void drawOptionList(Graphics g, String[] items, int x, int y, int rows, int ticks) {
        int[] widths = new int[items.length];
        // 16 pixels of margin leave room for the arrow sprites beside the widest item.
        int boxWidth = this.measureLines(items, widths) + 16;
        if (rows <= 0) {
            rows = items.length;
        }
        int boxHeight = this.lineHeight * rows;
        if (x < 0) {
            x = ForestCanvas.screenWidth - boxWidth >> 1;
        }
        if (y < 0) {
            y = ForestCanvas.screenHeight - boxHeight >> 1;
        }
        this.drawPanel(g, x, y, boxWidth, boxHeight, 15466420);
        // Scrolls so the cursor stays on the last visible row; cursor 5 with 3 rows shows items 3
        // to 5.
        int firstRow = this.cursor - rows + 1;
        if (firstRow < 0) {
            firstRow = 0;
        }
        int lineY = y + 1;
        int centerX = x + boxWidth / 2;
        for (int i = 0; i < rows; ++i) {
            int item;
            // In game mode item 1 is drawn as a sound label with its on or off state from
            // ForestGame.soundOn, the entry handleMenuAction toggles, while centring still uses
            // the stored item's width.
            if ((item = (i + firstRow) % items.length) == 1 && this.state == gameMode) {
                drawShadowText("音效" + (ForestGame.soundOn ? "(开)" : "(关)"), centerX - widths[item] / 2, lineY, g, item == this.cursor ? 12845056 : 1064767, 13619151);
            } else {
                drawShadowText(items[item], centerX - widths[item] / 2, lineY, g, item == this.cursor ? 12845056 : 1064767, 13619151);
            }
            if (i > 0) {
                g.setColor(13755801);
                g.drawLine(x, lineY - 1, x + boxWidth - 1, lineY - 1);
            }
            if (item == this.cursor) {
                // ticks / 2 % 3 + 1 cycles 1, 1, 2, 2, 3, 3, so the two arrows pulse outward from
                // the item's edges.
                int arrowOffset = ticks / 2 % 3 + 1 + widths[item] / 2;
                this.drawSprite(g, this.spriteData, centerX - arrowOffset, lineY + this.lineHeight / 2, 2, 0);
                this.drawSprite(g, this.spriteData, centerX + arrowOffset, lineY + this.lineHeight / 2, 2, 1);
            }
            lineY += this.lineHeight;
        }
    }

    /** Boot: wait for splash, load menu/help data, then event loop dispatches actions */
    public void run() {
        // Table 2 entry 0 is played once as tone data before the splash starts.
        byte[] music = this.loadBytes(0);
        if (music != null) {
            Sound sound = new Sound(music, Sound.FORMAT_TONE);
            sound.setGain(240);
            sound.play(1);
        }
        this.tick = 9;
        // The splash counts tick from 9 to 0 at 500 ms per step, about four and a half seconds
        // unless keyPressed shortens it; at zero splash set 1 replaces set 0 and the loading
        // screen begins.
        while (this.tick > 0) {
            --this.tick;
            if (this.tick <= 0) {
                this.loadSprites(1, this.splashData, true);
                this.state = SCREEN_LOAD;
            }
            this.sleep(500);
            this.repaintNow();
        }
        this.loadSprites(2, this.spriteData, true);
        // Help text is wrapped once to the screen width less 16, and the source string is
        // released.
        this.helpText = this.wrapText(this.strings[3], ForestCanvas.screenWidth - 16);
        this.strings[3] = null;
        // The game is told the level count, the number of entries in table 5.
        this.game = new ForestGame(this, this.tableOffsets[5].length, this.font);
        this.state = menuMode;
        this.repaintNow();
        Object selection = null;
        try {
            long frameStart = System.currentTimeMillis();
            while (!this.quitting) {
                if (this.paused) {
                    this.sleep(50);
                } else {
                    int key;
                    switch (this.state) {
                        case menuMode: {
                            String[] items = this.splitLines(this.strings[0]);
                            // Three rows placed near the bottom, centred horizontally, with cancel
                            // disabled so the main menu can only be confirmed.
                            key = this.showOptions(items, 3, -1, ForestCanvas.screenHeight - this.lineHeight * 3 - 10, false);
                            this.handleMenuAction(key);
                            this.clearKeys();
                            break;
                        }
                        case gameMode: {
                            // onKey is called on every pass, even when no key is waiting (key 0).
                            key = this.pollKey();
                            // A true return from onKey means the game has ended, so the menu
                            // splash is loaded again.
                            if (this.game.onKey(key)) {
                                this.state = menuMode;
                                this.loadSprites(1, this.splashData, true);
                                break;
                            }
                            if (key != 0 && !this.game.isGameOver()) {
                                switch (key) {
                                    case -6:
                                    case 0:
                                        // The in-game menu opens only in the play and map phases,
                                        // with rows 0 meaning all items and cancel allowed.
                                        if (this.game.packedCounter(0, 0, false) != ForestGame.PHASE_PLAY && this.game.packedCounter(0, 0, false) != ForestGame.PHASE_MAP) {
                                            break;
                                        }
                                        key = this.showOptions(this.splitLines(this.strings[1]), 0, -1, -1, true);
                                        this.handleMenuAction(key);
                                        this.clearKeys();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                    }
                }
                long now = System.currentTimeMillis();
                // Each pass takes at least 50 ms: a pass that took 20 ms sleeps another 30.
                if (now - frameStart < 50L) {
                    Thread.sleep(50L - (now - frameStart));
                }

                frameStart = System.currentTimeMillis();
                ++this.tick;
            }
        } catch (Exception e) {
            // Any exception in the loop ends it and the thread.
            e.printStackTrace();
        }
    }

    /** State: run a scrolling text page until input */
    private void runOverlay(int pageCount, byte nextState) {
        // Scrolls with -1 and -2 only, repainting just on key presses, until -5, -7 or -8 sets
        // state to nextState.
        this.pageCount = (short)pageCount;
        this.cursor = 0;
        boolean running = true;
        this.tick = 0;
        for (this.repaintNow(); running; this.sleep(50)) {
            int key;
            if ((key = this.pollKey()) != 0) {
                this.cursor = moveCursor(this.cursor, pageCount, key, 2);
                switch (key) {
                    case -8:
                    case -7:
                    case -5: {
                        running = false;
                        this.state = nextState;
                        this.clearKeys();
                        // The game screen is fully redrawn in case the overlay was shown over it.
                        this.game.dirtyFlags = 127;
                    }
                }
                this.repaintNow();
            }
            ++this.tick;
        }
    }

    private void handleMenuAction(int action) {
        // Action numbers mean different things by state: in game mode 0 saves, 1 toggles sound, 2
        // and 4 call continueGame and 3 quits; in the menu 0 restores a save, 1 starts a new game,
        // 2 shows help and 3 and 4 quit.
        switch (action) {
            case 0:
                if (this.state == gameMode) {
                    if (this.game.saveGame()) {
                        this.showMessage(this.getLine(this.strings[4], 4), null);
                    } else {
                        this.showMessage(this.getLine(this.strings[4], 5), null);
                    }
                } else {
                    this.repaintNow();
                    // The splash set is released before the level loads so its images can be
                    // dropped; on failure it is loaded again before the message is shown.
                    this.releaseSprites(this.splashData);
                    if (!this.game.restoreGame(this.state == gameMode)) {
                        this.loadSprites(1, this.splashData, true);
                        this.showMessage(this.getLine(this.strings[4], 2), null);
                        this.state = menuMode;
                        this.repaintNow();
                        return;
                    }
                    this.state = gameMode;
                }
                break;
            case 1:
                if (this.state == gameMode) {
                    ForestGame.soundOn = !ForestGame.soundOn;
                    if (!ForestGame.soundOn) {
                        this.game.stopMusic();
                    }
                } else {
                    this.repaintNow();
                    this.releaseSprites(this.splashData);
                    // Game state is reset before startNewGame so no data from an earlier run
                    // carries over.
                    this.game.resetGameState();
                    if (this.game.startNewGame()) {
                        this.state = gameMode;
                    } else {
                        this.loadSprites(1, this.splashData, true);
                        this.showMessage(this.getLine(this.strings[4], 3), null);
                    }
                }
                break;
            case 2:
                if (this.state == gameMode) {
                    if (this.game.continueGame(true)) {
                        this.loadSprites(1, this.splashData, true);
                        this.state = menuMode;
                    }
                } else {
                    byte prevState = this.state;
                    this.state = SCREEN_HELP;
                    // The help scroll range is the line count plus 5 less the lines that fit on
                    // screen, clamped at 0; 30 lines with 9 fitting give 26.
                    this.runOverlay(this.helpText.length + 5 - ForestCanvas.screenHeight / this.lineHeight < 0 ? 0 : this.helpText.length + 5 - ForestCanvas.screenHeight / this.lineHeight, prevState);
                }
                break;
            case 3:
                this.quitting = true;
                if (ForestGame.soundOn) {
                    this.game.stopMusic();
                }
                // Sets quitting so the run loop ends, stops music if sound is on, then calls
                // CatMID.quit().
                CatMID.quit();
                break;
            case 4:
                if (this.state == gameMode) {
                    if (this.game.continueGame(true)) {
                        this.loadSprites(1, this.splashData, true);
                        this.state = menuMode;
                    }
                } else {
                    if (ForestGame.soundOn) {
                        this.game.stopMusic();
                    }
                    this.quitting = true;
                    CatMID.quit();
                }
        }
    }

    /**
     * Draws the soft-key icons and, while showOptions runs, the option list; phases decide which
     * plain icons show.
     */
    private void drawGame(Graphics g) {
        if (this.menuOptions == null) {
            // The left icon is hidden in the shop and inventory phases, the right one in the map
            // phase.
            if (this.game.packedCounter(0, 0, false) != ForestGame.PHASE_SHOP && this.game.packedCounter(0, 0, false) != ForestGame.PHASE_INVENTORY) {
                this.drawSprite(g, this.spriteData, 1, ForestCanvas.screenHeight - 1, 1, 0);
            }
            if (this.game.packedCounter(0, 0, false) != ForestGame.PHASE_MAP) {
                this.drawSprite(g, this.spriteData, ForestCanvas.screenWidth - 1, ForestCanvas.screenHeight - 1, 1, 3);
            }
        } else {
            // While a menu is open the icons switch to parts 1 and 2, and the right one shows only
            // when cancel is allowed.
            this.drawSprite(g, this.spriteData, 1, ForestCanvas.screenHeight - 1, 1, 1);
            if (this.hasRightButton) {
                this.drawSprite(g, this.spriteData, ForestCanvas.screenWidth - 1, ForestCanvas.screenHeight - 1, 1, 2);
            }
            this.drawOptionList(g, this.menuOptions, this.anchorX, this.anchorY, this.menuRows, this.tick);
        }
    }

    /** Striped screen wipe in a random direction; a positive step shrinks the stripes and ends the wipe, otherwise they grow and stay */
    void wipe(int mode) {
        // The direction comes from game.nextRandom(4) and is only read by paint(); the game must
        // already exist.
        this.pendingTransition = (byte)this.game.nextRandom(4);
        if (mode > 0) {
            // With a positive mode the stripes shrink from 9 pixels; mode 3 gives steps 9, 6, 3
            // and 0, four frames, and then the wipe is switched off.
            for (this.transitionStep = 9; this.transitionStep >= 0; this.transitionStep -= mode) {
                this.game.dirtyFlags = 127;
                this.repaintNow();
                this.sleep(10);
            }
            this.pendingTransition = -1;
            this.game.dirtyFlags = 127;
        } else {
            // Otherwise the stripes grow by -mode from 1; mode -2 gives 1, 3, 5, 7, 9 and ends at
            // 11, where they cover the screen, and pendingTransition stays set so paint keeps
            // drawing them.
            this.transitionStep = 1;
            while (this.transitionStep <= 10) {
                this.repaintNow();
                this.sleep(10);
                this.transitionStep -= mode;
            }
        }
    }

    protected void paint(Graphics g) {
        // Draws the current state first, then at most one of the progress bar or the dialog, and
        // finally any wipe stripes on top.
        g.setFont(this.font);
        switch (this.state) {
            case SCREEN_INTRO:
            case SCREEN_LOAD:
            case menuMode: {
                if (this.splashData.size() > 0) {
                    // One fill colour is used while tick is above 5 and another once it falls to 5
                    // or below.
                    if (this.tick > 5) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(0);
                    }
                    g.fillRect(0, 0, ForestCanvas.screenWidth, ForestCanvas.screenHeight);
                    if (this.state == SCREEN_INTRO) {
                        // The intro plays its frames forward (10 - tick) as the countdown runs
                        // down.
                        this.drawSprite(g, this.splashData, ForestCanvas.screenWidth / 2, ForestCanvas.screenHeight / 2, 10 - this.tick, -1);
                    } else {
                        this.drawSprite(g, this.splashData, ForestCanvas.screenWidth / 2, ForestCanvas.screenHeight / 2, this.tick, -1);
                    }
                }
                if (this.state == menuMode) {
                    this.drawGame(g);
                    break;
                } else {
                    String status;
                    if (this.state == SCREEN_INTRO) {
                        status = this.format(this.getLine(this.strings[4], 0), new String[]{"" + this.tick});
                    } else {
                        status = this.getLine(this.strings[4], 1);
                    }
                    drawShadowText(status, 2, ForestCanvas.screenHeight - this.lineHeight, g, 3166256, 14737632);
                    break;
                }
            }
            case 2: {
                String[] lines = this.splitLines(this.strings[2]);
                short[] bounds = new short[]{0, 0, 0, 0};
                g.setColor(0);
                g.fillRect(0, 0, ForestCanvas.screenWidth, ForestCanvas.screenHeight);
                this.drawFromVector(0, 0, this.textData, this.tick, bounds);
                // The screen is scrollable only when the sprite's height, 4 pixels and all text
                // lines exceed the screen; then cursor moves it a line at a time, otherwise it is
                // centred.
                int totalHeight = 4 + bounds[3] - bounds[1] + lines.length * this.lineHeight;
                int top = totalHeight > ForestCanvas.screenHeight ? -this.cursor * this.lineHeight + 2 : (ForestCanvas.screenHeight - totalHeight) / 2;
                this.drawSprite(g, this.textData, ForestCanvas.screenWidth / 2, top, this.tick, -1);
                int lineY = top + (bounds[3] - bounds[1] + 2);
                g.setColor(16777184);
                for (int i = 0; i < lines.length; ++i) {
                    g.drawString(lines[i], ForestCanvas.screenWidth / 2, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += this.lineHeight;
                }
                this.drawSprite(g, this.spriteData, ForestCanvas.screenWidth - 1, ForestCanvas.screenHeight - 1, 1, 2);
                if (this.cursor > 0) {
                    this.drawSprite(g, this.spriteData, ForestCanvas.screenWidth / 2 + 1, ForestCanvas.screenHeight - 1, 1, 0);
                }
                if (this.cursor + 1 < this.pageCount) {
                    this.drawSprite(g, this.spriteData, ForestCanvas.screenWidth / 2 - 1, ForestCanvas.screenHeight - 1, 1, 3);
                    break;
                }
                break;
            }
            case SCREEN_HELP: {
                // The help box is inset 4 pixels on each side and scrolls by cursor.
                this.drawTextBox(g, 4, 4, ForestCanvas.screenWidth - 8, ForestCanvas.screenHeight - 8, this.helpText, this.cursor, null);
                this.drawSprite(g, this.spriteData, ForestCanvas.screenWidth - 4, ForestCanvas.screenHeight - 1, 1, 2);
                break;
            }
            case gameMode: {
                // The game draws itself, and soft keys and menus are added only while the game is
                // not over.
                this.game.draw(g);
                if (!this.game.isGameOver()) {
                    this.drawGame(g);
                }
            }
        }
        if (this.progress > 0 && this.showProgress) {
            String label = this.getLine(this.strings[4], 1);
            int barWidth = this.font.stringWidth(label) + 4;
            int barX = ForestCanvas.screenWidth - barWidth >> 1;
            int barY = ForestCanvas.screenHeight - this.lineHeight - 16;
            this.drawPanel(g, barX, barY, barWidth, this.lineHeight, 15466420);
            g.setColor(12308356);
            // The fill is the progress share of the bar width; a 60-pixel bar at 32 percent fills
            // 19 pixels.
            g.fillRect(barX, barY, barWidth * this.progress / 100, this.lineHeight);
            drawShadowText(label, barX + 2, barY + 1, g, 24320, 13619151);
        } else if (this.textLines != null) {
            int left = (ForestCanvas.screenWidth - this.viewWidth) / 2;
            short top = this.viewY;
            int bottom = top + this.viewHeight;
            this.drawTextBox(g, left, top, this.viewWidth, this.viewHeight, this.textLines, this.cursor, this.dialogIcon);
            g.setClip(left, top, this.viewWidth, this.viewHeight);
            if (this.choices != null) {
                // Choices start below the wrapped text lines inside the box clip, and stop at the
                // box's bottom edge.
                int choiceY = top + (this.textLines.length * this.lineHeight + 2);
                int centerX = left + this.viewWidth / 2;
                for (int i = 0; i < this.choices.length && choiceY < bottom; ++i) {
                    int halfWidth = this.font.stringWidth(this.choices[i]) / 2;
                    drawShadowText(this.choices[i], centerX - halfWidth, choiceY, g, i == this.selected ? 9568433 : 7340168, 13619151);
                    if (i == this.selected) {
                        this.drawSprite(g, this.spriteData, centerX - halfWidth - 2, choiceY + this.lineHeight / 2, 2, 0);
                        this.drawSprite(g, this.spriteData, centerX + halfWidth + 2, choiceY + this.lineHeight / 2, 2, 1);
                    }
                    choiceY += this.lineHeight;
                }
            }
            int labelY = bottom - 2;
            g.setClip(0, 0, ForestCanvas.screenWidth, ForestCanvas.screenHeight);
            String[] labels = this.splitLines(this.strings[5]);
            // With no buttons a blinking arrow shows whenever tick / 3 % 3 is 1 or 2, two of every
            // three 3-tick groups.
            if ((this.flags & 7) == 0 && this.tick / 3 % 3 != 0) {
                this.drawSprite(g, this.spriteData, ForestCanvas.screenWidth - 1, bottom + 2, 1, 3);
            }
            if ((this.flags & FLAG_CLOSE) == FLAG_CLOSE) {
                this.drawLabel(ForestCanvas.screenWidth - 8, labelY, g, labels[3], true, 14546333);
            }
            if ((this.flags & FLAG_BACK) == FLAG_BACK) {
                this.drawLabel(ForestCanvas.screenWidth - 8, labelY, g, labels[1], true, 14546333);
            }
            if ((this.flags & FLAG_OK) == FLAG_OK) {
                this.drawLabel(8, labelY, g, labels[0], false, 14546333);
            }
        }
        if (this.pendingTransition >= 0) {
            boolean drawing = true;
            int offset = 0;
            // Stripes are drawn every 10 pixels from the start edge, each transitionStep thick;
            // the last one is still drawn when offset + 10 reaches the screen size.
            while (drawing) {
                int stripeX;
                int stripeY;
                short stripeW;
                short stripeH;
                switch (this.pendingTransition) {
                    case 1:
                    case 3:
                        if (offset + 10 >= ForestCanvas.screenHeight) {
                            drawing = false;
                        }
                        // Directions 1 and 3 draw horizontal bands from the top and from the
                        // bottom; 0 and any other value draw vertical bands from the left and from
                        // the right.
                        stripeY = this.pendingTransition == 1 ? offset : ForestCanvas.screenHeight - offset - this.transitionStep;
                        stripeX = 0;
                        stripeW = ForestCanvas.screenWidth;
                        stripeH = this.transitionStep;
                        break;
                    default:
                        if (offset + 10 >= ForestCanvas.screenWidth) {
                            drawing = false;
                        }
                        stripeX = this.pendingTransition == 0 ? offset : ForestCanvas.screenWidth - offset - this.transitionStep;
                        stripeY = 0;
                        stripeW = this.transitionStep;
                        stripeH = ForestCanvas.screenHeight;
                        break;
                }
                g.setColor(0);
                g.fillRect(stripeX, stripeY, stripeW, stripeH);
                offset += 10;
            }
        }
    }

    /**
     * Draws a raised labelled box whose bottom edge is at bottom, with x as its left edge or, when
     * alignRight, its right edge.
     */
    void drawLabel(int x, int bottom, Graphics g, String text, boolean alignRight, int color) {
        int boxWidth = this.font.stringWidth(text) + 8;
        int boxHeight = this.lineHeight + 4;
        if (alignRight) {
            x -= boxWidth;
        }
        int boxY = bottom - boxHeight;
        this.drawBox(x, boxY, boxWidth, boxHeight, g, 3, color);
        drawShadowText(text, x + 4, boxY + 3, g, 4144959, 16777215);
    }

    /**
     * Splits 0xRRGGBB into channels (index 0 blue, 1 green, 2 red), adds delta and clamps each to
     * 0..255; 0x808080 with +40 gives 0xA8A8A8.
     */
    void setShade(Graphics g, int color, int delta) {
        int[] channels = new int[]{0, 0, 0};
        for (int i = 0; i < 3; ++i) {
            channels[i] = color >> i * 8 & 255;
            channels[i] += delta;
            channels[i] = Math.min(255, Math.max(0, channels[i]));
        }
        g.setColor(channels[2], channels[1], channels[0]);
    }

    /**
     * Style bit 1 draws a raised box with a lighter top and left and a darker bottom and right,
     * and bit 2 adds a darker outline one pixel outside; without bit 1 a fixed-colour sunken box
     * is drawn with the shades swapped.
     */
    void drawBox(int x, int y, int width, int height, Graphics g, int style, int color) {
        if ((style & 1) != 0) {
            if ((style & 2) != 0) {
                this.setShade(g, color, -120);
                g.drawRect(x - 1, y - 1, width + 1, height + 1);
            }
            g.setColor(color);
            g.fillRect(x, y, width, height);
            this.setShade(g, color, 40);
            g.fillRect(x, y + 1, 1, height - 2);
            g.fillRect(x + 1, y, width - 2, 1);
            this.setShade(g, color, -60);
            g.fillRect(x + 1, y + height - 1, width - 2, 1);
            g.fillRect(x + width - 1, y + 1, 1, height - 2);
        } else {
            g.setColor(12079);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
            this.setShade(g, color, -60);
            g.fillRect(x, y + 1, 1, height - 2);
            g.fillRect(x + 1, y, width - 2, 1);
            this.setShade(g, color, 40);
            g.fillRect(x + 1, y + height - 1, width - 2, 1);
            g.fillRect(x + width - 1, y + 1, 1, height - 2);
        }
    }

    protected void keyReleased(int key) {
        if (this.keyCode != 0) {
            // Release only marks a pending clear if a key is held, so the next pollKey can still
            // return a press that was released before it was polled.
            this.keyPending = -1;
        }
    }

    /**
     * Drops the held key, the repeat state and any pending release; the loops call it on entry and
     * exit so a key is not carried into the next screen.
     */
    protected void clearKeys() {
        this.keyPending = 0;
        this.keyCode = 0;
        this.keyRepeat = 0;
    }

    /** Return pending key press with auto-repeat; release clears keys */
    protected int pollKey() {
        int key = 0;
        // Trace: the first poll after a press returns the key and sets the delay to 4; the next
        // four polls return 0, and from then on every poll returns the key while it is held.
        if (this.keyRepeat > 0) {
            --this.keyRepeat;
        } else if (this.keyCode != 0) {
            key = this.keyCode;
            if (this.keyRepeat < 0) {
                this.keyRepeat = 4;
            }
        }
        // A recorded release clears everything after this poll, so a quick press and release still
        // gives exactly one key.
        if (this.keyPending != 0) {
            this.clearKeys();
        }
        return key;
    }

    protected void keyPressed(int key) {
        // During the intro a key only shortens the countdown, to 5 first and then to 1, and is not
        // stored.
        if (this.state == SCREEN_INTRO && this.tick > 1) {
            if (this.tick > 5) {
                this.tick = 5;
            } else {
                this.tick = 1;
            }
        } else if (this.keyCode != key) {
            if (this.keyCode == 0) {
                // A first press gets -1 so the next poll delivers it at once and starts the repeat
                // delay; switching straight from another key sets 0, which skips the delay.
                this.keyRepeat = -1;
            } else {
                this.keyRepeat = 0;
            }
            this.keyCode = key;
            this.keyPending = 0;
        }
    }

    /**
     * Pausing stops the run loop from handling input or game state until showNotify clears it.
     */
    protected void hideNotify() {
        this.paused = true;
    }

    /**
     * On return the game screen is marked fully dirty so everything is redrawn over whatever
     * covered it.
     */
    protected void showNotify() {
        this.paused = false;
        if (this.game != null) {
            this.game.dirtyFlags = 127;
        }
    }
}
