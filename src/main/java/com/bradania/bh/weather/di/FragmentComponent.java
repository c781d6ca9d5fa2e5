package com.bradania.bh.weather.di;

import com.bradania.bh.weather.ui.main.currentweather.MainFragmentInjector;

public abstract class FragmentComponent implements MainFragmentInjector, l.a.b.c.c_2, l.a.c.a {
}
