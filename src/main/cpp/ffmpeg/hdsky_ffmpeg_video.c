/*
 * hdsky_ffmpeg_video: the native side of FfmpegVideoLibrary and FfmpegVideoDecoder. libavcodec
 * decodes H.264 or HEVC access units; each frame goes through libswscale into the YUV 4:2:0
 * planes that VideoDecoderOutputBuffer.initForYuvFrame laid out. Built by src/main/cpp/build.sh.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libavutil/mem.h>
#include <libswscale/swscale.h>

/* nativeDecode's results, as FfmpegVideoDecoder reads them. */
#define DECODE_NO_FRAME 0
#define DECODE_FRAME 1
#define ERROR_INVALID_DATA -1
#define ERROR_OTHER -2

typedef struct {
    AVCodecContext *codec;
    AVPacket *packet;
    AVFrame *frame;
    struct SwsContext *scale;
} DecoderContext;

JNIEXPORT jstring JNICALL
Java_de_brasatra_hdsky_media_ffmpeg_FfmpegVideoLibrary_nativeGetVersion(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, LIBAVCODEC_IDENT);
}

JNIEXPORT jint JNICALL
Java_de_brasatra_hdsky_media_ffmpeg_FfmpegVideoLibrary_nativeGetInputBufferPaddingSize(JNIEnv *env, jclass clazz)
{
    return AV_INPUT_BUFFER_PADDING_SIZE;
}

JNIEXPORT jboolean JNICALL
Java_de_brasatra_hdsky_media_ffmpeg_FfmpegVideoLibrary_nativeHasDecoder(JNIEnv *env, jclass clazz, jstring name)
{
    const char *codec_name = (*env)->GetStringUTFChars(env, name, NULL);
    if (codec_name == NULL) return JNI_FALSE;
    const AVCodec *codec = avcodec_find_decoder_by_name(codec_name);
    (*env)->ReleaseStringUTFChars(env, name, codec_name);
    return codec != NULL ? JNI_TRUE : JNI_FALSE;
}

static void release(DecoderContext *context)
{
    avcodec_free_context(&context->codec);
    av_packet_free(&context->packet);
    av_frame_free(&context->frame);
    sws_freeContext(context->scale);
    av_free(context);
}

JNIEXPORT jlong JNICALL
Java_de_brasatra_hdsky_media_ffmpeg_FfmpegVideoDecoder_nativeInitialize(JNIEnv *env, jobject thiz, jstring name,
                                                                         jbyteArray extra_data, jint width, jint height)
{
    const char *codec_name = (*env)->GetStringUTFChars(env, name, NULL);
    if (codec_name == NULL) return 0;
    const AVCodec *codec = avcodec_find_decoder_by_name(codec_name);
    (*env)->ReleaseStringUTFChars(env, name, codec_name);
    DecoderContext *context = av_mallocz(sizeof(*context));
    if (codec == NULL || context == NULL) {
        av_free(context);
        return 0;
    }
    context->codec = avcodec_alloc_context3(codec);
    context->packet = av_packet_alloc();
    context->frame = av_frame_alloc();
    if (!context->codec || !context->packet || !context->frame) {
        release(context);
        return 0;
    }
    context->codec->width = width;
    context->codec->height = height;
    context->codec->thread_count = 0;
    if (extra_data != NULL) {
        jsize size = (*env)->GetArrayLength(env, extra_data);
        context->codec->extradata = av_mallocz((size_t)size + AV_INPUT_BUFFER_PADDING_SIZE);
        if (context->codec->extradata == NULL) {
            release(context);
            return 0;
        }
        (*env)->GetByteArrayRegion(env, extra_data, 0, size, (jbyte *)context->codec->extradata);
        context->codec->extradata_size = size;
    }
    if (avcodec_open2(context->codec, codec, NULL) < 0) {
        release(context);
        return 0;
    }
    return (jlong)(intptr_t)context;
}

static int error_result(int error)
{
    return error == AVERROR(ENOMEM) || error == AVERROR(EINVAL) ? ERROR_OTHER : ERROR_INVALID_DATA;
}

/* Scales the frame into the output buffer's Y, U and V planes (strides width and (width + 1) / 2). */
static int put_frame(JNIEnv *env, DecoderContext *context, jobject output)
{
    AVFrame *frame = context->frame;
    jclass type = (*env)->GetObjectClass(env, output);
    jfieldID width_field = (*env)->GetFieldID(env, type, "width", "I");
    jfieldID height_field = (*env)->GetFieldID(env, type, "height", "I");
    jfieldID data_field = (*env)->GetFieldID(env, type, "data", "Ljava/nio/ByteBuffer;");
    jfieldID time_field = (*env)->GetFieldID(env, type, "timeUs", "J");
    if (!width_field || !height_field || !data_field || !time_field) return ERROR_OTHER;
    int width = (*env)->GetIntField(env, output, width_field);
    int height = (*env)->GetIntField(env, output, height_field);
    jobject data = (*env)->GetObjectField(env, output, data_field);
    uint8_t *base = data != NULL ? (*env)->GetDirectBufferAddress(env, data) : NULL;
    if (base == NULL) return ERROR_OTHER;
    int uv_stride = (width + 1) / 2;
    uint8_t *planes[4] = {base, base + width * height, base + width * height + uv_stride * ((height + 1) / 2), NULL};
    int strides[4] = {width, uv_stride, uv_stride, 0};
    context->scale = sws_getCachedContext(context->scale, frame->width, frame->height, frame->format,
                                          width, height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
    if (context->scale == NULL) return ERROR_OTHER;
    sws_scale(context->scale, (const uint8_t *const *)frame->data, frame->linesize, 0, frame->height, planes, strides);
    /* Frames come out in display order: the time goes with the frame, not with the last input. */
    if (frame->pts != AV_NOPTS_VALUE) (*env)->SetLongField(env, output, time_field, frame->pts);
    return DECODE_FRAME;
}

JNIEXPORT jint JNICALL
Java_de_brasatra_hdsky_media_ffmpeg_FfmpegVideoDecoder_nativeDecode(JNIEnv *env, jobject thiz, jlong handle,
                                                                     jobject input, jint size, jobject output)
{
    DecoderContext *context = (DecoderContext *)(intptr_t)handle;
    jclass type = (*env)->GetObjectClass(env, output);
    AVPacket *packet = context->packet;
    packet->data = (*env)->GetDirectBufferAddress(env, input);
    packet->size = size;
    packet->pts = (*env)->GetLongField(env, output, (*env)->GetFieldID(env, type, "timeUs", "J"));
    if (packet->data == NULL) return ERROR_OTHER;
    int sent = avcodec_send_packet(context->codec, packet);
    if (sent < 0 && sent != AVERROR(EAGAIN)) return error_result(sent);
    int received = avcodec_receive_frame(context->codec, context->frame);
    /* A full output queue refused the packet; with a frame taken out it fits. */
    if (sent == AVERROR(EAGAIN) && received == 0) avcodec_send_packet(context->codec, packet);
    if (received == AVERROR(EAGAIN)) return DECODE_NO_FRAME;
    if (received < 0) return error_result(received);
    int result = put_frame(env, context, output);
    av_frame_unref(context->frame);
    return result;
}

JNIEXPORT jlong JNICALL
Java_de_brasatra_hdsky_media_ffmpeg_FfmpegVideoDecoder_nativeReset(JNIEnv *env, jobject thiz, jlong handle)
{
    DecoderContext *context = (DecoderContext *)(intptr_t)handle;
    avcodec_flush_buffers(context->codec);
    return handle;
}

JNIEXPORT void JNICALL
Java_de_brasatra_hdsky_media_ffmpeg_FfmpegVideoDecoder_nativeRelease(JNIEnv *env, jobject thiz, jlong handle)
{
    if (handle != 0) release((DecoderContext *)(intptr_t)handle);
}
