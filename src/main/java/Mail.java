// 与一个联系人的往来信件；storeIndex 为 RMS 中保存信件内容的记录号
final class Mail {
    public int senderId;
    public String senderName;
    public boolean official;
    public boolean unread;
    public boolean loaded;
    public int messageCount;
    public int storeIndex;
    /**
     * A fixed 20 slots that addMessage fills in order; callers check isFull first, because a 21st
     * add indexes past the array.
     */
    public MailMessage[] messages = new MailMessage[20];
    /**
     * The number of filled slots; addMessage copies it into the public messageCount after each
     * add.
     */
    private int size;

    Mail(int senderId, String senderName, boolean official) {
        this.senderId = senderId;
        this.senderName = senderName;
        this.official = official;
    }

    public final boolean isFull() {
        return this.size >= this.messages.length;
    }

    public final void addMessage(String text, int month, int day, int hour, int minute, boolean official, boolean fromSelf) {
        MailMessage message = new MailMessage();
        message.text = text;
        message.month = month;
        message.day = day;
        message.hour = hour;
        message.minute = minute;
        message.official = official;
        message.fromSelf = fromSelf;
        this.messages[this.size++] = message;
        this.messageCount = this.size;
    }
}
