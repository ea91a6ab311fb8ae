public final class ArtefactOptions
{
	static boolean enabled = true;
	
	// 0 замедляет цепочку, 1 отталкивает её назад
	
	static int pickIndex()
	{
		return (AppConfig.randomInt() >>> 1) % 2;
	}
}
