/*
 * Captures the provider's last error code at construction, both as an int and, when nonzero, as a
 * hex string. toString returns that string, which stays empty when the code is 0.
 */
package kz.prilano.tumarcsp;

import kz.prilano.core.UtilCM;

public class ErrorResolver
{
    String errorStr = "";
    int error =0;

    public ErrorResolver(Number hProv)
    {
        // Any exception in this block, the library-bit check included, is caught below and
        // replaced by the fixed code.
        try
        {
	        if (TumarCspFunctions.getLibraryBit()==0){
		        throw new RuntimeException("CSP library bit must be set. Please set CSP library bit to 32 or 64");
	        }
            byte[] lastError = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_LAST_ERROR, 0, 0);
	        error = UtilCM.byteToInt(lastError,0,1);
            if ( error != 0)
            {
                errorStr = UtilCM.array2hex(lastError);
            }
        }
        catch (Exception ex)
        {
	        // Если ошибка получения последней ошибки.
            errorStr = "0x800B0008"; 
	        // Устанавливаем значение равное  CERR_TRUST_E_BAD_DIGEST  The digital signature of the object did not verify.
            error = -2146762744;
        }
    }

    @Override
	public String toString()
    {
        return errorStr;
    }

    public int getError()
    {
        return error;
    }

}
