/*
 * Holds static state for a step-by-step level script and builds its text dialog. startLevel
 * empties the slots and enters state 1, which puts the current step's value from scriptTable into
 * its slot and restarts a slide timer. When the slot already holds that value, it opens the step's
 * text from texts in a ScrollMenu sized to fit below the slot images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class LevelManager {

    static ScrollMenu dialog;
    private static int dialogHeight;
    static String[][] texts;
    static Sprite[] tileImages;
    static Sprite[] bankImages;
    static Sprite[] iconImages;
    static BitmapFont textFont;

    // level state
    static int boxColor;
    static int[] cellFlags;
    static int[] cellValues;
    static int[] cellCounts;
    /**
     * Indexed [level][step]: entry 0 is the value to place and entry 2 the slot index it goes
     * into.
     */
    static int[][][] scriptTable;
    static int slideTimer;
    static int slideDuration;
    static int stepIndex;
    static int level;
    static int phase;
    static int mode;
    /**
     * Value per slot, -1 when empty; values index tileImages. Must be allocated before startLevel.
     */
    static int[] slots;
    public static boolean suspended;
    static Vector loadedTiles;

    public static void setState(int newState) {
        mode = newState;
        int maxH;
        String text;

        switch (newState) {
        case 1:
            // If the step's value is already in its slot, the dialog opens at once; the nested
            // call sets mode to 2, and the slide timer is still restarted below for phases 0 and
            // 1.
            if (slots[scriptTable[level][stepIndex][2]] == scriptTable[level][stepIndex][0]) {
                setState(2);
            } else {
                slots[scriptTable[level][stepIndex][2]] = scriptTable[level][stepIndex][0];
            }
            switch (phase) {
            case 0:
            case 1:
                slideTimer = slideDuration;
                break;
            }
            break;
            
        case 2:
            maxH = 0;
            int limitH = MainCanvas.getPlayAreaHeight();

            // mode has just been set to newState, so this check passes here and the tallest filled
            // slot image sets maxH.
            if (mode != 0 && mode != 4) {
                for (int c = 0; c < slots.length; c++) {
                    if (slots[c] != -1) maxH = Math.max(maxH, tileImages[slots[c]].getFrameHeight());
                }
            }

            // Play area minus the tallest image and a tenth of the height: 300 pixels with an
            // 80-pixel image leaves 300 - (80 + 30) = 190.
            dialogHeight = limitH - (maxH + limitH * 10 / 100);
            text = texts[level][stepIndex];
            int w = MainCanvas.getScreenWidth() * 90 / 100;
            ScrollMenu menu = new ScrollMenu();
            menu.initItems(1, 1, 1);
            menu.setItem(0, 1, text, (Image[])null, -1);
            menu.setStyle(2);
            menu.setFonts(textFont, textFont, textFont);
            menu.layout(w, dialogHeight, false);
            dialog = menu;
            break;
            
        case 3:
            switch (phase) {
            case 0:
            case 1:
                slideTimer = slideDuration;
                break;
            }
            break;
            
        case 4:
            MainCanvas.clearCommands();
            break;
        }
    }

    public static void startLevel(int lvl) {
        MainCanvas.clearCommands();
        MainCanvas.setCommand(15, 0);
        MainCanvas.setCommand(14, 0);
        suspended = false;
        level = lvl;
        stepIndex = 0;
        slideTimer = 0;
        mode = 1;

        for (int i = 0; i < slots.length; ++i) {
            slots[i] = -1;
        }
        
        setState(1);
    }

    /**
     * Builds a sprite from the cached models for one id and records it in loadedTiles, created on
     * first use.
     */
    static Sprite loadTile(int id, boolean remove) {
        int[] idArr = new int[]{id};
        Sprite sprite = new Sprite(TileCache.loadModels(idArr), true);
        if (loadedTiles == null) loadedTiles = new Vector();
        loadedTiles.addElement(sprite);
        return sprite;
    }
    
}
