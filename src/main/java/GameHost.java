import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the settings and the saved game in the record store "boltman". Record 1 holds the three
 * settings (sound, vibration, speed), record 2 the run. A run counts as a saved game when its
 * marker is 671289.
 */
public class GameHost {
    GameCanvas canvas;

    public GameHost(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Loads the stored settings into savedState[3..5] and the fields they drive. On a first run
     * there is no store and the canvas keeps its defaults.
     */
    void loadSettings() {
        DataInputStream in = read(1);
        if (in == null) {
            return;
        }
        try {
            for (int i = 3; i < 6; i++) {
                canvas.savedState[i] = in.readInt();
            }
            canvas.soundEnabled = canvas.savedState[3];
            canvas.vibrationEnabled = canvas.savedState[4];
            canvas.speed = canvas.savedState[5];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * At the end of the logos: the title and the menu learn whether a saved game exists.
     */
    void loadSaveMarker() {
        DataInputStream in = read(2);
        try {
            if (in != null && in.readInt() == 671289) {
                canvas.saveMarker = 671289;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 3; i < 6; i++) {
                out.writeInt(canvas.savedState[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        write(1, bytes.toByteArray());
    }

    /**
     * Restores the whole run when a saved game exists.
     */
    void load() {
        DataInputStream in = read(2);
        if (in == null) {
            return;
        }
        try {
            if (in.readInt() != 671289) {
                return;
            }
            canvas.saveMarker = 671289;
            GameCanvas c = canvas;
            c.threatBonus = in.readInt();
            c.maxHp = in.readInt();
            c.hp = in.readInt();
            c.displayedHp = in.readInt();
            c.maxEnergy = in.readInt();
            c.energy = in.readInt();
            c.displayedEnergy = in.readInt();
            c.score = in.readInt();
            c.clearCount = in.readInt();
            c.phase = in.readInt();
            c.combo = in.readInt();
            c.tipsShown = in.readInt();
            c.needRefresh = in.readInt();
            c.enemyCount = in.readInt();
            c.moveCount = in.readInt();
            c.helperSlot = in.readInt();
            c.companionSlot = in.readInt();
            c.goldCoins = in.readInt();
            c.boltCount = in.readInt();
            c.radioCharges = in.readInt();
            c.chapter = in.readInt();
            c.roomId = in.readInt();
            readInts(in, c.skillLevels);
            readInts(in, c.skillBolts);
            readInts(in, c.skillProgress);
            for (int i = 0; i < c.roomRanks.length; i++) {
                readInts(in, c.roomRanks[i]);
            }
            readInts(in, c.history);
            readInts(in, c.firstDropState);
            readInts(in, c.progressFlags);
            readInts(in, c.itemSlots);
            readInts(in, c.equipmentSlots);
            readInts(in, c.partMask);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the run with the canvas's current marker.
     */
    void save() {
        GameCanvas c = canvas;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(c.saveMarker);
            out.writeInt(c.threatBonus);
            out.writeInt(c.maxHp);
            out.writeInt(c.hp);
            out.writeInt(c.displayedHp);
            out.writeInt(c.maxEnergy);
            out.writeInt(c.energy);
            out.writeInt(c.displayedEnergy);
            out.writeInt(c.score);
            out.writeInt(c.clearCount);
            out.writeInt(c.phase);
            out.writeInt(c.combo);
            out.writeInt(c.tipsShown);
            out.writeInt(c.needRefresh);
            out.writeInt(c.enemyCount);
            out.writeInt(c.moveCount);
            out.writeInt(c.helperSlot);
            out.writeInt(c.companionSlot);
            out.writeInt(c.goldCoins);
            out.writeInt(c.boltCount);
            out.writeInt(c.radioCharges);
            out.writeInt(c.chapter);
            out.writeInt(c.roomId);
            writeInts(out, c.skillLevels);
            writeInts(out, c.skillBolts);
            writeInts(out, c.skillProgress);
            for (int i = 0; i < c.roomRanks.length; i++) {
                writeInts(out, c.roomRanks[i]);
            }
            writeInts(out, c.history);
            writeInts(out, c.firstDropState);
            writeInts(out, c.progressFlags);
            writeInts(out, c.itemSlots);
            writeInts(out, c.equipmentSlots);
            writeInts(out, c.partMask);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        write(2, bytes.toByteArray());
    }

    /**
     * Deletes the saved game; the caller stores the settings again.
     */
    void clear() {
        canvas.saveMarker = 0;
        try {
            RecordStore.deleteRecordStore("boltman");
        } catch (Exception ex) {
            // there was no store yet
        }
    }

    static void readInts(DataInputStream in, int[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    static void writeInts(DataOutputStream out, int[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    /**
     * Returns record id as a stream, or null when the store or the record does not exist.
     */
    DataInputStream read(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("boltman", false);
            try {
                if (store.getNumRecords() < id) {
                    return null;
                }
                return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Stores data as record id, adding the records before it when the store is new.
     */
    void write(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("boltman", true);
            try {
                while (store.getNumRecords() < id) {
                    store.addRecord(new byte[0], 0, 0);
                }
                store.setRecord(id, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
