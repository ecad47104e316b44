/*
 * Represents an item as a small short array whose first two slots choose a category and an index
 * into the ItemData tables, and answers name, description, cost and kind by looking them up there.
 * Category 0 is equipment, 1 a recipe and 2 a material, and any other category yields placeholder
 * text or -1. loadItems builds the item list for one index of ItemData.itemLists. Equipment
 * descriptions join their lines with '&', a separator that GameUtils.wrapText breaks on.
 */
package game;

import unnamed.ItemData;

public final class Item
{
	private static int instanceCount = 0;
	
	/**
	 * Slot 0 is the category, slot 1 the table index and slot 3 the packed code category << 12 |
	 * index; category 1 with index 5 gives 4101.
	 */
	public short[] stats;
	/**
	 * Twelve extra values; for equipment, slots 1, 3, 4, 5 and 6 feed getDescription.
	 */
	private short[] bonusStats;
	
	public Item()
	{
		stats = new short[6];
		bonusStats = new short[12];
		// instanceCount counts every construction across the program and is never decremented.
		instanceCount++;
	}

	public final String getName()
	{
		// 判断道具抽象属性
		switch (stats[0])
		{
		case 0: // 装备
			return ItemData.equipTexts[stats[1]][0];
		case 1: // 配方
			return ItemData.recipeTexts[stats[1]][0];
		case 2: // 材料
			return ItemData.materialTexts[stats[1]][0];
		default:
			return "未命名";
		}
	}

	public final String getDescription()
	{
		// 判断道具抽象属性
		switch (stats[0])
		{
		case 0:
			// 装备
			StringBuffer sb = new StringBuffer();
			// Example: required level 5 and an attack bonus of 10 with other bonuses zero gives
			// "需要等级 5&攻击+ 10".
			sb.append("需要等级 " + getStat(2));
			if (bonusStats[4] > 0)
				sb.append("&攻击+ " + bonusStats[4]);

			if (bonusStats[5] > 0)
				sb.append("&防御+ " + bonusStats[5]);

			if (bonusStats[6] > 0)
				sb.append("&暴击+ " + bonusStats[6] + "%");

			if (bonusStats[1] > 0)
				sb.append("&生命+ " + bonusStats[1]);

			if (bonusStats[3] > 0)
				sb.append("&魔法+ " + bonusStats[3]);

			return sb.toString();
		case 1: // 配方
			return ItemData.recipeTexts[stats[1]][1];
		case 2: // 材料
			return ItemData.materialTexts[stats[1]][1];
		default:
			return "无描述";
		}
	}

	public final short getCost()
	{
		switch (stats[0])
		{
		case 0: // 装备
			return ItemData.equipProps[stats[1]][1];
		case 1: // 配方
			return ItemData.recipeProps[stats[1]][1];
		case 2: // 材料
			// Materials keep their cost in column 6, while equipment and recipes use column 1.
			return ItemData.materialProps[stats[1]][6];
		default:
			return -1;
		}
	}

	public final short getKind()
	{
		switch (stats[0])
		{
		case 0: // 装备
			return ItemData.equipProps[stats[1]][3];
		case 1: // 配方
			return ItemData.recipeProps[stats[1]][3];
		case 2: // 材料
			// Kind comes from column 3 for equipment and recipes but from column 1 for materials.
			return ItemData.materialProps[stats[1]][1];
		default:
			return -1;
		}
	}

	public final short getStat(int propIndex)
	{
		switch (stats[0])
		{
		case 0: // 装备
			return ItemData.equipProps[stats[1]][propIndex];
		case 1: // 配方
			return ItemData.recipeProps[stats[1]][propIndex];
		case 2: // 材料
			return ItemData.materialProps[stats[1]][propIndex];
		default:
			return -1;
		}
	}

	public final short[] getBonusStats()
	{
		short[] rev = new short[14];
		switch (stats[0])
		{
		case 0:
			// Equipment and materials return the item's own array, so writes by the caller change
			// the item; recipes get a fresh 14-slot array.
			return bonusStats;
		case 1:
			System.arraycopy(ItemData.recipeBonus[stats[1]], 0, rev, 0,
					bonusStats.length);
			// Slots 12 and 13 carry recipe columns 6 and 7 after the twelve copied bonus values.
			rev[12] = getStat(6);
			rev[13] = getStat(7);
			return rev;
		case 2:
			return bonusStats;
		default:
			return null;
		}
	}

	public static final Item[] loadItems(byte season, byte uplim)
	{
		// One slot per entry of itemLists[season]; a negative ID leaves that slot null.
		Item[] temp = new Item[ItemData.itemLists[season].length];
		int index = 0;
		for (int i = 0; i < temp.length; i++)
		{
			// Every item built here is given category 1, a recipe.
			byte abstats = 1;
			short itemID = ItemData.itemLists[season][index++];
			Item item = null;
			if (itemID >= 0 && abstats >= 0)
			{
				item = new Item();
				item.stats[0] = abstats;
				item.stats[1] = itemID;
				item.stats[3] = (short) (abstats << 12 | itemID);
				// 设置装备初始属性
				if (item.stats[0] == 0)
				{
					// 复制基础属性
					System.arraycopy(ItemData.equipBaseStats[item.stats[1]], 0,
							item.bonusStats, 0, item.bonusStats.length);
					item.stats[4] = 1;
					item.stats[5] = 3;
				}
				// 设置材料初始
				else if (item.stats[0] == 2)
				{
					System.arraycopy(ItemData.materialBaseStats[item.stats[1]], 0,
							item.bonusStats, 0, item.bonusStats.length);
				}
			}
			temp[i] = item;
		}

		return temp;
	}
}
