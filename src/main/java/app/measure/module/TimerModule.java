/*
 * Counts location updates as a measure of collecting time and reports that count. Each
 * updateLocation call copies the location and posts a task to a dedicated handler thread; the task
 * stamps the start time once and increments the counter. When both a count and a location exist,
 * appendData writes location, timestamps and count into a JSON object and adds the count to the
 * shared CollectingTimeCounter. appendData resets only the timestamps, and the count keeps growing
 * until finish sets it back to zero. clear stops the handler thread, and the next updateLocation
 * starts a new one.
 */
package app.measure.module;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Public.EDebug;

import passive.measure.PassiveModule;
import app.measure.CollectingTimeCounter;
import app.cell.model.PhoneState;
import app.prefs.LocationUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class TimerModule implements PassiveModule
{
	private HandlerThread handlerThread;

	private Context context;

	private Location location = null;

	private volatile long startTimestamp = -1;
	private volatile long finishTimestamp = -1;
	/**
	 * Number of location updates processed since the last finish, one per updateLocation call,
	 * rather than a span of time.
	 */
	private int totalCollectingTime;

	public TimerModule(Context context)
	{
		// Keeps the application context for the later CollectingTimeCounter call.
		this.context = context.getApplicationContext();
		finish();
	}

	private String toJsonAlways()
    {
        JSONObject o = new JSONObject();
        try
        {
            o.put("TotalCollectingTime", totalCollectingTime);
        }
        catch (Exception e)
        {
            o = null;
        }

        return o != null ? o.toString() : null;
    }

	/**
	 * Values are stored as decimal strings, while the JSON forms keep numbers. A zero count yields
	 * an empty map rather than null.
	 */
	private HashMap<String, Object> toMapIfNonZero()
    {
        HashMap<String, Object> map = new HashMap<>();
        try
        {
            if (totalCollectingTime != 0)
                map.put("TotalCollectingTime", String.valueOf(totalCollectingTime));
        }
        catch (Exception e)
        {
            EDebug.l(e);
        }

        return map;
    }

	/**
	 * A zero count returns the text of an empty JSON object. Only a JSON error gives null.
	 */
	private String toJsonIfNonZero()
	{
		JSONObject o = new JSONObject();
		try
		{
			if (totalCollectingTime != 0)
				o.put("TotalCollectingTime", totalCollectingTime);
		}
		catch (Exception e)
		{
			o = null;
		}

		return o != null ? o.toString() : null;
	}

	// ------------------------------------------------------------------------

	@Override
	public boolean isEnabled()
	{
		return totalCollectingTime > 0 && location != null;
	}

	// available data formats: JSON (non-zero only), HashMap (non-zero only), JSON (always)
	@Override
	public Object getData(int type)
	{
		if (type == 0)
			return toJsonIfNonZero();
		else if (type == 1)
			return toMapIfNonZero();
		else if (type == 2)
			return toJsonAlways();
		else
			return null;
	}

	@Override
	public void appendData(JSONObject destination, boolean includeLocation, boolean includeTimestamps)
	{
		EDebug.l("TimerModule::getJsonResult()");

		if (!isEnabled())
		{
			EDebug.l("TimerModule::getJsonResult: INVALID result");
			return;
		}

		// The finish time is the moment of reporting, so the reported span runs from the first
		// counted update to this call.
		finishTimestamp = System.currentTimeMillis();

		try
		{
			if (includeLocation)
			{
				JSONObject locObj = LocationUtils.toJson(location);
				destination.put("Location", locObj);
			}

			if (includeTimestamps)
			{
				destination.put("StartTimestamp", startTimestamp);
				destination.put("FinishTimestamp", finishTimestamp);
			}

			if (totalCollectingTime != 0)
			{
				destination.put("TotalCollectingTime", totalCollectingTime);
				CollectingTimeCounter.getInstance().add(context, totalCollectingTime);
			}
		}
		catch (Exception e)
		{
			EDebug.l(e);
		}

		// Only the timestamps are reset here, and the count stays as it is until finish.
		startTimestamp = -1;
		finishTimestamp = -1;
	}

	// clear all //
	@Override
	public void finish()
	{
		totalCollectingTime = 0;
		startTimestamp = -1;
		finishTimestamp = -1;
	}

	@Override
	public void updateLocation(Location location, PhoneState... states)
	{
		// The thread is created lazily and recreated after clear has quit it, so updates after
		// clear are still counted.
		if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED)
		{
			handlerThread = new HandlerThread("Timer");
			handlerThread.start();
		}

		// A null location keeps the previous one. The copy keeps later changes to the caller's
		// object out of the stored value.
		if (location != null)
			this.location = new Location(location);

		// A new Handler per call still posts to the same looper, so the increments run one at a
		// time in call order.
		Handler handler = new Handler(handlerThread.getLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// -1 means no start yet, so only the first update after a reset sets the start
					// time.
					if (startTimestamp == -1)
						startTimestamp = System.currentTimeMillis();

					totalCollectingTime++;
				}
				catch (Exception e)
				{
					EDebug.l(e);
				}
			}
		});
	}

	@Override
	public Location getLocation()
	{
		return location;
	}

	// free resources //
	@Override
	public void clear()
	{
		if (handlerThread != null)
			handlerThread.quit();
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public String getName()
	{
		return "Timer";
	}
}
