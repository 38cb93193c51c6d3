/**
 * Plain holder of an activity's title, name, time, NPC, reward text and reward record.
 */
final class ActivityEntry {
    String title;
    String name;
    String time;
    String npc;
    String reward;
    NamedRecord rewardInfo;

    ActivityEntry(ActivityPanel panel) {
    }
}
