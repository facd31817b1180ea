/*
 * Stand-in for the native remote-settings library, which can't be had here. It exports the
 * functions that the Kotlin UniffiLib maps, each `void uniffi_ptr_remote_settings_...(void *buf)`,
 * and does their work for real: HTTP through libcurl, JSON through jansson, and each collection's
 * changeset stored as <storageDir>/<name>.json.
 *
 * Arguments are read from buf in 8-byte slots (a RustBuffer takes three). Results go back into the
 * same buf: a call status (code slot, then an error RustBuffer) followed by the return value.
 * Values inside a RustBuffer are big-endian. Native objects are reference-counted structs whose
 * address is their handle; telemetry objects all live on the Kotlin side, behind the vtable.
 */
#define _GNU_SOURCE
#include <curl/curl.h>
#include <errno.h>
#include <jansson.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define EXPORT(name) void uniffi_ptr_remote_settings_##name(uint8_t *buf)

/* Fixed roots of the Prod, Stage and Dev servers (tags 1 to 3); Custom (tag 4) brings its own. */
static const char *const FIXED_ROOTS[] = {
    "https://remote-settings.example.net",
    "https://remote-settings-stage.example.net",
    "https://remote-settings-dev.example.net",
};

typedef struct { int64_t capacity, len; uint8_t *data; } RustBuffer;

static int64_t slot_i64(const uint8_t *buf, int off) { int64_t v; memcpy(&v, buf + off, 8); return v; }
static void set_i64(uint8_t *buf, int off, int64_t v) { memcpy(buf + off, &v, 8); }
static RustBuffer slot_rb(const uint8_t *buf, int off) { RustBuffer rb; memcpy(&rb, buf + off, sizeof rb); return rb; }
static void set_rb(uint8_t *buf, int off, RustBuffer rb) { memcpy(buf + off, &rb, sizeof rb); }

/* ---- Writing and reading the contents of RustBuffers ---- */

typedef struct { uint8_t *data; int64_t len, cap; } Writer;

static void put(Writer *w, const void *p, int64_t n) {
    if (w->len + n > w->cap) {
        w->cap = (w->len + n) * 2 + 16;
        w->data = realloc(w->data, w->cap);
    }
    memcpy(w->data + w->len, p, n);
    w->len += n;
}
static void put_be(Writer *w, uint64_t v, int n) {
    uint8_t b[8];
    for (int i = 0; i < n; i++) b[i] = v >> (8 * (n - 1 - i));
    put(w, b, n);
}
static void put_str(Writer *w, const char *s) { put_be(w, strlen(s), 4); put(w, s, strlen(s)); }
static void put_opt_str(Writer *w, const char *s) { put_be(w, s != NULL, 1); if (s) put_str(w, s); }
static RustBuffer to_rb(Writer *w) {
    if (!w->data) w->data = malloc(1);
    return (RustBuffer){w->cap, w->len, w->data};
}

typedef struct { const uint8_t *p; int64_t pos; } Reader;

static uint64_t get_be(Reader *r, int n) {
    uint64_t v = 0;
    for (int i = 0; i < n; i++) v = v << 8 | r->p[r->pos++];
    return v;
}
static char *get_str(Reader *r) {
    int64_t n = get_be(r, 4);
    char *s = strndup((const char *)r->p + r->pos, n);
    r->pos += n;
    return s;
}
/* A String passed on its own is bare UTF-8; the buffer is ours to free. */
static char *take_text(RustBuffer rb) { char *s = strndup((const char *)rb.data, rb.len); free(rb.data); return s; }

/* ---- Call statuses ---- */

enum { NETWORK = 1, BACKOFF = 2, OTHER = 3 };
typedef struct { int kind; uint64_t seconds; char reason[512]; } Error;

static void set_status(uint8_t *buf, int code, RustBuffer err) { memset(buf, 0, 8); buf[0] = code; set_rb(buf, 8, err); }
static void ok(uint8_t *buf) { set_status(buf, 0, (RustBuffer){0}); }
static void ok_rb(uint8_t *buf, Writer *w) { ok(buf); set_rb(buf, 32, to_rb(w)); }
/* A String returned on its own is bare UTF-8. */
static RustBuffer text_rb(const char *s) { Writer w = {0}; put(&w, s, strlen(s)); return to_rb(&w); }
static void ok_text(uint8_t *buf, const char *s) { ok(buf); set_rb(buf, 32, text_rb(s)); }

/* Status 1 with a RemoteSettingsError value. */
static void fail(uint8_t *buf, const Error *e) {
    Writer w = {0};
    put_be(&w, e->kind, 4);
    if (e->kind == BACKOFF) put_be(&w, e->seconds, 8);
    else put_str(&w, e->reason);
    set_status(buf, 1, to_rb(&w));
}
/* Status 2, for a method that declares no error type. */
static void unexpected(uint8_t *buf, const char *message) { set_status(buf, 2, text_rb(message)); }

/* ---- Telemetry callbacks: free, clone and reportUptake, registered by Kotlin ---- */

typedef void (*Callback)(uint8_t *buf);
static Callback telemetry_vtable[3];

static void telemetry_free(int64_t handle) { uint8_t b[8]; set_i64(b, 0, handle); telemetry_vtable[0](b); }

EXPORT(fn_init_callback_vtable_remotesettingstelemetry) { memcpy(telemetry_vtable, buf, sizeof telemetry_vtable); }
EXPORT(fn_free_remotesettingstelemetry) { telemetry_vtable[0](buf); }
EXPORT(fn_clone_remotesettingstelemetry) { telemetry_vtable[1](buf); }
EXPORT(fn_method_remotesettingstelemetry_report_uptake) {
    int64_t handle = slot_i64(buf, 0);
    telemetry_vtable[2](buf);
    telemetry_free(handle);
}

EXPORT(rustbuffer_alloc) {
    int64_t size = slot_i64(buf, 0);
    ok(buf);
    set_rb(buf, 32, (RustBuffer){size, 0, malloc(size ? size : 1)});
}
EXPORT(rustbuffer_free) { free(slot_rb(buf, 0).data); ok(buf); }

/* ---- Objects ---- */

typedef struct Service Service;
typedef struct Client {
    int64_t refs;
    Service *service;
    char *name;
    json_t *changeset; /* what the client holds in memory: the stored changeset, or NULL */
    struct Client *next;
} Client;
struct Service {
    int64_t refs;
    char *dir, *root;
    RustBuffer config; /* as given; its context is kept, filter expressions are not evaluated */
    int64_t telemetry; /* a Kotlin telemetry handle, 0 when none is set */
    Client *clients;
};

/* Guards each service's client list and the last release of a client. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void *object(int64_t handle) { return (void *)(intptr_t)handle; }
static int64_t handle_of(void *o) { return (int64_t)(intptr_t)o; }
static void *retain(void *o) { __atomic_add_fetch((int64_t *)o, 1, __ATOMIC_SEQ_CST); return o; }
static int drop(void *o) { return __atomic_sub_fetch((int64_t *)o, 1, __ATOMIC_SEQ_CST) == 0; }

static void release_service(Service *s) {
    if (!drop(s)) return;
    if (s->telemetry) telemetry_free(s->telemetry);
    free(s->dir);
    free(s->root);
    free(s->config.data);
    free(s);
}

static void forget(Client *cl) { json_decref(cl->changeset); cl->changeset = NULL; }

static void release_client(Client *cl) {
    pthread_mutex_lock(&lock);
    int last = drop(cl);
    if (last) {
        Client **p = &cl->service->clients;
        while (*p != cl) p = &(*p)->next;
        *p = cl->next;
    }
    pthread_mutex_unlock(&lock);
    if (!last) return;
    forget(cl);
    free(cl->name);
    release_service(cl->service);
    free(cl);
}

/* Takes the config RustBuffer: an optional server, then an optional context. */
static void apply_config(Service *s, RustBuffer config) {
    Reader r = {config.data, 0};
    int tag = get_be(&r, 1) ? get_be(&r, 4) : 1;
    free(s->root);
    s->root = tag == 4 ? get_str(&r) : strdup(FIXED_ROOTS[tag - 1]);
    free(s->config.data);
    s->config = config;
}

/* ---- HTTP and storage ---- */

static size_t on_body(char *p, size_t size, size_t n, void *w) { put(w, p, size * n); return size * n; }

/* GETs url into body; on failure fills e and returns -1. */
static int http_get(const char *url, Writer *body, Error *e) {
    CURL *c = curl_easy_init();
    curl_easy_setopt(c, CURLOPT_URL, url);
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, on_body);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, body);
    CURLcode rc = curl_easy_perform(c);
    long status = 0;
    struct curl_header *retry;
    curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &status);
    int result = -1;
    if (rc != CURLE_OK) {
        e->kind = NETWORK;
        snprintf(e->reason, sizeof e->reason, "%s: %s", url, curl_easy_strerror(rc));
    } else if (status == 503 && curl_easy_header(c, "Retry-After", 0, CURLH_HEADER, -1, &retry) == CURLHE_OK) {
        e->kind = BACKOFF;
        e->seconds = strtoull(retry->value, NULL, 10);
        snprintf(e->reason, sizeof e->reason, "%s asks to back off for %s s", url, retry->value);
    } else if (status < 200 || status > 299) {
        e->kind = OTHER;
        snprintf(e->reason, sizeof e->reason, "%s answered HTTP %ld", url, status);
    } else {
        result = 0;
    }
    curl_easy_cleanup(c);
    return result;
}

static char *storage_path(Client *cl) {
    char *path;
    asprintf(&path, "%s/%s.json", cl->service->dir, cl->name);
    return path;
}

/* Fetches the collection's changeset and stores it; on failure fills e and returns -1. */
static int fetch(Client *cl, Error *e) {
    char *url, *path = storage_path(cl);
    asprintf(&url, "%s/v1/buckets/main/collections/%s/changeset?_expected=0", cl->service->root, cl->name);
    Writer body = {0};
    json_t *doc = NULL;
    int rc = http_get(url, &body, e);
    if (rc == 0) {
        doc = json_loadb((const char *)body.data, body.len, 0, NULL);
        if (!json_is_array(json_object_get(doc, "changes")) || !json_is_integer(json_object_get(doc, "timestamp"))) {
            e->kind = OTHER;
            snprintf(e->reason, sizeof e->reason, "%s answered no changeset", url);
            rc = -1;
        }
    }
    if (rc == 0) {
        mkdir(cl->service->dir, 0755);
        FILE *f = fopen(path, "wb");
        size_t written = f ? fwrite(body.data, 1, body.len, f) : 0;
        if (!f || fclose(f) || written != (size_t)body.len) {
            e->kind = OTHER;
            snprintf(e->reason, sizeof e->reason, "%s: %s", path, strerror(errno));
            rc = -1;
        }
    }
    if (rc == 0) {
        forget(cl);
        cl->changeset = doc;
    } else {
        json_decref(doc);
    }
    free(url);
    free(path);
    free(body.data);
    return rc;
}

/* Syncs one collection, then reports the uptake event when telemetry is set. */
static int sync_client(Client *cl, Error *e) {
    static const char *const VALUES[] = {"success", "network_error", "backoff", "other_error"};
    struct timeval start, end;
    gettimeofday(&start, NULL);
    int rc = fetch(cl, e);
    gettimeofday(&end, NULL);
    int64_t telemetry = cl->service->telemetry;
    if (!telemetry) return rc;
    char *source, *timestamp, *duration;
    asprintf(&source, "main/%s", cl->name);
    asprintf(&timestamp, "%lld", start.tv_sec * 1000LL + start.tv_usec / 1000);
    asprintf(&duration, "%lld", (end.tv_sec - start.tv_sec) * 1000LL + (end.tv_usec - start.tv_usec) / 1000);
    Writer w = {0};
    put_opt_str(&w, VALUES[rc ? e->kind : 0]);
    put_opt_str(&w, source);
    put_opt_str(&w, NULL); /* age */
    put_opt_str(&w, NULL); /* trigger */
    put_opt_str(&w, timestamp);
    put_opt_str(&w, duration);
    put_opt_str(&w, rc ? e->reason : NULL);
    uint8_t call[32];
    set_i64(call, 0, telemetry);
    set_rb(call, 8, to_rb(&w));
    telemetry_vtable[2](call);
    if (call[0]) free(slot_rb(call, 8).data); /* a failing telemetry doesn't fail the sync */
    free(source);
    free(timestamp);
    free(duration);
    return rc;
}

/* The client's changeset: from memory, else from storage; NULL when nothing is stored. */
static json_t *load(Client *cl) {
    if (!cl->changeset) {
        char *path = storage_path(cl);
        cl->changeset = json_load_file(path, 0, NULL);
        free(path);
    }
    return cl->changeset;
}

static const char *text_of(json_t *o, const char *key) {
    const char *s = json_string_value(json_object_get(o, key));
    return s ? s : "";
}

/* A RemoteSettingsRecord: the fields are the record's JSON without the four keys read first. */
static void put_record(Writer *w, json_t *rec) {
    json_t *attachment = json_object_get(rec, "attachment"), *fields = json_copy(rec);
    put_str(w, text_of(rec, "id"));
    put_be(w, json_integer_value(json_object_get(rec, "last_modified")), 8);
    put_be(w, json_is_true(json_object_get(rec, "deleted")), 1);
    put_be(w, json_is_object(attachment), 1);
    if (json_is_object(attachment)) {
        put_str(w, text_of(attachment, "filename"));
        put_str(w, text_of(attachment, "mimetype"));
        put_str(w, text_of(attachment, "location"));
        put_str(w, text_of(attachment, "hash"));
        put_be(w, json_integer_value(json_object_get(attachment, "size")), 8);
    }
    json_object_del(fields, "id");
    json_object_del(fields, "last_modified");
    json_object_del(fields, "deleted");
    json_object_del(fields, "attachment");
    char *text = json_dumps(fields, JSON_COMPACT);
    put_str(w, text);
    free(text);
    json_decref(fields);
}

/* The stored records, as a list or keyed by id; syncs first when nothing is stored and asked to. */
static void records(uint8_t *buf, int keyed) {
    Client *cl = object(slot_i64(buf, 0));
    int sync_if_empty = buf[8];
    Error e;
    if (!load(cl) && sync_if_empty && sync_client(cl, &e)) {
        unexpected(buf, e.reason);
    } else {
        json_t *changes = json_object_get(load(cl), "changes"), *rec;
        size_t i;
        Writer w = {0};
        put_be(&w, changes != NULL, 1);
        if (changes) put_be(&w, json_array_size(changes), 4);
        json_array_foreach(changes, i, rec) {
            if (keyed) put_str(&w, text_of(rec, "id"));
            put_record(&w, rec);
        }
        ok_rb(buf, &w);
    }
    release_client(cl);
}

/* ---- The service ---- */

EXPORT(fn_constructor_remotesettingsservice_new) {
    Service *s = calloc(1, sizeof *s);
    s->refs = 1;
    s->dir = take_text(slot_rb(buf, 0));
    apply_config(s, slot_rb(buf, 24));
    ok(buf);
    set_i64(buf, 32, handle_of(s));
}

EXPORT(fn_free_remotesettingsservice) { release_service(object(slot_i64(buf, 0))); }
/* A clone is the same handle, left in place, with one more reference. */
EXPORT(fn_clone_remotesettingsservice) { retain(object(slot_i64(buf, 0))); }

EXPORT(fn_method_remotesettingsservice_client_url) {
    Service *s = object(slot_i64(buf, 0));
    char *url;
    asprintf(&url, "%s/v1", s->root);
    ok_text(buf, url);
    free(url);
    release_service(s);
}

/* One client a collection: asking again for a name gives the same client. */
EXPORT(fn_method_remotesettingsservice_make_client) {
    Service *s = object(slot_i64(buf, 0));
    char *name = take_text(slot_rb(buf, 8));
    pthread_mutex_lock(&lock);
    Client *cl = s->clients;
    while (cl && strcmp(cl->name, name)) cl = cl->next;
    if (cl) {
        retain(cl);
        free(name);
    } else {
        cl = malloc(sizeof *cl);
        *cl = (Client){1, retain(s), name, NULL, s->clients};
        s->clients = cl;
    }
    pthread_mutex_unlock(&lock);
    ok(buf);
    set_i64(buf, 32, handle_of(cl));
    release_service(s);
}

EXPORT(fn_method_remotesettingsservice_set_telemetry) {
    Service *s = object(slot_i64(buf, 0));
    int64_t previous = s->telemetry;
    s->telemetry = slot_i64(buf, 8);
    if (previous) telemetry_free(previous);
    ok(buf);
    release_service(s);
}

/* Syncs every collection that has a client and returns their names, or the first error. */
EXPORT(fn_method_remotesettingsservice_sync) {
    Service *s = object(slot_i64(buf, 0));
    pthread_mutex_lock(&lock);
    size_t n = 0;
    for (Client *cl = s->clients; cl; cl = cl->next) n++;
    Client **clients = malloc(n * sizeof *clients + 1);
    n = 0;
    for (Client *cl = s->clients; cl; cl = cl->next) clients[n++] = retain(cl);
    pthread_mutex_unlock(&lock);
    Writer names = {0};
    Error e, first;
    int failed = 0;
    put_be(&names, n, 4);
    for (size_t i = 0; i < n; i++) {
        if (sync_client(clients[i], &e) && !failed++) first = e;
        put_str(&names, clients[i]->name);
        release_client(clients[i]);
    }
    if (failed) {
        fail(buf, &first);
        free(names.data);
    } else {
        ok_rb(buf, &names);
    }
    free(clients);
    release_service(s);
}

EXPORT(fn_method_remotesettingsservice_update_config) {
    Service *s = object(slot_i64(buf, 0));
    apply_config(s, slot_rb(buf, 8));
    ok(buf);
    release_service(s);
}

/* ---- The client ---- */

EXPORT(fn_free_remotesettingsclient) { release_client(object(slot_i64(buf, 0))); }
EXPORT(fn_clone_remotesettingsclient) { retain(object(slot_i64(buf, 0))); }

EXPORT(fn_method_remotesettingsclient_collection_name) {
    Client *cl = object(slot_i64(buf, 0));
    ok_text(buf, cl->name);
    release_client(cl);
}

EXPORT(fn_method_remotesettingsclient_sync) {
    Client *cl = object(slot_i64(buf, 0));
    Error e;
    if (sync_client(cl, &e)) fail(buf, &e);
    else ok(buf);
    release_client(cl);
}

EXPORT(fn_method_remotesettingsclient_get_records) { records(buf, 0); }
EXPORT(fn_method_remotesettingsclient_get_records_map) { records(buf, 1); }

EXPORT(fn_method_remotesettingsclient_get_last_modified_timestamp) {
    Client *cl = object(slot_i64(buf, 0));
    json_t *doc = load(cl);
    Writer w = {0};
    put_be(&w, doc != NULL, 1);
    if (doc) put_be(&w, json_integer_value(json_object_get(doc, "timestamp")), 8);
    ok_rb(buf, &w);
    release_client(cl);
}

/* GETs <root>/attachments/<location> of the record's attachment. */
EXPORT(fn_method_remotesettingsclient_get_attachment) {
    Client *cl = object(slot_i64(buf, 0));
    RustBuffer record = slot_rb(buf, 8);
    Reader r = {record.data, 0};
    Error e = {OTHER, 0, ""};
    char *id = get_str(&r), *location = NULL, *url = NULL;
    r.pos += 9; /* last_modified, deleted */
    if (get_be(&r, 1)) {
        free(get_str(&r)); /* filename */
        free(get_str(&r)); /* mimetype */
        location = get_str(&r);
        asprintf(&url, "%s/attachments/%s", cl->service->root, location);
    } else {
        snprintf(e.reason, sizeof e.reason, "record %s has no attachment", id);
    }
    Writer body = {0};
    if (url && http_get(url, &body, &e) == 0) {
        Writer w = {0};
        put_be(&w, body.len, 4);
        put(&w, body.data, body.len);
        ok_rb(buf, &w);
    } else {
        fail(buf, &e);
    }
    free(body.data);
    free(id);
    free(location);
    free(url);
    free(record.data);
    release_client(cl);
}

EXPORT(fn_method_remotesettingsclient_reset_storage) {
    Client *cl = object(slot_i64(buf, 0));
    char *path = storage_path(cl);
    forget(cl);
    if (unlink(path) && errno != ENOENT) {
        Error e = {OTHER, 0, ""};
        snprintf(e.reason, sizeof e.reason, "%s: %s", path, strerror(errno));
        fail(buf, &e);
    } else {
        ok(buf);
    }
    free(path);
    release_client(cl);
}

EXPORT(fn_method_remotesettingsclient_shutdown) {
    Client *cl = object(slot_i64(buf, 0));
    forget(cl);
    ok(buf);
    release_client(cl);
}
