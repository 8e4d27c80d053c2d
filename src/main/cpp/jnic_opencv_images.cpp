// JNICOpenCVImages: the photo editor's image work in the EOChildMV library, with OpenCV core and
// imgproc. Images are cv::Mat (CV_8UC4, premultiplied, in the byte order of the platform's
// ARGB_8888 bitmaps), handed to Java as a jlong.
#include <jni.h>
#include <cstdint>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

static inline cv::Mat *ToMat(jlong mt) { return (cv::Mat *)(intptr_t)mt; }

// Whether bitmap bytes run B,G,R,A rather than R,G,B,A. Android devices keep ARGB_8888 as R,G,B,A;
// Robolectric's host graphics keep B,G,R,A (seen on x86-64 Linux). Read once from the platform's own
// Bitmap: the bytes of one red pixel.
static int g_Bgra = -1;
static bool IsBgra(JNIEnv *env)
{
    if (g_Bgra >= 0) return g_Bgra == 1;
    jbyte px[4] = { 0 };
    jclass cBitmap = env->FindClass("android/graphics/Bitmap");
    jclass cConfig = cBitmap ? env->FindClass("android/graphics/Bitmap$Config") : nullptr;
    jclass cBuffer = cConfig ? env->FindClass("java/nio/ByteBuffer") : nullptr;
    jobject config = cBuffer ? env->GetStaticObjectField(cConfig, env->GetStaticFieldID(cConfig, "ARGB_8888", "Landroid/graphics/Bitmap$Config;")) : nullptr;
    jobject bmp = config ? env->CallStaticObjectMethod(cBitmap, env->GetStaticMethodID(cBitmap, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), 1, 1, config) : nullptr;
    if (bmp != nullptr && !env->ExceptionCheck()) {
        jbyteArray bytes = env->NewByteArray(4);
        jobject buf = env->CallStaticObjectMethod(cBuffer, env->GetStaticMethodID(cBuffer, "wrap", "([B)Ljava/nio/ByteBuffer;"), bytes);
        env->CallVoidMethod(bmp, env->GetMethodID(cBitmap, "eraseColor", "(I)V"), (jint)0xFFFF0000);
        if (!env->ExceptionCheck())
            env->CallVoidMethod(bmp, env->GetMethodID(cBitmap, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"), buf);
        if (!env->ExceptionCheck()) {
            env->GetByteArrayRegion(bytes, 0, 4, px);
            env->CallVoidMethod(bmp, env->GetMethodID(cBitmap, "recycle", "()V"));
        }
    }
    env->ExceptionClear();
    g_Bgra = ((uint8_t)px[2] == 0xFF && px[0] == 0) ? 1 : 0;
    return g_Bgra == 1;
}

// Pixels whose unpremultiplied HSV lies in [low, high] (OpenCV hue 0..179); a hue range reaching
// below 0 or above 179 wraps round, as red does.
static cv::Mat HsvRange(const cv::Mat &hsv, int hlow, int slow, int vlow, int hhigh, int shigh, int vhigh)
{
    cv::Mat mask, part;
    cv::inRange(hsv, cv::Scalar(hlow, slow, vlow), cv::Scalar(hhigh, shigh, vhigh), mask);
    if (hlow < 0) {
        cv::inRange(hsv, cv::Scalar(hlow + 180, slow, vlow), cv::Scalar(179, shigh, vhigh), part);
        mask |= part;
    }
    if (hhigh > 179) {
        cv::inRange(hsv, cv::Scalar(0, slow, vlow), cv::Scalar(hhigh - 180, shigh, vhigh), part);
        mask |= part;
    }
    return mask;
}

// The outline of a page: the largest convex four-cornered contour covering at least a fifth of the
// picture, corners ordered top-left, top-right, bottom-right, bottom-left. Empty when there is none.
static std::vector<cv::Point2f> FindPage(const cv::Mat &rgba, bool bgra)
{
    double scale = 512.0 / std::max(rgba.cols, rgba.rows);
    if (scale > 1) scale = 1;
    cv::Mat gray, edges;
    cv::cvtColor(rgba, gray, bgra ? cv::COLOR_BGRA2GRAY : cv::COLOR_RGBA2GRAY);
    cv::resize(gray, gray, cv::Size(), scale, scale, cv::INTER_AREA);
    cv::GaussianBlur(gray, gray, cv::Size(5, 5), 0);
    cv::Canny(gray, edges, 50, 150);
    cv::dilate(edges, edges, cv::Mat());

    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(edges, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);
    std::vector<cv::Point> best;
    double bestArea = 0.2 * gray.cols * gray.rows;
    for (const auto &c : contours) {
        std::vector<cv::Point> poly;
        cv::approxPolyDP(c, poly, 0.02 * cv::arcLength(c, true), true);
        double area = cv::contourArea(poly);
        if (poly.size() == 4 && cv::isContourConvex(poly) && area >= bestArea) {
            best = poly;
            bestArea = area;
        }
    }
    std::vector<cv::Point2f> corners;
    if (best.empty()) return corners;

    cv::Point2f tl, tr, br, bl;
    float minSum = 1e9f, maxSum = -1e9f, minDiff = 1e9f, maxDiff = -1e9f;
    for (const auto &p : best) {
        cv::Point2f q((float)(p.x / scale), (float)(p.y / scale));
        float sum = q.x + q.y, diff = q.y - q.x;
        if (sum < minSum) { minSum = sum; tl = q; }
        if (sum > maxSum) { maxSum = sum; br = q; }
        if (diff < minDiff) { minDiff = diff; tr = q; }
        if (diff > maxDiff) { maxDiff = diff; bl = q; }
    }
    corners = { tl, tr, br, bl };
    return corners;
}

extern "C" {

// A new image of width x height (transparent), or an empty one for 0 x 0.
JNIEXPORT jlong JNICALL Java_cn_velravia_app_opencv_JNICOpenCVImages_CMatNew(JNIEnv *, jclass, jint width, jint height)
{
    cv::Mat *m = new cv::Mat();
    if (width > 0 && height > 0)
        *m = cv::Mat::zeros(height, width, CV_8UC4);
    return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL Java_cn_velravia_app_opencv_JNICOpenCVImages_CMatRelease(JNIEnv *, jclass, jlong mt)
{
    delete ToMat(mt);
}

// A new image from width x height pixels of 4 bytes (Bitmap.copyPixelsToBuffer); 0 when data is too
// short.
JNIEXPORT jlong JNICALL Java_cn_velravia_app_opencv_JNICOpenCVImages_CBuffer2Mat(JNIEnv *env, jclass, jbyteArray data, jint width, jint height)
{
    if (width <= 0 || height <= 0 || env->GetArrayLength(data) < (jlong)width * height * 4) return 0;
    cv::Mat *m = new cv::Mat(height, width, CV_8UC4);
    env->GetByteArrayRegion(data, 0, width * height * 4, (jbyte *)m->data);
    return (jlong)(intptr_t)m;
}

// Scales the image to the view size width x height (the view bitmap's size) and writes its pixel
// bytes to data, for Bitmap.copyPixelsFromBuffer. Returns the bytes written; -1 for no image or no
// size, -2 when data is too short (data is then untouched).
JNIEXPORT jint JNICALL Java_cn_velravia_app_opencv_JNICOpenCVImages_CMat2Buffer(JNIEnv *env, jclass, jlong mt, jbyteArray data, jint width, jint height)
{
    cv::Mat *m = ToMat(mt);
    if (m == nullptr || m->empty() || width <= 0 || height <= 0) return -1;
    jint size = width * height * 4;
    if (env->GetArrayLength(data) < size) return -2;
    cv::Mat view;
    if (m->cols == width && m->rows == height)
        view = *m;
    else
        cv::resize(*m, view, cv::Size(width, height), 0, 0, (width < m->cols) ? cv::INTER_AREA : cv::INTER_LINEAR);
    if (!view.isContinuous()) view = view.clone();
    env->SetByteArrayRegion(data, 0, size, (const jbyte *)view.data);
    return size;
}

// Makes pixels of one colour range transparent. channel 0: the colour at image point (x, y), the
// range from that colour minus (hlow, slow, vlow) to plus (hhigh, shigh, vhigh); channels 1-3 (red,
// green, blue): the HSV range (hlow, slow, vlow)..(hhigh, shigh, vhigh) itself. Returns the number
// of pixels made transparent; -1 for no image, -2 when the point of channel 0 is outside it.
JNIEXPORT jint JNICALL Java_cn_velravia_app_opencv_JNICOpenCVImages_CColorAlpha(JNIEnv *env, jclass, jlong mt, jint channel, jint x, jint y,
                                                                              jint hlow, jint slow, jint vlow, jint hhigh, jint shigh, jint vhigh)
{
    cv::Mat *m = ToMat(mt);
    if (m == nullptr || m->empty()) return -1;
    cv::Mat rgba, rgb, hsv, alpha;
    cv::cvtColor(*m, rgba, cv::COLOR_mRGBA2RGBA);
    cv::cvtColor(rgba, rgb, IsBgra(env) ? cv::COLOR_BGRA2RGB : cv::COLOR_RGBA2RGB);
    cv::cvtColor(rgb, hsv, cv::COLOR_RGB2HSV);
    if (channel == 0) {
        if (x < 0 || y < 0 || x >= m->cols || y >= m->rows) return -2;
        cv::Vec3b p = hsv.at<cv::Vec3b>(y, x);
        hhigh = p[0] + hhigh; shigh = p[1] + shigh; vhigh = p[2] + vhigh;
        hlow = p[0] - hlow; slow = p[1] - slow; vlow = p[2] - vlow;
    }
    cv::Mat mask = HsvRange(hsv, hlow, slow, vlow, hhigh, shigh, vhigh);
    cv::extractChannel(*m, alpha, 3);
    mask &= (alpha > 0);
    m->setTo(cv::Scalar::all(0), mask);
    return cv::countNonZero(mask);
}

// mt2 = mt1 with its lightness moved by distance (-100..100 percent of the way to black or white)
// and its colour saturation scaled by color (-100 grey .. 0 unchanged .. 100 double). Returns 0;
// -1 for no image.
JNIEXPORT jint JNICALL Java_cn_velravia_app_opencv_JNICOpenCVImages_CColorStrength(JNIEnv *env, jclass, jlong mt1, jlong mt2, jint distance, jint color)
{
    cv::Mat *src = ToMat(mt1);
    cv::Mat *dst = ToMat(mt2);
    if (src == nullptr || dst == nullptr || src->empty()) return -1;
    bool bgra = IsBgra(env);
    cv::Mat rgba, rgb, alpha, gray;
    cv::cvtColor(*src, rgba, cv::COLOR_mRGBA2RGBA);
    cv::cvtColor(rgba, rgb, bgra ? cv::COLOR_BGRA2RGB : cv::COLOR_RGBA2RGB);
    cv::extractChannel(rgba, alpha, 3);
    double k = distance / 100.0;
    if (k > 0)
        rgb.convertTo(rgb, -1, 1 - k, 255 * k);
    else if (k < 0)
        rgb.convertTo(rgb, -1, 1 + k, 0);
    if (color != 0) {
        double s = 1 + color / 100.0;
        cv::cvtColor(rgb, gray, cv::COLOR_RGB2GRAY);
        cv::cvtColor(gray, gray, cv::COLOR_GRAY2RGB);
        cv::addWeighted(rgb, s, gray, 1 - s, 0, rgb);
    }
    cv::cvtColor(rgb, rgba, bgra ? cv::COLOR_RGB2BGRA : cv::COLOR_RGB2RGBA);
    cv::insertChannel(alpha, rgba, 3);
    cv::cvtColor(rgba, *dst, cv::COLOR_RGBA2mRGBA);
    return 0;
}

// Turns the image into width x height: when a page outline (four corners) is found, the page is
// straightened onto the whole result and 4 is returned; otherwise the middle of the picture with
// the result's aspect ratio is scaled to it and 0 (a warning: no page found) is returned. -1 for no
// image, -2 for no size.
JNIEXPORT jint JNICALL Java_cn_velravia_app_opencv_JNICOpenCVImages_CSplitTransform(JNIEnv *env, jclass, jlong mt, jint width, jint height)
{
    cv::Mat *m = ToMat(mt);
    if (m == nullptr || m->empty()) return -1;
    if (width <= 0 || height <= 0) return -2;
    std::vector<cv::Point2f> corners = FindPage(*m, IsBgra(env));
    cv::Mat out;
    if (corners.size() == 4) {
        std::vector<cv::Point2f> target = { { 0, 0 }, { (float)width, 0 }, { (float)width, (float)height }, { 0, (float)height } };
        cv::warpPerspective(*m, out, cv::getPerspectiveTransform(corners, target), cv::Size(width, height), cv::INTER_LINEAR, cv::BORDER_REPLICATE);
        *m = out;
        return 4;
    }
    cv::Rect crop(0, 0, m->cols, m->rows);
    if ((double)m->cols * height > (double)m->rows * width) {
        crop.width = (int)((double)m->rows * width / height + 0.5);
        crop.x = (m->cols - crop.width) / 2;
    } else {
        crop.height = (int)((double)m->cols * height / width + 0.5);
        crop.y = (m->rows - crop.height) / 2;
    }
    cv::resize((*m)(crop), out, cv::Size(width, height), 0, 0, (width < crop.width) ? cv::INTER_AREA : cv::INTER_LINEAR);
    *m = out;
    return 0;
}

// Turns the image a quarter clockwise (width and height swap). Returns 0; -1 for no image.
JNIEXPORT jint JNICALL Java_cn_velravia_app_opencv_JNICOpenCVImages_CRotate90(JNIEnv *, jclass, jlong mt)
{
    cv::Mat *m = ToMat(mt);
    if (m == nullptr || m->empty()) return -1;
    cv::Mat out;
    cv::rotate(*m, out, cv::ROTATE_90_CLOCKWISE);
    *m = out;
    return 0;
}

}
