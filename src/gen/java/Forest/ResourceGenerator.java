/*
 * Builds the packed resource file in memory, then writes it, one solid-colour PNG per registered
 * image and a one-track MIDI file into the directory named by the first argument. tile() and sub()
 * append to the shared tiles and subSprites tables and return the index that part() values and
 * frame arrays refer to. tile() also records the largest size asked of each image. Every such call
 * has to happen in build() before the body serializes those tables. build() fills four separate
 * byte streams (body, string tables, sprites, levels), measures them, and writes a header of
 * absolute positions ahead of them. main() calls build() before painting images, because the image
 * sizes come from the tile() calls build() makes.
 */
package Forest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources in their plainest working form: /res.png (the packed data file, in
 * the layout that ForestCanvas's readers read), a flat-coloured placeholder PNG for every image
 * that a sprite or level lists, and /1.mid, a MIDI file with no notes. The build runs it before
 * the resources are copied; it is not part of the MIDlet.
 */
public final class ResourceGenerator {

    // ids into ForestCanvas.resourceNames
    static final int ENEMY_IMAGE = 0, INTRO_IMAGE = 1, MENU_IMAGE = 2, ICON_IMAGE = 3, CATCH_IMAGE = 4,
            GROUND_IMAGE = 5, PANEL_IMAGE = 6, DECOR_IMAGE = 9, DIGIT_IMAGE = 10, HERO_IMAGE = 13;
    /**
     * Indexed by image id: main() saves each generated PNG as NAMES[id]. Only ids that a tile()
     * call or the DIGIT_IMAGE override put into images get a file.
     */
    static final String[] NAMES = {
        "objs.png", "st.png", "mt.png", "daoju.png", "ren.png", "map1.png", "work.png", "map3.png",
        "mm.png", "map2.png", "num.png", "ball.png", "co.png", "zhujiao.png"
    };
    // creature kinds: 0 the hero, 1-14 the other types, 15 the icons, 16 the second layer
    static final int ICON_KIND = 15, DECOR_KIND = 16;
    // types that do not walk (their speed in Actor.typeStats is 0)
    static final int[] STILL_TYPES = {5, 9, 10, 13, 14};

    /**
     * An entry is replaced only when a new tile is wider or taller than it. The replacement keeps
     * the larger of each dimension and the newest colour. The TreeMap makes main() write the PNGs
     * in id order.
     */
    private final Map<Integer, int[]> images = new TreeMap<Integer, int[]>(); // id -> {w, h, rgb}
    /**
     * Two ints per tile: the image id in the top byte with two fixed 12-bit fields, then width and
     * height. A tile's index is its pair number, so entries must not be removed or reordered.
     */
    private final List<Integer> tiles = new ArrayList<Integer>();
    /**
     * Each entry is the part list of one sub-sprite, stored as the array passed in. Its position,
     * with bit 31 set, is what sub() returns.
     */
    private final List<int[]> subSprites = new ArrayList<int[]>();

    /**
     * Written in this order by writeArray, so each index is fixed. Entries hold newline-separated
     * lines and %n placeholders. For example, entry 8 holds the item names 0-23, entry 21 the
     * lost-item line and entry 22 the fainted line.
     */
    static final String[] STRINGS = {
        "读取进度\n新游戏\n帮助\n退出",
        "保存进度\n音效\n主菜单\n退出",
        "森林",
        "#操作\n左右键: 先转身, 再行走\n上键: 跳跃\n5键或确认键: 攻击\n9键: 捕捉伙伴, 或放走伙伴\n"
            + "3键: 与伙伴换位\n左软键: 暂停菜单\n右软键: 物品\n#玩法\n打败关卡里所有的敌人, 下一个入口就会开放。"
            + "敌人留下的金币可以在商店里买物品。\n#地图\n方向键: 选择入口\n确认键: 进入商店或开始关卡\n没有开放的入口不能进入\n"
            + "#商店\n确认键: 购买\n右软键: 返回地图\n背包: 携带上限+2\n#物品\n右软键: 打开物品, 确认键: 使用\n"
            + "药草: 恢复生命\n伙伴药: 恢复伙伴的生命, 需要有伙伴",
        "请稍候 %0\n读取中...\n没有存档\n无法开始新游戏\n已保存\n保存失败",
        "确定\n返回\n继续\n关闭",
        "读取存档吗?",
        "离开前保存进度吗?",
        "金币20\n金币50\n金币80\n金币100\n金币150\n金币200\n小药草\n药草\n大药草\n伙伴药\n背包\n木剑\n"
            + "铁剑\n皮甲\n铁甲\n金甲\n伙伴项圈\n伙伴铠甲\n伙伴铃铛\n伙伴护符\n伙伴宝石\n神秘果\n捕捉网\n魔法网",
        "金币+\n生命+\n攻击+\n携带上限+\n伙伴生命+\n伙伴攻击+\n恢复生命\n捕捉成功率\n第%0关无法进入\n没有商品",
        "",
        "购买\n取消",
        "确定\n取消",
        "使用\n取消",
        "丢弃\n取消",
        "金币不够",
        "携带的物品已满",
        "买到了: ",
        "没有伙伴",
        "\n消耗品\n装备",
        "商店\n关卡",
        "丢失了: ",
        "你昏倒了..."
    };

    /**
     * Registers a w x h tile on an image and returns its index. For example, the first call leaves
     * 2 ints in tiles and returns 2 / 2 - 1 = 0, and the next returns 1. h shares an int with w in
     * the low 12 bits, so it must stay below 4096.
     */
    int tile(int image, int w, int h, int rgb) {
        int[] size = images.get(image);
        // Example on PANEL_IMAGE: 4x4 records {4, 4}. 10x4 is wider, giving {10, 4}. 4x8 is
        // taller, giving max(4, 10) x max(8, 4) = 10x8. The later 8x6 and 4x6 fit inside and
        // change nothing.
        if (size == null || size[0] < w || size[1] < h) {
            images.put(image, new int[] {size == null ? w : Math.max(w, size[0]), size == null ? h : Math.max(h, size[1]), rgb});
        }
        tiles.add((image << 24) | (2048 << 12) | 2048);
        tiles.add((w << 12) | h);
        return tiles.size() / 2 - 1;
    }

    /**
     * Packs a tile reference with an offset: the tile from bit 20, dx + 512 in bits 10-19 and dy +
     * 512 in bits 0-9. Offsets must therefore lie in -512..511. Example: part(0, 10, 0) = (522 <<
     * 10) | 512 = 535040.
     */
    static int part(int tile, int dx, int dy) {
        return (tile << 20) | ((dx + 512) << 10) | (dy + 512);
    }

    /**
     * Stores the parts as a new sub-sprite and returns its index with bit 31 set. A part() value
     * keeps bit 31 clear while its tile index is below 2048, which keeps the two kinds of frame
     * entry apart.
     */
    int sub(int... parts) {
        subSprites.add(parts);
        return 0x80000000 | (subSprites.size() - 1);
    }

    /**
     * Returns count copies of one frame value; count 0 gives an empty array.
     */
    static int[] repeat(int frame, int count) {
        int[] frames = new int[count];
        java.util.Arrays.fill(frames, frame);
        return frames;
    }

    /**
     * A frame set per action*2 + direction; every attack frame holds the hit box in parts 0-10. The
     * hurt set (action 8) is long enough that one enemy attack strikes the hero once.
     */
    int[][] actorFrames(int bodyTile, int strikeTile) {
        // The same body part serves both directions; only the blow's offset depends on dir.
        int body = part(bodyTile, 0, 0);
        // Nine actions times two directions, with set index action * 2 + dir. For example, the
        // attack (action 2) facing direction 1 is set 5.
        int[][] sets = new int[18][];
        for (int dir = 0; dir < 2; dir++) {
            // Twelve copies of the blow 10 px ahead (+10 for dir 0, -10 for dir 1). Slot 11 is
            // then overwritten with the body, so the strike frame draws eleven blow parts plus the
            // body.
            int[] strikeParts = repeat(part(strikeTile, dir == 0 ? 10 : -10, 0), 12);
            strikeParts[11] = body;
            // Each actorFrames call adds two sub-sprites, one per direction, so the fifteen calls
            // in build() add 30.
            int strike = sub(strikeParts);
            // The capture set is six plain body frames ending with one strike frame, at index 6.
            int[] capture = repeat(body, 7);
            capture[6] = strike;
            // One frame sequence per action, with lengths 1, 2, 6, 2, 4, 7, 2, 2 and 12 for
            // actions 0-8.
            int[][] actions = {
                {body}, repeat(body, 2), repeat(strike, 6), repeat(body, 2), repeat(body, 4),
                capture, repeat(body, 2), repeat(body, 2), repeat(body, 12)
            };
            for (int action = 0; action < actions.length; action++) {
                sets[action * 2 + dir] = actions[action];
            }
        }
        return sets;
    }

    /**
     * Packs a kind's code: delay in bits 0-3 (so 0-15), type from bit 4, speed from bit 10.
     * Example: animCode(1, 5, 2) = 1024 + 80 + 2 = 1106.
     */
    static int animCode(int speed, int type, int delay) {
        return (speed << 10) | (type << 4) | delay;
    }

    /**
     * Returns the whole packed file. Offsets inside the sprite and level streams come from
     * out.size() before each entry. They become file positions only at the end, once every
     * stream's length is known.
     */
    byte[] build() throws IOException {
        // sprites 0 intro, 1 menu splash, 2 interface
        ByteArrayOutputStream sprites = new ByteArrayOutputStream();
        List<Integer> spriteOffsets = new ArrayList<Integer>();
        DataOutputStream out = new DataOutputStream(sprites);
        // Recorded before the sprite is written, so each offset marks where that sprite begins
        // within the sprites stream.
        spriteOffsets.add(out.size());
        writeSprite(out, new short[] {INTRO_IMAGE}, new int[] {part(tile(INTRO_IMAGE, 96, 64, 0x1b5e20), 0, 0)});
        spriteOffsets.add(out.size());
        writeSprite(out, new short[] {MENU_IMAGE}, new int[] {part(tile(MENU_IMAGE, 120, 80, 0xef6c00), 0, -30)});
        int corner = tile(PANEL_IMAGE, 4, 4, 0x9e9e9e), topEdge = tile(PANEL_IMAGE, 10, 4, 0x9e9e9e);
        int sideEdge = tile(PANEL_IMAGE, 4, 8, 0x9e9e9e), mark = tile(PANEL_IMAGE, 8, 6, 0x9e9e9e);
        int arrow = tile(PANEL_IMAGE, 4, 6, 0x9e9e9e), digit = tile(DIGIT_IMAGE, 6, 8, 0x212121);
        // Overrides the 6x8 size tile() recorded with 13 * 6 + 6 = 84 px across, fourteen 6-px
        // cells side by side. A later tile() on DIGIT_IMAGE would only change it if wider or
        // taller.
        images.put(DIGIT_IMAGE, new int[] {13 * 6 + 6, 8, 0x212121});
        spriteOffsets.add(out.size());
        // Frames 0-2 are sub-sprites made of panel pieces and frame 3 is a single digit part. The
        // image list names both images these parts draw from.
        writeSprite(out, new short[] {PANEL_IMAGE, DIGIT_IMAGE}, new int[] {
            sub(part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0),
                part(topEdge, 0, 0), part(sideEdge, 0, 0)),
            sub(part(mark, 4, -3), part(mark, 4, -3), part(mark, -4, -3), part(mark, -4, -3)),
            sub(part(arrow, -2, 0), part(arrow, 2, 0)),
            part(digit, 0, 0)
        });

        // creature kinds
        int hero = tile(HERO_IMAGE, 12, 16, 0x1565c0), heroStrike = tile(HERO_IMAGE, 10, 8, 0x1565c0);
        int enemy = tile(ENEMY_IMAGE, 12, 14, 0xc62828), enemyStrike = tile(ENEMY_IMAGE, 10, 8, 0xc62828);
        int catchable = tile(CATCH_IMAGE, 12, 12, 0xf06292), catchStrike = tile(CATCH_IMAGE, 10, 8, 0xf06292);
        // Kind 0 is the hero, 1-14 the creature types, 15 ICON_KIND and 16 DECOR_KIND. codes holds
        // each kind's animCode at the same index.
        int[][][] kinds = new int[17][][];
        int[] codes = new int[17];
        kinds[0] = actorFrames(hero, heroStrike);
        // Hero: speed 4, type 0, delay 1.
        codes[0] = animCode(4, 0, 1);
        for (int type = 1; type < 15; type++) {
            boolean still = false;
            // Linear scan of STILL_TYPES; a type found there gets speed 0 below.
            for (int s : STILL_TYPES) {
                still |= s == type;
            }
            // Only type 5 draws from the CATCH_IMAGE tiles. The other thirteen types share the
            // enemy tiles and differ in their sub-sprites and codes.
            kinds[type] = type == 5 ? actorFrames(catchable, catchStrike) : actorFrames(enemy, enemyStrike);
            // Example: type 5 is still, so animCode(0, 5, 2) = 82. Type 1 walks, giving
            // animCode(1, 1, 2) = 1024 + 16 + 2 = 1042.
            codes[type] = animCode(still ? 0 : 1, type, 2);
        }
        int item = tile(ICON_IMAGE, 12, 12, 0xfdd835), heart = tile(ICON_IMAGE, 6, 6, 0xfdd835);
        int coin = tile(ICON_IMAGE, 8, 8, 0xfdd835), decor = tile(ICON_IMAGE, 8, 4, 0xfdd835);
        int entry = tile(ICON_IMAGE, 14, 14, 0xfdd835), pointer = tile(ICON_IMAGE, 6, 6, 0xfdd835);
        // One frame set of 31 icon frames: 0-23 are the same item square, and 24-30 are set to the
        // dedicated pieces below.
        int[] icons = repeat(part(item, 0, 0), 31);
        icons[24] = part(heart, 0, 0);
        icons[25] = part(coin, 0, 0);
        icons[26] = icons[27] = part(decor, 0, 0);
        icons[28] = icons[29] = part(entry, 0, 0);
        icons[30] = part(pointer, 0, 0);
        kinds[ICON_KIND] = new int[][] {icons};
        kinds[DECOR_KIND] = new int[][] {{part(tile(DECOR_IMAGE, 16, 16, 0x2e7d32), 0, 0)}};
        // Narrowed to short because writeLevel writes terrain entries with writeShort.
        short ground = (short) tile(GROUND_IMAGE, 16, 16, 0x6d4c41);

        // levels: ids 0-6 are map entries 1-7, 7 is the map
        ByteArrayOutputStream levels = new ByteArrayOutputStream();
        List<Integer> levelOffsets = new ArrayList<Integer>();
        out = new DataOutputStream(levels);
        // Creature types per level, placed left to right by writeLevel. Level 0's {1, 1} puts type
        // 1 at columns 10 and 18.
        int[][] enemies = {{1, 1}, {1, 2, 1}, {3, 1, 2}, {4, 6, 1}, {7, 8, 2}, {6, 11, 3}, {12, 7, 8}};
        for (int id = 0; id < 8; id++) {
            levelOffsets.add(out.size());
            // Id 7 gets null, which writeLevel turns into the map: two image ids and an all-zero
            // 12-column grid.
            writeLevel(out, id, id == 7 ? null : enemies[id], new short[] {ground, 0, ground, 0}); // terrain 1 and 2
        }

        // string tables 0 and 1 are empty; blob 0 (the start-up tune) is left out
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        out = new DataOutputStream(tables);
        // Two identical tables of six zero shorts, 12 bytes each. The header points at byte 0 and
        // byte tables.size() / 2 = 12 of this stream.
        for (int i = 0; i < 2; i++) {
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        out = new DataOutputStream(body);
        out.writeUTF("Forest");
        writeArray(out, STRINGS);
        out.writeShort(0); // palette
        // The count is in tiles, but each tile is two ints, so tiles.size() ints follow.
        out.writeShort(tiles.size() / 2);
        for (int t : tiles) {
            out.writeInt(t);
        }
        out.writeShort(subSprites.size());
        for (int[] s : subSprites) {
            writeArray(out, s);
        }
        // The kind count fits a byte (17). Each kind is its code followed by a byte count of frame
        // sets and the sets.
        out.writeByte(kinds.length);
        for (int k = 0; k < kinds.length; k++) {
            out.writeInt(codes[k]);
            out.writeByte(kinds[k].length);
            for (int[] set : kinds[k]) {
                writeArray(out, set);
            }
        }

        // Fourteen zero entries, one per image id 0-13.
        int[] imageTable = new int[HERO_IMAGE + 1];
        // Must equal exactly what the header writes. That is 4 for the first int, six shorts (the
        // two bare zeros and four array lengths), and 4 bytes per array entry. The entries number
        // 0 + 2 + 0 + 14 + 3 + 8 = 27, so the total is 4 + 12 + 108 = 124. A header change without
        // this sum changing shifts every offset.
        int headerSize = 4 + 2 * 6 + 4 * (0 + 2 + 0 + imageTable.length + spriteOffsets.size() + levelOffsets.size());
        // The sections follow the header in the order body, tables, sprites, levels, matching the
        // writeTo calls below.
        int tablesAt = headerSize + body.size();
        int spritesAt = tablesAt + tables.size();
        int levelsAt = spritesAt + sprites.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        out = new DataOutputStream(file);
        out.writeInt(6 << 24);
        out.writeShort(0);
        // Absolute positions of the two string tables.
        writeArray(out, new int[] {tablesAt, tablesAt + tables.size() / 2});
        out.writeShort(0);
        writeArray(out, imageTable);
        // Stream-relative offsets plus their section's start become positions in the file.
        writeArray(out, shift(spriteOffsets, spritesAt));
        writeArray(out, shift(levelOffsets, levelsAt));
        body.writeTo(out);
        tables.writeTo(out);
        sprites.writeTo(out);
        levels.writeTo(out);
        return file.toByteArray();
    }

    /**
     * Writes one level record: name, image ids, layer layout, terrain sprite pairs, kinds, then a
     * columns x rows grid of ints. A null enemies array makes the empty map; otherwise it is a 40
     * x 16 level.
     */
    void writeLevel(DataOutputStream out, int id, int[] enemies, short[] tileSprites) throws IOException {
        out.writeUTF(id == 7 ? "map" : "level " + (id + 1));
        if (enemies == null) {
            // The map needs only the icon and hero images.
            writeArray(out, new short[] {ICON_IMAGE, HERO_IMAGE});
        } else {
            writeArray(out, new short[] {ENEMY_IMAGE, ICON_IMAGE, CATCH_IMAGE, GROUND_IMAGE, DECOR_IMAGE, HERO_IMAGE});
        }
        out.writeShort(0); // texts[0]
        out.writeShort(0); // mapData[0]
        // shifts of layers 0-4, steps, tile size; masks of layers 0-4
        out.write(new byte[] {0, 0, 4, 8, 13, 16, 16, 0, 16, 0, 16, 16});
        for (int mask : new int[] {0xf, 0xf, 0x1f, 0x7, 0}) {
            out.writeInt(mask);
        }
        // Pair count: {ground, 0, ground, 0} gives 2.
        out.writeShort(tileSprites.length / 2);
        for (short s : tileSprites) {
            out.writeShort(s);
        }
        // Four entries, all DECOR_KIND (16), the kind build() gives the single decor frame.
        out.writeShort(4);
        out.write(new byte[] {DECOR_KIND, DECOR_KIND, DECOR_KIND, DECOR_KIND});
        // Sixteen bytes holding 0-15 in order.
        out.writeShort(16);
        for (int k = 0; k < 16; k++) {
            out.writeByte(k);
        }
        out.writeShort(0); // no extra texts
        // 40 columns and 16 rows of 16 px give the 640 x 256 level.
        int columns = enemies == null ? 12 : 40, rows = 16;
        // The row creatures stand on; terrain 1 fills the row below it. Ids 4 and 6 use row 14,
        // all others row 11.
        int start = id == 4 || id == 6 ? 14 : 11;
        out.writeByte(columns);
        out.writeByte(rows);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                // Branch order decides overlaps: terrain wins over decoration and creatures on the
                // same cell.
                int cell = 0;
                if (enemies != null) {
                    if (y == start + 1) {
                        cell = 1;
                    } else if (y > start + 1 || (y == start && x % 16 == 5)) {
                        cell = 2;
                    } else if (y == start - 3 && x % 7 == 3) {
                        cell = 4 << 4;
                    } else if (y == start && x >= 10 && x % 8 == 2 && (x - 10) / 8 < enemies.length) {
                        cell = (enemies[(x - 10) / 8] + 1) << 8;
                    } else if (y == start && x == 8 && id == 0) {
                        cell = (5 + 1) << 8;
                    }
                }
                out.writeInt(cell);
            }
        }
    }

    /**
     * Returns a new array with base added to each stream-relative offset, in the same order.
     */
    static int[] shift(List<Integer> offsets, int base) {
        int[] result = new int[offsets.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = offsets.get(i) + base;
        }
        return result;
    }

    /**
     * A sprite record is its image id list followed by its frame list, both length-prefixed.
     */
    static void writeSprite(DataOutputStream out, short[] imageIds, int[] frames) throws IOException {
        writeArray(out, imageIds);
        writeArray(out, frames);
    }

    /**
     * Writes a 16-bit length, then the elements: writeUTF strings, 32-bit ints or 16-bit shorts.
     * Anything that is neither String[] nor int[] is cast to short[], so other array types throw
     * ClassCastException. writeShort keeps only the low 16 bits of a length.
     */
    static void writeArray(DataOutputStream out, Object data) throws IOException {
        if (data instanceof String[]) {
            out.writeShort(((String[]) data).length);
            for (String s : (String[]) data) {
                out.writeUTF(s);
            }
        } else if (data instanceof int[]) {
            out.writeShort(((int[]) data).length);
            for (int i : (int[]) data) {
                out.writeInt(i);
            }
        } else {
            out.writeShort(((short[]) data).length);
            for (short s : (short[]) data) {
                out.writeShort(s);
            }
        }
    }

    /**
     * Expects the output directory as args[0]; without it the call throws
     * ArrayIndexOutOfBoundsException. If the directory cannot be created, the first file write
     * fails with an IOException.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        ResourceGenerator generator = new ResourceGenerator();
        // Runs build() before the image loop, since only its tile() calls fill the images map.
        write(new File(dir, "res.png"), generator.build());
        for (Map.Entry<Integer, int[]> image : generator.images.entrySet()) {
            int[] spec = image.getValue();
            // Each placeholder is spec[2] over the whole recorded width and height.
            BufferedImage picture = new BufferedImage(spec[0], spec[1], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < spec[1]; y++) {
                for (int x = 0; x < spec[0]; x++) {
                    picture.setRGB(x, y, spec[2]);
                }
            }
            ImageIO.write(picture, "png", new File(dir, NAMES[image.getKey()]));
        }
        // header, one track holding only the end of track
        write(new File(dir, "1.mid"), new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0
        });
    }

    /**
     * Closes the stream in finally, so it is closed even when the write throws.
     */
    static void write(File file, byte[] data) throws IOException {
        FileOutputStream stream = new FileOutputStream(file);
        try {
            stream.write(data);
        } finally {
            stream.close();
        }
    }
}
