final class SaveRecord {

    int name;
    String title;
    String rank;
    int level;
    int score;
    int coins;
    String note;

    SaveRecord(ChatView view) {
    }
}
