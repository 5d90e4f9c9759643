package unnamed;

public class Metrics {
	private byte type=0;
	private short start=0;
	private short end=0;
        private short length=0;
        private short offset=0;
        private short step=0;
        private short span=0;
        private short depth=0;
        private short weight=0;
        private short score=0;

  /**
   * Needs at least 10 elements, in field order. Element 0 is narrowed to byte.
   */
  public Metrics(short[] initialValues){
    this.type = (byte)initialValues[0];
    this.start = initialValues[1];
    this.end = initialValues[2];
    this.length = initialValues[3];
    this.offset = initialValues[4];
    this.step = initialValues[5];
    this.span = initialValues[6];
    this.depth = initialValues[7];
    this.weight = initialValues[8];
    this.score = initialValues[9];
    
  }

  /**
   * Copies every field of c.
   */
  public Metrics(Metrics c){
    this.type = c.type;
    this.start = c.start;
    this.end = c.end;
    this.length = c.length;
    this.offset = c.offset;
    this.step = c.step;
    this.span = c.span;
    this.depth = c.depth;
    this.weight = c.weight;
    this.score = c.score;
  }

  
  public final short getOffset(){
    return this.offset;
  }
  public final short getStep(){
      return this.step;
      }
  public final short getLength(){
      return this.length;
      }
  public final short getSpan(){
      return this.span;
      }
  public final short getStart(){
      return this.start;
      }
  public final short getEnd(){
      return this.end;
  }
  public final short getDepth(){
      return this.depth;
  }
  public final byte getType(){
      return this.type;
  }
  public final short getWeight(){
      return this.weight;
  }
  public final short getScore(){
      return this.score;
  } 


  public Metrics(){
  }

  // XORs input with the repeating key and writes each code as a zero-padded 4-digit number
  public static String xorEncode(String input, String key){
    int[] temp = new int[input.length()];
    String output = "";
    String tempStr = "";
    for(int i=0, j=0; i<input.length(); ++i, ++j){
      if(j==key.length()){
        j = 0;
      }

      temp[i] = (int)input.charAt(i) ^ (int)key.charAt(j);
    }

    // Pads each code with leading zeros so every entry takes four characters and the output can be
    // split back at fixed width.
    for(int i=0; i<input.length(); ++i){
      if(temp[i]<10){
        tempStr = new StringBuffer().append("000").append(temp[i]).toString();
      }
      else if(temp[i]<100){
        tempStr = new StringBuffer().append("00").append(temp[i]).toString();
      }
      else if(temp[i]<1000){
        tempStr = new StringBuffer().append("0").append(temp[i]).toString();
      }
      output = new StringBuffer().append(output).append(tempStr).toString();
    }

    return output;
  }
}
