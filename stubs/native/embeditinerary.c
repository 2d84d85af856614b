/*
 * embeditinerary.c - stand-in for the SDK's embedded routing engine (libembeditinerary).
 *
 * The original native library is not available; this small C replacement implements the JNI contract of
 * com.ralnono.lbs.itinerary.embedded.EmbeddedItineraryJNI (see the "libembeditinerary contract" in the
 * project's gap notes). It stores the graph Java feeds it (addVertex/addEdge), runs a Dijkstra shortest path
 * (cost = the edges' timeMin, read as seconds; PMR mode avoids edges flagged with a PMR increment), keeps the
 * route and builds real Itinerary/Instruction/Section objects from it. Lengths are Euclidean distances in map
 * units. Start/end points are attached to the nearest connected vertex of their map.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libembeditinerary.so embeditinerary.c -lm -lpthread
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_ralnono_lbs_itinerary_embedded_EmbeddedItineraryJNI_##name
#define GROW(p, cap, need) do { if ((need) > (cap)) { int nc_ = (cap) ? (cap) * 2 : 64; void *q_;             \
        while (nc_ < (need)) nc_ *= 2;                                                                        \
        if (!(q_ = realloc((p), (size_t)nc_ * sizeof(*(p))))) goto oom;                                        \
        (p) = q_; (cap) = nc_; } } while (0)

enum { E_NONE = 0, E_UNREACHABLE = 1, E_ATTACH_START = 2, E_ATTACH_END = 3, E_ATTACH = 6, E_OTHER = 255 };

typedef struct { char *id; int map; double x, y, z; int head, deg, degNoPmr; } Vertex;  /* deg: incident arcs */
typedef struct { int from, to, next, time, pmr, type; } Arc;          /* directed arc */
typedef struct { int first, last, change, secBase; } Instr;           /* route point range [first,last] */
typedef struct { double d; int v; } HeapNode;

static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER;
static Vertex *V; static int nV, capV;
static Arc *A; static int nA, capA;
static int *htab, hcap;                                               /* vertex id hash: index + 1, 0 = empty */
static int pmrMode, lastError, langFr;

/* Current route: route points rv[0..nR-1] (vertex indexes), per point the arc leaving it, cumulated values */
static int *rv, *rtime, *rtype, *rpmr, nR;
static double *cumD, *cumT;
static Instr *ins; static int nI;
static int curPt, curInstr;                                           /* last passed route point, its instruction */
static double progD, progT;                                           /* elapsed distance / time along the route */

/* Cached Java classes and constructors */
enum { J_ITIN, J_INSTR, J_SECT, J_POS, J_POINTF, J_RECTF, J_LIST, J_COUNT };
static struct { const char *cls, *sig; jclass c; jmethodID m; } J[J_COUNT] = {
    { "com/ralnono/lbs/itinerary/entities/Itinerary", "([Lcom/ralnono/lbs/itinerary/entities/Instruction;)V", NULL, NULL },
    { "com/ralnono/lbs/itinerary/entities/Instruction", "(Ljava/lang/String;Ljava/lang/String;IIIILandroid/graphics/RectF;I"
      "[Lcom/ralnono/lbs/itinerary/entities/Section;Ljava/lang/String;Ljava/lang/String;)V", NULL, NULL },
    { "com/ralnono/lbs/itinerary/entities/Section", "(Ljava/lang/String;IDDDI)V", NULL, NULL },
    { "com/ralnono/lbs/common/utils/geometry/Position", "(IDD)V", NULL, NULL },
    { "android/graphics/PointF", "(FF)V", NULL, NULL },
    { "android/graphics/RectF", "(FFFF)V", NULL, NULL },
    { "java/util/ArrayList", "()V", NULL, NULL },
};
static jmethodID mListAdd;

static const char *TXT[2][4] = {
    { "Go straight %d m", "You have arrived", "Take the stairs to map %d", "Take the elevator to map %d" },
    { "Continuez tout droit sur %d m", "Vous \xc3\xaates arriv\xc3\xa9", "Prenez l'escalier vers le plan %d",
      "Prenez l'ascenseur vers le plan %d" },
};

/* ---------------------------------------------------------------- helpers */

static int ready(JNIEnv *e)   /* caches classes/constructors; 0 with a pending exception on failure */
{
    int i;
    if (mListAdd) return 1;
    for (i = 0; i < J_COUNT; i++) {
        if (!J[i].c) {
            jclass l = (*e)->FindClass(e, J[i].cls);
            if (!l) return 0;
            J[i].c = (*e)->NewGlobalRef(e, l);
            (*e)->DeleteLocalRef(e, l);
            if (!J[i].c) return 0;
        }
        if (!J[i].m && !(J[i].m = (*e)->GetMethodID(e, J[i].c, "<init>", J[i].sig))) return 0;
    }
    mListAdd = (*e)->GetMethodID(e, J[J_LIST].c, "add", "(Ljava/lang/Object;)Z");
    return mListAdd != NULL;
}

static unsigned hstr(const char *s)
{
    unsigned h = 2166136261u;
    while (*s) { h ^= (unsigned char)*s++; h *= 16777619u; }
    return h;
}

static int findV(const char *id)
{
    unsigned i;
    if (!hcap || !id) return -1;
    for (i = hstr(id) & (hcap - 1); htab[i]; i = (i + 1) & (hcap - 1))
        if (!strcmp(V[htab[i] - 1].id, id)) return htab[i] - 1;
    return -1;
}

static void hput(int v)
{
    unsigned i = hstr(V[v].id) & (hcap - 1);
    while (htab[i]) i = (i + 1) & (hcap - 1);
    htab[i] = v + 1;
}

static double d3(int a, int b)   /* distance between two vertexes */
{
    double dx = V[a].x - V[b].x, dy = V[a].y - V[b].y, dz = V[a].z - V[b].z;
    return sqrt(dx * dx + dy * dy + dz * dz);
}

static double segDist(double px, double py, int a, int b, double *t)   /* point to segment [a,b] (2D) */
{
    double vx = V[b].x - V[a].x, vy = V[b].y - V[a].y, l2 = vx * vx + vy * vy, u = 0;
    if (l2 > 0) u = ((px - V[a].x) * vx + (py - V[a].y) * vy) / l2;
    if (u < 0) u = 0;
    if (u > 1) u = 1;
    if (t) *t = u;
    return hypot(px - (V[a].x + u * vx), py - (V[a].y + u * vy));
}

static int usable(const Arc *a) { return !(pmrMode && a->pmr); }

static void clearRoute(void)
{
    free(rv); free(rtime); free(rtype); free(rpmr); free(cumD); free(cumT); free(ins);
    rv = rtime = rtype = rpmr = NULL; cumD = cumT = NULL; ins = NULL;
    nR = nI = curPt = curInstr = 0; progD = progT = 0;
}

static void clearGraph(void)
{
    int i;
    for (i = 0; i < nV; i++) free(V[i].id);
    free(V); free(A); free(htab);
    V = NULL; A = NULL; htab = NULL; nV = capV = nA = capA = hcap = 0;
}

/* Nearest vertex of the map having at least one usable arc; -1 when none */
static int attach(int map, double x, double y)
{
    int v, best = -1;
    double bd = INFINITY;
    for (v = 0; v < nV; v++) {
        double d;
        if (V[v].map != map || !(pmrMode ? V[v].degNoPmr : V[v].deg)) continue;
        if ((d = hypot(V[v].x - x, V[v].y - y)) < bd) { bd = d; best = v; }
    }
    return best;
}

static void hpush(HeapNode *h, int *n, double d, int v)
{
    int k;
    for (k = (*n)++; k > 0 && h[(k - 1) / 2].d > d; k = (k - 1) / 2) h[k] = h[(k - 1) / 2];
    h[k].d = d; h[k].v = v;
}

/* Multi-source Dijkstra on timeMin; dist/prev (arc index, -1 at sources) sized nV. 0 on OOM */
static int dijkstra(const int *src, int ns, double *dist, int *prev)
{
    HeapNode *h = malloc(((size_t)nA + ns + 1) * sizeof *h), x, t;   /* pushes <= sources + relaxations */
    int n = 0, i, a, k, c;
    if (!h) return 0;
    for (i = 0; i < nV; i++) { dist[i] = INFINITY; prev[i] = -1; }
    for (i = 0; i < ns; i++)
        if (src[i] >= 0 && dist[src[i]] != 0) { dist[src[i]] = 0; hpush(h, &n, 0, src[i]); }
    while (n) {
        x = h[0]; h[0] = h[--n];
        for (k = 0; (c = 2 * k + 1) < n; k = c) {
            if (c + 1 < n && h[c + 1].d < h[c].d) c++;
            if (h[c].d >= h[k].d) break;
            t = h[c]; h[c] = h[k]; h[k] = t;
        }
        if (x.d > dist[x.v]) continue;
        for (a = V[x.v].head; a >= 0; a = A[a].next) {
            int v = A[a].to;
            if (!usable(&A[a]) || x.d + A[a].time >= dist[v]) continue;
            dist[v] = x.d + A[a].time; prev[v] = a;
            hpush(h, &n, dist[v], v);
        }
    }
    free(h);
    return 1;
}

/* Vertexes of the path ending at t (from the Dijkstra tree); returns count, *out malloc'ed (NULL on OOM) */
static int tracePath(const int *prev, int t, int **out, int **arcs)
{
    int n = 1, v = t, k;
    while (prev[v] >= 0) { v = A[prev[v]].from; n++; }
    *out = malloc(n * sizeof(int)); *arcs = malloc(n * sizeof(int));
    if (!*out || !*arcs) { free(*out); free(*arcs); *out = *arcs = NULL; return 0; }
    (*arcs)[n - 1] = -1;
    for (v = t, k = n - 1; k >= 0; k--) {
        (*out)[k] = v;
        if (k > 0) { (*arcs)[k - 1] = prev[v]; v = A[prev[v]].from; }
    }
    return n;
}

/* Keep verts[0..n-1] (arcs[k] leaves verts[k]) as the current route and build its instructions */
static int setRoute(const int *verts, const int *arcs, int n)
{
    int k, e, secs = 0;
    clearRoute();
    rv = malloc(n * sizeof(int)); rtime = malloc(n * sizeof(int)); rtype = malloc(n * sizeof(int));
    rpmr = malloc(n * sizeof(int)); cumD = malloc(n * sizeof(double)); cumT = malloc(n * sizeof(double));
    ins = malloc((2 * n + 1) * sizeof(Instr));
    if (!rv || !rtime || !rtype || !rpmr || !cumD || !cumT || !ins) { clearRoute(); return 0; }
    for (k = 0; k < n; k++) {
        const Arc *a = arcs[k] >= 0 ? &A[arcs[k]] : NULL;
        rv[k] = verts[k];
        rtime[k] = a ? a->time : 0; rtype[k] = a ? a->type : 0; rpmr[k] = a ? a->pmr : 0;
        cumD[k] = k ? cumD[k - 1] + d3(rv[k - 1], rv[k]) : 0;
        cumT[k] = k ? cumT[k - 1] + rtime[k - 1] : 0;
    }
    nR = n;
    /* one instruction per run of points on one map (single-point runs only at the end), one per map change */
    for (k = 0; k < n; k = e + 1) {
        for (e = k; e + 1 < n && V[rv[e + 1]].map == V[rv[k]].map; e++) {}
        if (e > k || e == n - 1) {
            Instr r = { k, e, 0, secs }; ins[nI++] = r; secs += e - k + 1;
        }
        if (e < n - 1) {
            Instr r = { e, e + 1, 1, secs }; ins[nI++] = r; secs += 2;
        }
    }
    return 1;
}

static int readInts(JNIEnv *e, jintArray a, int n, int **out)
{
    if (!a || n <= 0) return 0;
    if ((*e)->GetArrayLength(e, a) < n) n = (*e)->GetArrayLength(e, a);
    if (!(*out = malloc((n + 1) * sizeof(int)))) return 0;
    (*e)->GetIntArrayRegion(e, a, 0, n, *out);
    return n;
}

static int readDoubles(JNIEnv *e, jdoubleArray a, int n, double **out)
{
    if (!a || n <= 0) return 0;
    if ((*e)->GetArrayLength(e, a) < n) n = (*e)->GetArrayLength(e, a);
    if (!(*out = malloc((n + 1) * sizeof(double)))) return 0;
    (*e)->GetDoubleArrayRegion(e, a, 0, n, *out);
    return n;
}

/* Reads n points and attaches them; returns the point count (att[i] = -1 when not attached) */
static int readPoints(JNIEnv *e, int n, jintArray jm, jdoubleArray jx, jdoubleArray jy,
                      int **m, double **x, double **y, int **att)
{
    int i;
    n = readInts(e, jm, n, m);
    if (n) n = readDoubles(e, jx, n, x);
    if (n) n = readDoubles(e, jy, n, y);
    if (n && !(*att = malloc(n * sizeof(int)))) n = 0;
    for (i = 0; i < n; i++) (*att)[i] = attach((*m)[i], (*x)[i], (*y)[i]);
    return n;
}

static jobject newObj(JNIEnv *e, int k, ...)
{
    jobject o;
    va_list ap;
    va_start(ap, k);
    o = (*e)->NewObjectV(e, J[k].c, J[k].m, ap);
    va_end(ap);
    if ((*e)->ExceptionCheck(e)) { if (o) (*e)->DeleteLocalRef(e, o); return NULL; }
    return o;
}

/* Instruction i of the route, trimmed to the current point when it is the current one */
static jobject mkInstr(JNIEnv *e, int i)
{
    const Instr *I = &ins[i];
    int s = (i == curInstr && curPt > I->first) ? curPt : I->first, k, map = V[rv[I->first]].map, to;
    double from = cumD[s], fromT = cumT[s], x0 = INFINITY, y0 = INFINITY, x1 = -INFINITY, y1 = -INFINITY;
    char buf[128];
    jobject o = NULL, rect = NULL;
    jobjectArray secs;
    if ((*e)->PushLocalFrame(e, 16) < 0) return NULL;
    if (i == curInstr) { if (progD > from) from = progD; if (progT > fromT) fromT = progT; }
    if (from > cumD[I->last]) from = cumD[I->last];
    if (fromT > cumT[I->last]) fromT = cumT[I->last];
    if (!(secs = (*e)->NewObjectArray(e, I->last > s ? I->last - s + 1 : 2, J[J_SECT].c, NULL))) goto out;
    for (k = s; k <= I->last; k++) {
        const Vertex *v = &V[rv[k]];
        jstring id;
        jobject sec;
        snprintf(buf, sizeof buf, "S%d", I->secBase + k - I->first);
        if (!(id = (*e)->NewStringUTF(e, buf))) goto out;
        if (!(sec = newObj(e, J_SECT, id, (jint)v->map, v->x, v->y, v->z, (jint)rtype[k]))) goto out;
        (*e)->SetObjectArrayElement(e, secs, k - s, sec);
        if (I->last == s) (*e)->SetObjectArrayElement(e, secs, 1, sec);   /* lone point twice: steps 0, 1 read */
        (*e)->DeleteLocalRef(e, sec); (*e)->DeleteLocalRef(e, id);
        if (v->map == map) {
            x0 = fmin(x0, v->x); y0 = fmin(y0, v->y); x1 = fmax(x1, v->x); y1 = fmax(y1, v->y);
        }
    }
    if (!(rect = newObj(e, J_RECTF, (jfloat)x0, (jfloat)y0, (jfloat)x1, (jfloat)y1))) goto out;
    to = V[rv[I->last]].map;
    if (I->change) snprintf(buf, sizeof buf, TXT[langFr][rpmr[I->first] ? 2 : 3], to);
    else if (I->last == s) snprintf(buf, sizeof buf, "%s", TXT[langFr][1]);
    else snprintf(buf, sizeof buf, TXT[langFr][0], (int)lround(cumD[I->last] - from));
    {
        jstring info = (*e)->NewStringUTF(e, buf), empty = (*e)->NewStringUTF(e, ""), id;
        snprintf(buf, sizeof buf, "I%d", i);
        if (!info || !empty || !(id = (*e)->NewStringUTF(e, buf))) goto out;
        o = newObj(e, J_INSTR, id, info, (jint)lround(cumD[I->last] - from), (jint)lround(cumD[nR - 1] - from),
                   (jint)lround(cumT[I->last] - fromT), (jint)lround(cumT[nR - 1] - fromT), rect, (jint)map,
                   secs, empty, empty);
    }
out:
    return (*e)->PopLocalFrame(e, o);
}

/* ---------------------------------------------------------------- JNI entry points */

JNIEXPORT jint JNICALL FN(init)(JNIEnv *e, jclass c, jstring dir, jboolean debug, jstring lang, jboolean pmr)
{
    const char *l = lang ? (*e)->GetStringUTFChars(e, lang, NULL) : NULL;
    pthread_mutex_lock(&mtx);
    clearRoute(); clearGraph();
    pmrMode = pmr ? 1 : 0; lastError = E_NONE;
    langFr = l && (l[0] == 'f' || l[0] == 'F') && (l[1] == 'r' || l[1] == 'R');
    if (!ready(e)) (*e)->ExceptionClear(e);     /* retried (and thrown) on first use */
    pthread_mutex_unlock(&mtx);
    if (l) (*e)->ReleaseStringUTFChars(e, lang, l);
    return 1;
}

JNIEXPORT jint JNICALL FN(addVertex)(JNIEnv *e, jclass c, jstring jid, jint map, jint x, jint y, jint z)
{
    const char *id = jid ? (*e)->GetStringUTFChars(e, jid, NULL) : NULL;
    int v, r = 0;
    if (!id) return 0;
    pthread_mutex_lock(&mtx);
    if ((v = findV(id)) < 0) {
        size_t len = strlen(id) + 1;
        if ((nV + 1) * 2 > hcap) {                            /* grow and rehash */
            int nc = hcap ? hcap * 2 : 1024, *t = calloc(nc, sizeof(int)), i;
            if (!t) goto oom;
            free(htab); htab = t; hcap = nc;
            for (i = 0; i < nV; i++) hput(i);
        }
        GROW(V, capV, nV + 1);
        if (!(V[nV].id = malloc(len))) goto oom;
        memcpy(V[nV].id, id, len);
        V[nV].head = -1; V[nV].deg = V[nV].degNoPmr = 0;
        v = nV++;
        hput(v);
    }
    V[v].map = map; V[v].x = x; V[v].y = y; V[v].z = z;
    r = 1;
oom:
    pthread_mutex_unlock(&mtx);
    (*e)->ReleaseStringUTFChars(e, jid, id);
    return r;
}

JNIEXPORT jint JNICALL FN(addEdge)(JNIEnv *e, jclass c, jstring id, jstring jfrom, jstring jto, jstring dest,
                                   jint timeMin, jint timeMax, jint pmrInc, jint orientX, jstring kpiName,
                                   jstring kpiRev, jstring kpiSuf, jstring edgeTypes, jstring serviceTypes,
                                   jstring caps, jboolean reversible)
{
    const char *f = jfrom ? (*e)->GetStringUTFChars(e, jfrom, NULL) : NULL;
    const char *t = jto ? (*e)->GetStringUTFChars(e, jto, NULL) : NULL;
    const char *ty = edgeTypes ? (*e)->GetStringUTFChars(e, edgeTypes, NULL) : NULL;
    int a, b, k, r = 0, type = ty ? (int)strtol(ty, NULL, 10) : 0;
    pthread_mutex_lock(&mtx);
    a = findV(f); b = findV(t);
    if (a >= 0 && b >= 0) {
        GROW(A, capA, nA + 2);
        for (k = 0; k < (reversible ? 2 : 1); k++) {
            Arc arc = { k ? b : a, k ? a : b, -1, timeMin > 0 ? timeMin : 0, pmrInc ? 1 : 0, type };
            arc.next = V[arc.from].head; V[arc.from].head = nA; A[nA++] = arc;
        }
        V[a].deg++; V[b].deg++;
        if (!pmrInc) { V[a].degNoPmr++; V[b].degNoPmr++; }
        r = 1;
    }
oom:
    pthread_mutex_unlock(&mtx);
    if (f) (*e)->ReleaseStringUTFChars(e, jfrom, f);
    if (t) (*e)->ReleaseStringUTFChars(e, jto, t);
    if (ty) (*e)->ReleaseStringUTFChars(e, edgeTypes, ty);
    return r;
}

JNIEXPORT jintArray JNICALL FN(computeShortestPathMultiPoints)(JNIEnv *e, jclass c, jint ns, jintArray sm,
        jdoubleArray sx, jdoubleArray sy, jint ne, jintArray em, jdoubleArray ex, jdoubleArray ey)
{
    int *smap = NULL, *emap = NULL, *sa = NULL, *ea = NULL, *prev = NULL, *path = NULL, *arcs = NULL;
    double *sxs = NULL, *sys = NULL, *exs = NULL, *eys = NULL, *dist = NULL;
    int i, best = -1, n, si = -1, idx[2];
    jintArray res = NULL;
    pthread_mutex_lock(&mtx);
    lastError = E_OTHER;
    ns = readPoints(e, ns, sm, sx, sy, &smap, &sxs, &sys, &sa);
    ne = readPoints(e, ne, em, ex, ey, &emap, &exs, &eys, &ea);
    for (i = 0; i < ns && sa[i] < 0; i++) {}
    if (i == ns) { lastError = E_ATTACH_START; goto out; }
    for (i = 0; i < ne && ea[i] < 0; i++) {}
    if (i == ne) { lastError = E_ATTACH_END; goto out; }
    if (!(dist = malloc(nV * sizeof(double))) || !(prev = malloc(nV * sizeof(int))) || !dijkstra(sa, ns, dist, prev))
        goto out;
    for (i = 0; i < ne; i++)
        if (ea[i] >= 0 && dist[ea[i]] < INFINITY && (best < 0 || dist[ea[i]] < dist[ea[best]])) best = i;
    if (best < 0) { lastError = E_UNREACHABLE; goto out; }
    if (!(n = tracePath(prev, ea[best], &path, &arcs))) goto out;
    for (i = 0; i < ns && si < 0; i++) if (sa[i] == path[0]) si = i;
    if (!setRoute(path, arcs, n)) goto out;
    idx[0] = si; idx[1] = best;
    if ((res = (*e)->NewIntArray(e, 2))) { (*e)->SetIntArrayRegion(e, res, 0, 2, idx); lastError = E_NONE; }
    else clearRoute();
out:
    pthread_mutex_unlock(&mtx);
    free(smap); free(emap); free(sa); free(ea); free(prev); free(path); free(arcs);
    free(sxs); free(sys); free(exs); free(eys); free(dist);
    return res;
}

JNIEXPORT jobject JNICALL FN(getItinerary)(JNIEnv *e, jclass c)
{
    jobject res = NULL, o;
    jobjectArray arr;
    int i, first;
    pthread_mutex_lock(&mtx);
    if (!ready(e)) goto out;
    first = nR ? curInstr : nI;
    if (!(arr = (*e)->NewObjectArray(e, nI - first, J[J_INSTR].c, NULL))) goto out;
    for (i = first; i < nI; i++) {
        if (!(o = mkInstr(e, i))) goto out;
        (*e)->SetObjectArrayElement(e, arr, i - first, o);
        (*e)->DeleteLocalRef(e, o);
    }
    res = newObj(e, J_ITIN, arr);
    (*e)->DeleteLocalRef(e, arr);
out:
    pthread_mutex_unlock(&mtx);
    return res;
}

JNIEXPORT jdouble JNICALL FN(setCurrentLocation)(JNIEnv *e, jclass c, jint map, jdouble x, jdouble y)
{
    int k, best = -1, i;
    double bd = INFINITY, bt = 0, t, d, res;
    pthread_mutex_lock(&mtx);
    for (k = curPt; k < nR; k++) {                         /* forward only: passed parts are dropped */
        if (V[rv[k]].map != map) continue;
        t = 0;
        if (k + 1 < nR && V[rv[k + 1]].map == map) d = segDist(x, y, rv[k], rv[k + 1], &t);
        else d = hypot(V[rv[k]].x - x, V[rv[k]].y - y);
        if (d < bd) { bd = d; best = k; bt = t; }
    }
    if (best >= 0) {
        if (bt > 0.999 && best + 1 < nR) { best++; bt = 0; }
        curPt = best;
        progD = cumD[best] + (best + 1 < nR ? bt * (cumD[best + 1] - cumD[best]) : 0);
        progT = cumT[best] + (best + 1 < nR ? bt * (cumT[best + 1] - cumT[best]) : 0);
        for (i = 0; i < nI; i++) if (ins[i].first <= curPt && curPt <= ins[i].last) curInstr = i;
    }
    res = progD;
    pthread_mutex_unlock(&mtx);
    return res;
}

JNIEXPORT jobject JNICALL FN(getInstructionIndexForPosition)(JNIEnv *e, jclass c, jint map, jdouble x, jdouble y)
{
    int i, k, best = -1;
    double bd = INFINITY, d;
    jobject res = NULL;
    pthread_mutex_lock(&mtx);
    for (i = nR ? curInstr : nI; i < nI; i++) {
        if (V[rv[ins[i].first]].map != map) continue;
        for (k = (i == curInstr && curPt > ins[i].first) ? curPt : ins[i].first; k <= ins[i].last; k++) {
            if (V[rv[k]].map != map) continue;
            if (k < ins[i].last && V[rv[k + 1]].map == map) d = segDist(x, y, rv[k], rv[k + 1], NULL);
            else d = hypot(V[rv[k]].x - x, V[rv[k]].y - y);
            if (d < bd) { bd = d; best = i - curInstr; }
        }
    }
    if (ready(e)) res = newObj(e, J_POINTF, (jfloat)best, (jfloat)(best < 0 ? 0 : bd));
    pthread_mutex_unlock(&mtx);
    return res;
}

JNIEXPORT jstring JNICALL FN(getFirstStepID)(JNIEnv *e, jclass c)
{
    char buf[32] = "";
    pthread_mutex_lock(&mtx);
    if (nR) snprintf(buf, sizeof buf, "S%d", ins[curInstr].secBase + curPt - ins[curInstr].first);
    pthread_mutex_unlock(&mtx);
    return (*e)->NewStringUTF(e, buf);
}

JNIEXPORT jdouble JNICALL FN(getRemainingDistance)(JNIEnv *e, jclass c)
{
    double r;
    pthread_mutex_lock(&mtx);
    r = nR ? (cumD[nR - 1] - progD) * 1000.0 : 0;
    pthread_mutex_unlock(&mtx);
    return r;
}

JNIEXPORT jdouble JNICALL FN(getRemainingTime)(JNIEnv *e, jclass c)
{
    double r;
    pthread_mutex_lock(&mtx);
    r = nR ? (cumT[nR - 1] - progT) * 1000.0 : 0;
    pthread_mutex_unlock(&mtx);
    return r;
}

JNIEXPORT jobject JNICALL FN(getBoundingRect)(JNIEnv *e, jclass c, jint map)
{
    double x0 = INFINITY, y0 = INFINITY, x1 = -INFINITY, y1 = -INFINITY;
    int k, found = 0;
    jobject res = NULL;
    pthread_mutex_lock(&mtx);
    for (k = 0; k < nR; k++) {
        const Vertex *v = &V[rv[k]];
        if (v->map != map) continue;
        found = 1; x0 = fmin(x0, v->x); y0 = fmin(y0, v->y); x1 = fmax(x1, v->x); y1 = fmax(y1, v->y);
    }
    if (found && ready(e)) res = newObj(e, J_RECTF, (jfloat)x0, (jfloat)y0, (jfloat)x1, (jfloat)y1);
    pthread_mutex_unlock(&mtx);
    return res;
}

JNIEXPORT jboolean JNICALL FN(isPMRActivated)(JNIEnv *e, jclass c)
{
    jboolean r;
    pthread_mutex_lock(&mtx);
    r = pmrMode ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&mtx);
    return r;
}

JNIEXPORT jint JNICALL FN(getLastError)(JNIEnv *e, jclass c)
{
    jint r;
    pthread_mutex_lock(&mtx);
    r = lastError;
    pthread_mutex_unlock(&mtx);
    return r;
}

static double tourCost(const double *C, const int *ord, int n)
{
    double s = 0;
    int k;
    for (k = 0; k + 1 < n; k++) s += C[ord[k] * n + ord[k + 1]];
    return s;
}

static void reverse(int *o, int i, int j) { for (; i < j; i++, j--) { int t = o[i]; o[i] = o[j]; o[j] = t; } }

static jobjectArray positions(JNIEnv *e, int n, const int *map, const double *x, const double *y, const int *vtx)
{
    jobjectArray arr = (*e)->NewObjectArray(e, n, J[J_POS].c, NULL);
    int k;
    for (k = 0; arr && k < n; k++) {
        jobject p = vtx ? newObj(e, J_POS, (jint)V[vtx[k]].map, V[vtx[k]].x, V[vtx[k]].y)
                        : newObj(e, J_POS, (jint)map[k], x[k], y[k]);
        if (!p) { (*e)->DeleteLocalRef(e, arr); return NULL; }
        (*e)->SetObjectArrayElement(e, arr, k, p);
        (*e)->DeleteLocalRef(e, p);
    }
    return arr;
}

/* Nearest-neighbour tour over shortest-path costs (straight lines for modes 2 and 4), 2-opt for modes 1 and 7 */
JNIEXPORT jobject JNICALL FN(optimizeRoute)(JNIEnv *e, jclass c, jint n, jintArray jm, jdoubleArray jx,
                                            jdoubleArray jy, jint mode, jboolean keepFirst, jboolean keepLast)
{
    int *m = NULL, *att = NULL, *ord = NULL, *tmp = NULL, *vis = NULL, *prev = NULL, *pv = NULL, *seg = NULL,
        *segArcs = NULL, *sm = NULL, i, j, k, st, np = 0, capP = 0, fixLast, improved, it;
    double *x = NULL, *y = NULL, *C = NULL, *dist = NULL, *sx = NULL, *sy = NULL, best = INFINITY, cost;
    jobject res = NULL, a0 = NULL, a1 = NULL, a2 = NULL;
    pthread_mutex_lock(&mtx);
    lastError = E_OTHER;
    if (!ready(e)) goto out;
    if ((n = readPoints(e, n, jm, jx, jy, &m, &x, &y, &att)) <= 0) goto out;
    for (i = 0; i < n; i++) if (att[i] < 0) { lastError = E_ATTACH; goto out; }
    fixLast = keepLast && n > 1 ? n - 1 : -1;
    if (!(C = malloc((size_t)n * n * sizeof(double))) || !(ord = malloc(n * sizeof(int))) ||
        !(tmp = malloc(n * sizeof(int))) || !(vis = malloc(n * sizeof(int))) ||
        !(sm = malloc(n * sizeof(int))) || !(sx = malloc(n * sizeof(double))) || !(sy = malloc(n * sizeof(double))) ||
        !(dist = malloc((nV + 1) * sizeof(double))) || !(prev = malloc((nV + 1) * sizeof(int))))
        goto out;
    for (i = 0; i < n; i++) {
        if (mode != 2 && mode != 4 && !dijkstra(&att[i], 1, dist, prev)) goto out;
        for (j = 0; j < n; j++)
            C[i * n + j] = (mode == 2 || mode == 4) ? hypot(x[i] - x[j], y[i] - y[j]) + (m[i] != m[j] ? 1e9 : 0)
                                                    : dist[att[j]];
    }
    for (st = 0; st < n; st++) {                              /* try each allowed start */
        int cur = st, cnt = 1;
        if ((keepFirst && st != 0) || st == fixLast) continue;
        memset(vis, 0, n * sizeof(int));
        vis[st] = 1; tmp[0] = st;
        if (fixLast >= 0) vis[fixLast] = 1;
        while (cnt < n - (fixLast >= 0)) {
            int bj = -1;
            for (j = 0; j < n; j++) if (!vis[j] && (bj < 0 || C[cur * n + j] < C[cur * n + bj])) bj = j;
            vis[bj] = 1; tmp[cnt++] = cur = bj;
        }
        if (fixLast >= 0) tmp[cnt++] = fixLast;
        if ((cost = tourCost(C, tmp, n)) < best) { best = cost; memcpy(ord, tmp, n * sizeof(int)); }
    }
    if (!(best < INFINITY)) { lastError = E_UNREACHABLE; goto out; }
    for (it = 0, improved = (mode == 1 || mode == 7); improved && it < 50; it++) {
        int lo = keepFirst ? 1 : 0, hi = fixLast >= 0 ? n - 2 : n - 1;
        improved = 0;
        for (i = lo; i < hi; i++)
            for (j = i + 1; j <= hi; j++) {
                reverse(ord, i, j);
                if ((cost = tourCost(C, ord, n)) < best - 1e-9) { best = cost; improved = 1; }
                else reverse(ord, i, j);
            }
    }
    GROW(pv, capP, 1);
    pv[np++] = att[ord[0]];
    for (k = 0; k + 1 < n; k++) {                             /* concatenated shortest paths */
        int cnt;
        if (!dijkstra(&att[ord[k]], 1, dist, prev)) goto out;
        if (!(dist[att[ord[k + 1]]] < INFINITY)) { lastError = E_UNREACHABLE; goto out; }
        if (!(cnt = tracePath(prev, att[ord[k + 1]], &seg, &segArcs))) goto out;
        GROW(pv, capP, np + cnt);
        for (j = 1; j < cnt; j++) pv[np++] = seg[j];
        free(seg); free(segArcs); seg = segArcs = NULL;
    }
    for (k = 0; k < n; k++) { sm[k] = m[ord[k]]; sx[k] = x[ord[k]]; sy[k] = y[ord[k]]; }
    if (!(a0 = positions(e, n, sm, sx, sy, NULL)) || !(a1 = (*e)->NewIntArray(e, n))) goto out;
    (*e)->SetIntArrayRegion(e, a1, 0, n, ord);
    if (!(a2 = positions(e, np, NULL, NULL, NULL, pv)) || !(res = newObj(e, J_LIST))) goto out;
    {
        jobject parts[3] = { a0, a1, a2 };
        for (k = 0; k < 3; k++) {
            (*e)->CallBooleanMethod(e, res, mListAdd, parts[k]);
            if ((*e)->ExceptionCheck(e)) { (*e)->DeleteLocalRef(e, res); res = NULL; goto out; }
        }
    }
    lastError = E_NONE;
    goto out;
oom:
    lastError = E_OTHER;
out:
    pthread_mutex_unlock(&mtx);
    if (a0) (*e)->DeleteLocalRef(e, a0);
    if (a1) (*e)->DeleteLocalRef(e, a1);
    if (a2) (*e)->DeleteLocalRef(e, a2);
    free(m); free(att); free(ord); free(tmp); free(vis); free(prev); free(pv); free(seg); free(segArcs); free(sm);
    free(x); free(y); free(C); free(dist); free(sx); free(sy);
    return res;
}
