/**
 * Holds plain record fields, and its constructor ignores the ChatView argument.
 */
final class SaveRecord {

    String name;
    String title;
    int rank;
    int level;
    int score;
    int coins;
    String note;

    SaveRecord(ChatView view) {
    }
}
