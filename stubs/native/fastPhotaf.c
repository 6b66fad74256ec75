/*
 * Stand-in for the app's native stitcher, libfastPhotaf: the five native methods of
 * com.quarirex.photaf.stitching.ImageStitcher, written from their callers.
 *
 * It composites for real: the JPEGs are decoded in the order given, each is placed to the
 * right of the last with the capture overlap, the overlaps are blended linearly, the
 * ProgressUpdate is called as it goes, and the panorama is written as a JPEG. An incremental
 * session (stitchImagesStart, stitchImagesAddImage per image, stitchImagesEnd) keeps the
 * paths and composites them the same way at its end; a cancel drops it and writes nothing.
 *
 * The capture overlap: the arguments carry no field of view, only the coverage (the fraction
 * of a full turn the images span), so the overlap is a fixed fraction. The capture screen
 * (StitchImageView) takes the next picture while the frame overlaps the last one by 20% to
 * 40% of the field of view; the middle of that window, 30% of the narrower image, is used.
 * The blend band inside an overlap is at most maxBlendAngle degrees wide, converted to pixels
 * with the coverage (panorama width / (coverage * 360) pixels per degree); the rest of the
 * overlap keeps the earlier image left of the band and the later one right of it.
 * lockFirstCol, the thread count, global brightness, de-vignetting and the resolution limit
 * are accepted and not used.
 */
#include <jni.h>
#include <jpeglib.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define OVERLAP_FRACTION 0.3f
#define JPEG_QUALITY 90

typedef struct {
	int width, height;
	unsigned char *rgb; /* width * height * 3, NULL until decoded */
} Image;

typedef struct {
	struct jpeg_error_mgr pub;
	jmp_buf jump;
} ErrorManager;

static void onJpegError(j_common_ptr cinfo) {
	ErrorManager *err = (ErrorManager *) cinfo->err;
	longjmp(err->jump, 1);
}

/* Reads the size, and the RGB pixels too when pixels is set; 0 on failure. */
static int readJpeg(const char *path, Image *img, int pixels) {
	struct jpeg_decompress_struct cinfo;
	ErrorManager err;
	FILE *file = fopen(path, "rb");
	if (file == NULL)
		return 0;
	img->rgb = NULL;
	cinfo.err = jpeg_std_error(&err.pub);
	err.pub.error_exit = onJpegError;
	if (setjmp(err.jump)) {
		jpeg_destroy_decompress(&cinfo);
		fclose(file);
		free(img->rgb);
		img->rgb = NULL;
		return 0;
	}
	jpeg_create_decompress(&cinfo);
	jpeg_stdio_src(&cinfo, file);
	jpeg_read_header(&cinfo, TRUE);
	img->width = cinfo.image_width;
	img->height = cinfo.image_height;
	if (pixels) {
		cinfo.out_color_space = JCS_RGB;
		jpeg_start_decompress(&cinfo);
		img->rgb = malloc((size_t) img->width * img->height * 3);
		while (img->rgb != NULL && cinfo.output_scanline < cinfo.output_height) {
			JSAMPROW row = img->rgb + (size_t) cinfo.output_scanline * img->width * 3;
			jpeg_read_scanlines(&cinfo, &row, 1);
		}
		if (img->rgb != NULL)
			jpeg_finish_decompress(&cinfo);
	}
	jpeg_destroy_decompress(&cinfo);
	fclose(file);
	return !pixels || img->rgb != NULL;
}

static int writeJpeg(const char *path, const unsigned char *rgb, int width, int height) {
	struct jpeg_compress_struct cinfo;
	ErrorManager err;
	FILE *file = fopen(path, "wb");
	if (file == NULL)
		return 0;
	cinfo.err = jpeg_std_error(&err.pub);
	err.pub.error_exit = onJpegError;
	if (setjmp(err.jump)) {
		jpeg_destroy_compress(&cinfo);
		fclose(file);
		remove(path);
		return 0;
	}
	jpeg_create_compress(&cinfo);
	jpeg_stdio_dest(&cinfo, file);
	cinfo.image_width = width;
	cinfo.image_height = height;
	cinfo.input_components = 3;
	cinfo.in_color_space = JCS_RGB;
	jpeg_set_defaults(&cinfo);
	jpeg_set_quality(&cinfo, JPEG_QUALITY, TRUE);
	jpeg_start_compress(&cinfo, TRUE);
	while (cinfo.next_scanline < cinfo.image_height) {
		JSAMPROW row = (JSAMPROW) rgb + (size_t) cinfo.next_scanline * width * 3;
		jpeg_write_scanlines(&cinfo, &row, 1);
	}
	jpeg_finish_compress(&cinfo);
	jpeg_destroy_compress(&cinfo);
	fclose(file);
	return 1;
}

/* progress.progressCallback(current, next); 0 when it threw (the exception stays pending). */
static int reportProgress(JNIEnv *env, jobject progress, int current, int next) {
	if (progress == NULL)
		return 1;
	jclass cls = (*env)->GetObjectClass(env, progress);
	jmethodID method = (*env)->GetMethodID(env, cls, "progressCallback", "(II)V");
	(*env)->DeleteLocalRef(env, cls);
	if (method == NULL)
		return 0;
	(*env)->CallVoidMethod(env, progress, method, current, next);
	return !(*env)->ExceptionCheck(env);
}

static void throwRuntime(JNIEnv *env, const char *message, const char *path) {
	char text[1024];
	snprintf(text, sizeof(text), "%s%s", message, path);
	if (!(*env)->ExceptionCheck(env))
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), text);
}

/*
 * Composites the images at paths into outPath. Progress runs 0..90 over the images, then 100
 * once the file is written. Throws a RuntimeException when an image cannot be read or the
 * output cannot be written.
 */
static void stitch(JNIEnv *env, char **paths, int count, const char *outPath, float coverage,
		float maxBlendAngle, jobject progress) {
	if (count <= 0) {
		throwRuntime(env, "No images to stitch for ", outPath);
		return;
	}
	Image *images = calloc(count, sizeof(Image));
	int *left = calloc(count, sizeof(int));
	unsigned char *out = NULL;
	int i, width = 0, height = 0;
	/* Sizes first, so the panorama can be laid out before any image is decoded */
	for (i = 0; i < count; i++) {
		if (!readJpeg(paths[i], &images[i], 0)) {
			throwRuntime(env, "Cannot read image ", paths[i]);
			goto done;
		}
		if (i > 0) {
			int narrower = images[i].width < images[i - 1].width ? images[i].width : images[i - 1].width;
			left[i] = left[i - 1] + images[i - 1].width - (int) (narrower * OVERLAP_FRACTION);
		}
		if (i == 0 || images[i].height < height)
			height = images[i].height;
	}
	width = left[count - 1] + images[count - 1].width;
	float pixelsPerDegree = coverage > 0 ? width / (coverage * 360.0f) : 0;
	out = malloc((size_t) width * height * 3);
	if (out == NULL) {
		throwRuntime(env, "Out of memory for ", outPath);
		goto done;
	}
	for (i = 0; i < count; i++) {
		if (!reportProgress(env, progress, i * 90 / count, (i + 1) * 90 / count))
			goto done;
		Image *img = &images[i];
		if (!readJpeg(paths[i], img, 1)) {
			throwRuntime(env, "Cannot decode image ", paths[i]);
			goto done;
		}
		/* Overlap with the previous image: columns left[i] .. overlapEnd - 1 of the panorama */
		int overlapEnd = i > 0 ? left[i - 1] + images[i - 1].width : left[i];
		int overlap = overlapEnd - left[i];
		float band = overlap;
		if (pixelsPerDegree > 0 && maxBlendAngle > 0 && maxBlendAngle * pixelsPerDegree < band)
			band = maxBlendAngle * pixelsPerDegree;
		float bandStart = left[i] + (overlap - band) / 2;
		int top = (img->height - height) / 2;
		int x, y, c;
		for (x = 0; x < img->width; x++) {
			int px = left[i] + x;
			/* Weight of this image: 0 left of the band, rising linearly across it, then 1 */
			float t = 1;
			if (px < overlapEnd)
				t = band > 0 ? (px + 0.5f - bandStart) / band : 1;
			if (t < 0)
				t = 0;
			if (t > 1)
				t = 1;
			for (y = 0; y < height; y++) {
				const unsigned char *src = img->rgb + ((size_t) (y + top) * img->width + x) * 3;
				unsigned char *dst = out + ((size_t) y * width + px) * 3;
				for (c = 0; c < 3; c++)
					dst[c] = (unsigned char) (dst[c] * (1 - t) + src[c] * t + 0.5f);
			}
		}
		free(img->rgb);
		img->rgb = NULL;
	}
	if (!reportProgress(env, progress, 90, 100))
		goto done;
	if (!writeJpeg(outPath, out, width, height)) {
		throwRuntime(env, "Cannot write ", outPath);
		goto done;
	}
	reportProgress(env, progress, 100, 100);
done:
	for (i = 0; i < count; i++)
		free(images[i].rgb);
	free(images);
	free(left);
	free(out);
}

static char *copyString(JNIEnv *env, jstring string) {
	if (string == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, string, chars);
	return copy;
}

JNIEXPORT void JNICALL Java_com_quarirex_photaf_stitching_ImageStitcher_readHardwareInfo(
		JNIEnv *env, jclass clazz, jobject hw) {
	jclass cls = (*env)->GetObjectClass(env, hw);
	long cores = sysconf(_SC_NPROCESSORS_ONLN);
	long long memory = (long long) sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGESIZE);
	(*env)->SetIntField(env, hw, (*env)->GetFieldID(env, cls, "numberOfCores", "I"), cores > 0 ? (jint) cores : 1);
	(*env)->SetIntField(env, hw, (*env)->GetFieldID(env, cls, "totalMemory", "I"), (jint) (memory / (1024 * 1024)));
	(*env)->SetBooleanField(env, hw, (*env)->GetFieldID(env, cls, "isNvidia", "Z"), JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_quarirex_photaf_stitching_ImageStitcher_stitchImagesPath(
		JNIEnv *env, jclass clazz, jobjectArray paths, jstring outImage, jint numberOfImages,
		jfloat angle, jboolean lockFirstCol, jfloat maxBlendAngle, jint numberOfThreads,
		jboolean calculateGlobalBrightness, jboolean deVignetting, jboolean limitResolution,
		jobject progress) {
	int count = numberOfImages, i;
	if (paths == NULL || (*env)->GetArrayLength(env, paths) < count)
		count = paths == NULL ? 0 : (*env)->GetArrayLength(env, paths);
	char **list = calloc(count > 0 ? count : 1, sizeof(char *));
	for (i = 0; i < count; i++) {
		jstring path = (jstring) (*env)->GetObjectArrayElement(env, paths, i);
		list[i] = copyString(env, path);
		(*env)->DeleteLocalRef(env, path);
	}
	char *out = copyString(env, outImage);
	stitch(env, list, count, out, angle, maxBlendAngle, progress);
	for (i = 0; i < count; i++)
		free(list[i]);
	free(list);
	free(out);
}

/* The incremental session: one at a time, driven by the service's single worker thread */
static char **sPaths = NULL;
static int sCount = 0;
static int sOpen = 0;
static float sMaxBlendAngle = 0;
static jobject sProgress = NULL;

static void dropSession(JNIEnv *env) {
	int i;
	for (i = 0; i < sCount; i++)
		free(sPaths[i]);
	free(sPaths);
	sPaths = NULL;
	sCount = 0;
	sOpen = 0;
	if (sProgress != NULL)
		(*env)->DeleteGlobalRef(env, sProgress);
	sProgress = NULL;
}

JNIEXPORT void JNICALL Java_com_quarirex_photaf_stitching_ImageStitcher_stitchImagesStart(
		JNIEnv *env, jclass clazz, jboolean lockFirstCol, jfloat maxBlendAngle,
		jint numberOfThreads, jboolean calculateGlobalBrightness, jboolean deVignetting,
		jboolean limitResolution, jobject progress) {
	dropSession(env);
	sOpen = 1;
	sMaxBlendAngle = maxBlendAngle;
	sProgress = progress != NULL ? (*env)->NewGlobalRef(env, progress) : NULL;
}

JNIEXPORT void JNICALL Java_com_quarirex_photaf_stitching_ImageStitcher_stitchImagesAddImage(
		JNIEnv *env, jclass clazz, jstring path) {
	if (!sOpen || path == NULL)
		return; /* no session started: nothing to add to */
	char **paths = realloc(sPaths, (sCount + 1) * sizeof(char *));
	if (paths == NULL)
		return;
	sPaths = paths;
	sPaths[sCount++] = copyString(env, path);
}

JNIEXPORT void JNICALL Java_com_quarirex_photaf_stitching_ImageStitcher_stitchImagesEnd(
		JNIEnv *env, jclass clazz, jfloat angle, jstring outImage, jboolean cancel) {
	if (sOpen && !cancel) {
		char *out = copyString(env, outImage);
		stitch(env, sPaths, sCount, out, angle, sMaxBlendAngle, sProgress);
		free(out);
	}
	dropSession(env);
}
