// 富文本排版：[cN] 换颜色（GameData.colors[N]，[c0] 为默认色），| 换行，
// [p地图,x,y,文字] 为寻路链接；超出宽度自动折行。结果按段绘制。
final class Avatar {
    public int count;
    public int[] colors;
    public int[] indents;
    public boolean[] newLines;
    public String[] texts;
    public int nodeCount;
    public MapNode[] nodes;
    public int[] textIndices;
    private int lineCount;

    public final void load(String text, int width) {
        int length = text.length();
        // One slot per source character plus one, so the parallel segment arrays cannot run short.
        this.colors = new int[length + 1];
        this.indents = new int[length + 1];
        this.newLines = new boolean[length + 1];
        this.texts = new String[length + 1];
        StringBuffer part = new StringBuffer();
        // -1 means the default colour; the tag branch also maps [c0] and out-of-range numbers to
        // -1.
        int color = -1;
        int x = 0;
        int partX = 0;
        // True while the next emitted segment starts a new line; it becomes that segment's
        // newLines flag and adds to lineCount.
        boolean lineStart = true;
        for (int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            // end is the closing bracket; a, b and c are the three commas of a link tag, so
            // "[p12,5,7,Inn]" gives map 12 at (5,7) with label "Inn".
            int end = ch == '[' ? text.indexOf(']', i) : -1;
            int a = end > i + 1 && text.charAt(i + 1) == 'p' ? text.indexOf(',', i) : -1;
            int b = a > 0 ? text.indexOf(',', a + 1) : -1;
            int c = b > 0 ? text.indexOf(',', b + 1) : -1;
            if (end > i + 1 && text.charAt(i + 1) == 'c') {
                if (this.flush(part, color, partX, lineStart)) {
                    lineStart = false;
                }
                // The text after a colour change starts where the previous part ended.
                partX = x;
                int n = GraphicsHelper.parseIntOrDefault(text.substring(i + 2, end));
                color = n > 0 && n < GameData.colors.length ? GameData.colors[n] : -1;
                i = end;
            } else if (c > 0 && c < end) {
                if (this.flush(part, color, partX, lineStart)) {
                    lineStart = false;
                }
                String label = text.substring(c + 1, end);
                int w = GraphicsHelper.stringWidth(label);
                // A link label is never split; if it does not fit after other text, the whole
                // label moves to a new line.
                if (x > 0 && x + w > width) {
                    x = 0;
                    lineStart = true;
                }
                // Allocated only on the first link, so nodes stays null for plain text.
                if (this.nodes == null) {
                    this.nodes = new MapNode[length];
                    this.textIndices = new int[length];
                }
                MapNode node = new MapNode(GraphicsHelper.parseIntOrDefault(text.substring(i + 2, a)));
                node.x = GraphicsHelper.parseIntOrDefault(text.substring(a + 1, b));
                node.y = GraphicsHelper.parseIntOrDefault(text.substring(b + 1, c));
                this.nodes[this.nodeCount] = node;
                // Records which segment holds this link's label, tying a drawn segment back to its
                // node.
                this.textIndices[this.nodeCount++] = this.count;
                this.add(label, color, x, lineStart);
                lineStart = false;
                x += w;
                partX = x;
                i = end;
            } else if (ch == '|') {
                // A '|' with nothing pending on a fresh line emits an empty segment, so "a||b"
                // still counts a blank line.
                if (!this.flush(part, color, partX, lineStart) && lineStart) {
                    this.add("", color, 0, true);
                }
                lineStart = true;
                x = 0;
                partX = 0;
            } else {
                int w = GraphicsHelper.charWidth(ch);
                // The x > 0 test puts a character wider than the whole width on its own line
                // instead of wrapping before it forever.
                if (x > 0 && x + w > width) {
                    this.flush(part, color, partX, lineStart);
                    lineStart = true;
                    x = 0;
                    partX = 0;
                }
                part.append(ch);
                x += w;
            }
        }
        // Emits whatever text is still pending after the last character.
        this.flush(part, color, partX, lineStart);
    }

    /**
     * Returns whether a segment was emitted, which tells callers that the line has started.
     */
    private boolean flush(StringBuffer part, int color, int x, boolean newLine) {
        if (part.length() == 0) {
            return false;
        }
        this.add(part.toString(), color, x, newLine);
        part.setLength(0);
        return true;
    }

    private void add(String text, int color, int x, boolean newLine) {
        this.texts[this.count] = text;
        this.colors[this.count] = color;
        this.indents[this.count] = x;
        this.newLines[this.count] = newLine;
        if (newLine) {
            ++this.lineCount;
        }
        ++this.count;
    }

    public final int getLineCount() {
        return this.lineCount;
    }

    // 返回上一行首段的下标
    public final int scrollUp(int first) {
        // Always steps back at least once and stops at 0, so a call with 0 returns -1.
        do {
            --first;
        } while (first > 0 && !this.newLines[first]);
        return first;
    }

    // 返回下一行首段的下标
    public final int scrollDown(int first) {
        for (int i = first + 1; i < this.count; ++i) {
            if (this.newLines[i]) {
                return i;
            }
        }
        // On the last line the index comes back unchanged.
        return first;
    }
}
