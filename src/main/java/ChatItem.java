// 聊天/信件/气泡中的一段：kind 0 文字，1 名字，2 表情，3 物品链接
final class ChatItem {
    public int kind;
    public int x;
    public int row;
    public String text;
    public int color;
    public int face;
    public int itemCode;
    public MapNode sender;
}
