/*
 * libOBDII stand-in.
 *
 * This is NOT the vendor's native library (a Toyota/Lexus ECU database), which cannot be had. It is a
 * plain replacement, written for this project, that implements every `native` method declared in
 * com.valroza.toyota.ECU over JNI so that the app loads and runs on generic OBD-II (SAE J1979) data only:
 *
 *  - compilePID(command, reply) decodes an ELM327 reply (echo off, spaces on or off, one or more lines,
 *    "\r\r>" prompt; CAN with or without headers as setupCANProtocol says, ISO-TP multi-frame) for the
 *    request it answers: supported PIDs and values of service 01, freeze frames (02), trouble codes
 *    (03 stored, 07 pending, 0A permanent), clear (04), supported test IDs (08 00), VIN and calibration
 *    IDs (09 02 / 09 04); any other request's positive reply (service + 0x40) sets status 0.
 *  - One generic active test over service 08 (request control of on-board system): the first test ID
 *    that the ECU's 08 00 reply lists, OFF/ON as data byte A. One utility, 1000 (Reset ECU memory), once
 *    the ECU has answered 01 00: the ECU reset request 11 01 (hard reset), never service 04.
 *  - Everything the app reads back is computed from what was decoded: sensor records, DTC lists, MIL,
 *    VIN, values in the units chosen by the set*Units setters, fuel flow from the set* engine values.
 *  - Only the vendor's data could answer model and engine names, manufacturer (extended) PIDs, other
 *    active tests and utilities: those are empty here.
 *  - Licence: setLicenseData stores nothing; getLicenseStatus() always returns 0 (unlicensed).
 *
 * Text formats (as ECU.java's Java wrappers parse them): records are separated by "\r", fields by ";".
 *  element record:  label;command;value;unit;supported(1/0);;id
 *  command lists:   cmd;cmd;...          (init sets: one row of commands per protocol attempt, rows "\r")
 *  DTC lists:       n;n;...              (n = the raw 16-bit SAE J2012 code, e.g. 0x0133 = P0133)
 *  freeze DTCs:     256 entries, entry i = the DTC that stored freeze frame i, 0 = none.
 *  active test:     name;command prefix;test id;lowest;highest;;initial value;seconds;seconds after stop
 *  utilities:       id;id;...
 * Element ids: mode 01 element = pid*16 + sub; its freeze-frame (mode 02) twin = 0x1000 + pid*16 + sub;
 * dashboard parameters that generic OBD-II lacks = 0x2000 + parameter index.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ------------------------------------------------------------------------------------------------ */
/* Element table: generic service 01 PIDs (the same layout serves mode 02 freeze frames).            */

enum { K_NUM, K_TEMP, K_SPEED, K_DIST, K_FLOW, K_TORQUE, K_ONOFF, K_DTC };

typedef struct {
    unsigned char lo, hi, sub, off, len, kind, dec, mask; /* pids lo..hi; bytes off..off+len-1 of data */
    double mul, add;                                      /* value = raw * mul + add (metric)         */
    const char *label, *unit;                             /* "%d" in label = pid - lo + 1             */
} Elem;

#define PCT (100.0 / 255)
#define TRIM (100.0 / 128)
static const Elem ELEMS[] = {
    {0x01, 0x01, 0, 0, 1, K_ONOFF, 0, 0x80, 1, 0, "MIL", ""},
    {0x01, 0x01, 1, 0, 1, K_NUM, 0, 0x7F, 1, 0, "Number of confirmed trouble codes", ""},
    {0x02, 0x02, 0, 0, 2, K_DTC, 0, 0, 1, 0, "Trouble code of the freeze frame", ""},
    {0x03, 0x03, 0, 0, 1, K_NUM, 0, 0, 1, 0, "Fuel system status", ""},
    {0x04, 0x04, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Calculated engine load", "%"},
    {0x05, 0x05, 0, 0, 1, K_TEMP, 0, 0, 1, -40, "Engine coolant temperature", ""},
    {0x06, 0x06, 0, 0, 1, K_NUM, 1, 0, TRIM, -100, "Short term fuel trim bank 1", "%"},
    {0x07, 0x07, 0, 0, 1, K_NUM, 1, 0, TRIM, -100, "Long term fuel trim bank 1", "%"},
    {0x08, 0x08, 0, 0, 1, K_NUM, 1, 0, TRIM, -100, "Short term fuel trim bank 2", "%"},
    {0x09, 0x09, 0, 0, 1, K_NUM, 1, 0, TRIM, -100, "Long term fuel trim bank 2", "%"},
    {0x0A, 0x0A, 0, 0, 1, K_NUM, 0, 0, 3, 0, "Fuel pressure", "kPa"},
    {0x0B, 0x0B, 0, 0, 1, K_NUM, 0, 0, 1, 0, "Intake manifold absolute pressure", "kPa"},
    {0x0C, 0x0C, 0, 0, 2, K_NUM, 0, 0, 0.25, 0, "Engine speed", "rpm"},
    {0x0D, 0x0D, 0, 0, 1, K_SPEED, 0, 0, 1, 0, "Vehicle speed", ""},
    {0x0E, 0x0E, 0, 0, 1, K_NUM, 1, 0, 0.5, -64, "Timing advance", "\xC2\xB0"},
    {0x0F, 0x0F, 0, 0, 1, K_TEMP, 0, 0, 1, -40, "Intake air temperature", ""},
    {0x10, 0x10, 0, 0, 2, K_NUM, 2, 0, 0.01, 0, "Mass air flow rate", "g/s"},
    {0x11, 0x11, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Throttle position", "%"},
    {0x14, 0x1B, 0, 0, 1, K_NUM, 3, 0, 0.005, 0, "Oxygen sensor %d voltage", "V"},
    {0x14, 0x1B, 1, 1, 1, K_NUM, 1, 0, TRIM, -100, "Oxygen sensor %d fuel trim", "%"},
    {0x1C, 0x1C, 0, 0, 1, K_NUM, 0, 0, 1, 0, "OBD standard", ""},
    {0x1F, 0x1F, 0, 0, 2, K_NUM, 0, 0, 1, 0, "Run time since engine start", "s"},
    {0x21, 0x21, 0, 0, 2, K_DIST, 0, 0, 1, 0, "Distance travelled with MIL on", ""},
    {0x22, 0x22, 0, 0, 2, K_NUM, 1, 0, 0.079, 0, "Fuel rail pressure (relative)", "kPa"},
    {0x23, 0x23, 0, 0, 2, K_NUM, 0, 0, 10, 0, "Fuel rail gauge pressure", "kPa"},
    {0x2C, 0x2C, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Commanded EGR", "%"},
    {0x2D, 0x2D, 0, 0, 1, K_NUM, 1, 0, TRIM, -100, "EGR error", "%"},
    {0x2E, 0x2E, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Commanded evaporative purge", "%"},
    {0x2F, 0x2F, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Fuel tank level", "%"},
    {0x30, 0x30, 0, 0, 1, K_NUM, 0, 0, 1, 0, "Warm-ups since codes cleared", ""},
    {0x31, 0x31, 0, 0, 2, K_DIST, 0, 0, 1, 0, "Distance since codes cleared", ""},
    {0x33, 0x33, 0, 0, 1, K_NUM, 0, 0, 1, 0, "Barometric pressure", "kPa"},
    {0x3C, 0x3F, 0, 0, 2, K_TEMP, 0, 0, 0.1, -40, "Catalyst temperature %d", ""},
    {0x42, 0x42, 0, 0, 2, K_NUM, 2, 0, 0.001, 0, "Control module voltage", "V"},
    {0x43, 0x43, 0, 0, 2, K_NUM, 1, 0, PCT, 0, "Absolute load", "%"},
    {0x44, 0x44, 0, 0, 2, K_NUM, 3, 0, 1.0 / 32768, 0, "Commanded equivalence ratio", ""},
    {0x45, 0x45, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Relative throttle position", "%"},
    {0x46, 0x46, 0, 0, 1, K_TEMP, 0, 0, 1, -40, "Ambient air temperature", ""},
    {0x47, 0x48, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Absolute throttle position %d", "%"},
    {0x49, 0x4B, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Accelerator pedal position %d", "%"},
    {0x4C, 0x4C, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Commanded throttle actuator", "%"},
    {0x4D, 0x4D, 0, 0, 2, K_NUM, 0, 0, 1, 0, "Time run with MIL on", "min"},
    {0x4E, 0x4E, 0, 0, 2, K_NUM, 0, 0, 1, 0, "Time since codes cleared", "min"},
    {0x51, 0x51, 0, 0, 1, K_NUM, 0, 0, 1, 0, "Fuel type", ""},
    {0x52, 0x52, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Ethanol fuel", "%"},
    {0x5A, 0x5A, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Relative accelerator pedal position", "%"},
    {0x5B, 0x5B, 0, 0, 1, K_NUM, 1, 0, PCT, 0, "Hybrid battery pack remaining life", "%"},
    {0x5C, 0x5C, 0, 0, 1, K_TEMP, 0, 0, 1, -40, "Engine oil temperature", ""},
    {0x5D, 0x5D, 0, 0, 2, K_NUM, 2, 0, 1.0 / 128, -210, "Fuel injection timing", "\xC2\xB0"},
    {0x5E, 0x5E, 0, 0, 2, K_FLOW, 2, 0, 0.05, 0, "Engine fuel rate", ""},
    {0x61, 0x61, 0, 0, 1, K_NUM, 0, 0, 1, -125, "Driver's demand engine torque", "%"},
    {0x62, 0x62, 0, 0, 1, K_NUM, 0, 0, 1, -125, "Actual engine torque", "%"},
    {0x63, 0x63, 0, 0, 2, K_TORQUE, 0, 0, 1, 0, "Engine reference torque", ""},
    {0xA6, 0xA6, 0, 0, 4, K_DIST, 1, 0, 0.1, 0, "Odometer", ""},
};
#define NELEMS ((int) (sizeof ELEMS / sizeof ELEMS[0]))

/* Dashboard parameters (getParameterID index 0..12): a PID, or an element generic OBD-II lacks. */
typedef struct { int pid; const char *label; int kind; const char *unit; } Param;
static const Param PARAMS[13] = {
    {0x0C, 0, 0, 0}, {0x0D, 0, 0, 0}, {0x10, 0, 0, 0}, {0x0B, 0, 0, 0}, {0x0F, 0, 0, 0}, {0x04, 0, 0, 0},
    {-1, "Injector pulse width", K_NUM, "ms"},
    {-1, "Cruise control set speed", K_SPEED, ""},
    {-1, "Cruise control", K_ONOFF, ""},
    {0x05, 0, 0, 0},
    {-1, "ATF temperature", K_TEMP, ""},
    {-1, "Shift position", K_NUM, ""},
    {-1, "Lock-up", K_ONOFF, ""},
};
#define ID_FREEZE 0x1000
#define ID_PARAM 0x2000

/* ------------------------------------------------------------------------------------------------ */
/* Per-ECU-object state                                                                              */

enum { ST_OK = 0, ST_NODATA = 1, ST_UNKNOWN = 2, ST_ERROR = 3, ST_OTHER = 4, ST_NEGATIVE = 5, ST_NONE = -1 };
#define MAXDTC 64

typedef struct {
    int can, extended, ecu, bus, status;
    int u_temp, u_dist, u_speed, u_torque, u_vol, u_econ;
    double rpm, map, maf, iat, ipw, load;                       /* live values set by the app      */
    double inj_rev, ve, afr, inj_perf, disp, cyl, load_coef;    /* engine parameters               */
    int technique;
    unsigned char sup[256], range_known[8];                     /* service 01 supported PIDs       */
    unsigned char live[256][8], live_len[256];                  /* last data bytes per PID          */
    int ff_frame;
    unsigned char ff_sup[256], ff[256][8], ff_len[256];          /* the freeze frame ff_frame        */
    unsigned short ff_dtc[256];                                 /* DTC per freeze frame             */
    unsigned short cur[MAXDTC], pend[MAXDTC], hist[MAXDTC];
    int ncur, npend, nhist, have03, have0A, have0101, readed, mil, mil_count;
    int tid;                                                    /* the service 08 test ID, 0 = none */
    char vin[24], calid[80];
} State;

static void reset_vehicle(State *s) {
    memset(s->sup, 0, sizeof s->sup);
    memset(s->range_known, 0, sizeof s->range_known);
    memset(s->live_len, 0, sizeof s->live_len);
    memset(s->ff_sup, 0, sizeof s->ff_sup);
    memset(s->ff_len, 0, sizeof s->ff_len);
    memset(s->ff_dtc, 0, sizeof s->ff_dtc);
    s->ff_frame = -1;
    s->ncur = s->npend = s->nhist = s->have03 = s->have0A = s->have0101 = s->readed = 0;
    s->mil = s->mil_count = s->tid = 0;
    s->vin[0] = s->calid[0] = 0;
    s->status = ST_NONE;
}

static State *new_state(void) {
    State *s = calloc(1, sizeof *s);
    s->inj_rev = 1; s->ve = 95; s->afr = 14.7; s->inj_perf = 134.23; s->disp = 1500; s->cyl = 4;
    s->load_coef = 1;
    reset_vehicle(s);
    return s;
}

/* One state per ECU object, found by a weak reference. A slot whose object has been collected is reused;
 * the table grows otherwise (a live object's state is never dropped). */
typedef struct { jweak ref; State *st; } Slot;
static Slot *slots;
static int nslots;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static State *state_of(JNIEnv *env, jobject obj) { /* call with lock held */
    int free_i = -1;
    for (int i = 0; i < nslots; i++)
        if (slots[i].ref && (*env)->IsSameObject(env, slots[i].ref, obj)) return slots[i].st;
    for (int i = 0; i < nslots && free_i < 0; i++)
        if (!slots[i].ref || (*env)->IsSameObject(env, slots[i].ref, NULL)) free_i = i;
    if (free_i < 0) {
        int n = nslots ? nslots * 2 : 16;
        Slot *g = realloc(slots, n * sizeof *g);
        memset(g + nslots, 0, (n - nslots) * sizeof *g);
        slots = g;
        free_i = nslots;
        nslots = n;
    }
    Slot *sl = &slots[free_i];
    if (sl->ref) (*env)->DeleteWeakGlobalRef(env, sl->ref);
    free(sl->st);
    sl->st = new_state();
    sl->ref = (*env)->NewWeakGlobalRef(env, obj);
    return sl->st;
}

#define LOCK(s) pthread_mutex_lock(&lock); State *s = state_of(env, self)
#define UNLOCK() pthread_mutex_unlock(&lock)

/* ------------------------------------------------------------------------------------------------ */
/* Small helpers                                                                                     */

typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int need = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (need < 0) return;
    if (b->n + need + 1 > b->cap) {
        size_t cap = (b->n + need + 1) * 2 + 64;
        char *p = realloc(b->p, cap);
        if (!p) return;
        b->p = p; b->cap = cap;
    }
    va_start(ap, fmt);
    vsnprintf(b->p + b->n, need + 1, fmt, ap);
    va_end(ap);
    b->n += need;
}

static jstring jstr(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static jstring take(JNIEnv *env, Buf *b) { /* the buffer's text as a Java string, never null */
    jstring r = jstr(env, b->p ? b->p : "");
    free(b->p);
    return r;
}

static char *dup_jstring(JNIEnv *env, jstring js) {
    if (!js) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    if (!c) return NULL;
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return d;
}

/* Fixed-point text with '.' whatever the C locale: fmt_num(b, -3.14159, 2) = "-3.14". */
static void fmt_num(char *out, size_t n, double v, int dec) {
    static const long long P[] = {1, 10, 100, 1000, 10000};
    if (!isfinite(v) || fabs(v) > 1e12) v = 0;
    if (dec < 0 || dec > 4) dec = 0;
    long long s = llround(fabs(v) * P[dec]);
    const char *sign = (v < 0 && s) ? "-" : "";
    if (dec) snprintf(out, n, "%s%lld.%0*d", sign, s / P[dec], dec, (int) (s % P[dec]));
    else snprintf(out, n, "%s%lld", sign, s);
}

static int hexval(int c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

static int all_hex(const char *t, int n) {
    for (int i = 0; i < n; i++) if (hexval(t[i]) < 0) return 0;
    return n > 0;
}

static void dtc_text(char *out, size_t n, int code) {
    snprintf(out, n, "%c%X%03X", "PCBU"[(code >> 14) & 3], (code >> 12) & 3, code & 0xFFF);
}

/* ------------------------------------------------------------------------------------------------ */
/* Units and values                                                                                  */

static const char *unit_of(const State *s, int kind, const char *unit) {
    switch (kind) {
    case K_TEMP: return s->u_temp == 1 ? "\xC2\xB0" "F" : "\xC2\xB0" "C";
    case K_SPEED: return s->u_speed == 1 ? "mph" : "km/h";
    case K_DIST: return s->u_dist == 1 ? "mi" : "km";
    case K_FLOW: return s->u_vol == 1 ? "gal/h" : s->u_vol == 2 ? "gal/h (Imp)" : "L/h";
    case K_TORQUE: return s->u_torque == 1 ? "lb ft" : "Nm";
    default: return unit ? unit : "";
    }
}

static double to_user(const State *s, int kind, double v) {
    switch (kind) {
    case K_TEMP: return s->u_temp == 1 ? v * 1.8 + 32 : v;
    case K_SPEED: return s->u_speed == 1 ? v / 1.609344 : v;
    case K_DIST: return s->u_dist == 1 ? v / 1.609344 : v;
    case K_FLOW: return s->u_vol == 1 ? v / 3.785411784 : s->u_vol == 2 ? v / 4.54609 : v;
    case K_TORQUE: return s->u_torque == 1 ? v * 0.7375621 : v;
    default: return v;
    }
}

/* The element's value text from data bytes d[0..n-1] (after the PID, and after the frame in mode 02). */
static void elem_value(const State *s, const Elem *e, const unsigned char *d, int n, char *out, size_t on) {
    out[0] = 0;
    if (e->off + e->len > n) return;
    unsigned long raw = 0;
    for (int i = 0; i < e->len; i++) raw = raw << 8 | d[e->off + i];
    if (e->mask) raw &= e->mask;
    if (e->kind == K_ONOFF) snprintf(out, on, "%s", raw ? "ON" : "OFF");
    else if (e->kind == K_DTC) dtc_text(out, on, (int) raw);
    else fmt_num(out, on, to_user(s, e->kind, raw * e->mul + e->add), e->dec);
}

static const Elem *find_elem(int pid, int sub) {
    for (int i = 0; i < NELEMS; i++)
        if (pid >= ELEMS[i].lo && pid <= ELEMS[i].hi && ELEMS[i].sub == sub) return &ELEMS[i];
    return NULL;
}

/* One record "label;command;value;unit;supported;;id" for element e of pid (freeze: mode 02 twin). */
static void put_elem(Buf *b, const State *s, const Elem *e, int pid, int freeze) {
    char label[80], value[40];
    snprintf(label, sizeof label, e->label, pid - e->lo + 1);
    if (freeze) elem_value(s, e, s->ff[pid], s->ff_len[pid], value, sizeof value);
    else elem_value(s, e, s->live[pid], s->live_len[pid], value, sizeof value);
    int supported = freeze ? s->ff_sup[pid] : s->sup[pid];
    put(b, "%s;%02X%02X;%s;%s;%d;;%d", label, freeze ? 2 : 1, pid, value, unit_of(s, e->kind, e->unit),
        supported ? 1 : 0, (freeze ? ID_FREEZE : 0) + pid * 16 + e->sub);
}

static void put_element_by_id(Buf *b, const State *s, int id) {
    if (id >= ID_PARAM && id < ID_PARAM + 13 && PARAMS[id - ID_PARAM].pid < 0) {
        const Param *p = &PARAMS[id - ID_PARAM];
        put(b, "%s;;;%s;0;;%d", p->label, unit_of(s, p->kind, p->unit), id);
        return;
    }
    int freeze = id >= ID_FREEZE && id < ID_FREEZE + 0x1000;
    int pid = (id >> 4) & 0xFF, sub = id & 15;
    const Elem *e = (id >= 0 && id < ID_FREEZE + 0x1000) ? find_elem(pid, sub) : NULL;
    if (e) put_elem(b, s, e, pid, freeze);
    else put(b, ";;;;0;;%d", id); /* unknown id: an empty, unsupported record */
}

/* ------------------------------------------------------------------------------------------------ */
/* Reply parsing: ELM327 text -> messages (one per ECU answer, ISO-TP frames joined)                 */

#define MAXMSG 24
typedef struct { int hdr, len, want; unsigned char b[256]; } Msg;

static void msg_add(Msg *m, const unsigned char *d, int n) {
    for (int i = 0; i < n && m->len < (int) sizeof m->b && (m->want <= 0 || m->len < m->want); i++)
        m->b[m->len++] = d[i];
}

/* Hex byte tokens of a line (spaces on: "41 0C 1A F8"; off: "410C1AF8") -> bytes; -1 if not hex. */
static int token_bytes(char **tok, int nt, unsigned char *out, int max) {
    int n = 0;
    for (int i = 0; i < nt; i++) {
        int l = (int) strlen(tok[i]);
        if (l % 2 || !all_hex(tok[i], l)) return -1;
        for (int j = 0; j < l && n < max; j += 2) out[n++] = hexval(tok[i][j]) << 4 | hexval(tok[i][j + 1]);
    }
    return n;
}

static int parse_reply(const char *reply, int can, Msg *msgs) {
    int nm = 0, multi = -1;
    char *text = strdup(reply), *save = NULL;
    if (!text) return 0;
    for (char *line = strtok_r(text, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        char *tok[64], *ts = NULL;
        int nt = 0;
        for (char *p = line; *p; p++) if (*p == '>' || *p == '\t') *p = ' ';
        for (char *t = strtok_r(line, " ", &ts); t && nt < 64; t = strtok_r(NULL, " ", &ts)) tok[nt++] = t;
        if (!nt) continue;
        unsigned char d[128];
        int n, hdr = -1;
        if (can) { /* header first: 11 bit "7E8" or 29 bit "18 DA F1 xx", then the ISO-TP PCI byte */
            int l0 = (int) strlen(tok[0]);
            if (l0 == 3 && all_hex(tok[0], 3)) {
                hdr = (int) strtol(tok[0], NULL, 16);
                n = token_bytes(tok + 1, nt - 1, d, sizeof d);
            } else if (l0 > 3 && l0 % 2 && nt == 1 && all_hex(tok[0], l0)) {
                hdr = hexval(tok[0][0]) << 8 | hexval(tok[0][1]) << 4 | hexval(tok[0][2]);
                char *rest = tok[0] + 3;
                n = token_bytes(&rest, 1, d, sizeof d);
            } else {
                n = token_bytes(tok, nt, d, sizeof d);
                if (n < 5 || d[0] != 0x18 || d[1] != 0xDA) continue;
                hdr = d[2] << 8 | d[3];
                memmove(d, d + 4, n - 4);
                n -= 4;
            }
            if (n < 1) continue;
            int type = d[0] >> 4;
            if (type == 0 && nm < MAXMSG) {
                Msg *m = &msgs[nm++];
                m->hdr = hdr; m->len = 0; m->want = d[0] & 15;
                msg_add(m, d + 1, n - 1);
            } else if (type == 1 && n >= 2 && nm < MAXMSG) {
                Msg *m = &msgs[nm++];
                m->hdr = hdr; m->len = 0; m->want = (d[0] & 15) << 8 | d[1];
                msg_add(m, d + 2, n - 2);
            } else if (type == 2) {
                for (int i = nm - 1; i >= 0; i--)
                    if (msgs[i].hdr == hdr) { msg_add(&msgs[i], d + 1, n - 1); break; }
            }
            continue;
        }
        /* no headers: "41 0C 1A F8", or multi-frame "014" then "0: 49 02 01 ..." "1: ..." */
        char *colon = strchr(tok[0], ':');
        if (colon) {
            if (colon == tok[0] || !all_hex(tok[0], (int) (colon - tok[0])) || multi < 0) continue;
            int skip = 0;
            if (colon[1]) tok[0] = colon + 1; else skip = 1;
            if ((n = token_bytes(tok + skip, nt - skip, d, sizeof d)) > 0) msg_add(&msgs[multi], d, n);
            continue;
        }
        if (strlen(tok[0]) == 3) { /* a CAN header (not expected now) or the length of a multi-frame */
            if (nt == 1 && all_hex(tok[0], 3) && nm < MAXMSG) {
                multi = nm++;
                msgs[multi].hdr = -1; msgs[multi].len = 0;
                msgs[multi].want = (int) strtol(tok[0], NULL, 16);
            }
            continue;
        }
        if ((n = token_bytes(tok, nt, d, sizeof d)) <= 0 || nm >= MAXMSG) continue;
        msgs[nm].hdr = -1; msgs[nm].len = 0; msgs[nm].want = 0;
        msg_add(&msgs[nm++], d, n);
    }
    free(text);
    return nm;
}

static int reply_error(const char *reply) {
    char up[64];
    const char *texts[] = {"UNABLE", "ERROR", "STOPPED", "BUFFER FULL", "BUS BUSY", "NO RESPONSE", "LV RESET"};
    for (const char *p = reply; *p; p++) {
        int i = 0;
        for (; i < 63 && p[i]; i++) up[i] = (p[i] >= 'a' && p[i] <= 'z') ? p[i] - 32 : p[i];
        up[i] = 0;
        if (!strncmp(up, "NO DATA", 7)) return ST_NODATA;
        for (unsigned k = 0; k < sizeof texts / sizeof texts[0]; k++)
            if (!strncmp(up, texts[k], strlen(texts[k]))) return ST_ERROR;
    }
    return strchr(reply, '?') ? ST_UNKNOWN : 0;
}

/* ------------------------------------------------------------------------------------------------ */
/* Decoding per service                                                                              */

static void add_dtc(unsigned short *list, int *n, int code) {
    if (!code) return;
    for (int i = 0; i < *n; i++) if (list[i] == code) return;
    if (*n < MAXDTC) list[(*n)++] = (unsigned short) code;
}

/* 43/47/4A: CAN messages carry a count byte (even length 2 + 2n); others 3 codes in 7 bytes. */
static void decode_dtcs(const Msg *m, unsigned short *list, int *n) {
    int start = (m->len % 2 == 0) ? 2 : 1, end = m->len;
    if (start == 2 && m->len >= 2 && 2 + 2 * m->b[1] < end) end = 2 + 2 * m->b[1];
    for (int i = start; i + 1 < end; i += 2) add_dtc(list, n, m->b[i] << 8 | m->b[i + 1]);
}

/* 49 02 / 49 04: text from one CAN message (49 xx count data...) or numbered lines (49 xx seq d d d d). */
static int info_bytes(Msg **m, int n, unsigned char *out, int max) {
    int len = 0;
    if (n == 1 && m[0]->len > 7) {
        for (int i = 3; i < m[0]->len && len < max; i++) out[len++] = m[0]->b[i];
        return len;
    }
    for (int seq = 0; seq < 256; seq++)
        for (int k = 0; k < n; k++)
            if (m[k]->len >= 3 && m[k]->b[2] == seq)
                for (int i = 3; i < m[k]->len && len < max; i++) out[len++] = m[k]->b[i];
    return len;
}

static void printable(char *out, size_t on, const unsigned char *d, int n) {
    size_t j = 0;
    for (int i = 0; i < n && j + 1 < on; i++)
        if (d[i] > 0x20 && d[i] < 0x7F && d[i] != ';') out[j++] = (char) d[i];
    out[j] = 0;
}

static void compile(State *s, const char *cmd, const char *reply) {
    unsigned char req[16];
    int nreq = 0, ncmd = 0;
    char c[64];
    for (const char *p = cmd; *p && ncmd < 63; p++) if (*p != ' ' && *p != '\r' && *p != '\n') c[ncmd++] = *p;
    c[ncmd] = 0;
    int err = reply_error(reply);
    if (!all_hex(c, ncmd)) { /* AT command or free text: nothing to learn */
        s->status = err ? err : ST_OK;
        return;
    }
    for (int i = 0; i + 1 < ncmd && nreq < 16; i += 2) req[nreq++] = hexval(c[i]) << 4 | hexval(c[i + 1]);
    if (!nreq) { s->status = ST_UNKNOWN; return; }

    static Msg msgs[MAXMSG]; /* used under the lock only */
    int nm = parse_reply(reply, s->can, msgs), mode = req[0], found = 0, negative = 0;
    Msg *hit[MAXMSG];
    for (int i = 0; i < nm; i++) {
        Msg *m = &msgs[i];
        if (m->len >= 2 && m->b[0] == 0x7F && m->b[1] == mode) negative = 1;
        if (m->len < 1 || m->b[0] != mode + 0x40) continue;
        if (nreq >= 2 && mode != 0x03 && mode != 0x04 && mode != 0x07 && mode != 0x0A
            && (m->len < 2 || m->b[1] != req[1])) continue;
        if (mode == 0x02 && nreq >= 3 && (m->len < 3 || m->b[2] != req[2])) continue;
        hit[found++] = m;
    }
    if (mode == 0x03 || mode == 0x07 || mode == 0x0A) { /* a fresh list replaces the old one */
        if (found || err == ST_NODATA) {
            if (mode == 0x03) { s->ncur = 0; s->have03 = 1; }
            if (mode == 0x07) s->npend = 0;
            if (mode == 0x0A) { s->nhist = 0; s->have0A = 1; }
        }
    }
    if (mode == 0x02 && nreq >= 3 && req[1] == 0x02 && !found && err == ST_NODATA)
        s->ff_dtc[req[2]] = 0; /* frame NN holds no trouble code (any more) */
    if (!found) {
        s->status = negative ? ST_NEGATIVE : err ? err : ST_OTHER;
        return;
    }
    s->status = ST_OK;
    for (int k = 0; k < found; k++) {
        Msg *m = hit[k];
        if (mode == 0x01 && nreq >= 2) {
            int pid = req[1];
            const unsigned char *d = m->b + 2;
            int n = m->len - 2;
            if (pid % 0x20 == 0) { /* supported PIDs pid+1 .. pid+32, ORed over the answering ECUs */
                s->range_known[pid / 0x20] = 1;
                for (int i = 0; i < 32 && i / 8 < n; i++)
                    if (d[i / 8] & (0x80 >> (i % 8)) && pid + i + 1 < 256) s->sup[pid + i + 1] = 1;
            } else if (k == 0) {
                s->live_len[pid] = (unsigned char) (n > 8 ? 8 : n);
                memcpy(s->live[pid], d, s->live_len[pid]);
                s->sup[pid] = 1; /* it answered, so it is supported */
                if (pid == 0x01 && n >= 1) { s->have0101 = 1; s->mil = d[0] >> 7; s->mil_count = d[0] & 0x7F; }
            }
        } else if (mode == 0x02 && nreq >= 2 && m->len >= 3) {
            int pid = req[1], frame = m->b[2];
            const unsigned char *d = m->b + 3;
            int n = m->len - 3;
            if (frame != s->ff_frame) { /* a new frame: forget the previous one's data */
                memset(s->ff_sup, 0, sizeof s->ff_sup);
                memset(s->ff_len, 0, sizeof s->ff_len);
                s->ff_frame = frame;
            }
            if (pid % 0x20 == 0) {
                for (int i = 0; i < 32 && i / 8 < n; i++)
                    if (d[i / 8] & (0x80 >> (i % 8)) && pid + i + 1 < 256) s->ff_sup[pid + i + 1] = 1;
            } else if (k == 0) {
                s->ff_len[pid] = (unsigned char) (n > 8 ? 8 : n);
                memcpy(s->ff[pid], d, s->ff_len[pid]);
                s->ff_sup[pid] = 1;
                if (pid == 0x02 && n >= 2) s->ff_dtc[frame] = (unsigned short) (d[0] << 8 | d[1]);
            }
        } else if (mode == 0x03) decode_dtcs(m, s->cur, &s->ncur);
        else if (mode == 0x07) decode_dtcs(m, s->pend, &s->npend);
        else if (mode == 0x0A) decode_dtcs(m, s->hist, &s->nhist);
        else if (mode == 0x04) {
            s->ncur = s->npend = s->mil = s->mil_count = 0;
            memset(s->ff_dtc, 0, sizeof s->ff_dtc);
        } else if (mode == 0x08 && nreq >= 2 && req[1] == 0x00) { /* supported TIDs 01..1F: the first one */
            for (int i = 0; i < 31 && i / 8 < m->len - 2 && !s->tid; i++)
                if (m->b[2 + i / 8] & (0x80 >> (i % 8))) s->tid = i + 1;
        }
    }
    if (mode == 0x09 && nreq >= 2 && (req[1] == 0x02 || req[1] == 0x04)) {
        unsigned char d[256];
        int n = info_bytes(hit, found, d, sizeof d);
        if (req[1] == 0x02) {
            char v[64];
            printable(v, sizeof v, d, n);
            size_t l = strlen(v); /* the VIN is the last 17 characters (ISO 9141 pads the first line) */
            size_t k = l > 17 ? l - 17 : 0;
            memcpy(s->vin, v + k, l - k + 1);
        } else {
            s->calid[0] = 0;
            for (int i = 0; i < n; i += 16) { /* calibration IDs of 16 bytes each, joined by ", " */
                char one[20];
                printable(one, sizeof one, d + i, n - i < 16 ? n - i : 16);
                if (!one[0]) continue;
                size_t l = strlen(s->calid);
                snprintf(s->calid + l, sizeof s->calid - l, "%s%s", l ? ", " : "", one);
            }
        }
    }
}

/* ------------------------------------------------------------------------------------------------ */
/* JNI: licence and static helpers                                                                   */

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_valroza_toyota_ECU_##name

FN(jint, getLicenseStatus)(JNIEnv *env, jclass cls) { (void) env; (void) cls; return 0; }

FN(void, setLicenseData)(JNIEnv *env, jclass cls, jstring email, jstring key, jstring appID, jstring appName) {
    /* Deliberately stores nothing: no argument grants anything in this stand-in. */
    (void) env; (void) cls; (void) email; (void) key; (void) appID; (void) appName;
}

/* Called as (litres per hour, speed): the declared parameter names differ from the call site. */
FN(jdouble, getLitersPer100km)(JNIEnv *env, jclass cls, jdouble litersPerHour, jdouble speed) {
    (void) env; (void) cls;
    return speed >= 1 && litersPerHour > 0 ? litersPerHour * 100.0 / speed : 0.0;
}

/* "192.168.000.010" -> "192.168.0.10": leading zeros go from each all-digit part. */
FN(jstring, fixIPAddress)(JNIEnv *env, jclass cls, jstring ip) {
    (void) cls;
    char *in = dup_jstring(env, ip);
    if (!in) return jstr(env, "");
    Buf b = {0};
    put(&b, "%s", "");
    for (char *part = in, *dot;; part = dot + 1) {
        dot = strchr(part, '.');
        if (dot) *dot = 0;
        int digits = *part != 0;
        for (char *p = part; *p; p++) if (*p < '0' || *p > '9') digits = 0;
        if (digits) while (part[0] == '0' && part[1]) part++;
        put(&b, "%s%s", part, dot ? "." : "");
        if (!dot) break;
    }
    free(in);
    return take(env, &b);
}

/* ------------------------------------------------------------------------------------------------ */
/* JNI: command lists                                                                                */

/* One row per protocol attempt: automatic protocol without headers first, then each protocol in turn
 * (CAN ones with headers on). */
FN(jstring, getInitializationStrings)(JNIEnv *env, jobject self) {
    (void) self;
    return jstr(env, "ATE0;ATL0;ATS1;ATH0;ATSP0\r"
                     "ATE0;ATL0;ATS1;ATH1;ATSP6\r" "ATE0;ATL0;ATS1;ATH1;ATSP8\r"
                     "ATE0;ATL0;ATS1;ATH1;ATSP7\r" "ATE0;ATL0;ATS1;ATH1;ATSP9\r"
                     "ATE0;ATL0;ATS1;ATH0;ATSP3\r" "ATE0;ATL0;ATS1;ATH0;ATSP4\r"
                     "ATE0;ATL0;ATS1;ATH0;ATSP5\r" "ATE0;ATL0;ATS1;ATH0;ATSP1\r"
                     "ATE0;ATL0;ATS1;ATH0;ATSP2");
}

FN(jstring, getSendForStandardPIDs)(JNIEnv *env, jobject self) { (void) self; return jstr(env, "0100"); }

/* A manufacturer request (KWP2000 local identifier 00) that a generic car doesn't answer. */
FN(jstring, getSendForExtendedPIDs)(JNIEnv *env, jobject self) { (void) self; return jstr(env, "2100"); }

FN(jstring, getVehicleInfoStrings)(JNIEnv *env, jobject self) { (void) self; return jstr(env, "0902;0904"); }

/* Supported-PID ranges not yet known or announced by the previous range, then the monitor status. */
FN(jstring, getSupportedPIDsStrings)(JNIEnv *env, jobject self) {
    LOCK(s);
    Buf b = {0};
    for (int r = 0; r < 7; r++)
        if (r == 0 || !s->range_known[r - 1] || s->sup[r * 0x20]) put(&b, "01%02X;", r * 0x20);
    put(&b, "0800;0101");
    UNLOCK();
    return take(env, &b);
}

FN(jstring, getReadDTCStrings)(JNIEnv *env, jobject self) {
    (void) self;
    return jstr(env, "0101;03;07;0A;020200");
}

FN(jstring, getClearDTCStrings)(JNIEnv *env, jobject self) { (void) self; return jstr(env, "04"); }

/* Freeze frame `index`: its supported PIDs and the DTC that stored it. */
FN(jstring, getFreezeFrameString)(JNIEnv *env, jobject self, jint index) {
    LOCK(s);
    Buf b = {0};
    int f = index & 0xFF;
    put(&b, "0200%02X;0202%02X", f, f);
    for (int r = 1; r < 7 && s->sup[r * 0x20]; r++) put(&b, ";02%02X%02X", r * 0x20, f);
    UNLOCK();
    return take(env, &b);
}

/* ------------------------------------------------------------------------------------------------ */
/* JNI: records                                                                                      */

static jstring elem_list(JNIEnv *env, jobject self, int freeze, int chart) {
    LOCK(s);
    Buf b = {0};
    for (int pid = 1; pid < 256; pid++) {
        if (pid % 0x20 == 0 || !(freeze ? s->ff_sup[pid] : s->sup[pid])) continue;
        for (int i = 0; i < NELEMS; i++) {
            const Elem *e = &ELEMS[i];
            if (pid < e->lo || pid > e->hi) continue;
            if (chart && (e->kind == K_ONOFF || e->kind == K_DTC)) continue;
            if (!freeze && e->kind == K_DTC) continue;
            if (b.n) put(&b, "\r");
            put_elem(&b, s, e, pid, freeze);
        }
    }
    UNLOCK();
    return take(env, &b);
}

FN(jstring, getSupportedSensorsString)(JNIEnv *env, jobject self) { return elem_list(env, self, 0, 0); }
FN(jstring, getChartSensorsString)(JNIEnv *env, jobject self) { return elem_list(env, self, 0, 1); }
FN(jstring, getSupportedFreezeFrameString)(JNIEnv *env, jobject self) { return elem_list(env, self, 1, 0); }

FN(jstring, getElementByIDString)(JNIEnv *env, jobject self, jint id) {
    LOCK(s);
    Buf b = {0};
    put_element_by_id(&b, s, id);
    UNLOCK();
    return take(env, &b);
}

/* 0 RPM, 1 speed, 2 MAF, 3 MAP, 4 intake air, 5 load, 6 injector, 7 cruise speed, 8 cruise on,
 * 9 coolant, 10 ATF, 11 shift, 12 lock-up. */
FN(jint, getParameterID)(JNIEnv *env, jobject self, jint index) {
    (void) env; (void) self;
    if (index < 0 || index >= 13) return -1;
    return PARAMS[index].pid >= 0 ? PARAMS[index].pid * 16 : ID_PARAM + index;
}

/* ------------------------------------------------------------------------------------------------ */
/* JNI: trouble codes                                                                                */

static jstring dtc_list(JNIEnv *env, const unsigned short *list, int n) {
    Buf b = {0};
    for (int i = 0; i < n; i++) put(&b, "%s%d", i ? ";" : "", list[i]);
    return take(env, &b);
}

FN(jstring, getCurrentDTCStrings)(JNIEnv *env, jobject self) {
    LOCK(s);
    unsigned short l[MAXDTC];
    int n = s->ncur;
    memcpy(l, s->cur, sizeof l);
    UNLOCK();
    return dtc_list(env, l, n);
}

FN(jstring, getPendingDTCStrings)(JNIEnv *env, jobject self) {
    LOCK(s);
    unsigned short l[MAXDTC];
    int n = s->npend;
    memcpy(l, s->pend, sizeof l);
    UNLOCK();
    return dtc_list(env, l, n);
}

/* "History" holds the permanent codes (service 0A). */
FN(jstring, getHistoryDTCStrings)(JNIEnv *env, jobject self) {
    LOCK(s);
    unsigned short l[MAXDTC];
    int n = s->nhist;
    memcpy(l, s->hist, sizeof l);
    UNLOCK();
    return dtc_list(env, l, n);
}

FN(jstring, getFreezeDTCStrings)(JNIEnv *env, jobject self) {
    LOCK(s);
    unsigned short l[256];
    memcpy(l, s->ff_dtc, sizeof l);
    UNLOCK();
    return dtc_list(env, l, 256);
}

FN(void, clearDTCLists)(JNIEnv *env, jobject self) {
    LOCK(s);
    s->ncur = s->npend = s->nhist = s->have03 = s->have0A = s->readed = 0;
    memset(s->ff_dtc, 0, sizeof s->ff_dtc);
    UNLOCK();
}

FN(jstring, getDTCString)(JNIEnv *env, jobject self) {
    LOCK(s);
    char t[64] = "";
    if (s->have03 || s->have0A || s->have0101)
        snprintf(t, sizeof t, "Current: %d, History: %d", s->have03 ? s->ncur : s->mil_count, s->nhist);
    UNLOCK();
    return jstr(env, t);
}

FN(jstring, getDTCCode)(JNIEnv *env, jobject self, jint code) {
    (void) self;
    char t[16];
    dtc_text(t, sizeof t, code & 0xFFFF);
    return jstr(env, t);
}

/* The code's system, and for SAE generic powertrain codes (P0xxx) its group. */
FN(jstring, getDTCDescription)(JNIEnv *env, jobject self, jint code) {
    (void) self;
    static const char *const sys[] = {"Powertrain", "Chassis", "Body", "Network"};
    static const char *const p0[16] = {
        "Fuel and air metering, auxiliary emission controls", "Fuel and air metering",
        "Fuel and air metering (injector circuit)", "Ignition system or misfire", "Auxiliary emission controls",
        "Vehicle speed, idle control and auxiliary inputs", "Computer and output circuits", "Transmission",
        "Transmission", "Transmission", "Hybrid propulsion"};
    int s = (code >> 14) & 3, d1 = (code >> 12) & 3, g = (code >> 8) & 15;
    char t[128];
    if (s == 0 && d1 == 0 && p0[g]) snprintf(t, sizeof t, "%s - %s", sys[s], p0[g]);
    else if ((s == 0 && (d1 == 1 || d1 == 3)) || (s != 0 && (d1 == 1 || d1 == 2)))
        snprintf(t, sizeof t, "%s - manufacturer specific", sys[s]);
    else snprintf(t, sizeof t, "%s", sys[s]);
    return jstr(env, t);
}

FN(jboolean, getMILLamp)(JNIEnv *env, jobject self) {
    LOCK(s);
    jboolean r = s->mil ? JNI_TRUE : JNI_FALSE;
    UNLOCK();
    return r;
}

FN(jboolean, isDTCSupported)(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_TRUE; }

FN(jboolean, isDTCReaded)(JNIEnv *env, jobject self) {
    LOCK(s);
    jboolean r = s->readed ? JNI_TRUE : JNI_FALSE;
    UNLOCK();
    return r;
}

FN(void, setDTCReaded)(JNIEnv *env, jobject self, jboolean readed) {
    LOCK(s);
    s->readed = readed ? 1 : 0;
    UNLOCK();
}

/* ------------------------------------------------------------------------------------------------ */
/* JNI: vehicle information                                                                          */

FN(jstring, getVIN)(JNIEnv *env, jobject self) {
    LOCK(s);
    char t[sizeof s->vin];
    memcpy(t, s->vin, sizeof t);
    UNLOCK();
    return jstr(env, t);
}

FN(jstring, getCalibrationID)(JNIEnv *env, jobject self) {
    LOCK(s);
    char t[sizeof s->calid];
    memcpy(t, s->calid, sizeof t);
    UNLOCK();
    return jstr(env, t);
}

/* Only the vendor's database knows these. */
FN(jstring, getVehicleSpec)(JNIEnv *env, jobject self) { (void) self; return jstr(env, ""); }
FN(jstring, getModelCode)(JNIEnv *env, jobject self) { (void) self; return jstr(env, ""); }
FN(jstring, getModelName)(JNIEnv *env, jobject self) { (void) self; return jstr(env, ""); }
FN(jstring, getEngineName)(JNIEnv *env, jobject self) { (void) self; return jstr(env, ""); }
FN(void, setModelAndEngineNameAuto)(JNIEnv *env, jobject self) { (void) env; (void) self; }
/* 0 = unknown, so the app takes its settings (a value set below is not echoed back here). */
FN(jint, getEngineCylindersCount)(JNIEnv *env, jobject self) { (void) env; (void) self; return 0; }
FN(jint, getEngineDisplacement)(JNIEnv *env, jobject self) { (void) env; (void) self; return 0; }

/* Active tests: the generic service 08 test (TEST_SECONDS long, then the stop command). Utilities: ECU
 * reset. */
#define TEST_SECONDS 5
#define UTIL_RESET 1000

FN(jboolean, isActiveTestsSupported)(JNIEnv *env, jobject self) {
    LOCK(s);
    jboolean r = s->tid ? JNI_TRUE : JNI_FALSE;
    UNLOCK();
    return r;
}

/* TID 01 is the one that SAE J1979 names; an ECU may list another. */
FN(jstring, getSupportedActiveTestsString)(JNIEnv *env, jobject self) {
    LOCK(s);
    Buf b = {0};
    if (s->tid == 1) put(&b, "Evaporative system leak test;08;1;0;1;;0;%d;0", TEST_SECONDS);
    else if (s->tid) put(&b, "On-board system test %02X;08;%d;0;1;;0;%d;0", s->tid, s->tid, TEST_SECONDS);
    UNLOCK();
    return take(env, &b);
}

/* Service 08 takes the TID and data bytes A-E: A = 0 OFF (the stop), 1 ON. */
FN(jstring, getSendForStopTest)(JNIEnv *env, jobject self) {
    LOCK(s);
    Buf b = {0};
    if (s->tid) put(&b, "08%02X0000000000", s->tid);
    UNLOCK();
    return take(env, &b);
}

/* The test's command after its prefix ("08"); the utility's whole request. */
FN(jstring, getSendForTestID)(JNIEnv *env, jobject self, jint id, jint mode) {
    LOCK(s);
    Buf b = {0};
    if (id == UTIL_RESET && s->range_known[0]) put(&b, "1101");
    else if (s->tid && id == s->tid) put(&b, "%02X%02X00000000", s->tid, mode ? 1 : 0);
    UNLOCK();
    return take(env, &b);
}

FN(jstring, getValueForTestID)(JNIEnv *env, jobject self, jint id, jint mode) {
    LOCK(s);
    const char *t = s->tid && id == s->tid ? (mode ? "ON" : "OFF") : "";
    UNLOCK();
    return jstr(env, t);
}

FN(jstring, getUtilityStrings)(JNIEnv *env, jobject self) {
    LOCK(s);
    Buf b = {0};
    if (s->range_known[0]) put(&b, "%d", UTIL_RESET);
    UNLOCK();
    return take(env, &b);
}

/* ------------------------------------------------------------------------------------------------ */
/* JNI: session                                                                                      */

/* Every ECU is treated as the generic OBD-II engine ECU: the fuel and EFI screens poll (mode 0). */
FN(jint, getDashboardMode)(JNIEnv *env, jobject self) { (void) env; (void) self; return 0; }

/* A new ECU: forget what was learned from the previous one (units and engine settings stay). */
FN(jint, selectECU)(JNIEnv *env, jobject self, jint address, jint busip) {
    LOCK(s);
    reset_vehicle(s);
    s->ecu = address;
    s->bus = busip;
    s->extended = 0;
    UNLOCK();
    return 0;
}

/* true: replies carry CAN headers ("7E8 06 41 00 ..."); false: no headers. */
FN(void, setupCANProtocol)(JNIEnv *env, jobject self, jboolean headers) {
    LOCK(s);
    s->can = headers ? 1 : 0;
    UNLOCK();
}

FN(void, setupStandardPIDs)(JNIEnv *env, jobject self) {
    LOCK(s);
    s->extended = 0;
    UNLOCK();
}

/* The extended probe was answered; the stand-in still works on generic OBD-II data only. */
FN(void, setupExtendedPIDs)(JNIEnv *env, jobject self) {
    LOCK(s);
    s->extended = 1;
    UNLOCK();
}

FN(void, done)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < nslots; i++)
        if (slots[i].ref && (*env)->IsSameObject(env, slots[i].ref, self)) {
            (*env)->DeleteWeakGlobalRef(env, slots[i].ref);
            free(slots[i].st);
            slots[i].ref = NULL;
            slots[i].st = NULL;
        }
    UNLOCK();
}

FN(void, compilePID)(JNIEnv *env, jobject self, jstring command, jstring reply) {
    char *c = dup_jstring(env, command), *r = dup_jstring(env, reply);
    LOCK(s);
    if (c && r) compile(s, c, r);
    else s->status = ST_ERROR;
    UNLOCK();
    free(c);
    free(r);
}

FN(jint, getCompilePIDStatus)(JNIEnv *env, jobject self) {
    LOCK(s);
    int r = s->status;
    UNLOCK();
    return r;
}

/* ------------------------------------------------------------------------------------------------ */
/* JNI: units                                                                                        */

#define UNIT(Name, field)                                                                           \
    FN(jint, get##Name)(JNIEnv *env, jobject self) { LOCK(s); int r = s->field; UNLOCK(); return r; } \
    FN(void, set##Name)(JNIEnv *env, jobject self, jint units) { LOCK(s); s->field = units; UNLOCK(); }
UNIT(VolumeUnits, u_vol)
UNIT(TemperatureUnits, u_temp)
UNIT(SpeedUnits, u_speed)
UNIT(FuelEconomyUnits, u_econ)
UNIT(DistanceUnits, u_dist)

FN(void, setTorqueUnits)(JNIEnv *env, jobject self, jint units) {
    LOCK(s);
    s->u_torque = units;
    UNLOCK();
}

/* ------------------------------------------------------------------------------------------------ */
/* JNI: fuel consumption                                                                             */

#define SETTER(Name, field)                                                                         \
    FN(void, set##Name)(JNIEnv *env, jobject self, jdouble v) { LOCK(s); s->field = v; UNLOCK(); }
SETTER(RPM, rpm)                       /* rpm                                                       */
SETTER(MAP, map)                       /* kPa                                                       */
SETTER(MAF, maf)                       /* g/s                                                       */
SETTER(IntakeAirTemp, iat)             /* in the temperature units chosen (as the app displays it)  */
SETTER(InjectorPulseWidth, ipw)        /* ms                                                        */
SETTER(CalcLoad, load)                 /* %                                                         */
SETTER(InjectionPerRevolution, inj_rev)
SETTER(VolumetricEfficiency, ve)       /* %                                                         */
SETTER(StoichiometricFactor, afr)      /* air/fuel mass ratio                                       */
SETTER(InjectorPerformance, inj_perf)  /* cc/min                                                    */
SETTER(EngineDisplacement, disp)       /* cc                                                        */
SETTER(CylindersCount, cyl)
SETTER(EngineLoadCoefficient, load_coef)

FN(void, setFuelConsumptionTechnique)(JNIEnv *env, jobject self, jint technique) {
    LOCK(s);
    s->technique = technique;
    UNLOCK();
}

#define FUEL_DENSITY 737.0 /* g/L, petrol    */
#define AIR_MOLAR 28.97    /* g/mol          */
#define GAS_R 8.314        /* J/(mol K)      */
#define AIR_DENSITY 1.184  /* g/L at 25 degC */

/* Litres per hour. 0 MAF: air mass / AFR / density. 1 MAP: speed density (RPM, MAP, intake air,
 * displacement, volumetric efficiency). 2 load: load x displacement x RPM. 3 injector: pulse width x
 * injector flow x injections per minute. */
FN(jdouble, getLitersPerHour)(JNIEnv *env, jobject self) {
    LOCK(s);
    double afr = s->afr > 0 ? s->afr : 14.7, disp_l = s->disp / 1000.0, maf, lph;
    double iat_c = s->u_temp == 1 ? (s->iat - 32) / 1.8 : s->iat;
    switch (s->technique) {
    case 1:
        maf = s->rpm * s->map / (iat_c + 273.15) / 120.0 * (s->ve / 100.0) * disp_l * AIR_MOLAR / GAS_R;
        lph = maf * 3600.0 / (afr * FUEL_DENSITY);
        break;
    case 3:
        lph = s->cyl * s->rpm * s->inj_rev * (s->ipw / 60000.0) * s->inj_perf * 60.0 / 1000.0;
        break;
    case 2:
        maf = s->load / 100.0 * disp_l * s->rpm / 120.0 * AIR_DENSITY * s->load_coef;
        lph = maf * 3600.0 / (afr * FUEL_DENSITY);
        break;
    default:
        lph = s->maf * 3600.0 / (afr * FUEL_DENSITY);
    }
    UNLOCK();
    return isfinite(lph) && lph > 0 ? lph : 0.0;
}
