package Telvirel.jdbc.driver;

import javax.transaction.xa.XAException;

/**
 * XAException with the XA error code and, when given, a message.
 */
class ABXAException extends XAException
{
    static final long serialVersionUID = 1L;

    ABXAException(int aErrorCode)
    {
        super(aErrorCode);
    }

    ABXAException(String aMessage, int aErrorCode)
    {
        super(aMessage);
        errorCode = aErrorCode;
    }
}
