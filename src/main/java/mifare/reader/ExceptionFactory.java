/*
 * Turns a one-byte reader status code into an exception object through ErrorCode. The factory
 * returns the exception rather than throwing it, so the caller decides whether to throw it or pass
 * it to a callback. Every ErrorCode constant has its own case, and each exception carries that
 * constant's message.
 */
package mifare.reader;

import exceptions.AlreadyEnrolledException;
import exceptions.AuthFailedException;
import exceptions.BadFormatException;
import exceptions.CardLockedException;
import exceptions.CardReadException;
import exceptions.CardTimeoutException;
import exceptions.InvalidMadException;
import exceptions.ModuleBusyException;
import exceptions.NotEnrolledException;
import exceptions.NotEnrolledOrgException;
import exceptions.NotMifareStandardException;
import exceptions.NotReadProtectedException;
import exceptions.OrgTypeNotSetException;
import exceptions.ReadDeniedException;
import exceptions.ReaderUnsupportedException;
import exceptions.UnknownErrorException;
import exceptions.UnsupportedMsgTypeException;
import exceptions.UnsupportedMsgVersionException;
import exceptions.UpdatePasswordFailedException;
import exceptions.UuidMismatchException;
import exceptions.WriteFailedException;
import exceptions.WriteProtectedException;

public class ExceptionFactory {

    public static Exception create(byte exceptionCode) {
        ErrorCode errorCode = ErrorCode.fromCode(exceptionCode);

        // The byte is joined to the text as a signed decimal, so 0x80 appears as -128.
        if (errorCode == null)
            return new UnknownErrorException("Uknown error code: " + exceptionCode);

        switch (errorCode){
            case ERR_UNSUPPORTED_MSG_TYPE:
                return new UnsupportedMsgTypeException(errorCode.getMessage());
            case ERR_UNSUPPORTED_MSG_VER:
                return new UnsupportedMsgVersionException(errorCode.getMessage());
            case ERR_MODULE_BUSY:
                return new ModuleBusyException(errorCode.getMessage());
            case ERR_TIMEOUT:
                return new CardTimeoutException(errorCode.getMessage());
            case ERR_READ_UUID:
                return new CardReadException(errorCode.getMessage());
            case ERR_ORG_TYPE_NOT_SET:
                return new OrgTypeNotSetException(errorCode.getMessage());
            // This code and ERR_NOT_MIF_CLASSIC both produce NotMifareStandardException, so a
            // caller cannot tell them apart by type, only by message.
            case ERR_ORG_TYPE_NOT_MIFARE:
                return new NotMifareStandardException(errorCode.getMessage());
            case ERR_UUID_MISMATCH:
                return new UuidMismatchException(errorCode.getMessage());
            case ERR_ENROLLED_TO_OTHER_ORG:
                return new CardLockedException(errorCode.getMessage());
            case ERR_AUTH_FAIL:
                return new AuthFailedException(errorCode.getMessage());
            case ERR_WRITE_FAIL:
                return new WriteFailedException(errorCode.getMessage());
            case ERR_NOT_READ_PROTECTED:
                return new NotReadProtectedException(errorCode.getMessage());
            case ERR_READ_DENIED:
                return new ReadDeniedException(errorCode.getMessage());
            case ERR_UPDATE_PSWD_FAIL:
                return new UpdatePasswordFailedException(errorCode.getMessage());
            case ERR_WRITE_MAD:
                return new BadFormatException(errorCode.getMessage());
            case ERR_UNENROLLED:
                return new NotEnrolledException(errorCode.getMessage());
            case ERR_MAD_INVALID:
                return new InvalidMadException(errorCode.getMessage());
            case ERR_NOT_MIF_CLASSIC:
                return new NotMifareStandardException(errorCode.getMessage());
            case ERR_WRITE_PROTECTED:
                return new WriteProtectedException(errorCode.getMessage());
            case ERR_ALREADY_ENROLLED:
                return new AlreadyEnrolledException(errorCode.getMessage());
            case ERR_ORG_PASS_NOT_SET:
                return new ReaderUnsupportedException(errorCode.getMessage());
            case ERR_NOT_ENROLLD_TO_THIS_ORG:
                return new NotEnrolledOrgException(errorCode.getMessage());
            // Reached only if a constant is added to ErrorCode without a case here.
            default:
                return new UnknownErrorException("Uknown error code: " + exceptionCode);
        }
    }

}
