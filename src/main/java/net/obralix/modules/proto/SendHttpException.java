package net.obralix.modules.proto;

import com.dorbeno.api.JsonWrapper;

import java.io.IOException;
import java.net.URL;

/**
 * Class represents an exception that occurs when we send data over Http. It provides a means for retrieving
 * the Http status and message. If we could extract a nested error message from the returned JSON
 * this will be set as well.
 *
 */
class SendHttpException extends IOException
{
    URL     url;
    String  reason;
    String  content;
    private final int status;
    private String error; // nested error message extracted from returned body

    public SendHttpException(URL url, int respCode, String responseMessage, String content)
    {
        super(shorten(url.toString()) + " " + respCode + " " + responseMessage + ": " + content);
        this.url       = url;
        this.status    = respCode;
        this.reason    = responseMessage;
        this.content   = content;
        try
        {
            GeneralErrorMsg err = JsonWrapper.fromJson(content, GeneralErrorMsg.class);
            // The nested message is used only when error.message is present; otherwise the full
            // composed message from the constructor is kept.
            this.error     = (err != null && err.error != null && err.error.message != null) ? err.error.message : super.getMessage();
        }
        catch (Exception e)
        {
            this.error = null;
        }
    }

    private static String shorten(String url)
    {
        // The greedy ".*" keeps only the last three word segments before the dash-suffixed
        // segment, so the host and leading path are dropped from the message.
        return url.replaceAll("/.*(\\w+/\\w+/\\w+)-(?:[-\\w]+)/", "$1/");  // regex to shorten URLs containing an id-suffixed
                                                                           // path segment, so that it is easier to
                                                                           // tell the difference between them in trace output
    }

    public URL getUrl()
    {
        return url;
    }

    public int getStatus()
    {
        return status;
    }

    public String getReason()
    {
        return reason;
    }

    public String getContent()
    {
        return content;
    }

    public String getErrorMessage()
    {
        return error;
    }
}
