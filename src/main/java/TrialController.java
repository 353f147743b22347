/*
 * Runs a trial-limit and purchase-link screen flow. The constructor reads app strings for the
 * link, a delay in seconds and a launch limit. It increments a one-byte launch counter stored
 * under record "pc" and selects menu 1 once that count passes the limit. update builds three
 * ScrollMenus on demand, shows the one chosen by currentMenuIndex, and maps the picked soft-key
 * code to finishing (return 4), opening the link or shutting the app down. handleCommand changes
 * the selected menu for commands 2 and 4. Without a link string, update returns 2 at once and
 * nothing is shown.
 */
import javax.microedition.lcdui.Image;

public final class TrialController 
implements Runnable {
    
    ScrollMenu currentMenu;
    int currentMenuIndex = 0;
    int unusedCounter;
    int delayMs;
    boolean finished;
    private int launchCount;
    private ScrollMenu[] menus;
    private int trialLimit;
    private boolean linkAllowed;
    private String linkUrl;
    boolean hasLink;
    boolean destroyed;

    public TrialController() {
        int loadedVal;
        // A null string leaves hasLink false, so handleCommand and update do nothing. The text
        // "nolink" keeps the screens but removes the link command and soft keys.
        this.linkUrl = MainCanvas.getAppString(10);
        this.hasLink = this.linkUrl != null;
        this.linkAllowed = !"nolink".equals(this.linkUrl);
        String delayText;
        if ((delayText = MainCanvas.getAppString(11)) != null) {
            // Seconds become milliseconds, so "3" gives 3000. parseInt throws
            // NumberFormatException on non-numeric text.
            this.delayMs = Integer.parseInt(delayText) * 1000;
        }
        String limitText;
        if ((limitText = MainCanvas.getAppString(12)) != null) {
            this.trialLimit = (int)Integer.parseInt(limitText);
            // A limit of 0 turns counting off: launchCount stays 0 and the record is never
            // written.
            if (this.trialLimit == 0) return;
            byte[] data;
            if ((data = MainCanvas.getRecordBytes("pc")) != null) {
                // The count is kept as one signed byte. After 127 is read back and incremented,
                // 128 is stored as -128, and that is what the next launch reads.
                this.launchCount = (int)data[0];
            } else {
                data = new byte[1];
            }
            this.launchCount = (int)(this.launchCount + 1);
            data[(int)0] = (byte)this.launchCount;
            MainCanvas.saveRecordWithFlag("pc", data, (int)1);
            loadedVal = this.trialLimit;
            // With a limit of 5, launches one to five keep menu 0, and the sixth selects menu 1.
            if (this.launchCount <= loadedVal) return;
            this.currentMenuIndex = (int)1;
        }
    }

    public final boolean handleCommand(int n) {
        int loadedVal;
        if (!this.hasLink) return false;
        // Command 2 reselects menu 0 or 1 by the expiry test. Command 4 selects menu 2 and clears
        // finished.
        if (n == 2) {
            MainCanvas.lockSaves();
            loadedVal = this.trialLimit;
            if (this.launchCount > loadedVal) {
                this.currentMenuIndex = (int)1;
            } else {
                this.currentMenuIndex = (int)0;
            }
            return true;
        }
        if (n != 4) return false;
        this.finished = false;
        this.currentMenuIndex = (int)2;
        return true;
    }

    public final int update(int n) {
        if (!this.hasLink) {
            return 2;
        }
        if (this.destroyed) {
            return 0;
        }
        int returnCode = 0;
        if (this.menus == null) {
            this.buildMenus();
        }
        int[] indexArr = null;
        // The first call for a newly selected index only installs and resets that menu, and
        // ticking starts on the next call. A change made by handleCommand therefore shows one
        // update later.
        if (this.currentMenu != null && this.currentMenu == this.menus[this.currentMenuIndex]) {
            indexArr = this.currentMenu.tick(n);
            if (indexArr != null) {
                // The value is the soft-key code set in buildMenus: 1 and 5 finish, 24 opens the
                // link and then exits, and 6 exits.
                int value = indexArr[1];
                if (value == 1) {
                    this.finished = true;
                    returnCode = 4;
                } else if (value == 24) {
                    GameMidlet.openLink(this.linkUrl);
                    this.destroyed = true;
                } else if (value == 5) {
                    this.finished = true;
                    returnCode = 4;
                } else if (value == 6) {
                    this.destroyed = true;
                }
            }
        } else {
            this.currentMenu = this.menus[this.currentMenuIndex];
            this.currentMenu.reset();
        }
        // On finishing, the menus are dropped so the next update rebuilds them with fresh counts.
        if (returnCode != 0) {
            this.currentMenuIndex = (int)0;
            MainCanvas.clearCommands();
            this.currentMenu = null;
            this.menus = null;
        }
        if (this.destroyed) {
            // Exceptions from destroyApp are ignored, and the call still returns 0 for the link
            // and exit choices.
            try {
                GameMidlet.instance.destroyApp(false);
            }
            catch (Exception exception) {}
        }
        return returnCode;
    }

    public final void run() {
    }

    public final void buildMenus() {
        String message = MainCanvas.getLevelString((int)248);
        String statusText;
        if (this.trialLimit > 0) {
            String[] stringArr = new String[1];
            // This is the number of launches left including the current one. With a limit of 5 and
            // launchCount 3, it is 5 - 3 + 1 = 3, which is filled into string 249.
            stringArr[0] = new StringBuffer().append("").append(this.trialLimit - this.launchCount + 1).toString();
            message = new StringBuffer().append(message).append((String)"\\n")
                    .append(MainCanvas.replacePlaceholders(MainCanvas.getLevelString((int)249), stringArr)).toString();
            if (this.launchCount > this.trialLimit) {
                statusText = MainCanvas.getLevelString((int)250);
            } else {
                statusText = MainCanvas.getLevelString((int)251);
            }
        } else {
            statusText = MainCanvas.getLevelString((int)251);
        }
        String statusMessage;
        String finalMessage;
        if (this.linkAllowed) {
            // When the link is allowed, command 24 is registered with label string 252.
            MainCanvas.setCommandEntry(24, 252, 0);
            statusMessage = new StringBuffer().append(statusText).append((String)"\\n").append(MainCanvas.getLevelString((int)47)).toString();
            finalMessage = MainCanvas.getLevelString((int)51);
        } else {
            finalMessage = MainCanvas.getLevelString((int)253);
            statusMessage = new StringBuffer().append(statusText).append((String)"\\n").append(finalMessage).toString();
        }
        // Menu 0 gives only code 1. Menu 1 gives the link (when allowed) and exit. Menu 2 gives
        // the link, plus exit when the trial has expired and continue (5) when it has not.
        this.menus = new ScrollMenu[3];
        String title = MainCanvas.getLevelString((int)254);
        this.menus[0] = new ScrollMenu();
        this.menus[0].initItems((int)1, (int)2, (int)0);
        this.menus[0].setTitle(title, (Image)null, (int)1);
        this.menus[0].setItem((int)1, (int)1, message, (Image[])null, (int)0);
        this.menus[0].softKeyCodes[0] = (int)1;
        ScrollMenu menu = this.menus[0];
        int screenWidth = MainCanvas.getScreenWidth();
        int screenHeight = MainCanvas.getPlayAreaHeight();
        menu.layout(screenWidth, screenHeight, false);
        this.menus[1] = new ScrollMenu();
        this.menus[1].initItems((int)1, (int)2, (int)0);
        this.menus[1].setTitle(title, (Image)null, (int)1);
        this.menus[1].setItem((int)1, (int)1, statusMessage, (Image[])null, (int)0);
        if (this.linkAllowed) {
            this.menus[1].softKeyCodes[0] = (int)24;
        }
        this.menus[1].softKeyCodes[1] = (int)6;
        menu = this.menus[1];
        screenWidth = MainCanvas.getScreenWidth();
        screenHeight = MainCanvas.getPlayAreaHeight();
        menu.layout(screenWidth, screenHeight, false);
        this.menus[2] = new ScrollMenu();
        this.menus[2].initItems((int)1, (int)2, (int)0);
        this.menus[2].setTitle(title, (Image)null, (int)1);
        this.menus[2].setItem((int)1, (int)1, finalMessage, (Image[])null, (int)0);
        if (this.linkAllowed) {
            this.menus[2].softKeyCodes[0] = (int)24;
        }
        if (this.launchCount > this.trialLimit) {
            this.menus[2].softKeyCodes[1] = (int)6;
        } else {
            this.menus[2].softKeyCodes[1] = (int)5;
        }
        menu = this.menus[2];
        screenWidth = MainCanvas.getScreenWidth();
        screenHeight = MainCanvas.getPlayAreaHeight();
        menu.layout(screenWidth, screenHeight, false);
    }

    public final String getLinkUrl() {
        // This returns level string 50, not the stored linkUrl.
        return this.hasLink ? MainCanvas.getLevelString((int)50) : null;
    }

    public final int getStatus() {
        // This returns 2 without a link, matching update's early return.
        return this.hasLink ? 4 : 2;
    }
}
