/*
 * Maps a field type number to its name; numbers not listed here, such as 2 or 9, give UNKNOWN.
 */
package bririvio.db.element;

/**
 * Field 의 type 번호와 이름.
 */
public class DataType {
  public static String toString(int type) {
    switch (type) {
      case 1: return "BYTE";
      case 3: return "CHAR";
      case 4: return "INT";
      case 5: return "LONG";
      case 6: return "FLOAT";
      case 7: return "DOUBLE";
      case 8: return "VARCHAR";
      case 10: return "DATE";
    }
    return "UNKNOWN";
  }
}
