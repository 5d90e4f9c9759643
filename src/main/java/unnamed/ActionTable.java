/*
 * Loads staged rules from a binary resource and, given an actor and a target sprite, picks the
 * next text line a matching rule yields. load must run before resolveAction or getState, since
 * both read entries. resolveAction walks the entries, matches each one against the actor and
 * target, and advances the entry's stage and step; these live on the entry and carry over between
 * calls. Each condition or expression string is first passed to the shared events object's
 * applyPropertyRefs, and only then is the evaluator tested or assigned from. currentIndex,
 * resultMode and resultPortrait record which entry gave the last action and the values returned
 * with it.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Staged action rules read from a resource; each entry moves through stages 0 to 4 across calls to
 * resolveAction.
 */
public final class ActionTable {
   /**
    * Null until load runs; resolveAction reads its length.
    */
   private ActionEntry[] entries = null;
   /**
    * Fetched again from the manager's game events at the start of every resolveAction and used for
    * every condition test and assignment in that call.
    */
   private ExpressionEvaluator evaluator = null;
   private ScreenManager manager = null;
   /**
    * Mode and portrait of the step that last set an action; returned alongside it as decimal
    * strings.
    */
   private byte resultMode = 0;
   private byte resultPortrait = 0;
   /**
    * Index of the entry that last produced an action; -1 until one does.
    */
   private short currentIndex = -1;

   public ActionTable(ScreenManager manager) {
      this.manager = manager;
   }

   /**
    * Reads a short entry count, then for each entry its kind, actor and target ids and ranges, and
    * two condition strings. Four blocks follow, each led by a short item count: first-stage steps,
    * first-stage end assignments, second-stage steps and second-stage end assignments. A count of
    * zero gives empty arrays, so that block later does nothing.
    */
   public final void load(String path) {
      // The stream comes from this class's loader, so path must be an absolute resource path.
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

      try {
         short entryCount = stream.readShort();
         this.entries = new ActionEntry[entryCount];

         for(int i = 0; i < entryCount; ++i) {
            this.entries[i] = new ActionEntry(this);
            this.entries[i].kind = stream.readByte();
            this.entries[i].actorId = stream.readShort();
            this.entries[i].actorRange = stream.readByte();
            this.entries[i].firstTargetId = stream.readShort();
            this.entries[i].targetRange = stream.readByte();
            this.entries[i].secondTargetId = stream.readShort();
            this.entries[i].firstCondition = stream.readUTF();
            this.entries[i].secondCondition = stream.readUTF();
            short count = stream.readShort();
            this.entries[i].firstAssignTypes = new short[count];
            this.entries[i].firstLines = new String[count];
            this.entries[i].firstConditions = new String[count];
            this.entries[i].firstPaths = new String[count];
            this.entries[i].firstExpressions = new String[count];
            this.entries[i].firstModes = new byte[count];
            this.entries[i].firstPortraits = new byte[count];

            int j;
            for(j = 0; j < count; ++j) {
               this.entries[i].firstAssignTypes[j] = stream.readShort();
               this.entries[i].firstLines[j] = stream.readUTF();
               this.entries[i].firstConditions[j] = stream.readUTF();
               this.entries[i].firstPaths[j] = stream.readUTF();
               this.entries[i].firstExpressions[j] = stream.readUTF();
               this.entries[i].firstModes[j] = stream.readByte();
               this.entries[i].firstPortraits[j] = stream.readByte();
            }

            count = stream.readShort();
            this.entries[i].firstEndAssignTypes = new short[count];
            this.entries[i].firstEndPaths = new String[count];
            this.entries[i].firstEndExpressions = new String[count];
            this.entries[i].firstEndConditions = new String[count];

            for(j = 0; j < count; ++j) {
               this.entries[i].firstEndAssignTypes[j] = stream.readShort();
               this.entries[i].firstEndPaths[j] = stream.readUTF();
               this.entries[i].firstEndExpressions[j] = stream.readUTF();
               this.entries[i].firstEndConditions[j] = stream.readUTF();
            }

            count = stream.readShort();
            this.entries[i].secondAssignTypes = new short[count];
            this.entries[i].secondLines = new String[count];
            this.entries[i].suffixes = new String[count];
            this.entries[i].secondPaths = new String[count];
            this.entries[i].secondExpressions = new String[count];
            this.entries[i].secondModes = new byte[count];
            this.entries[i].secondPortraits = new byte[count];

            for(j = 0; j < count; ++j) {
               this.entries[i].secondAssignTypes[j] = stream.readShort();
               this.entries[i].secondLines[j] = stream.readUTF();
               this.entries[i].suffixes[j] = stream.readUTF();
               this.entries[i].secondPaths[j] = stream.readUTF();
               this.entries[i].secondExpressions[j] = stream.readUTF();
               this.entries[i].secondModes[j] = stream.readByte();
               this.entries[i].secondPortraits[j] = stream.readByte();
            }

            count = stream.readShort();
            this.entries[i].secondEndAssignTypes = new short[count];
            this.entries[i].secondEndPaths = new String[count];
            this.entries[i].secondEndExpressions = new String[count];
            this.entries[i].secondEndConditions = new String[count];

            for(j = 0; j < count; ++j) {
               this.entries[i].secondEndAssignTypes[j] = stream.readShort();
               this.entries[i].secondEndPaths[j] = stream.readUTF();
               this.entries[i].secondEndExpressions[j] = stream.readUTF();
               this.entries[i].secondEndConditions[j] = stream.readUTF();
            }
         }
      } catch (Exception e) {
         // A read failure is printed and stops loading; entries keeps its full length, and every
         // slot after the failing entry stays null.
         e.printStackTrace();
         System.out.println(e.toString());
      }
      // The stream is closed whether or not reading succeeded; a failure to close is ignored.
      try {
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Returns the stage of the entry that last produced an action, or -1 if none has.
    */
   public final byte getState() {
      if(this.currentIndex >= 0 && this.currentIndex < this.entries.length) {
         ActionEntry entry;
         // A slot left null by a failed load also yields -1.
         if((entry = this.entries[this.currentIndex]) != null) {
            return entry.stage;
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Returns {action, mode, portrait} as strings for the first rule step that fires, or null; entry
    * stages and steps persist between calls.
    */
   public final String[] resolveAction(Sprite actor, Sprite target) {
      // Stays null until a step fires; the step loops of this entry and every later one run only
      // while it is null, so at most one action comes back per call.
      String action = null;
      this.evaluator = this.manager.game.events.evaluator;

      // Every entry is visited even after an action is found, so later matching entries can still
      // move from stage 0 to 1 or from 2 to 3 in the same call.
      for(int i = 0; i < this.entries.length; ++i) {
         boolean matches;
         ActionEntry entry;
         // A non-negative actorRange matches by sprite lookup; otherwise the actor's id must equal
         // actorId.
         if((entry = this.entries[i]).actorRange >= 0) {
            matches = actor.owner.findSpriteAt(actor.spriteId, entry.actorRange) == actor;
         } else {
            matches = actor.spriteId == entry.actorId;
         }

         if(matches) {
            // A non-negative targetRange also requires the target's range at the actor's group to
            // equal it and the lookup to return the target.
            if(entry.targetRange >= 0) {
               // A target with no ranges array can never meet a range rule.
               if(target.ranges == null) {
                  continue;
               }

               // actor.owner.groupIndex selects which of the target's ranges is compared.
               if(target.ranges[actor.owner.groupIndex] != entry.targetRange) {
                  continue;
               }

               if(actor.owner.findSpriteAt(target.spriteId, entry.targetRange) != target) {
                  continue;
               }
            }

            // Both id checks use the same target. When stage 1 finishes without an action and both
            // ids match, the second stage can start in the same call.
            if(target.spriteId == entry.firstTargetId) {
               // Stage 0 advances to 1 when the first condition holds or is empty.
               if(entry.stage == 0) {
                  this.manager.game.events.applyPropertyRefs(actor, target, target, entry.firstCondition);

                  try {
                     // The condition is evaluated even when it is empty; if evaluation throws, the
                     // stage stays at 0 and is tried again on the next call.
                     if(this.evaluator.evaluateBoolean() || entry.firstCondition.length() == 0) {
                        entry.stage = 1;
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     System.out.println(e.toString());
                  }
               }

               if(entry.stage == 1) {
                  // Steps through the first block from the saved step; a step with an empty
                  // condition always fires, any other only if its condition is true.
                  while(action == null) {
                     // step is incremented before use, so -1 means no step of the block has run
                     // yet; it is set back to -1 whenever a block ends.
                     ++entry.step;
                     // Example: with two lines and step at -1, one call fires step 0 if its
                     // condition holds. The next call tries step 1; if that does not fire, step
                     // becomes 2, stage 1 ends and this block yields nothing.
                     if(entry.step < entry.firstLines.length) {
                        if(entry.firstConditions[entry.step].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.firstConditions[entry.step]);

                           try {
                              if(this.evaluator.evaluateBoolean()) {
                                 action = entry.firstLines[entry.step];
                                 this.resultMode = entry.firstModes[entry.step];
                                 this.resultPortrait = entry.firstPortraits[entry.step];
                                 if(entry.firstExpressions[entry.step].length() > 0) {
                                    this.manager.game.events.applyPropertyRefs(actor, target, target, entry.firstExpressions[entry.step]);
                                    // The assignment goes to the actor when the step's assign type
                                    // equals the actor's id, else to the target.
                                    this.manager.game.events.setPropValue(entry.firstAssignTypes[entry.step] == actor.spriteId?actor:target, entry.firstPaths[entry.step], this.evaluator);
                                 }
                              }
                           } catch (Exception e) {
                              // The exception is printed and the loop goes on; if it came after
                              // action was set, that action is still returned.
                              System.out.println(e.toString());
                           }
                        } else {
                           // An empty condition fires at once; its line is returned even if that
                           // line is itself empty.
                           action = entry.firstLines[entry.step];
                           this.resultMode = entry.firstModes[entry.step];
                           this.resultPortrait = entry.firstPortraits[entry.step];
                           if(entry.firstExpressions[entry.step].length() > 0) {
                              this.manager.game.events.applyPropertyRefs(actor, target, target, entry.firstExpressions[entry.step]);
                              this.manager.game.events.setPropValue(entry.firstAssignTypes[entry.step] == actor.spriteId?actor:target, entry.firstPaths[entry.step], this.evaluator);
                           }
                        }

                        if(action != null) {
                           // Set only when a step fires, so getState then reports this entry's
                           // stage.
                           this.currentIndex = (short)i;
                        }
                        // Once action is set, the loop ends with step left on this one so the
                        // next call resumes after it.
                        continue;
                     }

                     // Kind 1 repeats the first stage by going back to stage 0; any other kind
                     // moves on to the second stage.
                     if(entry.kind == 1) {
                        entry.stage = 0;
                     } else {
                        entry.stage = 2;
                     }

                     // Resetting step lets the next pass through stage 1, after a kind 1 loop
                     // back, start again at step 0.
                     entry.step = -1;

                     // Each end assignment runs if its condition is empty or true and its
                     // expression is non-empty. These run once, as the stage ends, and never set
                     // an action.
                     for(int j = 0; j < entry.firstEndAssignTypes.length; ++j) {
                        if(entry.firstEndConditions[j].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.firstEndConditions[j]);

                           try {
                              if(this.evaluator.evaluateBoolean() && entry.firstEndExpressions[j].length() > 0) {
                                 this.manager.game.events.applyPropertyRefs(actor, target, target, entry.firstEndExpressions[j]);
                                 this.manager.game.events.setPropValue(entry.firstEndAssignTypes[j] == actor.spriteId?actor:target, entry.firstEndPaths[j], this.evaluator);
                              }
                           } catch (Exception e) {
                              System.out.println(e.toString());
                           }
                        } else if(entry.firstEndExpressions[j].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.firstEndExpressions[j]);
                           this.manager.game.events.setPropValue(entry.firstEndAssignTypes[j] == actor.spriteId?actor:target, entry.firstEndPaths[j], this.evaluator);
                        }
                     }
                     // Stage 1 ended without an action, so the loop stops here and the
                     // second-stage check below may still run in this call.
                     break;
                  }
               }
            }

            if(target.spriteId == entry.secondTargetId) {
               // The second stage starts only when the target id equals secondTargetId.
               if(entry.stage == 2) {
                  this.manager.game.events.applyPropertyRefs(actor, target, target, entry.secondCondition);

                  try {
                     if(this.evaluator.evaluateBoolean() || entry.secondCondition.length() == 0) {
                        entry.stage = 3;
                        // step is reset here as well, so the second block always starts at step 0.
                        entry.step = -1;
                     }
                  } catch (Exception e) {
                     System.out.println(e.toString());
                  }
               }

               if(entry.stage == 3) {
                  while(action == null) {
                     ++entry.step;
                     if(entry.step < entry.secondLines.length) {
                        if(entry.secondLines[entry.step].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.secondLines[entry.step]);

                           try {
                              if(this.evaluator.evaluateBoolean()) {
                                 // In this stage the line is both the condition and the returned
                                 // action.
                                 action = entry.secondLines[entry.step];
                                 this.resultMode = entry.secondModes[entry.step];
                                 this.resultPortrait = entry.secondPortraits[entry.step];
                                 if(entry.secondExpressions[entry.step].length() > 0) {
                                    this.manager.game.events.applyPropertyRefs(actor, target, target, entry.secondExpressions[entry.step]);
                                    this.manager.game.events.setPropValue(entry.secondAssignTypes[entry.step] == actor.spriteId?actor:target, entry.secondPaths[entry.step], this.evaluator);
                                 }
                              }
                           } catch (Exception e) {
                              System.out.println(e.toString());
                           }
                        } else {
                           // An empty line fires without a test and is returned as an empty action
                           // string.
                           action = entry.secondLines[entry.step];
                           this.resultMode = entry.secondModes[entry.step];
                           this.resultPortrait = entry.secondPortraits[entry.step];
                           if(entry.secondExpressions[entry.step].length() > 0) {
                              this.manager.game.events.applyPropertyRefs(actor, target, target, entry.secondExpressions[entry.step]);
                              this.manager.game.events.setPropValue(entry.secondAssignTypes[entry.step] == actor.spriteId?actor:target, entry.secondPaths[entry.step], this.evaluator);
                           }
                        }

                        if(action != null) {
                           this.currentIndex = (short)i;
                        }
                        continue;
                     }

                     // Stage 4 is final; nothing in this method leaves it.
                     entry.stage = 4;
                     entry.step = -1;

                     // Same rule as the first-stage end block: the condition is empty or true and
                     // the expression is non-empty.
                     for(int j = 0; j < entry.secondEndAssignTypes.length; ++j) {
                        if(entry.secondEndConditions[j].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.secondEndConditions[j]);

                           try {
                              if(this.evaluator.evaluateBoolean() && entry.secondEndExpressions[j].length() > 0) {
                                 this.manager.game.events.applyPropertyRefs(actor, target, target, entry.secondEndExpressions[j]);
                                 this.manager.game.events.setPropValue(entry.secondEndAssignTypes[j] == actor.spriteId?actor:target, entry.secondEndPaths[j], this.evaluator);
                              }
                           } catch (Exception e) {
                              System.out.println(e.toString());
                           }
                        } else if(entry.secondEndExpressions[j].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.secondEndExpressions[j]);
                           this.manager.game.events.setPropValue(entry.secondEndAssignTypes[j] == actor.spriteId?actor:target, entry.secondEndPaths[j], this.evaluator);
                        }
                     }
                     // The entry stays at stage 4, so neither of its stages runs on later calls.
                     break;
                  }
               }
            }
         }
      }

      if(action == null) {
         return null;
      } else {
         // Example: a step with mode 2 and portrait -1 gives {line, "2", "-1"}, since both bytes
         // are concatenated as signed decimals.
         return new String[]{action, this.resultMode + "", this.resultPortrait + ""};
      }
   }
}
