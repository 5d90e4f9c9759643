/*
 * Keeps named values as two-short entries: a kind (0 for integer, 1 for boolean) and the value,
 * with booleans stored as 1 or 0. load fills the store from a binary stream, and the getters read
 * entries back. A missing name makes getString and getInt print the name and return a default, and
 * makes getKind return -1.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class ValueStore {
  private Hashtable values = null;

  public ValueStore()
  {
    this.values = new Hashtable();
  }

  /**
   * Both values are narrowed to short, so an int outside -32768 to 32767 wraps.
   */
  private static short[] pack(int type, int value) {
    short[] valueSet = new short[2];
    valueSet[0] = (short)type;
    valueSet[1] = (short)value;
    return valueSet;
  }

  public final void putInt(String variable, int value)
  {
    this.values.put(variable, pack(0, value));
  }

  public final void putBoolean(String variable, boolean value)
  {
    this.values.put(variable, pack(1, value ? 1 : 0));
  }

  /**
   * A boolean entry comes back as "1" or "0"; a missing name fails on null, prints the name and
   * returns an empty string.
   */
  public final String getString(String variable)
  {
    try {
      short[] entry = (short[])this.values.get(variable);

      return new StringBuffer().append(entry[1]).toString();
    }
    catch (Exception ex) {
      System.out.println(variable);
    }return "";
  }

  public final int getInt(String variable)
  {
    try {
      short[] entry = (short[])this.values.get(variable);

      return entry[1];
    }
    catch (Exception ex) {
      System.out.println(variable);
    }return 0;
  }

  public final byte getKind(String variable)
  {
    short[] entry = (short[])this.values.get(variable);

    if (entry != null)
      return (byte)entry[0];
    return -1;
  }

  /**
   * Reads a short count, then for each entry a short length, that many name bytes, a kind byte and
   * a short value. Any kind other than 1 is stored as an integer. The name is decoded with the
   * platform default charset, and an error stops loading while keeping the entries already read.
   */
  public final void load(DataInputStream ds) {
    try {
      int size = ds.readShort();

      for (int i = 0; i < size; ++i) {
        int length = ds.readShort();
        byte[] nameBytes = new byte[length];

        ds.readFully(nameBytes);
        String variable = new String(nameBytes);
        byte type = ds.readByte();
        short value = ds.readShort();

        if (type == 1)
          putBoolean(variable, value == 1);
        else
          putInt(variable, value);
      }
    }
    catch (Exception ex)
    {
      System.out.println(ex.toString());
    }
  }
}
