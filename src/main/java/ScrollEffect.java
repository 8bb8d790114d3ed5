/*
 * Manages horizontally repeating strips. register builds one from a short[] record and inserts it
 * into a static list ordered by priority. drawGroup draws every strip of one group and then moves
 * its scroll offset, either by a fixed step each draw or by following the horizontal movement of
 * an entity or of the camera. advance keeps the tiled copies covering a 240-pixel span.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollEffect
{
  private static Vector effects = new Vector();
  
  private int targetId;
  private int stepSize;
  private int interval;
  private int offset;
  private int baseY;
  private int spriteIndex;
  private int spriteId;
  private int priority;
  private int mode;
  private int group;
  private int scrollOffset;
  private int frameCount;
  private short[] frameState = new short[2];
  private boolean reverse;
  private int lastValue = -1;
  private int accumulator;
  
  private ScrollEffect()
  {
  }
  
  public static void register(short[] data) {
    ScrollEffect e = new ScrollEffect();
    e.stepSize = data[18];
    e.interval = data[19];
    e.offset = 0;
    e.baseY = data[9];
    e.spriteIndex = data[6];
    e.spriteId = data[7];
    
    e.mode = data[16];
    e.group = data[17];
    e.priority = data[15];
    e.targetId = data[21];
    e.reverse = (data[22] == 1);
    
    int i = 0;
    boolean inserted = false;
    // Inserts before the first strip with a strictly higher priority, so equal priorities keep
    // their registration order.
    for (Enumeration en = effects.elements(); en.hasMoreElements();) {
      ScrollEffect cur = (ScrollEffect) en.nextElement();
      if (e.priority < cur.priority) {
        effects.insertElementAt(e, i);
        inserted = true;
        break;
      }
      i++;
    }
    if (!inserted) {
      effects.addElement(e);
    }
  }
  
  public static void clearAll()
  {
    effects.removeAllElements();
  }
  
  public static void drawGroup(Graphics g, int groupId) {
    for (Enumeration en = effects.elements(); en.hasMoreElements();) {
      ScrollEffect e = (ScrollEffect) en.nextElement();
      if (e.group == groupId) {
        if (e.spriteIndex >= 0) {
          Game.debugStep = 21;
          Animation anm = Game.animations[e.spriteIndex];
          Game.debugStep = 22;
          // Copies needed to cover 240 pixels, plus one for the partial shift: interval 64 gives 3
          // + 1 + 1 = 5 copies. advance reads this value, so it must be set before the mode switch
          // below.
          e.frameCount = 240 / e.interval + (240 % e.interval > 0 ? 1 : 0) + 1;
          for (int x = 0; x < e.frameCount; x++) {
            Game.debugStep = 23;
            anm.draw(g, e.spriteId, e.frameState[0], e.interval * x + e.scrollOffset, e.baseY - Camera.getY(), false);
            Game.debugStep = 24;
            anm.setFrame((short) e.spriteId, e.frameState);
          }
          
          boolean useCam = false;
          switch (e.mode) {
            case 1:
              e.advance(e.stepSize);
              break;
            case 2:
              Entity target = null;
              if (e.targetId == 0) {
                useCam = true;
              } else {
                target = Game.entities[e.targetId];
              }
              Game.debugStep = 25;
              if ((target != null) || (useCam)) {
                // The first sample only records the position, so movement is measured from the
                // second draw on.
                if (e.lastValue < 0) {
                  e.lastValue = useCam ? Camera.getX() : target.values[8];
                } else {
                  Game.debugStep = 26;
                  
                  int cur = useCam ? Camera.getX() : target.values[8];
                  int diff = cur - e.lastValue;
                  e.lastValue = cur;
                  
                  e.accumulator += diff;
                  // A positive stepSize scrolls one pixel per stepSize pixels of movement and
                  // keeps the remainder: accumulator 25 with step 10 advances 2 and leaves 5, and
                  // -25 leaves -5 since Java's % keeps the sign. A zero or negative stepSize
                  // multiplies instead: step -3 with movement 4 advances 12. reverse flips the
                  // direction in both cases.
                  if (e.stepSize > 0) {
                    if (Math.abs(e.accumulator) >= e.stepSize) {
                      e.advance(e.reverse ? -e.accumulator / e.stepSize : e.accumulator / e.stepSize);
                      
                      e.accumulator %= e.stepSize;
                    }
                  }
                  else {
                    e.advance(e.reverse ? -e.accumulator * -e.stepSize : e.accumulator * -e.stepSize);
                    e.accumulator = 0;
                  }
                }
              }
              
              break;
          }
        }
      }
    }
  }
  
  /**
   * Wraps scrollOffset so the copies keep covering the span. Moving right, an offset above 0 folds
   * into [-interval, 0), so 10 with interval 64 becomes -54. Moving left, a last-copy edge short
   * of 240 is pushed right by whole intervals: offset -90 with 5 copies of 64 gives edge 230, so
   * the offset becomes -26 and the edge 294.
   */
  private void advance(int offset) {
    scrollOffset += offset;
    if (offset >= 0) {
      if (scrollOffset > 0) {
        scrollOffset = scrollOffset % interval - interval;
      }
    } else {
      int trailing;
      if ((trailing = scrollOffset + frameCount * interval) < 240)
        scrollOffset = 240 - (240 - trailing) % interval + interval - frameCount * interval;
    }
  }
}
