package game;

import unnamed.TileMap;
import unnamed.Tables;

final class InitThread extends Thread
{
	public final void run()
	{
		try
		{
			// 读出用图片
			while ( MainCanvas.loadProgress < 100 )
			{
				// Loads image sets 0 to 14 into Tables and shares that array with TileMap.
				final int[] loadList = new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14};
				Tables.loadImages( loadList );
				TileMap.imageSets = Tables.images;
				// Setting 100 ends the loop after one pass. If loading throws, progress stays
				// below 100.
				MainCanvas.loadProgress = 100;
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}
