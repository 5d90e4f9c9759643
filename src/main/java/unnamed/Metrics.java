/*
 * Holds ten short values, set once and then read only: a type code, six bonuses, buy and sell
 * prices and an icon number. An instance is built from an array, copied from another instance, or
 * left all zero. A static helper XOR-encodes a string against a repeating key into four-digit
 * decimal codes.
 */
package unnamed;

public class Metrics {
	private byte type=0;
	private short hpBonus=0;
	private short mpBonus=0;
        private short defBonus=0;
        private short atkBonus=0;
        private short critBonus=0;
        private short dodgeBonus=0;
        private short buyPrice=0;
        private short sellPrice=0;
        private short icon=0;

  /**
   * initialValues must hold at least ten entries in field order; entry 0 is narrowed to a byte, so
   * values above 127 wrap to negatives.
   */
  public Metrics(short[] initialValues){
    this.type = (byte)initialValues[0];
    this.hpBonus = initialValues[1];
    this.mpBonus = initialValues[2];
    this.defBonus = initialValues[3];
    this.atkBonus = initialValues[4];
    this.critBonus = initialValues[5];
    this.dodgeBonus = initialValues[6];
    this.buyPrice = initialValues[7];
    this.sellPrice = initialValues[8];
    this.icon = initialValues[9];
    
  }

  /**
   * Copies every field of source.
   */
  public Metrics(Metrics source){
    this.type = source.type;
    this.hpBonus = source.hpBonus;
    this.mpBonus = source.mpBonus;
    this.defBonus = source.defBonus;
    this.atkBonus = source.atkBonus;
    this.critBonus = source.critBonus;
    this.dodgeBonus = source.dodgeBonus;
    this.buyPrice = source.buyPrice;
    this.sellPrice = source.sellPrice;
    this.icon = source.icon;
  }

  
  public final short getAtkBonus(){
    return this.atkBonus;
  }
  public final short getCritBonus(){
      return this.critBonus;
      }
  public final short getDefBonus(){
      return this.defBonus;
      }
  public final short getDodgeBonus(){
      return this.dodgeBonus;
      }
  public final short getHpBonus(){
      return this.hpBonus;
      }
  public final short getMpBonus(){
      return this.mpBonus;
  }
  public final short getBuyPrice(){
      return this.buyPrice;
  }
  public final byte getType(){
      return this.type;
  }
  public final short getSellPrice(){
      return this.sellPrice;
  }
  public final short getIcon(){
      return this.icon;
  } 


  /**
   * Leaves every field at zero.
   */
  public Metrics(){
  }

  // XORs input with the repeating key and writes each code as a zero-padded 4-digit number
  public static String xorEncode(String input, String key){
    int[] codes = new int[input.length()];
    String output = "";
    String code = "";
    for(int i=0, j=0; i<input.length(); ++i, ++j){
      // Wraps the key index so the key repeats along the input.
      if(j==key.length()){
        j = 0;
      }

      codes[i] = input.charAt(i) ^ key.charAt(j);
    }

    // Each code takes four digits, so output is four times the input length; for example, 'A' (65)
    // XOR 'B' (66) is 3, which is written as "0003".
    for(int i=0; i<input.length(); ++i){
      if(codes[i]<10){
        code = new StringBuffer().append("000").append(codes[i]).toString();
      }
      else if(codes[i]<100){
        code = new StringBuffer().append("00").append(codes[i]).toString();
      }
      else if(codes[i]<1000){
        code = new StringBuffer().append("0").append(codes[i]).toString();
      }
      output = new StringBuffer().append(output).append(code).toString();
    }

    return output;
  }
}
