/*
 * Holds static state for frames, captions, tables, paging, scroll position and two ScrollMenu
 * fields. loadSprite builds a Sprite from one model id and appends it to loaded, creating the
 * Vector on first use.
 */
import java.util.Vector;

// Function: Holds shared sprite, text and scroll state and loads sprites.
public final class SpriteBank
{
	static boolean ready;
	static Sprite[] frames;
	static String[] captions;
	static int[] frameTable;
	static int[] waveTable;
	static int pageCount;
	static int pageIndex;
	static int scrollX;
	static int scrollY;
	static ScrollMenu fontA;
	static ScrollMenu fontB;
	static Sprite background;
	static String caption;
	static Vector loaded;
	
	static Sprite loadSprite(int modelId, boolean flag)
	{
		int[] idArray = new int[1];
		idArray[0] = modelId;
		Sprite s = new Sprite(TileCache.loadModels(idArray), true);
		if(loaded == null)
			loaded = new Vector();
		loaded.addElement(s);
		return s;
	}
}
