/*
 * Holds an NR cell's identity. Every number starts at -16384 and both statuses at NOT_PERFORMED,
 * so a field never filled still reads as not collected.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.ConnectionStatus;
import com.tutelatechnologies.sdk.framework.Generation;

/**
 * The NR cell of an NSA connection, from CellSignalReader.getNrCellDetails. Not collected until
 * filled.
 */
public class NrCellDetails {
    public long nci = -16384;
    public int tac = -16384;
    public int pci = -16384;
    public int nrarfcn = -16384;
    /**
     * JSON arrays kept as text, and an empty array until set.
     */
    public String bandsJson = "[]";
    public String additionalPlmnsJson = "[]";
    public String mcc = "-16384";
    public String mnc = "-16384";
    public ConnectionStatus connectionStatus = ConnectionStatus.NOT_PERFORMED;
    public Generation generation = Generation.NOT_PERFORMED;
}
