final class MessageInfo {
    String title;
    String text;
    byte kind;
    NamedRecord target;

    MessageInfo(MessageCenter owner) {}
}
