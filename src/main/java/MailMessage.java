/**
 * One letter with its send time and flags, split into ChatItem segments. The segment array gets
 * ten slots on the first addSegment and grows by ten whenever it is full. segmentCount counts the
 * slots in use.
 */
final class MailMessage {
    public String text;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public boolean official;
    public boolean fromSelf;
    public ChatItem[] segments;
    public int segmentCount;

    public final void addSegment(ChatItem segment) {
        if (this.segments == null) {
            this.segments = new ChatItem[10];
        } else if (this.segmentCount == this.segments.length) {
            ChatItem[] grown = new ChatItem[this.segmentCount + 10];
            System.arraycopy(this.segments, 0, grown, 0, this.segmentCount);
            this.segments = grown;
        }
        this.segments[this.segmentCount++] = segment;
    }
}
