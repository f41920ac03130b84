import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

class RecordNameFilter2 implements RecordFilter
{
  private String recordName;

  RecordNameFilter2(String name)
  {
	recordName = null;
    recordName = name;
  }

  public boolean matches(byte[] candidate)
  {
    String newRecName = null;
    ByteArrayInputStream bais = new ByteArrayInputStream(candidate);
    DataInputStream dis = new DataInputStream(bais);
    try {
      newRecName = dis.readUTF();
    }
    catch (IOException ex) {
    }
    // A null filter name never matches.
    if ((newRecName != null) && (newRecName.equals(recordName)))
      return true;
    return false;
  }
}
