package unnamed;

/**
 * Holds action data fields with package access. Numeric fields default to -1, or 0 for kind and
 * type, and arrays default to null.
 */
public final class Tables
{
  byte kind = 0;
  short id = -1;
  byte categoryId = -1;
  short amount = -1;
  short list = -1;
  byte level = -1;
  String scriptName = "";
  String description = "";
  short[] targets = null;
  String[] calcHpTarget = null;
  String[] calcMpTarget = null;
  String[] calcHpDamage = null;
  String[] calcMpDamage = null;
  byte[] calcAtkDamage = null;
  byte[] success = null;
  short[] hitCount = null;
  String[] reference = null;
  String[] variance = null;
  String[] guard = null;
  String[] hitRate = null;
  byte[] critRate = null;
  byte[] evasion = null;
  short[] rewardItem = null;
  String[] message = null;
  String[] commands = null;
  String[] parameter = null;
  short[] duration = null;
  String[] cost = null;
  String[] calcAtkTarget = null;
  String[] calcAtkSpeed = null;
  byte type = 0;
  short rank = -1;

  /**
   * The argument is not used, so every field keeps its default.
   */
  public Tables(ActionTable obj)
  {
  }
}
