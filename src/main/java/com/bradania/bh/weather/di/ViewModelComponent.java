package com.bradania.bh.weather.di;

/**
 * Declares nothing itself; every member comes from the implemented interfaces.
 */
public abstract class ViewModelComponent
        implements
        l.a.b.c.e_2,
        l.a.b.d.d.c_2.b_2,
        l.a.c.a {
}
