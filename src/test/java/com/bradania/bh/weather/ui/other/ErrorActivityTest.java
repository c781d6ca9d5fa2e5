package com.bradania.bh.weather.ui.other;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bradania.bh.weather.R;
import com.bradania.bh.weather.WeatherRun;
import com.bradania.bh.weather.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {
    @Rule
    public final WeatherRun run = new WeatherRun();

    private static String shown(Activity error) {
        return ((TextView) error.findViewById(R.id.textView_errorMessage)).getText().toString();
    }

    @Test
    public void showsItsMessageOrTheGeneralTextAndIsOpenedByAMainScreenWithoutForecast() throws Exception {
        Intent withMessage = new Intent().putExtra("ERR_MSG", "No forecast");
        assertEquals("No forecast", shown(Robolectric.buildActivity(ErrorActivity.class, withMessage).setup().get()));
        Activity general = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        assertEquals(general.getString(R.string.errorMsg_generalErrorText), shown(general));

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get(); // nothing loaded yet
        Activity error = WeatherRun.follow(main).get();
        assertEquals(main.getString(R.string.errorMsg_weeklyForecastError), shown(error));
    }
}
