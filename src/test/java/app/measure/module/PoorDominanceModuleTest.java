package app.measure.module;

import static app.cell.model.PhoneStateTest.lte;
import static org.junit.Assert.assertEquals;

import android.telephony.CellInfo;
import android.util.SparseIntArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoorDominanceModuleTest {

    @Test
    public void countsCoChannelNeighboursWithin5dBOfTheServingCell() {
        // Serving -90 dBm on EARFCN 100: -93 and -80 count; -95 (the bar itself), -97 and the
        // -92 cell on another channel do not.
        List<CellInfo> cells = Arrays.asList(lte(true, 1, 100, -90), lte(false, 2, 100, -93),
                lte(false, 3, 100, -80), lte(false, 4, 100, -95), lte(false, 5, 100, -97), lte(false, 6, 200, -92));
        SparseIntArray counts = new SparseIntArray();

        PoorDominanceModule.countDominance(cells, counts);
        PoorDominanceModule.countDominance(cells.subList(0, 2), counts);
        PoorDominanceModule.countDominance(Arrays.asList(lte(true, 1, 100, -90), lte(false, 5, 100, -97)), counts);

        assertEquals(2, counts.size());
        assertEquals(1, counts.get(2));
        assertEquals(1, counts.get(1));
    }
}
