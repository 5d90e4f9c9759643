package unnamed;

/**
 * The world's held keys as a GameCanvas key mask; a menu that closes clears it.
 */
public final class InputHandler {
   /**
    * GameScreen sets a key's bit on press and clears it on release.
    */
   public int keyState = 0;
}
