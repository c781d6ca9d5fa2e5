package com.bradania.bh.weather.di;

public abstract class ActivityRetainedComponent implements l.a.b.c.b_2, dagger.hilt.android.internal.managers.a.a_2,
        dagger.hilt.android.internal.managers.b_2.d_2, l.a.c.a {
}
