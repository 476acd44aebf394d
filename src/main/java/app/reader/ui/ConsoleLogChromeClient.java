package app.reader.ui;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import uk.co.dalnotra.reader.ui.BearWebView;

/**
 * Chrome client that consumes the console messages of the web view.
 */
public class ConsoleLogChromeClient extends WebChromeClient
{
    public ConsoleLogChromeClient(BearWebView view)
    {
    }

    /**
     * Builds a description of the console message and reports it as handled.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        String logMessage = consoleMessage.message() +
                " -- " +
                consoleMessage.sourceId() +
                " line " +
                consoleMessage.lineNumber();

        // Returning true marks the message as handled, so the web view does not pass it on to its
        // own console logging; the built string is not used further.
        return true;
    }
}
