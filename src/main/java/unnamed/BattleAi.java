/*
 * Turns single key presses into moves for a sprite. On level 1000 the keys only step between
 * numbered entries by calling GameScreen.placeSpawn with 103 and an entry number. Elsewhere they
 * start jumps, ground and air attacks, mp-costing skills and a rage move through
 * Sprite.playSequence. Sprite state bits record what the sprite is doing: 32 and 128 mark the
 * first and second jump, 4096 stops a repeat air attack, and 8192, 32768 and 65536 stop all
 * further input. The static lock flags are shared by every sprite, and this class only ever sets
 * them, never clears them.
 */
package unnamed;

public final class BattleAi
{
      public static boolean stunned = false;
      /**
       * Set by a KEY_1 slash cast in the air; while it is true, every KEY_1 press returns at once.
       * It is static, so it applies to all sprites.
       */
      public static boolean slashLocked  = false;
      /**
       * Works the same way for KEY_7 once that skill has been used in the air.
       */
      public static boolean whirlwindLocked  = false;
    
      /**
       * Handles one key mask for the sprite; dead sprites, a nonzero script state and levels 0
       * and 38 ignore input.
       */
      public static void handleInput(Sprite sprite, int key, int keyCount)
      {
          // Hp is stored as text, so a value that is not a number makes parseInt throw
          // NumberFormatException out of this method.
          if(Integer.parseInt(sprite.getValueText( "hp" )) <= 0)
              return;
          if(sprite.owner.manager.state != 0||
             GameScreen.levelId == 0 || GameScreen.levelId ==38)
              return;
          // targetEntryId picks the current entry, and each accepted direction calls placeSpawn
          // with a neighbouring entry number; for example, entry 2 with RIGHT or KEY_6 calls it
          // with 5. Every path in this block ends in return, so no move code runs on this level.
          if (GameScreen.levelId == 1000)
          {
              if (GameScreen.targetEntryId == 1)
              {
                  if (key == GameCanvas.RIGHT || key == GameCanvas.KEY_6)
                  {
                      GameScreen.placeSpawn( sprite, 103, 2 );
                      return;
                  } else
                  if (key == GameCanvas.LEFT)
                  {
                      // LEFT from entry 1 does nothing; most other branches also accept the
                      // matching number key, but this one does not.
                      ;
                  } else
                  if (key == GameCanvas.UP || key == GameCanvas.KEY_2)
                  {
                      GameScreen.placeSpawn( sprite, 103, 2 );
                      return;
                  } else
                  if (key == GameCanvas.DOWN || key == GameCanvas.KEY_8)
                  {
                      GameScreen.placeSpawn( sprite, 103, 3 );
                      return;
                  }
              } else
              if (GameScreen.targetEntryId == 2)
              {
                  if (key == GameCanvas.RIGHT || key == GameCanvas.KEY_6)
                  {
                      GameScreen.placeSpawn( sprite, 103, 5 );
                      return;
                  } else
                  if (key == GameCanvas.LEFT || key == GameCanvas.KEY_4)
                  {
                      GameScreen.placeSpawn( sprite, 103, 1 );
                      return;
                  } else
                  if (key == GameCanvas.UP)
                  {
                      ;
                  } else
                  if (key == GameCanvas.DOWN || key == GameCanvas.KEY_8)
                  {
                      GameScreen.placeSpawn( sprite, 103, 3 );
                      return;
                  }
              } else
              if (GameScreen.targetEntryId == 5)
              {
                  if (key == GameCanvas.RIGHT || key == GameCanvas.KEY_6)
                  {
                      GameScreen.placeSpawn( sprite, 103, 4 );
                      return;
                  } else
                  if (key == GameCanvas.LEFT || key == GameCanvas.KEY_4)
                  {
                      GameScreen.placeSpawn( sprite, 103, 2 );
                      return;
                  } else
                  if (key == GameCanvas.UP)
                  {
                      ;
                  } else
                  if (key == GameCanvas.DOWN || key == GameCanvas.KEY_8)
                  {
                      GameScreen.placeSpawn( sprite, 103, 3 );
                      return;
                  }
              } else
              if (GameScreen.targetEntryId == 4)
              {
                  // Entry 4 answers only left (to 5) and down (to 6); right and up fall through to
                  // the return below.
                  if (key == GameCanvas.RIGHT)
                  {
                      ;
                  } else
                  if (key == GameCanvas.LEFT || key == GameCanvas.KEY_4)
                  {
                      GameScreen.placeSpawn( sprite, 103, 5 );
                      return;
                  } else
                  if (key == GameCanvas.UP)
                  {
                      ;
                  } else
                  if (key == GameCanvas.DOWN || key == GameCanvas.KEY_8)
                  {
                      GameScreen.placeSpawn( sprite, 103, 6 );
                      return;
                  }
              } else
              if (GameScreen.targetEntryId == 6)
              {
                  // Entry 6 has no down branch, so DOWN reaches the return without a call.
                  if (key == GameCanvas.RIGHT)
                  {
                      ;
                  } else
                  if (key == GameCanvas.LEFT || key == GameCanvas.KEY_4)
                  {
                      GameScreen.placeSpawn( sprite, 103, 3 );
                      return;
                  } else
                  if (key == GameCanvas.UP || key == GameCanvas.KEY_2)
                  {
                      GameScreen.placeSpawn( sprite, 103, 4 );
                      return;
                  }
              } else
              if (GameScreen.targetEntryId == 3)
              {
                  if (key == GameCanvas.RIGHT || key == GameCanvas.KEY_6)
                  {
                      GameScreen.placeSpawn( sprite, 103, 6 );
                      return;
                  } else
                  if (key == GameCanvas.LEFT || key == GameCanvas.KEY_4)
                  {
                      GameScreen.placeSpawn( sprite, 103, 1 );
                      return;
                  } else
                  if (key == GameCanvas.UP || key == GameCanvas.KEY_2)
                  {
                      GameScreen.placeSpawn( sprite, 103, 5 );
                      return;
                  }
              }
              // Any other entry id or key also returns without a move.
              return;
          }
          // While the sprite is on action 13 the key is dropped, as it is for the three blocking
          // states below.
          if (sprite.actionIndex == 13)
              return;
          // 32768 is added by the KEY_1 slash and 65536 by the KEY_7 skill; this class never
          // removes any of these three states.
          if (sprite.hasState( 8192 ) || sprite.hasState( 32768 ) || sprite.hasState( 65536 ))
              return;
          // Two or more keys at once are ignored.
          if (keyCount >= 2)
              return;
          // With none of states 32, 64, 128 the sprite jumps; with 64 alone (falling) again.
          if (key == GameCanvas.KEY_6 || key == GameCanvas.RIGHT)
          {
              // jump adds 32 and jumpAgain adds 128, so from the ground one press jumps and later
              // presses do nothing until 32 is gone and 64 is present. After jumpAgain has added
              // 128, neither branch runs.
              if (!sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
                  jump( sprite );
              else
              if (sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
                  jumpAgain( sprite );
          }
          if (key == GameCanvas.KEY_9)
          {
              if (!sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
              {
                  // Key 9 faces unmirrored and key 3 mirrored, otherwise the same as above,
                  // also adding state 131072.
                  sprite.setMirrored( false );
                  jump( sprite );
                  // State 131072 is added only for KEY_9 and KEY_3, after the jump or second jump,
                  // and never for plain RIGHT.
                  sprite.addState( 131072 );

              } else
              if (sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
              {
                  sprite.setMirrored( false );
                  jumpAgain( sprite );
                  sprite.addState( 131072 );
              }
          }
          if (key == GameCanvas.KEY_3)
          {
              if (!sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
              {
                  sprite.setMirrored( true );
                  jump( sprite );
                  sprite.addState( 131072 );

              } else
              if (sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
              {
                  sprite.setMirrored( true );
                  jumpAgain( sprite );
                  sprite.addState( 131072 );
              }
          }
          // In the air (state 64 or 128) the attack key plays one sequence and sets 4096, which
          // blocks repeats until cleared.
          if ((sprite.hasState( 64 ) || sprite.hasState( 128 )) &&
              (key == GameCanvas.KEY_CENTER || key == GameCanvas.KEY_5))
          {
              // jump and jumpAgain both remove 4096, so one air attack is allowed per jump stage.
              if (!sprite.hasState( 4096 ) && !sprite.hasState( 8192 ))
              {
                  sprite.playSequence( new int[] {
                                    26, 5
                                }, 6 );
                  sprite.addState( 4096 );
                  sprite.addState( 16384 );
              }
          }
          // The ground and air blocks test opposite states, so one press never fires both. The
          // current action picks the combo step: actions 0 and 1 start 17 to 19, and a press
          // during action 19, 22 or 25 moves on to 20 to 22, 23 to 25 or 49. Any other action
          // ignores the press.
          if ((key == GameCanvas.KEY_CENTER || key == GameCanvas.KEY_5) && !sprite.hasState( 64 ) &&
              !sprite.hasState( 128 ))
          {
              System.out.println( new StringBuffer( "#" )
                                  .append( sprite.actionIndex )
                                  .toString() );
              switch(sprite.actionIndex)
              {
              case 0:
                  sprite.playSequence( new int[] {
                                       17, 18, 19
                                   }, 0 );
                  System.out.println( "1\u8FDE\u51FB" );
                  break;

              case 1:
                  sprite.playSequence( new int[] {
                                       17, 18, 19
                                   }, 0 );
                  System.out.println( "1\u8FDE\u51FB" );
                  break;

              case 19:
                  sprite.playSequence( new int[] {
                                       20, 21, 22
                                   }, 0 );
                  System.out.println( "2\u8FDE\u51FB" );
                  break;

              case 22:
                  sprite.playSequence( new int[] {
                                       23, 24, 25
                                   }, 0 );
                  System.out.println( "3\u8FDE\u51FB" );
                  break;

              case 25:
                  sprite.playSequence( new int[] {
                                      49
                                  }, 0 );
                  System.out.println( "4\u8FDE\u51FB" );
                  break;
              }
          }
          if (key == GameCanvas.KEY_1)
          {
              // This return ends the whole method, so a locked KEY_1 also skips every later check.
              if (slashLocked)
                  return;
              // The slash plays only if trySpendMp accepts 2. The lock is set only for a cast in
              // the air, so ground casts can repeat.
              if (GameScreen.trySpendMp( 2 ))
              {
                  if (sprite.hasState( 64 ) || sprite.hasState( 128 ))
                      slashLocked = true;
                  sprite.playSequence( new int[] {
                                       27, 28, 29
                                   }, 0 );
                  sprite.addState( 32768 );
              }
          }
          if (key == GameCanvas.KEY_7)
          {
              if (whirlwindLocked)
                  return;
              if (GameScreen.trySpendMp( 5 ))
              {
                  int skillMoves[] = {
                      32, 33, 34, 35
                  };
                  // On the ground the skill plays with 0. In the air it plays with 6 and also sets
                  // the lock.
                  if (!sprite.hasState( 64 ) && !sprite.hasState( 128 ))
                      sprite.playSequence( skillMoves, 0 );
                  else
                  {
                      whirlwindLocked = true;
                      sprite.playSequence( skillMoves, 6 );
                  }
                  // 0x10000 is 65536, one of the blocking states tested near the top, so input
                  // stops after this skill.
                  sprite.addState( 0x10000 );
              }
          }
          // The rage move below is reached only when the sprite's action index is 0.
          if (sprite.actionIndex != 0)
              return;
          // State 0x10000000 is added on use and never removed in this class, so the move cannot
          // fire again while that state stays.
          if (key == GameCanvas.KEY_0 && !sprite.hasState( 0x10000000 ))
          {
              // The count is read from the world's player object, not from the sprite passed in.
              int angerCount = Integer.parseInt( GameScreen.gameWorld.player.getValueText( "AngerCount" ) );
              // Special levels always allow one use whatever the stored count, and leave that count
              // as it is.
              if (GameScreen.isSpecialLevel( GameScreen.levelId ))
                  angerCount = 1;
              if (angerCount > 0)
              {
                  sprite.playSequence( new int[] {
                                   36
                               }, 0x36 );
                  // Outside special levels the pre-decrement stores one less, so a stored 3
                  // becomes "2"; at 0 the move does not play at all.
                  if (!GameScreen.isSpecialLevel( GameScreen.levelId ))
                      GameScreen.gameWorld.player.setValue( "AngerCount", new StringBuffer()
                                                                 .append( --angerCount )
                                                                 .toString() );
                  sprite.addState( 0x10000000 );
                  GameScreen.rageFlashFrames = 0;
                  GameEngine.resetState();
              }
          }
          return;
      }    
      /**
       * Starts the first jump: plays actions 2 to 5 with 6, shows the sprite, adds state 32 and
       * removes 4096 so that an air attack is allowed again.
       */
      private static void jump(Sprite sprite)
      {
          // A jump also spawns sprite 101 at the sprite's position.
          sprite.playSequence( new int[] {
                                   2, 3, 4, 5
                               }, 6 );
          sprite.hidden = false;
          sprite.addState( 32 );
          sprite.removeState( 4096 );
          // The effect is placed at the jumper's current position and added to the world before
          // its own sequence of action 3 with -1 starts.
          Sprite effect = new Sprite( GameScreen.gameWorld, 101, 3, sprite.posX, sprite.getPosY() );
          GameScreen.gameWorld.addObject( effect );
          GameScreen.gameWorld.setFalls( 101, false );
          effect.playSequence( new int[] {
                                   3
                               }, -1 );
      }
      /**
       * Second jump: plays 8, 9, 5 and adds state 128, which stops any further jump key. It also
       * removes 4096 to allow one more air attack.
       */
      private static void jumpAgain(Sprite sprite)
      {
          sprite.playSequence( new int[] {
                                   8, 9, 5
                               }, 6 );
          sprite.hidden = false;
          sprite.addState( 128 );
          sprite.removeState( 4096 );
      }
    
    
}
