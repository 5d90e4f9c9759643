package unnamed;

/**
 * One entry of the action table: its filters, its two stages of lines with their closing
 * assignments, and where it stands. Numeric fields default to -1, or 0 for kind and stage, and
 * arrays default to null.
 */
public final class ActionEntry
{
  /**
   * Kind and stage start at 0; every other number starts at -1, and every array starts null.
   */
  byte kind = 0;
  short actorId = -1;
  byte actorRange = -1;
  short firstTargetId = -1;
  short secondTargetId = -1;
  byte targetRange = -1;
  /**
   * Both filter conditions start empty rather than null, so they can be compared or split without
   * a null check.
   */
  String firstCondition = "";
  String secondCondition = "";
  short[] firstAssignTypes = null;
  String[] firstLines = null;
  String[] firstConditions = null;
  String[] firstPaths = null;
  String[] firstExpressions = null;
  byte[] firstModes = null;
  byte[] firstPortraits = null;
  short[] firstEndAssignTypes = null;
  String[] firstEndPaths = null;
  String[] firstEndExpressions = null;
  String[] firstEndConditions = null;
  String[] secondLines = null;
  byte[] secondModes = null;
  byte[] secondPortraits = null;
  short[] secondAssignTypes = null;
  String[] suffixes = null;
  String[] secondPaths = null;
  String[] secondExpressions = null;
  short[] secondEndAssignTypes = null;
  String[] secondEndPaths = null;
  String[] secondEndExpressions = null;
  String[] secondEndConditions = null;
  /**
   * The stage starts at 0 and the step at -1.
   */
  byte stage = 0;
  short step = -1;

  /**
   * The argument is not used, so every field keeps its default.
   */
  public ActionEntry(ActionTable table)
  {
  }
}
