/**
 * Holds one chat record decoded from a string split on character 124. parse fills an Avatar from
 * the first field, then takes sender, target, body, extra and a boolean flag from the fields after
 * it, and marks the message active. The node and text getters read straight through to the
 * Avatar's arrays, so they need a parse that got past the first separator. isValid combines the
 * short id with the active state.
 */
final class ChatMessage {
    private short id;
    private String name;
    private boolean active;
    private Avatar data;
    private String sender;
    private String target;
    private String body;
    private String extra;
    public boolean flag;
    ChatMessage(int id, String name) {
        // The int is narrowed to short, so ids above 32767 wrap: 40000 becomes -25536, which then
        // passes the below-10000 test in isValid.
        this.id = (short)id;
        this.name = name;
        this.active = false;
    }
    public final void parse(String message) {
        GameEngine.debugMessage = new StringBuffer().append("Tsk:").append(message).toString();
        this.active = true;
        int pos = 0;
        int sep;
        // With no separator at all the message is rejected and no field is set. When the string
        // ends early, the remaining fields keep values from an earlier parse: "a|b" sets only the
        // avatar and the sender.
        if ((sep = message.indexOf(124)) == -1) {
            this.active = false;
            return;
        }

        String info = message.substring(0, sep);
        this.data = new Avatar();
        this.data.load(info, 208);
        pos = sep + 1;
        if ((sep = message.indexOf(124, pos)) != -1) {
            this.sender = message.substring(pos, sep);
            pos = sep + 1;
            if ((sep = message.indexOf(124, pos)) != -1) {
                this.target = message.substring(pos, sep);
                pos = sep + 1;
                if ((sep = message.indexOf(124, pos)) != -1) {
                    this.body = message.substring(pos, sep);
                    pos = sep + 1;
                    if ((sep = message.indexOf(124, pos)) != -1) {
                        this.extra = message.substring(pos, sep);
                        // The literal "Asly" in this field is stored as null, so getExtra returns
                        // null for it.
                        if (this.extra.equals("Asly")) {
                            this.extra = null;
                        }

                        pos = sep + 1;
                        if ((sep = message.indexOf(124, pos)) != -1) {
                            // Only an exact "1" counts as true; anything else gives false.
                            this.flag = message.substring(pos, sep).equals("1");
                        } else {
                            this.flag = message.substring(pos).equals("1");
                        }
                    } else {
                        this.extra = message.substring(pos);
                        if (this.extra.equals("Asly")) {
                            this.extra = null;
                        }
                    }
                } else {
                    this.body = message.substring(pos);
                }
            } else {
                this.target = message.substring(pos);
            }
        } else {
            this.sender = message.substring(pos);
        }
    }
    public final void reset() {
        this.active = false;
        this.sender = null;
    }
    public final int getId() {
        return this.id;
    }
    public final String getName() {
        return this.name;
    }
    public final boolean isValid() {
        return this.id >= 10000 ? false : this.active;
    }
    public final boolean isActive() {
        return this.active;
    }
    public final Avatar getData() {
        return this.data;
    }
    public final int getValueAt(int i) {
        return this.data.textIndices[i];
    }
    public final String getSender() {
        return this.sender;
    }
    public final String getTarget() {
        return this.target;
    }
    public final int getCount() {
        return this.data.nodeCount;
    }
    public final int getNodeX(int i) {
        // This is the only node getter that guards a null node array, returning -1; the Y and type
        // getters index the array directly.
        return this.data.nodes == null ? -1 : this.data.nodes[i].x;
    }
    public final int getNodeY(int i) {
        return this.data.nodes[i].y;
    }
    public final int getNodeType(int i) {
        return this.data.nodes[i].id;
    }
    public final String getText(int i) {
        // The text is looked up through textIndices, so i selects a slot in textIndices rather
        // than in texts.
        return this.data.texts[this.data.textIndices[i]];
    }
    public final String getBody() {
        return this.body;
    }
    public final String getExtra() {
        return this.extra;
    }
}
