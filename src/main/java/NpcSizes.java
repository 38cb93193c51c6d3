// 画面不居中的 NPC 图片：图号与人物脚下的横坐标；其余返回 0（按图宽的一半）
final class NpcSizes {
    /**
     * Flat pairs of image number and foot x; halfWidthOf(22) returns 30.
     */
    private static final short[] table = { 21, 20, 22, 30, 23, 18 };

    static int halfWidthOf(int npcNo) {
        // Steps two at a time so it compares image numbers only.
        for (int i = 0; i < table.length; i += 2) {
            if (table[i] == npcNo) {
                return table[i + 1];
            }
        }
        return 0;
    }
}
