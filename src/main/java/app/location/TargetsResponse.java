/*
 * A Gson-mapped response whose "targets" array becomes a list of Target; getTargets returns null
 * when the key is absent.
 */
package app.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TargetsResponse {

    @SerializedName("targets")
    @Expose
    private List<Target> targets = null;

    public List<Target> getTargets() {
        return targets;
    }

}
