/*
 * Fixed menu labels, purchase prompts, upgrade texts, title lists, publisher details and help
 * lines, kept as interface constants so any implementing type such as PaletteData reads them
 * unqualified.
 */
package unnamed;

public interface TextResources {
     static final String[] menuLabels = new String[]{"进入游戏", "设置", "帮助", "关于", "退出"};
     /**
      * Slot 0 is an empty string, so the five prompts sit at indices 1 to 5.
      */
     static final String[] tipTexts = new String[]{
     "",
     "谁动了我的洗澡水，现在开启关卡尽可玩遍所有关卡，赶快帮助小恐龙洗个热水澡吧。",
     "如何在凶险频出的世界里保护自己，开启护盾保护自己，拥有三次护身机会，让你在起跑线上就遥遥领先其他人，购买赠送500金币，只需信息费2元，需发送1条短信，每条2元，不含通信费。",
     "想遥遥领先别人的分数吗？更多积分就代表更多的利润，开启双倍积分，使你切水果的分数成倍增加，而且还赠送500金币。只需信息费2元，需发送1条短信，每条2元，不含通信费。",
     "钱不是万能的，没钱是万万不能的。现在购买不但立即获得1000金币，还额外赠送1000金币，还等什么，机会难得，赶快出手。只需信息费2元，需发送1条短信，每条2元，不含通信费。",
     "忍者不小心摔落前功尽弃，使用忍术天遁，重新飞入蓝天，如旋风一般吸引周围的水果，超级忍术每捆10个，额外赠送500金币。只需信息费2元，需发送1条短信，每条2元，不含通信费。"
    };

     /**
      * These entries and the next array's embed the literal tokens value1, value2 and value3; they
      * are stored unformatted.
      */
     static final String[] unusedPowerUpTexts = new String[]{
     "火球冲刺向上飞行value1秒。",
     "飞鞋跳跃高度增加持续value1秒。",
     "缓慢下降安全第一持续value1秒。",
     "水果磁铁吸引水果持续value1秒。",
     "风筝借力扶摇直上持续value1秒。",
     "旋风十字切水果持续value1秒。",
     "复活冲天持续value1秒。"
     };

     static final String[] unusedUpgradePrompts = new String[]{
     "飞行增加为value3秒，花费金币value2是否升级？",
     "高跳持续增加为value3秒，花费金币value2是否升级？",
     "速度变慢增加为value3秒，花费金币value2是否升级？",
     "吸收水果增加为value3秒，花费金币value2是否升级？",
     "飞行增加为value3秒，花费金币value2是否升级？",
     "旋转切水果增加为value3秒，花费金币value2是否升级？",
     "忍术爆发增加为value3秒，花费金币value2是否升级？"
     };

     static final String[] gameTitles = new String[]{
    "开心MM聚会台球", 
     "三国奇侠之赵云传",
     "反恐精英-装甲核心",
     "石器时代-驯龙高手"
     };

     static final String[] unusedGameDescriptions = new String[]{"热带比基尼美女带领你体验激情四射的碰撞- DC超华丽3D台球。（免费下载，不含通信费）",
    "惊世极品三国新系列震撼出击。华丽战斗，无双手感，组合技能横扫万马千军，不仅爆笑而又奇幻的给力剧情完美结合。技能修炼，神兵无双，挑战超爽的游戏时间，最精彩的游戏等待着最欣赏的你。（免费下载，不含通信费）",
    "年度反恐战争火爆大戏，顶级投资带来震撼享受，在丰富曲折的剧情中，握起手中的操作杆，开火击破敌军吧。（免费下载，不含通信费）",
    "同样给力官方正版，品质保证！独有的宠物结婚系统带给你不一样的游戏体验。现在就免费下载，为宠物GG和MM，主持一场盛大的婚礼进行曲吧。（免费下载，不含通信费）"
     };

     /**
      * Entries come in threes (label, value, blank spacer); the last group has no spacer, giving
      * 17 entries.
      */
     static final String[] gameInfo = new String[]{"<游戏名称>", "小恐龙爱洗澡", "",
     "<发行商>", "示例发行", "",
     "<开发商>", "示例工作室", "",
     "<玩家群>", "100000000", "",
     "<客服电话>", "10000000000", "",
     "<客服邮箱>", "support@mail.example"
     };

     /**
      * Pre-wrapped into short lines; angle-bracket lines are section headers and an empty string
      * is a blank line.
      */
     static final String[] helpText = {
        "<游戏简介>", 
        "谁动了我的洗澡水",
        "小恐龙等待他的洗", 
        "澡水，动用指尖划", 
        "出通道，破解种种",
        "机关，赶快帮小恐", 
        "龙引来洗澡水吧。", 
        "<操作说明>", 
        "挖土：", 
        "点击或拖动泥土区域。", 
        "操作菜单：", 
        "点击按键", 
        "取消/暂停：", 
        "点击按键", 
        "", 
        "<温馨提示>", 
        "手机来短信之后，", 
        "某些机型需要在设", 
        "置界面重新开启游", 
        "戏声音。"};

}
