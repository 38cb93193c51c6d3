/*
 * Builds a text-entry screen whose title, fields, hint and two commands are chosen by the numeric
 * form type passed to the constructor. It reports the user's choice back to the game screen.
 * commandAction forwards the confirm command to handleCommand and the back command to
 * handleMenuAction, both with the form type, so the game screen decides what to read from the
 * fields. The game screen can prefill or read the fields through the setters and getAccountNumber.
 * Once imageData is set, it can add an image or a verification field with showCaptcha. Most
 * layouts share one pattern: a single text field, accountField, plus the same two commands.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements CommandListener {

    /**
     * Receives every confirm and back action; it is set once in the constructor and never
     * replaced.
     */
    private GameScreen listener; // 游戏界面
    /**
     * Identifies which layout was built and is passed unchanged to both listener callbacks, so the
     * receiver can tell apart forms that look identical.
     */
    int formType;
    /**
     * commandAction compares this by reference, so only the exact instance created here triggers
     * handleMenuAction.
     */
    private Command backCommand;
    /**
     * commandAction compares this by reference, so only the exact instance created here triggers
     * handleCommand.
     */
    private Command okCommand;
    /**
     * Every constructor branch, including default, creates this field, so setAccount and
     * getAccountNumber can rely on it being non-null.
     */
    TextField accountField = null;
    /**
     * Only form types 1, 2 and 38 create this field, so setPassword should only be called on
     * those.
     */
    TextField passwordField = null;
    /**
     * Stays null until showCaptcha builds a verification field for captchaType 1.
     */
    TextField captchaField = null;
    /**
     * Only types 8 and 9 append this to the form; setHint may also create it off-screen so that
     * showCaptcha can read its text.
     */
    private StringItem hintItem;
    /**
     * Encoded image bytes, decoded whole by showCaptcha; they must be assigned before a branch
     * that shows an image is reached.
     */
    byte[] imageData;

    /**
     * Registers itself as command listener before building the layout. Types that never call
     * setTitle (27, 28, 32, 34 to 40 and default) keep the empty title passed to super.
     */
    public InputForm(GameScreen scr, int f) {
        super("");

        listener = scr;
        setCommandListener(this);
        formType = f;
        switch (formType) {
            case 3:
                setTitle("\u8FDB\u5165\u6E38\u620F");
                // Command type 2 is Command.BACK and 1 is Command.SCREEN, both at priority 1;
                // every branch builds this same pair.
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u8BA4", 1, 1);
                // Accepts up to 16 characters of any kind, since TextField.ANY places no
                // restriction.
                accountField = new TextField("\u7528\u6237\u540D(4-16)\uFF1A", "", 16, TextField.ANY);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 4:
                setTitle("\u8FDB\u5165\u6E38\u620F");
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u8BA4", 1, 1);
                // 0x10000 is TextField.PASSWORD, so the entry is masked; types 39 and 40 use the
                // same constraint written as 65536.
                accountField = new TextField("\u5BC6\u7801(4-16)\uFF1A", "",
                        16, 0x10000);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 5:
                setTitle("\u521B\u5EFA\u89D2\u8272");
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u8BA4", 1, 1);

                // The field's maximum size of 6 characters is enforced by the TextField itself.
                accountField = new TextField(
                        "\u4E3B\u89D2\u540D\u5B57(\u9700\u4E3A2-6\u4E2A\u6570\u5B57,\u5B57\u6BCD\u6216\u6C49\u5B57)\uFF1A",
                        "", 6, TextField.ANY);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 22:
                setTitle("\u53D8\u66F4\u5E2E\u6D3E\u516C\u544A");
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                // A constraint of 0 equals TextField.ANY, so any characters up to 30 are accepted.
                accountField = new TextField("\u8F93\u5165\u516C\u544A\u4FE1\u606F(30\u4E2A\u5B57\u7B26)\uFF1A",
                        "", 30, 0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 23:
                setTitle("\u53D8\u66F4\u5E2E\u6D3E\u53E3\u53F7");
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                accountField = new TextField("\u8F93\u5165\u65B0\u53E3\u53F7\uFF1A",
                        "", 30, 0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;
            case 29:
                setTitle("\u5EFA\u7ACB\u5E2E\u6D3E");
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                accountField = new TextField("\u8BF7\u8F93\u5165\u5E2E\u6D3E\u540D\uFF1A(2-6)\uFF1A", "", 6, 0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 30:
                setTitle("\u8F93\u5165\u6635\u79F0");
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                accountField = new TextField("\u6635\u79F0\uFF084-16\uFF09:", "",
                        16, 0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 32:
                // Type 32 sets no title and allows up to 50 characters.
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                accountField = new TextField("\u8F93\u5165\uFF1A", "", 50, 0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 33:
                setTitle("\u8F93\u5165\u540D\u79F0");
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                accountField = new TextField("\u540D\u79F0:", "", 16, 0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 37:
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                accountField = new TextField(
                        "\u8F93\u5165\u540D\u5B57(5\u4E2A\u5B57\u7B26\u4EE5\u5185)\uFF1A",
                        "", 5, 0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 38:
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                // In type 38 both fields carry the password constraint, so both entries are
                // masked.
                accountField = new TextField(
                        "\u5BC6\u7801\uFF084-16\u4E2A\u6570\u5B57\u6216\u82F1\u6587\u5B57\u6BCD\uFF09\uFF1A",
                        "", 16, 0x10000);
                passwordField = new TextField(
                        "\u5BC6\u7801\uFF084-16\u4E2A\u6570\u5B57\u6216\u82F1\u6587\u5B57\u6BCD\uFF09\uFF1A",
                        "", 16, TextField.PASSWORD);
                append(accountField);
                append(passwordField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            // Types 1 and 2 build the same two fields; they differ only in the title and the first
            // field's label.
            case 1:
            case 2:
                if (formType == 1) {
                    setTitle("\u6CE8\u518C\u65B0\u7528\u6237");
                } else {
                    setTitle("\u7528\u6237\u6CE8\u518C");
                }
                backCommand = new Command("\u8FD4\u56DE", 2, 1);

                okCommand = new Command("\u786E\u8BA4", 1, 1);
                accountField = new TextField(
                        formType == 1 ? "\u8D26\u53F7\uFF084-16\u4E2A\u6570\u5B57\u6216\u82F1\u6587\u5B57\u6BCD\uFF09\uFF1A"
                                : "\u901A\u884C\u8BC1\uFF084-16\u4E2A\u6570\u5B57\u6216\u82F1\u6587\u5B57\u6BCD\uFF09\uFF1A",
                        "", 16, 0);

                passwordField = new TextField(
                        "\u5BC6\u7801\uFF084-16\u4E2A\u6570\u5B57\u6216\u82F1\u6587\u5B57\u6BCD\uFF09\uFF1A",
                        "", 16, TextField.PASSWORD);
                append(accountField);
                append(passwordField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 36:
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                accountField = new TextField("\u8F93\u5165\u7559\u8A00\u4FE1\u606F\uFF1A",
                        "", 50, 0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 28:
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                // The limit is 9 characters with no numeric constraint. getAccountNumber is what
                // turns the entry into a number, and it yields 0 when the text does not parse.
                accountField = new TextField(
                        "\u8F93\u5165\u73A9\u5BB6ID(\u6570\u5B57)\uFF1A", "", 9,
                        0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 34:
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                // Same layout as type 28; only formType tells the listener which one was
                // confirmed.
                accountField = new TextField(
                        "\u8F93\u5165\u73A9\u5BB6ID(\u6570\u5B57)\uFF1A", "", 9,
                        0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;
                
            case 27:
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                accountField = new TextField(
                        "\u8F93\u5165\u73A9\u5BB6\u540D\u79F0(4-16\u4E2A\u5B57\u7B26)\uFF1A",
                        "", 16, 0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 35:
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                // Same layout as type 27; only formType distinguishes the two in the callbacks.
                accountField = new TextField(
                        "\u8F93\u5165\u73A9\u5BB6\u540D\u79F0(4-16\u4E2A\u5B57\u7B26)\uFF1A",
                        "", 16, 0);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 39:
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                accountField = new TextField(
                        "\u8BF7\u8F93\u5165\u5B89\u5168\u9501\u5BC6\u7801\uFF1A",
                        "", 16, 65536);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 40:
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u5B9A", 1, 1);
                // Same masked 16-character layout as type 39.
                accountField = new TextField(
                        "\u8BF7\u8F93\u5165\u5B89\u5168\u9501\u5BC6\u7801\uFF1A",
                        "", 16, 65536);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 8:
                setTitle("\u7528\u6237\u6CE8\u518C");
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u8BA4", 1, 1);

                accountField = new TextField(
                        "\u771F\u5B9E\u59D3\u540D\uFF082-4\u4E2A\u6C49\u5B57\u4E4B\u5185\uFF09\uFF1A",
                        "", 4, TextField.ANY);
                append(accountField);

                // A null label means only the text is shown, beneath the field.
                hintItem = new StringItem(null,
                        "\u8BF7\u8F93\u5165\u771F\u5B9E\u7684\u59D3\u540D\uFF0C\u6B64\u4E3A\u53D6\u56DE\u5BC6\u7801\u4FDD\u62A4\u7684\u6709\u6548\u51ED\u8BC1\u3002");
                append(hintItem);

                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 9:
                setTitle("\u7528\u6237\u6CE8\u518C");
                backCommand = new Command("\u8FD4\u56DE", 2, 1);
                okCommand = new Command("\u786E\u8BA4", 1, 1);

                // Limited to 18 characters, with no numeric constraint.
                accountField = new TextField(
                        "\u8EAB\u4EFD\u8BC1\u53F7\uFF0818\u4E2A\u5B57\u7B26\uFF09\uFF1A",
                        "", 18, TextField.ANY);
                append(accountField);
                hintItem = new StringItem(
                        null,
                        "\u8BF7\u8F93\u5165\u6709\u6548\u7684\u8EAB\u4EFD\u8BC1\u53F7\u7801\uFF0C\u6B64\u4E3A\u53D6\u56DE\u5BC6\u7801\u4FDD\u62A4\u7684\u6709\u6548\u51ED\u8BC1\u3002");
                append(hintItem);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            case 10:
                setTitle("\u661F\u7075\u4ED9\u5B50");
                backCommand = new Command("\u8FD4\u56DE", 2, 1);

                okCommand = new Command("\u786E\u5B9A", 1, 1);

                // Masked entry of up to 16 characters.
                accountField = new TextField("\u8BF7\u8F93\u5165\u4E0B\u9762\u7684\u5B57\u7B26\uFF1A",
                        "", 16, 0x10000);

                append(accountField);

                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;

            // Any unlisted type, e.g. 0 or 7, gets an untitled 50-character field with commands
            // labelled Menu and Send.
            default:
                backCommand = new Command("Menu", 2, 1);
                okCommand = new Command("Send", 1, 1);
                accountField = new TextField("", "", 50, TextField.ANY);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;
        }
    }

    /**
     * Commands other than the two held in the fields are ignored.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            listener.handleCommand(formType);
        } else if (c == backCommand) {
            listener.handleMenuAction(formType);
        }
    }

    /**
     * Adds verification content to an already built form. For captchaType 1, content is added only
     * when GraphicsHelper.hasRequiredClasses() returns true, and loginType picks the variant.
     * captchaType 10 only appends the image.
     */
    public final void showCaptcha(int captchaType, int loginType) {
        switch (captchaType) {
            case 1:
                if (GraphicsHelper.hasRequiredClasses()) {
                    if (loginType == 1) {
                        // The image is decoded from the whole imageData array; Image.createImage
                        // throws IllegalArgumentException if the bytes are not a supported image
                        // format.
                        append(Image.createImage(imageData, 0, imageData.length));
                        captchaField = new TextField("\u8BF7\u8F93\u5165\u4E0A\u9762\u7684\u6570\u5B57\uFF1A",
                                "", 16, TextField.ANY);
                    } else if (loginType == 2) {
                        // The label ends with hintItem's text, so hintItem must already exist from
                        // setHint or from type 8 or 9; the NUMERIC constraint accepts digits only.
                        captchaField = new TextField(
                                "\u9632\u5237\u9A8C\u8BC1,\u8BF7\u8F93\u5165\u8BA1\u7B97\u7ED3\u679C\uFF1A"
                                        + hintItem.getText(), "", 16,
                                TextField.NUMERIC);
                    } else if (loginType == 3) {
                        append(Image.createImage(imageData, 0, imageData.length));
                        captchaField = new TextField(
                                "\u8BF7\u8F93\u5165\u56FE\u7247\u4E2D\u95EE\u9898\u7684\u7B54\u6848\uFF1A",
                                "", 16, TextField.ANY);
                    }
                    // Appended after any image, so the field appears below the picture.
                    append(captchaField);
                }
                break;

            case 10:
            	this.append(Image.createImage(imageData, 0, imageData.length));
            	break;
            
            // Reassigns accountField and both commands, so setAccount, getAccountNumber and
            // commandAction afterwards refer to the newly added ones.
            default:
                backCommand = new Command("Menu", 2, 1);
                okCommand = new Command("Send", 1, 1);
                accountField = new TextField("", "", 50, TextField.ANY);
                append(accountField);
                this.addCommand(okCommand);
                this.addCommand(backCommand);
                break;
        }
    }

    public final void setAccount(String account) {
        // A null argument leaves the current text unchanged. TextField.setString throws
        // IllegalArgumentException when the text exceeds the field's maximum size, e.g. 20
        // characters into a 16-character field.
        if (account != null) {
            accountField.setString(account);
        }
    }

    public final void setHint(String hint) {
        // Creates an unattached StringItem when none exists. On types other than 8 and 9 the text
        // is therefore only stored, for showCaptcha's loginType 2 label, and is not displayed.
        if (hintItem == null) {
            hintItem = new StringItem("", "");
        }
        hintItem.setText(hint);
    }

    public final int getAccountNumber() {
        // Any parse failure, e.g. "" or "12a", returns 0, the same result as an entry of "0". The
        // 9-character limit of types 28 and 34 keeps digit-only input within int range (at most
        // 999999999).
        int accountNumber = 0;
        try {
            accountNumber = Integer.parseInt(accountField.getString());
        } catch (Exception ex) {

        }
        return accountNumber;
    }

    public final void setPassword(String password) {
        // A null argument leaves the field unchanged; only types 1, 2 and 38 have a passwordField.
        if (password != null) {
            passwordField.setString(password);
        }
    }
}
