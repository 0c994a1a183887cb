package com.zaltafen.pmx_client.utils.crashreport;

import com.flurry.android.FlurryAgent;
import com.zaltafen.pmx_client.utils.FlurryHelper;

/**
 * Reports an app crash to the analytics service, with the last logged events as its message, and
 * then hands the exception on to the handler that was in place before (which ends the process).
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String ERROR_ID_UNCAUGHT_EXCEPTION = "uncaught_exception";

    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    private ExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        mPreviousHandler = previousHandler;
    }

    public static void register() {
        // Chains whatever default handler is in place; each further register call adds another
        // report of the same crash.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The report goes first, because the previous handler normally ends the process.
        FlurryAgent.onError(ERROR_ID_UNCAUGHT_EXCEPTION, FlurryHelper.getEventLogAsString(), throwable);
        // Null when no default handler was set; the crash is then only reported and the process is
        // not ended here.
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
