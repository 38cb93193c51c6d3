import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// letter compose form; "发送" hands it to GameScreen.sendFeedback
public final class MailForm extends Form implements CommandListener {

    private GameScreen host;
    private int kind;              // complaint about customer service n, -1 for a plain letter
    private int recipientId;       // >= 0: by id (0 is the GM), -1: by name or to the system mailbox
    private String recipientName;
    private TextField nameField;   // recipient typed by the player
    private TextField contentField;
    private Command sendCommand;
    private Command backCommand;
    private Command faceCommand;

    // letter to a player typed in; left empty it goes to the system mailbox
    public MailForm(GameScreen parent) {
        this(parent, -1, -1, null, "写信");
        nameField = new TextField("收信人:", "", 16, TextField.ANY);
        insert(0, nameField);
    }

    // complaint about customer service n, sent to the GM
    public MailForm(GameScreen parent, int n) {
        this(parent, n, 0, null, "投诉客服");
    }

    // letter to a known player (by id, or by name when id < 0)
    public MailForm(GameScreen parent, int id, String name) {
        this(parent, -1, id, name, name != null ? "写信给" + name : "写信");
    }

    private MailForm(GameScreen parent, int kind, int id, String name, String title) {
        super(title);
        host = parent;
        this.kind = kind;
        recipientId = id;
        recipientName = name;
        setCommandListener(this);
        contentField = new TextField("输入内容(50个字符以内):", "", 50, TextField.ANY);
        append(contentField);
        sendCommand = new Command("发送", Command.SCREEN, 1);
        backCommand = new Command("返回", Command.BACK, 1);
        faceCommand = new Command("加入表情", Command.SCREEN, 1);
        addCommand(sendCommand);
        addCommand(backCommand);
        addCommand(faceCommand);
    }

    public final int getRecipientId() {
        return recipientId;
    }

    public final String getRecipientName() {
        if (nameField != null && nameField.size() > 0) {
            return nameField.getString();
        }
        return recipientName;
    }

    public final String getContent() {
        return contentField.getString();
    }

    // face tag chosen while the form was hidden (GameScreen.showNameScreenWithValue)
    public final void insertTag(int code) {
        String tag = "[#" + code + "]";
        if (contentField.size() + tag.length() <= contentField.getMaxSize()) {
            contentField.insert(tag, contentField.getCaretPosition());
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == sendCommand) {
            host.sendFeedback(kind);
        } else if (cmd == backCommand) {
            host.handleMenuAction(0);
        } else if (cmd == faceCommand) {
            host.showSessionOptions();
        }
    }
}
