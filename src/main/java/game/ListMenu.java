/*
 * Holds one scrolling list, shared through INSTANCE, whose contents come from one of twelve
 * categories. setCategory saves the old category's cursor, restores or zeroes the new one and
 * calls reloadItems, which refills the list and then clamps the cursor to the new size. The cursor
 * is split into scrollOffset, the first visible row, and selectedIndex, the row within the page,
 * so the absolute position is their sum.
 */
package game;

import java.util.Enumeration;

import unnamed.InputBuffer;
import unnamed.QuizData;

public final class ListMenu {
	public static ListMenu INSTANCE = new ListMenu();
	/**
	 * Rows per page, indexed by category 0 to 11: 2 for category 0, 3 for 1 to 8 and 6 for 9 to
	 * 11.
	 */
	private static final byte[] pageSizes = {2,3,3,3,3,3,3,3,3,6,6,6}; 
	/**
	 * Per-category scrollOffset and selectedIndex pairs, written when setCategory leaves a
	 * category and read back when it returns without reset.
	 */
	private static byte[][] savedCursors = new byte[12][2];
	
	private int scrollOffset; 
	private ObjectList items = new ObjectList(this);
	private int selectedIndex; 
	private int category;
	
	private ListMenu() {}
	
	/**
	 * Moves the row on input 1 (up) or 2 (down) and scrolls only once the row reaches the page
	 * edge. It returns whether anything changed. With page size 3 and 5 items at scroll 0, row 2,
	 * moving down raises scroll to 1; at scroll 2 nothing changes and it returns false.
	 */
	public final boolean moveCursor() {
		int oldScroll = this.scrollOffset;
		int oldCursor = this.selectedIndex;
		
		if (InputBuffer.isPressed(1)) {
			if (this.selectedIndex > 0) {
				this.selectedIndex--;
			} else if (this.scrollOffset > 0) {
				this.scrollOffset--;
			}
		} else if (InputBuffer.isPressed(2)) {
			if (this.selectedIndex < pageSizes[category] - 1 && this.selectedIndex < items.size() - 1) {
	            this.selectedIndex++;
	        } else if (scrollOffset < items.size() - pageSizes[category]) {
	            this.scrollOffset++;
	        }
		}
		
		return oldScroll != this.scrollOffset || oldCursor != this.selectedIndex;
	}

	public final void reloadItems() {		
		// Months 3-5 give season 0, 6-8 give 1, 9-11 give 2, and 12, 1 and 2 give 3; any other
		// value gives 0.
		int seasonId;
		switch (MainCanvas.month) {
			case  1:
			case  2:
			case 12: seasonId = 3; break;

			case  3:
			case  4:
			case  5: seasonId = 0; break;

			case  6:
			case  7:
			case  8: seasonId = 1; break;

			case  9:
			case 10:
			case 11: seasonId = 2; break;

			default: seasonId = 0;
		}

		this.items.clear();
		
		switch(this.category) {
			case 0:
				for (int i = 0; i < MainCanvas.textLines.length; i++) {
					this.items.add(MainCanvas.textLines[i]);
				}
				break;
				
			case 1:
				// Categories 1 to 4 filter the current season's items by kind (0, 1, 2, or 3 and
				// 4). The local array shadows the field, so the list must be reached as
				// this.items.
				Item[] items = Item.loadItems((byte)seasonId, (byte)1);
				
				for (int i = 0; i < items.length; i++) {
					if (items[i].getKind() == 0) {
						this.items.add(items[i]);
					}
				}
				break;
				
			case 2:
				Item[] usableItems = Item.loadItems((byte)seasonId, (byte)1);
				
				for (int i = 0; i < usableItems.length; i++) {
					if (usableItems[i].getKind() == 1) {
						this.items.add(usableItems[i]);
					}
				}
				break;
				
			case 3:
				Item[] favoriteItems = Item.loadItems((byte)seasonId, (byte)1);
				
				for (int i = 0; i < favoriteItems.length; i++) {
					if (favoriteItems[i].getKind() == 2) {
						this.items.add(favoriteItems[i]);
					}
				}
				break;
				
			case 4:
				Item[] foodItems = Item.loadItems((byte)seasonId, (byte)1);
				
				for (int i = 0; i < foodItems.length; i++) {
					if (foodItems[i].getKind() == 3 || foodItems[i].getKind() == 4) {
						this.items.add(foodItems[i]);
					}
				}
				break;
			
			case 5:
				// Categories 5 to 8 apply the same kind filters to MainCanvas.itemTable, in its
				// key enumeration order.
				Enumeration keys = MainCanvas.itemTable.keys();
				
				while(keys.hasMoreElements()) {
					Item item = (Item)MainCanvas.itemTable.get(keys.nextElement());
					if(item.getKind() == 0) {
						this.items.add(item);
					}
				}		
				break;
				
			case 6:
				Enumeration keys2 = MainCanvas.itemTable.keys();
				
				while(keys2.hasMoreElements()) {
					Item item = (Item)MainCanvas.itemTable.get(keys2.nextElement());
					if(item.getKind() == 1) {
						this.items.add(item);
					}
				}	
				break;
				
			case 7:
				Enumeration keys3 = MainCanvas.itemTable.keys();
				
				while(keys3.hasMoreElements()) {
					Item item = (Item)MainCanvas.itemTable.get(keys3.nextElement());
					if(item.getKind() == 2) {
						this.items.add(item);
					}
				}	
				break;
				
			case 8:
				Enumeration keys4 = MainCanvas.itemTable.keys();
				
				while (keys4.hasMoreElements()) {
					Item item = (Item) MainCanvas.itemTable.get(keys4.nextElement());
					if (item.getKind() == 3 || item.getKind() == 4) {
						this.items.add(item);
					}
				}
				break;
			
			case 9:
				// Walks from the last element back to the first, so the last-added entry is listed
				// first.
				for (int i = MainCanvas.messageLog.size() - 1; i >= 0; i--) {
					this.items.add(MainCanvas.messageLog.elementAt(i));
				}
				break;
				
			case 10:
				for(int i = 0; i < MainCanvas.helpLines.length; i++) {
					this.items.add(MainCanvas.helpLines[i]);
				}
				break;
			
			case 11:
				// The first entry is the role-name count as a string, followed by the index of
				// each unlocked entry.
				this.items.add(String.valueOf(QuizData.shortRoleNames.length));
				for(int i = 0; i < DataLoader.girlUnlocked.length; i++) {
					if(DataLoader.girlUnlocked[i]) {
						this.items.add(String.valueOf(i));
					}
				}				
				break;
		}
		
		// Re-anchors a cursor at or past the last entry: with 5 items and page size 3, scroll 3
		// and row 1 become scroll 2 and row 2. An empty list gives 0 and 0.
		if(scrollOffset+selectedIndex >= items.size()-1) {
			scrollOffset = Math.max(items.size()-pageSizes[category], 0);
			selectedIndex = Math.max(items.size()-scrollOffset-1, 0);
		}
	}

	public final void setCategory(int category, boolean reset) {
		savedCursors[this.category][0] = (byte) scrollOffset;
		savedCursors[this.category][1] = (byte) selectedIndex;
		
		this.category = (byte) category;
		if (reset) {
			this.scrollOffset = 0;
			this.selectedIndex = 0;
		} else {
			this.scrollOffset = savedCursors[this.category][0];
			this.selectedIndex = savedCursors[this.category][1];
		}
		
		this.reloadItems();
	}

	/**
	 * @return the currently selected item - null if list is empty
	 */
	public final Object getSelected() {
		return items.size() > 0 ? this.items.get(this.scrollOffset + this.selectedIndex) : null;
	}
	
	public final int getCursorIndex() {
		return this.scrollOffset+this.selectedIndex;
	}
	
	public final int getScrollOffset() {
		return this.scrollOffset;
	}
	
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final int size() {
		return this.items.size();
	}
	
	public final Object getItem(int index) {
		// Out-of-range indexes log a message and return null instead of throwing.
		if (index < 0 || index >= this.items.size()) {
			System.out.println("List.elementAt(index), index illgal,index = "+index);
			return null;
		}
		
		return this.items.get(index);
	}

	public final int getPageSize() {
		return pageSizes[category];
	}
}
