/*
 * Keeps a per-frame draw list as a doubly linked list inside fixed arrays, ordered by a sort key
 * and then by y. During a frame callers queue entries with add; TileMap.draw, for one, queues its
 * layer-1 map objects here. drawAll then walks the list from head and dispatches each entry by its
 * type, and reset empties it for the next frame. All state is static, so every caller shares one
 * queue.
 */
import javax.microedition.lcdui.Graphics;

public final class DrawQueue
{
  /**
   * Each row holds prev index, id, x, y, sort key and next index, with -1 meaning no link. Slots
   * fill in insertion order, so slot order differs from list order.
   */
  private static short[][] entries = new short[256][6];
  
  private static byte[] types = new byte[256];
  
  private static int head;
  private static int count;
  private static Entity currentActor = null;
  
  private DrawQueue()
  {
  }
  
  public static void init()
  {
    for (int i = 0; i < entries.length; i++) {
      types[i] = -1;
      for (int j = 0; j < entries[i].length; j++) {
        entries[i][j] = -1;
      }
    }
    reset();
  }
  
  public static void reset() {
    head = -1;
    count = 0;
  }
  
  public static boolean add(short id, byte type, short x, short y, short sort)
  {
    // Slots are never reused before reset, so at most 256 adds succeed per frame and later ones
    // return false.
    if ((count < 0) || (count >= entries.length))
    {
      return false;
    }
    if (head < 0)
    {
      entries[count][0] = -1;
      entries[count][1] = id;
      entries[count][2] = x;
      entries[count][3] = y;
      entries[count][4] = sort;
      entries[count][5] = -1;
      types[count] = type;
      head = count;
      count += 1;
      return true;
    }
    // Walks from head and inserts before the first node the new entry should precede. A sort of -1
    // goes after every other key, and equal keys order by y. An equal y goes after the existing
    // node. Example: with 1/y10 and 1/y30 queued, adding 1/y20 passes the first node and lands
    // before the second.
    for (int i = head;;)
    {
      short sy = entries[i][3];
      short ss = entries[i][4];
      
      boolean prepend;
      if ((sort == -1) && (ss != -1))
        prepend = false;
      else if ((sort != -1) && (ss == -1))
        prepend = true;
      else
        prepend = (sort < ss) || ((sort == ss) && (y < sy));
      if (prepend) {
        // Splices the new slot between the node's predecessor and the node. A missing predecessor
        // makes the new slot the head.
        int old = entries[i][0];
        
        entries[count][0] = (short) old;
        entries[count][1] = id;
        entries[count][2] = x;
        entries[count][3] = y;
        entries[count][4] = sort;
        entries[count][5] = (short) i;
        types[count] = type;
        entries[i][0] = (short) count;
        if (entries[count][0] < 0)
        {
          head = count;
        }
        else {
          entries[old][5] = (short) count;
        }
        count += 1;
        return true;
      }
      if (entries[i][5] == -1)
      {
        entries[count][0] = (short) i;
        entries[count][1] = id;
        entries[count][2] = x;
        entries[count][3] = y;
        entries[count][4] = sort;
        entries[count][5] = -1;
        types[count] = type;
        entries[i][5] = (short) count;
        count += 1;
        return true;
      }

      i = entries[i][5];
    }
  }
  

  public static void drawAll(Graphics g)
  {
    if (head < 0)
      return;
    boolean done = false;
    
    for (int i = head; !done;)
    {
      int x = 0; int y = 0;
      short id = entries[i][1];
      switch (types[i]) {
        case 0:
          currentActor = Game.getEntity(id);
          // Entities are drawn at their own values[8] and values[9], not at the queued x and y.
          // They are drawn only when flag 16 is set and flag 256 is clear.
          if ((currentActor != null) && (currentActor.hasFlag(16)) && (!currentActor.hasFlag(256)))
          {
            x = currentActor.values[8] - Camera.getX();
            y = currentActor.values[9] - Camera.getY();
            currentActor.render(g, x, y);
          }
          break;
        case 1:
          x = entries[i][2] - Camera.getX();
          y = entries[i][3] - Camera.getY();
          Game.currentMap.drawObjects(g, x, y, id);
          break;
        case 5:
          Mover.draw(g, id);
          break;
        case 2:
          Effect.draw(g, id);
          break;
        case 3:
          Effect2.draw(g, id);
      }
      
      i = entries[i][5];
      if (i < 0)
        done = true;
    }
  }
}
