// 静态文字与数据表
final class GameData {
    // 登录/注册提示，下标为错误码-1
    public static final String[] messages = {
        "用户名不能为空!",
        "密码不能为空!",
        "用户名或密码错误,请重新输入。",
        "您的客户端版本过低,按任意键前往官网下载最新版本。",
        "该账号已被冻结,如有疑问请联系客服。",
        "服务器正在维护,请稍后再试。",
        "无法连接服务器,请检查网络设置后重试。",
        "与服务器的连接已断开,请重新登录。",
        "创建角色失败,请重试。",
        "角色名已被使用,请重新取名。",
        "注册失败,请稍后再试。",
        "操作失败,请稍后再试。",
        "注册信息有误,请重新填写。",
        "用户名须为4-16位字母或数字!",
        "密码须为4-16位字母或数字!"
    };

    public static final String[] tips = {
        "五大仙派各有所长,金系善于封印,木系善于下毒。",
        "水系门派能使敌人混乱,火系门派能使敌人昏睡。",
        "土系门派善于用刀,能够使敌人石化。",
        "在任务列表中选择任务,可以自动寻路前往目标。",
        "升级后记得分配属性点和相性点,也可以选择自动配点。",
        "宠物出战后即与角色绑定,请慎重选择出战宠物。",
        "使用技能学习书可以提升宠物天生技能的等级。",
        "组队打怪可以更快地获得经验,队伍最多三人。",
        "装备耐久度降为0后将失去属性,请及时修理。",
        "加入帮派可以结识更多朋友,参与帮派活动。",
        "通过信件可以给不在线的好友留言。",
        "背包满了以后无法获得物品,请及时整理背包。",
        "给贵重物品加锁可以防止误丢弃或误出售。",
        "在设置中关闭部分显示效果可以让游戏更流畅。",
        "请妥善保管您的账号和密码,不要告诉他人。"
    };

    // 装备属性，下标为属性类型-1
    public static final String[] attrNames = {
        "伤害", "法伤", "命中", "防御", "气血", "法力", "速度", "躲避", "体力", "力量",
        "敏捷", "灵力", "耐力", "所有属性", "暴击", "连击", "破防", "反击", "抗封印", "抗混乱"
    };

    // 角色属性 1..5（与自动配点的编号一致）
    public static final String[] statNames = { "体力", "力量", "敏捷", "灵力", "耐力" };

    // 门派 1..5
    public static final String[] careerNames = { "金系", "木系", "水系", "火系", "土系" };

    // 宠物成长等级 1..5
    public static final String[] growthNames = { "普通", "良好", "优秀", "卓越", "完美" };

    public static final String[] teamMenuActions = {
        "离开队伍", "请离队伍", "移交队长", "查看信息", "加为好友", "发送信件", "申请交易",
        "暂离队伍", "回归队伍", "解散队伍", "邀请入队", "同意入队", "拒绝入队", "申请入队"
    };

    // 品质颜色，也是富文本 [cN] 的颜色
    public static final int[] colors = { 0x000000, 0x0054FF, 0x00C012, 0xFF0000, 0x9400D3 };

    // 装备栏格子 -> 装备位
    public static final int[] indexOrder = { 4, 0, 5, 2, 1, 6, 7, 3, 8 };

    // (技能书物品ID, 宠物技能ID)
    public static final int[] itemPairs = {
        1901, 21, 1902, 22, 1903, 23, 1904, 24, 1905, 25, 1906, 26, 1907, 27, 1908, 28
    };

    // 宠物技能从 N 级升级的消耗（下标 N-1）：修为、道行、银子
    public static final int[] expThresholds = new int[99];
    public static final int[] expRewards = new int[99];
    public static final int[] goldRewards = new int[99];

    static {
        // Index i is the cost of upgrading from level i+1: level 1 costs 220, 10 and 1100, and
        // level 10 costs 2200, 100 and 11000.
        for (int i = 0; i < 99; ++i) {
            int level = i + 1;
            // The largest value, at level 99, is 196220, well within int range.
            expThresholds[i] = level * level * 20 + 200;
            expRewards[i] = level * 10;
            // At level 99 this is 981100.
            goldRewards[i] = level * level * 100 + 1000;
        }
    }

    /**
     * Types 15 and up are the attributes from the fifteenth attrNames entry onward, since
     * attrNames is indexed by type minus 1.
     */
    public static boolean isGreenAttr(int type) {
        return type >= 15;
    }

    public static boolean isWeaponAttr(int type) {
        // True for any type up to 3, including 0, and for types 15 to 17; everything else, such as
        // 4 to 14, is false.
        return type <= 3 || type >= 15 && type <= 17;
    }
}
