package binding;

import com.dorsatec.iexpectation.logcatservice.LogcatService;

/** Passes each log line the reader hands over to the service. */
public final class LogListener {

    private final LogcatService service;

    public LogListener(final LogcatService service) {
        this.service = service;
    }

    public void onLine(final String tag, final String message) {
        // When called from LogcatTask, this runs on its thread with the reader's lock held.
        service.onLogLine(tag, message);
    }
}
