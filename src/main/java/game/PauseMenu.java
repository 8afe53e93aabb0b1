/*
 * The pause menu's labels; its length is the pause menu's item count.
 */
package game;

public interface PauseMenu {

    /**
     * In the order handlePauseMenu acts on them: resume, sound settings, level grid, save and
     * return to the main menu.
     */
    static final String[] SYSTEM_MENU_S = new String[]{"继续游戏", "声音设置", "选择关卡", "返回菜单"};
}
