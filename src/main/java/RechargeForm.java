/*
 * Builds a recharge-card entry screen in which the card-number and password length limits depend
 * on a card type code. It keeps a live count of the card characters typed and, on confirm, passes
 * both entered strings to the owning GameScreen; the back command returns to the owner's menu
 * instead. The constructor registers the form as its own command and item-state listener, so
 * commandAction and itemStateChanged run only on the device's UI events.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RechargeForm extends Form implements CommandListener, ItemStateListener {

    private Command backCommand;
    private Command okCommand;
    private GameScreen owner;
    private int cardLength;
    private int passwordLength;

    private TextField cardField = null;
    private TextField passwordField = null;
    private StringItem noticeItem;
    private StringItem countItem;

    public RechargeForm(GameScreen owner, int cardType) {
        super("");
        this.owner = owner;
        // Types 7, 8, 9 and any unlisted code set nothing, so both lengths keep their default of
        // 0.
        switch (cardType) {
            case 1:
            case 5:
                this.cardLength = 17;
                this.passwordLength = 18;
                break;
            case 2:
            case 6:
                this.cardLength = 16;
                this.passwordLength = 17;
                break;
            case 3:
                this.cardLength = 10;
                this.passwordLength = 8;
                break;
            case 4:
                this.cardLength = 16;
                this.passwordLength = 21;
                break;
            case 7:
            case 8:
            case 9:
            default:
                break;
            case 10:
                this.cardLength = 15;
                this.passwordLength = 19;
                break;
            case 11:
                this.cardLength = 15;
                this.passwordLength = 8;
                break;
            case 12:
                this.cardLength = 16;
                this.passwordLength = 8;
        }

        this.setCommandListener(this);
        this.setItemStateListener(this);
        RechargeForm form = this;
        this.setTitle("游戏充值");
        // Each length is both the field's maximum size and part of its label; for example, type 3
        // gives a label ending "(10位):" and allows at most 10 characters. Constraint 0 is
        // TextField.ANY.
        form.cardField = new TextField("输入卡号(" + form.cardLength + "位):", "", form.cardLength, 0);
        form.countItem = new StringItem("", "已输入0位");
        form.passwordField = new TextField("输入密码(" + form.passwordLength + "位):", "", form.passwordLength, 0);
        form.append(form.cardField);
        form.append(form.countItem);
        form.append(form.passwordField);
        form.noticeItem = new StringItem("", "请确认卡的面额和充值金额相符，否则充值失败造成的损失由玩家自行承担。客服电话:010-00000000");
        form.append(form.noticeItem);
        // Type 2 is Command.BACK and type 1 is Command.SCREEN, both with priority 1.
        form.backCommand = new Command("返回", 2, 1);
        form.okCommand = new Command("确定", 1, 1);
        form.addCommand(form.okCommand);
        form.addCommand(form.backCommand);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            // The strings are sent exactly as typed, with no check here against cardLength or
            // passwordLength.
            this.owner.sendSessionMessage(this.cardField.getString(), this.passwordField.getString());
        } else if (command == this.backCommand) {
            // Control returns to the owner through menu action 0.
            this.owner.handleMenuAction(0);
        }
    }

    public final void itemStateChanged(Item item) {
        if (item == this.cardField) {
            // Only edits to the card field refresh the counter, and size() gives the characters
            // now entered. Five digits show "已输入5位", while password edits leave the counter
            // unchanged.
            this.countItem.setText("已输入" + this.cardField.size() + "位");
        }
    }
}
