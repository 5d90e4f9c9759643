package unnamed;

import java.util.Vector;

/**
 * One rule of the logic file: the actor and target filters, then one entry per parameter in
 * each array, filled by LogicTable.loadLogic.
 */
public final class RuleData {
   boolean eventOnly;
   byte mode;
   short sourceType;
   byte sourceRange;
   short sourceAction;
   short targetType;
   byte targetRange;
   short targetAction;
   /**
    * Each array below is indexed alike, so entry i of every array belongs to the same parameter.
    */
   short[] actorTypes;
   byte[] actorRanges;
   boolean[] usesEffect;
   short[] effectIndexes;
   String[] conditions;
   boolean[] pauses;
   boolean[] interactive;
   boolean[] defers;
   byte[] flipsMirror;
   short[] hitStreaks;
   byte[] kindB;
   short[] playerTypes;
   byte[] playerRanges;
   String[] propertyPaths;
   String[] propertyExpressions;
   byte[] eventKinds;
   byte[] nextStates;
   byte[] pansCamera;
   short[] moveToX;
   short[] moveToY;
   /**
    * Unlike the arrays these stay null until loadLogic fills them, since the constructor sets
    * nothing.
    */
   Vector actionSequences;
   Vector nextActionLists;

   RuleData(LogicTable table) {
   }
}
