package com.bradania.bh.weather.ui.main.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradania.bh.weather.WeatherRun;
import com.bradania.bh.weather.ui.search.SearchPlaceActivity;
import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.state.AppState;
import app.weather.IndexHolder;
import app.weather.VisibleFlag;

@RunWith(RobolectricTestRunner.class)
public class SharedActivityViewModelTest {
    @Rule
    public final WeatherRun run = new WeatherRun();
    private SharedActivityViewModel model;
    private final Events events = new Events();

    /** Records what observeAll posts. */
    public static class Events {
        final List<Integer> indexes = new ArrayList<>();
        final List<Boolean> visible = new ArrayList<>();

        @Subscribe
        public void on(IndexHolder e) {
            indexes.add(e.index);
        }

        @Subscribe
        public void on(VisibleFlag e) {
            visible.add(e.getVisible());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Any BaseWeatherActivity observes the model the same way (observeAll).
        model = Robolectric.buildActivity(SearchPlaceActivity.class).setup().get().getSharedViewModel();
        EventBus.getDefault().register(events);
    }

    @Test
    public void weatherAndAirQualityAreStoredAndAnnounced() throws Exception {
        model.fetchWeatherAndWaqi("40.4168", "-3.7038");
        WeatherRun.waitFor(() -> !events.visible.isEmpty());

        assertEquals("Madrid, Spain", AppState.INSTANCE.getAirQuality().getData().getCity().getName());
        assertTrue(AppState.INSTANCE.getWeatherData().getGeometry().getSequence() != null); // fetch time stamped
        assertTrue(Hawk.contains("LATEST_YRNO_OBJ") && Hawk.contains("LATEST_WAQI_OBJ"));
        assertEquals(0, (int) events.indexes.get(0));
        assertTrue(events.visible.get(0));
    }

    @Test
    public void aFailedFetchIsAnnouncedAsAnError() throws Exception {
        run.server.stop(); // nothing answers any more
        model.fetchWeatherAndWaqi("26.2285", "50.586");
        WeatherRun.waitFor(() -> !events.visible.isEmpty());
        assertEquals(1, (int) events.indexes.get(0));
        assertEquals(false, events.visible.get(0));
    }
}
