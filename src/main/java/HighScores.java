/*
 * Keeps a per-category score table in static arrays, stores it as a flat int record named "hs",
 * and builds the scroll menus that show it. The constructor sizes the table from the midlet's
 * label list and then loads any stored record, so getLabels must work before construction. save
 * and load walk categories, then ranks 0 to 4, then columns, one int per cell, and must keep the
 * same order for stored data to read back correctly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

// Manages high score display, per-category entry lists,
// and save/load of persistent records.
public final class HighScores {
	/**
	 * Slot 0 is the category count, slot 1 the columns per rank (fixed at 1), slot 2 the category
	 * formatEntry reads, and slot 3 is set by setMode.
	 */
	static int[] dims;
	static String[][] labels;
	/**
	 * Indexed [category][rank][column]; each cell holds a value passed to getString when an entry
	 * is formatted.
	 */
	static int[][][] scores;

	boolean active;
	ScrollMenu[] menus;
	int[] menuY;
	ScrollMenu primaryMenu;

	public HighScores() {
		dims = new int[5];

		String[][] categoryLabels = GameMidlet.instance.getLabels();
		dims[0] = categoryLabels.length;
		dims[1] = 1;
		scores = new int[dims[0]][6][dims[1]];
		load();
	}

	// Set high-scores mode. Param: mode. 
	public final boolean setMode(int mode) {
		active = mode == 1;
		// dims[3] becomes 0 only when there are several categories and mode is not 1; with three
		// categories and mode 0 it is 0, and with a single category it is always 1.
		if (dims[0] != 1 && !active) dims[3] = 0;
		else					 dims[3] = 1;
		// True for every mode except 1 and 2.
		return mode != 2 && mode != 1;
	}

	// Formats the entry at the given rank of the current category.
	static String formatEntry(int column, int rank) {
		String text = rank + ". ";

		for(int i = 0; i < 1; ++i) {
			// Rank is 1-based, so rank 1 reads row 0 of category dims[2].
			text = text + GameMidlet.instance.getString(scores[dims[2]][rank - 1][0]);
			if (rank != 0) text = text + " ";
		}
		return text;
	}

	// Save.
	static void save(){
		try{
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bao);
			for(int i=0;i<dims[0];i++){
				for(int j=0;j<5;j++){
					for(int k=0;k<dims[1];k++){
						das.writeInt(scores[i][j][k]);
					}
				}
			}
			MainCanvas.saveRecord("hs", bao.toByteArray());
			das.close();
			bao.close();
		}catch(Exception e){}
	}

	// Load.
	private static void load(){
		try{
			byte data[];
			// With no record, every cell keeps the zero it was allocated with; a short record
			// fills only the cells read before the exception is swallowed.
			if((data = MainCanvas.getRecordBytes("hs")) != null){
				ByteArrayInputStream bap = new ByteArrayInputStream(data);
				DataInputStream dap = new DataInputStream(bap);
				for(int i=0;i<dims[0];i++){
					for(int j=0;j<5;j++){
						for(int k=0;k<dims[1];k++){
							scores[i][j][k] = dap.readInt();
						}
					}
				}
				dap.close();
				bap.close();
			}
		}catch(Exception e){}
	}

	// Builds display menus.
	public final void buildMenus() {
		labels = GameMidlet.instance.getLabels();
		this.menus = new ScrollMenu[2];
		this.menuY = new int[2];
		// The category picker is built only when there is more than one category; otherwise
		// menus[0] stays null.
		if (dims[0] != 1) {
			this.menus[0] = new ScrollMenu();
			this.menuY[0] = -7;
			this.menus[0].initItems(0, dims[0], 0);
			this.menus[0].setTitle(MainCanvas.getLevelString(46), (Image)null, 1);

			for(int i = 0; i < dims[0]; ++i) {
				this.menus[0].setItem(i, 0, labels[i][0], (Image[])null, i);
			}

			this.menus[0].softKeyCodes[0] = 0;
			this.menus[0].softKeyCodes[1] = 5;
			this.menus[0].layout(MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight(), false);
		}

		this.menus[1] = new ScrollMenu();
		this.menus[1].initItems(1, 1, 0);
		this.menus[1].softKeyCodes[1] = 5;
	}
}
