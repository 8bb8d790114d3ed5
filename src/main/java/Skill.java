/*
 * Wraps one skill's rows in the static tables that loadData reads from the "skill" resource.
 * loadData must run before any Skill is constructed, because the constructor reads names. Each
 * accessor uses a different name slot: the instance name is entry 1, getSkillName is entry 0 and
 * the description is entry 2.
 */
import java.io.DataInputStream;

public final class Skill extends Sampler
{
  public static int[][] groups = { { 1, 2 }, { 3, 4, 5, 6 }, { 7, 8, 9 } };
  
  private int skillId;
  
  private String name;
  
  public int bonus;
  
  private static ResourceTable loader;
  
  private static String[][][] names;
  
  private static short[][][] properties;
  
  public Skill(int id)
  {
    this.skillId = id;
    this.name = names[skillId][1][0];
  }
  
  public final String getName() {
    return name;
  }
  
  public final int getSkillId() {
    return skillId;
  }
  
  public final short sampleAt(int type, int rank) {
    // Types outside 0..7 yield -1, and only type 0 adds bonus.
    if ((type < 0) || (type >= 8))
      return -1;
    if (type == 0)
      return (short) (properties[skillId][type][rank] + bonus);
    return properties[skillId][type][rank];
  }
  

  public final short[] getExtraValues(int rank)
  {
    return properties[skillId][4];
  }
  
  public final int size() {
    return skillId;
  }
  
  public static void loadData() {
    try {
      DataInputStream is = GameUtil.openResource("skill");
      loader = ResourceReader.read(is);
      is.close();
      names = (String[][][]) loader.get("skill_name").getData();
      properties = (short[][][]) loader.get("skill_property").getData();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static String getSkillName(int id) {
    return names[id][0][0];
  }

  public final String getDescription() {
    return names[skillId][2][0];
  }
}
