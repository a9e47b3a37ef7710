/*
 * Loads files bundled with the application by prefixing "/" so each name resolves from the
 * resource root. The methods return a UTF-8 reader, a byte array or the raw stream, and return
 * null when the resource is missing or reading fails.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

// Read resources from system archive.
public final class ResourceLoader {
  
  public final InputStreamReader openReader(String filename) {
    try {
      InputStreamReader ir = null;
      String name = "/" + filename;
      InputStream is = getClass().getResourceAsStream(name);
      if (is == null) {
          return null;
      }
      ir = new InputStreamReader(is, "UTF-8");
      return ir;
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  
  public final byte[] readBytes(String filename) {
    try {
      InputStream is = getClass().getResourceAsStream("/" + filename);
      // One read into a 10000-byte buffer, trimmed to the count it returned; a missing resource
      // throws inside the try and gives null.
      byte temp[] = new byte[10000]; int len = is.read(temp);
      is.close();
      byte bytes[] = new byte[len]; System.arraycopy(temp, 0, bytes, 0, len);
      return bytes;
    }
    catch (Exception e) {
      return null; 
    }
  }
  
  public final java.io.InputStream openStream(String filename) {
	try {
      String name = "/" + filename;
      InputStream is = getClass().getResourceAsStream(name);
      if (is == null) {
          return null;
      }
      return is;
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  
}
