/*
 * Renders the today widget from the forecast cached in Hawk under LATEST_YRNO_OBJ. doWork parses
 * the UTC timestamps, takes the latest period that has started as "now", and collects the entries
 * whose day of month matches today in the app time zone. It summarises those entries with
 * DaySummaryBuilder. It then formats the shared strings once and applies them to every placed
 * TodayWidgetProvider instance, picking a layout per instance from its width. Any failure ends the
 * run through one outer catch that logs and reports it, and the same result is returned either
 * way.
 */
package com.bradania.bh.weather.Widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.orhanobut.hawk.Hawk;
import com.bradania.bh.weather.AppLocaleConfig;
import com.bradania.bh.weather.Helpers.DaySummaryBuilder;
import com.bradania.bh.weather.Models.ShortDayInfo;
import com.bradania.bh.weather.Models.yrno.Timeseries;
import com.bradania.bh.weather.Models.yrno.Yrno;
import com.bradania.bh.weather.R;
import com.bradania.bh.weather.SplashActivity;
import com.bradania.bh.weather.utils.Analytics;
import com.bradania.bh.weather.utils.AppLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TodayWidgetWorker extends Worker {

    public TodayWidgetWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        AppLogger.log("TodayWidgetWorker::TodayWidgetWorker()");
    }

    private int getWidgetWidth(final AppWidgetManager appWidgetManager, final int appWidgetId, final Context context) {
        return computeWidgetWidth(appWidgetManager, appWidgetId, context);
    }

    /**
     * The min-width option is in dp and is converted to pixels; for example, 110 dp at density 2.0
     * gives 220 px, and the cast truncates fractions. Without the option, the 2-cell dimension is
     * returned, which meets the >= test against widgetDefWidth in doWork.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private int computeWidgetWidth(final AppWidgetManager appWidgetManager, final int appWidgetId, final Context context) {
        final Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

        if (options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), context.getResources().getDisplayMetrics());
        } else {
            return context.getResources().getDimensionPixelSize(R.dimen.widget_today_2_cells_width);
        }
    }

    /**
     * summary may be null when no description was found for the symbol code.
     */
    private void setIconDescription(RemoteViews widgetView, String summary) {
        widgetView.setContentDescription(R.id.widget_icon, summary);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        try {
            AppLogger.log("TodayWidgetWorker:startWork() - START");

            Context context = getApplicationContext();

            // Hawk.get needs a built Hawk instance, so it is initialised here if nothing has done
            // so yet.
            if (!Hawk.isBuilt()) {
                AppLogger.log("@ TodayWidgetWorker: !Hawk.isBuilt()");

                Hawk.init(getApplicationContext())
                        .build();
            }

            // Throwing here sends control to the outer catch, leaving every widget with its
            // previous views.
            Yrno yrnoObject = Hawk.get("LATEST_YRNO_OBJ");
            if (yrnoObject == null) {
                AppLogger.log("@ TodayWidgetWorker: yrnoObject == null");

                throw new Exception("yrnoObject == null");
            }

            List<Timeseries> forecastList = yrnoObject.getProperties().getTimeseries();
            if (forecastList == null || forecastList.isEmpty()) {
                AppLogger.log("@ TodayWidgetWorker:: forecastList == null || forecastList.isEmpty()");

                throw new Exception("forecastList == null || forecastList.isEmpty(");
            }

            // Defaults to Arabic when no language is stored; the locale set here drives date
            // parsing and number formatting below.
            String Language = Hawk.get("APP_LANGUAGE", "ar");
            AppLocaleConfig.getInstance().setLocale(new Locale(Language));

            // The Z is a quoted literal, not a parsed zone, so the UTC time zone must be set
            // explicitly or times would be read as local.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", AppLocaleConfig.getInstance().getLocale());
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date currentDate = new Date();
            Timeseries ts, currentPeriod = null;

            // Latest period that has already started
            Iterator<Timeseries> it = forecastList.iterator();
            // The loop relies on the list being in ascending time order. Given entries 10:00,
            // 11:00 and 12:00 UTC at 11:30, currentPeriod becomes 11:00 and the loop stops at
            // 12:00. An unparsable entry is logged and skipped.
            while (it.hasNext()) {
                try {
                    ts = it.next();

                    Date date = inputFormat.parse(ts.getTime());
                    if (currentDate.getTime() > date.getTime()) {
                        currentPeriod = ts;
                    } else {
                        break;
                    }

                } catch (Exception e) {
                    AppLogger.logException(e);
                    AppLogger.reportException(e, getApplicationContext());
                }
            }

            // Reached when every entry lies in the future or none parsed, so the earliest entry is
            // shown.
            if(currentPeriod == null) {
                AppLogger.log("@ TodayWidgetWorker: currentPeriod == null");

                currentPeriod = forecastList.get(0);
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(AppLocaleConfig.getInstance().getTimeZoneId()));
            calendar.setTime(currentDate);
            int todayDay = calendar.get(Calendar.DAY_OF_MONTH);

            List<Timeseries> todayForecastList = new ArrayList<>();
            // Only the day of month is compared, not month or year. A parse failure here is not
            // caught per entry and aborts the whole update.
            for(Timeseries timeseries : forecastList){
                calendar.setTime(inputFormat.parse(timeseries.getTime()));
                if(calendar.get(Calendar.DAY_OF_MONTH) == todayDay) {
                    todayForecastList.add(timeseries);
                }
            }

            ShortDayInfo shortDayInfo = DaySummaryBuilder.buildShortDayInfo(getApplicationContext(), todayForecastList);

            AppLogger.log("TodayWidgetWorker: " + shortDayInfo.getDayDate() + "| " + shortDayInfo.getMaxTemp() + " | " + shortDayInfo.getMinTemp());
            // Boxed so that a missing symbol can be told apart; it is checked before being set on
            // the icon.
            Integer symbolDay = shortDayInfo.getSymbolVarDay();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // With no placed instances the loop below does nothing.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TodayWidgetProvider.class));

            // intValue truncates, so 12.7 degrees prints as 12.
            String temperatureStr = String.format(AppLocaleConfig.getInstance().getLocale(),
                    context.getResources().getString(R.string.temperature_template),
                    currentPeriod.getData().getInstant().getDetails().getAirTemperature().intValue());
            String city = yrnoObject.getGeometry().getUserCity();
            // Takes the description from the next-hour symbol code, not from the instant data.
            String description = Analytics.getWeatherDescription(getApplicationContext(), currentPeriod.getData().getNext1Hours().getSummary().getSymbolCode());
            // The shown time is the start of the current period in the app time zone; for example,
            // 11:00 UTC shows as 13:00 in a UTC+2 zone.
            Date date = inputFormat.parse(currentPeriod.getTime());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", AppLocaleConfig.getInstance().getLocale());
            dateFormat.setTimeZone(TimeZone.getTimeZone(AppLocaleConfig.getInstance().getTimeZoneId()));

            String date_str = dateFormat.format(date);
            String windSpeedStr = String.format(AppLocaleConfig.getInstance().getLocale(), getApplicationContext().getString(R.string.windSpeed_template), currentPeriod.getData().getInstant().getDetails().getWindSpeed());
            String maxTemperatureStr = String.format(AppLocaleConfig.getInstance().getLocale(), context.getResources().getString(R.string.temperature_template), shortDayInfo.getMaxTemp());
            String minTemperatureStr = String.format(AppLocaleConfig.getInstance().getLocale(), context.getResources().getString(R.string.temperature_template), shortDayInfo.getMinTemp());

            int widgetWidth, widgetDefWidth;

            for (int widgetId : appWidgetIds) {
                widgetWidth = getWidgetWidth(appWidgetManager, widgetId, context);
                // Re-read on each pass although it does not depend on the widget.
                widgetDefWidth = context.getResources().getDimensionPixelSize(R.dimen.widget_today_2_cells_width);

                int widgetLayout;
                // Wider than the 3-cell dimension gives the large layout, at least the 2-cell
                // dimension gives the standard one, and anything narrower gives the small one.
                // With 220 px and 330 px as those dimensions, a 300 px widget gets widget_today.
                if (widgetWidth > context.getResources().getDimensionPixelSize(R.dimen.widget_today_3_cells_width))
                    widgetLayout = R.layout.widget_today_large;
                else if (widgetWidth >= widgetDefWidth)
                    widgetLayout = R.layout.widget_today;
                else widgetLayout = R.layout.widget_today_small;

                // Built fresh per widget because the layout can differ between instances.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetLayout);
                setIconDescription(remoteViews, description);
                remoteViews.setTextViewText(R.id.widget_wind, windSpeedStr);

                // Null description or city leave the layout's own text in place.
                if (description != null) remoteViews.setTextViewText(R.id.widget_description, description);
                if (city != null) remoteViews.setTextViewText(R.id.widget_city_name, city);
                remoteViews.setTextViewText(R.id.widget_weather_date, date_str);
                if (temperatureStr != null)
                    remoteViews.setTextViewText(R.id.widget_current_temperature, temperatureStr);
                if (maxTemperatureStr != null)
                    remoteViews.setTextViewText(R.id.widget_max_temperature, maxTemperatureStr);
                if (minTemperatureStr != null)
                    remoteViews.setTextViewText(R.id.widget_low_temperature, minTemperatureStr);
                if (symbolDay != null) remoteViews.setImageViewResource(R.id.widget_icon, symbolDay);

                Intent launchIntent = new Intent(context, SplashActivity.class);
                // Every instance gets the same PendingIntent on its root view, opening
                // SplashActivity on tap.
                PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.widget, pendingMainIntent);

                // Replaces the instance's previous views entirely. If a later step throws,
                // instances already updated keep their new views.
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }

        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.reportException(e, getApplicationContext());
        }

        AppLogger.log("TodayWidgetWorker:startWork() - FINISHED");

        // Returned both after success and after a caught exception, so the outcome does not tell
        // WorkManager whether rendering worked.
        return ListenableWorker.Result.c();
    }

}
