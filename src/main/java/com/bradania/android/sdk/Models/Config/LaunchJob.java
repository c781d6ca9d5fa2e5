package com.bradania.android.sdk.Models.Config;

import com.google.gson.w.a;
import com.google.gson.w.c_2;

import java.util.List;

/**
 * Commands for the listed apps. Config.getLaunchJob picks the first entry whose appIds match.
 */
public class LaunchJob {

    @a
    @c_2("appIds")
    public List<String> appIds = null;

    @a
    @c_2("launchMode")
    public String launchMode = null;

    @a
    @c_2("launchFrequency")
    public Double launchFrequency = null;

    @a
    @c_2("commands")
    public List<Command> commands = null;
}
