/*
 * Describes one record column: its title, a numeric type code with its byte length, a byte offset
 * and a cache flag. set takes the textual type name and length, converts the length with Util.atoi
 * and passes both to setDataType, which maps the name to a code and length. toString prints the
 * column in a fixed-width form.
 */
package bririvio.db.element;

import bririvio.util.Util;

public class Field  {
  public String mTitle = "";
  public int offset = 0;

  public int mType = 0;
  public int mLen = 0;
  public boolean mIsCache = false;
  
  public String getTitle() {
    return mTitle;
  }
  public int getDataType() {
    return mType;
  }
  public int getLen() {
    return mLen;
  }
  public int getOffset() {
    return offset;
  }
  public boolean isCache() {
    return mIsCache;
  }
  public void setTitle(String v) {
    mTitle = v;
  }
  public void setDataType(int type) {
    mType = type;
  }
  public void setLen(int len) {
    mLen = len;
  }
  public void setOffset(int offset) {
    this.offset = offset;
  }
  public void setIsCache(boolean cache) {
    mIsCache = cache;
  }
  
  
  public Field() {
  }
  
  /**
   * Returns setDataType's result, 1 or -1; the title is set even when the type is rejected.
   */
  public int set(String title, String data_type, String len) {
    this.setTitle(title);
    return this.setDataType(data_type, Util.atoi(len));
  }
  
  // returns 1 on success, -1 on an unknown type or a negative length
  public int setDataType(String data_type, int len) {
    try {
      // Only VARCHAR, CHAR and BYTE keep the caller's length; the other types fix it, so INT gets
      // 4 and LONG gets 8 whatever len is given.
      if ("VARCHAR".equals(data_type)) {
        this.setDataType(8);
        // Type and length are stored before the check, so a negative length such as -1 stays on
        // the field while -1 is returned.
        this.setLen(len);

        if (len < 0)
          throw new Exception(String.format("invalid length. (%s/%s)", data_type, len));
      } else if ("CHAR".equals(data_type)) {
        this.setDataType(3);
        this.setLen(len);

        if (len < 0)
          throw new Exception(String.format("invalid length. (%s/%s)", data_type, len));
      } else if ("BYTE".equals(data_type)) {
        this.setDataType(1);
        this.setLen(len);

        if (len < 0)
          throw new Exception(String.format("invalid length. (%s/%s)", data_type, len));
      } else if ("INT".equals(data_type)) {
        this.setDataType(4);
        this.setLen(4);
      } else if ("LONG".equals(data_type)) {
        this.setDataType(5);
        this.setLen(8);
      } else if ("DOUBLE".equals(data_type)) {
        this.setDataType(7);
        this.setLen(8);
      } else if ("FLOAT".equals(data_type)) {
        this.setDataType(6);
        this.setLen(4);
      } else if ("DATE".equals(data_type)) {
        this.setDataType(10);
        this.setLen(8);
      } else {
        throw new Exception("invalid data type. give="+data_type);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
    return 1;
  }
  
  @Override
  public String toString() {
    return String.format("Field[%5d%5d%20s%10s%10s]", getLen(), getOffset(), getTitle(), DataType.toString(getDataType()), isCache());
  }
}
