/*
 * Reads an offline tile store: index.dat is a run of records of four big-endian 32-bit ints (x, y,
 * zoom, offset), and data.dat holds at each offset a big-endian 32-bit byte length, then the image
 * (PNG or JPEG). A store is read into one of ten slots named by a key (0 to 9, from
 * MapLayer.getOntHdfkey) that all instances share, so a layer may release a key through one
 * instance and initialise it through another. The index is held in memory; images are read from
 * data.dat when asked for.
 */
package com.qualelin.map;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class BigMap {
	private static final Store[] slots = new Store[10];

	private static class Store {
		final Map<String, Integer> offsets = new HashMap<String, Integer>();
		final File data;

		Store(File data) {
			this.data = data;
		}
	}

	/** Reads the store into the key's slot; false, and the slot unchanged, when it can't be read. */
	public boolean Initialize(String indexPath, String dataPath, int key) {
		File index = new File(indexPath);
		Store store = new Store(new File(dataPath));
		if (!index.isFile() || !store.data.isFile())
			return false;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(index)))) {
			for (long n = index.length() / 16; n > 0; n--) {
				int x = in.readInt();
				int y = in.readInt();
				int zoom = in.readInt();
				store.offsets.put(x + "-" + y + "-" + zoom, in.readInt());
			}
		} catch (IOException e) {
			return false;
		}
		slots[key] = store;
		return true;
	}

	public void ReleaseData(int key) {
		slots[key] = null;
	}

	/** The tile's offset in data.dat, or -1 when the key's store has no such tile. */
	public int PositionImgsByTileXY(int x, int y, int zoom, int key) {
		Store store = slots[key];
		Integer offset = store == null ? null : store.offsets.get(x + "-" + y + "-" + zoom);
		return offset == null ? -1 : offset;
	}

	/** data.dat of the key's store, at offset; null when the key holds no store. */
	private static RandomAccessFile openAt(int offset, int key) throws IOException {
		Store store = slots[key];
		if (store == null)
			return null;
		RandomAccessFile data = new RandomAccessFile(store.data, "r");
		data.seek(offset);
		return data;
	}

	/** The byte length of the image at offset; 0 when it can't be read. */
	public int GetImgSize(int offset, int key) {
		try (RandomAccessFile data = openAt(offset, key)) {
			return data == null ? 0 : data.readInt();
		} catch (IOException e) {
			return 0;
		}
	}

	/** The image at offset; empty when it can't be read. */
	public byte[] GetImgData(int offset, int key) {
		try (RandomAccessFile data = openAt(offset, key)) {
			if (data == null)
				return new byte[0];
			byte[] img = new byte[data.readInt()];
			data.readFully(img);
			return img;
		} catch (IOException e) {
			return new byte[0];
		}
	}
}
