package ralrarex.android.data;

import ralrarex.android.resource.ResourceStreams;

public final class ResourceStatus {
    private ResourceStatus() {
    }

    /** 0 when the data pack's main entry can be read, -1 when it can't. */
    public static int getStatus() {
        return ResourceLocator.getFrames(1, 0) != null ? 0 : -1;
    }
}
