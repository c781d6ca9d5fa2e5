package com.bradania.bh.weather.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradania.bh.weather.R;
import com.bradania.bh.weather.WeatherRun;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.state.AppState;

@RunWith(RobolectricTestRunner.class)
public class SearchPlaceActivityTest {
    @Rule
    public final WeatherRun run = new WeatherRun();
    private SearchPlaceActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(SearchPlaceActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerView_search);
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.editText_search)).setText(text);
    }

    private int shown() {
        return list.getAdapter().getItemCount();
    }

    @Test
    public void resultsAreListedAndThePickIsStoredAsTheManualLocation() throws Exception {
        type("ma");
        WeatherRun.waitFor(() -> shown() == 3); // Manama, Madrid, Manila
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("Manama, Bahrain", ((TextView) first.itemView.findViewById(R.id.tv_cityname)).getText().toString());

        first.itemView.performClick();
        WeatherRun.waitFor(activity::isFinishing);

        assertEquals(1337, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList("26.2285", "50.586", "Manama"), Hawk.get("IS_MANUAL_LOCATION"));
        assertEquals("Manama", AppState.INSTANCE.getCityName());
    }

    @Test
    public void aQueryWithoutMatchesEmptiesTheList() throws Exception {
        type("ma");
        WeatherRun.waitFor(() -> shown() == 3);
        type("zzz");
        WeatherRun.waitFor(() -> run.server.requests().stream().anyMatch(r -> r.startsWith("/geocoding/zzz.json")) && shown() == 0);
    }
}
