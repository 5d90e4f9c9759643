package unnamed;

import java.io.DataInputStream;

/**
 * Staged action rules read from a resource; each entry moves through levels 0 to 4 across calls to
 * resolveAction.
 */
public final class ActionTable {
   private Tables[] entries = null;
   private ExpressionEvaluator evaluator = null;
   private ScreenManager manager = null;
   private byte resultMode = 0;
   private byte resultPortrait = 0;
   private short currentIndex = -1;

   public ActionTable(ScreenManager manager) {
      this.manager = manager;
   }

   public final void load(String path) {
      // The stream comes from this class's loader, so path must be an absolute resource path.
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

      try {
         // Layout per entry: header fields, two UTF strings, then four counted blocks of parallel
         // arrays; every read must match this order.
         short entryCount = stream.readShort();
         this.entries = new Tables[entryCount];

         for(int i = 0; i < entryCount; ++i) {
            this.entries[i] = new Tables(this);
            this.entries[i].kind = stream.readByte();
            this.entries[i].limit = stream.readShort();
            this.entries[i].type = stream.readByte();
            this.entries[i].width = stream.readShort();
            this.entries[i].mode = stream.readByte();
            this.entries[i].height = stream.readShort();
            this.entries[i].label = new String(stream.readUTF());
            this.entries[i].title = new String(stream.readUTF());
            short count = stream.readShort();
            this.entries[i].codes = new short[count];
            this.entries[i].names = new String[count];
            this.entries[i].keys = new String[count];
            this.entries[i].labels = new String[count];
            this.entries[i].hints = new String[count];
            this.entries[i].sizes = new byte[count];
            this.entries[i].offsets = new byte[count];

            int j;
            for(j = 0; j < count; ++j) {
               this.entries[i].codes[j] = stream.readShort();
               this.entries[i].names[j] = new String(stream.readUTF());
               this.entries[i].keys[j] = new String(stream.readUTF());
               this.entries[i].labels[j] = new String(stream.readUTF());
               this.entries[i].hints[j] = new String(stream.readUTF());
               this.entries[i].sizes[j] = stream.readByte();
               this.entries[i].offsets[j] = stream.readByte();
            }

            count = stream.readShort();
            this.entries[i].cols = new short[count];
            this.entries[i].headers = new String[count];
            this.entries[i].footers = new String[count];
            this.entries[i].notes = new String[count];

            for(j = 0; j < count; ++j) {
               this.entries[i].cols[j] = stream.readShort();
               this.entries[i].headers[j] = new String(stream.readUTF());
               this.entries[i].footers[j] = new String(stream.readUTF());
               this.entries[i].notes[j] = new String(stream.readUTF());
            }

            count = stream.readShort();
            this.entries[i].indices = new short[count];
            this.entries[i].prefixes = new String[count];
            this.entries[i].suffixes = new String[count];
            this.entries[i].lines = new String[count];
            this.entries[i].texts = new String[count];
            this.entries[i].flagBytes = new byte[count];
            this.entries[i].stamps = new byte[count];

            for(j = 0; j < count; ++j) {
               this.entries[i].indices[j] = stream.readShort();
               this.entries[i].prefixes[j] = new String(stream.readUTF());
               this.entries[i].suffixes[j] = new String(stream.readUTF());
               this.entries[i].lines[j] = new String(stream.readUTF());
               this.entries[i].texts[j] = new String(stream.readUTF());
               this.entries[i].flagBytes[j] = stream.readByte();
               this.entries[i].stamps[j] = stream.readByte();
            }

            count = stream.readShort();
            this.entries[i].ids = new short[count];
            this.entries[i].alts = new String[count];
            this.entries[i].groups = new String[count];
            this.entries[i].rows = new String[count];

            for(j = 0; j < count; ++j) {
               this.entries[i].ids[j] = stream.readShort();
               this.entries[i].alts[j] = new String(stream.readUTF());
               this.entries[i].groups[j] = new String(stream.readUTF());
               this.entries[i].rows[j] = new String(stream.readUTF());
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(e.toString());
      }
      try {
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Returns the level of the entry that last produced an action, or -1 if none has.
    */
   public final byte getState() {
      if(this.currentIndex >= 0 && this.currentIndex < this.entries.length) {
         Tables entry;
         if((entry = this.entries[this.currentIndex]) != null) {
            return entry.level;
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Returns {action, mode, portrait} as strings for the first rule step that fires, or null; entry
    * levels and counters persist between calls.
    */
   public final String[] resolveAction(Sprite actor, Sprite target) {
      String action = null;
      this.evaluator = this.manager.game.events.evaluator;

      for(int i = 0; i < this.entries.length; ++i) {
         boolean matches;
         Tables entry;
         // A non-negative type matches by sprite lookup; otherwise the actor's id must equal
         // limit.
         if((entry = this.entries[i]).type >= 0) {
            matches = actor.owner.findSpriteAt(actor.spriteId, entry.type) == actor;
         } else {
            matches = actor.spriteId == entry.limit;
         }

         if(matches) {
            // A non-negative mode also requires the target's range at the actor's group to equal
            // mode and the lookup to return the target.
            if(entry.mode >= 0) {
               if(target.ranges == null) {
                  continue;
               }

               if(target.ranges[actor.owner.groupIndex] != entry.mode) {
                  continue;
               }

               if(actor.owner.findSpriteAt(target.spriteId, entry.mode) != target) {
                  continue;
               }
            }

            if(target.spriteId == entry.width) {
               // Level 0 advances to 1 when the label condition holds or the label is empty.
               if(entry.level == 0) {
                  this.manager.game.events.applyPropertyRefs(actor, target, target, entry.label);

                  try {
                     if(this.evaluator.evaluateBoolean() || entry.label.length() == 0) {
                        entry.level = 1;
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                     System.out.println(e.toString());
                  }
               }

               if(entry.level == 1) {
                  // Steps through the first block from the saved count; a step with an empty key
                  // always fires, a keyed one fires only if its condition is true.
                  while(action == null) {
                     ++entry.count;
                     if(entry.count < entry.names.length) {
                        if(entry.keys[entry.count].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.keys[entry.count]);

                           try {
                              if(this.evaluator.evaluateBoolean()) {
                                 action = entry.names[entry.count];
                                 this.resultMode = entry.sizes[entry.count];
                                 this.resultPortrait = entry.offsets[entry.count];
                                 if(entry.hints[entry.count].length() > 0) {
                                    this.manager.game.events.applyPropertyRefs(actor, target, target, entry.hints[entry.count]);
                                    // The assignment goes to the actor when the step's code equals
                                    // the actor's id, else to the target.
                                    this.manager.game.events.setPropValue(entry.codes[entry.count] == actor.spriteId?actor:target, entry.labels[entry.count], this.evaluator);
                                 }
                              }
                           } catch (Exception e) {
                              System.out.println(e.toString());
                           }
                        } else {
                           action = entry.names[entry.count];
                           this.resultMode = entry.sizes[entry.count];
                           this.resultPortrait = entry.offsets[entry.count];
                           if(entry.hints[entry.count].length() > 0) {
                              this.manager.game.events.applyPropertyRefs(actor, target, target, entry.hints[entry.count]);
                              this.manager.game.events.setPropValue(entry.codes[entry.count] == actor.spriteId?actor:target, entry.labels[entry.count], this.evaluator);
                           }
                        }

                        if(action != null) {
                           this.currentIndex = (short)i;
                        }
                        // Once action is set, the loop ends with count left on this step so the
                        // next call resumes after it.
                        continue;
                     }

                     // Kind 1 repeats the first stage by going back to level 0; any other kind
                     // moves on to the second stage.
                     if(entry.kind == 1) {
                        entry.level = 0;
                     } else {
                        entry.level = 2;
                     }

                     entry.count = -1;

                     // After the last step, each closing effect applies when its condition is
                     // empty or true.
                     for(int j = 0; j < entry.cols.length; ++j) {
                        if(entry.notes[j].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.notes[j]);

                           try {
                              if(this.evaluator.evaluateBoolean() && entry.footers[j].length() > 0) {
                                 this.manager.game.events.applyPropertyRefs(actor, target, target, entry.footers[j]);
                                 this.manager.game.events.setPropValue(entry.cols[j] == actor.spriteId?actor:target, entry.headers[j], this.evaluator);
                              }
                           } catch (Exception e) {
                              System.out.println(e.toString());
                           }
                        } else if(entry.footers[j].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.footers[j]);
                           this.manager.game.events.setPropValue(entry.cols[j] == actor.spriteId?actor:target, entry.headers[j], this.evaluator);
                        }
                     }
                     // Stops without an action once the block is exhausted; the outer loop goes on
                     // to later entries.
                     break;
                  }
               }
            }

            if(target.spriteId == entry.height) {
               // The second stage starts only when the target id equals height.
               if(entry.level == 2) {
                  this.manager.game.events.applyPropertyRefs(actor, target, target, entry.title);

                  try {
                     if(this.evaluator.evaluateBoolean() || entry.title.length() == 0) {
                        entry.level = 3;
                        entry.count = -1;
                     }
                  } catch (Exception e) {
                     System.out.println(e.toString());
                  }
               }

               if(entry.level == 3) {
                  while(action == null) {
                     ++entry.count;
                     if(entry.count < entry.prefixes.length) {
                        if(entry.prefixes[entry.count].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.prefixes[entry.count]);

                           try {
                              if(this.evaluator.evaluateBoolean()) {
                                 // In this stage the prefix string is both the condition and the
                                 // returned action.
                                 action = entry.prefixes[entry.count];
                                 this.resultMode = entry.flagBytes[entry.count];
                                 this.resultPortrait = entry.stamps[entry.count];
                                 if(entry.texts[entry.count].length() > 0) {
                                    this.manager.game.events.applyPropertyRefs(actor, target, target, entry.texts[entry.count]);
                                    this.manager.game.events.setPropValue(entry.indices[entry.count] == actor.spriteId?actor:target, entry.lines[entry.count], this.evaluator);
                                 }
                              }
                           } catch (Exception e) {
                              System.out.println(e.toString());
                           }
                        } else {
                           action = entry.prefixes[entry.count];
                           this.resultMode = entry.flagBytes[entry.count];
                           this.resultPortrait = entry.stamps[entry.count];
                           if(entry.texts[entry.count].length() > 0) {
                              this.manager.game.events.applyPropertyRefs(actor, target, target, entry.texts[entry.count]);
                              this.manager.game.events.setPropValue(entry.indices[entry.count] == actor.spriteId?actor:target, entry.lines[entry.count], this.evaluator);
                           }
                        }

                        if(action != null) {
                           this.currentIndex = (short)i;
                        }
                        continue;
                     }

                     // Level 4 is final; nothing in this method leaves it.
                     entry.level = 4;
                     entry.count = -1;

                     for(int j = 0; j < entry.ids.length; ++j) {
                        if(entry.rows[j].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.rows[j]);

                           try {
                              if(this.evaluator.evaluateBoolean() && entry.groups[j].length() > 0) {
                                 this.manager.game.events.applyPropertyRefs(actor, target, target, entry.groups[j]);
                                 this.manager.game.events.setPropValue(entry.ids[j] == actor.spriteId?actor:target, entry.alts[j], this.evaluator);
                              }
                           } catch (Exception e) {
                              System.out.println(e.toString());
                           }
                        } else if(entry.groups[j].length() > 0) {
                           this.manager.game.events.applyPropertyRefs(actor, target, target, entry.groups[j]);
                           this.manager.game.events.setPropValue(entry.ids[j] == actor.spriteId?actor:target, entry.alts[j], this.evaluator);
                        }
                     }
                     break;
                  }
               }
            }
         }
      }

      if(action == null) {
         return null;
      } else {
         return new String[]{action, this.resultMode + "", this.resultPortrait + ""};
      }
   }
}
