/*
 * Maps each one-byte status code sent by the reader to a message for the user. fromCode does a
 * linear search through the constants, and ExceptionFactory turns the match into a typed
 * exception.
 */
package mifare.reader;

public enum ErrorCode {
    ERR_TIMEOUT(               (byte) 0x10, "Timeout! Card was not detected. Please try again"),
    ERR_READ_UUID(             (byte) 0x11, "Not able to detect the card, make sure you are using MIFARE Classic or Doorix " +
            "card and then please try again"),
    ERR_UUID_MISMATCH(         (byte) 0x12, "Wrong card is being placed, please use the correct card. "),
    ERR_NOT_ENROLLD_TO_THIS_ORG(  (byte) 0x13, "The card is not enrolled in this organisation, please enroll it first " +
            "and then assign."),
    ERR_ENROLLED_TO_OTHER_ORG( (byte) 0x14, "This card is locked and cannot be used  "),
    ERR_AUTH_FAIL(             (byte) 0x15, "This card belongs to some other organisation. Please try with the " +
            "card which is enrolled in your organisation."),
    ERR_WRITE_FAIL(            (byte) 0x16, "WRITE_MIFARE_CARD_FAIL 16"),
    ERR_UPDATE_PSWD_FAIL(      (byte) 0x17, "UPDATE_PASSWORD_FAIL 17"),
    ERR_NOT_READ_PROTECTED(    (byte) 0x18, "MAD_NOT_RD_LOCKED 18"),
    ERR_READ_DENIED(            (byte) 0x19, "MAD_RD_LOCKED 19"),
    ERR_WRITE_MAD(             (byte) 0x1A, "This card has formatting issues and cannot be used"),
    ERR_ORG_TYPE_NOT_SET(      (byte) 0x1B, "This device doesnt support this card, please contact doorix support to use this card."),
    ERR_ORG_TYPE_NOT_MIFARE(   (byte) 0x1C, "ORG_NOT_MIFARE 1C"),
    ERR_ORG_PASS_NOT_SET(      (byte) 0x1D, "Reader is not able to read this card, please contact doorix"),
    ERR_NOT_MIF_CLASSIC(       (byte) 0x1E, "The card you are trying to use is not of the MIFARE standard. Please use " +
            "MIFARE card"),
    ERR_UNENROLLED(            (byte) 0x1F, "This card has formatting issues and cannot be used"),
    ERR_WRITE_PROTECTED(       (byte) 0x20, "The card is locked , cannot be reused. Card may belong to someother " +
            "organisation or vendor"),
    ERR_ALREADY_ENROLLED(       (byte) 0x21, "The card is already enrolled, you can now assign it to the user."),
    ERR_MAD_INVALID(           (byte) 0x22, "MAD_DATA_INVALID 22"),
    ERR_UNSUPPORTED_MSG_TYPE(  (byte) 0x23, "MSG_TYPE_NOT_SUPPORTED 23"),
    ERR_UNSUPPORTED_MSG_VER(   (byte) 0x24, "MSG_VER_NOT_SUPPORTED 24"),
    ERR_MODULE_BUSY(           (byte) 0x25, "NFC reader is busy wait and try again"),
    ;

    /**
     * Codes are unique, running from 0x10 to 0x25, so fromCode finds at most one match.
     */
    private byte code;
    private final String message;
    ErrorCode(byte code, String message){
        this.code = code;
        this.message = message;
    }

    /**
     * Returns null for a code outside the table, for example 0x00 or 0x26, and callers must handle
     * that.
     */
    public static ErrorCode fromCode(byte code) {
        for(ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.code == code)
                return errorCode;
        }
        return null;
    }
    public String getMessage(){
        return this.message;
    }
}
