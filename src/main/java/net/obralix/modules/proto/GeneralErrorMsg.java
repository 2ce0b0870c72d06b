/*
 * Error reply whose nested detail is created up front, so error.message can be set directly.
 */
package net.obralix.modules.proto;

import com.dorbeno.api.Msg;

public class GeneralErrorMsg extends Msg
{
    public static class ErrorDetail
    {
        public String message;
    }

    public ErrorDetail error = new ErrorDetail();
}
