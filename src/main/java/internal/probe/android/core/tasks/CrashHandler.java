package internal.probe.android.core.tasks;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

/** Writes an uncaught SDK crash to the debug log, then hands it to the handler that was set before. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        EDebug.report(throwable, context);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
