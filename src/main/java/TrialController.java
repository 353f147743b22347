import javax.microedition.lcdui.Image;

public final class TrialController 
implements Runnable {
    
    MenuScreen currentMenu;
    int currentMenuIndex = 0;
    int unusedCounter;
    int delayMs;
    boolean finished;
    private int launchCount;
    private MenuScreen[] menus;
    private int trialLimit;
    private boolean linkAllowed;
    private String linkUrl;
    boolean hasLink;
    boolean destroyed;

    public TrialController() {
        int loadedVal;
        this.linkUrl = Resources.getProperty(10);
        this.hasLink = this.linkUrl != null;
        this.linkAllowed = !"nolink".equals(this.linkUrl);
        String delayText;
        if ((delayText = Resources.getProperty(11)) != null) {
            this.delayMs = Integer.parseInt(delayText) * 1000;
        }
        String limitText;
        if ((limitText = Resources.getProperty(12)) != null) {
            this.trialLimit = (int)Integer.parseInt(limitText);
            if (this.trialLimit == 0) return;
            byte[] data;
            if ((data = Resources.loadRecord("pc")) != null) {
                this.launchCount = (int)data[0];
            } else {
                data = new byte[1];
            }
            this.launchCount = (int)(this.launchCount + 1);
            data[(int)0] = (byte)this.launchCount;
            Resources.saveRecord("pc", data, (int)1);
            loadedVal = this.trialLimit;
            if (this.launchCount <= loadedVal) return;
            this.currentMenuIndex = (int)1;
        }
    }

    public final boolean handleCommand(int n) {
        int loadedVal;
        if (!this.hasLink) return false;
        if (n == 2) {
            Resources.resetDisplay();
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
        if (this.currentMenu != null && this.currentMenu == this.menus[this.currentMenuIndex]) {
            indexArr = this.currentMenu.handleKey(n);
            if (indexArr != null) {
                int value = indexArr[1];
                if (value == 1) {
                    this.finished = true;
                    returnCode = 4;
                } else if (value == 24) {
                    App.openUrl(this.linkUrl);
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
            this.currentMenu.show();
        }
        if (returnCode != 0) {
            this.currentMenuIndex = (int)0;
            Resources.clearDisplay();
            this.currentMenu = null;
            this.menus = null;
        }
        if (this.destroyed) {
            try {
                App.midlet.destroyApp(false);
            }
            catch (Exception exception) {}
        }
        return returnCode;
    }

    public final void run() {
    }

    public final void buildMenus() {
        String message = Resources.getText((int)248);
        String statusText;
        if (this.trialLimit > 0) {
            String[] stringArr = new String[1];
            stringArr[0] = new StringBuffer().append("").append(this.trialLimit - this.launchCount + 1).toString();
            message = new StringBuffer().append(message).append((String)"\\n")
                    .append(Resources.format(Resources.getText((int)249), stringArr)).toString();
            if (this.launchCount > this.trialLimit) {
                statusText = Resources.getText((int)250);
            } else {
                statusText = Resources.getText((int)251);
            }
        } else {
            statusText = Resources.getText((int)251);
        }
        String statusMessage;
        String finalMessage;
        if (this.linkAllowed) {
            Resources.setCommandText(24, 252, 0);
            statusMessage = new StringBuffer().append(statusText).append((String)"\\n").append(Resources.getText((int)47)).toString();
            finalMessage = Resources.getText((int)51);
        } else {
            finalMessage = Resources.getText((int)253);
            statusMessage = new StringBuffer().append(statusText).append((String)"\\n").append(finalMessage).toString();
        }
        this.menus = new MenuScreen[3];
        String title = Resources.getText((int)254);
        this.menus[0] = new MenuScreen();
        this.menus[0].setLayout((int)1, (int)2, (int)0);
        this.menus[0].setTitle(title, (Image)null, (int)1);
        this.menus[0].addText((int)1, (int)1, message, (Image[])null, (int)0);
        this.menus[0].commands[0] = (int)1;
        MenuScreen menu = this.menus[0];
        int screenWidth = Resources.getScreenWidth();
        int screenHeight = Resources.getScreenHeight();
        menu.setSize(screenWidth, screenHeight, false);
        this.menus[1] = new MenuScreen();
        this.menus[1].setLayout((int)1, (int)2, (int)0);
        this.menus[1].setTitle(title, (Image)null, (int)1);
        this.menus[1].addText((int)1, (int)1, statusMessage, (Image[])null, (int)0);
        if (this.linkAllowed) {
            this.menus[1].commands[0] = (int)24;
        }
        this.menus[1].commands[1] = (int)6;
        menu = this.menus[1];
        screenWidth = Resources.getScreenWidth();
        screenHeight = Resources.getScreenHeight();
        menu.setSize(screenWidth, screenHeight, false);
        this.menus[2] = new MenuScreen();
        this.menus[2].setLayout((int)1, (int)2, (int)0);
        this.menus[2].setTitle(title, (Image)null, (int)1);
        this.menus[2].addText((int)1, (int)1, finalMessage, (Image[])null, (int)0);
        if (this.linkAllowed) {
            this.menus[2].commands[0] = (int)24;
        }
        if (this.launchCount > this.trialLimit) {
            this.menus[2].commands[1] = (int)6;
        } else {
            this.menus[2].commands[1] = (int)5;
        }
        menu = this.menus[2];
        screenWidth = Resources.getScreenWidth();
        screenHeight = Resources.getScreenHeight();
        menu.setSize(screenWidth, screenHeight, false);
    }

    public final String getLinkUrl() {
        return this.hasLink ? Resources.getText((int)50) : null;
    }

    public final int getStatus() {
        return this.hasLink ? 4 : 2;
    }
}
