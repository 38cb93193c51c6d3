import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class WorldChannelForm extends Form implements CommandListener {

    private Command sendCommand;      // "发送" command
    private Command backCommand;      // "返回" command
    private Command emojiCommand;     // "加入表情" command
    private Command itemCommand;      // "加入物品" command
    StringItem hintLabel;             // hint text label
    TextField inputField;             // text input field
    private GameScreen host;          // parent screen
    int mode;                         // operation mode

    public WorldChannelForm(GameScreen parent, int param) {
        super("");
        inputField = null;
        host = parent;
        mode = param;
        setCommandListener(this);

        setTitle("频道信息");

        // If mode == 2, show limited input (10 chars)
        // Otherwise show general input (50 chars)
        if (mode == 2) {
            inputField = new TextField("输入内容(10个字符以内):", "", 10, TextField.ANY);
        } else {
            inputField = new TextField("输入内容(50个字符以内):", "", 50, TextField.ANY);
        }
        append(inputField);

        // Add hint text about world channel
        hintLabel = new StringItem(null, "世界频道发言需要间隔2分钟，发言一次需20体力值。");
        append(hintLabel);

        // Create commands
        emojiCommand = new Command("加入表情", Command.SCREEN, 1);
        itemCommand = new Command("加入物品", Command.SCREEN, 1);
        backCommand = new Command("返回", Command.BACK, 1);
        sendCommand = new Command("发送", Command.SCREEN, 1);

        // Add commands to form
        addCommand(sendCommand);
        addCommand(backCommand);
        addCommand(emojiCommand);
        addCommand(itemCommand);
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == sendCommand) {
            // "发送" action - submit input
            host.submitInput();
        } else if (cmd == backCommand) {
            // "返回" action - go back (case 31)
            host.handleMenuAction(31);
        } else if (cmd == emojiCommand) {
            // "加入表情" action
            host.showSessionStatus();
        } else if (cmd == itemCommand) {
            // "加入物品" action
            host.resetSession();
        }
    }
}
