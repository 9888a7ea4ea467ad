import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One fish, or the mascot. Attributes: 0 age (0 to 19, grown at 19), 1 species (0 to 20),
 * 2 kind (0 to 20, 19 is none), 3 hunger (hungry from 2), 4 sickness (sick above 0). The traits
 * pack the kind and species of both parents, one byte each: 24 and 16 for the first, 8 and 0 for
 * the second. Positions are 16.16 fixed point.
 */
class Card {

    static final int MATURE_AGE = 19;
    /**
     * The counter is shared by all cards. load raises it past every serial it reads, so new fish
     * never reuse a loaded serial.
     */
    private static long nextSerial = 0;

    private GameState state;
    /**
     * A serial of -1 marks an empty or released slot. isMature and the care rules skip such a
     * card.
     */
    public long serial = -1;
    private int[] attributes = new int[5];
    private int traits;
    public int posX;
    public int posY;
    public int speedX;
    public int speedY;
    /**
     * This is a 16.16 step for the animation counter. 65536 / 4190 is about 15.6, so the frame bit
     * flips about every 16 frames.
     */
    public int animSpeed = 4190;
    public int activeTicks;
    private int frame;

    Card(GameState state) {
        this.state = state;
    }

    /** Makes this a new fish of the given species and kind, bred from the packed parents. */
    void create(int species, int kind, int traits) {
        this.serial = nextSerial++;
        // A fresh array starts age, hunger and sickness at 0, and it is never shared with the card
        // this one was copied from.
        this.attributes = new int[5];
        this.attributes[1] = species;
        this.attributes[2] = kind;
        this.traits = traits;
    }

    void copyFrom(Card other) {
        this.serial = other.serial;
        this.attributes = new int[5];
        System.arraycopy(other.attributes, 0, this.attributes, 0, 5);
        this.traits = other.traits;
        this.posX = other.posX;
        this.posY = other.posY;
        this.speedX = other.speedX;
        this.speedY = other.speedY;
    }

    public int getAttribute(int index) {
        return this.attributes[index];
    }

    public void setAttribute(int index, int value) {
        this.attributes[index] = value;
    }

    public int getTrait(int shift) {
        // Shift 24 or 16 gives the first parent's kind or species; 8 or 0 gives the second
        // parent's.
        return this.traits >> shift & 0xFF;
    }

    public boolean isMature() {
        // An empty slot never counts as grown, even with age 19.
        return this.serial >= 0L && this.attributes[0] >= MATURE_AGE;
    }

    public boolean isHungry() {
        return this.attributes[3] >= 2;
    }

    public boolean isSick() {
        return this.attributes[4] > 0;
    }

    public boolean isHealthy() {
        return !isHungry() && !isSick();
    }

    /**
     * The name: kind and species in the language's word order, the kind left out when none. The
     * byte the callers pass (70) has no part in it.
     */
    public byte[] getDescription(byte limit) {
        Resources res = AppContext.app.resources;
        byte[] fish = res.loadEntry(51 + this.attributes[1]);
        if (this.attributes[2] == 19) {
            return fish;
        }
        byte[] kind = res.loadEntry(72 + this.attributes[2]);
        return Resources.reversed ? res.combineSeparated(fish, kind, (byte) 5) : res.combineSeparated(kind, fish, (byte) 5);
    }

    public int getWidth() {
        return isMature() ? 50 : 30;
    }

    public int getHeight() {
        return GameState.fishHeight[isMature() ? 2 : 1][this.attributes[1]];
    }

    /** The sprite's source x in the fish sheet: two 50-pixel frames, the second while moving. */
    int getFrameX() {
        return GameState.fishX[this.attributes[1]] + (this.frame >> 16 & 1) * 50;
    }

    /** Sets the fish moving to (x, y) at speed pixels a frame. */
    public void moveTo(int x, int y, int speed) {
        // Example: from x 0, moveTo(100, 0, 8) gives distance 100, 13 ticks and speedX 504123
        // (about 7.7 px).
        int dx = (x << 16) - this.posX;
        int dy = (y << 16) - this.posY;
        int distance = Math.max(Math.abs(dx), Math.abs(dy)) >> 16;
        // The +1 keeps the tick count above zero when distance < speed, which avoids a division by
        // zero.
        this.activeTicks = distance / speed + 1;
        this.speedX = dx / this.activeTicks;
        this.speedY = dy / this.activeTicks;
    }

    /**
     * Swims one frame: a move set by moveTo runs out first and then stops, so that the fish takes
     * up a speed of its own; it drifts at that speed, turning now and then (one chance in
     * turnChance), and turns back at the edges of the band from top to bottom, 320 pixels wide.
     */
    public void wander(int maxSpeed, int vertical, int turnChance, int minSpeed, int top, int bottom, boolean bounded) {
        boolean arrives = false;
        if (this.activeTicks > 0) {
            arrives = --this.activeTicks == 0;
        } else {
            // A speed of 0 (left when a move ends) forces a fresh speed at once.
            if (this.speedX == 0 || this.state.nextInt(turnChance) == 0) {
                // The speed is drawn from minSpeed to maxSpeed, both inclusive, so maxSpeed must
                // not be below minSpeed.
                int speed = minSpeed + this.state.nextInt(maxSpeed - minSpeed + 1);
                this.speedX = this.state.nextInt(2) == 0 ? speed : -speed;
                this.speedY = this.state.nextInt(2 * vertical + 1) - vertical;
            }
            int x = this.posX >> 16;
            int y = this.posY >> 16;
            // The direction flips only while the fish heads further out, so a fish past an edge is
            // not flipped back and forth.
            if (bounded && (x < 0 && this.speedX < 0 || x > 320 - getWidth() && this.speedX > 0)) {
                this.speedX = -this.speedX;
            }
            if (y < top && this.speedY < 0 || y > bottom - getHeight() && this.speedY > 0) {
                this.speedY = -this.speedY;
            }
        }
        this.posX += this.speedX;
        this.posY += this.speedY;
        this.frame += this.animSpeed;
        // Zeroed only after the last step, so the fish still makes its final move toward the
        // target.
        if (arrives) {
            this.speedX = 0;
            this.speedY = 0;
        }
    }

    public void setSpeed(int speed) {
        this.animSpeed = GameState.fixedMultiply(4190, speed);
    }

    /**
     * The field order must match load. speedY, activeTicks and the animation counter are not
     * stored.
     */
    public void save(DataOutputStream stream) throws IOException {
        stream.writeLong(this.serial);
        for (int i = 0; i < 5; i++) {
            stream.writeInt(this.attributes[i]);
        }
        stream.writeInt(this.traits);
        stream.writeInt(this.posX);
        stream.writeInt(this.posY);
        stream.writeInt(this.speedX);
    }

    public void load(DataInputStream stream) throws IOException {
        this.serial = stream.readLong();
        for (int i = 0; i < 5; i++) {
            this.attributes[i] = stream.readInt();
        }
        this.traits = stream.readInt();
        this.posX = stream.readInt();
        this.posY = stream.readInt();
        this.speedX = stream.readInt();
        if (this.serial >= nextSerial) {
            nextSerial = this.serial + 1;
        }
    }
}
