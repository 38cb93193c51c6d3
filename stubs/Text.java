/** Texts the client shows, as escapes to keep the source ASCII (English gloss after each). */
final class Text {
    static final String SERVER_NAME = "\u672c\u673a\u670d\u52a1\u5668"; // local server
    static final String BAD_ACCOUNT = "\u8d26\u53f7\u987b\u4e3a4-16\u4f4d\u5b57\u6bcd\u6216\u6570\u5b57"; // account must be 4-16 letters or digits
    static final String BAD_PASSWORD = "\u5bc6\u7801\u987b\u4e3a4-16\u4f4d\u5b57\u6bcd\u6216\u6570\u5b57"; // password must be 4-16 letters or digits
    static final String BAD_CAPTCHA = "\u9a8c\u8bc1\u7801\u9519\u8bef,\u8bf7\u91cd\u65b0\u8f93\u5165"; // wrong captcha, enter it again
    static final String ACCOUNT = "\u8d26\u53f7"; // "account <name>"
    static final String TAKEN = "\u5df2\u88ab\u6ce8\u518c"; // "<...> is already registered"
    static final String NO_SERVER = "\u670d\u52a1\u5668\u4e0d\u5b58\u5728"; // no such server
    static final String LOGIN_FIRST = "\u8bf7\u5148\u767b\u5f55"; // log in first
    static final String BAD_ROLE_NAME = "\u540d\u79f0\u987b\u4e3a2-6\u4e2a\u6570\u5b57,\u5b57\u6bcd\u6216\u6c49\u5b57"; // a name is 2-6 digits, letters or Chinese characters
    static final String BAD_LOOK = "\u5934\u50cf\u6216\u4e94\u884c\u65e0\u6548"; // invalid head or element
    static final String ROLES_FULL = "\u89d2\u8272\u6570\u91cf\u5df2\u6ee1"; // no free role slot
    static final String ROLE_NAME = "\u89d2\u8272\u540d"; // "role name <name>"
    static final String NAME_USED = "\u5df2\u88ab\u4f7f\u7528"; // "<...> is already used"
    static final String NO_ROLE = "\u89d2\u8272\u4e0d\u5b58\u5728"; // no such role
    static final String DELETING = "\u8be5\u89d2\u8272\u5df2\u5728\u5220\u9664\u4e2d"; // this role is already being deleted

    private Text() {
    }
}
