/*
 * Forwards each sprite event to a GameScreen: two-sprite events go to onCollision, two sprites
 * with a value to onHit, and single sprites to onObjectUpdate.
 */
package unnamed;

final class Relay extends EventSink {
   private GameScreen controller;

   Relay(GameScreen controller) {
      this.controller = controller;
   }

   public final void handleEvent(Sprite first, Sprite second) {
      this.controller.onCollision(first, second);
   }

   public final void handleEvent(Sprite first, Sprite second, int value) {
      this.controller.onHit(first, second, value);
   }

   public final void handleEvent(Sprite sprite) {
      this.controller.onObjectUpdate(sprite);
   }
}
