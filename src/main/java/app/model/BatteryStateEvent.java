/*
 * An immutable snapshot of the levels and flags of two earbuds and their case; every field is
 * final and set once in the constructor.
 */
package app.model;

/**
 * Battery levels (percent, 0 or less when unknown) and flags of both earbuds and their case, as
 * AirPodsBatteryMonitor reads them from a scan record.
 */
public class BatteryStateEvent {

    /**
     * One shared instance with every level at 0 and every flag false, so isActive returns false
     * for it.
     */
    public static final BatteryStateEvent EMPTY =
            new BatteryStateEvent(0, 0, 0, 0, false, false, false, false, false, false);

    public final int leftLevel;
    public final int rightLevel;
    /** The case level shown, held for a while after the case stops reporting. */
    public final int caseLevel;
    /** The case level of this record alone. */
    public final int reportedCaseLevel;
    public final boolean leftCharging;
    public final boolean rightCharging;
    public final boolean caseCharging;
    public final boolean caseOpen;
    public final boolean leftInEar;
    public final boolean rightInEar;

    public BatteryStateEvent(int leftLevel, int rightLevel, int caseLevel, int reportedCaseLevel,
                             boolean leftCharging, boolean rightCharging, boolean caseCharging,
                             boolean caseOpen, boolean leftInEar, boolean rightInEar) {
        this.leftLevel = leftLevel;
        this.rightLevel = rightLevel;
        this.caseLevel = caseLevel;
        this.reportedCaseLevel = reportedCaseLevel;
        this.leftCharging = leftCharging;
        this.rightCharging = rightCharging;
        this.caseCharging = caseCharging;
        this.caseOpen = caseOpen;
        this.leftInEar = leftInEar;
        this.rightInEar = rightInEar;
    }

    /** True when any level is known; EMPTY and records without levels are not. */
    public boolean isActive() {
        // Reads caseLevel, not reportedCaseLevel. Levels 0, 0 and 45 make the event active, while
        // 0, -1 and 0 do not.
        return leftLevel > 0 || rightLevel > 0 || caseLevel > 0;
    }
}
