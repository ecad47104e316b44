/*
 * Holds the shop's item tables as static arrays that init fills, all indexed by item id.
 * recipeTexts, recipeProps and recipeBonus hold one row per item at the same index, and itemLists
 * picks which ids the shop offers each season. The equipment and material tables stay empty.
 */
package unnamed;

/**
 * 道具表. 所有道具都按配方 (Item.stats[0] == 1) 读取, 装备和材料表为空.
 */
public final class ItemData {
	/** 每个季节 (0 春 1 夏 2 秋 3 冬) 商店里的道具 */
	public static short[][] itemLists;

	/** [id]: 名字, 说明 */
	public static String[][] recipeTexts;

	/** [id][8]: 1 价格, 2 等级, 3 种类 (0-2 装备位, 3 可使用, 4 礼物), 6 和 7 加到属性 4 和 5 */
	public static short[][] recipeProps;

	/** [id][12]: 0-7 每个女孩的好感度 (9 = 她最喜欢的礼物), 8-11 加到属性 0-3 */
	public static short[][] recipeBonus;

	public static String[][] equipTexts = {};
	public static short[][] equipProps = {};
	public static short[][] equipBaseStats = {};
	public static String[][] materialTexts = {};
	public static short[][] materialProps = {};
	public static short[][] materialBaseStats = {};

	public static void init() {
		// Eleven items, ids 0 to 10. Adding an item means adding a row at the same index here, in
		// recipeProps and in recipeBonus.
		recipeTexts = new String[][] {
				{"运动服", "体质+3"}, {"西装", "魅力+5"},
				{"手表", "学识+3"}, {"项链", "魅力+3"},
				{"球鞋", "体质+2"}, {"皮鞋", "气质+2"},
				{"参考书", "学识+5"}, {"能量饮料", "疲劳-10"},
				{"玫瑰花", "送给女孩的礼物"}, {"巧克力", "送给女孩的礼物"}, {"毛绒熊", "送给女孩的礼物"}};
		recipeProps = new short[][] {
				{0, 20, 1, 0, 0, 0, 0, 0}, {0, 60, 1, 0, 0, 0, 0, 0},
				{0, 40, 1, 1, 0, 0, 0, 0}, {0, 35, 1, 1, 0, 0, 0, 0},
				{0, 30, 1, 2, 0, 0, 0, 0}, {0, 45, 1, 2, 0, 0, 2, 0},
				{0, 15, 1, 3, 0, 0, 0, 0}, {0, 10, 1, 3, 0, 0, 0, -10},
				{0, 20, 1, 4, 0, 0, 0, 0}, {0, 15, 1, 4, 0, 0, 0, 0}, {0, 25, 1, 4, 0, 0, 0, 0}};
		// Example: row 0 has 3 in column 9, and columns 8 to 11 add to stats 0 to 3, so item 0
		// adds 3 to stat 1.
		recipeBonus = new short[][] {
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
				{0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
		// Every value is an item id into the tables above, so it must stay below 11. The list at
		// index 2 offers all eleven items.
		itemLists = new short[][] {
				{0, 2, 4, 6, 7, 8, 9},
				{0, 3, 4, 6, 7, 9, 10},
				{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
				{1, 2, 5, 6, 7, 8, 10}};
	}
}
