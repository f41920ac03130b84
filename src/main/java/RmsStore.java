/*
 * Stores and reads long values keyed by string in a record store. Each record holds the key in UTF
 * followed by the value. Each call opens the store, looks the key up through RecordNameFilter2 and
 * closes the store again, so the store field is set only during a call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//RMS操作类
class RmsStore
{
	String storeName;           //记录存储名
	RecordStore store = null;
	int count = 0;
	
	/**
	 * The argument needs at least 14 characters, and its first 14 follow the prefix.
	 */
	RmsStore(String s)
	{ storeName = "hyju_" + s.substring(0, 14);}

	void writeLong(String key, long value)
	{
		try {
		
		try {
			store = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}
		//先查找是否有相同的key名称，如果有，得到其recordId;否则为-1
		int recordId = -1;
		recordId = findRecordId(key);		
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		dos.writeUTF(key) ;
		
		dos.writeLong(value);


		byte[] b = baos.toByteArray();
		try{
			baos.close();
		}catch(Exception e){}
		baos = null;
		try{
			dos.close();
		}catch(Exception e){}
		dos = null;
		
		try {
			// getRecord probes the id: a found record is overwritten. For -1, or any other
			// failure, control falls through to addRecord, and a failure there is ignored.
			store.getRecord(recordId);
			store.setRecord(recordId, b, 0, b.length);
		} catch (Exception e) {
			try{
				recordId = store.addRecord(b, 0, b.length);
			}catch(Exception ee){};
		}
		closeStore();
		
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	//从记录存储中读取指定key对应的long值，不存在时返回-1
	long readLong(String key)
	{
		try {
		long value = 0;
		
		try {
			store = RecordStore.openRecordStore(storeName, true);
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}
		
		int recordId = -1;
		// A missing key reads as -1, the same as a stored -1.
		if ((recordId = findRecordId(key)) > -1){
			byte[] data = store.getRecord(recordId);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			dis.readUTF();
			value = dis.readLong();
			dis.close();
			dis = null;
			bais.close();
			bais = null;
		}else{
			value = -1;
		}
		closeStore();
		return value;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	int findRecordId(String key)
	{
		int recordId = -1;

		RecordNameFilter2 rnf = new RecordNameFilter2(key);
		// Only the first matching id is used, and enumeration failures return -1.
		try{
			RecordEnumeration re = store.enumerateRecords(rnf, null, false);
			if (re.hasNextElement()) recordId = re.nextRecordId();
			re.destroy();
		}catch (Exception e){}
		rnf = null;

		return recordId;
	}
	
	void closeStore()
	{
		try {
			store.closeRecordStore();
			store = null;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
