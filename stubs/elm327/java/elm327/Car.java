// Stand-in for a car's engine ECU on the OBD-II bus (generic SAE J1979 services 01, 02, 03, 04, 07, 08, 09, 0A and
// the ISO 14229 ECU reset 11 01), used by the ELM327 adapter stand-in (Elm327) in tests and in the app's start
// command. Not app code.
// The caller sets the state; every setter returns this, so calls chain: new Car().rpm(750).stored("P0133").
package elm327;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Car {
    private final TreeMap<Integer, int[]> live = new TreeMap<>();
    private final TreeMap<Integer, int[]> freeze = new TreeMap<>();
    private final List<String> stored = new ArrayList<>();
    private final List<String> pending = new ArrayList<>();
    private final List<String> permanent = new ArrayList<>();
    private final Set<Integer> tids = new TreeSet<>();
    private final Set<Integer> controlled = new TreeSet<>();
    private final Set<Integer> kwpEcus = new TreeSet<>();
    private String freezeDtc;
    private String vin = "";
    private String calibrationId = "";
    private boolean on = true;
    private final double voltage = 14.2;

    /** A warm idling car with one stored and one pending code, a freeze frame, a VIN and the service 08 test 01. */
    public static Car demo() {
        return new Car().rpm(750).speed(0).coolant(88).intakeTemp(30).maf(2.5).map(33).load(21.2).throttle(14.5)
                .stored("P0133").pending("P0171").freezeFrame("P0133")
                .vin("1ABCD23EF4G567890").calibrationId("SIMCAL0001").kwpEcus(0x01, 0x33).tids(0x01);
    }

    /** Raw mode 01 value bytes of a PID (A, B, ...). The bitmap PIDs 00, 20, 40... are computed, not set; PID 01
     *  (monitor status) is computed from the stored codes (MIL on when there is one) unless set here. */
    public synchronized Car pid(int pid, int... bytes) {
        if ((pid & 0xFF) % 0x20 == 0) throw new IllegalArgumentException("PID 00/20/40/... is computed");
        int[] v = new int[bytes.length];
        for (int i = 0; i < v.length; i++) v[i] = bytes[i] & 0xFF;
        live.put(pid & 0xFF, v);
        return this;
    }

    public Car rpm(double rpm) { return word(0x0C, rpm * 4); }
    public Car speed(int kmh) { return pid(0x0D, kmh); }
    public Car coolant(int celsius) { return pid(0x05, celsius + 40); }
    public Car intakeTemp(int celsius) { return pid(0x0F, celsius + 40); }
    public Car maf(double gramsPerSecond) { return word(0x10, gramsPerSecond * 100); }
    public Car map(int kPa) { return pid(0x0B, kPa); }
    public Car load(double percent) { return pid(0x04, (int) Math.round(percent * 255 / 100)); }
    public Car throttle(double percent) { return pid(0x11, (int) Math.round(percent * 255 / 100)); }

    private Car word(int pid, double value) {
        int v = (int) Math.round(value);
        return pid(pid, v >> 8, v);
    }

    /** Adds stored (confirmed, mode 03) trouble codes such as "P0133". */
    public synchronized Car stored(String... codes) { return add(stored, codes); }
    /** Adds pending (mode 07) trouble codes. */
    public synchronized Car pending(String... codes) { return add(pending, codes); }
    /** Adds permanent (mode 0A) trouble codes; mode 04 does not clear them. */
    public synchronized Car permanent(String... codes) { return add(permanent, codes); }

    private Car add(List<String> list, String... codes) {
        for (String c : codes) {
            dtc(c);
            if (!list.contains(c.toUpperCase())) list.add(c.toUpperCase());
        }
        return this;
    }

    /** Stores the freeze frame for dtc: a copy of the current mode 01 values. */
    public synchronized Car freezeFrame(String dtc) {
        dtc(dtc);
        freezeDtc = dtc.toUpperCase();
        freeze.clear();
        for (Map.Entry<Integer, int[]> e : live.entrySet())
            if (e.getKey() != 0x01 && e.getKey() != 0x02 && e.getKey() % 0x20 != 0) freeze.put(e.getKey(), e.getValue().clone());
        return this;
    }

    /** What mode 04 does: stored and pending codes and the freeze frame are gone (permanent codes stay). */
    public synchronized Car clearCodes() {
        stored.clear();
        pending.clear();
        freeze.clear();
        freezeDtc = null;
        return this;
    }

    public synchronized Car vin(String vin) { this.vin = vin == null ? "" : vin; return this; }
    public synchronized Car calibrationId(String id) { this.calibrationId = id == null ? "" : id; return this; }
    /** ECU addresses that answer the KWP StartCommunication request "81" (as ATIIA / ATSH select them). */
    public synchronized Car kwpEcus(int... addresses) {
        kwpEcus.clear();
        for (int a : addresses) kwpEcus.add(a & 0xFF);
        return this;
    }
    /** Test IDs (01-1F) that service 08 controls: data byte A non-zero turns the system on, 0 off. */
    public synchronized Car tids(int... ids) {
        tids.clear();
        for (int t : ids) {
            if (t < 0x01 || t > 0x1F) throw new IllegalArgumentException("test ID 01-1F: " + t);
            tids.add(t);
        }
        return this;
    }
    /** Ignition: when off, OBD requests answer UNABLE TO CONNECT and "81" a bus init error. */
    public synchronized Car on(boolean on) { this.on = on; return this; }

    public synchronized List<String> storedCodes() { return new ArrayList<>(stored); }
    public synchronized boolean isOn() { return on; }
    /** Whether the last service 08 request for the test ID turned its system on. */
    public synchronized boolean isControlled(int tid) { return controlled.contains(tid); }
    public synchronized double voltage() { return voltage; }
    public synchronized boolean hasKwpEcu(int address) { return kwpEcus.contains(address & 0xFF); }

    /** "P0133" -> 0x0133; "C1234" -> 0x5234 (two type bits, then four hex digits of which the first is 0-3). */
    static int dtc(String code) {
        String c = code == null ? "" : code.toUpperCase();
        if (!c.matches("[PCBU][0-3][0-9A-F]{3}")) throw new IllegalArgumentException("bad trouble code: " + code);
        return "PCBU".indexOf(c.charAt(0)) << 14 | Integer.parseInt(c.substring(1), 16);
    }

    /** The ECU's answer (service byte + 0x40 and its data) to one request, or null when it gives none. */
    synchronized int[] request(int[] req) {
        List<Integer> out = new ArrayList<>();
        out.add(req[0] + 0x40);
        switch (req[0]) {
            case 0x01:
                for (int i = 1; i < req.length; i++) {
                    int[] v = value(live, liveKeys(), req[i]);
                    if (v == null) continue;
                    out.add(req[i]);
                    for (int b : v) out.add(b);
                }
                if (out.size() == 1) return null;
                break;
            case 0x02:
                if (freezeDtc == null) return null;
                for (int i = 1; i < req.length; i += 2) {
                    int frame = i + 1 < req.length ? req[i + 1] : 0;
                    TreeSet<Integer> keys = new TreeSet<>(freeze.keySet());
                    keys.add(0x02);
                    int d = dtc(freezeDtc);
                    int[] v = frame != 0 ? null : req[i] == 0x02 ? new int[] {d >> 8, d & 0xFF} : value(freeze, keys, req[i]);
                    if (v == null) continue;
                    out.add(req[i]);
                    out.add(frame);
                    for (int b : v) out.add(b);
                }
                if (out.size() == 1) return null;
                break;
            case 0x03:
            case 0x07:
            case 0x0A:
                List<String> codes = req[0] == 0x03 ? stored : req[0] == 0x07 ? pending : permanent;
                out.add(codes.size());
                for (String c : codes) {
                    out.add(dtc(c) >> 8);
                    out.add(dtc(c) & 0xFF);
                }
                break;
            case 0x04:
                clearCodes();
                break;
            case 0x08:
                if (req.length < 2 || tids.isEmpty()) return null;
                if (req[1] == 0x00) {
                    out.add(0x00);
                    for (int b : value(Map.of(), new TreeSet<>(tids), 0x00)) out.add(b);
                    break;
                }
                if (!tids.contains(req[1])) return null;
                if (req.length > 2 && req[2] != 0) controlled.add(req[1]);
                else controlled.remove(req[1]);
                for (int i = 1; i < req.length; i++) out.add(req[i]);
                break;
            case 0x11:
                if (req.length != 2 || req[1] != 0x01) return null;
                out.add(0x01);
                break;
            case 0x09:
                if (req.length != 2) return null;
                out.add(req[1]);
                if (req[1] == 0x00 && (!vin.isEmpty() || !calibrationId.isEmpty())) {
                    out.add((vin.isEmpty() ? 0 : 0x40) | (calibrationId.isEmpty() ? 0 : 0x10));
                    out.add(0); out.add(0); out.add(0);
                } else if (req[1] == 0x02 && !vin.isEmpty()) {
                    out.add(1);
                    for (byte b : vin.getBytes(StandardCharsets.US_ASCII)) out.add(b & 0xFF);
                } else if (req[1] == 0x04 && !calibrationId.isEmpty()) {
                    out.add(1);
                    byte[] id = calibrationId.getBytes(StandardCharsets.US_ASCII);
                    for (int i = 0; i < 16; i++) out.add(i < id.length ? id[i] & 0xFF : 0);
                } else return null;
                break;
            default:
                return null;
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    private NavigableSet<Integer> liveKeys() {
        TreeSet<Integer> keys = new TreeSet<>(live.keySet());
        keys.add(0x01);
        return keys;
    }

    /** A value, the monitor status (PID 01, from the stored codes unless set), or a supported-PID bitmap. */
    private int[] value(Map<Integer, int[]> values, NavigableSet<Integer> keys, int pid) {
        if (pid % 0x20 == 0) {
            if (pid != 0 && keys.higher(pid) == null) return null;
            long bits = 0;
            for (int i = 1; i <= 32; i++) {
                int p = pid + i;
                boolean has = p % 0x20 == 0 ? keys.higher(p) != null : keys.contains(p);
                if (has) bits |= 1L << (32 - i);
            }
            return new int[] {(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
        }
        if (pid == 0x01 && values == live && !live.containsKey(0x01))
            return new int[] {(stored.isEmpty() ? 0 : 0x80) | Math.min(stored.size(), 0x7F), 0x07, 0x65, 0x00};
        int[] v = values.get(pid);
        return v == null ? null : v.clone();
    }
}
