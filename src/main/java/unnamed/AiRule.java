package unnamed;

import java.util.Vector;

/**
 * One AI cell of the AI file: parallel entries of distance window, source filter, action
 * sequence and duration, filled by LogicTable.loadAi.
 */
final class AiRule {
   /**
    * Element i of every array here belongs to the same AI entry.
    */
   short[] minDistances;
   short[] maxDistances;
   short[] sourceTypes;
   short[] sourceActions;
   short[] durations;
   Vector sequences;

   AiRule(LogicTable table) {
   }
}
