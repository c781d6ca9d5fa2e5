/*
 * An abstract fragment-scope component that combines MainFragmentInjector with Hilt's fragment
 * component markers.
 */
package com.bradania.bh.weather.di;

import com.bradania.bh.weather.ui.main.currentweather.MainFragmentInjector;

public abstract class FragmentComponent implements MainFragmentInjector, dagger.hilt.android.components.FragmentComponent, dagger.hilt.internal.GeneratedComponent {
}
