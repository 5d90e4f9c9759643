package unnamed;

/**
 * Holds action data fields with package access. Numeric fields default to -1, or 0 for kind and
 * level, and arrays default to null.
 */
public final class Tables
{
  byte kind = 0;
  short limit = -1;
  byte type = -1;
  short width = -1;
  short height = -1;
  byte mode = -1;
  String label = "";
  String title = "";
  short[] codes = null;
  String[] names = null;
  String[] keys = null;
  String[] labels = null;
  String[] hints = null;
  byte[] sizes = null;
  byte[] offsets = null;
  short[] cols = null;
  String[] headers = null;
  String[] footers = null;
  String[] notes = null;
  String[] prefixes = null;
  byte[] flagBytes = null;
  byte[] stamps = null;
  short[] indices = null;
  String[] suffixes = null;
  String[] lines = null;
  String[] texts = null;
  short[] ids = null;
  String[] alts = null;
  String[] groups = null;
  String[] rows = null;
  byte level = 0;
  short count = -1;

  /**
   * The argument is not used, so every field keeps its default.
   */
  public Tables(ActionTable table)
  {
  }
}
