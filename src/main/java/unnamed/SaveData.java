/*
 * Keeps game saves in one record store of fourteen records, each holding a list of strings written
 * with writeUTF and closed by an "out" marker. initStore has to run first, since every read and
 * write maps a slot and a kind to a record ID that it fills in. Slot 0 holds the shared slot list,
 * and the numbered slots hold player values, extra stats and stage progress. Each save method
 * turns state held in GameScreen or GameEngine into strings, and each load method parses them
 * back, player values going into GameScreen.carriedValues rather than into the player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData {
    /**
     * Returns true only when the store already held at least 14 records; creating the records, or
     * any error, returns false.
     */
    public static boolean initStore()
    {
        RecordStore recordstore = null;
        try
        {
            int numRecords;
            // A store with fewer than 14 records gets 14 new one-byte records, and their IDs are
            // kept in recordIDs.
            if((numRecords = (recordstore = RecordStore.openRecordStore("HLWARPG16", true)).getNumRecords()) == 0 || numRecords < recordIDs.length)
            {
                byte placeholder[] = new byte[1];
                for(byte index = 0; index < recordIDs.length; index++)
                    recordIDs[index] = recordstore.addRecord(placeholder, 0, placeholder.length);

                recordstore.closeRecordStore();
                // The ID list is written as fourteen ints into the record that index 0 points to,
                // so that record does not follow the string format.
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                try
                {
                    for(byte index = 0; index < recordIDs.length; index++)
                        dataoutputstream.writeInt(recordIDs[index]);

                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                byte data[] = bytearrayoutputstream.toByteArray();
                try
                {
                    (recordstore = RecordStore.openRecordStore("HLWARPG16", true)).setRecord(recordIDs[0], data, 0, data.length);
                    recordstore.closeRecordStore();
                }
                catch(RecordStoreException recordstoreexception)
                {
                    recordstoreexception.printStackTrace();
                    closeStore(recordstore);
                }
                return false;
            } else
            {
                // An existing store is taken to number its records 1 to 14 in creation order; the
                // first record is opened, but its stored ID list is not parsed.
                RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(recordenumeration.nextRecordId())));
                for(int j = 0; j < recordIDs.length; j++)
                    recordIDs[j] = j + 1;

                datainputstream.close();
                recordstore.closeRecordStore();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            closeStore(recordstore);
            return false;
        }
        return true;
    }

    /**
     * Flattens saveSlots row by row; with three columns, row 1 column 2 lands at index 5. Every
     * row must be as long as row 0.
     */
    public static void saveSlotList()
    {
        // The two empty fields at the end are written as padding. loadSlotList does not read them.
        String values[] = new String[GameScreen.saveSlots.length * GameScreen.saveSlots[0].length + 2];
        for(int i = 0; i < GameScreen.saveSlots.length; i++)
        {
            for(int j = 0; j < GameScreen.saveSlots[i].length; j++)
                values[i * GameScreen.saveSlots[i].length + j] = GameScreen.saveSlots[i][j];

        }

        values[GameScreen.saveSlots.length * GameScreen.saveSlots[0].length] = "";
        values[GameScreen.saveSlots.length * GameScreen.saveSlots[0].length + 1] = "";
        writeRecord(0, 1, values);
    }

    /**
     * Reads the same row-major layout back; a missing or unreadable record leaves saveSlots as it
     * was.
     */
    public static void loadSlotList()
    {
        String values[];
        if((values = readRecord(0, 1)) != null)
        {
            int columns = GameScreen.saveSlots[0].length;
            for(byte row = 0; row < GameScreen.saveSlots.length; row++)
            {
                for(byte column = 0; column < GameScreen.saveSlots[row].length; column++)
                    GameScreen.saveSlots[row][column] = values[row * columns + column];

            }

        }
    }

    /**
     * Each player value is stored as its decimal text.
     */
    public static void savePlayerValues(int slot)
    {
        String values[] = new String[GameScreen.gameWorld.player.values.length];
        for(int j = 0; j < values.length; j++)
            values[j] = (new StringBuffer()).append(GameScreen.gameWorld.player.values[j]).toString();

        writeRecord(slot, 2, values);
    }

    public static void loadPlayerValues(int slot)
    {
        String values[];
        // On a failed read a message is printed and carriedValues keeps its old contents.
        if((values = readRecord(slot, 2)) == null)
        {
            System.out.println((new StringBuffer()).append("\u8BFB\u53D6\u7B2C").append(slot).append("\u6761\u89D2\u8272\u8BB0\u5F55\u6570\u636E\u5931\u8D25").toString());
            return;
        }
        // Replaces carriedValues with a new array; empty or null entries become 0, so "12" and ""
        // read as 12 and 0.
        GameScreen.carriedValues = new int[values.length];
        for(int j = 0; j < values.length; j++)
            if(values[j] != null && !values[j].equals(""))
                GameScreen.carriedValues[j] = Integer.parseInt(values[j]);
            else
                GameScreen.carriedValues[j] = 0;

    }

    /**
     * Writes the cleared stages, then a "Break" marker, then the visited stone gates, so the array
     * has one extra place for the marker.
     */
    public static void saveProgress(int slot)
    {
        String values[] = new String[(GameScreen.clearedStages.size() + 1) + GameScreen.visitedStoneGates.size()];
        int next = 0;
        for(int k = 0; k < GameScreen.clearedStages.size(); k++)
        {
            values[next] = (String)GameScreen.clearedStages.elementAt(k);
            next++;
        }

        values[next] = "Break";
        next++;
        for(int l = 0; l < GameScreen.visitedStoneGates.size(); l++)
        {
            values[next] = (String)GameScreen.visitedStoneGates.elementAt(l);
            next++;
        }

        writeRecord(slot, 5, values);
    }

    /**
     * The array is sized by the map's entry count, while twelve fixed keys fill indices 0 to 11 in
     * the order that loadStats reads them back.
     */
    public static void saveStats(int slot)
    {
        String values[];
        (values = new String[GameEngine.defaultStats.size()])[0] = (String)GameEngine.defaultStats.get("hp");
        values[1] = (String)GameEngine.defaultStats.get("MaxHP");
        values[2] = (String)GameEngine.defaultStats.get("mp");
        values[3] = (String)GameEngine.defaultStats.get("MaxMP");
        values[4] = (String)GameEngine.defaultStats.get("def");
        values[5] = (String)GameEngine.defaultStats.get("MaxDef");
        values[6] = (String)GameEngine.defaultStats.get("Dodge");
        values[7] = (String)GameEngine.defaultStats.get("MaxDodge");
        values[8] = (String)GameEngine.defaultStats.get("Crit");
        values[9] = (String)GameEngine.defaultStats.get("MaxCrit");
        values[10] = (String)GameEngine.defaultStats.get("atk");
        values[11] = (String)GameEngine.defaultStats.get("Naxatk");
        writeRecord(slot, 4, values);
    }

    public static void loadProgress(int slot)
    {
        String values[];
        if((values = readRecord(slot, 5)) == null)
        {
            System.out.println((new StringBuffer()).append("\u8BFB\u53D6\u7B2C").append(slot).append("\u6761\u573A\u666F\u6570\u636E\u5931\u8D25").toString());
            return;
        }
        // Both lists are emptied first, so the stored lists replace the current ones. "a",
        // "Break", "g" gives cleared stage a and stone gate g; entries after a second marker and
        // empty entries are dropped.
        GameScreen.clearedStages.removeAllElements();
        GameScreen.visitedStoneGates.removeAllElements();
        int part = 0;
        for(int k = 0; k < values.length; k++)
            if(values[k] != null && !values[k].equals(""))
                if(values[k].equals("Break"))
                    part++;
                else
                if(part == 0)
                    GameScreen.clearedStages.addElement(values[k]);
                else
                if(part == 1)
                    GameScreen.visitedStoneGates.addElement(values[k]);

    }

    public static void loadStats(int slot)
    {
        String values[];
        if((values = readRecord(slot, 4)) == null)
        {
            System.out.println((new StringBuffer()).append("\u8BFB\u53D6\u7B2C").append(slot).append("\u6761\u9644\u52A0\u5C5E\u6027\u6570\u636E\u5931\u8D25").toString());
            return;
        } else
        {
            // The map is cleared first, so after a load it holds only these twelve keys.
            GameEngine.defaultStats.clear();
            GameEngine.defaultStats.put("hp", values[0]);
            GameEngine.defaultStats.put("MaxHP", values[1]);
            GameEngine.defaultStats.put("mp", values[2]);
            GameEngine.defaultStats.put("MaxMP", values[3]);
            GameEngine.defaultStats.put("def", values[4]);
            GameEngine.defaultStats.put("MaxDef", values[5]);
            GameEngine.defaultStats.put("Dodge", values[6]);
            GameEngine.defaultStats.put("MaxDodge", values[7]);
            GameEngine.defaultStats.put("Crit", values[8]);
            GameEngine.defaultStats.put("MaxCrit", values[9]);
            GameEngine.defaultStats.put("atk", values[10]);
            GameEngine.defaultStats.put("Naxatk", values[11]);
            return;
        }
    }

    /**
     * Returns every string before the "out" marker, or null for kind 0, an empty store or any
     * failure. A placeholder record from initStore has one byte, too short for readUTF, so a
     * record never written also gives null.
     */
    private static String[] readRecord(int slot, int kind)
    {
        if(kind == 0)
            return null;
        // slot 0 uses record 1, every other slot owns four records starting at index 2
        int record = 0;
        // The kind argument is ignored for slot 0. For other slots, kind from 2 to 5 gives an
        // offset from 0 to 3. For example, slot 2 with kind set to 4 uses index 8.
        if(slot == 0)
            record = 1;
        else
        {
            record = (slot - 1 << 2) + 2;
            record += kind - 2;
        }
        RecordStore recordstore = null;
        try
        {
            if((recordstore = RecordStore.openRecordStore("HLWARPG16", true)).getNumRecords() == 0)
            {
                recordstore.closeRecordStore();
                return null;
            }
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(recordIDs[record])));
            Vector vector = new Vector();
            // The marker is matched by value, so a stored value equal to "out" ends the list
            // early.
            for(String s = ""; !s.equals("out");)
            {
                s = datainputstream.readUTF();
                vector.addElement(s);
            }

            // Subtracting one drops the marker itself.
            String result[] = new String[vector.size() - 1];
            for(byte index = 0; index < result.length; index++)
                result[index] = (String)vector.elementAt(index);

            datainputstream.close();
            recordstore.closeRecordStore();
            return result;
        }
        catch(Exception exception)
        {
            closeStore(recordstore);
            return null;
        }
    }

    /**
     * Uses the same slot and kind mapping as readRecord and replaces the whole record with the
     * values followed by the "out" marker.
     */
    private static void writeRecord(int slot, int kind, String values[])
    {
        int record = 0;
        if(slot == 0)
            record = 1;
        else
        {
            record = (slot - 1 << 2) + 2;
            record += kind - 2;
        }
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            for(byte index = 0; index < values.length; index++)
                dataoutputstream.writeUTF(values[index]);

            dataoutputstream.writeUTF("out");
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        byte data[] = bytearrayoutputstream.toByteArray();
        RecordStore recordstore = null;
        try
        {
            (recordstore = RecordStore.openRecordStore("HLWARPG16", true)).setRecord(recordIDs[record], data, 0, data.length);
            recordstore.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
            closeStore(recordstore);
        }
    }

    /**
     * Closes a store that a failed read or write left open; a null or closed store is skipped.
     */
    private static void closeStore(RecordStore recordstore)
    {
        try
        {
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Record IDs by index: 0 holds the ID list, 1 the slot list, and 2 to 13 four records for each
     * of slots 1 to 3.
     */
    private static int recordIDs[] = new int[14];
}
