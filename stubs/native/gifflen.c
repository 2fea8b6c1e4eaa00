/*
 * libgifflen: a small replacement, over Debian's giflib 5, for the native GIF encoder that
 * by.obtevan.gifstory.gif.Gifflen loads. It writes one looping GIF at a time; the Java class holds
 * no handle, so the state is global.
 */

#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <gif_lib.h>

static GifFileType *gif;
static int width;
static int height;
static int colors;
static int delay;
static GifByteType *red;
static GifByteType *green;
static GifByteType *blue;
static GifByteType *indexes;

/*
 * Opens the file and writes the header and the looping extension; 0 on success. The quality is not
 * used: giflib's quantiser has no setting.
 */
JNIEXPORT jint JNICALL Java_by_obtevan_gifstory_gif_Gifflen_init(JNIEnv *env, jobject thiz, jstring filename,
		jint gifWidth, jint gifHeight, jint numColors, jint quality, jint globalDelay)
{
	static const GifByteType loop[] = { 1, 0, 0 };
	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	int error;

	gif = EGifOpenFileName(path, false, &error);
	(*env)->ReleaseStringUTFChars(env, filename, path);
	if (gif == NULL) {
		return error;
	}

	width = gifWidth;
	height = gifHeight;
	colors = numColors;
	delay = globalDelay;
	red = malloc(width * height);
	green = malloc(width * height);
	blue = malloc(width * height);
	indexes = malloc(width * height);

	EGifSetGifVersion(gif, true);
	if (EGifPutScreenDesc(gif, width, height, 8, 0, NULL) == GIF_ERROR
			|| EGifPutExtensionLeader(gif, APPLICATION_EXT_FUNC_CODE) == GIF_ERROR
			|| EGifPutExtensionBlock(gif, 11, "NETSCAPE2.0") == GIF_ERROR
			|| EGifPutExtensionBlock(gif, sizeof(loop), loop) == GIF_ERROR
			|| EGifPutExtensionTrailer(gif) == GIF_ERROR) {
		return gif->Error;
	}
	return 0;
}

/* Quantises one frame of ARGB pixels to its own palette and appends it with the frame delay. */
JNIEXPORT jint JNICALL Java_by_obtevan_gifstory_gif_Gifflen_addFrame(JNIEnv *env, jobject thiz, jintArray pixels)
{
	GifColorType palette[256];
	GraphicsControlBlock control = { DISPOSE_DO_NOT, false, delay, NO_TRANSPARENT_COLOR };
	GifByteType extension[4];
	ColorMapObject *map;
	int size = colors;
	int result;
	int i;
	jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);

	for (i = 0; i < width * height; i++) {
		red[i] = (argb[i] >> 16) & 0xff;
		green[i] = (argb[i] >> 8) & 0xff;
		blue[i] = argb[i] & 0xff;
	}
	(*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);

	memset(palette, 0, sizeof(palette));
	if (GifQuantizeBuffer(width, height, &size, red, green, blue, indexes, palette) == GIF_ERROR) {
		return GIF_ERROR;
	}
	/* giflib's quantiser works on 5 bits a channel, so its colours end at 248: stretch them to 255 */
	for (i = 0; i < size; i++) {
		palette[i].Red = palette[i].Red * 255 / 248;
		palette[i].Green = palette[i].Green * 255 / 248;
		palette[i].Blue = palette[i].Blue * 255 / 248;
	}
	map = GifMakeMapObject(1 << GifBitSize(colors), palette);
	result = EGifGCBToExtension(&control, extension) == 0
			|| EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, sizeof(extension), extension) == GIF_ERROR
			|| EGifPutImageDesc(gif, 0, 0, width, height, false, map) == GIF_ERROR
			|| EGifPutLine(gif, indexes, width * height) == GIF_ERROR ? gif->Error : 0;
	GifFreeMapObject(map);
	return result;
}

/* Writes the trailer, closes the file and frees the buffers. */
JNIEXPORT void JNICALL Java_by_obtevan_gifstory_gif_Gifflen_close(JNIEnv *env, jobject thiz)
{
	int error;

	EGifCloseFile(gif, &error);
	gif = NULL;
	free(red);
	free(green);
	free(blue);
	free(indexes);
	red = green = blue = indexes = NULL;
}
