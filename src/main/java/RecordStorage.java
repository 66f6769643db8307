/*
 * Wraps one named RMS record store and opens and closes it inside each read or write, so no store
 * stays open between calls. Records are addressed by 1-based index. A write replaces an existing
 * record or appends a new one, and failures are reported as false or null instead of exceptions.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
	/** 记录存储对象引用。 */
	private RecordStore store;

	/** 存储文件名。 */
	public String name;

	/**
	 * The string is used as the record store name for every open.
	 */
	public RecordStorage(String str) {
		name = str;
	}

	/**
	 * 向指定记录位写入数据，若超出现有记录数量则追加。
	 * @param index 目标记录索引（1 起始）。
	 * @param data 待写入字节数组。
	 * @return 无法打开存储或写入失败返回 false；否则返回 true。
	 */
	public final boolean writeRecord(int index, byte[] data) {
		boolean saved = true;
		try {
			// Passing true creates the store if it does not exist yet.
			store = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException recordstoreexception) {
			store = null;
		}
		if (store == null) {
			return false;
		}
		try {
			// An index at or below the record count overwrites that record; with 3 records, index
			// 2 is replaced, while index 4 or 9 appends one record at the end. An index of zero or
			// below writes nothing and still returns true.
			if (index <= store.getNumRecords()) {
				for (int i = 1; i <= store.getNumRecords(); i++) {
					if (i == index) {
						store.setRecord(i, data, 0, data.length);
					}
				}
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException recordstoreexception1) {
			saved = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException recordstoreexception2) {
		}
		return saved;
	}

	/**
	 * 读取指定记录内容。
	 * @param index 目标记录索引（1 起始）。
	 * @return 读取到的数据；不存在返回 null。
	 */
	public final byte[] readRecord(int index) {
		boolean found = false;
		try {
			// Passing false keeps a missing store from being created by a read.
			store = RecordStore.openRecordStore(name, false);
		} catch (RecordStoreException recordstoreexception) {
		}
		if (store == null) {
			return null;
		}
		byte data[] = null;
		try {
			// Scans every record number and keeps the one equal to index; an index outside 1 to
			// the record count leaves found false, so null is returned.
			for (int i = 1; i <= store.getNumRecords(); i++) {
				if (i == index) {
					data = store.getRecord(i);
					found = true;
				}
			}

		} catch (RecordStoreException recordstoreexception1) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		if (found) {
			return data;
		} else {
			return null;
		}
	}
}
