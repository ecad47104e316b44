/*
 * Saves and restores game progress in record 1 of an RMS record store. For the store LoveD,
 * serializeGame writes MainCanvas and DataLoader state in a fixed order and deserializeGame reads
 * it back in that same order, while the other known names give an empty record. The two methods
 * must stay aligned field for field. The arrays must also have the same lengths at load as at
 * save, or later fields are read from the wrong bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import game.DataLoader;
import game.GameUtils;
import game.Item;
import game.MainCanvas;

public final class SaveStore {
	private static byte[] serializeGame(String storeName, ByteArrayOutputStream baos, DataOutputStream out)
			throws IOException {
		if (storeName.equals("LoveD")) {
			System.out.println("-------write DB_NAME_GAME--------");
			out.writeLong(MainCanvas.timestamp);
			out.writeUTF(MainCanvas.playerName);
			for (int i = 0; i < MainCanvas.stats.length; i++) {
				out.writeShort(MainCanvas.stats[i]);
			}
			for (int i = 0; i < MainCanvas.affection.length; i++) {
				out.writeShort(MainCanvas.affection[i]);
			}
			Item item;
			Enumeration keys = MainCanvas.itemTable.keys();
			// Items are written as a count followed by each item's stats array. The Hashtable
			// order is arbitrary, which does not matter because load keys each item by stats[3].
			out.writeInt(MainCanvas.itemTable.size());
			while (keys.hasMoreElements()) {
				item = (Item) MainCanvas.itemTable.get(keys.nextElement());
				GameUtils.writeShortArray(item.stats, out);
			}
			for (int i = 0; i < MainCanvas.equippedItemIds.length; i++) {
				out.writeShort(MainCanvas.equippedItemIds[i]);
			}
			out.writeInt(MainCanvas.messageLog.size());
			// Log entries are strings that hold integers and are stored as ints, so a non-numeric
			// entry makes parseInt throw and the save return false.
			for (int i = 0; i < MainCanvas.messageLog.size(); i++) {
				out.writeInt(Integer.parseInt(
						(String) MainCanvas.messageLog.elementAt(i)));
			}
			for (int i = 0; i < DataLoader.girlMet.length; i++) {
				out.writeBoolean(DataLoader.girlMet[i]);
			}
			for (int i = 0; i < DataLoader.eventSeen.length; i++) {
				out.writeBoolean(DataLoader.eventSeen[i]);
			}
			for (int i = 0; i < DataLoader.testFlags.length; i++) {
				out.writeBoolean(DataLoader.testFlags[i]);
			}
			for (int i = 0; i < DataLoader.girlUnlocked.length; i++) {
				out.writeBoolean(DataLoader.girlUnlocked[i]);
			}
			for (int i = 0; i < MainCanvas.schedule.length; i++) {
				// Exactly five ints are written per schedule row, whatever the row's length.
				for (int i2 = 0; i2 < 5; i2++) {
					out.writeInt(MainCanvas.schedule[i][i2]);
				}
			}
			System.out.println("-------write rms end--------");
			return baos.toByteArray();
		}
		if (storeName.equals("LoveD_CONFIG")) {
			return baos.toByteArray();
		}
		if (storeName.equals("LoveD_CLEAE")) {
			return baos.toByteArray();
		}
		if (storeName.equals("LoveD_JOIN")) {
			return baos.toByteArray();
		}
		return null;
	}

	private static boolean deserializeGame(String storeName, DataInputStream in)
			throws IOException {
		if (storeName.equals("LoveD")) {
			System.out.println("-------read DB_NAME_GAME--------");
			MainCanvas.timestamp = in.readLong();
			MainCanvas.playerName = in.readUTF();
			// The loaded name also fills speaker slot 8 of QuizData.
			QuizData.speakerNames[8] = MainCanvas.playerName;
			for (int i = 0; i < MainCanvas.stats.length; i++) {
				MainCanvas.stats[i] = in.readShort();
				// displayStats starts out equal to the loaded stats.
				MainCanvas.displayStats[i] = MainCanvas.stats[i];
			}
			for (int i = 0; i < MainCanvas.affection.length; i++) {
				MainCanvas.affection[i] = in.readShort();
			}
			int cnt = in.readInt();
			MainCanvas.itemTable = new Hashtable();
			for (int i = 0; i < cnt; i++) {
				Item item = new Item();
				item.stats = GameUtils.readShortArray(in);
				MainCanvas.itemTable.put("" + item.stats[3], item);
			}
			for (int i = 0; i < MainCanvas.equippedItemIds.length; i++) {
				MainCanvas.equippedItemIds[i] = in.readShort();
			}
			int historyCount = in.readInt();
			// The log is rebuilt through addMessage, one stored int at a time.
			MainCanvas.messageLog = new Vector(10);
			for (int i = 0; i < historyCount; i++) {
				MainCanvas.addMessage(in.readInt());
			}
			for (int i = 0; i < DataLoader.girlMet.length; i++) {
				DataLoader.girlMet[i] = in.readBoolean();
			}
			for (int i = 0; i < DataLoader.eventSeen.length; i++) {
				DataLoader.eventSeen[i] = in.readBoolean();
			}
			for (int i = 0; i < DataLoader.testFlags.length; i++) {
				DataLoader.testFlags[i] = in.readBoolean();
			}
			for (int i = 0; i < DataLoader.girlUnlocked.length; i++) {
				DataLoader.girlUnlocked[i] = in.readBoolean();
			}
			for (int i = 0; i < MainCanvas.schedule.length; i++) {
				for (int i2 = 0; i2 < 5; i2++) {
					MainCanvas.schedule[i][i2] = in.readInt();
				}
			}
			System.out.println("-------read rms end--------");
		} else if (!storeName.equals("LoveD_CONFIG") && !storeName.equals("LoveD_CLEAE")) {
			storeName.equals("LoveD_JOIN");
		}

		return true;
	}

	/**
	 * An exception, such as for a missing store, is ignored.
	 */
	public static final void deleteStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreException rse) {
		}
	}

	/**
	 * A save counts only if record 1 of LoveD holds at least 10 bytes: the leading long (8) plus
	 * the length prefix of an empty UTF name (2).
	 */
	public static boolean hasSave() {
		try {
			byte[] buffer = readRecord("LoveD", 1);
			return buffer != null && buffer.length >= 10;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Serializes the state and writes it to record 1 of the store. Any exception gives false.
	 */
	public static boolean save(String storeName, int recordId) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream out = new DataOutputStream(baos);

			byte[] bytes = serializeGame(storeName, baos, out);

			if (!writeRecord(storeName, 1, bytes)) {
				return false;
			}

			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private static boolean writeRecord(String storeName, int recordId,
			byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs == null) {
				return false;
			}
			// RMS record ids start at 1, and setRecord needs a record that already exists.
			// One-byte placeholders are added until the id exists: an empty store with id 1 gets
			// one placeholder, which is then overwritten.
			while (rs.getNumRecords() < recordId) {
				rs.addRecord(new byte[] { 0 }, 0, 1);
			}
			rs.setRecord(recordId, data, 0, data.length);

			rs.closeRecordStore();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException rse) {
				}
			}
		}
		return false;
	}

	/**
	 * Reads record 1 and applies it to the game state. A missing store or record gives false, and
	 * a read that fails partway can leave the state partly updated before returning false.
	 */
	public static boolean load(String storeName, int recordId) {
		try {
			byte[] data = readRecord(storeName, 1);
			if (data == null) {
				return false;
			}

			ByteArrayInputStream in = new ByteArrayInputStream(data);

			DataInputStream dIn = new DataInputStream(in);
			deserializeGame(storeName, dIn);
			dIn.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private static byte[] readRecord(String storeName, int recordId) {
		RecordStore rs = null;
		try {
			// Opening with create set to true makes a missing store exist as an empty one, which
			// then gives null below because it has no records.
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs == null) {
				return null;
			}
			if (rs.getNumRecords() < recordId) {
				rs.closeRecordStore();
				return null;
			}
			byte[] data = rs.getRecord(recordId);

			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
