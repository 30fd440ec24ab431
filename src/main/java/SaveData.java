/*
 * Keeps the sound and vibration switches, a table of names and scores, the player name and usage
 * timing, and stores them as one record in a named record store. The constructor loads at once:
 * loadRecords fills defaults for an empty store or reads the record back, and on success calls
 * saveRecords, which writes fields in the same order loadRecords reads them. Each sound or
 * vibration setter saves immediately.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveData {
	App app;

	private String storeName = null;
	
	private boolean soundEnabled = true;
	private boolean vibrationEnabled = true;

	protected long[] bestScores;
	protected String[] playerNames;
	protected boolean[] entryFlags;

	protected int selectedIndex;
	protected String playerName;
	protected long savedTime;
	protected long lastSaveTime;

	protected long startTime; /* timestamp of session start */
	protected int sessionCount; /* amount of game sessions */
	protected long elapsedTime; /* total elapsed time the application was used */

	protected long lastTickTime; /*
								 * timestamp used to calculate time elapsed
								 * since the last save
								 */

	/* methods */
	public SaveData(App a, String name) {
		app = a;
		storeName = name;

		startTime = System.currentTimeMillis();
		lastTickTime = startTime;

		bestScores = new long[MenuText.names.length];
		playerNames = new String[MenuText.names.length];
		entryFlags = new boolean[MenuText.names.length];

		loadRecords();
	}

	protected boolean saveRecords() {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		int i;
		byte[] rec;
		int sLen;
		long time;

		time = System.currentTimeMillis();
		// Adds only the time since the previous save or construction, then moves the tick on, so
		// saves 1000 ms and 4000 ms after start add 1000 and then 3000.
		elapsedTime += time - lastTickTime;
		lastTickTime = time;

		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e) {
		}
		if (recordStore == null)
			return false;

		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		try {
			dos.writeInt(sessionCount);
			dos.writeBoolean(soundEnabled);
			dos.writeLong(lastSaveTime);
			dos.writeBoolean(vibrationEnabled);
			dos.writeLong(startTime);
			dos.writeLong(savedTime);
			dos.writeInt(selectedIndex);
			dos.writeLong(elapsedTime);

			// Every name is stored as exactly 6 chars, cut or space-padded, so the record size is
			// fixed: 54 bytes of header and name plus 21 bytes per table entry.
			sLen = playerName.length();
			if (sLen > 6)
				sLen = 6;
			for (i = 0; i < sLen; i++)
				dos.writeChar(playerName.charAt(i));
			for (i = sLen; i < 6; i++)
				dos.writeChar(' ');

			for (i = 0; i < playerNames.length; i++) {
				dos.writeBoolean(entryFlags[i]);
				dos.writeLong(bestScores[i]);
				sLen = playerNames[i].length();
				if (sLen > 6)
					sLen = 6;
				for (int j = 0; j < sLen; j++)
					dos.writeChar(playerNames[i].charAt(j));
				for (int j = sLen; j < 6; j++)
					dos.writeChar(' ');
			}
		} catch (IOException e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ef) {
			}
			return false;
		}

		rec = baos.toByteArray();
		try {
			// The first save adds the record; later saves overwrite record ID 1.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(rec, 0, rec.length);
			else
				recordStore.setRecord(1, rec, 0, rec.length);
		} catch (RecordStoreException e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ef) {
			}
			return false;
		}

		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return true;
	}

	protected void resetDefaults() {
		for (int i = 0; i < MenuText.names.length; i++) {
			// Default scores fall by 30 per rank: 200, 170, 140 and so on.
			bestScores[i] = 200 - (30 * i);
			playerNames[i] = MenuText.names[i];
			entryFlags[i] = false;
		}

		lastSaveTime = startTime;
		sessionCount = 0;
		selectedIndex = -1;
		elapsedTime = 0;
		playerName = "Игрок";
		savedTime = 0;
	}

	protected boolean loadRecords() {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		byte[] rec = null;
		char[] name;
		int recID;

		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e) {
		}
		if (recordStore == null)
			return false;

		try {
			if (recordStore.getNumRecords() == 0)
				resetDefaults();
			else {
				// The last assigned ID is one below the next one; with a single added record this
				// reads ID 1.
				recID = recordStore.getNextRecordID();
				if (recID > 1)
					--recID;

				rec = recordStore.getRecord(recID);
				if (rec != null) {
					bais = new ByteArrayInputStream(rec);
					dis = new DataInputStream(bais);

					sessionCount = dis.readInt();
					soundEnabled = dis.readBoolean();
					lastSaveTime = dis.readLong();
					vibrationEnabled = dis.readBoolean();
					// Skipping it keeps the start time set by the constructor for this run.
					dis.readLong(); /* stored start time is skipped */
					savedTime = dis.readLong();
					selectedIndex = dis.readInt();
					elapsedTime = dis.readLong();

					name = new char[6];
					for (int i = 0; i < 6; i++)
						name[i] = dis.readChar();
					// Only the player name is trimmed; table names keep their space padding.
					playerName = new String(name).trim();

					for (int i = 0; i < playerNames.length; i++) {
						entryFlags[i] = dis.readBoolean();
						bestScores[i] = dis.readLong();
						for (int j = 0; j < 6; j++)
							name[j] = dis.readChar();
						playerNames[i] = new String(name);
					}
				} else {
					resetDefaults();
				}
			}
		} catch (Exception e) {
			// A failure mid-read keeps the fields read so far and skips the save.
			try {
				recordStore.closeRecordStore();
			} catch (Exception ef) {
			}
			return false;
		}

		// A count of zero stays zero; any other loaded count rises by one on each load.
		if (sessionCount > 0)
			sessionCount++;
		
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}

		// Drops the read buffers before asking for a collection, ahead of the save that builds new
		// ones.
		rec = null;
		name = null;
		dis = null;
		bais = null;
		System.gc();

		return saveRecords();
	}

	protected boolean getSoundEnabled() {
		return soundEnabled;
	}

	protected boolean getVibrationEnabled() {
		return vibrationEnabled;
	}

	protected boolean setSoundEnabled(boolean state) {
		soundEnabled = state;
		saveRecords();
		return soundEnabled;
	}

	protected boolean setVibrationEnabled(boolean state) {
		// Saves even when the state is unchanged, and returns the stored state.
		if (vibrationEnabled != state)
			vibrationEnabled = state;
		saveRecords();
		return vibrationEnabled;
	}
}
