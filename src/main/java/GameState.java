/*
 * Holds the game's persistent state and lookup tables, and saves them through two MIDP record
 * stores. loadGame must run first. It builds the save header from the app version and creates each
 * store's first record when a store is empty. It restores saveBuffer, the counters and the game
 * record only when the stored header matches the current one. saveGame then packs the counters
 * into saveBuffer and rewrites record 1 of both stores. Instances supply a seeded pseudo-random
 * sequence, and static helpers do 16.16 fixed-point arithmetic.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameState implements Lifecycle {
    /**
     * 48-bit generator state, scrambled from the seed by setSeed and advanced by nextBits.
     */
    private long randSeed;

    /**
     * Thirteen counters, saved four bytes each into saveBuffer by packCounters and restored by
     * unpackCounters.
     */
    static int[] counters = new int[13];
    /**
     * Bytes of the MIDlet-Version property. They are written at the start of the data record and
     * compared on load, so a save made under a different version string is not restored.
     */
    static byte[] saveHeader = null;
    public static boolean musicOn = false;
    public static long startTime;
    /**
     * Starting money of 300, kept when no saved game record is read.
     */
    public static int money = 5 * 60;
    public static boolean hasMoreGames = false;
    
    static long nowMillis;

    public static final long[] bundleCodes = {
        313667234042880L, 314740942179841L, 315827518376706L, 316922701351427L,
        318000721298692L, 319134558981381L, 320208317646598L
    };

    // Label box caps (x, y, w, h) and fill sprites for 10 styles
    public static final int[] spriteX = {
        75, 120, 36, 52, 68, 120, 53, 118, 51, 103
    };
    /**
     * Indexed like spriteX, spriteWidth and spriteHeight by the style number passed to
     * GameCanvas.drawLabelBoxAt; the one cap width is used for both caps.
     */
    public static final int[] spriteY = {
        181, 181, 133, 133, 133, 181, 181, 46, 155, 155
    };
    public static final int[] spriteWidth = {
        6, 7, 8, 8, 5, 7, 11, 13, 7, 7
    };
    public static final int[] spriteHeight = {
        37, 30, 22, 22, 22, 30, 37, 26, 26, 26
    };
    /**
     * Fill sprite and row for the middle of each label style, tiled 12 pixels wide by
     * drawLabelBoxAt.
     */
    public static final int[] labelFillSrcX = {
        75, 121, 94, 94, 78, 121, 90, 65, 36, 80
    };
    public static final int[] labelFillSrcY = {
        181, 181, 109, 109, 133, 181, 181, 155, 155, 155
    };
    /**
     * Font and colour applied to the resources before a label's text is drawn.
     */
    public static final byte[] labelFont = {
        1, 0, 1, 1, 1, 1, 1, 1, 1, 1
    };
    public static final byte[] labelColor = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    public static final int[] tankX = {
        0, 36, 74, 36, 12, 90
    };
    public static final int[] tankY = {
        0, 11, 81, 46, 0, 133
    };
    public static final int[] tankWidth = {
        12, 104, 71, 82, 24, 15
    };
    public static final int[] tankHeight = {
        173, 35, 8, 35, 173, 22
    };
    public static final int[] tankIconX = {
        90, 99, 108
    };
    public static final int[] tankIconY = {
        0, 0, 0
    };

    public static final int[] ornamentX = {
        1, 1, 93, 187, 145, 24, 17, 57, -1, 2,
        107, 106, 0, 56, 147
    };
    public static final int[] ornamentY = {
        0, 132, 1, 0, 2, 0, 126, 25, -1, 91,
        5, 92, 47, 98, 65
    };
    public static final int[] ornamentWidth = {
        14, 10, 13, 29, 42, 32, 39, 49, -1, 54,
        38, 41, 56, 50, 98
    };
    public static final int[] ornamentHeight = {
        45, 34, 23, 64, 62, 45, 41, 71, -1, 34,
        82, 75, 43, 69, 102
    };

    public static final int[] meterSrcX = {
        95, 95, 116, 74, 74
    };
    public static final int[] meterSrcY = {
        99, 89, 89, 99, 89
    };
    public static final int[] buttonX = {
        31, 117, 117, 58, 85, 109
    };
    public static final int[] buttonY = {
        218, 157, 133, 218, 218, 109
    };
    public static final int[] buttonWidth = {
        27, 27, 27, 27, 27, 27
    };
    public static final int[] buttonHeight = {
        24, 24, 24, 24, 24, 24
    };
    static final int[] tickIntervals = {
        100, 100, 100, 100, 100, 100, 100, 100,
        100, 100, 100, 100, 100, 100, 100, 100,
        100, 100, 100, 100, 100
    };
    static final int[] fishX = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0
    };
    static final int[] offsetTable = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0
    };
    static final int[] costTable = {
        0x000019B, 0x000019B, 0x000019B, 0x000019B, 0x000019B,
        0x000019B, 0x000019B, 0x000017C, 0x000019B, 0x000017C,
        0x00001AD, 0x000017C, 0x000017C, 0x00001AD, 0x00001AD,
        0x000019B, 0x000017C, 0x000017C, 0x000017C, 0x000019B,
        0x00001AD
    };
    static final int[] rateTable = {
        0x0000012, 0x0000012, 0x0000012, 0x0000012, 0x0000012,
        0x0000012, 0x0000012, 0x000001F, 0x0000012, 0x000001F,
        0x000001E, 0x000001F, 0x000001F, 0x000001E, 0x000001E,
        0x0000012, 0x000001F, 0x000001F, 0x000001F, 0x0000012,
        0x000001E
    };
    static final int[] pricesA = {
        100, 100, 100
    };
    static final int[] pricesB = {
        340, 351, 362
    };

    static final byte[][] fishHeight = {
        new byte[]{}, // empty
        new byte[]{
            11, 13, 10, 12, 13, 13, 11, 18, 14, 12,
            21, 23, 15, 15, 17, 14, 13, 13, 13, 9,
            16
        },
        new byte[]{
            15, 14, 10, 17, 17, 20, 17, 25, 19, 16,
            23, 30, 24, 19, 18, 16, 20, 17, 13, 11,
            19
        }
    };

    static final short[][] fishY = {
        new short[]{}, // empty
        new short[]{
            0x0000, 0x000B, 0x0018, 0x0022, 0x002E,
            0x003B, 0x0048, 0x0053, 0x0065, 0x0073,
            0x007F, 0x0094, 0x00AB, 0x00BA, 0x00C9,
            0x00DA, 0x00E8, 0x00F5, 0x0102, 0x010F,
            0x0118
        },
        new short[]{
            0x0000, 0x000F, 0x001D, 0x0027, 0x0038,
            0x0049, 0x005D, 0x006E, 0x0087, 0x009A,
            0x00AA, 0x00C1, 0x00DF, 0x00F7, 0x010A,
            0x011C, 0x012C, 0x0140, 0x0151, 0x015E,
            0x0169
        }
    };

    static final short[] decorY = {
        0x0000, 0x001B, 0x0033, 0x004B, 0x0067,
        0x0080, 0x0098, 0x00B0, 0x00C8, 0x00E1,
        0x00F8, 0x010E, 0x0133, 0x014B, 0x0166,
        0x0187, 0x01A1, 0x01B6, 0x01D2, 0x0000,
        0x01ED
    };
    static final short[] decorHeight = {
        0x001B, 0x0018, 0x0018, 0x001C, 0x0019,
        0x0018, 0x0018, 0x0018, 0x0019, 0x0017,
        0x0016, 0x0025, 0x0018, 0x001B, 0x0021,
        0x001A, 0x0015, 0x001C, 0x001B, 0x0000,
        0x0027
    };

    static final short[] decorX = {
        0,0,0,0,0,0,0,
        0,0,0,0,0,0,0,
        0,0,0,0,0,0,0
    };

    public static final int[] iconSrcX = {
        0x3E, 0x61, 0x18, 0x18, 0x5F, 0x4E, 0x4E, 0x26,
        0x4C, 0x65, 0x18, 3, 0x53, 0x4F, 0x26, 0x3A,
        0x3A, 0x26, 0x4D, 0x42, 0x63, 0x3A, 0x18, 0x5B,
        0x18, -1, 0x2D
    };

    public static final int[] iconSrcY = {
        0, 0x2F, 0x30, 0x48, 0x17, 0x48, 0x5A, 0x5C,
        0, 0x47, 0x60, 0x6C, 0x18, 0x30, 0x30, 0x46,
        0x5E, 0x47, 0x6C, 0x18, 0x5F, 0x30, 0x18, 0,
        0, -1, 0x18
    };

    public static final int[] iconWidth = {
        14, 14, 14, 14, 16, 18, 18, 18,
        15, 10, 12, 21, 12, 18, 18,
        20, 18, 20, 21, 17, 14, 21,
        21, 21, 38, -1, 21
    };

    public static final int[] iconHeight = {
        0x0018, 0x0018, 0x0018, 0x0018, 0x0018, 0x0012, 0x0012, 0x0012,
        0x0018, 0x0018, 0x0018, 0x000D, 0x0018, 0x0018, 0x0017, 0x0018,
        0x0017, 0x0015, 0x000F, 0x0018, 0x0018, 0x0016, 0x0018, 0x0017,
        0x0018, -1, 0x0018
    };

    public static final int[] lineSteps = {
        0x13, 0x1C, 0x1E, 0x15
    };
    public static final int[] unitIndex = {
        0, 0, 1, 0
    };
    public static final int[] unitOffsets = {
        0, 0x13, 0x2F, 0x4D
    };
    public static final int[] toolAnimSrcX = {
        0, 0xD, 0x1A, 0x28, 0x39, 0x4E
    };

    // 55 packed pairs (high 16 bits, low 16 bits)
    public static final int[] messageSpans = {
        0x10000, 0x30002, 0x50004, 0x70006, 0x90008, 0xB000A, 0xD000C, 0xF000E,
        0x110010, 0x130012, 0x150014, 0x170016, 0x190018, 0x1B001A, 0x1D001C, 0x1F001E,
        0x210020, 0x230022, 0x250024, 0x270026, 0x290028, 0x2B002A, 0x2D002C, 0x2F002E,
        0x310030, 0x330032, 0x350034, 0x370036, 0x390038, 0x3B003A, 0x3D003C, 0x3F003E,
        0x410040, 0x430042, 0x570056, 0x450044, 0x470046, 0x480046, 0x490046, 0x4A0046,
        0x4B0046, 0x4C0046, 0x4D0046, 0x4F004E, 0x510050, 0x530052, 0x550054, 0x990098,
        0x9A0098, 0x9B0098, 0x9D009C, 0x9F009E, 0xA100A0, 0xA300A2, 0xA500A4
    };
    static final byte[] fishOffset = {
        0xB, 0xC, 0xF, 0xB, 0xA, 0xB, 0xC, 0x8,
        0xB, 0xD, 0xB, 0x4, 0x8, 0xA, 0xB, 0xC,
        0xD, 0xD, 0xE, 0xE, 0xC
    };

    public static final int[] toolAnimSize = {
        0xD, 0xD, 0xE, 0x11, 0x15, 0x1F
    };

    public static final int[] ornamentLeft = {
        0, 0x140, 0x0, 0x27, 0x8C, 0x64, 0x79, 0xA0,
        0x27, 0x52, 0x5B, 0x60, 0xDC, 0xE1, 0xCD
    };

    public static final int[] ornamentBottom = {
        0xC8, 0xC8, 0xA0, -1, 0xBF, 0xBF, 0xBF, 0xCE,
        -1, 0xD2, 0xD2, 0xD2, 0xD2, 0xD2, 0xD2
    };

    public static final boolean[] ornamentFlipped = {
        true, false, true, false, true, true, true, true,
        false, false, false, false,
        true, true, true
    };

    /**
     * Together with slotY this forms a grid of four columns 80 apart (40, 120, 200, 280) and five
     * rows (19, 53, 88, 123, 157); the last row has only the outer two columns.
     */
    public static final int[] slotX = {
        0x28, 0x78, 0xC8, 0x118, 0x28, 0x78, 0xC8, 0x118,
        0x28, 0x78, 0xC8, 0x118, 0x28, 0x78, 0xC8, 0x118,
        0x28, 0x118
    };

    public static final int[] slotY = {
        0x13, 0x13, 0x13, 0x13, 0x35, 0x35, 0x35, 0x35,
        0x58, 0x58, 0x58, 0x58, 0x7B, 0x7B, 0x7B, 0x7B,
        0x9D, 0x9D
    };

    public static final int[] commentIconSrcX = {
        0, 0x1B, 0x31, 0x4A, 0x61, 0x76
    };

    public static final int[] topRowSrcY = {
        0,0,0,0,0,0
    };

    public static final int[] commentIconWidth = {
        0x1B, 0x16, 0x19, 0x17, 0x15, 0x12
    };

    public static final int[] cellBgSrcX = {
        0,0,0,0
    };

    public static final int[] cellBgSrcY = {
        0x1B, 0, 0x36, 0x51
    };

    public static final int[] cellBgWidth = {
        0x18, 0x18, 0x18, 0x18
    };

    public static final int[] cellBgHeight = {
        0x1B, 0x1B, 0x1B, 0x1B
    };

    public GameState(long seed) {
        // Equal seeds give equal sequences from nextBits and nextInt.
        this.setSeed(seed);
    }

    public static byte[] loadGame() {
        MIDlet midlet = AppContext.app;
        // Any value for the More-Games property turns the flag on.
        if(midlet.getAppProperty("More-Games") != null) {
            hasMoreGames = true;
        }
        // Default returned when no matching game record is read: a single zero byte.
        byte[] data = new byte[]{0};
        saveHeader = Resources.toBytes(midlet.getAppProperty("MIDlet-Version"));
        // Sized to the current header, so exactly that many stored bytes are read back for
        // comparison.
        byte[] savedHeader = new byte[saveHeader.length];
        byte version = 0;
        try {
            RecordStore datStore = RecordStore.openRecordStore("ObrFishTycoonDat", true/*createIfNecessary*/);
            // A new store gets record 1, holding the current header followed by the default
            // saveBuffer.
            if (datStore.getNumRecords() == 0) {
                GameState.writeSaveRecord(datStore, false);
            } else {
                byte[] record = datStore.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                dataStream.read(savedHeader);
                String saved = Resources.toText(savedHeader);
                String current = Resources.toText(saveHeader);
                // Only a matching header restores saveBuffer and the counters. Otherwise version
                // becomes 1, the defaults stay in memory and the game record below is not read.
                if (saved.equals(current)) {
                    dataStream.read(GameState.saveBuffer);
                    GameState.unpackCounters();
                } else {
                    version = 1;
                }
            }
            datStore.closeRecordStore();
            RecordStore gameStore = RecordStore.openRecordStore("ObrFishTycoonGame", true/*createIfNecessary*/);
            if (gameStore.getNumRecords() == 0) {
                // An empty game store gets a one-byte placeholder as record 1, which saveGame
                // later overwrites in place.
                gameStore.addRecord(data, 0, data.length);
            } else if (version == 0) {
                data = gameStore.getRecord(1);
                GameState.readSaveData(data);
            }
            gameStore.closeRecordStore();
        } catch (Exception e) {
        }
        // Returns the raw game record when it was read, else the one-byte default; errors are
        // swallowed, keeping whatever was loaded before the failure.
        return data;
    }

    /**
     * The data store takes the packed counters and saveBuffer; the game store takes settings,
     * money and startTime, in the order readSaveData reads them back. Errors are
     * swallowed, so a failed save leaves the earlier records as they were.
     */
    public static void saveGame() {
        String datStoreName = "ObrFishTycoonDat";
        byte[] saveData = new byte[]{0};
        try {
            RecordStore datStore = RecordStore.openRecordStore(datStoreName, true);
            // Counters are copied into saveBuffer first, so the record written next includes them.
            GameState.packCounters();
            GameState.writeSaveRecord(datStore, true);
            datStore.closeRecordStore();
            String gameStoreName = "ObrFishTycoonGame";
            String saveMode = null;
            RecordStore gameStore = null;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            AppContext.app.musicPlayer.settings.save(dataStream);
            dataStream.writeInt(GameState.money);
            dataStream.writeLong(GameState.startTime);
            saveData = byteStream.toByteArray();
            byteStream.close();
            dataStream.close();
            gameStore = RecordStore.openRecordStore("ObrFishTycoonGame", true);
            // setRecord needs record 1 to exist already; loadGame ensures this by adding one to an
            // empty store.
            gameStore.setRecord(1, saveData, 0, saveData.length);
            gameStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * exists selects between adding the first record and overwriting record 1. The record is the
     * header bytes followed by all 64 saveBuffer bytes, the layout loadGame reads back.
     */
    private static void writeSaveRecord(RecordStore store, boolean exists) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.write(saveHeader);
            dataStream.write(saveBuffer);
            byte[] data = byteStream.toByteArray();
            if (!exists) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            byteStream.close();
            dataStream.close();
        } catch (Exception e) {
        }
    }

    public static int getSaveByte(int index) {
        // index must be within 0..63, the length of saveBuffer.
        return saveBuffer[index];
    }

    public static void setSaveByte(int value, int index) {
        // Only the low 8 bits of value are kept, so 300 is stored as 44.
        saveBuffer[index] = (byte) value;
    }

    public void setSeed(long seed) {
        // XOR with the multiplier and masking to 48 bits, as java.util.Random does, so a seed
        // yields the same sequence every run.
        this.randSeed = (seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
    }

    // main save buffer
    private static byte[] saveBuffer = {
        (byte)0xFF, 0x14, 0x01, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Reads the settings, then money as an int, then startTime as a long, matching saveGame's
     * write order. Null data leaves everything unchanged, and a record too short for money or
     * startTime leaves the unread fields as they were.
     */
    public static void readSaveData(byte[] data) {
        DataInputStream dataStream = null;
        ByteArrayInputStream byteStream = null;
        try {
            if (data != null) {
                byteStream = new ByteArrayInputStream(data);
                dataStream = new DataInputStream(byteStream);
                AppContext.app.musicPlayer.settings.load(dataStream);
                GameState.money = dataStream.readInt();
                GameState.startTime = dataStream.readLong();
            }
            if (byteStream != null) {
                byteStream.close();
            }
            if (dataStream != null) {
                dataStream.close();
            }
        } catch (Exception e) {
        }
    }

    public static long getElapsedSeconds() {
        GameState.nowMillis = System.currentTimeMillis();
        // If the clock is earlier than startTime, startTime moves to now so the result is 0
        // instead of negative; otherwise 90500 ms elapsed gives 90.
        if (GameState.nowMillis < GameState.startTime) {
            GameState.startTime = GameState.nowMillis;
        }
        return (GameState.nowMillis - GameState.startTime) / 1000L;
    }

    // Stores each non-negative counter little-endian into the save buffer
    private static void packCounters() {
        // The index 8 + i + offset, with offset growing by 3, puts counter i at bytes 12 + 4i to
        // 15 + 4i, so the 13 counters fill bytes 12..63, the end of saveBuffer. Example: counter 1
        // holding 300 writes 44, 1, 0, 0 to bytes 16..19.
        int offset = 4;
        int i = 0;
        for (; i < GameState.counters.length; i++) {
            int value = GameState.counters[i];
            // Negative counters are skipped, so their bytes keep the previously stored value.
            if (value >= 0) {
                GameState.saveBuffer[8 + i + offset] = (byte) (value & 0xFF);
                GameState.saveBuffer[8 + i + 1 + offset] = (byte) (value >> 8 & 0xFF);
                GameState.saveBuffer[8 + i + 2 + offset] = (byte) (value >> 16 & 0xFF);
                GameState.saveBuffer[8 + i + 3 + offset] = (byte) (value >> 24 & 0xFF);
            }
            offset += 3;
        }
    }

    public static void unpackCounters() {
        int offset = 4;
        int i = 0;
        for (; i < GameState.counters.length; i++) {
            // Reassembles the four little-endian bytes at 12 + 4i; masking each byte with 0xFF
            // prevents sign extension.
            GameState.counters[i] = GameState.saveBuffer[8 + i + 0 + offset] & 0xFF | (GameState.saveBuffer[8 + i + 1 + offset] & 0xFF) << 8 | (GameState.saveBuffer[8 + i + 2 + offset] & 0xFF) << 16 | (GameState.saveBuffer[8 + i + 3 + offset] & 0xFF) << 24;
            offset += 3;
        }
    }

    public static int getSpeedSetting() {
        // Byte 1 starts as 0x14, which is 20, so the default buffer gives 10.
        switch (GameState.getSaveByte(1)) {
            case 19: {
                return 15;
            }
            case 21: {
                return 5;
            }
            case 22: {
                return 10000;
            }
            default: {
                return 10;
            }
        }
    }

    public static void resetCounters() {
        // Clears bytes 5..11, the gap before the first counter. The counters are then zeroed in
        // memory only; their bytes in saveBuffer change at the next packCounters.
        for (int i = 0; i < 7; i++) {
            GameState.setSaveByte(0, 5 + i);
        }
        for (int i = 0; i < GameState.counters.length; i++) {
            GameState.counters[i] = 0;
        }
    }

    public static int fixedMultiply(int a, int b) {
        // 16.16 fixed point: 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0); the long
        // product avoids overflow before the shift.
        return (int) ((long) a * b >> 16);
    }

    public static int fixedDivide(int dividend, int divisor) {
        // Shifting the dividend left by 32 and the quotient right by 16 keeps 16 fractional bits,
        // so 0x30000 / 0x20000 gives 0x18000 (1.5). A zero divisor throws ArithmeticException.
        return (int) (((long) dividend << 32) / divisor >> 16);
    }

    public int nextBits(int numBits) {
        this.randSeed = this.randSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL; // 48-bit linear congruential step
        // Returns the top numBits of the 48-bit state; 31 bits always give a non-negative int.
        return (int) (this.randSeed >>> 48 - numBits);
    }

    public int nextInt(int n) {
        // n & -n equals n only for powers of two and 0. In that case the top 31 bits are scaled
        // into range, so n = 8 takes the top 3 bits.
        if ((n & -n) == n) {
            return (int) ((long) n * this.nextBits(31) >> 31);
        }
        int bits;
        int m;
        do {
            bits = this.nextBits(31);
            m = bits % n;
        } while (bits - m + (n - 1) < 0);
        return m;
    }
}
