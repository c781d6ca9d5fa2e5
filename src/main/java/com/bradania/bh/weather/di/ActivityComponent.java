/*
 * An abstract activity-scope component. It combines the intro, main and search-place injector
 * contracts with Hilt's activity component, its view model factory entry point and its fragment
 * builder entry point.
 */
package com.bradania.bh.weather.di;

import com.bradania.bh.weather.ui.intro.IntroActivityInjector;
import com.bradania.bh.weather.ui.main.MainActivityInjector;
import com.bradania.bh.weather.ui.search.SearchPlaceActivityInjector;

public abstract class ActivityComponent implements IntroActivityInjector, MainActivityInjector, SearchPlaceActivityInjector,
        dagger.hilt.android.components.ActivityComponent, dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.ActivityEntryPoint,
        dagger.hilt.android.internal.managers.FragmentComponentManager.FragmentComponentBuilderEntryPoint, dagger.hilt.internal.GeneratedComponent {
}
