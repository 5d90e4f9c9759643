package unnamed;

import java.util.Vector;

/**
 * One rule of the logic file: the actor and target filters, then one entry per parameter in
 * each array, filled by LogicTable.loadLogic.
 */
public final class RuleData {
   boolean disabled;
   byte mode;
   short actorType;
   byte targetKind;
   short actorCell;
   short targetType;
   byte targetCellKind;
   short targetCell;
   short[] paramCodes;
   byte[] paramKinds;
   boolean[] paramFlags;
   short[] paramValues;
   String[] paramStrings;
   boolean[] flagA;
   boolean[] flagB;
   boolean[] flagC;
   byte[] kindA;
   short[] valueA;
   byte[] kindB;
   short[] valueB;
   byte[] kindC;
   String[] textA;
   String[] textB;
   byte[] codeA;
   byte[] codeB;
   byte[] codeC;
   short[] valueC;
   short[] valueD;
   Vector payloadA;
   Vector payloadB;

   RuleData(LogicTable table) {
   }
}
