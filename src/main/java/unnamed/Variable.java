package unnamed;

/**
 * A named variable: its id, starting at -1, and its kind, starting at 0.
 */
final class Variable
{
  /**
   * Neither constructor touches these, so every Variable starts with them.
   */
  public int index = -1;
  public byte kind = 0;

  private Variable(GameEngine game, byte unused)
  {
  }

  Variable(GameEngine game)
  {
    this(game, (byte) 0);
  }
}
