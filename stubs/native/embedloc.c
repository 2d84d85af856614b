/*
 * embedloc.c - stand-in for the SDK's embedded location engine (libembedloc).
 *
 * The Java side (com.ralnono.lbs.location.embedded.EmbeddedLocJNI) feeds this engine with radio scans and sensor
 * samples; the engine answers through the IEmbeddedLocListener passed to init().  This replacement computes a real,
 * simple fix from the scans:
 *   - init() loads the site tables <dataDir>/wap.txt (Wi-Fi access points) and <dataDir>/Bap.txt (BLE beacons).
 *     One access point per line, "id;mapId;x;y": id = upper-case BSSID / BLE address (AA:BB:CC:DD:EE:FF), mapId = an
 *     InitProvider map id, x and y in map units.  Blank lines, '#' comments and malformed lines are skipped.
 *   - setRssi() matches the scanned ids against the table of that source (sourceType 0 Wi-Fi -> wap.txt, 1 BLE ->
 *     Bap.txt), averages repeated samples per id, picks the map whose matches carry the most weight
 *     (w = 10^(rssi/20), stronger = heavier), takes the weighted centroid of the matched points on that map and the
 *     weighted RMS distance to it as accuracy (floor 1.0 map unit), and calls
 *     listener.onLocationReceived(new EmbeddedLocation(mapId, x, y, accuracy, type, false)), type 0 Wi-Fi / 1 BLE
 *     (EInsLocationSource.getFromValue codes).  A scan matching nothing after a fix (from the fix's source, or any
 *     source once the fix is older than LOST_AFTER_MS) calls onLocationLost(last fix) and isUserOnSite(false), once.
 *   - getLocationTechnoPriorities() returns {wifiScore, bleScore}: the number of entries of each table, -1 if empty.
 *   - GPS and inertial/orientation/magnetic samples are accepted and ignored.
 * One engine per process, guarded by a (recursive) mutex; callbacks run synchronously on the calling thread, under
 * the lock, so none is delivered after stop() returns.  Java exceptions thrown by callbacks are cleared.
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <dirent.h>

#define FN(name) Java_com_ralnono_lbs_location_embedded_EmbeddedLocJNI_##name
#define LOC_CLASS "com/ralnono/lbs/location/embedded/EmbeddedLocation"
#define ID_LEN 64
#define ACCURACY_FLOOR 1.0
#define LOST_AFTER_MS 10000LL
#define MIN_RSSI (-127)

typedef struct { char id[ID_LEN]; int map; double x, y; } ap_t;
typedef struct { ap_t *ap; size_t n; } table_t;
typedef struct { int map; double x, y; float acc; int type; jlong ts; } fix_t;

static pthread_mutex_t lock;
static pthread_once_t lock_once = PTHREAD_ONCE_INIT;

static struct {
    int active, generation, next_session;
    jobject listener;          /* global ref */
    jclass loc_cls;            /* global ref to EmbeddedLocation */
    jmethodID loc_ctor, on_received, on_lost, on_site;
    table_t tab[2];            /* 0 Wi-Fi (wap.txt), 1 BLE (Bap.txt) */
    int have_fix;
    fix_t last;
    jboolean techno[7];
    int motion_type, default_map;
    jboolean force_default_map;
} eng;                          /* zero-initialised; default_map set by init/setDefaultMap */

static void lock_init(void)
{
    pthread_mutexattr_t a;
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE); /* a callback may call back into the engine */
    pthread_mutex_init(&lock, &a);
    pthread_mutexattr_destroy(&a);
}
static void lock_engine(void) { pthread_once(&lock_once, lock_init); pthread_mutex_lock(&lock); }
static void unlock_engine(void) { pthread_mutex_unlock(&lock); }

/* Copies s trimmed and upper-cased into out (size ID_LEN). */
static void norm_id(const char *s, size_t len, char *out)
{
    size_t k = 0;
    while (len > 0 && isspace((unsigned char)*s)) { s++; len--; }
    while (len > 0 && isspace((unsigned char)s[len - 1])) len--;
    for (; k < len && k < ID_LEN - 1; k++) out[k] = (char)toupper((unsigned char)s[k]);
    out[k] = '\0';
}

static int ap_cmp(const void *a, const void *b) { return strcmp(((const ap_t *)a)->id, ((const ap_t *)b)->id); }

/* Loads "id;mapId;x;y" lines; a missing file gives an empty table. Returns 0, or -1 on allocation failure. */
static int load_table(const char *dir, const char *name, table_t *t)
{
    char path[4096], line[512];
    size_t cap = 0;
    FILE *f;
    t->ap = NULL; t->n = 0;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    if (!(f = fopen(path, "r"))) return 0;
    while (fgets(line, sizeof line, f)) {
        char *sep = strchr(line, ';'), *end;
        ap_t ap;
        if (!sep || line[0] == '#') continue;
        norm_id(line, (size_t)(sep - line), ap.id);
        ap.map = (int)strtol(sep + 1, &end, 10);
        if (!ap.id[0] || end == sep + 1 || *end != ';') continue;
        ap.x = strtod(end + 1, &sep);
        if (sep == end + 1 || *sep != ';') continue;
        ap.y = strtod(sep + 1, &end);
        if (end == sep + 1 || !isfinite(ap.x) || !isfinite(ap.y)) continue;
        if (t->n == cap) {
            ap_t *g = realloc(t->ap, (cap = cap ? 2 * cap : 64) * sizeof *g);
            if (!g) { fclose(f); free(t->ap); t->ap = NULL; t->n = 0; return -1; }
            t->ap = g;
        }
        t->ap[t->n++] = ap;
    }
    fclose(f);
    if (t->n) qsort(t->ap, t->n, sizeof *t->ap, ap_cmp);
    return 0;
}

static int readable_dir(const char *path)
{
    DIR *d = opendir(path);
    if (!d) return 0;
    closedir(d);
    return 1;
}

static const ap_t *find_ap(const table_t *t, const char *id)
{
    ap_t key;
    if (!t->n) return NULL;
    strncpy(key.id, id, ID_LEN);
    key.id[ID_LEN - 1] = '\0';
    return bsearch(&key, t->ap, t->n, sizeof *t->ap, ap_cmp);
}

static void free_tables(void)
{
    int i;
    for (i = 0; i < 2; i++) { free(eng.tab[i].ap); eng.tab[i].ap = NULL; eng.tab[i].n = 0; }
}

static void drop_session(JNIEnv *env)
{
    if (eng.listener) (*env)->DeleteGlobalRef(env, eng.listener);
    if (eng.loc_cls) (*env)->DeleteGlobalRef(env, eng.loc_cls);
    eng.listener = NULL; eng.loc_cls = NULL;
    eng.on_received = eng.on_lost = eng.on_site = NULL;
    free_tables();
    eng.active = 0; eng.have_fix = 0;
    eng.generation++;
}

static jmethodID opt_method(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); m = NULL; }
    return m;
}

/* Calls listener.<m>(new EmbeddedLocation(fix)); returns 0 if the session survived the callback. */
static int call_with_fix(JNIEnv *env, jmethodID m, const fix_t *fx)
{
    int gen = eng.generation;
    jobject loc;
    if (!m || !eng.active) return -1;
    loc = (*env)->NewObject(env, eng.loc_cls, eng.loc_ctor, (jint)fx->map, (jdouble)fx->x, (jdouble)fx->y,
                            (jfloat)fx->acc, (jint)fx->type, JNI_FALSE);
    if (!loc) { (*env)->ExceptionClear(env); return -1; }
    (*env)->CallVoidMethod(env, eng.listener, m, loc);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, loc);
    return (eng.active && eng.generation == gen) ? 0 : -1;
}

JNIEXPORT jstring JNICALL FN(getVersion)(JNIEnv *env, jclass cls)
{
    (void)cls;
    return (*env)->NewStringUTF(env, "stub-1.0");
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jclass cls, jlong ts, jobject listener, jstring dataDir, jboolean debug,
                                jint phoneModel, jbooleanArray techno, jint scanMode, jint motionType, jstring logDir)
{
    const char *dir;
    jclass lcls, loc;
    jint session = -1;
    (void)cls; (void)ts; (void)debug; (void)phoneModel; (void)scanMode; (void)logDir;
    if (!listener || !dataDir) return -1;
    lock_engine();
    if (eng.active) drop_session(env);   /* a newer init replaces the running session */
    if (!(dir = (*env)->GetStringUTFChars(env, dataDir, NULL))) goto out;
    if (!readable_dir(dir) || load_table(dir, "wap.txt", &eng.tab[0]) != 0
        || load_table(dir, "Bap.txt", &eng.tab[1]) != 0) {
        (*env)->ReleaseStringUTFChars(env, dataDir, dir);
        free_tables();
        goto out;
    }
    (*env)->ReleaseStringUTFChars(env, dataDir, dir);
    lcls = (*env)->GetObjectClass(env, listener);
    loc = (*env)->FindClass(env, LOC_CLASS);
    if (!loc) { (*env)->ExceptionClear(env); (*env)->DeleteLocalRef(env, lcls); free_tables(); goto out; }
    eng.loc_ctor = opt_method(env, loc, "<init>", "(IDDFIZ)V");
    eng.on_received = opt_method(env, lcls, "onLocationReceived", "(L" LOC_CLASS ";)V");
    eng.on_lost = opt_method(env, lcls, "onLocationLost", "(L" LOC_CLASS ";)V");
    eng.on_site = opt_method(env, lcls, "isUserOnSite", "(Z)V");
    if (eng.loc_ctor && eng.on_received) {
        eng.loc_cls = (*env)->NewGlobalRef(env, loc);
        eng.listener = (*env)->NewGlobalRef(env, listener);
    }
    (*env)->DeleteLocalRef(env, lcls);
    (*env)->DeleteLocalRef(env, loc);
    if (!eng.loc_cls || !eng.listener) { drop_session(env); goto out; }
    memset(eng.techno, 0, sizeof eng.techno);
    if (techno) {
        jsize len = (*env)->GetArrayLength(env, techno);
        (*env)->GetBooleanArrayRegion(env, techno, 0, len < 7 ? len : 7, eng.techno);
    }
    eng.motion_type = motionType;
    eng.default_map = -1; eng.force_default_map = JNI_FALSE;
    eng.have_fix = 0; eng.active = 1;
    session = eng.next_session;
    eng.next_session = eng.next_session == 0x7fffffff ? 0 : eng.next_session + 1;
out:
    unlock_engine();
    return session;
}

JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jclass cls)
{
    (void)cls;
    lock_engine();
    if (eng.active) drop_session(env);
    unlock_engine();
}

JNIEXPORT jint JNICALL FN(changeLocConfig)(JNIEnv *env, jclass cls, jlong ts, jbooleanArray techno, jint motionType)
{
    (void)cls; (void)ts;
    lock_engine();
    if (techno) {
        jsize len = (*env)->GetArrayLength(env, techno);
        (*env)->GetBooleanArrayRegion(env, techno, 0, len < 7 ? len : 7, eng.techno);
    }
    eng.motion_type = motionType;
    unlock_engine();
    return 0;
}

JNIEXPORT jintArray JNICALL FN(getLocationTechnoPriorities)(JNIEnv *env, jclass cls, jstring locDir, jstring os,
                                                            jstring brand, jstring model, jint sdk)
{
    jint score[2] = { -1, -1 };
    jintArray res;
    int i;
    (void)cls; (void)os; (void)brand; (void)model; (void)sdk;
    if (locDir) {
        const char *dir = (*env)->GetStringUTFChars(env, locDir, NULL);
        if (dir) {
            for (i = 0; i < 2; i++) {
                table_t t;
                if (load_table(dir, i ? "Bap.txt" : "wap.txt", &t) == 0 && t.n > 0)
                    score[i] = t.n > 0x7fffffff ? 0x7fffffff : (jint)t.n;
                free(t.ap);
            }
            (*env)->ReleaseStringUTFChars(env, locDir, dir);
        }
    }
    if ((res = (*env)->NewIntArray(env, 2)) != NULL) (*env)->SetIntArrayRegion(env, res, 0, 2, score);
    return res;
}

JNIEXPORT void JNICALL FN(setDefaultMap)(JNIEnv *env, jclass cls, jint mapId, jboolean isOutdoor)
{
    (void)env; (void)cls;
    lock_engine();
    eng.default_map = mapId;
    eng.force_default_map = isOutdoor;
    unlock_engine();
}

typedef struct { const ap_t *ap; double sum; int cnt; } match_t;

JNIEXPORT void JNICALL FN(setRssi)(JNIEnv *env, jclass cls, jlong ts, jint n, jint sourceType, jobjectArray ids,
                                   jintArray freqs, jlongArray times, jintArray rssi)
{
    match_t *m = NULL;
    jint *lv = NULL;
    int nm = 0, i, j, best = -1;
    double bw = -1.0, sw = 0.0, cx = 0.0, cy = 0.0, var = 0.0;
    (void)cls; (void)freqs; (void)times;
    if (sourceType < 0 || sourceType > 1 || !ids || !rssi) return;
    lock_engine();
    if (!eng.active) goto out;
    if (n > (*env)->GetArrayLength(env, ids)) n = (*env)->GetArrayLength(env, ids);
    if (n > (*env)->GetArrayLength(env, rssi)) n = (*env)->GetArrayLength(env, rssi);
    if (n > 0 && (!(m = calloc((size_t)n, sizeof *m)) || !(lv = malloc((size_t)n * sizeof *lv)))) goto out;
    if (n > 0) (*env)->GetIntArrayRegion(env, rssi, 0, n, lv);
    /* match the scanned ids, merging repeated samples of one access point */
    for (i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, ids, i);
        const char *s;
        char id[ID_LEN];
        const ap_t *ap;
        if (!o) continue;
        s = (*env)->GetStringUTFChars(env, (jstring)o, NULL);
        if (!s) { (*env)->ExceptionClear(env); (*env)->DeleteLocalRef(env, o); continue; }
        norm_id(s, strlen(s), id);
        (*env)->ReleaseStringUTFChars(env, (jstring)o, s);
        (*env)->DeleteLocalRef(env, o);
        if (lv[i] >= 0 || lv[i] < MIN_RSSI || !(ap = find_ap(&eng.tab[sourceType], id))) continue;
        for (j = 0; j < nm && m[j].ap != ap; j++) {}
        if (j == nm) { m[nm].ap = ap; m[nm].sum = 0.0; m[nm].cnt = 0; nm++; }
        m[j].sum += lv[i];
        m[j].cnt++;
    }
    for (j = 0; j < nm; j++) m[j].sum = pow(10.0, m[j].sum / m[j].cnt / 20.0); /* mean dBm -> weight */
    /* the map carrying the most weight (the forced default map wins for the first fix when it has matches) */
    for (j = 0; j < nm; j++) {
        double w = 0.0;
        int k, map = m[j].ap->map;
        for (k = 0; k < nm; k++) if (m[k].ap->map == map) w += m[k].sum;
        if (!eng.have_fix && eng.force_default_map && map == eng.default_map) w = HUGE_VAL;
        if (w > bw || (w == bw && eng.have_fix && map == eng.last.map)) { bw = w; best = map; }
    }
    if (nm > 0) {
        fix_t fx;
        for (j = 0; j < nm; j++) if (m[j].ap->map == best) {
            sw += m[j].sum; cx += m[j].sum * m[j].ap->x; cy += m[j].sum * m[j].ap->y;
        }
        cx /= sw; cy /= sw;
        for (j = 0; j < nm; j++) if (m[j].ap->map == best) {
            double dx = m[j].ap->x - cx, dy = m[j].ap->y - cy;
            var += m[j].sum * (dx * dx + dy * dy);
        }
        fx.map = best; fx.x = cx; fx.y = cy; fx.type = sourceType; fx.ts = ts;
        fx.acc = (float)fmax(sqrt(var / sw), ACCURACY_FLOOR);
        eng.last = fx;
        eng.have_fix = 1;
        call_with_fix(env, eng.on_received, &fx);
    } else if (eng.have_fix && (eng.last.type == sourceType || ts - eng.last.ts > LOST_AFTER_MS)) {
        fix_t last = eng.last;
        eng.have_fix = 0;
        if (call_with_fix(env, eng.on_lost, &last) == 0 || (eng.active && !eng.on_lost)) {
            if (eng.on_site && eng.active) {
                (*env)->CallVoidMethod(env, eng.listener, eng.on_site, JNI_FALSE);
                if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            }
        }
    }
out:
    free(m);
    free(lv);
    unlock_engine();
}

JNIEXPORT void JNICALL FN(setGps)(JNIEnv *env, jclass cls, jlong ts, jdoubleArray data, jint svCount,
                                  jdoubleArray azimuths, jdoubleArray elevations, jintArray svids, jintArray snr)
{
    (void)env; (void)cls; (void)ts; (void)data; (void)svCount; (void)azimuths; (void)elevations; (void)svids;
    (void)snr; /* nothing maps lat/lon to map units */
}

#define SENSOR_NOOP(name) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass cls, jlong ts, jfloatArray data, jint acc) \
    { (void)env; (void)cls; (void)ts; (void)data; (void)acc; }
SENSOR_NOOP(setAccelerometer)
SENSOR_NOOP(setGyroscope)
SENSOR_NOOP(setOrientation)

JNIEXPORT void JNICALL FN(setBarometer)(JNIEnv *env, jclass cls, jlong ts, jfloat hpa, jint acc)
{
    (void)env; (void)cls; (void)ts; (void)hpa; (void)acc;
}

JNIEXPORT void JNICALL FN(setMagnetism)(JNIEnv *env, jclass cls, jfloatArray data, jint acc)
{
    (void)env; (void)cls; (void)data; (void)acc;
}
