// 通用列表行记录（竞技场对手/战绩、帮派成员、玩家菜单），也是地图物件的父类
class Button {
    public int id;
    public String name;
    public String label;
    public String title;
    public int level;
    public byte flags;
    public byte kind;
    public byte state;
    public short value;
    public int seconds;
    public int rank;
    public int subRank;
    public int contribution;

    /**
     * Leaves every field at zero or null; the two-argument form sets only id and name.
     */
    Button() {
    }

    Button(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
