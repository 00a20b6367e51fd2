/*
 * Checks ResourceLocator's record stores and asset pack under Robolectric, with ResourceStreams
 * given the application context before each test. A store is opened by number, written, closed and
 * opened again to see what was kept. Writes made between begin and end reach the store's file only
 * when end is called.
 */
package ralrarex.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralrarex.android.resource.ResourceStreams;

@RunWith(RobolectricTestRunner.class)
public class ResourceLocatorTest {
    @Before
    public void setUp() {
        ResourceStreams.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aStoreIsCreatedOnFirstUseAndKeepsItsRecords() {
        ResourceLocator store = ResourceLocator.open(3);
        assertEquals(0, store.count());
        store.addRecord();
        store.write(2, new byte[] {4, 5});
        ResourceLocator.close();

        ResourceLocator again = ResourceLocator.open(3);
        // Writing to record 2 when the store holds one record grows it to three, and the skipped
        // record 1 is left empty with size 0.
        assertEquals(3, again.count());
        assertEquals(0, again.sizeOf(1));
        assertArrayEquals(new byte[] {4, 5}, ResourceLocator.getFrames(3, 2));
        ResourceLocator.close();
    }

    @Test
    public void writesInABatchAreStoredAtItsEnd() {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "store0.dat");
        ResourceLocator.begin();
        ResourceLocator store = ResourceLocator.open(0);
        store.addRecord();
        store.addRecord();
        // The batch has added two records, but its file in the files directory does not exist yet.
        assertEquals(false, file.exists());
        ResourceLocator.end();
        assertEquals(2, ResourceLocator.open(0).count());
        ResourceLocator.close();
    }

    @Test
    public void thePackIsReadFromTheAppsAssets() throws Exception {
        // Store 1, record 0, is read as an archive holding LINEUP.TXT, and an index the pack
        // lacks, 99, gives null.
        ralrarex.android.util.Archive tables = new ralrarex.android.util.Archive(ResourceLocator.getFrames(1, 0));
        assertEquals(3, ralrarex.android.util.StringUtil.readLines(tables, "LINEUP.TXT").length);
        assertEquals(null, ResourceLocator.getFrames(1, 99));
    }
}
