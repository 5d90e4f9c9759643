/*
 * Drives level 2, and the boss stage 6, through Host frame by frame to check combat: combos,
 * damage, skills, rage, enemy movement and death, plus the expression evaluator. Each test starts
 * a fresh MIDlet with Host.play, takes the player from GameScreen.gameWorld and the first sprite
 * of a type from Host.find, then either sends keys through the canvas or calls fireTriggers
 * directly. Dodges and criticals are pinned by writing "roll" and "crit" into the screen manager's
 * value store before a blow.
 */
package unnamed;

import static org.junit.Assert.*;

import main.huluwa;

import org.junit.Test;

public class FightTest {
   /**
    * The ASCII codes of the digit keys '0', '1', '5' and '7', as the canvas receives them.
    */
   private static final int KEY_0 = 48, KEY_1 = 49, KEY_5 = 53, KEY_7 = 55;

   @Test
   public void theComboKillsAnEnemyWhichPaysItsRewardAndRaisesTheLevel() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      Sprite enemy = Host.find(43);
      // 9999 hp lets the player outlast the fight; 90 exp sits 10 short of the 100 that the
      // level-up assertion subtracts.
      player.setValue("hp", "9999");
      player.setValue("exp", "90");
      int money = Host.value(player, "money");
      // Kept down across the loop, so the fire key acts as a held key state each frame rather than
      // as one press.
      huluwa.canvas.keyPressed(KEY_5);
      // Runs for up to 400 frames and stops once the enemy leaves the world's objects; putting the
      // player back 16 pixels left of the enemy each frame keeps the blows reaching it.
      for (int i = 0; i < 400 && GameScreen.gameWorld.objects.contains(enemy); i++) {
         Host.place(player, enemy.posX - 16);
         Host.frames(1);
      }
      huluwa.canvas.keyReleased(KEY_5);
      assertFalse(GameScreen.gameWorld.objects.contains(enemy));
      // The kill pays 15 money and 35 exp: 90 + 35 = 125 passes 100, so the level becomes 2, 25
      // exp carries over and the cap rises to 150.
      assertEquals(money + 15, Host.value(player, "money"));
      assertEquals(2, Host.value(player, "level"));
      assertEquals(90 + 35 - 100, Host.value(player, "exp"));
      assertEquals(150, Host.value(player, "expCap"));
      assertEquals("hp refills", Host.value(player, "MaxHP"), Host.value(player, "hp"));
   }

   @Test
   public void blowsFollowTheDamageRules() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      Sprite enemy = Host.find(43);
      ValueStore rolls = huluwa.screenManager.values;
      // With 999 in both, the next blows land with neither a dodge nor a critical, as the
      // following assertions expect.
      rolls.putInt("roll", 999);
      rolls.putInt("crit", 999);
      GameScreen.gameWorld.fireTriggers(player, enemy, 0);
      // The expected damage is atk squared over atk plus def: 3600 / 85 truncates to 42, which
      // leaves 198.
      assertEquals("atk 60 against def 25", 240 - 60 * 60 / 85, Host.value(enemy, "hp"));
      GameScreen.gameWorld.fireTriggers(player, enemy, 0);
      assertEquals("no second blow while it flinches", 198, Host.value(enemy, "hp"));
      // Clearing the streak lets the enemy take a blow again; crit 0 then doubles it, 2 * 42 = 84.
      enemy.hitStreak = 0;
      rolls.putInt("crit", 0);
      GameScreen.gameWorld.fireTriggers(player, enemy, 0);
      assertEquals("a critical hit counts twice", 198 - 84, Host.value(enemy, "hp"));
      rolls.putInt("roll", 0);
      // With 1 as the last argument the blow lands on the player; roll 0 makes it a dodge, yet the
      // hit streak still rises.
      GameScreen.gameWorld.fireTriggers(player, enemy, 1);
      assertEquals("the player dodges", 300, Host.value(player, "hp"));
      assertTrue(player.hitStreak > 0);
      player.hitStreak = 0;
      rolls.putInt("roll", 999);
      GameScreen.gameWorld.fireTriggers(player, enemy, 1);
      // 3600 / 120 = 30 comes off the player's 300.
      assertEquals("atk 60 against def 60", 300 - 60 * 60 / 120, Host.value(player, "hp"));
   }

   @Test
   public void skillsCostMpAndFreezeTheEnemies() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      Sprite enemy = Host.find(43);
      Host.place(player, 440);
      Host.frames(5);
      player.setValue("mp", "1");
      // Key 1's skill needs 2 mp: at 1 mp the action stays 0 and the mp is untouched, and at 10 mp
      // it costs 2.
      Host.press(KEY_1);
      assertEquals("refused without 2 mp", 0, player.actionIndex);
      assertEquals(1, Host.value(player, "mp"));
      player.setValue("mp", "10");
      Host.press(KEY_1);
      assertEquals(8, Host.value(player, "mp"));
      // The enemy's frame delay is read before the skill runs and must be the same two frames
      // later.
      int delay = enemy.frameDelay;
      Host.frames(2);
      assertTrue(player.actionIndex >= 27 && player.actionIndex <= 29);
      assertEquals("the enemies' animation stands still", delay, enemy.frameDelay);
      Host.frames(20);
      // After 20 frames, key 7's skill costs 5 more (8 - 5 = 3).
      Host.press(KEY_7);
      assertEquals(3, Host.value(player, "mp"));
      assertTrue(player.actionIndex >= 32 && player.actionIndex <= 35);
   }

   @Test
   public void rageSpendsAUseFlashesAndStrikesTheLevelsEnemies() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      Sprite first = Host.find(43);
      Sprite second = Host.find(51);
      // Level 2 starts with one rage use; key 0 spends it and sets the 0x10000000 state, which
      // must be gone 20 frames later.
      assertEquals(1, Host.value(player, "AngerCount"));
      Host.press(KEY_0);
      assertEquals(0, Host.value(player, "AngerCount"));
      assertTrue(player.hasState(0x10000000));
      Host.frames(20);
      assertFalse("the flash ends", player.hasState(0x10000000));
      // Both enemies take 180: 240 - 180 and 200 - 180.
      assertEquals(240 - 180, Host.value(first, "hp"));
      assertEquals(200 - 180, Host.value(second, "hp"));
   }

   @Test
   public void rageOnTheBossStageLeavesTheStoredUses() throws Exception {
      // On stage 6 rage still sets the state, but the three stored uses stay.
      Host.play(6);
      Sprite player = GameScreen.gameWorld.player;
      player.setValue("AngerCount", "3");
      Host.press(KEY_0);
      assertTrue(player.hasState(0x10000000));
      assertEquals(3, Host.value(player, "AngerCount"));
   }

   @Test(timeout = 20000)
   public void theRulesReadTheirConditionsAsWritten() throws Exception {
      ExpressionEvaluator rules = new ExpressionEvaluator();
      // == binds tighter than &&, so the expression is true for 1 and 2 and false once b is 3.
      rules.setExpression("a==1&&b==2");
      rules.setVariable("a", "1");
      rules.setVariable("b", "2");
      assertTrue("equality before and", rules.evaluateBoolean());
      rules.setVariable("b", "3");
      assertFalse(rules.evaluateBoolean());
      rules.setExpression("(a<b)==(a<3)");
      rules.setVariable("a", "1");
      rules.setVariable("b", "2");
      assertTrue("two comparisons compared", rules.evaluateBoolean());
      rules.setExpression("hp + atk * 2 - 10");
      rules.setVariable("hp", "100");
      rules.setVariable("atk", "30");
      // Multiplication comes first and the spaces are ignored: 100 + 30 * 2 - 10 = 150.
      assertEquals("spaces around operators", 150, rules.evaluate());
      rules.setExpression("(+2)*3");
      assertEquals("a unary plus", 6, rules.evaluate());
      // An unmatched ')' throws; the evaluator must still work afterwards, (1+2)*3 = 9.
      rules.setExpression("(1+2))");
      try {
         rules.evaluate();
         fail("an extra closing parenthesis");
      } catch (Exception e) {
         assertEquals("Unbalanced Parentheses", e.getMessage());
      }
      rules.setExpression("(1+2)*3");
      assertEquals(9, rules.evaluate());
   }

   @Test
   public void anEnemyPatrolsThenTurnsAndStrikesThePlayer() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      Sprite enemy = Host.find(43);
      Host.place(player, 440);
      int x = enemy.posX;
      Host.frames(10);
      assertTrue("patrols", enemy.posX != x);
      // Placed 20 pixels left of the enemy, the player waits up to 100 frames to be struck.
      Host.place(player, enemy.posX - 20);
      for (int i = 0; i < 100 && Host.value(player, "hp") == 300; i++) {
         Host.frames(1);
      }
      assertTrue(Host.value(player, "hp") < 300);
      assertTrue("faces the player", enemy.mirrored);
   }

   @Test
   public void theGameEndsWhenThePlayerDies() throws Exception {
      Host.play(2);
      Sprite player = GameScreen.gameWorld.player;
      // Zero hp puts the player into action 13 within two frames, and 60 frames later the main
      // menu is the active panel.
      player.setValue("hp", "0");
      Host.frames(2);
      assertEquals(13, player.actionIndex);
      Host.frames(60);
      assertSame(huluwa.mainMenu, Host.active());
   }
}
