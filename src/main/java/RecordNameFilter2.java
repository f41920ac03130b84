/*
 * Record store filter that accepts a record when it begins with a writeUTF string equal to the
 * name given at construction; records that can't be read that way, and every record when the name
 * is null, are rejected.
 */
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
    String candidateName = null;
    ByteArrayInputStream bais = new ByteArrayInputStream(candidate);
    DataInputStream dis = new DataInputStream(bais);
    try {
      candidateName = dis.readUTF();
    }
    catch (IOException ex) {
    }
    if ((candidateName != null) && (candidateName.equals(recordName)))
      return true;
    return false;
  }
}
