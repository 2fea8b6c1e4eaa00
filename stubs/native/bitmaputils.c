/*
 * libbitmaputils: a small replacement for the native bitmap code that
 * by.obtevan.gifstory.utils.BitmapUtils (blur) and by.obtevan.gifstory.gif.filter.AcvFilter
 * (colour curves) load. The pixels travel through Bitmap's own getPixels and setPixels.
 */

#include <jni.h>
#include <stdlib.h>

#define BLUR_PASSES 3

/* Reads all ARGB pixels of a bitmap into a new array; width and height come back too. */
static jintArray getPixels(JNIEnv *env, jobject bitmap, jint *width, jint *height)
{
	jclass type = (*env)->GetObjectClass(env, bitmap);
	jintArray pixels;

	*width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getWidth", "()I"));
	*height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getHeight", "()I"));
	pixels = (*env)->NewIntArray(env, *width * *height);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, type, "getPixels", "([IIIIIII)V"),
			pixels, 0, *width, 0, 0, *width, *height);
	return pixels;
}

static void setPixels(JNIEnv *env, jobject bitmap, jintArray pixels, jint width, jint height)
{
	jclass type = (*env)->GetObjectClass(env, bitmap);

	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, type, "setPixels", "([IIIIIII)V"),
			pixels, 0, width, 0, 0, width, height);
}

/*
 * One box blur of the four channels along count pixels that lie step apart, from src into dst;
 * pixels past either end repeat the end pixel.
 */
static void boxBlur(const jint *src, jint *dst, int count, int step, int radius)
{
	int sum[4] = { 0, 0, 0, 0 };
	int i;
	int c;

	for (i = -radius - 1; i < radius; i++) {
		int p = src[(i < 0 ? 0 : i < count ? i : count - 1) * step];
		for (c = 0; c < 4; c++) {
			sum[c] += (p >> (c * 8)) & 0xff;
		}
	}
	for (i = 0; i < count; i++) {
		int in = src[(i + radius < count ? i + radius : count - 1) * step];
		int out = src[(i - radius - 1 < 0 ? 0 : i - radius - 1) * step];
		unsigned int p = 0;
		for (c = 0; c < 4; c++) {
			sum[c] += ((in >> (c * 8)) & 0xff) - ((out >> (c * 8)) & 0xff);
			p |= (unsigned int) (sum[c] / (2 * radius + 1)) << (c * 8);
		}
		dst[i * step] = p;
	}
}

/* Blurs bitmapIn into bitmapOut (same size) with a box blur of the given radius, three passes each way. */
JNIEXPORT void JNICALL Java_by_obtevan_gifstory_utils_BitmapUtils_blur(JNIEnv *env, jclass type,
		jobject bitmapIn, jobject bitmapOut, jint radius)
{
	jint width;
	jint height;
	jintArray pixels = getPixels(env, bitmapIn, &width, &height);
	jint *image = (*env)->GetIntArrayElements(env, pixels, NULL);
	jint *temp = malloc(sizeof(jint) * width * height);
	int pass;
	int i;

	for (pass = 0; pass < BLUR_PASSES; pass++) {
		for (i = 0; i < height; i++) {
			boxBlur(image + i * width, temp + i * width, width, 1, radius);
		}
		for (i = 0; i < width; i++) {
			boxBlur(temp + i, image + i, height, width, radius);
		}
	}
	free(temp);
	(*env)->ReleaseIntArrayElements(env, pixels, image, 0);
	setPixels(env, bitmapOut, pixels, width, height);
}

/* Maps each pixel's red, green and blue through the three 256-entry tables into dstBitmap, keeping alpha. */
JNIEXPORT void JNICALL Java_by_obtevan_gifstory_gif_filter_AcvFilter_applyFilterToBitmap(JNIEnv *env, jclass type,
		jobject bitmap, jobject dstBitmap, jintArray redArr, jintArray greenArr, jintArray blueArr)
{
	jint red[256];
	jint green[256];
	jint blue[256];
	jint width;
	jint height;
	jintArray pixels = getPixels(env, bitmap, &width, &height);
	jint *image = (*env)->GetIntArrayElements(env, pixels, NULL);
	int i;

	(*env)->GetIntArrayRegion(env, redArr, 0, 256, red);
	(*env)->GetIntArrayRegion(env, greenArr, 0, 256, green);
	(*env)->GetIntArrayRegion(env, blueArr, 0, 256, blue);
	for (i = 0; i < width * height; i++) {
		jint p = image[i];
		image[i] = (p & 0xff000000) | (red[(p >> 16) & 0xff] << 16) | (green[(p >> 8) & 0xff] << 8)
				| blue[p & 0xff];
	}
	(*env)->ReleaseIntArrayElements(env, pixels, image, 0);
	setPixels(env, dstBitmap, pixels, width, height);
}
