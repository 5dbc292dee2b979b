// Stand-in for an ELM327 v1.5 OBD-II adapter with a simulated car (Car) behind it, for tests and the app's start
// command. Not app code. respond() takes one command line (without its CR) and returns what the adapter sends
// back, always ending with the prompt "\r\r>". The car is a CAN car (ISO 15765-4, 11 bit, 500 kbaud, ECU 7E8):
// OBD replies are CAN-formatted whatever protocol ATSP chose; ATSP only changes ATDP/ATDPN and the KWP "81" rule.
package elm327;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Elm327 {
    public static final String ID = "ELM327 v1.5";
    private static final String[] PROTOCOLS = {"AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
        "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)",
        "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)", "USER1 CAN (11/125)",
        "USER2 CAN (11/50)"};
    private static final int CAR_PROTOCOL = 6;

    private final Car car;
    private boolean echo, spaces, headers, linefeeds;
    private int protocol;
    private String header;
    private int initAddress;
    private String last = "";

    public Elm327(Car car) {
        this.car = car;
        reset();
    }

    private void reset() {
        echo = true;
        spaces = true;
        headers = false;
        linefeeds = false;
        protocol = 0;
        header = "";
        initAddress = 0x33;
    }

    /** The adapter's whole reply to one command line (no CR): echo (if on), answer, "\r\r>". */
    public synchronized String respond(String command) {
        String raw = command.replaceAll("[\\x00-\\x1F]", "");
        String c = raw.replaceAll(" ", "").toUpperCase(Locale.ROOT);
        if (c.isEmpty()) c = last; // a bare CR repeats the last command, as on a real ELM327
        else last = c;
        String out = echo ? raw + "\r" : "";
        out += c.isEmpty() ? "?" : c.startsWith("AT") ? at(c.substring(2)) : obd(c);
        out += "\r\r>";
        return linefeeds ? out.replace("\r", "\r\n") : out;
    }

    /**
     * Serves a byte stream (a socket, or the pipes of a Bluetooth/BLE/USB test link) until it ends: commands end
     * at CR, other control characters are ignored, each reply is written in ISO-8859-1 and flushed.
     */
    public void serve(InputStream in, OutputStream out) throws IOException {
        InputStream buffered = new BufferedInputStream(in);
        StringBuilder line = new StringBuilder();
        for (int b; (b = buffered.read()) >= 0; ) {
            if (b == '\r') {
                out.write(respond(line.toString()).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                line.setLength(0);
            } else if (b >= ' ') {
                line.append((char) b);
            }
        }
    }

    private String at(String a) {
        switch (a) {
            case "Z": case "WS": reset(); return "\r\r" + ID;
            case "D": reset(); return "OK";
            case "I": return ID;
            case "@1": return "OBDII to RS232 Interpreter";
            case "E0": case "E1": echo = a.endsWith("1"); return "OK";
            case "S0": case "S1": spaces = a.endsWith("1"); return "OK";
            case "H0": case "H1": headers = a.endsWith("1"); return "OK";
            case "L0": case "L1": linefeeds = a.endsWith("1"); return "OK";
            case "RV": return String.format(Locale.ROOT, "%.1fV", car.voltage());
            case "DP": return protocol == 0 ? "AUTO, " + PROTOCOLS[CAR_PROTOCOL] : PROTOCOLS[protocol];
            case "DPN": return protocol == 0 ? "A" + CAR_PROTOCOL : Integer.toHexString(protocol).toUpperCase();
            default: break;
        }
        if (a.startsWith("SP") || a.startsWith("TP")) {
            String p = a.substring(2);
            boolean auto = p.length() == 2 && p.charAt(0) == 'A'; // "ATSPA6": automatic, trying 6 first
            if (auto) p = p.substring(1);
            if (!p.matches("[0-9A-C]")) return "?";
            protocol = auto ? 0 : Integer.parseInt(p, 16);
            return "OK";
        }
        if (a.startsWith("SH")) {
            String h = a.substring(2);
            if (!h.matches("[0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8}")) return "?";
            header = h;
            return "OK";
        }
        if (a.startsWith("IIA")) {
            if (!a.substring(3).matches("[0-9A-F]{2}")) return "?";
            initAddress = Integer.parseInt(a.substring(3), 16);
            return "OK";
        }
        return "OK";
    }

    private String obd(String c) {
        if (!c.matches("[0-9A-F]+") || c.length() < 2) return "?";
        if (c.length() % 2 == 1) c = c.substring(0, c.length() - 1); // trailing "number of replies" digit
        int[] req = new int[c.length() / 2];
        for (int i = 0; i < req.length; i++) req[i] = Integer.parseInt(c.substring(2 * i, 2 * i + 2), 16);
        if (req[0] == 0x81 && req.length == 1) return kwpStart();
        if (!car.isOn()) return "UNABLE TO CONNECT";
        int[] reply = car.request(req);
        return reply == null ? "NO DATA" : can(reply);
    }

    /** KWP StartCommunication: ISO (3, 4) uses the ATIIA address, KWP fast (5) the ATSH target byte. */
    private String kwpStart() {
        if (protocol < 3 || protocol > 5) return "NO DATA";
        int address = protocol == 5 && header.length() == 6 ? Integer.parseInt(header.substring(2, 4), 16) : initAddress;
        if (!car.isOn() || !car.hasKwpEcu(address)) return "BUS INIT: ...ERROR";
        int tester = header.length() == 6 ? Integer.parseInt(header.substring(4), 16) : 0xF1;
        int[] msg = headers ? new int[] {0x83, tester, address, 0xC1, 0xEF, 0x8F, 0} : new int[] {0xC1, 0xEF, 0x8F};
        if (headers) for (int i = 0; i < 6; i++) msg[6] = (msg[6] + msg[i]) & 0xFF;
        List<String> t = new ArrayList<>();
        for (int b : msg) t.add(hex(b));
        return "BUS INIT: ...OK\r" + line(t);
    }

    /** CAN form: one frame "41 0C 1A F8 " or, over 7 bytes, ISO-TP frames ("014 \r0: ...\r1: ..." / "7E8 10 14 ..."). */
    private String can(int[] data) {
        List<String> lines = new ArrayList<>();
        if (data.length <= 7) {
            List<String> t = new ArrayList<>();
            if (headers) { t.add("7E8"); t.add(hex(data.length)); }
            for (int b : data) t.add(hex(b));
            lines.add(line(t));
        } else {
            if (!headers) lines.add(line(List.of(String.format("%03X", data.length))));
            for (int pos = 0, seq = 0; pos < data.length; seq++) {
                List<String> t = new ArrayList<>();
                if (headers) {
                    t.add("7E8");
                    if (seq == 0) { t.add(hex(0x10 | data.length >> 8)); t.add(hex(data.length & 0xFF)); }
                    else t.add(hex(0x20 | seq & 0xF));
                } else {
                    t.add(Integer.toHexString(seq & 0xF).toUpperCase() + ":");
                }
                int end = Math.min(data.length, pos + (seq == 0 ? 6 : 7));
                for (; pos < end; pos++) t.add(hex(data[pos]));
                lines.add(line(t));
            }
        }
        return String.join("\r", lines);
    }

    private String line(List<String> tokens) {
        return spaces ? String.join(" ", tokens) + " " : String.join("", tokens);
    }

    private static String hex(int b) { return String.format("%02X", b & 0xFF); }
}
