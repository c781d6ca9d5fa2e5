package app.prefs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import config.model.Command;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private static Command.CommandTimeRange range(int fromMinute, int toMinute) {
        Command.CommandTimeRange range = new Command.CommandTimeRange();
        range.startTime = String.format(Locale.US, "%02d:%02d", fromMinute / 60, fromMinute % 60);
        range.endTime = String.format(Locale.US, "%02d:%02d", toMinute / 60, toMinute % 60);
        return range;
    }

    @Test
    public void hourRangesExcludeNowAlsoAcrossMidnight() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        List<Command.CommandTimeRange> around = new ArrayList<>(Collections.singletonList(
                range((minute + 1380) % 1440, (minute + 60) % 1440)));
        assertFalse(NetworkUtils.isOutsideHourRanges(around));
        // From the next minute round the clock to now: the end is exclusive, so now is outside.
        List<Command.CommandTimeRange> allButNow = new ArrayList<>(Collections.singletonList(
                range((minute + 1) % 1440, minute)));
        assertTrue(NetworkUtils.isOutsideHourRanges(allButNow));
        assertTrue(NetworkUtils.isOutsideHourRanges(null));
    }
}
