package unnamed;

public final class BattleAi
{
      public static boolean stunned = false;
      public static boolean comboLocked  = false;
      public static boolean rageLocked  = false;
    
      /**
       * Handles one input state for the sprite; dead sprites, a nonzero script state and levels 0
       * and 38 ignore input.
       */
      public static void handleInput(Sprite sprite, int state, int events)
      {
          if(Integer.parseInt(sprite.getValueText( "hp" )) <= 0)
              return;
          if(sprite.owner.canvas.state != 0||
             GameScreen.levelId == 0 || GameScreen.levelId ==38)
              return;
          // Level 1000 is a menu of spawn points: input moves the sprite to another entry of spawn
          // 103 and nothing else runs.
          if (GameScreen.levelId == 1000)
          {
              if (GameScreen.targetEntryId == 1)
              {
                  if (state == 1 || state == 64)
                  {
                      GameScreen.placeSpawn( sprite, 103, 2 );
                      return;
                  } else
                  if (state == 2)
                  {
                      ;
                  } else
                  if (state == 4 || state == 256)
                  {
                      GameScreen.placeSpawn( sprite, 103, 2 );
                      return;
                  } else
                  if (state == 8 || state == 1024)
                  {
                      GameScreen.placeSpawn( sprite, 103, 3 );
                      return;
                  }
              } else
              if (GameScreen.targetEntryId == 2)
              {
                  if (state == 1 || state == 64)
                  {
                      GameScreen.placeSpawn( sprite, 103, 5 );
                      return;
                  } else
                  if (state == 2 || state == 4096)
                  {
                      GameScreen.placeSpawn( sprite, 103, 1 );
                      return;
                  } else
                  if (state == 4)
                  {
                      ;
                  } else
                  if (state == 8 || state == 1024)
                  {
                      GameScreen.placeSpawn( sprite, 103, 3 );
                      return;
                  }
              } else
              if (GameScreen.targetEntryId == 5)
              {
                  if (state == 1 || state == 64)
                  {
                      GameScreen.placeSpawn( sprite, 103, 4 );
                      return;
                  } else
                  if (state == 2 || state == 4096)
                  {
                      GameScreen.placeSpawn( sprite, 103, 2 );
                      return;
                  } else
                  if (state == 4)
                  {
                      ;
                  } else
                  if (state == 8 || state == 1024)
                  {
                      GameScreen.placeSpawn( sprite, 103, 3 );
                      return;
                  }
              } else
              if (GameScreen.targetEntryId == 4)
              {
                  if (state == 1)
                  {
                      ;
                  } else
                  if (state == 2 || state == 4096)
                  {
                      GameScreen.placeSpawn( sprite, 103, 5 );
                      return;
                  } else
                  if (state == 4)
                  {
                      ;
                  } else
                  if (state == 8 || state == 1024)
                  {
                      GameScreen.placeSpawn( sprite, 103, 6 );
                      return;
                  }
              } else
              if (GameScreen.targetEntryId == 6)
              {
                  if (state == 1)
                  {
                      ;
                  } else
                  if (state == 2 || state == 4096)
                  {
                      GameScreen.placeSpawn( sprite, 103, 3 );
                      return;
                  } else
                  if (state == 4 || state == 256)
                  {
                      GameScreen.placeSpawn( sprite, 103, 4 );
                      return;
                  }
              } else
              if (GameScreen.targetEntryId == 3)
              {
                  if (state == 1 || state == 64)
                  {
                      GameScreen.placeSpawn( sprite, 103, 6 );
                      return;
                  } else
                  if (state == 2 || state == 4096)
                  {
                      GameScreen.placeSpawn( sprite, 103, 1 );
                      return;
                  } else
                  if (state == 4 || state == 256)
                  {
                      GameScreen.placeSpawn( sprite, 103, 5 );
                      return;
                  }
              }
              return;
          }
          // Action 13 and states 8192, 32768 and 65536 block all further input.
          if (sprite.actionIndex == 13)
              return;
          if (sprite.hasState( 8192 ) || sprite.hasState( 32768 ) || sprite.hasState( 65536 ))
              return;
          // Two or more events this tick ignore the input.
          if (events >= 2)
              return;
          // With none of states 32, 64, 128 the sprite summons; with 64 alone it guards.
          if (state == 64 || state == 1)
          {
              if (!sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
                  summonHelper( sprite );
              else
              if (sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
                  startGuard( sprite );
          }
          if (state == 128)
          {
              if (!sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
              {
                  // State 128 faces unmirrored and state 32 mirrored, otherwise the same as above,
                  // also adding 131072.
                  sprite.setMirrored( false );
                  summonHelper( sprite );
                  sprite.addState( 131072 );

              } else
              if (sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
              {
                  sprite.setMirrored( false );
                  startGuard( sprite );
                  sprite.addState( 131072 );
              }
          }
          if (state == 32)
          {
              if (!sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
              {
                  sprite.setMirrored( true );
                  summonHelper( sprite );
                  sprite.addState( 131072 );

              } else
              if (sprite.hasState( 64 ) && !sprite.hasState( 128 ) &&
                  !sprite.hasState( 32 ))
              {
                  sprite.setMirrored( true );
                  startGuard( sprite );
                  sprite.addState( 131072 );
              }
          }
          // Inside a guard or summon state the attack key plays one sequence and sets 4096, which
          // blocks repeats until cleared.
          if ((sprite.hasState( 64 ) || sprite.hasState( 128 )) &&
              (state == 0x100000 || state == 512))
          {
              if (!sprite.hasState( 4096 ) && !sprite.hasState( 8192 ))
              {
                  sprite.playSequence( new int[] {
                                    26, 5
                                }, 6 );
                  sprite.addState( 4096 );
                  sprite.addState( 16384 );
              }
          }
          if ((state == 0x100000 || state == 512) && !sprite.hasState( 64 ) &&
              !sprite.hasState( 128 ))
          {
              System.out.println( new StringBuffer( "#" )
                                  .append( sprite.actionIndex )
                                  .toString() );
              // Each combo step only follows the final action of the previous step: 19 leads to
              // 20-22, 22 to 23-25, 25 to 49.
              switch(sprite.actionIndex)
              {
              case 0: // '\0'
                  sprite.playSequence( new int[] {
                                       17, 18, 19
                                   }, 0 );
                  System.out.println( "1\u8FDE\u51FB" );
                  break;

              case 1: // '\001'
                  sprite.playSequence( new int[] {
                                       17, 18, 19
                                   }, 0 );
                  System.out.println( "1\u8FDE\u51FB" );
                  break;

              case 19: // '\023'
                  sprite.playSequence( new int[] {
                                       20, 21, 22
                                   }, 0 );
                  System.out.println( "2\u8FDE\u51FB" );
                  break;

              case 22: // '\026'
                  sprite.playSequence( new int[] {
                                       23, 24, 25
                                   }, 0 );
                  System.out.println( "3\u8FDE\u51FB" );
                  break;

              case 25: // '\031'
                  sprite.playSequence( new int[] {
                                      49
                                  }, 0 );
                  System.out.println( "4\u8FDE\u51FB" );
                  break;
              }
          }
          if (state == 2048)
          {
              // The lock is set only when the skill was used in state 64 or 128, and nothing shown
              // clears it.
              if (comboLocked)
                  return;
              // The skill needs 2 MP; without it nothing happens.
              if (GameScreen.trySpendMp( 2 ))
              {
                  if (sprite.hasState( 64 ) || sprite.hasState( 128 ))
                      comboLocked = true;
                  sprite.playSequence( new int[] {
                                       27, 28, 29
                                   }, 0 );
                  sprite.addState( 32768 );
              }
          }
          if (state == 8192)
          {
              if (rageLocked)
                  return;
              // Costs 5 MP; the same lock rule applies as above.
              if (GameScreen.trySpendMp( 5 ))
              {
                  int newRageStep[] = {
                      32, 33, 34, 35
                  };
                  if (!sprite.hasState( 64 ) && !sprite.hasState( 128 ))
                      sprite.playSequence( newRageStep, 0 );
                  else
                  {
                      rageLocked = true;
                      sprite.playSequence( newRageStep, 6 );
                  }
                  sprite.addState( 0x10000 );
              }
          }
          // Everything below runs only while the sprite is idle in action 0.
          if (sprite.actionIndex != 0)
              return;
          if (state == 16 && !sprite.hasState( 0x10000000 ))
          {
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
                  // The count is stored as text, so it is decremented and written back as a
                  // string.
                  if (!GameScreen.isSpecialLevel( GameScreen.levelId ))
                      GameScreen.gameWorld.player.setValue( "AngerCount", new StringBuffer()
                                                                 .append( --angerCount )
                                                                 .toString() );
                  // Flag 0x10000000 stops this branch from repeating.
                  sprite.addState( 0x10000000 );
                  GameScreen.chestOpenCount = 0;
                  GameEngine.resetState();
              }
          }
          return;
      }    
      private static void summonHelper(Sprite sprite)
      {
          // Summoning also spawns sprite 101 at the caller's position.
          sprite.playSequence( new int[] {
                                   2, 3, 4, 5
                               }, 6 );
          sprite.hidden = false;
          sprite.addState( 32 );
          sprite.removeState( 4096 );
          Sprite summon = new Sprite( GameScreen.gameWorld, 101, 3, sprite.posX, sprite.getPosY() );
          GameScreen.gameWorld.addObject( summon );
          GameScreen.gameWorld.setSpriteFlag( 101, false );
          summon.playSequence( new int[] {
                                   3
                               }, -1 );
      }
      private static void startGuard(Sprite sprite)
      {
          sprite.playSequence( new int[] {
                                   8, 9, 5
                               }, 6 );
          sprite.hidden = false;
          sprite.addState( 128 );
          sprite.removeState( 4096 );
      }
    
    
}
