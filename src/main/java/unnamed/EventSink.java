/*
 * Defines three sprite event callbacks: a pair, a pair with a value, and a single sprite.
 */
package unnamed;

public abstract class EventSink {
   public abstract void handleEvent(Sprite first, Sprite second);

   public abstract void handleEvent(Sprite first, Sprite second, int value);

   public abstract void handleEvent(Sprite sprite);
}
