import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the operator's "more games" portal. On a phone this prompt led to the operator's
 * game catalogue; here it only draws its prompt and reaches nothing outside this machine. paint
 * draws the exit page while the portal is closed, and the portal page while show(true) has it open.
 */
public final class Dialog {
    public static boolean visible;

    private Dialog() {
    }

    public static void show(boolean open) {
        visible = open;
    }

    public static void paint(Graphics g, int width, int height) {
        // Fills the whole screen, so the prompt hides whatever was drawn before.
        Game.fillScreen(g, 0x1E2A4A);
        if (visible) {
            // Anchor 17 is TOP|HCENTER. Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) put the key
            // labels in the bottom corners.
            SaveStateFactory.drawString(g, "更多游戏", width / 2, height / 2 - 30, 17, 0xFFFFFF);
            SaveStateFactory.drawString(g, "精彩游戏，敬请期待", width / 2, height / 2, 17, 0xFFFFFF);
            SaveStateFactory.drawString(g, "返回", width, height, 40, 0xFFFFFF);
        } else {
            SaveStateFactory.drawString(g, "更多精彩游戏", width / 2, height / 2 - 30, 17, 0xFFFFFF);
            SaveStateFactory.drawString(g, "尽在更多游戏", width / 2, height / 2, 17, 0xFFFFFF);
            SaveStateFactory.drawString(g, "确定", 0, height, 36, 0xFFFFFF);
            SaveStateFactory.drawString(g, "退出", width, height, 40, 0xFFFFFF);
        }
    }
}
