package app.probe;

import java.util.ArrayList;

import config.model.Command.CommandTimeRange;

/** One probe command as handed to ProbeCommandsManager.runCommand. */
public class Command {
    public String version;
    public String timestamp;
    /** "PROBE|id=<id>...<CMD><command text>|" */
    public String command;
    /** Logger the result goes to, e.g. "logc". */
    public String logType;
    public int retryCount;
    /** Seconds. */
    public int timeout;
    public boolean roaming;
    public boolean async;
    public ArrayList<CommandTimeRange> excludedHours;
}
