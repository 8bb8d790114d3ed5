/*
 * Reads item records from a data stream into the static infos table, indexed by each record's id
 * byte, and keeps only the first two strings as name and description.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ItemInfo
{
  public static ItemInfo[] infos = new ItemInfo[127];
  
  public String name;
  public String description;
  
  public static void load(DataInputStream stream) throws IOException {
    short count = stream.readShort();
    for (int i = 0; i < count; ++i) {
      byte id = stream.readByte();
      stream.readByte();
      
      ItemInfo info = infos[id] = new ItemInfo();
      // These arrays are reallocated on every record, sized by the record count; the quest
      // screen fills them.
      ScreenManager.questNames = new String[count];
      ScreenManager.questDescs = new String[count];
      info.name = stream.readUTF();
      info.description = stream.readUTF();
      
      stream.readUTF();
      stream.readUTF();
      
      // Each optional block is present only when its flag byte is 1, and it is read and discarded
      // so the stream stays aligned for the next record.
      if (stream.readByte() == 1) {
        stream.readShort();
        stream.readByte();
        stream.readShort();
      }
      
      if (stream.readByte() == 1) {
        stream.readShort();
        stream.readByte();
        stream.readShort();
      }
      
      if (stream.readByte() == 1) {
        stream.readShort();
        stream.readShort();
      }
      if (stream.readByte() == 1) {
        stream.readShort();
        stream.readShort();
      }
    }
  }
}
