/*
 * Reads a binary table from a resource once at construction, then serves typed cell lookups. The
 * stream holds an unsigned-byte column count, each column's name and type byte, an unsigned-byte
 * row count, and then the cells row by row. A type 0 cell is a four-byte int kept in a one-element
 * array, and a type 1 cell is a string.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;

public final class SetupTable {
   
   public String[] names;
   public int[] types;
   public Object[][] data;
   
   public int columnCount;
   public int rowCount;
   public PrintStream out = System.out;
   
   public SetupTable(String path) {
      load(path);
   }
   
   /**
    * Out-of-range indexes and non-int columns all return 0, so a stored 0 can't be told apart from
    * a failed lookup.
    */
   public final int getInt(int col, int row) {
      if (col < 0 || col >= columnCount) {
         return 0;
      }
      if (row < 0 || row >= rowCount) {
         return 0;
      }
      if (types[col] != 0) {
         try {
            // The exception is caught right away, so its only effect is the return of 0.
            throw new Exception("Setup Type Error. Not Value.");
         } catch (Exception e) {
            return 0;
         }
      }
      int[] values = (int[])data[row][col];
      return values[0];
   }
   
   public final String getString(int col, int row) {
      if (col < 0 || col >= columnCount) {
         return null;
      }
      if (row < 0 || row >= rowCount) {
         return null;
      }
      if (types[col] != 1) {
         try {
            throw new Exception("Setup Type Error. Not String.");
         } catch (Exception e) {
            return null;
         }
      }
      return (String)data[row][col];
   }
   
   private void load(String path) {
      // If reading fails partway, the counts and arrays keep what was set, and cells not yet read
      // stay null.
      InputStream in = path.getClass().getResourceAsStream(path);
      DataInputStream dis = new DataInputStream(in);
      try {
         columnCount = dis.readUnsignedByte();
         names = new String[columnCount];
         types = new int[columnCount];
         int col = -1;
         while (++col < columnCount) {
            names[col] = readString(dis);
            types[col] = dis.readUnsignedByte();
         }
         rowCount = dis.readUnsignedByte();
         data = new Object[rowCount][columnCount];
         int row = -1;
         while (++row < rowCount) {
            col = -1;
            while (++col < columnCount) {
               switch (types[col]) {
                  case 0:
                     int[] values = new int[1];
                     values[0] = dis.readInt();
                     data[row][col] = values;
                     break;
                  case 1:
                     data[row][col] = readString(dis);
                     break;
               }
            }
         }
      } catch (Exception e) {
         out.println("Setup load err:");
         e.printStackTrace();
      }
      try {
         dis.close();
      } catch (Exception e) {
      }
   }
   
   private static String readString(DataInputStream dis) throws Exception {
      // The length byte counts bytes and is halved to get characters. Each character takes two
      // bytes, low byte first, so bytes 65 and 0 read as 'A'.
      int len = dis.readUnsignedByte() >> 1;
      StringBuffer buf = new StringBuffer();
      int i = -1;
      while (++i < len) {
         buf.append((char)(dis.read() | dis.read() << 8));
      }
      return buf.toString();
   }
}
