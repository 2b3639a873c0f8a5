/*
 * Lists the kinds of interaction data, each tied to a fixed byte code, and converts them both ways
 * with TefInteractionType by matching names. Values with no match in either direction come back as
 * TYPED, so TYPED is the fallback for both conversions.
 */
package tef.ntk;

import tef.TefInteractionType;

public enum DataType {

  MENU            ((byte)1),
  TYPED           ((byte)2),
  CARDINF         ((byte)3),
  // 0x04
  PPENTRY         ((byte)5),
  PPENCPIN        ((byte)6),
  // 0x07
  // 0x08
  CARDOFF         ((byte)9),
  CARDONL         ((byte)10),
  PPCONF          ((byte)11),
  BARCODE         ((byte)12),
  PPREMCRD        ((byte)13),
  // 0x0e
  // 0x0f
  PPDATAPOSCNF    ((byte)16),
  USERAUTH        ((byte)17),

  /**
   * OTHER carries the code -1 and has no case of its own in toOperation, so it converts to TYPED.
   */
  OTHER            ((byte)-1);

  private byte code;

  DataType(byte code) {
    this.code = code;
  }



  /**
   * Returns the TefInteractionType with the same name. OTHER reaches the default branch and yields
   * TYPED. A null argument throws NullPointerException from the switch.
   */
  public static TefInteractionType toOperation (DataType screenType) {
    switch (screenType) {
      case USERAUTH:
        return TefInteractionType.USERAUTH;
      case BARCODE:
        return TefInteractionType.BARCODE;
      case MENU:
        return TefInteractionType.MENU;
      case TYPED:
        return TefInteractionType.TYPED;
      case CARDINF:
        return TefInteractionType.CARDINF;
      case PPENTRY:
        return TefInteractionType.PPENTRY;
      case PPENCPIN:
        return TefInteractionType.PPENCPIN;
      case CARDOFF:
        return TefInteractionType.CARDOFF;
      case CARDONL:
        return TefInteractionType.CARDONL;
      case PPCONF:
        return TefInteractionType.PPCONF;
      case PPREMCRD:
        return TefInteractionType.PPREMCRD;
      case PPDATAPOSCNF:
        return TefInteractionType.PPDATAPOSCNF;
      default:
        return TefInteractionType.TYPED;
    }
  }

  /**
   * Any interaction type without a same-named case here becomes TYPED. For those types, converting
   * back with toOperation does not restore the original.
   */
  public static DataType fromUiState (TefInteractionType uiState) {
    switch (uiState) {
      case USERAUTH:
        return USERAUTH;
      case BARCODE:
        return BARCODE;
      case MENU:
        return MENU;
      case TYPED:
        return TYPED;
      case CARDINF:
        return CARDINF;
      case PPENTRY:
        return  PPENTRY;
      case PPENCPIN:
        return PPENCPIN;
      case CARDOFF:
        return CARDOFF;
      case CARDONL:
        return CARDONL;
      case PPCONF:
        return PPCONF;
      case PPREMCRD:
        return PPREMCRD;
      case PPDATAPOSCNF:
        return PPDATAPOSCNF;
      default:
        return TYPED;
    }
  }



  /**
   * Returns the byte given to the constructor; for example, PPENTRY gives 5 and OTHER gives -1.
   */
  public byte getCode() {
    return code;
  }


}
