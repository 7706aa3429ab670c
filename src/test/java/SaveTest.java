/*
 * Plays a free game in slot 2, saves it from the board through the in-game menu, then reads record
 * 1 of the "save" store and checks where the slot glyphs, piece positions and empty challenge
 * slots sit. A newly built canvas must then report slot 2 as used and named. saveFromTheBoard has
 * to start on the board, since it asserts the menu scene 3 after the left soft key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends PhoneTest {

    /** From the board: the in-game menu's entry 2. */
    static void saveFromTheBoard() throws Exception {
        key(LEFT_SOFT);
        assertEquals("the in-game menu", 3, scene());
        // RIGHT is pressed until the menu cursor reads 2, whatever entry it starts on.
        while (!Integer.valueOf(2).equals(get(ChessCanvas.class, "cursorX"))) {
            key(RIGHT);
        }
        key(FIRE);
    }

    static byte[] saveRecord() throws Exception {
        // Opened with createIfNecessary false, so this throws unless a save has already created
        // the store.
        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void aSaveWritesTheChosenSlotAndARestartShowsItUsedWithItsName() throws Exception {
        toMainMenu();
        newFreeGame(2);
        // Copied before saving, so the expected bytes cannot change along with the slot array.
        byte[] glyphs = ChessCanvas.saveSlots[2].clone();
        saveFromTheBoard();
        byte[] record = saveRecord();
        assertEquals(501, record.length);
        assertArrayEquals("slot index 2 starts at byte 139", glyphs, Arrays.copyOfRange(record, 139, 142));
        for (int k = 0; k < 32; k++) {
            int[] at = XiangqiGame.piecePositions[k];
            // Each piece packs column and row into one byte, high nibble first; {4, 9} gives 0x49,
            // or 73.
            assertEquals((byte) ((at[0] << 4) + at[1]), record[146 + k]);
        }
        assertArrayEquals("the challenge slots stay empty", new byte[172], Arrays.copyOfRange(record, 229, 401));

        // A new canvas must rebuild slotUsed and slotNames from the stored record alone.
        ChessCanvas restarted = new ChessCanvas();
        assertTrue(((boolean[]) get(restarted, "slotUsed"))[2]);
        assertEquals("周曹", ((String[]) get(restarted, "slotNames"))[2]);
    }
}
