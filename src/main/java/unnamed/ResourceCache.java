/*
 * Holds a Hashtable created in the constructor; clearCache walks its values, casting each to
 * ImageUtil, and removes nothing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceCache
{
  private Hashtable cache = null;

  public ResourceCache()
  {
    this.cache = new Hashtable();
  }

  public final void clearCache()
  {
    Enumeration enumeration = this.cache.elements();
    while (enumeration.hasMoreElements()) {
      ImageUtil imgInfo = (ImageUtil)enumeration.nextElement();
    }
  }
}
