/*
 * Reads a long stored under a string key in a record store, opening the store for each read and
 * closing it afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class RecordReader
{
	private RecordStore store = null;
	private String storeName;

	RecordReader(String storeName) {
		// The name argument needs at least 14 characters, or substring throws.
		this.storeName = "hyju_" + storeName.substring(0, 14);
	}
	
	//从记录存储中读取指定key对应的long值，不存在时返回-1
	final long readLongValue(String key)
	{
	  try {
	  	long value = 0;
	  
	  	try {
		  	store = RecordStore.openRecordStore(storeName, true);
	  	}catch (Exception e){
		  	e.printStackTrace();
		  	throw e;
	  	}
	  
	  	int recordId = -1;
	  	// Only the first record the filter accepts is read; it holds the key in UTF followed by
	  	// the long.
	  	if ((recordId = findRecordId(key)) > -1)
	  	{
		  	byte[] data = store.getRecord(recordId);
		  	ByteArrayInputStream bais = new ByteArrayInputStream(data);
		  	DataInputStream dis = new DataInputStream(bais);
		  
		  	dis.readUTF();
		  	value = dis.readLong();
		  
		  	dis.close();
		  	bais.close();
	  	}else{
		  	// A missing key yields -1, so a stored -1 cannot be told apart from no record.
		  	value = -1;
	  	}
	  
	  	closeStore();
	  	return value;
	  } catch (Throwable thrown) {
	  	throw rethrow(thrown);
	  }
	}
	
	private int findRecordId(String key)
	{
	  	int recordId = -1;
	  	RecordNameFilter rnf = new RecordNameFilter(key);
	  	// Enumeration errors are swallowed and reported as -1, meaning not found.
	  	try
	  	{
		  	RecordEnumeration re = store.enumerateRecords(rnf, null, false);
			if (re.hasNextElement()) recordId = re.nextRecordId();
			re.destroy();
	  	}catch (Exception e){}
	  	rnf = null;
	  	return recordId;
	}

	private void closeStore()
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
