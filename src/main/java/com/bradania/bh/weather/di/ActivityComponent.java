package com.bradania.bh.weather.di;

import com.bradania.bh.weather.ui.intro.IntroActivityInjector;
import com.bradania.bh.weather.ui.main.MainActivityInjector;
import com.bradania.bh.weather.ui.search.SearchPlaceActivityInjector;

public abstract class ActivityComponent implements IntroActivityInjector, MainActivityInjector, SearchPlaceActivityInjector,
        l.a.b.c.a, l.a.b.d.d.a.a_2, dagger.hilt.android.internal.managers.g_2.a, l.a.c.a {
}
