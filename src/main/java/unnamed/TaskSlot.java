package unnamed;

/**
 * Slot starting with index -1 and kind 0.
 */
final class TaskSlot
{
  public int index = -1;
  public byte kind = 0;

  private TaskSlot(GameEngine game, byte unused)
  {
  }

  TaskSlot(GameEngine game)
  {
    this(game, (byte) 0);
  }
}
