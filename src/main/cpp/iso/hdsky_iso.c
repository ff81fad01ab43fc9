/*
 * hdsky_iso: the native side of NativeIsoReader. libbluray (with libudfread underneath) opens the
 * disc image through the reader's readBlocks(lba, blocks) callback, picks the main title and
 * hands it out as 192-byte M2TS packets. Built by src/main/cpp/build.sh.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libbluray/bluray.h>
#include <libbluray/clpi_data.h>

typedef struct {
    BLURAY *bd;
    BLURAY_TITLE_INFO *title;
    /* The reader and its env are those of the JNI call that is running: the callback runs inside it. */
    JNIEnv *env;
    jobject reader;
    jmethodID read_blocks;
    /* Packets read while seeking that lie at or after the position: readNative hands them out first. */
    unsigned char pending[6144];
    int pending_at;
    int pending_end;
} IsoHandle;

static IsoHandle *enter(JNIEnv *env, jobject reader, jlong handle)
{
    IsoHandle *h = (IsoHandle *)(intptr_t)handle;
    h->env = env;
    h->reader = reader;
    return h;
}

static int read_blocks(void *opaque, void *buf, int lba, int blocks)
{
    IsoHandle *h = opaque;
    JNIEnv *env = h->env;
    if ((*env)->ExceptionCheck(env)) return -1;
    jbyteArray data = (*env)->CallObjectMethod(env, h->reader, h->read_blocks, lba, blocks);
    if ((*env)->ExceptionCheck(env) || data == NULL) return -1;
    jsize length = (*env)->GetArrayLength(env, data);
    if (length > blocks * 2048) length = blocks * 2048;
    (*env)->GetByteArrayRegion(env, data, 0, length, buf);
    (*env)->DeleteLocalRef(env, data);
    return length / 2048;
}

static void close_handle(IsoHandle *h)
{
    if (h->title) bd_free_title_info(h->title);
    if (h->bd) bd_close(h->bd);
    free(h);
}

JNIEXPORT jlong JNICALL
Java_de_brasatra_hdsky_media_iso_NativeIsoReader_openNative(JNIEnv *env, jobject thiz)
{
    IsoHandle *h = calloc(1, sizeof(*h));
    if (h == NULL) return 0;
    h->env = env;
    h->reader = thiz;
    h->read_blocks = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "readBlocks", "(II)[B");
    h->bd = bd_init();
    if (h->read_blocks && h->bd && bd_open_stream(h->bd, h, read_blocks) &&
        bd_get_titles(h->bd, TITLES_RELEVANT, 0) > 0) {
        int main_title = bd_get_main_title(h->bd);
        if (main_title >= 0 && bd_select_title(h->bd, (uint32_t)main_title)) {
            h->title = bd_get_title_info(h->bd, (uint32_t)main_title, 0);
        }
    }
    if (h->title == NULL || h->title->clip_count == 0) {
        close_handle(h);
        return 0;
    }
    return (jlong)(intptr_t)h;
}

static size_t put_tracks(char *out, size_t at, size_t size, int type, const BLURAY_STREAM_INFO *streams, int count)
{
    for (int i = 0; i < count; i++) {
        char lang[4] = {0};
        for (int j = 0, k = 0; j < 3; j++) {
            unsigned char c = streams[i].lang[j];
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) lang[k++] = (char)c;
        }
        at += (size_t)snprintf(out + at, size - at, "%s{\"type\":%d,\"coding\":%d,\"pid\":%d,\"lang\":\"%s\"}",
                               out[at - 1] == '[' ? "" : ",", type, streams[i].coding_type, streams[i].pid, lang);
    }
    return at;
}

JNIEXPORT jstring JNICALL
Java_de_brasatra_hdsky_media_iso_NativeIsoReader_metadataNative(JNIEnv *env, jobject thiz, jlong handle)
{
    IsoHandle *h = enter(env, thiz, handle);
    const BLURAY_TITLE_INFO *t = h->title;
    const BLURAY_CLIP_INFO *c = &t->clips[0];
    int tracks = c->video_stream_count + c->audio_stream_count + c->pg_stream_count;
    size_t size = 256 + 48 * (size_t)t->chapter_count + 80 * (size_t)tracks;
    char *out = malloc(size);
    if (out == NULL) return NULL;
    size_t at = (size_t)snprintf(out, size,
        "{\"playlist\":%u,\"durationMs\":%llu,\"clips\":%u,\"angles\":%u,\"chapters\":%u,"
        "\"streamBytes192\":%llu,\"chapterPoints\":[",
        t->playlist, (unsigned long long)(t->duration / 90), t->clip_count, t->angle_count, t->chapter_count,
        (unsigned long long)bd_get_title_size(h->bd));
    for (uint32_t i = 0; i < t->chapter_count; i++) {
        at += (size_t)snprintf(out + at, size - at, "%s{\"timeMs\":%llu}", i ? "," : "",
                               (unsigned long long)(t->chapters[i].start / 90));
    }
    at += (size_t)snprintf(out + at, size - at, "],\"tracks\":[");
    /* Track types as NativeIsoPreparation reads them: 0 video, 1 audio, 2 subtitle. */
    at = put_tracks(out, at, size, 0, c->video_streams, c->video_stream_count);
    at = put_tracks(out, at, size, 1, c->audio_streams, c->audio_stream_count);
    at = put_tracks(out, at, size, 2, c->pg_streams, c->pg_stream_count);
    snprintf(out + at, size - at, "]}");
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

/*
 * Pairs of (time in ms, 192-byte offset) from the first clip's EP map: its entry points, which
 * are where decoding can start. EP times lack the low 8 bits of the 45 kHz clock, so an entry
 * just before the clip's in-time counts as time 0.
 */
JNIEXPORT jlongArray JNICALL
Java_de_brasatra_hdsky_media_iso_NativeIsoReader_seekPointsNative(JNIEnv *env, jobject thiz, jlong handle,
                                                                  jlong duration_ms)
{
    IsoHandle *h = enter(env, thiz, handle);
    struct clpi_cl *cl = bd_get_clpi(h->bd, 0);
    if (cl == NULL) return NULL;
    jlongArray result = NULL;
    if (cl->cpi.num_stream_pid > 0 && cl->cpi.entry[0].num_ep_fine > 0) {
        const CLPI_EP_MAP_ENTRY *e = &cl->cpi.entry[0];
        uint64_t in_time = h->title->clips[0].in_time / 2;
        jlong *pairs = malloc(sizeof(jlong) * 2 * (size_t)e->num_ep_fine);
        jsize count = 0;
        for (int i = 0; pairs && i < e->num_ep_coarse; i++) {
            int end = i + 1 < e->num_ep_coarse ? e->coarse[i + 1].ref_ep_fine_id : e->num_ep_fine;
            for (int j = e->coarse[i].ref_ep_fine_id; j < end; j++) {
                uint64_t pts = ((uint64_t)(e->coarse[i].pts_ep & ~0x01) << 18) + ((uint64_t)e->fine[j].pts_ep << 8);
                uint64_t spn = (e->coarse[i].spn_ep & ~0x1FFFFu) + (uint32_t)e->fine[j].spn_ep;
                jlong time_ms = pts > in_time ? (jlong)((pts - in_time) / 45) : 0;
                if (time_ms >= duration_ms) continue;
                pairs[count++] = time_ms;
                pairs[count++] = (jlong)(spn * 192);
            }
        }
        if (pairs && count > 0 && (result = (*env)->NewLongArray(env, count)) != NULL) {
            (*env)->SetLongArrayRegion(env, result, 0, count, pairs);
        }
        free(pairs);
    }
    bd_free_clpi(cl);
    return result;
}

JNIEXPORT jint JNICALL
Java_de_brasatra_hdsky_media_iso_NativeIsoReader_readNative(JNIEnv *env, jobject thiz, jlong handle, jbyteArray out)
{
    IsoHandle *h = enter(env, thiz, handle);
    jsize want = (*env)->GetArrayLength(env, out);
    want -= want % 192;
    unsigned char *buf = malloc(want > 0 ? (size_t)want : 1);
    if (buf == NULL) return -1;
    jint got = h->pending_end - h->pending_at < want ? h->pending_end - h->pending_at : want;
    memcpy(buf, h->pending + h->pending_at, (size_t)got);
    h->pending_at += got;
    while (got < want) {
        int n = bd_read(h->bd, buf + got, want - got);
        if (n < 0 && got == 0) got = -1;
        if (n <= 0) break;
        got += n;
    }
    if (got > 0) (*env)->SetByteArrayRegion(env, out, 0, got, (const jbyte *)buf);
    free(buf);
    return got;
}

/*
 * libbluray seeks to the entry point at or before the position, and its first read after a seek
 * steps back further over PAT/PMT/PCR packets. Packets are read until the position is passed; those
 * before it are dropped and the rest kept for readNative, so that reading goes on exactly there.
 */
JNIEXPORT jlong JNICALL
Java_de_brasatra_hdsky_media_iso_NativeIsoReader_seekNative(JNIEnv *env, jobject thiz, jlong handle, jlong position)
{
    IsoHandle *h = enter(env, thiz, handle);
    h->pending_at = h->pending_end = 0;
    bd_seek(h->bd, (uint64_t)position);
    for (;;) {
        int n = bd_read(h->bd, h->pending, sizeof(h->pending));
        int64_t end = (int64_t)bd_tell(h->bd);
        if (n <= 0) return end;
        if (end > position) {
            h->pending_at = n - (int)(end - position);
            h->pending_end = n;
            return position;
        }
    }
}

JNIEXPORT void JNICALL
Java_de_brasatra_hdsky_media_iso_NativeIsoReader_closeNative(JNIEnv *env, jobject thiz, jlong handle)
{
    close_handle(enter(env, thiz, handle));
}
