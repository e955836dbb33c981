/*
 * Holds an availability code and the allowed update types, which UpdateManager checks before
 * starting an update.
 */
package update;

/**
 * What the app store answers about a newer version of the app: its availability
 * (1 = none, 2 = available) and which update types it allows (1 = immediate).
 */
public class UpdateInfo {

    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
    public static final int IMMEDIATE = 1;

    private final int availability;
    /**
     * A varargs array, empty when only an availability is given; isTypeAllowed scans it, so an
     * empty array refuses every type.
     */
    private final int[] allowedTypes;

    public UpdateInfo(int availability, int... allowedTypes) {
        this.availability = availability;
        this.allowedTypes = allowedTypes;
    }

    public int getAvailability() {
        return availability;
    }

    public boolean isTypeAllowed(int type) {
        for (int allowed : allowedTypes) {
            if (allowed == type) return true;
        }
        return false;
    }
}
